package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;

import java.util.Enumeration;

/**
 * Represents an LDAP schema as retrieved from the LDAP server. 
 */

public abstract class Schema
{
   /**
    * Fetch a schema from the LDAP server
    * 
    * @param ldapConnection the connection to the LDAP server
    */
   public abstract void fetchSchema (LDAPConnection ldapConnection);
   
   /**
    * Get an object class from the schema by its name.
    * 
    * @param name the name of the object class
    * @return the object class, or <code>null</code> if it cannot be found
    */
   public abstract LDAPObjectClass getObjectClass(String name);
   
   /**
    * @return an enumeration for all object class names
    */
   
   public abstract Enumeration getObjectClassNames();
}
