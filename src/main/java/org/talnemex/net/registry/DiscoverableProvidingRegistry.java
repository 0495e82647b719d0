/*
 * Extends the providing side with a listing of every key-item pair registered locally.
 */
package org.talnemex.net.registry;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface DiscoverableProvidingRegistry<K extends Serializable, V extends Serializable> extends ProvidingRegistry<K, V> {

    public List<Map.Entry<K, V>> getOwnItems();
    
}
