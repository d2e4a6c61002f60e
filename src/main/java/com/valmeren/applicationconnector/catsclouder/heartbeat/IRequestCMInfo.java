/*
 * Builds the I_REQUEST_CM_INFO packet, which carries only the cluster name and no sender ID.
 * Unlike the info-style packets, its name sits in a command element, which is what
 * HeartbeatUtility.getCommandName and isCommand read.
 */
package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 *
 * This class is used to build I_REQUEST_CM_INFO heartbeat packet.
 */
public class IRequestCMInfo implements IBuildHeartbeatPacket {

	private static Document doc = new Document();

	/**
	 * @see com.valmeren.applicationconnector.catsclouder.heartbeat.IBuildHeartbeatPacket#register()
	 */
	public void register() {
		HeartbeatBuilder.registerHandler("I_REQUEST_CM_INFO", this);		
	}

	/**
	 * @see com.valmeren.applicationconnector.catsclouder.heartbeat.IBuildHeartbeatPacket#buildHeartbeatPacket()
	 */
	public byte[] buildHeartbeatPacket() {
		int rootNode = doc.createElement("heartbeat");
		// Using command rather than info makes receivers treat this packet as a command.
		doc.createTextElement("command","I_REQUEST_CM_INFO",rootNode);
		doc.createTextElement("clustername",ClusterManagerProperties.CLUSTER_MANAGER_CLUSTER_NAME,rootNode);
	
		byte[] data = Node.write(rootNode, false);
		Node.delete(rootNode);
		return data;
	}
}
