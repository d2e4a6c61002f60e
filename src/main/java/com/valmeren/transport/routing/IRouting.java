package com.valmeren.transport.routing;

import com.valmeren.exception.BusException;

/**
 *
 * Interface that defines the methods that need to be implemented,
 * in order to be a Routing plugin to the Middleware.
 *
 */
public interface IRouting {
    /**
     * Returns the targets to try for one message; an empty result or a BusException means none can
     * be used.
     */
    public String[] getAvailableRoutings(String target) throws BusException;
}
