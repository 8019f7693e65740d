package com.fs.arpg;

/**
 * Ring buffer of captured player frames (ARGB pixels and where they were drawn) for the motion
 * trail. head is the next slot to write, tail the oldest frame; Player fills and draws it.
 */
public final class AfterImageBuffer {
	public int[][] frames;
	public int[] widths;
	public int[] heights;
	public int[] xs;
	public int[] ys;
	public int head;
	public int tail;
	public int capacity;
	/** Bytes held by the captured frames, 4 per pixel. */
	public int memoryUsed;

	public AfterImageBuffer(int capacity) {
		this.capacity = capacity;
		frames = new int[capacity][];
		widths = new int[capacity];
		heights = new int[capacity];
		xs = new int[capacity];
		ys = new int[capacity];
	}

	public final void clear() {
		for (int i = 0; i < capacity; i++) {
			frames[i] = null;
		}
		head = 0;
		tail = 0;
		memoryUsed = 0;
	}
}
