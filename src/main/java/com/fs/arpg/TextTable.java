package com.fs.arpg;

import java.io.DataInputStream;

/**
 * The game's text table: texts by short id, loaded once from /text.dat.
 *
 * Format of /text.dat (DataInputStream, big-endian): short count; count x UTF text. The text at
 * position i has id i. Texts use the font's markup ('&' line break, '{' '}' highlight, '$' page).
 */
public final class TextTable {
	private static TextTable instance;
	private static final char[] EMPTY = new char[0];

	private char[][] texts;

	public static TextTable getInstance() {
		if (instance == null) {
			instance = new TextTable();
		}
		return instance;
	}

	/**
	 * A missing or broken file leaves the texts read so far; unknown ids read as empty text.
	 */
	private TextTable() {
		texts = new char[0][];
		try {
			DataInputStream in = DrawUtil.openResource("/text.dat");
			int count = in.readShort();
			texts = new char[count][];
			for (int i = 0; i < count; i++) {
				texts[i] = in.readUTF().toCharArray();
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The returned array is shared: callers copy it before changing it.
	 */
	public final char[] getText(short id) {
		if (id < 0 || id >= texts.length || texts[id] == null) {
			return EMPTY;
		}
		return texts[id];
	}

	public final char[] get(short id) {
		return getText(id);
	}

	public final void appendText(short id, StringBuffer buffer) {
		buffer.append(getText(id));
	}

	public final void appendTo(short id, StringBuffer buffer) {
		appendText(id, buffer);
	}
}
