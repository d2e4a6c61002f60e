package com.valmeren.util.syncup.clients;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.util.syncup.broadcast.BroadcastMessage;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is used to instruct the master which messages should
 * a client receive. The message parameter passed to canHandleMessage
 * will be a type of BroadcastMessage. If the topic in the broadcast
 * message is registered through registerForTopic(), it is deemed to 
 * be handled and accepted by this class.
 * 
 *
 */
public class CanHandleMessage implements NOMSerializable {
	
	/**
	 * Sorted so serialize writes topics in a stable order under indexes t_0, t_1 and onward.
	 */
	private SortedSet m_topics = new TreeSet();	
	
	public void registerForTopic(String topic) {
		m_topics.add(topic.intern());
	}
	
	public void unregisterForTopic(String topic) {
		// Removal uses equals, so a topic that was never interned is still removed.
		m_topics.remove(topic);
	}
	
	public boolean canHandleMessage(NOMSerializable msg) {
		if (msg instanceof BroadcastMessage) {
			BroadcastMessage bcMsg = (BroadcastMessage) msg;
			// Only broadcasts on a registered topic are accepted; every other message type is
			// always accepted.
			return m_topics.contains(bcMsg.getTopic());
		} else {
			return true;
		}
	}
	
	public int serialize(int parentNode, NOMSerialization xmlSer) {
		int myNode = xmlSer.serializeNode("CHM", parentNode);
		// The count must come first because deserialize uses it to know how many t_i fields to
		// read.
		xmlSer.serialize("nrT", m_topics.size(), myNode); // serialize the number of topics
		int i = 0;
		for (Iterator it = m_topics.iterator(); it.hasNext(); ) {
			xmlSer.serialize("t_" + i, (String) it.next(), myNode);			
			i++;
		}
		// Returns the parent node, not the node just created, unlike BroadcastMessage.
		return parentNode;
	}
	
	public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
		int myNode = xmlSer.deserializeNode("CHM", parentNode);		
		int nrTopics = xmlSer.deserializeInt("nrT", myNode);
		// Replaces any topics registered before, so the result holds exactly the deserialized set.
		m_topics = new TreeSet();
		for (int i = 0; i < nrTopics; i++) {
			m_topics.add(xmlSer.deserializeString("t_" + i, myNode).intern());
		}
		return parentNode;
	}
}
