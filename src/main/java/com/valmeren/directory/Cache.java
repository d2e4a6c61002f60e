package com.valmeren.directory;

import com.valmeren.util.logger.CordysLogger;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;

/**
 * This class is a cache for the search operation on
 * <b>LDAP server</b>. <br>
 *  */
public class Cache {

	/*
	 * Maps each SearchKey (search base, scope, filter, attributes and values flag) to the
	 * array of LDAPEntry objects found by that search
	 */
	private Dictionary searchBase = new Hashtable ();

	/**
	 * Vector that contains all the registered CacheListener objects.
	 */
	private Vector cacheListeners = new Vector ();
	/**
	 * The proxy supplies the live LDAP connection used on cache misses.
	 */
	private Proxy proxy;
	private CacheUpdater cacheUpdater;
	private int totalOperations;
	private int numHits;
	private int numMisses;
	private int numFlushes;
	
	static CordysLogger directoryLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

	/**
	 * Creating a cache starts a background thread that removes entries on update events.
	 */
	Cache(Proxy proxy) 
	{
		this.proxy = proxy;
		// Start the cache updater listener
		Thread cacheUpdaterThread = new Thread (new CacheUpdater (this, proxy), "LDAP Cache Updater");
		cacheUpdaterThread.start ();
	}

	/**
	 * This will register the cache listener so that these events can be forwarded to registered objects. 
	 */
	public void registerCacheListener(CacheListener cl)
	{
		cacheListeners.addElement (cl);
	}
	
	/**
	 * This will remove the registered cache listener from the list so it no longer receives events from the
	 * Cache. This call will be ignored when the listener is not a registered listener.
	 */
	public void removeCacheListener(CacheListener cl)
	{
		// Remove all instances of the listener (any with equals) from the vector
		while (cacheListeners.removeElement (cl)) ;
	}		
	
	
	/**
	 * This is the value that indicates the total number of operations.
	 * */
	public int getTotalOperations() {
		return totalOperations;
	}
	/**
	 * This is the value that indicates the total number of hits.
	 * */
	public int getNumHits() {
		return numHits;
	}

	/**
	 * This is the value that indicates the total number of  Missess.
	 * */
	public int getNumMisses() {
		return numMisses;
	}
	/**
	 * This is the value that indicates the total number of Flushes.
	 * */
	public int getNumFlushes() {
		return numFlushes;
	}

	/**
	 * This is the value that indicates the total number of entries in the cache.
	 * */
	public int getSize() {
		return searchBase.size ();
	}

	/**
	 * Checks if the cache contains the given parameters and if the parameters are not available then performs LDAP search on the Server and
	 * returns the result from the directory.
	 * 
	 * @param dn
	 * @param scope
	 * @param filter
	 * @param attrs 
	 * @param values 
	 * @return LDAPEntry[]
	 */
	LDAPEntry[] search(String dn, int scope, String filter, String [] attrs, boolean values) throws LDAPException {

		totalOperations++;
		LDAPEntry[] results;
		
		// Find the LDAP search results in the Cache
		SearchKey key = new SearchKey (dn, scope, filter, attrs, values);
		results = (LDAPEntry[]) searchBase.get (key);		

		// Cache is a miss, so execute the search on the LDAP server and cache it
		if (results==null)
		{
			numMisses++;
			Vector vResults = new Vector ();
			// The whole result set is read now and stored as an array, so repeated hits return the
			// same array instance.
			LDAPSearchResults searchResults = proxy.getConnection ().search (dn, scope, filter, attrs, values);
			
			// Store the vector in the array. Wrap the search into a try-catch, and skip the entry in case of error.
			while (searchResults.hasMoreElements ()) {
				try {
					LDAPEntry ldapEntry = searchResults.next ();
					vResults.addElement (ldapEntry);
				} catch (LDAPException le) {
					// Entries that fail to read are skipped, so a cached result can be partial and
					// stays cached until it is removed.
					if (directoryLogger.isWarningEnabled())
					directoryLogger.warn("Ignored ldap search exception");
				}
			}
			results = new LDAPEntry [vResults.size ()];
			vResults.copyInto (results);		
			
			// Store the results in the cache
			searchBase.put (key, results);
		}
		else
		{
			numHits++;
		}
		
		return results;
	}

	/**
	 * Read the specified LDAP entry.
	 * 
	 * @throws LDAPException
	 */
	LDAPEntry read(String dn) throws LDAPException {
		
		// Always do a base search. 
		LDAPEntry[] foundEntries = search(dn, LDAPv2.SCOPE_BASE, "objectclass=*", null, false); 
				
		// Throw an exception if the result is not what we intended.
		if (foundEntries.length==0)
			throw new LDAPException (new StringBuffer().append("The object ").append (dn).append (" does not exist").toString(), LDAPException.NO_SUCH_OBJECT);
		
		return foundEntries[0];
	}

