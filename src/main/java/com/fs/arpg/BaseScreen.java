package com.fs.arpg;

/**
 * Base of the full-screen menus outside play (MainMenuScreen): a GameState that can be
 * re-entered with resetScene() and ignores key releases unless it says otherwise.
 */
public abstract class BaseScreen implements GameState {
	/** Whether the screen is in use; a new screen sets it. */
	boolean enabled;

	/**
	 * Enters the screen again: puts up a loading screen while it (re)loads what it shows.
	 */
	public abstract void resetScene();

	public void keyReleased(int keyCode) {
	}
}
