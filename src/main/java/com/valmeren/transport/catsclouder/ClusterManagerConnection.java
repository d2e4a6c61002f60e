package com.valmeren.transport.catsclouder;

import java.net.Socket;

/**
 * Used to maintain a connection between the CatsClouder AppConnector and a ClusterManager
 * <P>
 *
 */
public class ClusterManagerConnection{


    /**
     * The socket connection
     */
    private Socket connection = null;

    /**
     * The ID of the clustermanager
     */
    private String clusterManagerID = null;

    /**
     * The  priority of the cluster manager.
     */
    private int clusterManagerPriority = 1;

    /**
     * The port where the cluster manager is listening to service requests
     */

    private int clusterManagerServicePort = 33333;

    /**
     * The ip address of the cluster manager
     */

    private String ip  = null;



    /**
     *
     * Constructor to create the ClusterManagerConnection object.
     * The socket connection is not established in the constructor.
     * For establishing the connection explicitly call the createSocketConnection method
     */
    public ClusterManagerConnection(String clusterManagerID ,
            String ip ,
            int servicePort , int clusterManagerPriority){
        // Only stores the values. No socket is opened here, so getSocket returns null until
        // createSocketConnection has succeeded.
        this.ip  = ip;
        this.clusterManagerServicePort = servicePort;
        this.clusterManagerPriority = clusterManagerPriority;
        this.clusterManagerID = clusterManagerID;
    }


    /**
     * Creates a socket connection for this object
     */
    public void createSocketConnection()throws Exception{
        // Each call opens a new Socket and replaces the stored one. A failure to connect is thrown
        // to the caller, and the connection manager then drops this entry.
        this.connection = new Socket(this.ip , this.clusterManagerServicePort);
    }

    public Socket getSocket(){
        return this.connection;
    }



    public String getClusterManagerID(){
        return this.clusterManagerID;
    }

    public String getIP(){
        return this.ip;
    }

    public int getClusterManagerPriority(){
        return this.clusterManagerPriority;
    }

    public int getClusterManagerServicePort(){
        return this.clusterManagerServicePort;
    }
}
