package com.fs.arpg;

/**
 * Key state of the play scene as bit masks, one bit per game key (see keyBit). Navigator feeds
 * it its key events; the hero, dialogs and choices read it.
 */
public final class InputState {
	/** Keys pressed since a reader last cleared this mask ("a key was pressed"). */
	public int pressed;

	/**
	 * Keys down and not used yet: set on press, cleared on release (Navigator) or by a reader
	 * (dialog, choice list, message box) once it acted on the key.
	 */
	public int held;

	/** System time of the last key release (Navigator sets it). */
	public long lastRelease;

	/**
	 * Records a press of a MIDP key code; codes without a game key are ignored.
	 */
	public final void onKey(int keyCode) {
		int bit = keyBit(keyCode);
		if (bit < 0) {
			return;
		}
		int mask = 1 << bit;
		this.pressed |= mask;
		this.held |= mask;
	}

	/**
	 * Whether the game key with this bit number is down and not used yet.
	 */
	public final boolean isPressed(int bit) {
		return (this.held & 1 << bit) != 0;
	}

	/**
	 * Bit number of a MIDP key code: '0'..'9' are 0..9, LEFT 10, UP 11, RIGHT 12, DOWN 13,
	 * FIRE 14, '*' 15, '#' 16, left soft key 17, right soft key 18; -1 for any other code.
	 */
	public static int keyBit(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48;
		}
		switch (keyCode) {
		case -3:
			return 10;
		case -1:
			return 11;
		case -4:
			return 12;
		case -2:
			return 13;
		case -5:
			return 14;
		case 42:
			return 15;
		case 35:
			return 16;
		case -6:
			return 17;
		case -7:
			return 18;
		default:
			return -1;
		}
	}
}
