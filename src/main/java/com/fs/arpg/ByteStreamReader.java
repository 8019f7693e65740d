package com.fs.arpg;

/**
 * A read cursor over script bytecode (big-endian, like DataInputStream). ScriptInterpreter also
 * reads buf and moves pos directly. Strings are DataInput UTF: an unsigned short byte length,
 * then modified UTF-8.
 */
public final class ByteStreamReader {
	public byte[] buf;
	public int pos;

	public ByteStreamReader() {
	}

	public ByteStreamReader(byte[] data) {
		setData(data);
	}

	public final void setData(byte[] data) {
		buf = data;
		pos = 0;
	}

	public final byte readByte() {
		return buf[pos++];
	}

	public final boolean readBool() {
		return buf[pos++] != 0;
	}

	public final short readShort() {
		int value = (buf[pos] & 0xFF) << 8 | buf[pos + 1] & 0xFF;
		pos += 2;
		return (short) value;
	}

	public final int readInt() {
		int value = (buf[pos] & 0xFF) << 24 | (buf[pos + 1] & 0xFF) << 16 | (buf[pos + 2] & 0xFF) << 8
				| buf[pos + 3] & 0xFF;
		pos += 4;
		return value;
	}

	public final String readString() {
		int length = readShort() & 0xFFFF;
		StringBuffer text = new StringBuffer(length);
		int end = pos + length;
		while (pos < end) {
			int c = buf[pos++] & 0xFF;
			if (c < 0x80) {
				text.append((char) c);
			} else if ((c & 0xE0) == 0xC0) {
				text.append((char) ((c & 0x1F) << 6 | buf[pos++] & 0x3F));
			} else {
				int c2 = buf[pos++] & 0x3F;
				int c3 = buf[pos++] & 0x3F;
				text.append((char) ((c & 0x0F) << 12 | c2 << 6 | c3));
			}
		}
		pos = end;
		return text.toString();
	}

	public final void skip(int count) {
		pos += count;
	}
}
