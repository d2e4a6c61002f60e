package com.valmeren.security.dos;

import com.valmeren.util.MRUCache;

/**
 * Request statistics of a single user
 *
 */

class UserSession {

    /**
     * One static cache, shared by every WatchThread and Listener, holds the sessions of all users.
     */
    static MRUCache cache = new MRUCache(Integer.MAX_VALUE);

    /**
     * The number of requests this user has made for the current current time
     * period.
     */
    volatile int numRequests;

    /**
     * The current time period
     */
    volatile long currentTime;

    /**
     * Gets the <code>UserSession</code> for the given user
     *
     * @param user
     *            identity of the user
     * @return the <code>UserSession</code> for the given user
     */
    static UserSession getSession(String user) {
        // A user seen for the first time gets a fresh session with a count of zero.
        UserSession session = (UserSession) cache.get(user);
        if (session == null) {
            session = new UserSession();
            cache.put(user, session);
        }
        return session;
    }

    static MRUCache getUserCache() {
        return cache;
    }
}
