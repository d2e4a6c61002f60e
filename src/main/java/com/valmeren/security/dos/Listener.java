package com.valmeren.security.dos;

import java.util.Hashtable;

/**
 * Implements methods to notify about the current request and to check whether
 * the user is blocked from sending requests.
 */

public class Listener {

    /**
     * Static, so every Listener shares one blocklist. It maps the user to the time recorded when
     * the user was blocked.
     */
    private static Hashtable blocklist = new Hashtable();

    private WatchThread watchThread;

    private ClearList clearlist;

    /**
     * Instantiates this class
     */
    public Listener() {
        if (watchThread == null) {
            watchThread = new WatchThread();
        }
        clearlist = new ClearList();
    }

    /**
     * Returns the blocklist, mapping the user to the time it was blocked
     *
     * @return the blocklist
     */
    static Hashtable getBlocklist() {
        return blocklist;
    }

    /**
     * Adds the user to the block list
     *
     * @param user
     *            identity of the user
     * @param time
     *            current time for the user request
     */
    static synchronized void addToBlocklist(String user, long time) {
        // Adding a user who is already listed overwrites the stored time, which restarts that
        // user's expiry.
        Long currenttime = new Long(time);
        blocklist.put(user, currenttime);
    }

    /**
     * Removes the user from the blocklist
     *
     * @param user
     *            identity of the user
     */
    static synchronized void removeFromBlocklist(String user) {
        blocklist.remove(user);
    }

    /**
     * Use this method to notify this component about the users current web
     * service request
     *
     * @param user
     *            identity of the user
     * @param currentTime
     *            current time for the user request
     */
    public void updateRequest(String user, long currentTime, int requestSize) {
        // This only counts the request. The block decision comes later, in WatchThread's next
        // evaluation, so a burst is not blocked until then.
        watchThread.updateStatistics(user, currentTime, requestSize);
    }

    /**
     * Checks if the user is blocked
     *
     * @param user
     *            identity of the user
     * @return true if the user is blocked from sending requests
     */
    public boolean isBlocked(String user) {
        // Hashtable rejects null keys, so a null user throws NullPointerException.
        if (blocklist.containsKey(user)) {
            return true;
        }
        return false;
    }
}
