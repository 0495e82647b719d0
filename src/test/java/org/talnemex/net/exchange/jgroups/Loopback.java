package org.talnemex.net.exchange.jgroups;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.spi.RegistryEventProcessor;

/**
 * Test helper: JGroups helpers whose traffic stays on 127.0.0.1, and waiting for what arrives.
 */
public class Loopback {

	public static <K extends Serializable, V extends Serializable> JGCommunicationHelper<K, V> createHelper(int aPort, String aSignature) throws IOException {
		JGCommunicationHelper<K, V> result = new JGCommunicationHelper<K, V>();
		// Each replace changes nothing if its text is missing. Example: port 47611 turns
		// "mcast_port=45566" into "mcast_port=47611".
		result.setDefaultProperties(JGCommunicationHelper.DEFAULT_PROPERTIES
				.replace("ip_ttl=4", "bind_addr=127.0.0.1;ip_ttl=0")
				.replace("mcast_port=45566", "mcast_port=" + aPort));
		// A null signature is passed through unchanged.
		result.setDefaultMessageSignature(aSignature);
		result.init();
		return result;
	}

	public static void await(BooleanSupplier aCondition) throws InterruptedException {
		// Polls every 20 ms for up to 10000 ms. It returns silently on timeout, so callers must
		// assert the condition themselves.
		long end = System.currentTimeMillis() + 10000;
		while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/**
	 * Records each event as "type key=value".
	 */
	public static class Recorder implements RegistryEventProcessor<String, String> {

		/**
		 * A CopyOnWriteArrayList, because events are added by the delivering thread while the test
		 * thread reads the list.
		 */
		public final List<String> fEvents = new CopyOnWriteArrayList<String>();

		public void processItemRegistered(ItemEntry<String, String> aEntry) {
			fEvents.add("registered " + aEntry.getKey() + "=" + aEntry.getValue());
		}

		public void processItemUnregistered(ItemEntry<String, String> aEntry) {
			fEvents.add("unregistered " + aEntry.getKey() + "=" + aEntry.getValue());
		}

		public void processItemInvalid(ItemEntry<String, String> aEntry) {
			fEvents.add("invalid " + aEntry.getKey() + "=" + aEntry.getValue());
		}

		public void processItemsRequest(ItemEntry<String, String> aEntry) {
			// String concatenation turns a null key and value into "null", so a request for all
			// keys records "request null=null".
			fEvents.add("request " + aEntry.getKey() + "=" + aEntry.getValue());
		}

		public void awaitEvent(String aEvent) throws InterruptedException {
			await(() -> fEvents.contains(aEvent));
			// After a timeout the assertion fails with the missing event as its message.
			Assert.assertTrue(aEvent, fEvents.contains(aEvent));
		}
	}
}
