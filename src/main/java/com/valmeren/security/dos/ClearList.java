/*
 * Runs as a background thread, started by its own constructor, that expires entries from the
 * blocklist shared through Listener. Each pass reads the clear period from the dos security
 * properties and removes every user whose stored block time is older than that period. It then
 * sleeps for the same period, so one value sets both the expiry age and the time between passes.
 */
package com.valmeren.security.dos;

import com.valmeren.util.system.SecurityProperties;
import com.valmeren.xml.nom.Document;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Clear the list of users from blocklist
 *
 */
class ClearList extends Thread {

    private Document document;

    private long interval;

    ClearList() {
        document = new Document();
        start();
    }

    /**
     * Thread handler method
     */
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                String response;
                long sleep = 0;
                response = SecurityProperties.getProperty("dos",
                        "security.dos.ClearPeriod");//milliseconds
                if (response != null) {
                    sleep = Long.parseLong(response);
                } else {
                    // With no configured period the default is 3600000 ms, one hour, so a user
                    // blocked at time t is removed by the first pass that runs more than an hour
                    // after t.
                    sleep = Long.parseLong("3600000");// 60 mins
                }
                clear(sleep);
                sleep(sleep);
            } catch (InterruptedException interrupt) {
                // Restoring the interrupt flag ends the loop, because the while condition checks
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Removes the users from the blocklist whos blocked time has expired
     *
     * @param clearPeriod
     *            period of clearing
     */
    protected void clear(long clearPeriod) {
        Hashtable blocklist = Listener.getBlocklist();
        if (blocklist != null) {
            Enumeration en = blocklist.keys();
            long now = System.currentTimeMillis();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                Long value = (Long) blocklist.get(key);
                long timeGap = now - value.longValue();
                if (timeGap > clearPeriod) {
                    Listener.removeFromBlocklist(key);
                }
            }
        }
    }
}
