package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas (full screen, 240x320) and its main loop: about ten frames a second, each one
 * hands the queued key events to the top screen, updates every screen shown and paints the top
 * one. Screens form a stack: the scene at the bottom (main menu or play scene) and a loading
 * screen over it while it loads. The static counters are the game's frame and time clocks.
 */
public final class FrameCounter extends Canvas implements Runnable {
	/** Length of a frame in milliseconds. */
	private static final int FRAME_TIME = 100;

	private static final Object LOCK = new Object();

	/** The screens shown, bottom first; the top one is painted and gets the keys. */
	private static GameState[] screens = new GameState[4];

	/** How many screens are shown (1 = the scene alone). */
	static int depth;

	/** System time of the current frame, in milliseconds. */
	static long now = System.currentTimeMillis();

	/** Play frames drawn (Navigator counts them). */
	static int ticks;

	/** Play frames outside the in-game menu (Navigator counts them). */
	static int activeTicks;

	/** Frames counted while counting is on (start()/stop()); monsters respawn by it. */
	static int frame;

	/** Frames of the flying stage's invulnerability (StageScene counts them). */
	static int stageTicks;

	private static boolean counting = true;

	/** Key events of the UI thread for the loop: keyCode << 1 | 1 for a release. */
	private static final int[] keyQueue = new int[64];
	private static int keyCount;

	/** The main loop runs while this is set; clearing it ends the game. */
	boolean running;

	/** Set while the MIDlet is paused: frames stand still. */
	private boolean paused;

	private Thread thread;

	FrameCounter() {
		this.setFullScreenMode(true);
	}

	/**
	 * Shows this screen alone (the main menu or the play scene); screens over it are dropped.
	 */
	static void setScreen(GameState screen) {
		synchronized (LOCK) {
			for (int i = 1; i < depth; i++) {
				screens[i] = null;
			}
			screens[0] = screen;
			depth = 1;
		}
	}

	/**
	 * Shows a loading screen over the current screens until reset().
	 */
	static void setScreen(LoadingScreen screen) {
		synchronized (LOCK) {
			if (depth == screens.length) {
				GameState[] more = new GameState[depth << 1];
				System.arraycopy(screens, 0, more, 0, depth);
				screens = more;
			}
			screens[depth++] = screen;
		}
	}

	/** Drops the screens over the bottom one, so the scene is shown again. */
	static void reset() {
		synchronized (LOCK) {
			for (int i = 1; i < depth; i++) {
				screens[i] = null;
			}
			if (depth > 1) {
				depth = 1;
			}
		}
	}

	/** Makes this screen the bottom one; a loading screen over it stays. */
	final void setScene(GameState scene) {
		synchronized (LOCK) {
			screens[0] = scene;
			if (depth == 0) {
				depth = 1;
			}
		}
	}

	/** Drops key events not handed to a screen yet. */
	static void clear() {
		synchronized (keyQueue) {
			keyCount = 0;
		}
	}

	/** Zeroes the frame counters (a new game). */
	static void init() {
		ticks = 0;
		activeTicks = 0;
		frame = 0;
		stageTicks = 0;
		counting = true;
	}

	/** Counts frames again. */
	static void start() {
		counting = true;
	}

	/** Stops counting frames (the respawn clock stands still). */
	static void stop() {
		counting = false;
	}

	/** Starts the main loop, or lets it run on after pause(). */
	final void begin() {
		this.paused = false;
		if (this.thread == null) {
			this.running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	final void pause() {
		this.paused = true;
	}

	public final void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			if (!this.paused) {
				now = start;
				if (counting) {
					frame++;
				}
				try {
					this.handleKeys();
					this.updateScreens();
					this.repaint();
					this.serviceRepaints();
				} catch (RuntimeException e) {
					// A failing frame is reported and the loop goes on with the next one.
					e.printStackTrace();
				}
			}
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
		this.thread = null;
		if (Game.midlet != null) {
			Game.midlet.exit();
		}
	}

	/**
	 * Hands the queued key events to the top screen in order. A release of a key pressed in the
	 * same frame waits for the next frame, so a short tap is seen as a press for one frame.
	 */
	private void handleKeys() {
		int[] events;
		int eventCount;
		synchronized (keyQueue) {
			eventCount = keyCount;
			events = new int[eventCount];
			System.arraycopy(keyQueue, 0, events, 0, eventCount);
		}
		int done = 0;
		int[] pressedNow = new int[eventCount];
		int pressedCount = 0;
		while (done < eventCount) {
			int keyCode = events[done] >> 1;
			boolean release = (events[done] & 1) != 0;
			if (release) {
				boolean same = false;
				for (int i = 0; i < pressedCount; i++) {
					if (pressedNow[i] == keyCode) {
						same = true;
					}
				}
				if (same) {
					break;
				}
			} else {
				pressedNow[pressedCount++] = keyCode;
			}
			GameState top = top();
			if (top != null) {
				if (release) {
					top.keyReleased(keyCode);
				} else {
					top.keyPressed(keyCode);
				}
			}
			done++;
		}
		synchronized (keyQueue) {
			// Events queued meanwhile stay behind the ones not handled yet; clear() may have
			// emptied the queue.
			int left = keyCount - done;
			if (left > 0) {
				System.arraycopy(keyQueue, done, keyQueue, 0, left);
				keyCount = left;
			} else {
				keyCount = 0;
			}
		}
	}

	/** Every screen shown gets update(), bottom first; one removed meanwhile is skipped. */
	private void updateScreens() {
		GameState[] shown;
		int shownCount;
		synchronized (LOCK) {
			shownCount = depth;
			shown = new GameState[shownCount];
			System.arraycopy(screens, 0, shown, 0, shownCount);
		}
		for (int i = 0; i < shownCount; i++) {
			if (isShown(shown[i])) {
				shown[i].update();
			}
		}
	}

	private static boolean isShown(GameState screen) {
		synchronized (LOCK) {
			for (int i = 0; i < depth; i++) {
				if (screens[i] == screen) {
					return true;
				}
			}
			return false;
		}
	}

	private static GameState top() {
		synchronized (LOCK) {
			return depth > 0 ? screens[depth - 1] : null;
		}
	}

	protected final void paint(Graphics graphics) {
		GameState top = top();
		// MIDP hands paint the default font each time; the screens measure text with the small
		// font (BitmapFont.drawWrappedTextFast, the caption, which sets it back to the small font).
		graphics.setFont(BitmapFont.smallFont);
		if (top != null) {
			top.render(graphics);
		}
	}

	protected final void keyPressed(int keyCode) {
		queueKey(keyCode << 1);
	}

	protected final void keyReleased(int keyCode) {
		queueKey(keyCode << 1 | 1);
	}

	private static void queueKey(int event) {
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount++] = event;
			}
		}
	}
}
