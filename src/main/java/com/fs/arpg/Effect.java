package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A visual effect that plays a sprite by itself at x, y (a monster's intro aura, an effect bound
 * to a monster). AnimationManager.load(id, effect) binds the sprite; set sequence, then
 * applyFrame().
 */
public class Effect {
	public AnimationResource sprite;
	public int sequence;
	/** Entry of the sequence shown. */
	public int frame;
	public int x;
	public int y;

	private int length() {
		return sprite == null ? 0 : sprite.frameCount(sequence);
	}

	/**
	 * Starts the current sequence from its first entry.
	 */
	public final void applyFrame() {
		frame = 0;
	}

	public final void resetAnimation() {
		applyFrame();
	}

	/**
	 * Advances one entry and stays on the last one.
	 */
	public final void advance() {
		if (frame < length() - 1) {
			frame++;
		}
	}

	/**
	 * Advances one entry and wraps to the first, so a bound effect loops.
	 */
	public final void updateLayer() {
		frame++;
		if (frame >= length()) {
			frame = 0;
		}
	}

	/**
	 * True on the last entry (or when there is nothing to show).
	 */
	public final boolean isFinished() {
		return frame >= length() - 1;
	}

	/**
	 * Draws at (x - cameraX, y - cameraY).
	 */
	public final void drawSprite(Graphics g, int cameraX, int cameraY) {
		if (sprite != null) {
			sprite.drawFrame(g, sequence, frame, x - cameraX, y - cameraY, null);
		}
	}

	public final void render(Graphics g, int cameraX, int cameraY) {
		drawSprite(g, cameraX, cameraY);
	}
}
