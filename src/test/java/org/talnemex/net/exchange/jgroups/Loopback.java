package org.talnemex.net.exchange.jgroups;

import java.io.IOException;
import java.io.Serializable;
import java.util.function.BooleanSupplier;

/**
 * Test helper: JGroups helpers whose traffic stays on 127.0.0.1, and waiting for what arrives.
 */
public class Loopback {

	public static <K extends Serializable, V extends Serializable> JGCommunicationHelper<K, V> createHelper(int aPort, String aSignature) throws IOException {
		JGCommunicationHelper<K, V> result = new JGCommunicationHelper<K, V>();
		result.setDefaultProperties(JGCommunicationHelper.DEFAULT_PROPERTIES
				.replace("ip_ttl=4", "bind_addr=127.0.0.1;ip_ttl=0")
				.replace("mcast_port=45566", "mcast_port=" + aPort));
		result.setDefaultMessageSignature(aSignature);
		result.init();
		return result;
	}

	public static void await(BooleanSupplier aCondition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}
}
