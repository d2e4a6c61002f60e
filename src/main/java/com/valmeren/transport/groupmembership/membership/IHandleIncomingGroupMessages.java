/*
 * Receives batches of incoming messages and execution exceptions. GroupMembership implements it by
 * dispatching each batch to its current state in array order.
 */
package com.valmeren.transport.groupmembership.membership;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.messages.IMessage;

public interface IHandleIncomingGroupMessages
{
    public void onMessagesReceived(IMessage [] message) throws GroupMembershipException;

    public void onExecutionException(GroupMembershipException ex);
}
