/*
 * Sends every notification type between loopback JGroups helpers on one port. The receiver's
 * processor must record them in send order. A helper with another message signature must not be
 * heard. init must fail with IOException when the protocol stack cannot be built.
 */
package org.talnemex.net.exchange.jgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class JGCommunicationHelperTest {

	private static final int PORT = 47611;

	@Test
	public void notificationsReachProcessorsOnOtherNodeAndOtherSignatureIsIgnored() throws Exception {
		JGCommunicationHelper<String, String> sender = Loopback.createHelper(PORT, null);
		JGCommunicationHelper<String, String> stranger = Loopback.createHelper(PORT, "OTHER");
		JGCommunicationHelper<String, String> receiver = Loopback.createHelper(PORT, null);
		Loopback.Recorder recorder = new Loopback.Recorder();
		receiver.addRegistryEventProcessor(recorder);
		try {
			// Sent first so that, if it were accepted, "registered x=y" would head the recorded
			// list and break the exact comparison.
			stranger.sendItemRegisteredNotification("x", "y");
			sender.sendItemRegisteredNotification("k", "v1");
			sender.sendItemUnRegisteredNotification("k", "v2");
			sender.sendItemInvalidNotification("k", "v3");
			sender.sendItemsRequestNotification(null, 100);
			recorder.awaitEvent("request null=null");
			// The extra 200 ms gives any stray or duplicated message time to arrive before the
			// list is compared exactly.
			Thread.sleep(200);
			assertEquals(Arrays.asList("registered k=v1", "unregistered k=v2", "invalid k=v3", "request null=null"), recorder.fEvents);
		} finally {
			sender.close();
			receiver.close();
			stranger.close();
		}
		// Reads the package-visible channel field to confirm close shut the channel.
		assertFalse(receiver.fDefaultChannel.isOpen());
	}

	@Test
	public void initFailsWhenTheChannelCannotBeCreated() {
		JGCommunicationHelper<String, String> helper = new JGCommunicationHelper<String, String>();
		// The stack names a protocol that cannot be resolved, so init has no channel to create.
		helper.setDefaultProperties("UDP(bind_addr=127.0.0.1;ip_ttl=0;mcast_port=" + PORT + "):NO_SUCH_PROTOCOL");
		try {
			helper.init();
			fail("init with an unknown protocol");
		} catch (IOException e) {
		}
	}
}
