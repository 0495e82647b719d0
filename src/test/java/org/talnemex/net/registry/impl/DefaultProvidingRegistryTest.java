/*
 * Tests a providing registry against consuming registries on two helpers built by Loopback on one
 * shared port, checking that items registered on one node arrive as events on the other. Both
 * helpers are created once for the class and closed after all tests. Each test gets a fresh
 * multivalued provider on the providing node. A recorder on the consuming node is attached before
 * that provider starts and removed after it closes. Consumers are built per test with their own
 * recorder and closed in finally blocks.
 */
package org.talnemex.net.registry.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.talnemex.net.exchange.jgroups.JGCommunicationHelper;
import org.talnemex.net.exchange.jgroups.Loopback;

public class DefaultProvidingRegistryTest {

	/**
	 * Both helpers are created on this same port.
	 */
	private static final int PORT = 47641;

	private static JGCommunicationHelper<String, String> fProvidingNode;
	private static JGCommunicationHelper<String, String> fConsumingNode;

	/**
	 * Records registry events on the consuming node itself, without any consumer, so tests that
	 * build no consumer still have events to wait on.
	 */
	private final Loopback.Recorder fConsumingNodeEvents = new Loopback.Recorder();
	private DefaultProvidingRegistry<String, String> fProvider;

	@BeforeClass
	public static void startNodes() throws Exception {
		fProvidingNode = Loopback.createHelper(PORT, null);
		fConsumingNode = Loopback.createHelper(PORT, null);
	}

	@AfterClass
	public static void stopNodes() {
		fProvidingNode.close();
		fConsumingNode.close();
	}

	@Before
	public void startProvider() {
		// Attached before the provider is created so events from this test's provider are recorded
		// from the start.
		fConsumingNode.addRegistryEventProcessor(fConsumingNodeEvents);
		fProvider = createProvider(true);
	}

	@After
	public void stopProvider() {
		fProvider.close();
		fConsumingNode.removeRegistryEventProcessor(fConsumingNodeEvents);
	}

	private DefaultProvidingRegistry<String, String> createProvider(boolean aMultivalue) {
		DefaultProvidingRegistry<String, String> result = new DefaultProvidingRegistry<String, String>(aMultivalue);
		result.setCommunicationHelper(fProvidingNode);
		// Must follow setCommunicationHelper: the last test shows init without a helper throws
		// IllegalArgumentException.
		result.init();
		return result;
	}

	private DefaultConsumingRegistry<String, String> createConsumer(boolean aRequestItemsOnInit, Loopback.Recorder aEvents) throws Exception {
		DefaultConsumingRegistry<String, String> result = new DefaultConsumingRegistry<String, String>();
		result.setCommunicationHelper(fConsumingNode);
		// True makes the consumer ask for all keys on init; false leaves it to request only a key
		// it is asked for and does not know.
		result.setRequestItemsOnInit(aRequestItemsOnInit);
		result.addRegistryEventProcessor(aEvents);
		result.init();
		return result;
	}

	@Test
	public void registeredItemReachesConsumerAndUnregisteringRemovesIt() throws Exception {
		Loopback.Recorder events = new Loopback.Recorder();
		DefaultConsumingRegistry<String, String> consumer = createConsumer(false, events);
		try {
			fProvider.registerItem("svc", "a");
			events.awaitEvent("registered svc=a");
			assertEquals(Collections.singleton("a"), consumer.getItems("svc"));
			fProvider.unRegisterItem("svc");
			events.awaitEvent("unregistered svc=a");
			assertTrue(consumer.getItems("svc").isEmpty());
		} finally {
			consumer.close();
		}
	}

	@Test
	public void consumerStartedLaterDiscoversItemsThroughRequests() throws Exception {
		fProvider.registerItem("late", "x");
		// Waiting here makes sure the item is registered and has reached the consuming node before
		// the late consumers start.
		fConsumingNodeEvents.awaitEvent("registered late=x");
		// asks for all keys on init
		Loopback.Recorder allEvents = new Loopback.Recorder();
		DefaultConsumingRegistry<String, String> all = createConsumer(true, allEvents);
		allEvents.awaitEvent("registered late=x");
		all.close();
		// asks for the key it does not know
		Loopback.Recorder keyEvents = new Loopback.Recorder();
		DefaultConsumingRegistry<String, String> byKey = createConsumer(false, keyEvents);
		try {
			// The first lookup of an unknown key returns empty at once; the requested item then
			// arrives as an event, after which the same lookup returns it.
			assertTrue(byKey.getItems("late").isEmpty());
			keyEvents.awaitEvent("registered late=x");
			assertEquals(Collections.singleton("x"), byKey.getItems("late"));
		} finally {
			byKey.close();
		}
	}

	@Test
	public void singleValuedRefusesSecondItemAndMultivaluedRefusesEqualOne() {
		DefaultProvidingRegistry<String, String> single = createProvider(false);
		single.registerItem("k", "a");
		// A single-valued provider keeps "a" and ignores "b".
		single.registerItem("k", "b");
		assertEquals(1, single.getOwnItems().size());
		assertEquals("a", single.getOwnItems().get(0).getValue());
		single.close();

		fProvider.registerItem("k", "a");
		fProvider.registerItem("k", "b");
		fProvider.registerItem("k", "a");
		// Multivalued keeps "a" and "b" but drops the repeated "a", giving 2.
		assertEquals(2, fProvider.getOwnItems().size());
	}

	@Test
	public void unregisterAllItemsTellsOtherNodeOfEach() throws Exception {
		fProvider.registerItem("k", "a");
		fProvider.registerItem("k", "b");
		fProvider.registerItem("j", "c");
		// One call produces one unregistered event per item, three here across two keys.
		fProvider.unregisterAllItems();
		fConsumingNodeEvents.awaitEvent("unregistered k=a");
		fConsumingNodeEvents.awaitEvent("unregistered k=b");
		fConsumingNodeEvents.awaitEvent("unregistered j=c");
		assertTrue(fProvider.getOwnItems().isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void initWithoutHelperThrows() {
		new DefaultProvidingRegistry<String, String>(false).init();
	}
}
