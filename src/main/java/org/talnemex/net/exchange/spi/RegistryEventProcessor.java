package org.talnemex.net.exchange.spi;

import java.io.Serializable;

/**
 * Receives the registry events that arrive from other nodes.
 */
public interface RegistryEventProcessor<K extends Serializable, V extends Serializable> {

	public void processItemRegistered(ItemEntry<K, V> aEntry);

	public void processItemUnregistered(ItemEntry<K, V> aEntry);

	public void processItemInvalid(ItemEntry<K, V> aEntry);

	/**
	 * A null key asks for the items of all keys.
	 */
	public void processItemsRequest(ItemEntry<K, V> aEntry);
}
