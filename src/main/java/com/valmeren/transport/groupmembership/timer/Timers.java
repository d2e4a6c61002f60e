package com.valmeren.transport.groupmembership.timer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

/**
 * Timers is a class that implement a pool for timers.
 */
public class Timers {

	/**
	 * List of TimerEvents that this pool controls.
	 */
	private ArrayList timers = new ArrayList();

	/**
	 * Timeout timer that is to be used by all timers.
	 */
	private Timer timeout = new Timer(true);

	/**
	 * Methods creates a TimerEvent object. Is is up to the user to stop the
	 * timer, as it is up to the owner of the timer event to dispose TimerEvents
	 * objects properly.
	 * 
	 * @param timeoutMiliseconds
	 * @param state
	 *            - the state that is sent to the receiver in case the event
	 *            fires.
	 * @return TimerEvent - the timer event object created. The user should
	 *         dispose of the timer object properly in case of both a timeout
	 *         and a complete.
	 */
	public synchronized TimerEvent createTimerEvent(long timeoutMiliseconds,
			Object state) {
		// The list is set to null by shutdown, which is how a call after shutdown is detected.
		if (timers == null) {
			throw new RuntimeException("TimerEvent object being created after "
					+ "Timers.Shutdown() was called - programmer error");
		}

		// Every event shares the one daemon timer, which will not keep the JVM alive on its own.
		TimerEvent te = new TimerEvent(timeoutMiliseconds, state, timeout);
		// Events are never removed from this list, so it grows with every call until shutdown.
		timers.add(te);
		return te;
	}

	/**
	 * Method shuts down this pool, stopping all timers that are still
	 * running.
	 */
	public synchronized void shutdown() {
		Iterator iter = timers.iterator();
		TimerEvent te;
		while (iter.hasNext()) {
			te = (TimerEvent) iter.next();
			te.stop();
			// Clearing the timer reference makes any later restart on this event do nothing.
			te.timeout = null;
		}
		timers = null;
		// Cancelled last, after every task is stopped; a cancelled Timer cannot schedule again, so
		// the pool cannot be reused.
		timeout.cancel();
	}
}
