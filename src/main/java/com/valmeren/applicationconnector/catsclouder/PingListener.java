package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.interfaces.IHandleError;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

/**
 * <p>
 * 
 * This class is not exposed as a part of the API. This class is a thread which
 * listens for the ping messages from all the nodes within the cluster.
 * 
 * The ping message that is recieved is used to construct/update the information
 * regarding a node. Pings are also used to construct the physical connections
 * to all the processes in the cluster. This class is used internally by the
 * catsclouder system.
 * 
 * 
 * </p>
 */
class PingListener extends Thread {

    int pingListenerPort;

    MulticastSocket pingListenerSocket = null;
    NodeInfoManager nodeInfoManager = null;
    ProcessInfoConnectionManager processInfoConnectionManager = null;
    IHandleError errorHandler = null;
    String providerName = null;

    /**
     * The receive call cuts longer datagrams down to this size.
     */
    byte[] recvBuff = new byte[1024];
    DatagramPacket recv = null;

    /**
     * <p>
     * 
     * Constructor for the ping listener thread.
     * 
     * </p>
     */
    public PingListener(int pingListenerPort, IHandleError errorHandler,
	    String providerName) {
	if (CatsClouderLogger.ENABLED) {
	    CatsClouderLogger
		    .logConsole("***********CREATING A NEW PING LISTENER***************");
	}
	try {
	    this.setPriority(Thread.NORM_PRIORITY + 1);
	    this.setName("Ping listener thread");
	    this.errorHandler = errorHandler;
	    this.providerName = providerName;
	    this.pingListenerPort = pingListenerPort;
	    // The node info manager for this provider must already exist, or this lookup returns null.
	    nodeInfoManager = NodeInfoManager.getInstance(providerName);
	    processInfoConnectionManager = ProcessInfoConnectionManager
		    .getInstance(providerName, nodeInfoManager);

	    pingListenerSocket = new MulticastSocket(pingListenerPort);
	    InetAddress mGroup = InetAddress
		    .getByName(ClusterCommProperties.CLUSTER_COMM_ADDRESS);
	    ClusterCommProperties.setCommInterface(pingListenerSocket);
	    pingListenerSocket.joinGroup(mGroup);
	} catch (Exception e) {
	    // Setup failures go to the error handler, and the thread object is still built. If the
	    // socket was never made, run stops after its first failed receive.
	    errorHandler.handleError(e);
	}
    }

    /**
     * <p>
     * 
     * Run method of the ping listener thread.
     * 
     * </p>
     */
    public void run() {
	INodeInfo nodeInfo = null;
	while (true) {
	    try {
		recv = new DatagramPacket(recvBuff, recvBuff.length);
		pingListenerSocket.receive(recv);
		// Copies only this datagram's bytes, so leftovers from a longer earlier packet in the
		// shared buffer are not passed on.
		byte[] data = Arrays.copyOf(recvBuff, recv.getLength());
		nodeInfo = nodeInfoManager.updateNodeInfoList(data);
		if (nodeInfo != null) {
		    processInfoConnectionManager
			    .updateConnectionList(nodeInfoManager
				    .getProcessInfo(data));
		}
	    } catch (Exception e) {
		errorHandler.handleError(e);
		// An error ends the loop only once the socket is closed, which is how kill stops this
		// thread. Other errors are reported and listening goes on.
		if (pingListenerSocket == null || pingListenerSocket.isClosed()) {
		    break;
		}
	    }
	}
    }

    /**
     * <p>
     * 
     * This method is used to kill the ping listener thread.
     * 
     * This thread when killed cannot be restarted.
     * </p>
     * 
     */
    public void kill() {
	try {
	    // Closing the socket makes the blocked receive throw, and run then exits.
	    pingListenerSocket.close();
	} catch (Exception e) {
	    if (CatsClouderLogger.ENABLED)
		CatsClouderLogger.logConsole(e);
	}
    }

}
