package com.valmeren.connector.dom;

import com.valmeren.exception.BusRuntimeException;

/**
 * Exception which is thrown when a request has been canceled.
 */
public class CancelRequestException extends BusRuntimeException 
{
    /**
     * Thrown from a synchronous wait when a cancel arrives before the reply.
     */
    public CancelRequestException(String msg)
    {
        super(msg);
    }
}
