package com.valmeren.transport.groupmembership.timer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TimerEvent is a class that will send an event to all registered delegates
 * after the timeout has occurred. The class is not intended for intensive event
 * scheduling.
 */
public class TimerEvent {
	/**
	 * Timer used for scheduling; set to null once the event has become
	 * invalid.
	 */
	protected Timer timeout = null;

	/**
	 * Delay in milliseconds for the timer event.
	 */
	protected long timeoutMiliseconds;

	/**
	 * State to send along with the callback.
	 */
	private Object state = null;

	/**
	 * Pointer tho the task to execute on timeout.
	 */
	private TimerTask currentTask = null;

	/**
	 * Internal list of delegates to broadcast timeout events to.
	 */
	private ArrayList listeners = new ArrayList();

	/**
	 * Constructor for the TimerEvent class. An instance of this class will
	 * broadcast a timeout event to all registered delegates after the specified
	 * time has promoted.
	 * 
	 * @param timeout
	 *            the delay in milliseconds before the timer fires.
	 * @param state
	 *            the object to send to all delegates in case the timer fires.
	 * @param timeoutTimer
	 *            the timer used to schedule the event.
	 */
	TimerEvent(long timeout, Object state, Timer timeoutTimer) {
		// The delay is stored before reset so that a later restart() without arguments has a value
		// to schedule with.
		this.timeoutMiliseconds = timeout;
		this.timeout = timeoutTimer;
		// Only records the state and clears any task; the event is not scheduled until restart is
		// called.
		reset(state);
	}

	/**
	 * Method that allows any class to register for the event.
	 * 
	 * @param listener
	 *            TimeoutListener
	 */
	public void addListener(TimeoutListener listener) {
		// Not synchronized and duplicates are kept, so a listener added twice is called twice per
		// timeout.
		listeners.add(listener);
	}

	/**
	 * Method to get at the time-out time for this timer.
	 * 
	 * @return Timeout value for this timer in milliseconds.
	 */
	public long getTimeoutMiliseconds() {
		return timeoutMiliseconds;
	}

	/**
	 * Method used to restart the timer with the new timeout value. If the timer
	 * was already started it will be stopped and started again.
	 * 
	 * @param newTimeout
	 *            Timeout in milliseconds.
	 */
	public void restart(long newTimeout) {
		timeoutMiliseconds = newTimeout;
		// The new delay is written outside the lock, so a concurrent restart may schedule with
		// either value.
		restart();
	}

	/**
	 * Method used to restart the timer. If the timer was already started it
	 * will be stopped and started again.
	 */
	public synchronized void restart() {
		// A TimerTask can be scheduled only once, so the old task is cancelled and a fresh one is
		// created on every restart.
		stop();
		// After the pool shuts down this field is null and restart becomes a no-op instead of
		// scheduling on a cancelled timer.
		if (timeout != null) {
			currentTask = new TimerEventTask();
			timeout.schedule(currentTask, timeoutMiliseconds);
		}
	}

	/**
	 * Method used to stop the timer.
	 */
	public synchronized void stop() {
		if (currentTask != null) {
			// Cancelling does not interrupt a run already in progress, so listeners may still be
			// called once after stop returns.
			currentTask.cancel();
			currentTask = null;
		}
	}

	/**
	 * Method used to stop the timer and set the state for this timer event.
	 * 
	 * @param state
	 */
	public void reset(Object state) {
		stop();
		this.state = state;
	}

	/**
	 * TimerEventTask extends TimerTask and is used to execute the timer
	 * functionality. It uses the outer TimerEvent to access the listeners and
	 * notifies each of them with the state.
	 */
	private class TimerEventTask extends TimerTask {
		public void run() {
			for (int i = 0; i < listeners.size(); i++) {
				TimeoutListener tl = (TimeoutListener) listeners.get(i);
				// Reads the state current at fire time, so a reset between scheduling and firing
				// changes what listeners receive.
				tl.timeout(state);
			}
		}
	}
}
