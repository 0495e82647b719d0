package org.talnemex.net.exchange.spi;

import java.io.Serializable;

/**
 * Key and value of one item; travels inside the messages exchanged between nodes.
 */
public class ItemEntry<K extends Serializable, V extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected K fKey = null;

	protected V fValue = null;

	public ItemEntry() {
	}

	public ItemEntry(K aKey, V aValue) {
		fKey = aKey;
		fValue = aValue;
	}

	public K getKey() {
		return fKey;
	}

	public void setKey(K aKey) {
		fKey = aKey;
	}

	public V getValue() {
		return fValue;
	}

	public void setValue(V aValue) {
		fValue = aValue;
	}
}
