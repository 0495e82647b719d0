/*
 * Acceptor that admits every network interface and every address; it holds no state, so the shared
 * INSTANCE serves all callers.
 */
package org.talnemex.net.localinfo.acceptor;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.talnemex.net.localinfo.InetAddressAcceptor;

public class AnyAddressAcceptor implements InetAddressAcceptor {

	public boolean acceptInetAddress(NetworkInterface aInterface, InetAddress aAddress) {
		return true;
	}

	public boolean acceptNetworkInterface(NetworkInterface aInterface) {
		return true;
	}

    public static final InetAddressAcceptor INSTANCE =  new AnyAddressAcceptor(); 
}
