/*
 * Holds one object class's name, superior class, and required and optional attribute names. Every
 * getter except the name returns null until its setter runs.
 */
package com.valmeren.tools.admin.ldap;

import java.util.Enumeration;

public class LDAPObjectClass 
{
	private String objectClass;
	private Enumeration optionalAttrNames;
	private Enumeration requiredlAttrNames;
	private String superior;
	
	LDAPObjectClass(String objectClass) 
	{
		this.objectClass = objectClass;
	}
	
	public void setOptionalAttributeNames(Enumeration optionalAttrNames) 
	{
		this.optionalAttrNames = optionalAttrNames;
	}
	
	/**
	 * Returns the stored Enumeration itself, so after one caller walks it, later calls get an
	 * exhausted one.
	 */
	public Enumeration getOptionalAttributeNames() 
	{
		if(optionalAttrNames != null)
			return optionalAttrNames;
		return null;
	}
	
	public void setRequiredAttributeNames(Enumeration requiredlAttrNames) 
	{
		this.requiredlAttrNames = requiredlAttrNames;
	}
	
	public Enumeration getRequiredAttributeNames() 
	{
		if(requiredlAttrNames != null)
			return requiredlAttrNames;
		return null;
	}

	public void setSuperior(String superior) 
	{
		this.superior = superior;
	}
	
	public String getSuperior() 
	{
		if(superior != null)
			return superior;
		return null;
	}
	
	public String getObjectClassName() 
	{
		if(objectClass != null)
			return objectClass;
		return null;
	}
}
