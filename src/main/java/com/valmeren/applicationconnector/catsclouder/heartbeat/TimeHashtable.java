package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;

import java.util.Hashtable;

/**
 * Keeps values together with the time each key was last put, and a background thread expires stale
 * keys.
 */
class TimeHashtable
{
	//this hashtable only stores the cluster manager entries...
	private Hashtable keyValues = new Hashtable();
	private Hashtable timeKeys = new Hashtable();
	private PeerMonitor monitor = null;
	public TimeHashtable(PeerMonitor monitor)
	{
		this.monitor=monitor;
		CatsClouderLogger.logConsole("creating a new timehashtable for intercom monitoring");
		//spawn a new thread to check the time for the key values
		Thread cleaner = new Timechecker(keyValues,timeKeys,monitor);
		cleaner.start();
	}
			
	public  void put(Object key,Object value)
	{
		keyValues.put(key,value);
		// A repeated put keeps the existing timer and only moves its time forward.
		if(timeKeys.containsKey(key))
		{
			HelperTimer t = (HelperTimer)timeKeys.get(key);
			t.setInTime(System.currentTimeMillis());
		}
		else
		{
			HelperTimer timeIn = new HelperTimer(System.currentTimeMillis());
			timeKeys.put(key,timeIn);
			CatsClouderLogger.logConsole("added an entry");
		}
		
	}
	
		
	public  Object get(Object key)
	{
		return keyValues.get(key);
	}
	
	/**
	 * Removing a key also reports a peer death and resets the peer difference, whichever key it
	 * was.
	 */
	public void remove(Object key)
	{
		keyValues.remove(key);
		timeKeys.remove(key);
		PeerDeathInformer.inform();
		ClusterManagerProperties.DIFF_WITH_PEER=0; // so that i get the new peer and the value of the diff_with_peer.
	}
		
	public boolean containsKey(Object key)
	{
		return keyValues.containsKey(key);
	}
	
}
