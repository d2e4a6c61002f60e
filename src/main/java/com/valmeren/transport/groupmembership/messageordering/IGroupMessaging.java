package com.valmeren.transport.groupmembership.messageordering;

import com.valmeren.transport.groupmembership.IStartable;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.membership.GroupMessageListener;
import com.valmeren.transport.groupmembership.messages.PID;

/**
 * Application-facing side of group messaging: send, listen and pause control on top of the ordered
 * ring.
 */
public interface IGroupMessaging extends IStartable {
    /**
     * Broadcast an application message to the group.
     */
    public abstract void sendApplicationMessage(NOMSerializable message);

    /**
     * Add a message listener to receive group messages.
     */
    public abstract void addGroupMessageListener(GroupMessageListener listener);

    /**
     * Remove a message listener to stop receiving group messages.
     */
    public abstract void removeGroupMessageListener(GroupMessageListener listener);

    /**
     * Checks all message delivery is paused
     * @return a flag indicating if message transmission is paused
     */
    boolean isPaused();
    /**
     * Sets all message delivery pause indicator
     * @param paused : a flag to control message transmission
     */
    void setPaused(boolean paused);
    
    /**
     * Returns the messaging to its initial state.
     */
    void reset();
    
    /**
     * Identifier of the local processor within the group.
     */
    public PID getPID();

}
