/*
 * Event handed to multicast listeners, carrying the received bytes along with the sender's address
 * and port; the array is stored as given.
 */
package org.talnemex.net.multicast;

import java.net.InetAddress;
import java.util.EventObject;

public class MulticastDataEvent extends EventObject {

	protected byte[] fData = null;
	protected InetAddress fSender = null;
	protected int fSenderPort = 0;

	/**
	 * Leaves the data and sender null and the port 0.
	 */
	public MulticastDataEvent(Object aSource) {
		super(aSource);
	}

	public MulticastDataEvent(Object aSource, byte[] aData, InetAddress aSender, int aSenderPort) {
		super(aSource);
		fData = aData;
		fSender = aSender;
		fSenderPort = aSenderPort;
	}

	public byte[] getData() {
		return fData;
	}

	public InetAddress getSender() {
		return fSender;
	}

	public int getSenderPort() {
		return fSenderPort;
	}
}
