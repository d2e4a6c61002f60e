/*
 * Builds the CM_DEAD heartbeat packet: an XML heartbeat element with this manager's ID as sender,
 * "CM_DEAD" as info, and the peer manager's ID under CM_ID. It registers itself with
 * HeartbeatBuilder under the name "CM_DEAD", so callers find it by that name.
 */
package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 *
 * This class is used to build CM_DEAD heartbeat packet
 */
public class CMDead implements IBuildHeartbeatPacket {

	private static Document doc = new Document();

	/**
	 * @see com.valmeren.applicationconnector.catsclouder.heartbeat.IBuildHeartbeatPacket#register()
	 */
	public void register() {
		HeartbeatBuilder.registerHandler("CM_DEAD", this);		
	}

	/**
	 * @see com.valmeren.applicationconnector.catsclouder.heartbeat.IBuildHeartbeatPacket#buildHeartbeatPacket()
	 */
	public byte[] buildHeartbeatPacket() {
		int rootNode = doc.createElement("heartbeat");
		doc.createTextElement("senderID",ClusterManagerProperties.CLUSTER_MANAGER_ID,rootNode);
		doc.createTextElement("info","CM_DEAD",rootNode);
		doc.createTextElement("CM_ID",ClusterManagerProperties.PEER_CLUSTER_MANAGER_ID, rootNode);
		byte[] packet = Node.write(rootNode, true);
		// Frees the element tree once its bytes are written; the returned array is used after this
		// point.
		Node.delete(rootNode);
		return packet;
	}

}
