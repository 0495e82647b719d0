/*
 * Keeps the key-item pairs this process provides and calls subclass hooks after each registration
 * and unregistration. The constructor picks one of two storage strategies, one item per key or a
 * list per key, and the public operations delegate to it. A pair triggers doAfterItemRegistered
 * only when storage reports it new. Removals call doAfterItemUnregistered once per removed item.
 * notifyAllRegistrations replays the registration hook for the stored pairs without changing
 * storage.
 */
package org.talnemex.net.registry.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.registry.DiscoverableProvidingRegistry;

public abstract class AbstractProvidingRegistry<K extends Serializable, V extends Serializable> implements DiscoverableProvidingRegistry<K, V> {

	protected static final Log fLog = LogFactory.getLog(AbstractProvidingRegistry.class);
	
	protected ItemsStorage<K, V> fItemsStorage = null;
	
	/**
	 * Selects the items storage: several items per key when multivalued,
	 * one item per key otherwise.
	 */
	protected AbstractProvidingRegistry(boolean aMultivalue) {
		if (aMultivalue) {
			this.fItemsStorage = new MultiValueItemsStorage();
		} else {
			this.fItemsStorage = new SingleValueItemsStorage();
		}
	}

	
	public boolean isMultivalued() {
		return this.fItemsStorage.isMultiValued();
	}
	
	
	/**
	 * In this storage contract, add returns false for a duplicate, and remove triggers the
	 * unregistration hook for whatever it removed.
	 */
	protected interface ItemsStorage<K extends Serializable, V extends Serializable> {
		
		public boolean add(K aKey, V aValue);

		public List<Map.Entry<K, V>> getItems();

		public void remove(K aKey);

		public void clear();

		public boolean isMultiValued();

		public List<V> getItems(K aKey);
		
	}
	
	/**
	 * Holds one item per key: a second registration under a key already in use is refused and
	 * logged, even with a different item, rather than replacing the first.
	 */
	protected class SingleValueItemsStorage implements ItemsStorage<K, V> {

		protected final Map<K, V> fOwnItems = new HashMap<K, V>(50);
		
		public boolean add(K aKey, V aValue) {
			boolean result = false;
			synchronized (fOwnItems) {
				result = isItemNotRegistered(aKey, aValue);
				if (result) {
					fOwnItems.put(aKey, aValue);
				}
			}
			return result;
		}

		/**
		 * Called only while fOwnItems is held. Example: with key k holding item A, registering k
		 * with B returns false and A stays.
		 */
		protected boolean isItemNotRegistered(K aItemKey, V aItem) {
			V oldItem = fOwnItems.get(aItemKey);
			boolean result = true;
			if (oldItem != null) {
				if (fLog.isErrorEnabled()) {
					String message = MessageFormat.format("Attempt to re-register item under the same key. Item Key: [{0}]. Old Item Info: [{1}]. New Item Info: [{2}]", aItemKey, oldItem, aItem);
					fLog.error(message);
				}
				result = false;
			}
			return result;
		}

		public List<V> getItems(K aKey) {
			V value = null;
			synchronized (fOwnItems) {
				value = fOwnItems.get(aKey);
			}
			List<V> result = new ArrayList<V>(1);
			if (value != null) {
				result.add(value);
			}
			return result;
		}

		/**
		 * Returns the map's own entries in a new list, and HashMap entries write through to the
		 * map if setValue is called on them.
		 */
		public List<Map.Entry<K, V>> getItems() {
			List<Map.Entry<K, V>> result = null;
			synchronized (fOwnItems) {
				result = new ArrayList<Map.Entry<K, V>>(fOwnItems.size());
				for (Map.Entry<K, V> entry : fOwnItems.entrySet()) {
					result.add(entry);
				}
			}
			return result;
		}

		/**
		 * The hook is called after the lock is released, and only when a value was actually
		 * stored.
		 */
		public void remove(K aKey) {
			V result = null;
			synchronized (fOwnItems) {
				result = fOwnItems.remove(aKey);
			}
			if (result != null) {
				AbstractProvidingRegistry.this.doAfterItemUnregistered(aKey, result);
			}
		}

		public boolean isMultiValued() {
			return false;
		}

		/**
		 * Iterates a copy of the keys because remove changes the map; here each hook runs while
		 * fOwnItems is held.
		 */
		public void clear() {
			synchronized (fOwnItems) {
				Set<K> keySet = new HashSet<K>(fOwnItems.keySet());
				for (K key : keySet) {
					this.remove(key);
				}
				fOwnItems.clear();
			}
		}

	}
	
	/**
	 * Keeps a list of distinct items per key; an item equal to one already under the key is
	 * refused and logged.
	 */
	protected class MultiValueItemsStorage implements ItemsStorage<K, V> {
		
		protected final Map<K, List<V>> fOwnItems = new HashMap<K, List<V>>(50);
		
		/**
		 * Builds detached key-item pairs for the flattened listing, with equality and hash over
		 * both key and value.
		 */
		protected class SimpleMapEntry<K extends Serializable, V extends Serializable> implements Map.Entry<K, V>{

			protected K fKey = null;
			
			protected V fValue = null;
			
			protected SimpleMapEntry(K aKey, V aValue) {
				fKey = aKey;
				fValue = aValue;
			}
			
			public K getKey() {
				return fKey;
			}

			public V getValue() {
				return fValue;
			}

			public V setValue(V value) {
				V result = fValue;
				fValue = value;
				return result;
			}
			
			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				SimpleMapEntry that = (SimpleMapEntry) o;

