/*
 * Holds the configuration and listener machinery shared by multicast socket implementations, and
 * leaves socket setup and teardown to enable(), disable() and cleanup(). Group, port, TTL, buffer
 * size and bind address may change only while inactive. setActive(true) starts a listener-invoker
 * thread and then calls enable(); setActive(false) calls disable() and then stops that thread. A
 * SocketWorker reads packets on its own thread, copies each into a new array and passes it to
 * fireDataReceived, which queues a task holding the current listener list. The invoker thread
 * takes tasks in order and calls each listener, so listeners never run on the socket thread.
 */
package org.talnemex.net.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMulticaster implements Multicaster {

	/**
	 * Logger instance.
	 */
	private static final Log fLog = LogFactory.getLog(AbstractMulticaster.class);

	/**
	 * Multicast group.
	 */
	protected InetAddress fGroup;

	/**
	 * TimeToLive.
	 */
	protected int fTimeToLive = DEFAULT_TTL;

	/**
	 * Port.
	 */
	protected int fPort = DEFAULT_PORT;

	/**
	 * Current multicaster's state.
	 */
	protected boolean fActive = false;

	/**
	 * Buffer size.
	 */
	protected int fMaxBufferSize = DEFAULT_MAX_BUFFER_SIZE;

	/**
	 * Listeners.
	 */
	protected transient List<MulticastListener> fListeners = null;

	/**
	 * Address to bind to.
	 */
	protected InetAddress fBindAddress = null;

	/**
	 * Name of the address to bind to.
	 */
	protected String fBindAddressName = null;

	/**
	 * Thread that used to call listeners.
	 */
	protected Thread fListenersThread = null;

	/**
	 * Listeners invoker.
	 */
	protected ListenersInvoker fListenersInvoker = null;

	/**
	 * Socket's timeout used in the system.
	 */
	protected static final int SOCKET_TIMEOUT = 3000;

	/**
	 * Default time to live value.
	 */
	public static final int DEFAULT_TTL = 2;

	/**
	 * Default port value.
	 */
	public static final int DEFAULT_PORT = 1000;

	/**
	 * Default buffer size: 80 * 1024 = 81920 bytes, used for the receive buffer and the socket
	 * buffer sizes.
	 */
	public static final int DEFAULT_MAX_BUFFER_SIZE = 80 * 1024;

	protected AbstractMulticaster() {
	}

	public InetAddress getGroup() {
		return fGroup;
	}

	/**
	 * Refused while active: disable() leaves whatever group fGroup holds, and the worker's sending
	 * packet was built from the old value.
	 */
	public void setGroup(InetAddress aGroup) {
		if (fActive) {
			throw new IllegalArgumentException("Group should be set while multicaster is not active");
		}
		fGroup = aGroup;
	}

	/**
	 * Builds a fresh invoker and thread on each activation, because stopListeners() drops both
	 * references. The thread waits on the empty queue until the first packet arrives.
	 */
	protected void createListenerInvokers() {
		// Objects
		fListenersInvoker = new ListenersInvoker();
		// Threads
		fListenersThread = new Thread(fListenersInvoker, "Multicaster listeners invoker");
		fListenersThread.start();
	}

	/**
	 * The invoker may be blocked in take() on an empty queue, where the flag alone cannot end it,
	 * so it is interrupted. If it is still running a listener after a short pause, the thread is
	 * stopped forcibly where the runtime allows it.
	 */
	protected void stopListeners() {
		fListenersInvoker.stop();
		fListenersThread.interrupt();
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}
		if (fListenersThread.isAlive()) {
			try {
				fListenersThread.stop();
			} catch (Exception e) {
			}
		}
		fListenersInvoker = null;
		fListenersThread = null;
	}

	public void setGroupName(String aName) throws UnknownHostException {
		if (fActive) {
			throw new IllegalArgumentException("Group should be set while multicaster is not active");
		}

		try {
			// On failure fGroup keeps its previous value, and the exception is logged and
			// rethrown.
			fGroup = InetAddress.getByName(aName);

			if (fLog.isInfoEnabled()) {
				fLog.info("Multicaster group set. Group: [" + aName + "]");
			}

		} catch (UnknownHostException e) {
			if (fLog.isErrorEnabled()) {
				fLog.error("Exception occured during setting multicaster group name. Group Name: " + aName, e);
			}
			throw e;
		}
	}

	public void setPort(int aPort) {
		if (fActive) {
			throw new IllegalArgumentException("Port should be set while multicaster is not active");
		}

		fPort = aPort;
	}

	public int getPort() {
		return fPort;
	}

	/**
	 * Read only when a socket is created: enable() sizes the socket buffers with it, and each
	 * SocketWorker allocates its receive buffer from it, so a change takes effect at the next
	 * activation.
	 */
	public void setMaxBufferSize(int aSize) throws SocketException {
		if (fActive) {
			throw new IllegalArgumentException("BufferSize should be set while multicaster is not active");
		}

		fMaxBufferSize = aSize;
	}

	public int getMaxBufferSize() {
		return fMaxBufferSize;
	}

	/**
	 * Used as the socket receive timeout, which bounds how long the reader loop waits before it
	 * checks its termination flag again.
	 */
	protected int getSocketTimeout() {
		return SOCKET_TIMEOUT;
	}

	public void setTimeToLive(int aTime) {
		if (fActive) {
			throw new IllegalArgumentException("TTL should be set while multicaster is not active");
		}

		fTimeToLive = aTime;
	}

	public int getTimeToLive() {
		return fTimeToLive;
	}

	public boolean isActive() {
		return fActive;
	}

	/**
	 * Copy-on-write: the list is replaced and never changed in place, so a ListenersTask that
	 * already holds the old list keeps iterating it unchanged. Removing a listener that is not
	 * present does nothing.
	 */
	public synchronized void removeMulticastListener(MulticastListener aListener) {
		if (fListeners != null) {
			if (fListeners.contains(aListener)) {
				List<MulticastListener> clone = new ArrayList<MulticastListener>(fListeners);
				clone.remove(aListener);
				fListeners = clone;
			}
		}
	}

	/**
	 * Also copy-on-write. A listener already present, by equals, is not added twice, and the list
	 * is then left as it was; the first add creates the list with room for five.
	 */
	public synchronized void addMulticastListener(MulticastListener aListener) {
		List<MulticastListener> copy = null;
		if (fListeners == null) {
			copy = new ArrayList<MulticastListener>(5);
		} else {
			copy = new ArrayList<MulticastListener>(fListeners);
		}

		if (!copy.contains(aListener)) {
			copy.add(aListener);
			fListeners = copy;
		}
	}

	/**
	 * Returns the configured port rather than querying a socket, so it gives the same answer while
	 * inactive.
	 */
	public int getLocalPort() {
		return fPort;
	}

	/**
	 * Called on the socket reader thread. It only queues a task, so a slow listener delays later
	 * events but never the socket. If no listener was ever added, nothing is queued. The list
	 * reference read here is the snapshot the task will iterate.
	 */
	protected void fireDataReceived(byte[] aData, InetAddress aSender, int aPort) {
		MulticastDataEvent event = new MulticastDataEvent(this, aData, aSender, aPort);
		if (fListeners != null) {
			List<MulticastListener> copy = fListeners;
			AbstractMulticaster.ListenersTask task = new AbstractMulticaster.ListenersTask(copy, event);
			fListenersInvoker.addTask(task);
		}
	}

	/**
	 * Enabling creates the invoker before the socket starts so that received data always has a
	 * queue. Disabling stops the socket before the invoker so that no task is queued after it.
	 * fActive changes only if enable/disable completes, so a failing enable() leaves it false and
	 * stops the invoker again.
	 */
	public void setActive(boolean aEnable) throws IOException {
		if (aEnable == fActive)
			return;

		if (aEnable) {
			createListenerInvokers();
			try {
				enable();
			} catch (IOException e) {
				stopListeners();
				throw e;
			}
		} else {
			disable();
			stopListeners();
		}

		fActive = aEnable;
	}

	protected abstract void disable();

	protected abstract void enable() throws IOException;

	/**
	 * Pairs one event with the listener list as it was when the data arrived; later add or remove
	 * calls produce new lists and do not affect it.
	 */
	protected class ListenersTask {
		List<MulticastListener> fListeners = null;
		MulticastDataEvent fEvent = null;

		public ListenersTask(List<MulticastListener> aListeners, MulticastDataEvent aEvent) {
			fListeners = aListeners;
			fEvent = aEvent;
		}

		public List<MulticastListener> getListeners() {
			return fListeners;
		}

		public MulticastDataEvent getEvent() {
			return fEvent;
		}

		public void execute() {
			for (MulticastListener listener : fListeners) {
				// a failing listener neither ends the invoker thread nor keeps the event from the
				// others
				try {
					listener.dataReceived(fEvent);
				} catch (RuntimeException e) {
					fLog.error("Exception in multicast listener", e);
				}
			}
		}
	}

	protected class ListenersInvoker implements Runnable {

		protected boolean fShouldRun = true;
		/**
		 * Unbounded queue, so put() in addTask never waits for space, and tasks run in arrival
		 * order.
		 */
		protected BlockingQueue<AbstractMulticaster.ListenersTask> fTasks = new LinkedBlockingQueue<AbstractMulticaster.ListenersTask>();

		/**
		 * If interrupted while putting, the task is logged and dropped.
		 */
		public void addTask(ListenersTask aTask) {
			try {
				fTasks.put(aTask);
			} catch (InterruptedException e) {
				if (fLog.isErrorEnabled()) {
					fLog.error("Interrupted put", e);
				}
			}
		}

		/**
		 * Only sets the flag; stopListeners() follows it with an interrupt to wake a waiting
		 * take().
		 */
		public void stop() {
			fShouldRun = false;
		}

		/**
		 * take() blocks while the queue is empty, so after stop() the loop only ends once another
		 * task arrives or the thread is interrupted.
		 */
		public void run() {
			while (fShouldRun) {
				AbstractMulticaster.ListenersTask task = null;
				// An interrupt leaves task null, so the loop returns to check fShouldRun, which
				// stop() cleared before the interrupt was sent.
				try {
					task = fTasks.take();
				} catch (InterruptedException e) {
					fLog.error("Interrupted", e);
				} catch (IllegalMonitorStateException e) {
					fLog.error("Monitor", e);
				}

				if (task != null) {
					task.execute();
				}
			}
		}
	}

	public void start() throws IOException {
		setActive(true);
	}

	/**
	 * Deactivates if needed and then always runs cleanup() through finally, even when setActive
	 * fails; an IOException ends the call without being rethrown.
	 */
	public void close() {
		try {
			if (isActive()) {
				setActive(false);
			}
		} catch (IOException e) {
			return;
		} finally {
			cleanup();
		}
	}

	/**
	 * Called to cleanup necessary resources.
	 */
	protected abstract void cleanup();

	public String getBindAddressName() {
		return fBindAddressName;
	}

	/**
	 * The name is resolved immediately, so an unknown host fails here rather than at activation;
	 * enable() uses the resolved fBindAddress.
	 */
	public void setBindAddressName(String aBindAddressName) throws UnknownHostException {
		if (fActive) {
			throw new IllegalArgumentException("BindAddress should be set while multicaster is not active");
		}

		fBindAddressName = aBindAddressName;
		fBindAddress = InetAddress.getByName(aBindAddressName);
	}

	/**
	 * Owns one socket: its run loop receives packets and hands them on, while sendData is called
	 * from other threads on the same socket.
	 */
	class SocketWorker implements Runnable {
		protected boolean fTerminated = false;
		protected AbstractMulticaster fMulticaster = null;
		protected DatagramPacket fReceivingPacket = null;
		protected DatagramPacket fSendingPacket = null;
		protected int fMaxPacketSize;
		protected MulticastSocket fSocket = null;
		protected NetworkInterface fNetworkInterface = null;

		SocketWorker(AbstractMulticaster aMulticaster, MulticastSocket aSocket, NetworkInterface aNetworkInterface) {
			fMulticaster = aMulticaster;
			fMaxPacketSize = fMulticaster.getMaxBufferSize();
			fReceivingPacket = new DatagramPacket(new byte[fMaxPacketSize], fMaxPacketSize);
			// Group and port are captured here; the setters refuse changes while active, so these
			// values stay current for the worker's lifetime.
			fSendingPacket = new DatagramPacket(new byte[1], 1, fGroup, fPort);

			fSocket = aSocket;
			fNetworkInterface = aNetworkInterface;

		}

		public void terminate() {
			fTerminated = true;
		}

		/**
		 * Dispatch is deferred to the next pass. After a successful receive, processing is set,
		 * and the next iteration fires the data and restores the packet length before it receives
		 * again. Every IOException, including the socket timeout, is swallowed so the loop returns
		 * to check fTerminated. Closing the socket makes receive fail, which ends the loop once
		 * the flag is set.
		 */
		public void run() {
			boolean processing = false;

			while (!fTerminated) {
				try {
					if (processing) {
						fireDataReceived();
						// receive() shrinks the packet length to the size of the last datagram, so
						// the length is reset to the full buffer; without this, a 12-byte packet
						// would cap every later read at 12 bytes.
						fReceivingPacket.setLength(fMaxPacketSize);
						processing = false;
					}

					fSocket.receive(fReceivingPacket);
					processing = true;
				} catch (IOException e) {
				}
			}
		}

		public void sendData(byte[] aData) throws IOException {
			DatagramPacket packet = getPacket(aData);
			fSocket.send(packet);
		}

		/**
		 * Reuses the single sending packet for every send and points it at the caller's array
		 * without copying. A payload longer than fMaxBufferSize only produces a warning and is
		 * still sent.
		 */
		protected DatagramPacket getPacket(byte[] aData) {
			DatagramPacket result = fSendingPacket;
			result.setData(aData);
			int length = aData.length;
			result.setLength(length);

			if (fLog.isTraceEnabled()) {
				fLog.trace("Prepared DatagramPacket to send data. Length: " + length);
			}

			if (length > fMaxBufferSize) {
				if (fLog.isWarnEnabled()) {
					String message = MessageFormat
							.format(
									"Size of packet is larger than specified maximal buffer size. Buffer Size: {0}. Packet size: {1}",
									fMaxBufferSize, length);
					fLog.warn(message);
				}
			}

			return result;
		}

		protected void fireDataReceived() {
			if (fLog.isTraceEnabled()) {
				fLog.trace("Data Received");
			}
			// The bytes are copied because the receive buffer is reused for the next packet. With
			// the default 81920-byte buffer and a 12-byte datagram, data holds exactly 12 bytes.
			int len = fReceivingPacket.getLength();
			byte[] data = new byte[len];
			byte[] packetData = fReceivingPacket.getData();
			System.arraycopy(packetData, 0, data, 0, len);
			int port = fReceivingPacket.getPort();
			InetAddress address = fReceivingPacket.getAddress();

			fMulticaster.fireDataReceived(data, address, port);
		}

		public NetworkInterface getNetworkInterface() {
			return fNetworkInterface;
		}

		public MulticastSocket getSocket() {
			return fSocket;
		}
	}
}