	/**
	 * To remove  all the elements from the Cache.
	 */
	public void clear() {
		
		if(directoryLogger.isInfoEnabled())
			directoryLogger.info( new StringBuffer().append("The LDAP server's cache is being cleared. ").append(searchBase.size() ).append(" entries are being removed.").toString());

		// Flush all contents 
		searchBase = new Hashtable ();
		// Clearing also resets the statistics, so the counters count only since the last clear.
		totalOperations = 0;
		numHits = 0;
		numMisses = 0;
		numFlushes = 0;
	
		// Notify all objects that the entire cache has been cleared.
		for (int i=cacheListeners.size ()-1; i>=0; --i)
			((CacheListener)cacheListeners.elementAt (i)).onRemoveAll();
	}

	/**
	 * Remove the specific search key from the Cache.
	 * @param dn
	 * @param scope
	 * @param filter
	 * @param attrs
	 * @param values
	 */
	public void removeSearch(String dn, int scope, String filter, String [] attrs, boolean values) 
	{
		// Remove the key from the Cache
		remove (new SearchKey (dn, scope, filter, attrs, values));
	}

	/**
	 * Remove all the associated searches for the element.
	 * 
	 * @param changedObjectDNString The dn of the element to be removed.
	 */
	public void remove(String changedObjectDNString)
	{
		DN dnOfChangedObject = DN.getDN (changedObjectDNString);

		// For all search keys, remove the search if it would contain the changed element.
		for (Enumeration keys = searchBase.keys ();
				keys.hasMoreElements ();)
		{
			SearchKey key = (SearchKey) keys.nextElement ();
			DN searchDN = DN.getDN (key.dn);
			switch (key.scope)
			{
				case LDAPv2.SCOPE_BASE:
						// The changed object is the base object. 
						// If the search root is the same as the changed object, then flush the search
						if (searchDN.equals (dnOfChangedObject))
							remove (key);
						break;

				case LDAPv2.SCOPE_ONE:
						// The search scope is within one level. 
						// The search would only contain the changed DN if the search root is the same as the
						// parent of the changed DN.
						if (searchDN.equals (dnOfChangedObject.getParent ()))
							remove (key);
						break;

				case LDAPv2.SCOPE_SUB:
						// If changed object's Dn is anywhere inside the search scope, then it would have to be cleared.
						// The search has to be removed if and only if the search base is an ancestor of the changed DN.
						if (searchDN.isAncestorOf (dnOfChangedObject))
							remove (key);
						break;
			}
		}
		
		// Notify all objects that an element of the cache has been cleared.
		for (int i=cacheListeners.size ()-1; i>=0; --i)
			((CacheListener)cacheListeners.elementAt (i)).onRemove(changedObjectDNString);
	}

	/**
	 * Internally remove the specified search key.<br>
	 * @param key
	 */
	private Object remove(SearchKey key) {
		
		Object objectToFlush = searchBase.remove (key);
		if (objectToFlush!=null)
		{
			// Counted only when a key was actually present.
			numFlushes ++;
			
			if(directoryLogger.isInfoEnabled())
			directoryLogger.info( new StringBuffer().append("The '").append(key ).append("' search key is being removed from the LDAP server.").toString());
			
			// Notify all objects that an element of the cache has been cleared.
			for (int i=cacheListeners.size ()-1; i>=0; --i)
				((CacheListener)cacheListeners.elementAt (i)).onRemoveSearch(key.dn, key.scope, key.filter, key.attributes, key.returnValues);
			
		}

		return objectToFlush;
	}

  /* A class stores DirectoryName , scope and filter*/

	private class SearchKey {
		private String dn;
		private int scope;
		private String filter;
		private String [] attributes;
		private boolean returnValues;

		/**
		 * The attributes array is stored by reference, and listeners later receive that same
		 * array.
		 */
		private SearchKey(String dn, int scope, String filter, String [] attributes, boolean returnValues) {
			this.dn = dn;
			this.scope = scope;
			this.filter = filter;
			this.attributes = attributes;
			this.returnValues = returnValues;
		}

		/**
		 * This method checks equality of two objects
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			if (obj == null)
				return false;

			if (!(obj instanceof SearchKey))
				return false;

			SearchKey other = (SearchKey) obj;
			return this.dn.equals (other.dn) && this.scope == other.scope && this.filter.equals (other.filter)
					&& this.returnValues == other.returnValues && Arrays.equals (this.attributes, other.attributes);
		}

		
		/**
		 * Returns a hashcode for the object.
		 */
		public int hashCode ()
		{
			// Scope is left out of the hash but checked in equals, so keys that differ only in
			// scope collide but stay distinct.
			return filter.hashCode () + dn.hashCode ();
		}

		/**
		 * This method returns a string representation of object
		 */
		public String toString() {
			return new StringBuffer().append("SearchRoot: ").append(dn ).append(", scope: ").append(scope ).append(", filter: ").append(filter ).toString();
		}

	}
	
}
