package org.talnemex.net.multicast;

import java.io.IOException;
import java.net.InetAddress;

public interface Multicaster {

	/**
	 * Controls state of the multicaster.
	 * 
	 * @param aEnable Flag showing if multicast should be activated or not.
	 */
	void setActive(boolean aEnable) throws IOException;

	InetAddress getGroup();
	
	int getPort();

	int getMaxBufferSize();

	int getTimeToLive();

	boolean isActive();

	void removeMulticastListener(MulticastListener aListener);

	void addMulticastListener(MulticastListener aListener);

	/**
	 * Same as setActive(true); does nothing if already active.
	 */
	void start() throws IOException;

	/**
	 * Closes this multicaster and all it's resources.
	 */
	void close();
	
	/**
	 * Sends one datagram to the group. The default implementation ignores null data and throws
	 * when not active.
	 */
	void sendData(byte[] aData) throws IOException;
}
