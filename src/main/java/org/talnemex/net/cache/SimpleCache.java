package org.talnemex.net.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Provides general interface to work with simple cache of data.
 * @param <K> type of key of cache
 * @param <V> type of values stored in cache
 */
public interface SimpleCache<K extends Serializable, V extends Serializable> {
	/**
	 * Saves an object in cache.
	 * If object has already been in cache, the object
	 * should be replaced by new one.
	 * @param aKey key of object
	 * @param aValue object to be stored
	 */
	public void saveObject(K aKey, V aValue);

	/**
	 * Gets an object from cache.
	 * If object is not found in cache, then
	 * null is returned
	 * @param aKey key of object
	 * @return an instance of object if found. Otherwise null is returned.
	 */
	public V getObject(K aKey);

	/**
	 * Removes all objects from cache at once.
	 */
	public void clear();

	/**
	 * Updates current cache data with new data. All
	 * old data should be removed from cache. If
	 * new data is empty set, the operation is 
	 * equivalent to clear()
	 * @param aData new content of cache
	 */
	public void update(Map<K,V> aData);

	/**
	 * Gets all values from cache.
	 * @return a set of all values from cache.
	 */
	public Set<V> getValues();

	/**
	 * Gets the number of elements in cache.
	 * @return a number of elements in cache
	 */
	public int size();

	/**
	 * Gets all keys from cache.
	 * @return a set of all keys from cache.
	 */
	public Set<K> getKeys();
}
