/*
 * Checks that two distributed caches on separate loopback helpers, joined on one port, share data.
 * A single save and a bulk update on the first cache show up on the second. Init without a helper
 * throws IllegalArgumentException.
 */
package org.talnemex.net.cache.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.talnemex.net.exchange.jgroups.JGCommunicationHelper;
import org.talnemex.net.exchange.jgroups.Loopback;

public class DefaultDistributedCacheTest {

	/**
	 * Differs from the other tests' ports, so the groups in these tests do not receive each
	 * other's messages.
	 */
	private static final int PORT = 47621;

	private DefaultDistributedCache<String, String> createCache(JGCommunicationHelper<String, String> aHelper) {
		DefaultDistributedCache<String, String> result = new DefaultDistributedCache<String, String>();
		result.setCommunicationHelper(aHelper);
		result.init();
		return result;
	}

	@Test
	public void savedAndUpdatedObjectsReachOtherNode() throws Exception {
		JGCommunicationHelper<String, String> helper1 = Loopback.createHelper(PORT, null);
		JGCommunicationHelper<String, String> helper2 = Loopback.createHelper(PORT, null);
		DefaultDistributedCache<String, String> cache1 = createCache(helper1);
		final DefaultDistributedCache<String, String> cache2 = createCache(helper2);
		try {
			cache1.saveObject("a", "1");
			// await gives up silently after 10 seconds, so the assertion that follows reports a
			// missed delivery.
			Loopback.await(() -> cache2.getObject("a") != null);
			assertEquals("1", cache2.getObject("a"));

			Map<String, String> data = new HashMap<String, String>();
			data.put("b", "2");
			data.put("c", "3");
			cache1.update(data);
			// Expects 3 entries on cache2: "a" from the earlier save plus "b" and "c" from the
			// update.
			Loopback.await(() -> cache2.size() == 3);
			assertEquals("2", cache2.getObject("b"));
			assertEquals("3", cache2.getObject("c"));
		} finally {
			// Caches close before the helpers they use.
			cache1.close();
			cache2.close();
			helper1.close();
			helper2.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void initWithoutHelperThrows() {
		new DefaultDistributedCache<String, String>().init();
	}
}
