/*
 * Runs as a daemon thread that loops forever, receiving packets from the cluster-manager advertise
 * socket, cleaning each one, parsing it into a document node and reading its "info" value. An
 * I_AM_ALIVE packet becomes a ClusterManagerConnection built from the sender's ID, IP, service
 * port and priority. That connection is registered with the ClusterManagerConnectionManager
 * instance keyed by the sender's cluster multicast IP, unless the ID is already known there. A
 * CM_DEAD packet removes the named manager's connection, and the parsed node is deleted after
 * every packet.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerAdvertiseSocket;
import com.valmeren.applicationconnector.catsclouder.heartbeat.HeartbeatUtility;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * This class receives the heartbeats from the Cluster Managers
 * <P>
 *
 */
public class ClusterManagerHeartbeatListener extends Thread{

    private String clusterCommAddress = ClusterCommProperties.CLUSTER_MANAGERS_COMMON_COMM_ADDRESS;
    private ClusterManagerAdvertiseSocket cmad = null;
    /**
     * Static, so constructing another listener replaces the parser that every instance shares.
     */
    private static Document document = null;

    public ClusterManagerHeartbeatListener(){
        this.setName("ClusterManagerHeartbeatListener thread");
        cmad = new ClusterManagerAdvertiseSocket(clusterCommAddress);
        document =  new Document();
        // As a daemon, this thread does not keep the JVM alive once other threads end.
        setDaemon(true);
    }


    public void run(){
        byte[] data = new byte[1024];
        String packetContent = null;
        String clusterManagerID = null;
        String clusterManagerIP = null;
        String senderClusterMIP = null;
        int clusterManagerServicePort  = 0;
        String command = null;
        int clusterManagerPriority = 1;
        int packetRoot = 0;
        ClusterManagerConnection connection =  null;

        while(true){

            try{
                // The preallocated buffer is discarded; each receive() result replaces it.
                data = this.cmad.receive();
                packetContent = HeartbeatUtility.clean(data);

                packetRoot = document.parseString(packetContent);
                command = HeartbeatUtility.getValue(packetRoot ,"info");
                if(command.equals("I_AM_ALIVE")){
                    clusterManagerID = HeartbeatUtility.getValue(packetRoot , "senderID");
                    clusterManagerIP = HeartbeatUtility.getValue(packetRoot , "IP");
                    senderClusterMIP = HeartbeatUtility.getValue(packetRoot ,"ClusterMulticastIP");
                    // A non-numeric port or priority makes parseInt throw, so the packet is logged
                    // by the generic catch and skipped without registering anything.
                    clusterManagerServicePort = Integer.parseInt(HeartbeatUtility.getValue(packetRoot , "serviceport"));
                    clusterManagerPriority = Integer.parseInt(HeartbeatUtility.getValue(packetRoot ,"clustermanagerpriority"));
                    // Checking the ID first keeps a manager that repeats its heartbeat from
                    // getting a second connection in the same instance.
                    if(!ClusterManagerConnectionManager.getInstance(senderClusterMIP).exists(clusterManagerID)){
                        connection = new ClusterManagerConnection(clusterManagerID ,clusterManagerIP , clusterManagerServicePort , clusterManagerPriority);
                        ClusterManagerConnectionManager.getInstance(senderClusterMIP).addClusterManagerConnection(connection);
                    }else{
                        CatsClouderLogger.logConsole("NO NEED TO ADD THIS GUY");
                    }
                }else{
                    if(command.equals("CM_DEAD")){
                        String deadClusterManagerID =  HeartbeatUtility.getValue(packetRoot ,"CM_ID");
                        // Removal is a static call with no multicast IP, unlike the per-instance
                        // add above.
                        ClusterManagerConnectionManager.removeCMConnection(deadClusterManagerID);
                    }
                }
            }catch(NullPointerException ne){
                CatsClouderLogger.logConsole(ne);
            }catch(Exception e){
                CatsClouderLogger.logConsole(e);
            }finally{
                // Deleting in finally frees the parsed node even when handling the packet threw.
                Node.delete(packetRoot);
                // avoid deleting the same node again when the next packet fails to parse
                packetRoot = 0;
            }
        }
    }

}
