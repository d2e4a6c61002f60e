/*
 * Pairs a name and value with sub-values keyed by subname; an unset subname gives null, and a null
 * key or value throws.
 */
package com.valmeren.tools.admin.ldap;

import java.util.Hashtable;

class LDAPAttributeItem 
{
	String name, value;
	Hashtable hashTable = new Hashtable();

	LDAPAttributeItem(String name, String value)	
	{
		this.name = name;
		this.value = value;
	}
	
	String getValue(String subname) 
	{
		return (String)hashTable.get(subname);
	}
	
	void setValue(String subname,String value) 
	{
		hashTable.put(subname,value);
	}
}
