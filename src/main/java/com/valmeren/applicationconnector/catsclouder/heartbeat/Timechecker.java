/*
 * Background thread that expires entries in the key and timestamp tables it shares with
 * TimeHashtable. Every 10 seconds it walks the keys. It drops any entry whose HelperTimer time is
 * more than 14 seconds old from both tables, calls PeerDeathInformer and zeroes DIFF_WITH_PEER.
 */
package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;

import java.util.Enumeration;
import java.util.Hashtable;

class Timechecker extends Thread 
{
	private Hashtable keyValues=null;
	private Hashtable timeKeys=null;
	private PeerMonitor monitor = null;
	private static final int SLEEP_TIME=10000;
	private static final int EXPIRY_INTERVAL=14000;
	public Timechecker(Hashtable keyValues,Hashtable timeKeys, PeerMonitor monitor)
	{
		this.setName("Heartbeat Timechecker thread");
		this.keyValues=keyValues;
		this.timeKeys=timeKeys;
		this.monitor=monitor;
		
	}
	public void run()
	{
		while(true)
		{
			try
			{
				Thread.currentThread().sleep(SLEEP_TIME);//check for expired time on every 10 seconds
				Enumeration keys = keyValues.keys();
				while(keys.hasMoreElements())
				{
					Object current = keys.nextElement();
					HelperTimer timeThisWasIn = (HelperTimer)timeKeys.get(current);
					long lastUpdatedTime = timeThisWasIn.getInTime();
						
					long currentTime = System.currentTimeMillis();
					// Worked example: an entry last updated 12000 ms before a check is kept, since
					// 12000 is not over 14000, and is removed on the next check, when it is about
					// 22000 ms old.
					if(currentTime-lastUpdatedTime > EXPIRY_INTERVAL )
					{
						keyValues.remove(current);
						timeKeys.remove(current);
						CatsClouderLogger.logConsole("REMOVED AN CLUSTER MANAGER ENTRY FROM THE HASH. IT EXPIRED OUT..."+(String)current);
						PeerDeathInformer.inform();
						// With the diff at zero, PeerMonitor takes the next nonzero sender as its
						// new peer.
						ClusterManagerProperties.DIFF_WITH_PEER=0; // so that i get the new peer and the value of the diff_with_peer.
				    }
				}
			}
			catch(Exception e)
			{
				// Any exception is logged and the loop goes back to sleep, so checking goes on.
				CatsClouderLogger.logConsole(e);
			}
		}
	}


}
