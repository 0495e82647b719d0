/*
 * Accepts only IPv4 addresses, optionally excluding loopback ones, and accepts a network interface
 * when at least one of its addresses passes that same test.
 */
package org.talnemex.net.localinfo.acceptor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.talnemex.net.localinfo.InetAddressAcceptor;

public class Ip4AddressesAcceptor implements InetAddressAcceptor {

	
	protected boolean fAcceptLoopback = false;
	
	public Ip4AddressesAcceptor(boolean aAcceptLoopback) {
		super();
		fAcceptLoopback = aAcceptLoopback;
	}

	public boolean acceptInetAddress(NetworkInterface aInterface,
			InetAddress aAddress) {
		boolean result = false;
		byte[] address = aAddress.getAddress();
		// A 4-byte raw address means IPv4; IPv6 addresses are 16 bytes long and are always
		// rejected.
		if(address.length == 4){
			if(fAcceptLoopback) {
				result = true;
			} else {
				boolean isLoopback = aAddress.isLoopbackAddress();
				result = !isLoopback;
			}
		}
		return result;
	}

	/**
	 * Stops at the first accepted address; an interface with no addresses at all is rejected.
	 */
	public boolean acceptNetworkInterface(NetworkInterface aInterface) {
		boolean result = false;
		Enumeration<InetAddress> addresses = aInterface.getInetAddresses();
		while(addresses.hasMoreElements()){
			InetAddress address = addresses.nextElement();
			if(acceptInetAddress(aInterface, address)){
				result  = true;
				break;
			}
		}
		return result ;
	}

	public boolean isAcceptLoopback() {
		return fAcceptLoopback;
	}

	public void setAcceptLoopback(boolean aAcceptLoopback) {
		fAcceptLoopback = aAcceptLoopback;
	}

    /**
     * These shared instances are not final, so calling setAcceptLoopback on one changes it for
     * every caller that uses it.
     */
    public static InetAddressAcceptor INSTANCE_WITH_LOCAL = new Ip4AddressesAcceptor(true);
    public static InetAddressAcceptor INSTANCE_NO_LOCAL = new Ip4AddressesAcceptor(false);

}
