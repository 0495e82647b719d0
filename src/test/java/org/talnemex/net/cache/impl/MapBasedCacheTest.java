/*
 * Checks MapBasedCache through the SimpleCache interface. A second save to a key overwrites it,
 * keys and values come back as sets, update swaps the contents, and clear empties the cache.
 */
package org.talnemex.net.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.talnemex.net.cache.SimpleCache;

public class MapBasedCacheTest {

	@Test
	public void cacheSavesGetsUpdatesAndClears() {
		SimpleCache<String, String> cache = new MapBasedCache<String, String>();
		cache.saveObject("a", "1");
		// Overwrites "1", so the cache still has two keys, a and b.
		cache.saveObject("a", "2");
		cache.saveObject("b", "3");
		assertEquals("2", cache.getObject("a"));
		assertEquals(2, cache.size());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), cache.getKeys());
		assertEquals(new HashSet<String>(Arrays.asList("2", "3")), cache.getValues());

		// update replaces all old data
		Map<String, String> data = new HashMap<String, String>();
		data.put("c", "4");
		cache.update(data);
		assertNull(cache.getObject("a"));
		assertEquals("4", cache.getObject("c"));
		// Only "c" is left, so a and b are gone.
		assertEquals(1, cache.size());

		cache.clear();
		assertEquals(0, cache.size());
		// After clear, the lookup of a key that was present returns null.
		assertNull(cache.getObject("c"));
	}
}
