package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One playing instance of a sprite: the shared definition (sprite), the images SpriteImageLoader
 * attached, the sequence shown (action), the entry in it (frame) and where it stands.
 * SpriteLoader.load/loadAnimation/register binds a sprite to it. Each caller family picks the
 * sequence through its own field before starting: value for reset()/play(), state for start(),
 * animFrame (with posX/posY) for prepare(); action can also be set directly before restart().
 * Sequences advance one entry per update()/restart() call.
 */
public class Animation {
	/** Scratch rectangle that callers share for bounds queries. */
	public static final Rect sharedBounds = new Rect();

	// Images, filled by SpriteImageLoader.load.
	public boolean loaded;
	public boolean singleMode;
	public Image singleImage;
	public Image[] images;
	public FrameData data;
	public int[] moduleRanges;

	public AnimationResource sprite;

	/** Anchor for render(). */
	public int x;
	public int y;
	/** Anchor for draw(); prepare() copies it to x, y. */
	public int posX;
	public int posY;

	/** Sequence that prepare() starts. */
	public short animFrame;
	/** Sequence that reset() and play() start. */
	public int value;
	/** Sequence that start() starts. */
	public int state;
	/** Sequence shown. */
	public short action;
	/** Entry of the sequence shown. */
	public int frame;

	final boolean hasImages() {
		if (singleMode) {
			return singleImage != null;
		}
		return images != null && moduleRanges != null;
	}

	private int length() {
		return sprite == null ? 0 : sprite.frameCount(action);
	}

	/**
	 * Draws at (x - cameraX, y - cameraY).
	 */
	public final void render(Graphics g, int cameraX, int cameraY) {
		if (sprite != null) {
			sprite.drawFrame(g, action, frame, x - cameraX, y - cameraY, this);
		}
	}

	/**
	 * Draws at (posX - cameraX, posY - cameraY).
	 */
	public final void draw(Graphics g, int cameraX, int cameraY) {
		if (sprite != null) {
			sprite.drawFrame(g, action, frame, posX - cameraX, posY - cameraY, this);
		}
	}

	/**
	 * Advances one entry and stays on the last one.
	 */
	public final void update() {
		if (frame < length() - 1) {
			frame++;
		}
	}

	/**
	 * Advances one entry and wraps to the first after the last, so calling it every frame loops
	 * the sequence. A changed action keeps the entry index, wrapped to the new sequence.
	 */
	public final void restart() {
		frame++;
		if (frame >= length()) {
			frame = 0;
		}
	}

	/**
	 * True on the last entry of the sequence (or when there is nothing to show).
	 */
	public final boolean isDone() {
		return frame >= length() - 1;
	}

	public final boolean isFinished() {
		return isDone();
	}

	/**
	 * Starts sequence value from its first entry.
	 */
	public final void reset() {
		action = (short) value;
		frame = 0;
	}

	public final void play() {
		reset();
	}

	/**
	 * Starts sequence state from its first entry.
	 */
	public final void start() {
		action = (short) state;
		frame = 0;
	}

	/**
	 * Starts sequence 0 from its first entry.
	 */
	public final void init() {
		action = 0;
		frame = 0;
	}

	/**
	 * Takes the script's settings: sequence animFrame at (posX, posY), from its first entry.
	 */
	public final void prepare() {
		action = animFrame;
		x = posX;
		y = posY;
		frame = 0;
	}

	/**
	 * Moves the render anchor horizontally to x (Navigator slides scene animations with it).
	 */
	public final void setX(int x) {
		this.x = x;
	}

	/**
	 * Bounds of the entry shown, in the same coordinates as x, y.
	 */
	public final void measure(Rect rect) {
		if (sprite == null) {
			rect.left = x;
			rect.top = y;
			rect.right = x;
			rect.bottom = y;
			return;
		}
		sprite.getFrameBounds(action, frame, rect);
		rect.left += x;
		rect.top += y;
		rect.right += x;
		rect.bottom += y;
	}

	/**
	 * Drops this instance's sprite and images; SpriteLoader.load can bind it again.
	 */
	public final void destroy() {
		sprite = null;
		data = null;
		images = null;
		singleImage = null;
		moduleRanges = null;
		singleMode = false;
		loaded = false;
	}

	/**
	 * Also releases the sprite's images from the shared caches, then drops everything.
	 */
	public final void release() {
		if (sprite != null) {
			SpriteLoader.getInstance().releaseSprite(sprite);
		}
		destroy();
	}
}
