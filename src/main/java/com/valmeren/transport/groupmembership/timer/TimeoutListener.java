package com.valmeren.transport.groupmembership.timer;

/**
 * TimeoutListener is an interface for classes who need to be provided with
 * notification that a timeout has expired.
 * 
 */
public interface TimeoutListener {
	/**
	 * Called on the shared timer thread of the owning pool, so a slow implementation delays every
	 * other event scheduled on that timer.
	 */
	public void timeout(Object state);
}
