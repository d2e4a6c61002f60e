package com.valmeren.transport;

import com.valmeren.exception.BusException;

/**
 * This exception indicates that the provider is not handling the transport.
 */
public class NotHandledException extends BusException
{
    /**
     * Empty constructor, calls super().
     */
    public NotHandledException()
    {
        super();
    }

    /**
     * @param sMsg for the exception
     */
    public NotHandledException(String sMsg)
    {
        super(sMsg);
    }
}
