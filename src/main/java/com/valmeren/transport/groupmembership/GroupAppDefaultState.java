package com.valmeren.transport.groupmembership;

import com.valmeren.transport.groupmembership.membership.IProvideInitialState;

import java.io.InputStream;

/**
 * A GroupAppDefaultState represents the default state for a Group Application that can be used to
 * initialize the properties that need to be synchronized within the group.
 * 
 *
 */
public abstract class GroupAppDefaultState implements IProvideInitialState {

    /* (non-Javadoc)
	 * @see com.valmeren.transport.groupmembership.membership.IProvideInitialState#getSerializedState()
	 */
    public abstract InputStream getSerializedState()
        throws GroupMembershipException;

	/**
	 *  Retrieve the hash of the current state, so it can be used to
	 * synchronize the state of group members. 
	 */
	public abstract String getStateHash();
}
