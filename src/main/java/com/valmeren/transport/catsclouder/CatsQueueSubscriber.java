/*
 * Announces this node's inbound queue to cluster managers over IP multicast. The constructor joins
 * the group and records the local host address and the server port. run builds one XML ping packet
 * and sends it to the group forever, waiting PING_INTERVAL milliseconds after each send, whether
 * it succeeded or failed.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * This class is a separate thread, which keeps pinging the cluster manager
 * at a frequency of once in every 5 seconds. As of now this pinger keeps track of only
 * one queue.
 */

class CatsQueueSubscriber extends Thread {
	private String queueName;
	private String inboundQueueIP;
	private int inboundQueuePort;
	private static int PING_INTERVAL = 5000; // 5 seconds
	private MulticastSocket pingerSocket = null;
	private InetAddress mGroup = null;
	
	static CordysLogger clusterManagerLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.ApplicationConnector.CatsClouder");

	CatsQueueSubscriber(String clusterCommAddress, String queueName,
			int socketServerPort) {
		try {
			this.setName(" CatsQueueSubsriber thread ");
			this.queueName = queueName;
			this.setPriority(Thread.MAX_PRIORITY);
			this.inboundQueueIP = InetAddress.getLocalHost().getHostAddress();
			this.inboundQueuePort = socketServerPort;
			pingerSocket = new MulticastSocket(
					ClusterCommProperties.CLUSTER_MANAGER_PING_LISTENER_PORT);
			// A TTL of 8 limits how many router hops the pings may cross.
			pingerSocket.setTimeToLive(8);
			mGroup = InetAddress.getByName(clusterCommAddress);
			ClusterCommProperties.setCommInterface(pingerSocket);
			pingerSocket.joinGroup(mGroup);
		} catch (Exception e) {
			if(clusterManagerLogger.isErrorEnabled()) {
				clusterManagerLogger.error("Failed with exception ", e);
			}
		}
	}

	public void run() {
		// Built once, so the host, port and queue name sent stay fixed for the life of the thread.
		byte[] buff = buildPingPacket();
		while (true) {
			try {
				pingerSocket.send(new DatagramPacket(buff, buff.length, mGroup,
						ClusterCommProperties.CLUSTER_MANAGER_PING_LISTENER_PORT));
				sleep();
			} catch (Exception e) {
				CatsClouderLogger.logConsole(e);
				if(clusterManagerLogger.isErrorEnabled()) {
					clusterManagerLogger.error("Failed with exception ", e);
				}
				// Sleeping after a failure keeps a persistent send error from becoming a tight
				// loop.
				sleep();
			}
		}
	}

	private void sleep() {
		try {
			Thread.currentThread().sleep(PING_INTERVAL);
		} catch (InterruptedException ie) {
			CatsClouderLogger.logConsole(ie);
		}
	}

	/**
	 * Shared by all instances. Each packet's element tree is built in it and deleted after
	 * serialization.
	 */
	private static Document doc = new Document();

	private byte[] buildPingPacket() {
		int rootNode = 0;
		byte[] data = null;
		try {
			rootNode = doc.createElement("PingPacket");
			doc.createTextElement("host", inboundQueueIP, rootNode);
			Integer temp = new Integer(inboundQueuePort);
			doc.createTextElement("port", temp.toString(), rootNode);
			doc.createTextElement("queuename", this.queueName, rootNode);
			doc.createTextElement("clustername", ClusterManagerProperties.CLUSTER_MANAGER_CLUSTER_NAME, rootNode);
			// Joins queue name, host address and port with colons, e.g. queue orders on port 4000
			// gives "orders:<host address>:4000".
			doc.createTextElement("soapprocessorname", this.queueName + ":"
					+ this.inboundQueueIP + ":" + temp.toString(), rootNode);
			data = Node.write(rootNode, false);
		} catch (Exception e) {
			if(clusterManagerLogger.isErrorEnabled()) {
				clusterManagerLogger.error("" + e.toString() + " AT buildPingPacket of ClusterManagerPinger", e);
			}
		} finally {
			Node.delete(rootNode);
		}
		return data;
	}
}
