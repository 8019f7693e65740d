package com.fs.arpg;

/**
 * A centred caption that Navigator shows for 30 frames: text, its colour, and lines as
 * (offset, length) pairs into text.
 */
public final class Caption {
	public int color;
	public int[] lines;
	public char[] text;
}
