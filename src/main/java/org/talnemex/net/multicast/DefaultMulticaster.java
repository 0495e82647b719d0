/*
 * Implements the multicaster with one MulticastSocket and a single SocketWorker running on a
 * reader thread. enable() configures the socket and joins the group before starting the worker,
 * disable() leaves the group and closes the socket, and sendData goes out through the worker's
 * socket.
 */
package org.talnemex.net.multicast;

import java.io.IOException;
import java.net.MulticastSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultMulticaster extends AbstractMulticaster implements Multicaster {

	private static final Log fLog = LogFactory.getLog(DefaultMulticaster.class);

	
	/**
	 * Multicaster's worker.
	 */
	protected SocketWorker fWorker = null;

	/**
	 * Multicaster's reader.
	 */
	protected Thread fReaderThread = null;
	
	@Override
	protected void disable() {
		// Does nothing when no worker exists. Leaving the group is tried first, and a failure is
		// only logged; closing the socket then makes the reader's blocked receive fail, so the
		// reader sees the terminate flag that was set just before.
		if (fWorker != null) {
			MulticastSocket socket = fWorker.getSocket();
			try {
				socket.leaveGroup(fGroup);
			} catch (IOException e) {
				if (fLog.isErrorEnabled()) {
					fLog.error("Exception while leaving group", e);
				}
			}
			fWorker.terminate();
			try {
				fWorker.getSocket().close();
			} catch (Exception e) {
			}
			fWorker = null;

			if (fLog.isInfoEnabled()) {
				String address = fGroup.getHostAddress();
				fLog.info("Multicaster stopped. Group: " + address + "Port: " + fPort);
			}
		}
	}

	@Override
	protected void enable() throws IOException {
        int port = getPort();
        int timeToLive = getTimeToLive();
        int delay = getSocketTimeout();
        
		// Binds the configured port on all local addresses; fBindAddress only selects the
		// interface for outgoing multicast.
		MulticastSocket socket = new MulticastSocket(port); 
		try {
			if(fBindAddress != null){
				socket.setInterface(fBindAddress);
			}
			socket.setTimeToLive(timeToLive);

			// The 3000 ms receive timeout lets the reader loop wake and check its termination flag
			// even when no data arrives.
			socket.setSoTimeout(delay);
			socket.setSendBufferSize(fMaxBufferSize);
			socket.setReceiveBufferSize(fMaxBufferSize);

			socket.joinGroup(fGroup);
		} catch (IOException e) {
			// no worker holds the socket yet, so it is closed here
			socket.close();
			throw e;
		}
		
		// Passing null leaves the worker's interface unset, so getNetworkInterface() returns null.
		fWorker = new SocketWorker(this, socket, null);
		fReaderThread = new Thread(fWorker, "MulticasterReader");
		fReaderThread.start();

		if (fLog.isInfoEnabled()) {
			String address = fGroup.getHostAddress();
			fLog.info("Multicaster started. Group: " + address + "Port: " + fPort);
		}
	}
	
	
	/**
	 * Null data is ignored. The method is synchronized because every send reuses the worker's
	 * single sending packet; calling it while inactive throws RuntimeException rather than
	 * IOException.
	 */
	public synchronized void sendData(byte[] aData) throws IOException {
		if (aData != null) {
			if (!fActive) {
				throw new RuntimeException("Not in active state");
			}
			fWorker.sendData(aData);
		}
	}

	/**
	 * Acts only if a worker is still held; after a normal setActive(false), disable() has already
	 * closed the socket and cleared fWorker.
	 */
	@Override
	protected void cleanup() {
		if (fWorker != null) {
			MulticastSocket socket = fWorker.getSocket();
			if(socket != null) {
				socket.close();
			}
		}
	}

}
