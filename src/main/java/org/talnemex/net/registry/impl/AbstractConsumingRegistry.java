/*
 * Implements the bookkeeping shared by consuming registries and leaves storage and network work to
 * subclasses through the do-prefixed hooks. A shared set of dirty keys records which keys changed.
 * Subclasses add to it with markDirty, and a successful getItems clears the key's mark after its
 * hook returns.
 */
package org.talnemex.net.registry.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.registry.ConsumingRegistry;

/**
 * Provides basic functionality for the ConsumingRegistries.
 */

public abstract class AbstractConsumingRegistry<K extends Serializable, V extends Serializable> implements ConsumingRegistry<K, V> {

	protected static final Log fLog = LogFactory.getLog(AbstractConsumingRegistry.class);
	
	protected AbstractConsumingRegistry() {
		super();
		fDirtyKeys = new HashSet<K>(100);
	}

	/**
	 * Guarded by its own monitor. A key stays here from markDirty until the next successful
	 * getItems for it.
	 */
	protected final Set<K> fDirtyKeys;
		
	public boolean isDirty(K aItemKey) {
		if (aItemKey == null) {
			throw new IllegalArgumentException("Null key is provided");
		}
		boolean result = false;
		synchronized (fDirtyKeys) {
			result = fDirtyKeys.contains(aItemKey);
		}
		return result;
	}
	
	public void markDirty(K aItemKey) {
		if (fLog.isTraceEnabled()) {
			String message = MessageFormat.format("Marking item dirty. Item Key: [{0}]", aItemKey);
			fLog.trace(message);
		}
		synchronized (fDirtyKeys) {
			fDirtyKeys.add(aItemKey);
		}
	}

	/**
	 * There is no null check here, unlike isDirty, getItems and markItemInvalid, so a null key
	 * reaches doRequestItems; the default subclass passes null to ask for every key.
	 */
	public void requestItems(K aItemKey) {
		if (fLog.isTraceEnabled()) {
			fLog.trace(MessageFormat.format("Requesting all items for key. Key: [{0}]",aItemKey ));
		}
		doRequestItems(aItemKey);
	}
	
	protected abstract void doRequestItems(K aItemKey);
	
	public Set<V> getItems(K aItemKey) {
		if (aItemKey == null) {
			throw new IllegalArgumentException("Null key is provided");
		}
		Set<V> result = doGetItems(aItemKey);
		if (fLog.isTraceEnabled()) {
			String message = MessageFormat.format("Marking item not dirty. Item Key: [{0}]", aItemKey);
			fLog.trace(message);
		}
		// Cleared only after doGetItems returns, so if it throws the key stays dirty.
		synchronized (fDirtyKeys) {
			fDirtyKeys.remove(aItemKey);
		}
		return result;
	}

	protected abstract void doMarkItemInvalid(K aItemKey, V aItem);

	protected abstract Set<V> doGetItems(K aItemKey);

	public void markItemInvalid(K aItemKey, V aServiceInfo) {
		if (aItemKey == null) {
			throw new IllegalArgumentException("Null key is provided");
		}
		if (fLog.isTraceEnabled()) {
			String message = MessageFormat.format("Marking item Invalid. Item Key: [{0}]. Item Info: [{1}]", aItemKey, aServiceInfo);
			fLog.trace(message);
		}
		doMarkItemInvalid(aItemKey, aServiceInfo);
	}
	
	/**
	 * Subclasses read this at initialisation to decide whether to request items immediately; it is
	 * true unless changed before then.
	 */
	protected boolean fRequestItemsOnInit = true;
	
	public boolean isRequestItemsOnInit() {
		return fRequestItemsOnInit;
	}

	public void setRequestItemsOnInit(boolean aRequestItemsOnInit) {
		fRequestItemsOnInit = aRequestItemsOnInit;
	}
	
}
