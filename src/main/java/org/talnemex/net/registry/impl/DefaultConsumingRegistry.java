/*
 * Caches items per key as they arrive from a communication helper and answers reads from that
 * cache, asking for items when a key has none. init attaches this object to the helper as its
 * event processor and opens the registry; close detaches it and marks it closed. Registration,
 * unregistration and invalid-item events update the per-key sets and mark the key dirty when a set
 * actually changed. They are then passed on to listeners through a multicaster. Reads return
 * copies, so later events never alter a set already handed out.
 */
package org.talnemex.net.registry.impl;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.exchange.CommunicationHelper;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.spi.RegistryEventProcessor;

public class DefaultConsumingRegistry<K extends Serializable, V extends Serializable> extends AbstractConsumingRegistry<K, V> implements RegistryEventProcessor<K, V> {

	protected static final Log fLog = LogFactory.getLog(DefaultConsumingRegistry.class);
	
	/**
	 * Guarded by its own monitor. When both locks are needed, fItems is taken first and fDirtyKeys
	 * inside it through markDirty, and no path here nests them the other way.
	 */
	protected final Map<K, Set<V>> fItems = new HashMap<K, Set<V>>(10);

	protected CommunicationHelper<K, V> fCommunicationHelper = null;	
	
	protected boolean fIssueRequestForInvalidatedService = false;
	
	protected long fDiscoveringTimeout = DEFAULT_DISCOVERING_TIMEOUT;
	
	public final static long DEFAULT_DISCOVERING_TIMEOUT = 1000;
	
	/**
	 * Starts true, so any discovery fails with IllegalArgumentException until init has run.
	 */
	protected boolean fClosed = true;

	protected RegistryEventsMulticaster<K, V> fRegistryEventsMulticaster = new RegistryEventsMulticaster<K, V>();

	protected String fDefaultMessageSignature = null;	
	
	/**
	 * Throws when no helper is set. Otherwise the configured signature is passed to the helper
	 * only if the helper has none, so a signature already on the helper wins.
	 */
	protected void insureCommunicationHelperSet() {
		if (fCommunicationHelper == null) {
			String message = "Communication helper is not set!";
			if (fLog.isWarnEnabled()) {
				fLog.warn(message);
			}
			throw new IllegalArgumentException(message);
		} 

		if ((fDefaultMessageSignature != null) && (this.fCommunicationHelper.getDefaultMessageSignature() == null)){
			this.fCommunicationHelper.setDefaultMessageSignature(this.fDefaultMessageSignature);
		}
	}
	
	/**
	 * Requires setCommunicationHelper first; the helper check runs before any state changes.
	 */
	public void init() throws IOException {
		insureCommunicationHelperSet();
		doInit();
	}

	protected void doInit() {
		if (fLog.isInfoEnabled()) {
			fLog.info("Initializing ConsumingRegistry");
		}
		this.fCommunicationHelper.addRegistryEventProcessor(this);
		// Opened before the optional request below because doRequestItems refuses while closed.
		fClosed = false;
		if (isRequestItemsOnInit()) {
			// request all providers
			requestItems(null);
		}
	}
	
	public void close() {
		if (fLog.isInfoEnabled()) {
			fLog.info("Closing ConsumingRegistry");
		}
		this.fCommunicationHelper.removeRegistryEventProcessor(this);
		fClosed = true;
	}

	public boolean isClosed() {
		return fClosed;
	}
	
	/**
	 * The key snapshot is taken after any request is sent. It includes keys whose sets are empty,
	 * because doGetItems stores holders for keys it has only been asked about.
	 */
	public Set<K> getKeys(boolean aForceRefresh) {
		if (aForceRefresh) {
			requestItems(null);
		}
		Set<K> result = null;
		synchronized (fItems) {
			result = new HashSet<K>(fItems.keySet());
		}
		return result;
	}
	
	/**
	 * Example: the first read for key k stores an empty holder, returns an empty set and sends a
	 * discovery request. Once processItemRegistered adds A, the next read returns {A} without a
	 * request. A key whose set has emptied triggers a request on every read.
	 */
	protected Set<V> doGetItems(K aItemKey) {
		Set<V> result = null;
		boolean needToDiscover = false;
		synchronized (fItems) {
			result = fItems.get(aItemKey);
			if (result == null) {
				// create item holder
				result = new HashSet<V>(8);
				// The holder is kept in fItems, so items later registered under this key are added
				// to it.
				fItems.put(aItemKey, result);
				needToDiscover = true;
			} else if(result.isEmpty()) {
				// there are no items currently stored
				needToDiscover = true;
			}
			// Callers get a copy, which events arriving later do not change.
			result = new HashSet<V>(result);
		}
		
		// Sent after leaving the lock, so event handlers waiting on fItems are not held up by the
		// request.
		if (needToDiscover) {
			doRequestItems(aItemKey);
		}
		return result;
	}

	protected void doRequestItems(K aItemKey) {
		if (this.fClosed) {
			throw new IllegalArgumentException("Unable to discover items while registry is closed");
		}
		discoverItems(aItemKey);
	}

	/**
	 * The notification goes out only when the item was cached here, and only after the lock is
	 * released. Removing the item also marks its key dirty.
	 */
	protected void doMarkItemInvalid(K aItemKey, V aItem) {
		boolean invalidated = false;
		
		synchronized(fItems) {
			Set<V> items = fItems.get(aItemKey);
			if (items != null) {
				if (items.remove(aItem)) {
					markDirty(aItemKey);
					invalidated = true;
				}
			}
		}
		
		if (invalidated) {
			fCommunicationHelper.sendItemInvalidNotification(aItemKey, aItem);
		}
	}
	
