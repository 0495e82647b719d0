/*
 * Serializable carrier of one message: signature, message type, sender and receiver addresses of
 * type A, and the item entry. AbstractCommunicationProtocol reads the signature, type and entry to
 * decide whether to accept content and to unpack it.
 */
package org.talnemex.net.exchange.support;

import java.io.Serializable;

import org.talnemex.net.exchange.spi.ItemEntry;

/**
 * What a communication protocol sends: signature, message type, from, to and the item entry.
 */
public class MessageContent<K extends Serializable, V extends Serializable, A extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String fSignature = null;

	/**
	 * Defaults to 0, and fillItemEntry returns whatever is stored here unchanged.
	 */
	protected byte fMessageType = 0;

	protected A fFrom = null;

	protected A fTo = null;

	/**
	 * fillItemEntry reads key and value from this entry, so accepted content needs it set.
	 */
	protected ItemEntry<K, V> fItemEntry = null;

	public String getSignature() {
		return fSignature;
	}

	public void setSignature(String aSignature) {
		fSignature = aSignature;
	}

	public byte getMessageType() {
		return fMessageType;
	}

	public void setMessageType(byte aMessageType) {
		fMessageType = aMessageType;
	}

	public void setFrom(A aFrom) {
		fFrom = aFrom;
	}

	public void setTo(A aTo) {
		fTo = aTo;
	}

	public ItemEntry<K, V> getItemEntry() {
		return fItemEntry;
	}

	public void setItemEntry(ItemEntry<K, V> aItemEntry) {
		fItemEntry = aItemEntry;
	}
}
