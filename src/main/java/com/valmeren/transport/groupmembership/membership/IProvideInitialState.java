/*
 * Supplies serialized application state as a stream. GroupMembership returns null when no elder is
 * known and otherwise fetches the state from the elder's state server.
 */
package com.valmeren.transport.groupmembership.membership;

import com.valmeren.transport.groupmembership.GroupMembershipException;

import java.io.InputStream;

public interface IProvideInitialState
{
    public InputStream getSerializedState() throws GroupMembershipException;
}
