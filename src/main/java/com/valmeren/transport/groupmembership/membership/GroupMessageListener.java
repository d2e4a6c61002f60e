/*
 * Callback interface for receivers of group messages. One method receives each delivered message
 * with its sender; two others report catastrophic and execution exceptions.
 */
package com.valmeren.transport.groupmembership.membership;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.messageordering.GroupMessageEventArgs;

public interface GroupMessageListener
{
    public abstract void onReceiveGroupMessage(Object sender, GroupMessageEventArgs e);

    public void onCatastrophicException(GroupMembershipException ex);

    public void onExecutionException(GroupMembershipException ex);
}
