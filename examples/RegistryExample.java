/*
 * Runs two nodes in one JVM and keeps their multicast traffic on the host. The providing registry
 * on one helper registers two items under "printer". The consuming registry on the other helper
 * polls until it sees both items and then prints them. Registries close before the helpers they
 * were set on.
 */
import org.talnemex.net.exchange.jgroups.JGCommunicationHelper;
import org.talnemex.net.registry.impl.DefaultConsumingRegistry;
import org.talnemex.net.registry.impl.DefaultProvidingRegistry;

/**
 * Two nodes in one JVM, their traffic kept on 127.0.0.1: one provides items, the other finds them.
 */
public class RegistryExample {

	public static void main(String[] aArgs) throws Exception {
		String loopback = JGCommunicationHelper.DEFAULT_PROPERTIES.replace("ip_ttl=4", "bind_addr=127.0.0.1;ip_ttl=0");

		JGCommunicationHelper<String, String> providingNode = new JGCommunicationHelper<String, String>();
		providingNode.setDefaultProperties(loopback);
		providingNode.init();
		JGCommunicationHelper<String, String> consumingNode = new JGCommunicationHelper<String, String>();
		consumingNode.setDefaultProperties(loopback);
		consumingNode.init();

		DefaultProvidingRegistry<String, String> provider = new DefaultProvidingRegistry<String, String>(true);
		provider.setCommunicationHelper(providingNode);
		// init throws IllegalArgumentException unless the helper was set first. It also adds the
		// provider as an event processor on that helper, so the provider can answer requests.
		provider.init();
		provider.registerItem("printer", "printer-1");
		provider.registerItem("printer", "printer-2");

		DefaultConsumingRegistry<String, String> consumer = new DefaultConsumingRegistry<String, String>();
		consumer.setCommunicationHelper(consumingNode);
		consumer.init();
		// Polls at most 50 times at 100 ms each, about 5 seconds. It stops early once two items
		// are found. After a timeout the print just shows fewer items.
		for (int i = 0; i < 50 && consumer.getItems("printer").size() < 2; i++) {
			Thread.sleep(100);
		}
		System.out.println("printer: " + consumer.getItems("printer"));

		consumer.close();
		provider.close();
		consumingNode.close();
		providingNode.close();
	}
}
