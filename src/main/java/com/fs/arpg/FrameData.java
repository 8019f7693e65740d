package com.fs.arpg;

/**
 * The module table of a sprite: where each rectangle of the sprite's image(s) lies. Module i has
 * its top-left corner at (values[2i], values[2i+1]) and its size at (pairs[2i], pairs[2i+1]).
 * With several images stacked as one strip, the y values count from the top of the first image
 * (SpriteImageLoader maps them to the image that holds them).
 */
public final class FrameData {
	public short[] values;
	public short[] pairs;

	public FrameData(int moduleCount) {
		values = new short[moduleCount << 1];
		pairs = new short[moduleCount << 1];
	}
}
