package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerAdvertiseSocket;

/**
 *
 * This class is used to announce that the peer cluster manager is dead.
 */
public class PeerDeathInformer {

	/**
	 * Created when the class loads, so the address must be set before first use.
	 */
	private static ClusterManagerAdvertiseSocket commSock =
		new ClusterManagerAdvertiseSocket(
			ClusterCommProperties.CLUSTER_COMM_ADDRESS);


	/**
	 * Builds a CM_DEAD heartbeat packet and sends it on the cluster communication address.
	 */
	public static void inform(){
		
		// Throws NullPointerException if CM_DEAD was never registered.
		byte[] data = HeartbeatBuilder.getHandler("CM_DEAD").buildHeartbeatPacket();
		commSock.sendData(data);
	}

	
}
