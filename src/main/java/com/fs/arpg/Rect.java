package com.fs.arpg;

/**
 * An axis-aligned rectangle, edges left/top inclusive and right/bottom exclusive: bounds of
 * sprites, hit boxes and search areas.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public final void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/** Moves the rectangle by dx, dy (bounds relative to a sprite become bounds on the map). */
	public final void translate(int dx, int dy) {
		this.left += dx;
		this.right += dx;
		this.top += dy;
		this.bottom += dy;
	}

	public final boolean contains(int x, int y) {
		return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
	}

	/** Whether the two share at least one point; an empty rectangle meets nothing. */
	public final boolean intersects(Rect other) {
		return this.left < other.right && other.left < this.right && this.top < other.bottom && other.top < this.bottom;
	}

	public final void clear() {
		this.left = 0;
		this.top = 0;
		this.right = 0;
		this.bottom = 0;
	}

	public final boolean isEmpty() {
		return this.right <= this.left || this.bottom <= this.top;
	}

	public final int getWidth() {
		return this.right - this.left;
	}

	public final int getHeight() {
		return this.bottom - this.top;
	}

	/** Width of the common part of the two; zero or less when they do not meet across x. */
	public final int overlapWidth(Rect other) {
		return (this.right < other.right ? this.right : other.right) - (this.left > other.left ? this.left : other.left);
	}

	/** Height of the common part of the two; zero or less when they do not meet across y. */
	public final int overlapHeight(Rect other) {
		return (this.bottom < other.bottom ? this.bottom : other.bottom) - (this.top > other.top ? this.top : other.top);
	}
}
