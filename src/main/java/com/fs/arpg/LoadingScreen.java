package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The loading screen FrameCounter shows over a screen while that one loads (the main menu's
 * staged loading, Navigator's loader thread): a black screen with a text and a moving bar.
 */
public final class LoadingScreen implements GameState {
	/** Navigator's loader clears it at each step it runs; the bar then moves on one notch. */
	public static boolean loaderStepCounted;

	/** The main menu clears it at each of its loading steps; the bar then moves on one notch. */
	public static boolean menuStepCounted;

	/** Notches the bar has moved since init(). */
	private int progress;

	/** Frames shown since init(); animates the dots after the text. */
	private int frames;

	/** Starts the bar from empty. */
	public final void init() {
		this.progress = 0;
		this.frames = 0;
		loaderStepCounted = true;
		menuStepCounted = true;
	}

	public final void update() {
		this.frames++;
		if (!loaderStepCounted || !menuStepCounted) {
			this.progress++;
			loaderStepCounted = true;
			menuStepCounted = true;
		}
	}

	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		StringBuffer text = new StringBuffer("\u8f7d\u5165\u4e2d");
		for (int i = this.frames / 3 % 4; i > 0; i--) {
			text.append('.');
		}
		BitmapFont.getInstance().drawAlignedString(graphics, text.toString(), 70, 140, 0);
		// The bar frame is 160 x 8; the fill grows by 8 px per notch and starts over when full.
		graphics.drawRect(40, 170, 160, 8);
		graphics.fillRect(42, 172, (this.progress * 8) % 157 + 1, 5);
	}

	public final void keyPressed(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
	}
}
