package com.valmeren.transport.groupmembership.util;

/**
 * ManualResetEvent implementation.
 * 
 * Manually set the boolean to signal an event. 
 * You can reset back using a new instance.
 * The sync call awakens all blocked waiters.
 */
public class ManualResetEvent {
	
	// Synchronization object
	private boolean started = false;
	/**
	 * The flag is read outside this lock, so set() must store it before notifying to wake waiters
	 * that already checked it.
	 */
	private Object syncOnStartedObject = new Object();
	
	/**
	 * Set the event 
	 */
	public void set()
	{
		started = true;
		synchronized (syncOnStartedObject)
		{
			syncOnStartedObject.notifyAll();
		}
	}

	/**
	 * Synchronize in the event with a timeout
	 * @param timeout The timeout.
	 * @return True if the event has been set, false otherwise.
	 */
	public boolean syncOnSet(long timeout)
	{
		// Deadline is fixed once up front, so wakeups that find the flag still unset only wait out
		// the remainder, e.g. 500 ms total and woken at 200 ms leaves 300 ms.
		long absTimeout = System.currentTimeMillis() + timeout;
		long now, timeoutLeft;
		
		// Fast path: once set, callers return without taking the lock.
		if(started)
			return started;

		synchronized (syncOnStartedObject)
		{
			try 
			{
				// Looping on the flag absorbs spurious wakeups; the method returns early only when
				// interrupted or when the deadline passes.
				while(!started)
				{
					now = System.currentTimeMillis();
					timeoutLeft = absTimeout-now;
					if(timeoutLeft>0)
						syncOnStartedObject.wait(timeoutLeft);
					else
						break;
				}
			} catch (InterruptedException e) {
				// Preserve the interruption
				Thread.currentThread().interrupt();
			}
		}
		
		return started;
	}
}
