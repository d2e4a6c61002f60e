package com.valmeren.transport;

import com.valmeren.exception.BusException;

/**
 *   Exception notifying the middleware that a specified URI is malformed.
 */
public class MalformedURIException extends BusException
{
    /**
     * Both constructors are package private, so only classes of this package can raise this
     * exception.
     */
    MalformedURIException()
    {
    }

    MalformedURIException(String message)
    {
        super(message);
    }
}
