/*
 * Extends the map-backed cache so that local writes are broadcast and items announced by other
 * nodes are stored. Saving an object or replacing the data sends an item-registered notification
 * through the communication helper for each entry. The helper in turn calls processItemRegistered
 * for incoming announcements. setCommunicationHelper must come before init, saveObject or update,
 * and close detaches this cache from the helper.
 */
package org.talnemex.net.cache.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.exchange.CommunicationHelper;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.spi.RegistryEventProcessor;

public class DefaultDistributedCache<K extends Serializable, V extends Serializable> extends MapBasedCache<K, V> implements RegistryEventProcessor<K, V> {
	private static final Log fLog = LogFactory.getLog(DefaultDistributedCache.class);
	protected CommunicationHelper<K, V> fCommunicationHelper = null; 
	protected void doAfterUpdate(){
		if(fLog.isTraceEnabled()){
			fLog.trace("Update of cache performed");
		}
		// Runs while update still holds fCacheLock, so every entry of the new map is announced,
		// one notification per entry; an empty map sends none.
		for(Map.Entry<K, V> entry : fData.entrySet()){
			K key = entry.getKey();
			V value = entry.getValue();
			doAfterObjectAdded(key, value);
		}
	}

	
	public void processItemInvalid(ItemEntry<K, V> aEntry) {
	}

	public void processItemRegistered(ItemEntry<K, V> aEntry) {
		K key = aEntry.getKey();
		V value = aEntry.getValue();
		if(fLog.isTraceEnabled()){
			fLog.trace(MessageFormat.format("Item registered for cache. Key: {0}", key));
		}
		// Writes the map directly instead of calling saveObject, so an item received from another
		// node is not announced again.
		synchronized (fCacheLock) {
			fData.put(key, value);
		}
	}

	public void processItemsRequest(ItemEntry<K, V> aEntry) {
	}

	public void processItemUnregistered(ItemEntry<K, V> aEntry) {
	}
	
	protected void doAfterObjectAdded(K aKey,V aValue){
		if(fLog.isTraceEnabled()){
			fLog.trace(MessageFormat.format("Sending notification about item added to cache. Key: {0}", aKey));
		}
		// Needs a helper to be set; with none, this line fails with NullPointerException.
		fCommunicationHelper.sendItemRegisteredNotification(aKey, aValue);
	}
	
	protected void insureCommunicationHelperSet(){
		if(fCommunicationHelper == null){
			String message = "Communication helper is not set!";
			if(fLog.isWarnEnabled()){
				fLog.warn(message);
			}
			// Thrown before doInit, so a cache without a helper is never registered as an event
			// processor.
			throw new IllegalArgumentException(message);
		}
	}
	
	public void init(){
		insureCommunicationHelperSet();
		doInit();
	}
	
	protected void doInit(){
		if(fLog.isInfoEnabled()){
			fLog.info("Initializing UDPServices registry");
		}
		// From here on the helper can deliver events to the process methods of this cache.
		fCommunicationHelper.addRegistryEventProcessor(this);
	}
	
	public void close(){
		if(fLog.isInfoEnabled()){
			fLog.info("Closing UPDServicesRegistry");
		}
		fCommunicationHelper.removeRegistryEventProcessor(this);
	}

	public CommunicationHelper<K, V> getCommunicationHelper() {
		return fCommunicationHelper;
	}

	public void setCommunicationHelper(CommunicationHelper<K, V> aCommunicationHelper) {
		fCommunicationHelper = aCommunicationHelper;
	}
}
