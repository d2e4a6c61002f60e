package com.valmeren.util.syncup.clients;

import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.internal.IConfiguration;

/**
 * This class models a SyncUp that resides on the local 
 * PC. However it is very similar to a RemoteSyncUp. For
 * example - queries must serialize and parse their parameters.
 * Also the class also has a local State that is serialized
 * as a byte array and then set. 
 * 
 *
 */
public class LocalSyncUp extends RemoteSyncUp {
	

	public LocalSyncUp(IConfiguration config)throws SyncUpException{
		// The true flag marks this RemoteSyncUp as the one in the local process, while queries and
		// state still go through serialization.
		super(config, true);
	}
	
	/**
	 * Method used to return the master PID representing the process holding
	 * the local SyncUp component
	 * @return the master PID representing the local SyncUp component.
	 */
	public String getMyMasterPID() {
		// Returns the m_masterPID value held by the RemoteSyncUp base class.
		return m_masterPID;
	}
	
}
