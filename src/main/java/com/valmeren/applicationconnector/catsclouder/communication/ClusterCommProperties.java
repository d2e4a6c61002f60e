/*
 * Holds the multicast group addresses and UDP ports that the cluster sockets use. It also has a
 * helper that binds a socket to a chosen network interface. Values are read from EIBProperties
 * once, when the class is first loaded. The static block runs after the field initializers, so its
 * defaults take precedence over theirs: for example, the advertise port ends up 6789, not 6790,
 * unless WCP_CLUSTER_MANAGER_ADVERTISE_PORT is set.
 */
package com.valmeren.applicationconnector.catsclouder.communication;

import com.valmeren.util.system.EIBProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class ClusterCommProperties {
	/**
	 * Group shared by the advertise, command and pinger sockets; the static block replaces it with
	 * the wcp.clustermanagers.broadcast property when that is set.
	 */
	public static String CLUSTER_MANAGERS_COMMON_COMM_ADDRESS = "237.56.67.78";//wcp.clustermanagers.broadcast
	
	public static String CLUSTER_COMM_ADDRESS=null;
	/**
	 * Gets no value anywhere in this class, so it stays null.
	 */
	public static String CLUSTER_HEARTBEAT_ADDRESS = null;
	public static int CLUSTER_MANAGER_ADVERTISE_PORT = 6790;
	public static int CLUSTER_MANAGER_PING_LISTENER_PORT = 6792;
	public static int CLUSTER_MANAGER_COMMAND_PORT = 6794;
	/**
	 * No property overrides the intercom and test ports, so they keep these values.
	 */
	public static int CLUSTER_MANAGER_INTERCOM_PORT = 6796;
	public static int CLUSTER_MANAGER_TEST_PORT = 7000;
	public static String CLUSTER_COMM_INTERFACE = EIBProperties.getProperty("WCP_CLUSTER_COMM_INTERFACE");//address of the network interface for the multicast sockets; unset uses the system's default

	/**
	 * Puts the multicast socket on the network interface of CLUSTER_COMM_INTERFACE, if set, before it joins its group.
	 */
	public static void setCommInterface(MulticastSocket socket) throws IOException {
		if (CLUSTER_COMM_INTERFACE != null) {
			// getByName accepts either a host name or a literal address, and getByInetAddress
			// picks the local interface that owns that address; the interface must be set before
			// joinGroup so the join happens on it.
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(CLUSTER_COMM_INTERFACE)));
		}
	}
	
	static {

		CLUSTER_COMM_ADDRESS = EIBProperties.getProperty("WCP_CLUSTER_COMM_ADDRESS");
		if(CLUSTER_COMM_ADDRESS==null) {
			CLUSTER_COMM_ADDRESS = "228.8.6.7";
		}
		
		if(EIBProperties.getProperty("WCP_CLUSTER_MANAGER_ADVERTISE_PORT")==null){
			CLUSTER_MANAGER_ADVERTISE_PORT = 6789;
		} else {
			// Integer.parseInt throws NumberFormatException on a non-numeric value; inside a
			// static initializer that fails class initialization for every user of these settings.
			CLUSTER_MANAGER_ADVERTISE_PORT = Integer.parseInt(EIBProperties.getProperty("WCP_CLUSTER_MANAGER_ADVERTISE_PORT"));
		}

		if(EIBProperties.getProperty("WCP_CLUSTER_HEARTBEAT_PORT")==null) {
			// The WCP_CLUSTER_HEARTBEAT_PORT property sets the ping listener port.
			CLUSTER_MANAGER_PING_LISTENER_PORT = 6792;
		} else {
			CLUSTER_MANAGER_PING_LISTENER_PORT = Integer.parseInt(EIBProperties.getProperty("WCP_CLUSTER_HEARTBEAT_PORT"));
		}
		if(EIBProperties.getProperty("WCP_CLUSTER_COMMAND_PORT")==null) {
			CLUSTER_MANAGER_COMMAND_PORT = 6794;
		} else {
			CLUSTER_MANAGER_COMMAND_PORT = Integer.parseInt(EIBProperties.getProperty("WCP_CLUSTER_COMMAND_PORT"));
		}
		if(EIBProperties.getProperty("wcp.clustermanagers.broadcast")==null) {
			CLUSTER_MANAGERS_COMMON_COMM_ADDRESS = "237.56.67.78";
		} else {
			CLUSTER_MANAGERS_COMMON_COMM_ADDRESS = EIBProperties.getProperty("wcp.clustermanagers.broadcast");
		}		

	}		
}
