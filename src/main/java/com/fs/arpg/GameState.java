package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that FrameCounter shows: the main menu, the play scene (Navigator) or a loading screen.
 * FrameCounter calls update() on every screen it shows once per frame, render() on the top one,
 * and hands that one the MIDP key codes.
 */
public interface GameState {
	void update();

	void render(Graphics graphics);

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);
}
