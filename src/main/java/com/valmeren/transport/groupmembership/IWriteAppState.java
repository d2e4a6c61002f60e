package com.valmeren.transport.groupmembership;

import java.io.OutputStream;

/**
 * A IWriteAppState is implemented by those applications that can serialize their state
 */

public interface IWriteAppState {
	/**
	 * Write the state to the receiving OutputStream. The inverse functionality is
	 * expressed through Deserialize.
	 * 
	 * @param os the receiving OutputStream
	 */
	void writeSerializedState(OutputStream os);
	
	/**
	 * Retrieve the hash of the current state, so it can be used to
	 * synchronize the state of group members. 
	 */
	String getInitialAppStateHash();
}
