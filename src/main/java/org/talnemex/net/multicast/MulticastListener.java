package org.talnemex.net.multicast;

/**
 * Called on the invoker thread, one listener after another, never on the socket reader thread.
 */
public interface MulticastListener {

	/**
	 * Called when data received from multicaster.
	 * 
	 * @param aEvent Data received event.
	 */
	void dataReceived(MulticastDataEvent aEvent);
}
