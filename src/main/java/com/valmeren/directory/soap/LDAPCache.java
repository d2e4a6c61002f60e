/*
 * Runs LDAP searches through the inherited cache and keeps the connection it was built with, which
 * getLDAPConnection returns.
 */
package com.valmeren.directory.soap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPSearchConstraints;

public class LDAPCache extends Cache
{
	protected LDAPConnection connection;

	public LDAPCache(LDAPConnection connection){
		super(connection);
		this.connection = connection;
	}
	LDAPEntry[] search(String dn, int scope, String filter,String attributes[],boolean typesOnly) throws DirectoryException{
		// Passes the cache's own constraints field, whose maximum result count becomes part of the
		// key.
		return search( dn,scope,filter,attributes,typesOnly,this.constraints);
	}

	/**
	 * Counts the lookup when a counter is set, then builds a key whose equality uses only dn,
	 * scope and filter, so searches that differ only in attributes share one cached result.
	 */
	LDAPEntry[] search(String dn, int scope, String filter, String attributes[], boolean typesOnly, LDAPSearchConstraints constraints) throws DirectoryException
	{
		if(m_lookupCounter != null)
		{
			m_lookupCounter.addEvent();
		}

		LDAPCacheKey lcr = new LDAPCacheKey(dn, scope, filter, attributes, typesOnly, 2, constraints.getMaxResults());
		LDAPEntry results[] = cacheSearch.getLDAPResults(lcr);

		// Starts the updater on the first search that finds cacheupdate false.
		if(!cacheupdate)
		{
			startCacheUpdater();
		}
		return results;
	}
	LDAPConnection getLDAPConnection(){
		return this.connection;
	}
}
