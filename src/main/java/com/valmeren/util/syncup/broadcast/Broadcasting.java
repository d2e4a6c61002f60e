package com.valmeren.util.syncup.broadcast;

import com.valmeren.util.syncup.SyncUpException;

/**
 * Interface to the broadcast functionality of syncup. A broadcast operation
 * can be performed through the use of the publishSubscribe method that requires
 * a topic and a PubSubListener. The PubSubListener must be implemented and  
 * passed as an argument to publishSubscribe. The user can then publish messages
 * through the publishMessage method.
 *  
 *
 */
public interface Broadcasting {
	
	
	/**
	 * Method used for publishing broadcast messages that belong to the same topic.
	 * The topic of the messages can be a package name or anything else that can
	 * group messages.
	 * @param topic The messages published belong to this topic
	 * @param listener the listener associated with the client that will publish
	 * 	messages in this topic
	 * @throws SyncUpException 
	 * @see PubSubListener
	 */
	public void publishSubscribe(String topic, PubSubListener listener) throws SyncUpException;

}
