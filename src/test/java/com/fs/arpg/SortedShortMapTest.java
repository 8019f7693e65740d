package com.fs.arpg;

import static org.junit.Assert.*;

import org.junit.Test;

/** The id caches (images, roles, items) rest on this map keeping its keys sorted. */
public class SortedShortMapTest {

	@Test
	public void keepsKeysSortedThroughGrowthReplaceAndRemove() {
		SortedShortMap map = new SortedShortMap(2);
		short[] keys = { 30, 5, 17, -4, 99, 17 };
		for (int i = 0; i < keys.length; i++)
			map.put(keys[i], "v" + i);
		assertEquals(5, map.size());
		for (int i = 1; i < map.size(); i++)
			assertTrue(map.keyAt(i - 1) < map.keyAt(i));
		assertEquals("v5", map.get((short) 17));
		assertEquals("v3", map.get((short) -4));
		map.remove((short) 5);
		assertNull(map.get((short) 5));
		assertEquals("v0", map.get((short) 30));
		assertEquals(4, map.size());
	}
}
