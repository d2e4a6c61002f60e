package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.token.IToken;

import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * Contract for sending messages and the token to group members and for pause, start and stop
 * control.
 */
public interface IGroupCommunicator
{
    
    /**
     * Broadcasts a serializable message object to all group members.
     * This message will be delivered with sequentialOrdering - see the implementation of the IToken interface.
     * @param msg The message to broadcast.
     * @throws GroupMembershipException
     */
    void broadcastMessage(IMessage msg) throws GroupMembershipException;
    
    /**
     * Forwards a token to the next group member, adresses of the other group members are withheld by the communicator.
     * @param token The token to forward.
     * @throws GroupMembershipException IEC
     */
    void forwardToken(IToken token) throws GroupMembershipException;
    
    /**
     * Indicates if the communicator is paused, reception of messages is suspended in that case. 
     * @return True when it is paused, false when not.
     */
    boolean isPaused();
    
    /**
     * Set paused
     * @param paused when set to true, the communicator does no longer receive and forward
     * messages.
     * It is also used by the StateTransferClient to avoid other joiners from entering
     * the group.
     */
    void setPaused(boolean paused);
    
    /**
     * @param address The state server end point to retrieve the state from.
     * @return The serialized state.
     * @throws GroupMembershipException IEC
     */
    InputStream getSerializedState(InetSocketAddress address) throws GroupMembershipException;
    
    /**
     * @return The number of token rotations
     */
    long getTokenRotations();

    /**
     * Start the group communicator.
     * @throws GroupMembershipException
     */
    void start() throws GroupMembershipException;
    
    /**
     * Stop the communicator. Only the reception and forwarding is stopped. Existing member list
     * information is still available.
     */
    void stop();

    /**
     * @return This endpoint's local end point. 
     */
    InetSocketAddress getLocalEndpoint();
    /** 
     * @return This endpoint's local state server end point. 
     **/
    InetSocketAddress getLocalStateServerEndpoint();
    
    
}
