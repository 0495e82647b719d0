package org.talnemex.net.localinfo;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Decides which local network interfaces and addresses are taken.
 */
public interface InetAddressAcceptor {

	public boolean acceptNetworkInterface(NetworkInterface aInterface);

	public boolean acceptInetAddress(NetworkInterface aInterface, InetAddress aAddress);
}
