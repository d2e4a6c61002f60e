package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerCommandSocket;
import com.valmeren.applicationconnector.catsclouder.heartbeat.HeartbeatBuilder;
import com.valmeren.applicationconnector.catsclouder.heartbeat.IRequestCMInfo;

/**
 * This class is responsible for finding the local cluster managers
 * it sends the ping to the managers
 * which will in turn reply with a I_am_alive packets that will be heard by the AS
 * <P>
 *
 */
public class ClusterManagerPinger{
    private static ClusterManagerCommandSocket cmcs = null; 

    public ClusterManagerPinger(){
    }

    /**
     * Synchronized on the class, so concurrent callers send their requests one at a time. Each
     * call opens a new command socket.
     */
    public static synchronized void sendPingPacket(){
        ClusterManagerCommandSocket cmcs = new ClusterManagerCommandSocket(ClusterCommProperties.CLUSTER_MANAGERS_COMMON_COMM_ADDRESS);
        IRequestCMInfo cmInfoRequester = new IRequestCMInfo();
        // The requester is registered before the request is sent, so it is already in place when
        // replies come back.
        cmInfoRequester.register();
        cmcs.sendData(HeartbeatBuilder.getHandler("I_REQUEST_CM_INFO").buildHeartbeatPacket());
        CatsClouderLogger.logConsole(" SENT A REQUEST FOR THE CMs INFO ");

    }
}
