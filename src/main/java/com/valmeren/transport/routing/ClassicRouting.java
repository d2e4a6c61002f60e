package com.valmeren.transport.routing;

import com.valmeren.exception.BusException;
import com.valmeren.transport.Middleware;

/**
 * ClassicRouting does little more than routing each incoming SOAPProcessor, to itself
 *
 */
public class ClassicRouting implements IRouting {

	/**
	 * Creates a new instance of class ClassicRouting
	 */
	public ClassicRouting(Middleware middleware) {

	}

	/* (non-Javadoc)
	 * @see com.valmeren.transport.routing.IRouting#getAvailableRoutings(java.lang.String)
	 */
	public String[] getAvailableRoutings(String target) throws BusException {
		// Always gives exactly one route, the target itself, with no lookup.
		return new String[] {target};
	}

}
