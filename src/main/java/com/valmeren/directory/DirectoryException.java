package com.valmeren.directory;

import com.novell.ldap.LDAPException;

/**
 * Exception compatible with the LDAPException
 */
public class DirectoryException extends LDAPException {
	
	/**
	 * This field shadows the parent's state. toString returns only the message, and it is "LDAP
	 * Error" for the no-argument constructor.
	 */
	String message = "LDAP Error";
	int resultCode = 0;
	
	public DirectoryException () {
		super();
	}
	
	public DirectoryException (String message, int resultCode) {		
		super(message, resultCode, message);
		this.message = message;
		this.resultCode = resultCode;
	}
	/**
	 * This can be used to get the LDAPResultCode of this Exception
	 */
	public int getLDAPResultCode() {
		// Reads the code from the superclass, not from the resultCode field.
		return getResultCode ();		
	}
	
	/**
	 * To get the message
	 */
	public String toString() {
		return message;
	}

}
