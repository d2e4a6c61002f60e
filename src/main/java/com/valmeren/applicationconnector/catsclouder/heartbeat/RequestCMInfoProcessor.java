/*
 * Answers a request for cluster manager info by sending an I_AM_ALIVE heartbeat on the cluster
 * address. register() files this object with HeartbeatCommandManager under I_REQUEST_CM_INFO, and
 * processCommand ignores the request bytes.
 */
package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerAdvertiseSocket;

public class RequestCMInfoProcessor implements IProcessHeartbeatCommand
{
	private ClusterManagerAdvertiseSocket cmcs = new ClusterManagerAdvertiseSocket(ClusterCommProperties.CLUSTER_COMM_ADDRESS);
	
	public RequestCMInfoProcessor()
	{
		
	}
	
	public void register()
	{
		HeartbeatCommandManager.registerHandler("I_REQUEST_CM_INFO", this);
	}
	
	public void processCommand(byte[] request)
	{
		try
		{
			byte[] heartbeat = HeartbeatBuilder.getHandler("I_AM_ALIVE").buildHeartbeatPacket();
			cmcs.sendData(heartbeat); 
		}
		catch(Exception e)
		{
			// A failure while building or sending the packet is only logged, so the caller never
			// sees it.
			CatsClouderLogger.logConsole(e);
		}
	}
}
