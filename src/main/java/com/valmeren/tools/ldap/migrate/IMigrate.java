package com.valmeren.tools.ldap.migrate;

import com.novell.ldap.LDAPEntry;

/**
 * LDAP Entry will be passed to this interface and will be doing migration 
 * activities on this entry.
 *
 */
public interface IMigrate{
    /**
     * Returns the migrated entry; the returned entry may be a new object, not the one passed in.
     */
    public LDAPEntry doMigration(LDAPEntry entry);	
}
