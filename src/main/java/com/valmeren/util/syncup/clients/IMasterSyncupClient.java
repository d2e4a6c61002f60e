package com.valmeren.util.syncup.clients;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.util.syncup.SyncUpException;

/**
 * This represents the interface between the client and the master 
 * SyncUp's that the client is serving.
 * 
 *
 */
public interface IMasterSyncupClient {
	
	/**
	 * This method is called when a new state is acquired.
	 * Before this call is won the MasterSyncUp can only
	 * handle Queries. Related messages will be queued.
	 * However State related messages (i.e. messages that 
	 * require a State to be parsed) cannot be handled. 
	 * 
	 * @param version The version of the state acquired. 
	 * @param state The serialized state.
	 */
	public void setNewState(GroupMessageVersion version, byte[] state) throws SyncUpException;
	
	/**
	 * This method is called in order to handle a basic message. The method
	 * is called only when the version of this syncup is the same as the 
	 * MessageVersion.
	 * NOTE: The version of the syncup will advance only after this call
	 * finishes with success. If an error occurs all the changes will be
	 * rolledback and a resync will occur with another active MasterSyncup.
	 * @param nodeID The nodeID that received the message.
	 * @param version The version of the message that will be received.
	 * @param message The NOMSerializable's contained in the GroupMessage
	 * @throws SyncUpException 
	 */
	public void handleMessage(int nodeID, GroupMessageVersion version, byte[] message) throws SyncUpException;
	
	/**
	 * This method is quite similar to {@link #handleMessage(int, GroupMessageVersion, byte[])}. 
	 * The only difference is that this method is used for handling messages received from the server.
     * @param nodeId The nodeID of the syncup from which the message was received.
     * @param version The version of the message to be received.
     * @param message The list with all the messages to be handled by this client.
	 * @throws SyncUpException 
	 * @see #handleMessage(int, GroupMessageVersion, byte[])
	 */
	public void handleMessage(int nodeId, GroupMessageVersion version, NOMSerializable message) throws SyncUpException;	
	
	/**
	 * Method used to specify the local MasterSyncUp dispatching messages 
	 * to this client.
	 * @param dispatcher The local MasterSyncUp
	 */
	public void setDispatcher(MasterSyncUp dispatcher);
	
	/**
	 * This method will return the current version of the MasterSync 
	 * @return the current version of the MasterSyncUp dispatching messages
	 * 			to this object.
	 */
	public GroupMessageVersion getVersion();
	
	/**
	 * Tells whether this client accepts the given message.
	 * @param msg The message to check.
	 * @return true if the message should be delivered to this client.
	 */
	public boolean canHandleMessage(NOMSerializable msg);
}
