package com.valmeren.applicationconnector.catsclouder;

import java.util.Hashtable;

// a hashtable that keeps track of the timeouts for a particular key value

class TimeHashtable {
	/**
	 * Both tables share their keys; timeKeys holds the last put time for each key in keyValues.
	 */
	private Hashtable keyValues = new Hashtable();

	private Hashtable timeKeys = new Hashtable();

	private NodeInfoManager nodeInfoManager = null;

	public TimeHashtable(NodeInfoManager nodeInfoManager) {
		if (CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole("creating a new timehashtable");
		// The cleaner gets the same two tables, so expiry removes entries this class sees.
		Thread cleaner = new Timechecker(	keyValues, timeKeys, nodeInfoManager);
		this.nodeInfoManager = nodeInfoManager;
		cleaner.start();
	}

	/**
	 * Each put refreshes the key's timestamp, which keeps it from expiring.
	 */
	public void put(Object key, Object value) {
		// first put the key values
		keyValues.put(key, value);
		// then refresh or create the timestamp of the key
		if (timeKeys.containsKey(key)) {
			HelperTimer t = (HelperTimer) timeKeys.get(key);
			t.setInTime(System.currentTimeMillis());
		} else {
			HelperTimer timeIn = new HelperTimer(System.currentTimeMillis());
			timeKeys.put(key, timeIn);
			if (CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole("added an entry");
		}
	}

	public Object get(Object key) {
		return keyValues.get(key);
	}

	/**
	 * Keys must be Strings, since they are also used as process names when removing process info.
	 */
	public void remove(Object key) {
		keyValues.remove(key);
		timeKeys.remove(key);
		nodeInfoManager.removeProcessInfo((String) key);
	}

	public boolean containsKey(Object key) {
		return keyValues.containsKey(key);
	}

}