				if (fKey != null ? !fKey.equals(that.fKey) : that.fKey != null) {
					return false;
				}
				if (fValue != null ? !fValue.equals(that.fValue) : that.fValue != null) {
					return false;
				}

				return true;
			}

			@Override
			public int hashCode() {
				int result = (fKey != null ? fKey.hashCode() : 0);
				result = 31 * result + (fValue != null ? fValue.hashCode() : 0);
				return result;
			}
		}
		
		/**
		 * isItemNotRegistered has already created the key's list when it was absent, so values is
		 * not null here.
		 */
		public boolean add(K aKey, V aValue) {
			boolean result = false;
			synchronized (fOwnItems) {
				result = isItemNotRegistered(aKey, aValue);
				if (result) {
					List<V> values = fOwnItems.get(aKey);
					values.add(aValue);
				}
			}
			return result;
		}

		/**
		 * Returns null, not an empty list, when no item was ever registered under the key;
		 * otherwise a copy of its items.
		 */
		public List<V> getItems(K aKey) {
			List<V> result = null;
			synchronized (fOwnItems) {
				result = fOwnItems.get(aKey);
				if (result != null) {
					result = new ArrayList<V>(result);
				}
			}
			return result;
		}
		
		/**
		 * Called only while fOwnItems is held. For an unknown key it puts an empty list into the
		 * map before returning true, and add then fills it. Example: with key k holding [A],
		 * adding A returns false, while adding B returns true and the list becomes [A, B].
		 */
		protected boolean isItemNotRegistered(K aItemKey, V aItem) {
			List<V> oldItems = fOwnItems.get(aItemKey);
			boolean result = true;
			if (oldItems != null) {
				for (V oldItem : oldItems) {
					if (aItem.equals(oldItem)) {
						if (fLog.isErrorEnabled()) {
							String message = MessageFormat.format("Attempt to re-register item under the same key. Item Key: [{0}]. Old Item Info: [{1}]. New Item Info: [{2}]", aItemKey, oldItem, aItem);
							fLog.error(message);
						}
						result = false;
					}
				}
			} else {
				oldItems = new ArrayList<V>(5);
				fOwnItems.put(aItemKey, oldItems);
			}
			return result;
		}

		/**
		 * Flattens each key's list into one pair per item; for example, k with [A, B] and j with
		 * [C] yield three pairs.
		 */
		public List<Map.Entry<K, V>> getItems() {
			List<Map.Entry<K, V>> result = null;
			synchronized (fOwnItems) {
				result = new ArrayList<Map.Entry<K, V>>(fOwnItems.size() * 3);
				for (Map.Entry<K, List<V>> entry : fOwnItems.entrySet()) {
					K key = entry.getKey();
					List<V> values = entry.getValue();
					for (V value : values) {
						SimpleMapEntry resultingEntry = new SimpleMapEntry<K, V>(key, value);
						result.add(resultingEntry);
					}
				}
			}
			return result;
		}

		/**
		 * Removes the whole list for the key, then calls the hook once per item in list order
		 * after releasing the lock.
		 */
		public void remove(K aKey) {
			List<V> oldItems = null;
			synchronized (fOwnItems) {
				oldItems = fOwnItems.remove(aKey);
			}
			if (oldItems != null) {
				for (V item : oldItems) {
					AbstractProvidingRegistry.this.doAfterItemUnregistered(aKey, item);
				}
			}
		}

		public boolean isMultiValued() {
			return true;
		}

		public void clear() {
			synchronized (fOwnItems) {
				Set<K> keySet = new HashSet<K>(fOwnItems.keySet());
				for (K key : keySet) {
					this.remove(key);
				}
				fOwnItems.clear();
			}
		}

	}
	
	/**
	 * Logs at info level before storing; the hook is skipped for a duplicate, so registering the
	 * same pair twice runs it once.
	 */
	public void registerItem(K aItemKey, V aItem) {
		if (fLog.isInfoEnabled()) {
			String message = MessageFormat.format("Starting item registration. Item Key: [{0}]. Item Info: [{1}]", aItemKey, aItem);
			fLog.info(message);
		}

		boolean itemNotRegistered = fItemsStorage.add(aItemKey, aItem);

		if (itemNotRegistered) {
			doAfterItemRegistered(aItemKey, aItem);
		}
	}
	
	/**
	 * Works on the listing snapshot, so the hooks run without any storage lock, and pairs
	 * registered meanwhile may be missed.
	 */
	public void notifyAllRegistrations() {
		List<Map.Entry<K, V>> items = getOwnItems();
		for (Map.Entry<K, V> entry : items) {
			K itemKey = entry.getKey();
			V itemValue = entry.getValue();
			doAfterItemRegistered(itemKey, itemValue);			
		}
	}
	
	/**
	 * An unknown key changes nothing beyond the log line; the hook runs only for items that were
	 * stored.
	 */
	public void unRegisterItem(K aItemKey) {
		if (fLog.isInfoEnabled()) {
			String message = MessageFormat.format("Starting item un-registration. Item Key: [{0}].", aItemKey);
			fLog.info(message);
		}
		fItemsStorage.remove(aItemKey);
	}

	protected abstract void doAfterItemUnregistered(K aItemKey, V aValue);

	protected abstract void doAfterItemRegistered(K aItemKey, V aItem);

	public List<Map.Entry<K, V>> getOwnItems() {
		return this.fItemsStorage.getItems();
	}

	protected void removeOwnItems() {
		this.fItemsStorage.clear();
	}
	
	public void unregisterAllItems() {
		removeOwnItems();
	}

}
