package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerInterComSocket;

/**
 * Listens on the cluster comm socket and keeps, as its peer, the sender whose ID hash lies closest
 * to its own, preferring a positive difference over a negative one.
 */
public class PeerMonitor extends Thread
{
	private ClusterManagerInterComSocket monitorSocket =new ClusterManagerInterComSocket(ClusterCommProperties.CLUSTER_COMM_ADDRESS);
	private  long currentPeerDiff=0;
	private  long tempPeerDiff;
	private TimeHashtable table = new TimeHashtable(this);
	int myIDHashCode=ClusterManagerProperties.CLUSTER_MANAGER_ID.hashCode();
	private byte[] data=null;
	private String shouldPrintXml = System.getProperty("debugxml");
	private  int updateTableFlag=-1;
	private String senderID=null;
	public PeerMonitor()
	{
		this.setName("PeerMonitor thread");
	}
	
	public void run()
	{
		while (true)	
		{
			try
			{
				
				//if my incoming hashcode diff with the current peer is bigger than.. the diff_with_me, 
				//then consider that peer dead.. our peer is now the new found peer.. so update the
				//peer_hashcode_diff with the diff_with_me
				//else if my incoming hashcode diff with the peer is less than what i have got earlier, then update with
				// the diff_with_me.
				//update the DIFF_WITH_PEER and the PEER is equal to the diff_with_me
				
			  updateTableFlag=-1;

			  
			  // Reread each pass because a timeout elsewhere resets the shared value to 0, which
			  // lets the next sender be adopted.
			  currentPeerDiff=ClusterManagerProperties.DIFF_WITH_PEER;
					
				
				data=monitorSocket.receive(); // the data carries the sender id
				senderID=new String(data);
				senderID=senderID.trim();
				
				if(shouldPrintXml !=null && shouldPrintXml.equals("true")&&CatsClouderLogger.ENABLED)
				{
					CatsClouderLogger.logConsole(senderID);
				}
				
				// Example: own hash 100, sender hash 70 gives 30; a later sender with hash 90
				// gives 10, which is closer and positive, so it replaces the peer.
				tempPeerDiff=(long)myIDHashCode-senderID.hashCode();
			//	this temppeerdiff is the peerdiff that we
				//are getting from the CM.. this carries the positive or the negative
				if(currentPeerDiff==0 && tempPeerDiff!=0)
				{
					currentPeerDiff=tempPeerDiff;
					updateTableFlag=1;
				}
				// A positive difference always wins over a negative one, whatever its size.
				if(currentPeerDiff<0 && tempPeerDiff>0)
				{
					currentPeerDiff=tempPeerDiff;
					updateTableFlag=1;
				}
				if(currentPeerDiff>0 && tempPeerDiff>0 && currentPeerDiff>tempPeerDiff)
				{
					currentPeerDiff=tempPeerDiff;
					updateTableFlag=1;
				}
				// With both negative, the value nearer zero wins, so -5 replaces -20.
				if(currentPeerDiff<0 && tempPeerDiff<0 && currentPeerDiff>tempPeerDiff)
				{
					currentPeerDiff=tempPeerDiff;
					updateTableFlag=1;
				}
				// A sender whose own hash equals ours gives 0 and is never adopted.
				if(tempPeerDiff==currentPeerDiff && tempPeerDiff!=0)
				{
					updateTableFlag=1;
					if(CatsClouderLogger.ENABLED)
					CatsClouderLogger.logConsole(" GOT A HEARTBEAT FROM OUR PEER");
				}
				
				if(updateTableFlag==1)
				{
					if(CatsClouderLogger.ENABLED)CatsClouderLogger.logConsole(tempPeerDiff+"tempPeerDiff");
					if(CatsClouderLogger.ENABLED)CatsClouderLogger.logConsole(currentPeerDiff+" currentPeerDiff ");
					if(CatsClouderLogger.ENABLED)CatsClouderLogger.logConsole(senderID);
					// Refreshing the "PEER" entry restarts its expiry clock; without heartbeats
					// the checker drops it.
					table.put("PEER",senderID);
					ClusterManagerProperties.PEER_CLUSTER_MANAGER_ID=senderID;
					ClusterManagerProperties.DIFF_WITH_PEER=currentPeerDiff;

				}
				// so finally i will have the peer id and the diff with peer.. and i take over his nodes in case he dies out....
				
			}
			catch(Exception e)
			{
				if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(e);
			}
		}
	} 
}
