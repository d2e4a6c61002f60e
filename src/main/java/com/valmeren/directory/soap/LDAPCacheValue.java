/*
 * Holds the entry array of one cached search result.
 */
package com.valmeren.directory.soap;

import com.valmeren.util.cache.CacheValue;
import com.novell.ldap.LDAPEntry;

class LDAPCacheValue extends CacheValue
{	
	private LDAPEntry results[] = null;

    LDAPCacheValue(LDAPEntry[] results)
    {
        this.results = results;
    }
	public LDAPEntry[] getLDAPResults(){
		return this.results;
	}
	public String toString(){
		return super.toString();
	}
	/**
	 * Size is the entry count, so 5 entries give 5.
	 */
	protected long getSizeInternal() {
        return this.results.length;
	}

}
