/*
 * Runs a DefaultConsumingRegistry on helper fOwn while helper fOther plays the remote node. fOther
 * sends notifications and records what the registry sends back. The helpers live for the whole
 * class. Each test gets a fresh registry and fresh recorders, added before init so the startup
 * request is seen. The tests cover lookup and the dirty flag, removal on unregister and invalid,
 * sending invalid marks, requests for unknown keys, returned items that do not change while events
 * arrive, and requestItems being refused outside init and close.
 */
package org.talnemex.net.registry.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talnemex.net.exchange.jgroups.JGCommunicationHelper;
import org.talnemex.net.exchange.jgroups.Loopback;

public class DefaultConsumingRegistryTest {

	/**
	 * Differs from the other tests' ports, so the groups do not mix.
	 */
	private static final int PORT = 47631;

	/**
	 * Static, so the two channels are created once in startNodes and shared by all tests.
	 */
	private static JGCommunicationHelper<String, String> fOther;
	private static JGCommunicationHelper<String, String> fOwn;

	/**
	 * fOtherEvents records what the registry sends to the other node. fRegistryEvents records what
	 * the registry passes on to its own processors.
	 */
	private final Loopback.Recorder fOtherEvents = new Loopback.Recorder();
	private final Loopback.Recorder fRegistryEvents = new Loopback.Recorder();
	private DefaultConsumingRegistry<String, String> fRegistry;

	@BeforeClass
	public static void startNodes() throws Exception {
		fOther = Loopback.createHelper(PORT, null);
		fOwn = Loopback.createHelper(PORT, null);
	}

	@AfterClass
	public static void stopNodes() {
		fOther.close();
		fOwn.close();
	}

	@Before
	public void startRegistry() throws Exception {
		fOther.addRegistryEventProcessor(fOtherEvents);
		fRegistry = new DefaultConsumingRegistry<String, String>();
		fRegistry.setCommunicationHelper(fOwn);
		// The recorder is added before init so no relayed event is missed.
		fRegistry.addRegistryEventProcessor(fRegistryEvents);
		fRegistry.init();
	}

	@After
	public void stopRegistry() {
		fRegistry.close();
		// The old recorder is removed so it does not keep collecting events during the next test.
		fOther.removeRegistryEventProcessor(fOtherEvents);
	}

	private void announce(String aKey, String aItem) throws InterruptedException {
		fOther.sendItemRegisteredNotification(aKey, aItem);
		// Waits until the registry passes the registration on to its processors. The tests treat
		// that as the point where the item is stored.
		fRegistryEvents.awaitEvent("registered " + aKey + "=" + aItem);
	}

	@Test
	public void announcedItemIsFoundAndMarksKeyDirty() throws Exception {
		// On init the registry sends a request with a null key, which reaches fOther as "request
		// null=null".
		fOtherEvents.awaitEvent("request null=null");
		announce("svc", "a");
		assertTrue(fRegistry.isDirty("svc"));
		assertTrue(fRegistry.getKeys(false).contains("svc"));
		assertEquals(Collections.singleton("a"), fRegistry.getItems("svc"));
		// getItems is expected to clear the key's dirty flag set by the announcement.
		assertFalse(fRegistry.isDirty("svc"));
	}

	@Test
	public void unregisteredAndInvalidItemsAreRemovedAndRelayed() throws Exception {
		announce("svc", "a");
		announce("svc", "b");
		fOther.sendItemUnRegisteredNotification("svc", "a");
		fRegistryEvents.awaitEvent("unregistered svc=a");
		fOther.sendItemInvalidNotification("svc", "b");
		fRegistryEvents.awaitEvent("invalid svc=b");
		assertTrue(fRegistry.isDirty("svc"));
		// After one unregistered and one invalid notification, both items are gone and the key is
		// dirty again.
		assertTrue(fRegistry.getItems("svc").isEmpty());
	}

	@Test
	public void markItemInvalidTellsOtherNodeAndUnknownKeyIsRequested() throws Exception {
		announce("svc", "a");
		fRegistry.markItemInvalid("svc", "a");
		assertFalse(fRegistry.getItems("svc").contains("a"));
		// markItemInvalid must remove the item locally and send an invalid notification to the
		// other node.
		fOtherEvents.awaitEvent("invalid svc=a");
		assertTrue(fRegistry.getItems("unknown").isEmpty());
		// Looking up a key the registry never saw returns an empty result and sends a request for
		// that key with a null value.
		fOtherEvents.awaitEvent("request unknown=null");
	}

	@Test
	public void returnedItemsDoNotChangeWhileEventsArrive() throws Exception {
		announce("svc", "a");
		announce("svc", "b");
		int seen = 0;
		// "c" arrives while the returned items are iterated. The loop still sees exactly 2 items
		// with no ConcurrentModificationException. The next getItems returns 3.
		for (String item : fRegistry.getItems("svc")) {
			if (seen++ == 0) {
				announce("svc", "c");
			}
		}
		assertEquals(2, seen);
		assertEquals(3, fRegistry.getItems("svc").size());
	}

	@Test
	public void requestItemsRefusedWhileClosed() {
		DefaultConsumingRegistry<String, String> registry = new DefaultConsumingRegistry<String, String>();
		registry.setCommunicationHelper(fOwn);
		try {
			// requestItems must throw IllegalArgumentException both before init and after close.
			registry.requestItems("svc");
			fail("request before init");
		} catch (IllegalArgumentException e) {
		}
		// The registry closed here is closed again by stopRegistry after the test.
		fRegistry.close();
		try {
			fRegistry.requestItems("svc");
			fail("request after close");
		} catch (IllegalArgumentException e) {
		}
	}
}
