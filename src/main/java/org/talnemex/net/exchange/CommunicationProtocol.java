/*
 * Converts between a transport datagram D and item entries, reading the command byte back out of
 * received datagrams.
 */
package org.talnemex.net.exchange;

import java.io.Serializable;

import org.talnemex.net.exchange.spi.ItemEntry;

public interface CommunicationProtocol<D extends Serializable, K extends Serializable,V extends Serializable>{
	public byte fillItemEntry(D aDatagram, ItemEntry<K,V> aEntry);
	public D createDataToSend(byte aCommand, String aCacheName, ItemEntry<K,V> aEntry);
}
