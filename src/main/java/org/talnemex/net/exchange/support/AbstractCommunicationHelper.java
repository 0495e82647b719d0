/*
 * Sends and receives registry notifications. Each send method wraps the key and value in an
 * ItemEntry, has the protocol encode it with the default group name as destination, and passes the
 * result to the subclass's sendData. receiveData decodes incoming data through the same protocol
 * and fires the matching event to every processor on the multicaster. Any other message type goes
 * to processUnexpectedMessage. fCommunicationProtocol has to be set before the first send or
 * receive, since both dereference it.
 */
package org.talnemex.net.exchange.support;

import java.io.Serializable;

import org.talnemex.net.exchange.CommunicationHelper;
import org.talnemex.net.exchange.CommunicationProtocol;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.spi.RegistryEventProcessor;
import org.talnemex.net.registry.impl.RegistryEventsMulticaster;

/**
 * Builds the notifications with the communication protocol and hands received ones to the
 * processors added. Subclasses move the data and own init() and close().
 */
public abstract class AbstractCommunicationHelper<D extends Serializable, K extends Serializable, V extends Serializable> implements CommunicationHelper<K, V> {

	/**
	 * Passed as the destination of every message this helper creates.
	 */
	protected String fDefaultGroupName = null;

	protected CommunicationProtocol<D, K, V> fCommunicationProtocol = null;

	protected String fDefaultMessageSignature = null;

	/**
	 * Created with the helper, so processors can be added or removed before init.
	 */
	protected RegistryEventsMulticaster<K, V> fRegistryEventsMulticaster = new RegistryEventsMulticaster<K, V>();

	protected abstract void sendData(D aDataToSend);

	protected abstract void processUnexpectedMessage(byte aMessageType, ItemEntry<K, V> aEntry);

	protected void sendNotification(byte aCommand, K aKey, V aValue) {
		ItemEntry<K, V> entry = new ItemEntry<K, V>(aKey, aValue);
		D data = fCommunicationProtocol.createDataToSend(aCommand, fDefaultGroupName, entry);
		sendData(data);
	}

	/**
	 * A null key asks for the items of all keys.
	 */
	public void sendItemsRequestNotification(K aKey, long aTimeout) {
		// The value slot stays null because a request carries only the key. A null key reaches the
		// processors as a request for all keys.
		sendNotification(COMMAND_ITEM_REQUEST, aKey, null);
	}

	public void sendItemInvalidNotification(K aKey, V aValue) {
		sendNotification(COMMAND_ITEM_INVALID, aKey, aValue);
	}

	public void sendItemRegisteredNotification(K aKey, V aValue) {
		sendNotification(COMMAND_ITEM_REGISTERED, aKey, aValue);
	}

	public void sendItemUnRegisteredNotification(K aKey, V aValue) {
		sendNotification(COMMAND_ITEM_UNREGISTERED, aKey, aValue);
	}

	protected void receiveData(D aData) {
		ItemEntry<K, V> entry = new ItemEntry<K, V>();
		// The protocol fills the fresh entry and returns the message type.
		// AbstractCommunicationProtocol returns MESSAGE_NOT_ACCEPTED (-1) for content with another
		// signature or content from this node, and leaves key and value null.
		byte messageType = fCommunicationProtocol.fillItemEntry(aData, entry);
		switch (messageType) {
		case COMMAND_ITEM_REGISTERED:
			fRegistryEventsMulticaster.fireProcessItemRegistered(entry);
			break;
		case COMMAND_ITEM_INVALID:
			fRegistryEventsMulticaster.fireProcessItemInvalid(entry);
			break;
		case COMMAND_ITEM_UNREGISTERED:
			fRegistryEventsMulticaster.fireProcessItemUnRegistered(entry);
			break;
		case COMMAND_ITEM_REQUEST:
			fRegistryEventsMulticaster.fireProcessItemRequest(entry);
			break;
		// Receives both data that was not accepted and unknown types, so the entry may be empty
		// here.
		default:
			processUnexpectedMessage(messageType, entry);
		}
	}

	public void addRegistryEventProcessor(RegistryEventProcessor<K, V> aProcessor) {
		fRegistryEventsMulticaster.addRegistryEventProcessor(aProcessor);
	}

	public void removeRegistryEventProcessor(RegistryEventProcessor<K, V> aProcessor) {
		fRegistryEventsMulticaster.removeRegistryEventProcessor(aProcessor);
	}

	public String getDefaultMessageSignature() {
		return fDefaultMessageSignature;
	}

	public void setDefaultMessageSignature(String aSignature) {
		fDefaultMessageSignature = aSignature;
	}
}
