/*
 * Holds OutboundQueue objects keyed by their URI and closes the stale ones. A daemon thread sweeps
 * every 10 seconds, removing and closing each queue whose writer reports it should be closed, and
 * suspends itself when the cache is empty. put resumes that thread and closes any different queue
 * it displaced.
 */
package com.valmeren.transport.socket;

import com.valmeren.util.MRUCache;

import java.util.Enumeration;

class OutboundQueueCache extends MRUCache implements Runnable {

	private Thread thread;

	OutboundQueueCache(int maxSize) {
		super(maxSize);
		thread = new Thread(this, "Outbound Queue Cache");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Only one thread at a time is allowed to update the cache.
	 */
	private synchronized void updateCache() {

		Enumeration writers = elements();
		while (writers.hasMoreElements()) {
			OutboundQueue queue = (OutboundQueue) writers.nextElement();
			if (queue.shouldBeClosed()) {
				remove(queue.getURI());
				queue.close();
			}
		}
	}

	/**
	 * @see MRUCache#put(java.lang.Object, java.lang.Object)
	 */
	public Object put(Object key, Object value) {
		thread.resume();
		OutboundQueue oldWriter = (OutboundQueue) super.put(key, value);
		// Re-putting the same queue under its key must not close it.
		if (oldWriter != null && oldWriter != value) {
			oldWriter.close();
		}
		return (oldWriter);
	}

	private synchronized boolean containsNoObjects() {
		return super.isEmpty();
	}

	public void run() {
		while (true) {
			try {
				updateCache();
				if (containsNoObjects())
					thread.suspend();
				Thread.currentThread().sleep(10000);
			} catch (InterruptedException ie) {
			}
		}
	}

}
