package com.valmeren.directory;

/**
 * Callbacks run on the thread that triggers the removal, which can be the LDAP Cache Updater
 * thread.
 */
public interface CacheListener {
	/**
	 * Notify that the entire cache has been removed.
	 */
	public abstract void onRemoveAll();
	/**
	 * Notify that a specific object was to be removed from the cache.
	 */
	public abstract void onRemove(String dn);
	/**
	 * Notify that a search result specified by the parameters is to be removed from the cache.
	 */
	public abstract void onRemoveSearch(String dn, int scope, String filter, String[] attributes, boolean returnValues);
}
