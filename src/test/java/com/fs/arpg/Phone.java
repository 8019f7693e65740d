package com.fs.arpg;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the game once per test JVM as the program starts it, GameMidlet in
 * MicroEmulator's headless host (240x320, record store in memory, game.jad), and drives it with
 * key presses through the canvas.
 */
final class Phone {
	static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	interface Condition {
		boolean holds();
	}

	private static boolean started;

	private Phone() {
	}

	static synchronized void start() {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240",
						"320", "--propertiesjad", "game.jad", "com.fs.arpg.GameMidlet" });
			}
		});
		host.setDaemon(true);
		host.start();
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return Game.canvas != null && FrameCounter.depth > 0;
			}
		}, 20000);
	}

	/** Presses and releases a key, then lets the loop run a few frames. */
	static void press(int keyCode) {
		Game.canvas.keyPressed(keyCode);
		frames(1);
		Game.canvas.keyReleased(keyCode);
		frames(2);
	}

	static void hold(int keyCode, int frameCount) {
		Game.canvas.keyPressed(keyCode);
		frames(frameCount);
		Game.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Waits until the main loop has run this many more frames. */
	static void frames(int n) {
		final long end = FrameCounter.now + n * 100L;
		waitFor(n + " frames", new Condition() {
			public boolean holds() {
				return FrameCounter.now >= end;
			}
		}, 5000 + n * 200);
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The screen as the game last painted it: 240x320 ARGB pixels of MicroEmulator's display. */
	static int[] screen() {
		int[] argb = new int[240 * 320];
		org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(argb, 0, 240, 0, 0, 240,
				320);
		return argb;
	}

	/**
	 * Taps the keys one after another, a frame each (the loop holds a release back to the frame
	 * after its press), then lets the loop run two more frames. For key runs whose steps need no
	 * look in between.
	 */
	static void tapAll(int[] keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			Game.canvas.keyPressed(keyCodes[i]);
			Game.canvas.keyReleased(keyCodes[i]);
		}
		frames(keyCodes.length + 2);
	}

	/**
	 * A short tap in two frames instead of press's three: press and release are queued together
	 * (the loop holds a release of a key pressed in the same frame back to the next frame), and
	 * the frame that handled the press is over on return. (T09)
	 */
	static void tap(int keyCode) {
		Game.canvas.keyPressed(keyCode);
		Game.canvas.keyReleased(keyCode);
		frames(2);
	}
}
