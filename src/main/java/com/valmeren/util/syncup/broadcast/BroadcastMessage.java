package com.valmeren.util.syncup.broadcast;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

/**
 * The BroadcastMessage contains the topic and the byte message associated with
 * a broadcast. The topic is used for publishing messages and for subscribing 
 * to specific topics. 
 *
 */
public class BroadcastMessage implements NOMSerializable {
	
	/**
	 * The topic of the message
	 */
	private String m_topic;
	
	/**
	 * The message itself
	 */
	private byte[] m_msg;
	
	/**
	 * Constructs a BroadcastMessage object
	 * @param topic The topic of the message
	 * @param msg The message itself
	 */
	public BroadcastMessage(String topic, byte[] msg) {
		m_topic = topic;
		m_msg = msg;
	}
	
	/**
	 * Constructs a BroadcastMessage object used for deserialization
	 */
	public BroadcastMessage() {
		m_topic = null;
		// An empty array rather than null, so getMessage on a message that was never deserialized
		// returns a usable value.
		m_msg = new byte[0];		
	}
	
	/**
	 * @see NOMSerializable#serialize(int, NOMSerialization)
	 */
	public int serialize(int parentNode, NOMSerialization xmlSer) {
		// Field names "BM", "t" and "m" must match those read in deserialize; renaming either side
		// breaks the exchange between syncups.
		int myNode = xmlSer.serializeNode("BM", parentNode); 
		xmlSer.serialize("t", m_topic, myNode); 
		xmlSer.serialize("m", m_msg, myNode);
		return myNode;
	}

	/**
	 * @see NOMSerializable#deserialize(int, NOMSerialization)
	 */
	public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
		// Expects the same node and field names written by serialize, and overwrites both fields
		// with the values read.
		int myNode = xmlSer.deserializeNode("BM", parentNode);
		m_topic = xmlSer.deserializeString("t", myNode);
		m_msg = xmlSer.deserializeByteArray("m", myNode);
		return myNode;
	}
	
	/**
	 * Returns the message.
	 * @return The message of the broadcast.
	 */
	public byte[] getMessage() {
		// Returns the stored array itself, so changes by the caller are seen by every holder of
		// this message.
		return m_msg;
	}
	
	/**
	 * Returns the topic of the broadcast.
	 * @return the topic of the broadcast.
	 */
	public String getTopic() {
		return m_topic;
	}

}
