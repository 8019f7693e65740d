package com.fs.arpg;

/**
 * A sprite of the flying stage (StageScene): an Animation whose bounds are measured around its
 * anchor, so the stage can move them to wherever it draws the sprite.
 */
public final class Task extends Animation {
	/**
	 * Fills rect with the bounds of the frame shown, relative to the anchor point (not moved by x,
	 * y). Without a sprite the rectangle is empty at the anchor.
	 */
	public final void getBounds(Rect rect) {
		if (sprite == null) {
			rect.left = 0;
			rect.top = 0;
			rect.right = 0;
			rect.bottom = 0;
			return;
		}
		sprite.getFrameBounds(action, frame, rect);
	}
}
