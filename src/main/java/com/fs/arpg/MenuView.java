package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A view that takes over the play scene's drawing and keys while it runs (the flying stage
 * StageScene, the rhythm game): Navigator hands it its paint and key events.
 */
public interface MenuView {
	void render(Graphics graphics);

	void keyPressed(int keyCode);

	void keyReleased();
}
