package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

/**
 * 
 * <p>
 * 
 * This class is used internally by the systems. Every received ping message
 * from any nodes causes a socket connection to be formed to the process
 * mentioned in the ping message. This creates a channel that can be used to
 * write application data to the cluster node. This class stores all of these
 * connections and manages them.
 * 
 * </p>
 * 
 */
public class ProcessInfoConnectionManager {

    /**
     * One manager per provider name. The constructor adds each new instance here.
     */
    private static HashMap instances = new HashMap();
    private TimeHashtable connectionList = null;
    NodeInfoManager nodeInfoManager = null;
    private String providerName = null;

    /**
     * <p>
     * 
     * This method is used to get an instance of
     * ProcessInfoConnectionManager for this Connector Provider class.
     * 
     * </p>
     * 
     * @param providerName
     * @param nodeInfoManager
     * 
     * @return ConnectionManager
     */
    public static ProcessInfoConnectionManager getInstance(String providerName,
	    NodeInfoManager nodeInfoManager) {

	// A known name returns the registered manager and ignores the nodeInfoManager argument. Any
	// other name builds and registers a new manager.
	if (instances.size() == 0) {
	    ProcessInfoConnectionManager pcm = new ProcessInfoConnectionManager(
		    providerName, nodeInfoManager);
	    return pcm;
	}

	else if (instances.containsKey(providerName)) {
	    return (ProcessInfoConnectionManager) instances.get(providerName);
	}

	else {
	    ProcessInfoConnectionManager pcm = new ProcessInfoConnectionManager(
		    providerName, nodeInfoManager);
	    return pcm;
	}
    }

    /**
     * <p>
     * 
     * This method is used to get the existing instance of
     * ProcessInfoConnectionManager for this Connector Provider class, or null
     * if none has been created.
     * 
     * </p>
     * 
     * @param providerName
     * 
     * @return ConnectionManager
     */
    public static ProcessInfoConnectionManager getInstance(String providerName) {
	if (instances.containsKey(providerName))
	    return (ProcessInfoConnectionManager) instances.get(providerName);
	else
	    return null;
    }

    /**
     * <p>
     * 
     * Constructor for the process info connection manager.
     * 
     * </p>
     * 
     * @param providerName
     * @param nodeInfoManager
     */

    private ProcessInfoConnectionManager(String providerName,
	    NodeInfoManager nodeInfoManager) {
	this.providerName = providerName;
	this.nodeInfoManager = nodeInfoManager;
	connectionList = new TimeHashtable(nodeInfoManager);
	instances.put(providerName, this);
    }

    /**
     * <p>
     * 
     * Any time a ping is received; this method is called to add this process to
     * the list of connections to be monitored.
     * 
     * <p>
     * 
     * @param processInfo
     * 
     */
    public void updateConnectionList(IProcessInfo processInfo) {
	try {
	    String processName = processInfo.getName();

	    // All reads and writes of connectionList lock on the table itself.
	    synchronized (connectionList) {
		// A known process keeps its stream. Putting the same stream again avoids opening a new
		// socket.
		if (connectionList.containsKey(processName)) {
		    connectionList.put(processName, (DataOutputStream) connectionList.get(processName));
		    return;
		}
	    }

	    // make a socket connection to the node
	    Socket socket = new Socket(processInfo.getIPAddress(), processInfo
		    .getPort());
	    socket.setKeepAlive(true);
	    // The stream is buffered, so written data leaves only when it is flushed or its buffer
	    // fills.
	    DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
		    socket.getOutputStream()));
	    
	    synchronized (connectionList) {
		connectionList.put(processName, dout);
	    }
	} catch (Exception e) {
	   // Any failure, including a refused connect or a null process info, is only logged. The
	   // process gets no entry, and its next ping tries again.
	   CatsClouderLogger.logConsole(e);
	}
    }

    /**
     * <p>
     * 
     * This method is used by the system. When a location is dead and a write
     * against it fails, this routine is called to recreate the connection.
     * 
     * Although this will try to recreate the connection to the dead location;
     * the recreation like any other connection creation to a location can also
     * fail.
     * 
     * </p>
     * 
     * @param processInfo
     * 
     * @exception ConnectException 
     * 
     * @exception IOException 
     * 
     * @exception SocketException
     */
    public void recreateConnection(IProcessInfo processInfo)
	    throws ConnectException, IOException, SocketException {
	// The old stream is closed first. If the new connect then fails, the closed stream stays in
	// the list and the exception goes to the caller.
	synchronized (connectionList) {
	    ((DataOutputStream) connectionList.get(processInfo.getName())).close();
	}

	CatsClouderLogger.logConsole(new StringBuffer().append(
		" TRYing to recreate a conn to ").append(processInfo.getName())
		.toString());
	Socket socket = new Socket(processInfo.getIPAddress(), processInfo
		.getPort());
	socket.setKeepAlive(true);
	DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
		socket.getOutputStream()));
	synchronized (connectionList) {
	    connectionList.put(processInfo.getName(), dout);
	}
    }

    /**
     * <p>
     * 
     * This method updates the connecion list with a new socket to a process.
     * 
     * </p>
     * 
     * @param processInfo
     * 
     * @param updatedSocket
     * 
     */
    public void updateConnectionList(IProcessInfo processInfo, Socket updatedSocket)
	    throws Exception {
	// Replaces whatever stream was held for this process name. The old stream is not closed here.
	DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(
		updatedSocket.getOutputStream()));
	synchronized (connectionList) {
	    connectionList.put(processInfo.getName(), dout);
	}
    }

    /**
     * <p>
     * 
     * This method remove the connection from the Connection list
     * </p>
     * 
     * @param processInfo
     * 
     */
    public void removeProcessInfoConnection(IProcessInfo processInfo) {
	synchronized (connectionList) {
	    connectionList.remove(processInfo.getName());
	}
    }

    /**
     * <p>
     * 
     * Use this method to get a handle to the connection from the list of
     * connecions. The one instance of this is type of data is what needs to be
     * used to write to the location.
     * </p>
     * 
     * @param processInfo
     * 
     * @return DataOutputStream
     */
    public DataOutputStream getConnection(IProcessInfo processInfo) {
	DataOutputStream dout = null;
	synchronized (connectionList) {
	    dout = (DataOutputStream) connectionList.get(processInfo.getName());
	}
	// Null when no connection exists for this process name.
	return dout;
    }
}
