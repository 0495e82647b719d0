/*
 * Publishes this node's own items and answers other nodes' requests. The parent's after-register
 * and after-unregister hooks send the matching notification through the helper. As a processor
 * added in init, the registry answers incoming item requests by sending registered notifications
 * again. Registration, unregistration and invalid events from other nodes are ignored. The helper
 * must be set before init, and close removes the registry from the helper.
 */
package org.talnemex.net.registry.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.exchange.CommunicationHelper;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.spi.RegistryEventProcessor;

/**
 * Announces own items to other nodes through the communication helper and answers their requests.
 */
public class DefaultProvidingRegistry<K extends Serializable, V extends Serializable> extends AbstractProvidingRegistry<K, V> implements RegistryEventProcessor<K, V> {

	protected static final Log fLog = LogFactory.getLog(DefaultProvidingRegistry.class);

	protected CommunicationHelper<K, V> fCommunicationHelper = null;

	public DefaultProvidingRegistry(boolean aMultivalue) {
		super(aMultivalue);
	}

	/**
	 * Throws IllegalArgumentException, which makes init fail before any processor is added.
	 */
	protected void insureCommunicationHelperSet() {
		if (fCommunicationHelper == null) {
			String message = "Communication helper is not set!";
			if (fLog.isWarnEnabled()) {
				fLog.warn(message);
			}
			throw new IllegalArgumentException(message);
		}
	}

	public void init() {
		insureCommunicationHelperSet();
		if (fLog.isInfoEnabled()) {
			fLog.info("Initializing ProvidingRegistry");
		}
		// Without this registration the registry never sees requests and cannot answer them.
		fCommunicationHelper.addRegistryEventProcessor(this);
	}

	public void close() {
		if (fLog.isInfoEnabled()) {
			fLog.info("Closing ProvidingRegistry");
		}
		fCommunicationHelper.removeRegistryEventProcessor(this);
	}

	@Override
	protected void doAfterItemRegistered(K aItemKey, V aItem) {
		fCommunicationHelper.sendItemRegisteredNotification(aItemKey, aItem);
	}

	@Override
	protected void doAfterItemUnregistered(K aItemKey, V aValue) {
		fCommunicationHelper.sendItemUnRegisteredNotification(aItemKey, aValue);
	}

	/**
	 * A null key announces every own item again; a key, the own items under it.
	 */
	public void processItemsRequest(ItemEntry<K, V> aEntry) {
		// Example: a request for "printer" with printer-1 and printer-2 stored sends two
		// registered notifications, one per item. A null key re-announces everything through
		// notifyAllRegistrations.
		K itemKey = aEntry.getKey();
		if (fLog.isTraceEnabled()) {
			fLog.trace(MessageFormat.format("Answering items request. Key: [{0}]", itemKey));
		}
		if (itemKey == null) {
			notifyAllRegistrations();
		} else {
			List<V> items = fItemsStorage.getItems(itemKey);
			// When storage returns null for the key, nothing is sent.
			if (items != null) {
				for (V item : items) {
					doAfterItemRegistered(itemKey, item);
				}
			}
		}
	}

	/**
	 * A providing registry only publishes, so events from other nodes need no handling.
	 */
	public void processItemRegistered(ItemEntry<K, V> aEntry) {
	}

	public void processItemUnregistered(ItemEntry<K, V> aEntry) {
	}

	public void processItemInvalid(ItemEntry<K, V> aEntry) {
	}

	public CommunicationHelper<K, V> getCommunicationHelper() {
		return fCommunicationHelper;
	}

	public void setCommunicationHelper(CommunicationHelper<K, V> aCommunicationHelper) {
		fCommunicationHelper = aCommunicationHelper;
	}
}
