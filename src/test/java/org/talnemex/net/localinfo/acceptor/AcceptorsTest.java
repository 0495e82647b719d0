/*
 * Checks the acceptors against the host's real interfaces. AnyAddressAcceptor takes everything and
 * NoAddressAcceptor refuses everything. Ip4AddressesAcceptor takes only 4-byte addresses, with
 * loopback addresses depending on its flag. It takes an interface only when at least one of that
 * interface's addresses is taken.
 */
package org.talnemex.net.localinfo.acceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.talnemex.net.localinfo.InetAddressAcceptor;

public class AcceptorsTest {

	@Test
	public void acceptorsChooseAmongLocalInterfacesAndAddresses() throws Exception {
		InetAddressAcceptor withLoopback = new Ip4AddressesAcceptor(true);
		InetAddressAcceptor noLoopback = new Ip4AddressesAcceptor(false);
		// Set once any IPv4 loopback address is found on any interface.
		boolean loopbackSeen = false;
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			assertTrue(AnyAddressAcceptor.INSTANCE.acceptNetworkInterface(networkInterface));
			assertFalse(NoAddressAcceptor.INSTANCE.acceptNetworkInterface(networkInterface));
			boolean anyIp4 = false;
			boolean anyIp4NotLoopback = false;
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				assertTrue(AnyAddressAcceptor.INSTANCE.acceptInetAddress(networkInterface, address));
				assertFalse(NoAddressAcceptor.INSTANCE.acceptInetAddress(networkInterface, address));
				// IPv4 is recognized by a raw address length of 4; IPv6 addresses have 16 bytes.
				boolean ip4 = address.getAddress().length == 4;
				loopbackSeen |= ip4 && address.isLoopbackAddress();
				anyIp4 |= ip4;
				anyIp4NotLoopback |= ip4 && !address.isLoopbackAddress();
				assertEquals(ip4, withLoopback.acceptInetAddress(networkInterface, address));
				assertEquals(ip4 && !address.isLoopbackAddress(), noLoopback.acceptInetAddress(networkInterface, address));
			}
			assertEquals(anyIp4, withLoopback.acceptNetworkInterface(networkInterface));
			assertEquals(anyIp4NotLoopback, noLoopback.acceptNetworkInterface(networkInterface));
		}
		// The test fails on a host without an IPv4 loopback address.
		assertTrue(loopbackSeen);
		// IPv6 addresses are never taken
		assertFalse(withLoopback.acceptInetAddress(null, InetAddress.getByName("::1")));
	}
}
