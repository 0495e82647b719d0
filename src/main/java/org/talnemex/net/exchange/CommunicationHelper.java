package org.talnemex.net.exchange;

import java.io.IOException;
import java.io.Serializable;

import org.talnemex.net.exchange.spi.RegistryEventProcessor;

public interface CommunicationHelper<K extends Serializable, V extends Serializable> {

	/**
	 * Command that notifies that some item is registered in Communication protocol
	 */
	public static final byte COMMAND_ITEM_REGISTERED = 0;
	
	/**
	 * Command that notifies that some item is present in Communication protocol but needs to be updated
	 */
	public static final byte COMMAND_ITEM_INVALID = 1;
	/**
	 * Command that notifies that some item is unregistered from Communication protocol
	 */
	public static final byte COMMAND_ITEM_UNREGISTERED = 2;
	
	/**
	 * Command that notifies that some resources are waiting for item to be registered
	 */
	public static final byte COMMAND_ITEM_REQUEST = 3;
	/**
	 * Initializes the helper.
	 * Calling of init should create all infrastructure for using
	 * the helper.
	 * After calling init() the client can use the helper
	 * for sending/receiving data
	 * @throws IOException
	 */
	public void init() throws IOException;

	/**
	 * Closes the helper. 
	 * Calling of close() method must close
	 * all internal resources used for communication.
	 */
	public void close();

	public void sendItemsRequestNotification(K aKey, long aTimeout);
	public void sendItemInvalidNotification(K aKey, V aValue);
	public void sendItemRegisteredNotification(K aKey, V aValue);
	public void sendItemUnRegisteredNotification(K aKey, V aValue);
	public void removeRegistryEventProcessor(RegistryEventProcessor<K, V> aProcessor);
	public void addRegistryEventProcessor(RegistryEventProcessor<K,V> aProcessor);
	
	public void setDefaultMessageSignature(String aSignature);
	public String getDefaultMessageSignature();
}
