package com.valmeren.security.dos;

import com.valmeren.util.MRUCache;
import com.valmeren.util.system.SecurityProperties;

import java.util.Enumeration;

/**
 * Periodically checks the request rate of the users
 *
 */
class WatchThread extends Thread {

    private long interval;

    private long numRequest;

    /**
     * Creates a new instance of WatchThread
     */
    WatchThread() {
        start();
    }

    /**
     * Thread handler method
     */
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Evaluation runs before the first sleep. The interval is read on every cycle and
                // defaults to 1000 ms.
                evaluate();
                long sleep = 0;
                String response = SecurityProperties.getProperty("dos",
                        "security.dos.watchInterval");
                if(response!=null){
                    sleep = Long.parseLong(response);
                }else{
                    sleep = Long.parseLong("1000");//milliseconds
                }
                sleep(sleep);
            } catch (InterruptedException interrupt) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Update the number of requests received from a user.
     *
     * @param userDN
     *            The name of the user
     * @param currentTime
     *            The current time
     */
    void updateStatistics(String userDN, long currentTime, int requestSize) {
        // The first request from a user creates that user's session.
        UserSession session = UserSession.getSession(userDN);
        session.numRequests++;
        session.currentTime = currentTime;
    }

    /**
     * Evaluates all the users who are sending requests and checks if their
     * request-rate per watch interval is above the defined threshold. All users
     * which are above the defined threshold are added to the blocklist
     */
    protected void evaluate() {
        MRUCache cache = UserSession.getUserCache();        
        Enumeration userKeys = cache.keys();
        while (userKeys.hasMoreElements()) {
            String userDN = userKeys.nextElement().toString();
            UserSession userSession = UserSession.getSession(userDN);
            int numOfRequests = userSession.numRequests;
            long time = userSession.currentTime;
            // Resetting the counter each pass makes the limit a count per watch interval. With a
            // limit of 100 and 1000 ms, 101 requests inside one interval block the user.
            userSession.numRequests = 0;
            int numRequestperPeriod = 0;
            // A per-user property, "<userDN>.security.dos.numRequest", takes precedence over the
            // default property, which in turn takes precedence over 100.
            String response = SecurityProperties.getProperty("dos",
                    userDN + ".security.dos.numRequest");
            if (response != null) {
                numRequestperPeriod = Integer.parseInt(response);
            } else {
                response = SecurityProperties.getProperty("dos",
                        "security.dos.default.numRequest");
                if (response != null) {
                    numRequestperPeriod = Integer.parseInt(response);
                } else {
                    numRequestperPeriod = 100;// Default value
                }
            }
            // The comparison is strict: exactly the limit is still allowed.
            if (numOfRequests > numRequestperPeriod) {
                // The stored time is that of the user's latest request, so ClearList counts expiry
                // from that request.
                Listener.addToBlocklist(userDN, time);
                userSession = null;
            }
        }
    }
}
