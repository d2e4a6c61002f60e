/*
 * Checked exception for rejected credentials; the wrapping constructor keeps only the wrapped
 * exception's string form as its message, not as a cause.
 */
package com.valmeren.exception;

public class CredentialsFailedException extends Exception
{

    public CredentialsFailedException()
    {
        super();
    }

    public CredentialsFailedException(String s)
    {
        super(s);
    }

    public CredentialsFailedException(Exception e)
    {
        super(e + "");
    }

}
