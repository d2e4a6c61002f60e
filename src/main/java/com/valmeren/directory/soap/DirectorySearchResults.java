/*
 * Wraps an Enumeration of search results and exposes it as raw objects or as LDAPEntry values;
 * setEnumeration must be called before any other method.
 */
package com.valmeren.directory.soap;

import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;

public class DirectorySearchResults{
	Enumeration enums;
	DirectorySearchResults(){
		
	}
	void setEnumeration(Enumeration enums){
		this.enums = enums;
	}
	/**
	 * Counts by draining the shared enumeration, so afterwards hasMoreElements is false and next
	 * or nextElement find nothing left.
	 */
	public int getCount(){
		int count = 0;
		while(this.enums.hasMoreElements()){
			this.enums.nextElement();
			count++;
		}
		
		return count;
	}
	public boolean hasMoreElements(){
		return this.enums.hasMoreElements();
	}
	public boolean hasMore(){
		return this.enums.hasMoreElements();
	}
	public Object nextElement(){
		return this.enums.nextElement();
	}


	public LDAPEntry next() throws DirectoryException{
		Object object = this.enums.nextElement();
		if(object instanceof LDAPEntry)
			return ((LDAPEntry)object);
		else
			throw new DirectoryException( "Not a Valid LDAPEntry Object", 0x50);
	}
}
