package org.talnemex.net.multicast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.talnemex.net.exchange.jgroups.Loopback;

public class MulticasterTest {

	/**
	 * Differs from the other tests' ports, so the groups do not mix.
	 */
	private static final int PORT = 47601;

	/**
	 * Sender and receiver get the same group, port and bind address. Neither is started here.
	 */
	private DefaultMulticaster createMulticaster() throws IOException {
		DefaultMulticaster result = new DefaultMulticaster();
		result.setGroupName("228.5.5.7");
		result.setPort(PORT);
		// TTL 0 keeps the multicast datagrams on this host.
		result.setTimeToLive(0);
		result.setBindAddressName("127.0.0.1");
		return result;
	}

	@Test
	public void membersReceiveSentDataWithSenderAndPort() throws Exception {
		DefaultMulticaster sender = createMulticaster();
		DefaultMulticaster receiver = createMulticaster();
		final List<MulticastDataEvent> events = new CopyOnWriteArrayList<MulticastDataEvent>();
		MulticastListener listener = new MulticastListener() {
			public void dataReceived(MulticastDataEvent aEvent) {
				events.add(aEvent);
			}
		};
		// the duplicate is ignored, so the data arrives once
		receiver.addMulticastListener(listener);
		receiver.addMulticastListener(listener);
		try {
			sender.start();
			// The receiver is started before the first send, since data sent before it joins the
			// group would not reach it.
			receiver.start();
			sender.sendData("hello".getBytes());
			sender.sendData("again".getBytes());
			Loopback.await(() -> events.size() >= 2);
			// The extra 200 ms lets a second delivery through the duplicate listener arrive, which
			// would push the count past 2.
			Thread.sleep(200);
			assertEquals(2, events.size());
			MulticastDataEvent event = events.get(0);
			assertArrayEquals("hello".getBytes(), event.getData());
			assertEquals(InetAddress.getByName("127.0.0.1"), event.getSender());
			// Expects the source port to equal PORT, since both multicasters are bound to that
			// port.
			assertEquals(PORT, event.getSenderPort());
			assertArrayEquals("again".getBytes(), events.get(1).getData());
		} finally {
			sender.close();
			receiver.close();
		}
		// close must leave the receiver inactive.
		assertFalse(receiver.isActive());
	}

	@Test
	public void failingListenerDoesNotStopLaterEvents() throws Exception {
		DefaultMulticaster sender = createMulticaster();
		DefaultMulticaster receiver = createMulticaster();
		final List<MulticastDataEvent> events = new CopyOnWriteArrayList<MulticastDataEvent>();
		// This listener throws on every event. The next listener must still get both events.
		receiver.addMulticastListener(new MulticastListener() {
			public void dataReceived(MulticastDataEvent aEvent) {
				throw new IllegalStateException("listener failed");
			}
		});
		receiver.addMulticastListener(new MulticastListener() {
			public void dataReceived(MulticastDataEvent aEvent) {
				events.add(aEvent);
			}
		});
		try {
			sender.start();
			receiver.start();
			sender.sendData("one".getBytes());
			sender.sendData("two".getBytes());
			Loopback.await(() -> events.size() >= 2);
			assertEquals(2, events.size());
		} finally {
			sender.close();
			receiver.close();
		}
	}

	@Test
	public void badGroupIsReportedAndFailedStartLeavesNoInvoker() throws Exception {
		DefaultMulticaster multicaster = createMulticaster();
		try {
			// The setter resolves the name at once. A name in the reserved .invalid domain does
			// not resolve, so it throws UnknownHostException.
			multicaster.setGroupName("no-such-group.invalid");
			fail("unresolvable group accepted");
		} catch (UnknownHostException e) {
		}
		multicaster.setGroupName("127.0.0.1");
		try {
			multicaster.start();
			fail("started with a group that is not multicast");
		} catch (IOException e) {
		}
		assertFalse(multicaster.isActive());
		// The invoker thread may still be finishing, so the test waits up to 10 seconds before
		// requiring it gone.
		Loopback.await(() -> !invokerRunning());
		assertFalse(invokerRunning());
	}

	/**
	 * Matches threads by name, so an invoker still running from any multicaster in the JVM also
	 * counts.
	 */
	private static boolean invokerRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Multicaster listeners invoker") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void settersRefuseWhileActiveAndSendingRefusesWhileInactive() throws Exception {
		DefaultMulticaster multicaster = createMulticaster();
		try {
			// Sending before start must throw a RuntimeException.
			multicaster.sendData(new byte[] { 1 });
			fail("sent while inactive");
		} catch (RuntimeException e) {
		}
		multicaster.start();
		try {
			// Changing the port while active must throw IllegalArgumentException. The finally
			// block closes the multicaster, and the port stays 47601.
			multicaster.setPort(PORT + 1);
			fail("port changed while active");
		} catch (IllegalArgumentException e) {
		} finally {
			multicaster.close();
		}
		assertEquals(PORT, multicaster.getPort());
	}

	@Test
	public void datagramIsReadBackAndOtherSignatureRefused() throws Exception {
		Datagram datagram = new Datagram("SIG");
		datagram.setType(Datagram.TYPE_RESPONSE);
		datagram.setTo("to");
		datagram.setFrom("from");
		datagram.setCustomData("data");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// writeExternal is called directly, so the bytes are read back with readExternal on a
		// Datagram with the same signature.
		datagram.writeExternal(out);
		out.close();

		Datagram read = new Datagram("SIG");
		read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(Datagram.TYPE_RESPONSE, read.getType());
		assertEquals("to", read.getTo());
		assertEquals("from", read.getFrom());
		assertEquals("data", read.getCustomData());

		Datagram other = new Datagram("OTHER");
		try {
			// The signature "OTHER" does not match "SIG", so readExternal throws IOException.
			// getTo still being null shows no field was assigned before the check.
			other.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			fail("other signature read");
		} catch (IOException e) {
		}
		assertEquals(null, other.getTo());

		// fields never set are written as empty strings
		bytes = new ByteArrayOutputStream();
		out = new ObjectOutputStream(bytes);
		new Datagram("SIG").writeExternal(out);
		out.close();
		// Reuses the earlier Datagram, so custom data changes from "data" to an empty string.
		read.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("", read.getCustomData());
	}
}
