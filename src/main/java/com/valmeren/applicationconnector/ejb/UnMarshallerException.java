package com.valmeren.applicationconnector.ejb;

/**
 * Exception class for Unmarshalling error 
 */
public class UnMarshallerException extends Exception 
{
    /**
     * Default Contructor
     */
	public UnMarshallerException() {
    }
    /**
     * Argument Constructor
     * @param msg - string value of exception message
     */
    public UnMarshallerException(String msg)  
    {
        // Only the message text is kept; the wrapped exception is not attached as a cause.
        super(msg);
    }
}
