/*
 * Declares the consumer side of a key-to-items registry: callers read item sets and keys, track
 * which keys changed since their last read, report bad items, request discovery and attach event
 * processors until close.
 */
package org.talnemex.net.registry;

import java.io.Serializable;
import java.util.Set;

import org.talnemex.net.exchange.spi.RegistryEventProcessor;

public interface ConsumingRegistry<K extends Serializable, V extends Serializable> {

	public boolean isDirty(K aServiceName);

	public Set<V> getItems(K aServiceName);
	
	public Set<K> getKeys(boolean aForceRefresh);
	
	public void markItemInvalid(K aServiceName, V aServiceInfo);
	
	public void requestItems(K aServiceName);
	
	public void removeRegistryEventProcessor(RegistryEventProcessor<K, V> aListener);

	public void addRegistryEventProcessor(RegistryEventProcessor<K, V> aListener);

	public void close();
	
	public boolean isClosed();
}
