package com.fs.arpg;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * packtest0.pkg holds "ABCDEFGH"; packtest.idx lists "whole" (4 bytes at 4) and "cut" (8 bytes at
 * 4, past the end of the pack).
 */
public class PackArchiveTest {

	@Test(timeout = 10000)
	public void readsAnEntryAndStopsAtTheEndOfAShortPack() {
		PackArchive pack = new PackArchive("/packtest.idx", "/packtest.pkg");
		assertEquals("EFGH", new String(pack.readBytes("whole")));
		pack.readBytes("cut"); // returns rather than waiting for bytes the pack does not have
	}
}