	protected void discoverItems(K aItemKey) {
		fCommunicationHelper.sendItemsRequestNotification(aItemKey, fDiscoveringTimeout);
	}
	
	/**
	 * Item requests from the helper are only forwarded to listeners; nothing is cached.
	 */
	public void processItemsRequest(ItemEntry<K, V> aEntry) {
		
		// translate request
		fRegistryEventsMulticaster.fireProcessItemRequest(aEntry);
	
	}

	/**
	 * Listeners hear of the invalid item, and the optional rediscovery runs, only when the item
	 * was cached here; unknown items are dropped.
	 */
	public void processItemInvalid(ItemEntry<K, V> aEntry) {
		
		// remove from the stored items
		boolean itemUnregistered = checkExternalItemUnregistration(aEntry);
		if (itemUnregistered) {
			// notify listeners about the invalid item

			fRegistryEventsMulticaster.fireProcessItemInvalid(aEntry);

			if (fIssueRequestForInvalidatedService) {
				K itemKey = aEntry.getKey();
				// request items
				discoverItems(itemKey);
			}
		}
		
	}

	public void processItemUnregistered(ItemEntry<K, V> aEntry) {
		
		boolean itemUnregistered = checkExternalItemUnregistration(aEntry);
		
		if (itemUnregistered) {
			// further translate request
			fRegistryEventsMulticaster.fireProcessItemUnRegistered(aEntry);
		}
		
	}

	/**
	 * Returns true only when the item was present in its key's set; a key with no set is left
	 * absent rather than created.
	 */
	protected boolean checkExternalItemUnregistration(ItemEntry<K, V> aEntry) {
		K itemKey = aEntry.getKey();
		V itemInfo = aEntry.getValue();
		if (fLog.isTraceEnabled()) {
			String message = MessageFormat.format("Processing unregistered item. Item Key: [{0}] Item Info: [{1}]", itemKey, itemInfo);
			fLog.trace(message);
		}
		boolean result = false;
		synchronized (fItems) {
			Set<V> services = fItems.get(itemKey);
			if (services != null) {
				if (services.remove(itemInfo)) {
					if (fLog.isTraceEnabled()) {
						String message = MessageFormat.format("Item was actually removed. Item Key: [{0}] . Item Info: [{1}]", itemKey, itemInfo);
						fLog.trace(message);
					}
					markDirty(itemKey);
					result = true;
				} else {
					if (fLog.isTraceEnabled()) {
						String message =MessageFormat.format("Item to remove is not owned by the registry. Item Key: [{0}]", itemKey); 
						fLog.trace(message);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike removal, an unknown key gets a new set. Listeners are notified while fItems is held,
	 * so they run under that lock. A duplicate item changes nothing and notifies no one.
	 */
	public void processItemRegistered(ItemEntry<K, V> aEntry) {
		K itemKey = aEntry.getKey();
		V itemInfo = aEntry.getValue();
		if (fLog.isTraceEnabled()) {
			String message = MessageFormat.format("Starting processing item registration. Item Key: [{0}]. Item Info: [{1}]", itemKey, itemInfo);
			fLog.trace(message);
		}
		synchronized (fItems) {
			Set<V> services = fItems.get(itemKey);
			
			if (services == null) {
				if (fLog.isTraceEnabled()) {
					String message = MessageFormat.format("Creating storage for item key. Key: [{0}]", itemKey); 
					fLog.trace(message);
				}
				services = new HashSet<V>(8);
				fItems.put(itemKey, services);
			}
			
			if (services.add(itemInfo)) {
				if (fLog.isTraceEnabled()) {
					String message = MessageFormat.format("Item to add was actually added to registry. Item Key: [{0}]. Item Info: [{1}]", itemKey, itemInfo);
					fLog.trace(message);
				}
				markDirty(itemKey);
				fRegistryEventsMulticaster.fireProcessItemRegistered(aEntry);
			} else {
				if (fLog.isTraceEnabled()) {
					String message = MessageFormat.format("Item to add is already stored in registry. Item Key: [{0}]. Item info: [{1}]", itemKey, itemInfo);
					fLog.trace(message);
				}
			}
		}
	}
	
	public void removeRegistryEventProcessor(RegistryEventProcessor<K, V> aListener) {
		fRegistryEventsMulticaster.removeRegistryEventProcessor(aListener);
	}

	public void addRegistryEventProcessor(RegistryEventProcessor<K, V> aListener) {
		fRegistryEventsMulticaster.addRegistryEventProcessor(aListener);
	}

	public CommunicationHelper<K, V> getCommunicationHelper() {
		return fCommunicationHelper;
	}

	public void setCommunicationHelper(CommunicationHelper<K, V> aCommunicationHelper) {
		fCommunicationHelper = aCommunicationHelper;
	}

	public long getDiscoveringTimeout() {
		return fDiscoveringTimeout;
	}

	/**
	 * Passed to the helper with every discovery request; the default is 1000.
	 */
	public void setDiscoveringTimeout(long aDiscoveringTimeout) {
		this.fDiscoveringTimeout = aDiscoveringTimeout;
	}
	
	public boolean isIssueRequestForInvalidatedService() {
		return fIssueRequestForInvalidatedService;
	}

	/**
	 * When true, each invalid-item event that removed a cached item triggers a new discovery
	 * request for its key.
	 */
	public void setIssueRequestForInvalidatedService(boolean aIssueRequest) {
		fIssueRequestForInvalidatedService = aIssueRequest;
	}

	public String getDefaultMessageSignature() {
		return this.fDefaultMessageSignature;
	}

	public void setDefaultMessageSignature(String aDefaultMessageSignature) {
		this.fDefaultMessageSignature = aDefaultMessageSignature;
	}
	
}
