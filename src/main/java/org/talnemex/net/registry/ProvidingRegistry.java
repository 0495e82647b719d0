/*
 * Declares the providing side: items are registered or removed by key, all removed at once, or
 * announced again.
 */
package org.talnemex.net.registry;

import java.io.Serializable;

public interface ProvidingRegistry<K extends Serializable, V extends Serializable> {

	public void registerItem(K aItemKey, V aItem);
	
	public void unRegisterItem(K aItemKey);

	public void notifyAllRegistrations();

	public void unregisterAllItems();

}
