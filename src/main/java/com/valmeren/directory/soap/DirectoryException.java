/*
 * Wraps directory errors as an LDAP exception carrying a message and a numeric result code; the
 * constructors hand the message to the parent twice, and the accessors forward to the parent's
 * stored result code and its text.
 */
package com.valmeren.directory.soap;

import com.novell.ldap.LDAPException;

public class DirectoryException extends LDAPException
{

    public static final int LDAP_Conenctor_CommunicationFailure = 40;
    public static final int LDAP_Conenctor_Timeout = 41;
    public static final int Server_Implementation_Failure = 42;

    public DirectoryException(String message, int errorCode)
    {
        // The same text serves as both the exception message and the server error message.
        super(message, errorCode, message);
    }

    public DirectoryException(String message, int errorCode, Throwable exception)
    {
        super(message, errorCode, message, exception);
    }

    public synchronized Throwable initCause(Throwable exception)
    {
        return super.initCause(exception);
    }

    public int getLDAPResultCode()
    {
        return getResultCode();
    }

    /**
     * The text comes from the parent's lookup for the stored result code.
     */
    public String errorCodeToString()
    {
        return resultCodeToString();
    }

}
