package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite definition, shared by everything that shows it (Animation, Effect, Actor.sprite): the
 * images it draws from, its modules (FrameData), frames built from modules, and sequences of
 * frames. It holds no image itself: drawFrame takes the images of the Animation it is given
 * (filled by SpriteImageLoader), or those AnimationManager caches for it when that is null.
 * AnimationManager reads and keeps these by id.
 *
 * File /anim/<id>.dat (DataInputStream, big-endian):
 *   ubyte imageCount                 1 = one image; more = one tall strip cut into several images,
 *                                    top to bottom
 *   imageCount x { short imageId;    ImageCache id (/images.dat)
 *                  UTF mask }        "" = none, else a jar path without the leading '/', read as
 *                                    "/" + mask; its grey level is the alpha (createMaskedImage)
 *   short moduleCount
 *   moduleCount x { short x; short y; short w; short h }
 *                                    rectangle in the image; with several images y counts from the
 *                                    top of the first one (the images stacked)
 *   short frameCount
 *   frameCount x { ubyte partCount;
 *                  partCount x { short module; short dx; short dy; ubyte transform } }
 *                                    dx, dy: top-left of the (transformed) module relative to the
 *                                    anchor point (the sprite's x, y); transform: a
 *                                    javax.microedition.lcdui.game.Sprite.TRANS_* value (0 none,
 *                                    2 mirror)
 *   short sequenceCount
 *   sequenceCount x { ubyte length; length x short frame }
 *                                    one entry per game tick; repeat an entry to hold a frame
 */
public final class AnimationResource {
	public short id;
	/** Key of this sprite's images in AnimationManager.cache; the sprite id. */
	public short cacheKey;
	public boolean singleImage;
	public short imageId;
	public short[] imageIds;
	public FrameData data;
	/** Attaches this sprite's images to an Animation. */
	final SpriteImageLoader loader = new SpriteImageLoader();
	/** Per frame: module, dx, dy, transform for each part. */
	private short[][] frames;
	/** Per frame: left, top, right, bottom around the anchor. */
	private short[] bounds;
	/** Per sequence: the frame shown at each tick. */
	private short[][] sequences;

	public static AnimationResource read(short id, DataInputStream in) throws IOException {
		AnimationResource res = new AnimationResource();
		res.id = id;
		res.cacheKey = id;
		SpriteImageLoader loader = res.loader;
		int imageCount = in.readUnsignedByte();
		res.imageIds = new short[imageCount];
		loader.imageIds = new short[imageCount];
		loader.maskNames = new String[imageCount];
		for (int i = 0; i < imageCount; i++) {
			res.imageIds[i] = in.readShort();
			String mask = in.readUTF();
			loader.imageIds[i] = res.imageIds[i];
			loader.maskNames[i] = mask.length() == 0 ? null : mask;
		}
		res.singleImage = imageCount == 1;
		loader.singleImage = res.singleImage;
		if (imageCount > 0) {
			res.imageId = res.imageIds[0];
			loader.imageId = res.imageId;
			loader.maskName = loader.maskNames[0];
		}
		int moduleCount = in.readShort();
		FrameData data = res.data = new FrameData(moduleCount);
		for (int i = 0; i < moduleCount; i++) {
			data.positions[i << 1] = in.readShort();
			data.positions[(i << 1) + 1] = in.readShort();
			data.sizes[i << 1] = in.readShort();
			data.sizes[(i << 1) + 1] = in.readShort();
		}
		int frameCount = in.readShort();
		res.frames = new short[frameCount][];
		res.bounds = new short[frameCount << 2];
		for (int f = 0; f < frameCount; f++) {
			int partCount = in.readUnsignedByte();
			short[] parts = res.frames[f] = new short[partCount << 2];
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			for (int p = 0; p < parts.length; p += 4) {
				int module = parts[p] = in.readShort();
				int dx = parts[p + 1] = in.readShort();
				int dy = parts[p + 2] = in.readShort();
				int transform = parts[p + 3] = (short) in.readUnsignedByte();
				int w = data.sizes[module << 1];
				int h = data.sizes[(module << 1) + 1];
				// The rotating transforms (4 to 7) swap width and height.
				if (transform >= 4) {
					int swap = w;
					w = h;
					h = swap;
				}
				if (p == 0 || dx < left) {
					left = dx;
				}
				if (p == 0 || dy < top) {
					top = dy;
				}
				if (p == 0 || dx + w > right) {
					right = dx + w;
				}
				if (p == 0 || dy + h > bottom) {
					bottom = dy + h;
				}
			}
			res.bounds[f << 2] = (short) left;
			res.bounds[(f << 2) + 1] = (short) top;
			res.bounds[(f << 2) + 2] = (short) right;
			res.bounds[(f << 2) + 3] = (short) bottom;
		}
		int sequenceCount = in.readShort();
		res.sequences = new short[sequenceCount][];
		for (int s = 0; s < sequenceCount; s++) {
			short[] sequence = res.sequences[s] = new short[in.readUnsignedByte()];
			for (int i = 0; i < sequence.length; i++) {
				sequence[i] = in.readShort();
			}
		}
		return res;
	}

	/**
	 * A sprite with no frames, standing in for a missing or broken file: it draws nothing, and
	 * its one image id is 0, which means no image.
	 */
	static AnimationResource empty(short id) {
		AnimationResource res = new AnimationResource();
		res.id = id;
		res.cacheKey = id;
		res.singleImage = true;
		res.imageIds = new short[1];
		res.data = new FrameData(0);
		res.frames = new short[0][];
		res.bounds = new short[0];
		res.sequences = new short[0][];
		res.loader.singleImage = true;
		return res;
	}

	/**
	 * Number of ticks (entries) in a sequence; 0 for an unknown sequence.
	 */
	public final int frameCount(int sequence) {
		if (sequence < 0 || sequence >= sequences.length) {
			return 0;
		}
		return sequences[sequence].length;
	}

	/**
	 * The frame shown at entry index of a sequence, or -1. Indexes past the end show the last
	 * entry.
	 */
	private int frameAt(int sequence, int index) {
		if (sequence < 0 || sequence >= sequences.length) {
			return -1;
		}
		short[] entries = sequences[sequence];
		if (entries.length == 0) {
			return -1;
		}
		if (index < 0) {
			index = 0;
		} else if (index >= entries.length) {
			index = entries.length - 1;
		}
		int frame = entries[index];
		return frame >= 0 && frame < frames.length ? frame : -1;
	}

	/**
	 * Draws entry index of a sequence with its anchor at (x, y) in screen coordinates. The images
	 * come from the given Animation when it has them, otherwise from AnimationManager's cache.
	 */
	public final void drawFrame(Graphics g, int sequence, int index, int x, int y, Animation images) {
		int frame = frameAt(sequence, index);
		if (frame < 0) {
			return;
		}
		Animation source = images;
		if (source == null || !source.hasImages()) {
			source = AnimationManager.getInstance().imagesFor(this);
			if (source == null) {
				return;
			}
		}
		short[] parts = frames[frame];
		for (int p = 0; p < parts.length; p += 4) {
			int module = parts[p] << 1;
			int srcY = data.positions[module + 1];
			Image image;
			if (source.singleMode) {
				image = source.singleImage;
			} else {
				// Low 16 bits: the image that holds the module; high bits: that image's top.
				int range = source.moduleRanges[parts[p]];
				image = source.images[range & 0xFFFF];
				srcY -= range >>> 16;
			}
			DrawUtil.drawRegion(g, image, data.positions[module], srcY, data.sizes[module], data.sizes[module + 1],
					parts[p + 3], x + parts[p + 1], y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void render(Graphics g, int sequence, int index, int x, int y, Animation images) {
		drawFrame(g, sequence, index, x, y, images);
	}

	/**
	 * Bounds of entry index of a sequence, relative to the anchor; an empty rectangle at 0, 0 for
	 * an unknown sequence.
	 */
	public final void getFrameBounds(int sequence, int index, Rect rect) {
		int frame = frameAt(sequence, index);
		if (frame < 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = 0;
			rect.bottom = 0;
			return;
		}
		rect.left = bounds[frame << 2];
		rect.top = bounds[(frame << 2) + 1];
		rect.right = bounds[(frame << 2) + 2];
		rect.bottom = bounds[(frame << 2) + 3];
	}
}
