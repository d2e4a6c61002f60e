/*
 * Expires entries from the two tables that TimeHashtable shares with it. Every five seconds it
 * walks the keys of the value table and reads each key's HelperTimer from the time table. A key
 * whose timer is older than EXPIRY_INTERVAL is removed from both tables and from the
 * NodeInfoManager. TimeHashtable.put resets a key's timer, which keeps the entry alive.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.util.system.EIBProperties;

import java.util.Enumeration;
import java.util.Hashtable;

class Timechecker extends Thread {
	private NodeInfoManager nodeInfoManager = null;

	private Hashtable keyValues = null;

	private Hashtable timeKeys = null;

	private final static int SLEEP_TIME = 5000; //5 seconds

	private static int EXPIRY_INTERVAL = 0;

	static {
		try {
			EXPIRY_INTERVAL = Integer.parseInt(EIBProperties.getProperty("wcp.clustermanager.failover.switch.interval"));
		}
		// default when the property is missing or invalid
		catch (Exception e) {
			EXPIRY_INTERVAL = 10000;
		}
	}

	public Timechecker(Hashtable keyValues, Hashtable timeKeys, NodeInfoManager nodeInfoManager) {
		this.setName("Timechecker thread");
		this.keyValues = keyValues;
		this.timeKeys = timeKeys;
		this.nodeInfoManager = nodeInfoManager;
	}

	public void run() {
		while (true) {
			try {
				//sleep and then start checking 
				Thread.sleep(SLEEP_TIME);
				//enumerate through the hashtable and then do the remove
				Enumeration keys = keyValues.keys();
				while (keys.hasMoreElements()) {
					Object current = keys.nextElement();
					HelperTimer timeThisWasIn = (HelperTimer) timeKeys.get(current);
					long lastUpdatedTime = timeThisWasIn.getInTime();
					long currentTime = System.currentTimeMillis();
					// The test is strictly greater-than, so with 10000 a gap of exactly 10000 ms
					// is kept. Because the check runs every 5000 ms, an entry can outlive the
					// interval by up to one sleep.
					if (currentTime - lastUpdatedTime > EXPIRY_INTERVAL) {
						//remove the objects
						keyValues.remove(current);
						timeKeys.remove(current);
						nodeInfoManager.removeProcessInfo((String)current);
						if (CatsClouderLogger.ENABLED)
							CatsClouderLogger.logConsole("REMOVED AN ENTRY FROM THE HASH. IT EXPIRED OUT..." + (String) current);
					}
				}
			} catch (Exception e) {
				if (CatsClouderLogger.ENABLED)
					CatsClouderLogger.logConsole(e);
			}
		}
	}
}
