/*
 * Reads a byte-counted list of id/min/max short triples into three parallel arrays, through read
 * or load. Each id is stored one higher than in the stream, and its role info is requested from
 * RoleManager while reading.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class ValueTable {
	short[] minValues;
	short[] maxValues;
	short[] ids;
	private int	size;

	public ValueTable() {
	}

	/**
	 * Format: byte count; count x {short id, short min, short max} (see load).
	 */
	public static ValueTable read(DataInputStream in) throws IOException {
		ValueTable table = new ValueTable();
		table.load(in);
		return table;
	}

	public final void load(DataInputStream in) throws IOException {
		int count;
		// readByte is signed, so a count byte of 128 or more becomes negative and the array
		// allocation throws.
		this.size = count = in.readByte();
		this.ids = new short[count];
		this.minValues = new short[count];
		this.maxValues = new short[count];
		for (int i = 0; i < count; ++i) {
			this.ids[i] = (short) (in.readShort() + 1);
			RoleManager.getInstance().getRoleInfo(this.ids[i]);
			this.minValues[i] = in.readShort();
			this.maxValues[i] = in.readShort();
		}
	}
}
