package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.heartbeat.CMDead;
import com.valmeren.applicationconnector.catsclouder.heartbeat.ClusterMember;
import com.valmeren.applicationconnector.catsclouder.heartbeat.IAmAlive;
import com.valmeren.applicationconnector.catsclouder.heartbeat.IRequestCMInfo;
import com.valmeren.applicationconnector.catsclouder.heartbeat.RequestCMInfoProcessor;
import com.valmeren.util.system.Native;

import java.net.InetAddress;

/**
 * Mutable static settings. The connector's open() overwrites most of them from configuration.
 */
public class ClusterManagerProperties
{	
	/*Priority of the Cluster Manager.*/ 
	public static int CLUSTER_MANAGER_PRIORITY=1;
	
	/*The ClusterName*/
	public static String CLUSTER_MANAGER_CLUSTER_NAME="TestCluster";	
	
	/*The CatsClouder IP.*/ 
	public static String CLUSTER_MANAGER_IP=null;
	/*The CatsClouder ID.*/
	public static String CLUSTER_MANAGER_ID=null;
	/*The Cluster Manager Service Port.*/
	public static int CLUSTER_MANAGER_SERVICE_PORT=33333;
	/*The default algorithm used by the ClusterManager*/
	public static String CLUSTER_MANAGER_ALGORITHM="com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm.RoundRobinLoadBalancingAlgorithm";
	/*The Peer ID of the CATSClouder*/
	public static String PEER_CLUSTER_MANAGER_ID=null;
	/*The difference between the ID on which the CatsClouder started and the ID of the recently received one.*/
	public static long DIFF_WITH_PEER=0;
	
	public static String FAILOVERPRIORITIES=null;
	
	public static String SWITCHNOTIFIER=null;
	
	
	static{
		
		try{
			
			CLUSTER_MANAGER_IP = InetAddress.getLocalHost().getHostAddress();
			// A new GUID is generated per JVM, so the ID changes on each restart.
			CLUSTER_MANAGER_ID = Native.createGuid();
			//register for the messages.
			
			new IAmAlive().register();
			new IRequestCMInfo().register();
			new CMDead().register();		
			new RequestCMInfoProcessor().register();		
			new ClusterMember().register();
		}
		catch(Exception e)
		{
			CatsClouderLogger.logConsole(e);
		}
	}
}
