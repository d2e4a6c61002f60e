package com.valmeren.transport.catsclouder;

import com.valmeren.util.MRUCache;

import java.util.Enumeration;

/**
 * This is the outbound queue cache.
 * <p>
 */
class OutboundQueueCache extends MRUCache implements Runnable {
    /** This is the thread which maintains the cache */
    private Thread thread = new Thread(this, "Outbound Queue Cache");

    /**
     * Constructor.
     * @param maxSize   The maximum size of the cache.
     */
    OutboundQueueCache(int maxSize) {
        super(maxSize);
        // Daemon, so the endless maintenance loop does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }
    /**
     * Updates the cache by checking whether cachedentries should be removed.
     */
    private synchronized void updateCache() {
        Enumeration writers = elements();
        while (writers.hasMoreElements()) {
            OutboundQueue writer = (OutboundQueue) writers.nextElement();
            // Entries must be keyed by the queue's URI. Otherwise remove misses them and closed
            // queues stay in the cache.
            if (writer.shouldBeClosed()) {
                remove(writer.getURI());
                writer.close();
            }
        }
    }
    /**
     * Puts a new entry for a certain key in the cache, overwrites the current
     * one if there was one.
     *
     * @param  key   The key for the entry.
     * @param  value The value for the entry.
     * @return The previous entry or null if there was no one.
     */
    public Object put(Object key, Object value) {
        OutboundQueue oldWriter = (OutboundQueue) super.put(key, value);
        // A replaced queue is closed, except when the same object is put again, because that queue
        // is still in use.
        if (oldWriter != null && oldWriter != value) {
            oldWriter.close();
        }
        synchronized (this) {
            // Wakes the maintenance thread if it is waiting on an empty cache.
            notify();
        }
        return oldWriter;
    }

    /**
     * Checks whether the cache contains any objects.
     *
     * @return True when the cache is empty.
     */
    private synchronized boolean containsNoObjects() {
        return super.isEmpty();
    }

    /**
     * Performs operations on the cache.
     * Updates the cache every 10 seconds.
     */
    public void run() {
        while (true) {
            try {
                while (true) {
                    // Update the cache
                    updateCache();
                    // Sleeps outside the lock, so puts can go ahead during the 10 s pause. wait()
                    // releases the lock until put calls notify.
                    Thread.sleep(10000L);
                    synchronized (this) {
                        // When the cache is empty, wait for new entries
                        if (containsNoObjects()) {
                            wait();
                        }
                    }
                }
            }
            catch (InterruptedException ie) {}
        }
    }
}
