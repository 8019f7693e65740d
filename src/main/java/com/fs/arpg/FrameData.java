package com.fs.arpg;

/**
 * The module table of a sprite: where each rectangle of the sprite's image(s) lies. Module i has
 * its top-left corner at (positions[2i], positions[2i+1]) and its size at (sizes[2i], sizes[2i+1]).
 * With several images stacked as one strip, the y values count from the top of the first image
 * (SpriteImageLoader maps them to the image that holds them).
 */
public final class FrameData {
	public short[] positions;
	public short[] sizes;

	public FrameData(int moduleCount) {
		positions = new short[moduleCount << 1];
		sizes = new short[moduleCount << 1];
	}
}
