/*
 * Connects the generic communication helper to a JGroups group through a PullPushAdapter. init
 * first makes sure a protocol object exists. It then either builds its own channel and adapter
 * from the properties string and group name, or uses an adapter given by setAdapter; either way
 * this object is registered as the listener for fSignature. Incoming messages go from receive to
 * the inherited receiveData, outgoing ones are sent by sendData under the same signature, and
 * close releases only what init created.
 */
package org.talnemex.net.exchange.jgroups;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.MessageListener;
import org.jgroups.blocks.PullPushAdapter;
import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.support.AbstractCommunicationHelper;

public class JGCommunicationHelper<K extends Serializable, V extends Serializable> 
extends AbstractCommunicationHelper<Message, K, V> 
implements MessageListener{
	protected static final Log fLog = LogFactory.getLog(JGCommunicationHelper.class);
	protected PullPushAdapter fAdapter = null;
	/**
	 * True only after initAdapter built the channel and adapter; close uses it to choose between
	 * shutting them down and just removing the listener.
	 */
	protected boolean fOwnAdapter = false;
	protected String fDefaultProperties = DEFAULT_PROPERTIES;
	protected JChannel fDefaultChannel = null;
	
	public static final String DEFAULT_GROUP_NAME = "sa.registry";
	/**
	 * Identifies this listener inside the adapter; it is kept apart from the message signature
	 * handed to the protocol.
	 */
	protected Serializable fSignature = DEFAULT_SIGNATURE;
	public static final String DEFAULT_SIGNATURE = "NIRG";
	/**
	 * A colon-separated JGroups protocol stack, passed as is to the JChannel constructor in
	 * initAdapter unless replaced through setDefaultProperties.
	 */
	public static final String DEFAULT_PROPERTIES = "UDP(mcast_addr=228.5.5.5;mcast_port=45566;ip_ttl=4;mcast_send_buf_size=80000;mcast_recv_buf_size=80000)\n"
	+":PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):FD_SOCK:VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=600,1200,2400):pbcast.STABLE(desired_avg_gossip=20000):FRAG(frag_size=4096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=true)";

	public JGCommunicationHelper(){
		fDefaultGroupName = DEFAULT_GROUP_NAME;
	}
	
	/**
	 * Only fills in a protocol when none was set, so a protocol set beforehand keeps its own
	 * signature.
	 */
	protected void insureCommunicationProtocolSet(){
		if(fCommunicationProtocol == null){
			JGCommunicationProtocol<K,V> communicationProtocol = new JGCommunicationProtocol<K, V>();
			if(fDefaultMessageSignature != null){
				communicationProtocol.setDatagramSignature(fDefaultMessageSignature);
			}
			fCommunicationProtocol = communicationProtocol;
		}
	}
	
	/**
	 * Message types passed here by the inherited handling are ignored.
	 */
	@Override
	protected void processUnexpectedMessage(byte aMessageType, ItemEntry<K, V> aEntry) {
	}

	public void receive(Message aMessage) {
		receiveData(aMessage);
	}

	public byte[] getState() {
		return null;
	}

	public void setState(byte[] aState) {
	}
	
	protected void sendData(Message aDataToSend){
		// A null message, which the protocol returns when it has no bytes to send, is skipped;
		// send failures are logged and not rethrown, so callers see no error.
		if(aDataToSend != null){
			try{
				fAdapter.send(fSignature, aDataToSend);
			}catch(Exception e){
				if(fLog.isErrorEnabled()){
					fLog.error("Exception occured during sending data", e);
				}
			}
		}
	}

	public void init() throws IOException {
		insureCommunicationProtocolSet();
		initAdapter();
	}
	
	protected void initAdapter() throws IOException {
		if(fAdapter == null){
			try {
				fDefaultChannel = new JChannel(fDefaultProperties);
				fDefaultChannel.connect(fDefaultGroupName);
				fAdapter = new PullPushAdapter(fDefaultChannel);
				fAdapter.registerListener(fSignature, this);
				fAdapter.start();
				// the adapter and channel were created here, so close() must release them
				fOwnAdapter = true;
			} catch (ChannelException e) {
				if(fLog.isErrorEnabled()){
					fLog.error("Exception occured during creating a channel", e);
				}
				// a channel that was created but could not connect is released
				if(fDefaultChannel != null){
					fDefaultChannel.close();
				}
				throw new IOException("Unable to create a channel", e);
			}
		}else{
			// An adapter supplied by setAdapter is shared: this object only adds its listener and
			// leaves the channel and start-up to whoever created it.
			fAdapter.registerListener(fSignature, this);
		}
	}

	public void close() {
		if(fOwnAdapter){
			try {
				fAdapter.stop();
			} catch (Exception e) {
				if(fLog.isErrorEnabled()){
					fLog.error("Exception occured while closing own Adapter", e);
				}
			}
			
			try {
				fDefaultChannel.close();
			} catch (Exception e) {
				if(fLog.isErrorEnabled()){
					fLog.error("Exception occured while closing default channel", e);
				}
			}
			// a later init() creates a new channel and adapter
			fAdapter = null;
		}else{
			// For a shared adapter only the listener is removed, and the adapter keeps running.
			fAdapter.unregisterListener(fSignature);
		}
	}

	public Serializable getSignature() {
		return fSignature;
	}

	public void setSignature(Serializable aSignature) {
		fSignature = aSignature;
	}

	public PullPushAdapter getAdapter() {
		return fAdapter;
	}

	public void setAdapter(PullPushAdapter aAdapter) {
		fAdapter = aAdapter;
	}

	public String getDefaultProperties() {
		return fDefaultProperties;
	}

	public void setDefaultProperties(String aDefaultProperties) {
		fDefaultProperties = stripWhiteSpaces(aDefaultProperties);
	}
	
	/**
	 * Removes every whitespace character, so "UDP(a=1; b=2)\n:PING" becomes "UDP(a=1;b=2):PING"; a
	 * null string throws NullPointerException at length().
	 */
	protected String stripWhiteSpaces(String aOriginalString){
		int len = aOriginalString.length();
		StringBuilder result = new StringBuilder(len);
		char ch;
		for(int i = 0; i < len; i++){
			ch = aOriginalString.charAt(i);
			if(! Character.isWhitespace(ch)){
				result.append(ch);
			}
		}
		return result.toString();
	}
}
