/*
 * Keeps cache entries in a HashMap guarded by one lock object, with every read and write taking
 * that lock. saveObject and update call the empty hooks doAfterObjectAdded and doAfterUpdate,
 * which subclasses override to react to changes. The first hook runs after the lock is released,
 * the second while it is still held.
 */
package org.talnemex.net.cache.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.cache.SimpleCache;

/**
 * The class represents simplest implementation of SimpleCache functionality.
 */
public class MapBasedCache<K extends Serializable, V extends Serializable> implements SimpleCache<K,V>{
	protected static final Log fLog = LogFactory.getLog(MapBasedCache.class);
	
	protected final Object fCacheLock = new Object();
	/**
	 * Replaced as a whole by update, so it must be read under fCacheLock rather than kept as a
	 * reference.
	 */
	protected Map<K,V> fData = new HashMap<K, V>();

	public MapBasedCache(){
	}
	
	public void saveObject(K aKey, V aValue) {
		synchronized (fCacheLock) {
			fData.put(aKey, aValue);
		}
		// Called outside the lock, so an overriding hook can do slow work without blocking
		// readers.
		doAfterObjectAdded(aKey, aValue);
	}
	
	protected void doAfterObjectAdded(K aKey,V aValue){
	}
	
	protected void doAfterUpdate(){
	}

	public V getObject(K aKey) {
		V result = null;
		synchronized (fCacheLock) {
			result = fData.get(aKey);
		}
		return result;
	}

	public void clear() {
		// Goes through update, so clearing counts as an update with an empty map and doAfterUpdate
		// still runs.
		update(new HashMap<K, V>());
	}

	public void update(Map<K, V> aData) {
		synchronized (fCacheLock) {
			fData.clear();
			// The given map itself becomes the store, so later changes the caller makes to it show
			// up in the cache.
			fData = aData;
			doAfterUpdate();
		}
	}

	public int size() {
		int result;
		synchronized (fCacheLock) {
			result = fData.size();
		}
		return result;
	}

	public Set<V> getValues() {
		Set<V> result = null;
		synchronized (fCacheLock) {
			// A copy is returned so callers can iterate without holding the lock.
			result = new HashSet<V>(fData.values());
		}
		return result;
	}

	public Set<K> getKeys() {
		Set<K> result = null;
		synchronized (fCacheLock) {
			result = new HashSet<K>(fData.keySet());
		}
		return result;
	}

}
