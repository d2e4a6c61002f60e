/*
 * Lets one thread block until another hands it a value under a shared key. The constructor
 * registers the waiter in a static table, notify removes it and wakes it, and suspend waits for
 * the value; because registration comes first, a value delivered early is returned at once.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.exception.TimeoutException;

import java.util.Dictionary;
import java.util.Hashtable;

public class Waiter {
	private static Dictionary waiters = new Hashtable();
	private Object key;
	private Object value;

	static boolean notify(Object key, Object value) {
		if (key == null) {
			return false;
		}
		Waiter waiter = (Waiter) waiters.remove(key);
		if (waiter != null) {
			waiter.wakeUp(value);
			return true;
		}
		return false;
	}

	public Waiter(Object key) {
		this.key = key;
		waiters.put(key, this);
	}

	private synchronized void wakeUp(Object value) {
		this.value = value;
		this.notifyAll();
	}

	public synchronized Object suspend(long timeout) throws TimeoutException {
		if (value != null)
			return value;
		try {
			do {
				if (timeout > 0) {
					wait(timeout);
					if (value == null) {
						synchronized (waiters) {
							if (waiters.get(key) == this) {
								waiters.remove(key);
							}
						}
						throw new TimeoutException("Timer expired");
					}
				} else {
					wait();
				}
			} while (value == null);
			return value;
		} catch (InterruptedException ie) {
			// An interrupt returns whatever value is set, possibly null.
			return value;
		}
	}
}
