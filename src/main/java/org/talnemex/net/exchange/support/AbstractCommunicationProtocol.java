/*
 * Converts between item entries and transport data of type D. createDataToSend has the subclass
 * build a MessageContent for a command and destination, then turn it into D. fillItemEntry
 * reverses this: it copies key and value into the caller's entry and returns the message type only
 * when the content decoded, carries fDatagramSignature and passes isNotOwnDatagram. getDataToSend
 * and getDatagram are Java serialization helpers for subclasses. Both log and return null on
 * failure.
 */
package org.talnemex.net.exchange.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talnemex.net.exchange.CommunicationProtocol;
import org.talnemex.net.exchange.spi.ItemEntry;

/**
 * Turns message contents into data of type D and back, with plain Java serialization for the
 * bytes. Only contents that carry this protocol's signature are taken.
 */
public abstract class AbstractCommunicationProtocol<D extends Serializable, K extends Serializable, V extends Serializable, A extends Serializable> implements CommunicationProtocol<D, K, V> {

	private static final Log fLog = LogFactory.getLog(AbstractCommunicationProtocol.class);

	/**
	 * Returned by fillItemEntry for data that is not taken; it is none of the commands.
	 */
	public static final byte MESSAGE_NOT_ACCEPTED = -1;

	/**
	 * Compared from this side with equals. If it is still null when decodable content arrives,
	 * fillItemEntry throws NullPointerException.
	 */
	protected String fDatagramSignature = null;

	public void setDatagramSignature(String aDatagramSignature) {
		fDatagramSignature = aDatagramSignature;
	}

	protected abstract MessageContent<K, V, A> createMessageContent(byte aType, String aTo, ItemEntry<K, V> aEntry);

	protected abstract D doCreateDataToSend(MessageContent<K, V, A> aContent);

	protected abstract boolean isNotOwnDatagram(MessageContent<K, V, A> aDatagram);

	protected abstract MessageContent<K, V, A> getDatagramFromReceivedData(D aReceivedData);

	public D createDataToSend(byte aCommand, String aCacheName, ItemEntry<K, V> aEntry) {
		// The cache name becomes the message's destination (aTo).
		MessageContent<K, V, A> content = createMessageContent(aCommand, aCacheName, aEntry);
		return doCreateDataToSend(content);
	}

	public byte fillItemEntry(D aDatagram, ItemEntry<K, V> aEntry) {
		byte result = MESSAGE_NOT_ACCEPTED;
		MessageContent<K, V, A> content = getDatagramFromReceivedData(aDatagram);
		// The checks short-circuit in order, so isNotOwnDatagram sees only non-null content with a
		// matching signature.
		if (content != null && fDatagramSignature.equals(content.getSignature()) && isNotOwnDatagram(content)) {
			ItemEntry<K, V> entry = content.getItemEntry();
			// The result is returned as a byte, so the entry data travels through the caller's
			// object. Its fields are copied rather than replaced.
			aEntry.setKey(entry.getKey());
			aEntry.setValue(entry.getValue());
			result = content.getMessageType();
		}
		return result;
	}

	/**
	 * Closing the ObjectOutputStream flushes its internal buffer into the byte stream before
	 * toByteArray. Without the close, the array could be cut short. On IOException the result is
	 * null.
	 */
	protected byte[] getDataToSend(MessageContent<K, V, A> aContent) {
		byte[] result = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(aContent);
			out.close();
			result = bytes.toByteArray();
		} catch (IOException e) {
			if (fLog.isErrorEnabled()) {
				fLog.error("Exception occured during writing message content", e);
			}
		}
		return result;
	}

	/**
	 * The cast is checked only against raw MessageContent, not K, V or A. Any exception is caught,
	 * including ClassNotFoundException, a failed cast or malformed bytes. The null result makes
	 * fillItemEntry return MESSAGE_NOT_ACCEPTED.
	 */
	@SuppressWarnings("unchecked")
	protected MessageContent<K, V, A> getDatagram(byte[] aData) {
		MessageContent<K, V, A> result = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(aData));
			result = (MessageContent<K, V, A>) in.readObject();
		} catch (Exception e) {
			if (fLog.isErrorEnabled()) {
				fLog.error("Received data is not a message content", e);
			}
		}
		return result;
	}
}
