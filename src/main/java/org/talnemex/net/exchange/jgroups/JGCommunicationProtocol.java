/*
 * Maps item entries to and from JGroups messages. Outgoing content is stamped with the datagram
 * signature, turned into bytes by the inherited getDataToSend and wrapped in a Message. Incoming
 * messages have their byte buffer parsed back by the inherited getDatagram.
 */
package org.talnemex.net.exchange.jgroups;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Message;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.support.AbstractCommunicationProtocol;
import org.talnemex.net.exchange.support.MessageContent;

public class JGCommunicationProtocol<K extends Serializable, V extends Serializable> extends AbstractCommunicationProtocol<Message, K, V, String>{
	protected static final Log fLog = LogFactory.getLog(JGCommunicationProtocol.class);
	public static final String DEFAULT_DATAGRAM_SIGNATURE = "NIRG";
	
	public JGCommunicationProtocol(){
		fDatagramSignature = DEFAULT_DATAGRAM_SIGNATURE;
	}

	@Override
	protected MessageContent<K, V, String> createMessageContent(byte aType, String aTo, ItemEntry<K, V> aEntry) {
		MessageContent<K,V,String> result = new MessageContent<K, V, String>();
		result.setSignature(fDatagramSignature);
		result.setMessageType(aType);
		// The sender field is left null; only the target aTo is filled in.
		result.setFrom(null);
		result.setTo(aTo);
		result.setItemEntry(aEntry);
		return result;
	}

	@Override
	protected Message doCreateDataToSend(MessageContent<K, V, String> aContent) {
		byte[] data = getDataToSend(aContent);
		Message result = null;
		if(data != null){
			// In JGroups a null destination sends the message to the whole group; null bytes yield
			// a null message, which the helper's sendData skips.
			result = new Message(null, null, data);
		}
		return result;
	}

	@Override
	protected boolean isNotOwnDatagram(MessageContent<K, V, String> aDatagram) {
		// Every received datagram counts as coming from another member, so none is filtered out
		// here.
		return true;
	}

	@Override
	protected MessageContent<K, V, String> getDatagramFromReceivedData(Message aReceivedData) {
		byte[] data = aReceivedData.getBuffer();
		MessageContent<K,V,String> result = null;
		// A message with no buffer gives null instead of being parsed.
		if(data != null){
			result = getDatagram(data);
		}
		return result;
	}

}
