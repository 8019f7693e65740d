package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The index maps each name to a size and a packed offset inside numbered pack files.
 */
public final class PackArchive {
	private Hashtable indexByName = new Hashtable();

	private int[] offsets;

	private int[] sizes;

	private int entryCount;

	private String basePath;

	private Hashtable cache = new Hashtable();

	/**
	 * Index load errors are ignored; a missing index leaves the archive empty.
	 */
	public PackArchive(String indexFile, String packFile) {
		try {
			this.loadIndex(indexFile);
		} catch (Exception e) {
		}

		this.basePath = packFile;
	}

	public final boolean contains(String name) {
		return indexByName.containsKey(name);

	}

	private void loadIndex(String indexFile) throws IOException {
		DataInputStream stream = DrawUtil.openDataStream(indexFile);

		this.entryCount = stream.readShort();

		this.indexByName = new Hashtable(this.entryCount << 1);
		this.offsets = new int[this.entryCount];
		this.sizes = new int[this.entryCount];

		for (int i = 0; i < this.entryCount; i++) {
			String name = stream.readUTF();

			this.sizes[i] = stream.readInt();
			this.offsets[i] = stream.readInt();

			this.indexByName.put(name, new Integer(i));
		}

		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	public final byte[] readBytes(String name) {
		Integer indexInt = (Integer) indexByName.get(name);

		// An unknown name throws rather than returning null.
		if (indexInt == null)
			throw new RuntimeException();

		int idx = indexInt;
		// The top 8 bits of the offset choose the pack file, the low 24 bits the position. Offset
		// 0x02000100 with basePath "/data.pkg" reads from "/data2.pkg" at byte 256.
		int archiveId = this.offsets[idx] >>> 24;
		byte[] data = null;
		InputStream in = null;

		try {
			in = DrawUtil.openStream(this.basePath
					.substring(0, this.basePath.length() - 4)
					+ archiveId
					+ ".pkg");

			// skip may pass over fewer bytes than asked, so loop until the offset is reached; when
			// it passes over none, one byte is read instead, which also tells the end of the pack.
			long toSkip = this.offsets[idx] & 0xFFFFFF;

			while (toSkip > 0) {
				long skipped = in.skip(toSkip);

				if (skipped <= 0) {
					if (in.read() < 0)
						throw new EOFException();
					skipped = 1;
				}
				toSkip -= skipped;
			}
			data = new byte[this.sizes[idx]];

			int written = 0;

			// read may return fewer bytes than asked, so loop until the array is full; a pack that
			// ends first stops the read.
			while (written < data.length) {
				int chunk = in.read(data, written, data.length - written);

				if (chunk < 0)
					throw new EOFException();
				if (chunk > 0)
					written += chunk;
			}

			in.close();
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
			} catch (Exception e2) {
			}
		}

		// Null if the stream failed before the array was allocated.
		return data;
	}

	public final DataInputStream openStream(String name) {
		byte[] data = readBytes(name);
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);

		return new DataInputStream(byteInput);
	}
}
