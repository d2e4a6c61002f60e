/*
 * Builds the I_AM_ALIVE heartbeat, an XML heartbeat element announcing this cluster manager: its
 * ID as sender, cluster name, priority, cluster multicast address, IP and service port. Each value
 * is read from static properties at build time, so later property changes show up in later
 * packets. The builder registers with HeartbeatBuilder under "I_AM_ALIVE".
 */
package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 *
 * This class is used to build I_AM_ALIVE heartbeat packet
 */
public class IAmAlive implements IBuildHeartbeatPacket {

	private static Document doc = new Document();

	/**
	 * @see com.valmeren.applicationconnector.catsclouder.heartbeat.IBuildHeartbeatPacket#register()
	 */
	public void register() {
		HeartbeatBuilder.registerHandler("I_AM_ALIVE", this);		
	}

	/**
	 * @see com.valmeren.applicationconnector.catsclouder.heartbeat.IBuildHeartbeatPacket#buildHeartbeatPacket()
	 */
	public byte[] buildHeartbeatPacket() {
		int rootNode = doc.createElement("heartbeat");
		doc.createTextElement("senderID",ClusterManagerProperties.CLUSTER_MANAGER_ID,rootNode);
		doc.createTextElement("info","I_AM_ALIVE",rootNode);
		doc.createTextElement("clustername",ClusterManagerProperties.CLUSTER_MANAGER_CLUSTER_NAME,rootNode);
		// Priority and port are numbers and go through String.valueOf because text elements take
		// strings.
		doc.createTextElement("clustermanagerpriority",String.valueOf(ClusterManagerProperties.CLUSTER_MANAGER_PRIORITY),rootNode);
		doc.createTextElement("ClusterMulticastIP",ClusterCommProperties.CLUSTER_COMM_ADDRESS,rootNode);
		doc.createTextElement("IP",ClusterManagerProperties.CLUSTER_MANAGER_IP,rootNode);
		doc.createTextElement("serviceport",String.valueOf(ClusterManagerProperties.CLUSTER_MANAGER_SERVICE_PORT),rootNode);

		byte[] data = Node.write(rootNode, false);
		// Releases the tree after writing, since each call creates a fresh element in the shared
		// static document.
		Node.delete(rootNode);
		return data;
	}
}
