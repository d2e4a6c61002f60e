package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;

/**
 *
 * This class is used to build CLUSTER_MEMBER udp packet.
 */
public class ClusterMember implements IBuildHeartbeatPacket {

	public void register() {
		HeartbeatBuilder.registerHandler("CLUSTER_MEMBER", this);		
	}

	public byte[] buildHeartbeatPacket() {
		// This packet is the raw ID bytes in the default charset, not XML, so the XML parsing in
		// HeartbeatUtility cannot read it.
		return ClusterManagerProperties.CLUSTER_MANAGER_ID.getBytes();
	}
}
