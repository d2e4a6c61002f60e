/*
 * Runs a daemon thread that commits one state-registry transaction over and over, sleeping a fixed
 * period between attempts. Commit failures are logged and the loop goes on; an interrupt during
 * the sleep ends the thread.
 */
package com.valmeren.applicationconnector.monitor;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.statereg.StateRegistryException;
import com.valmeren.util.syncup.statereg.StateRegistryTransaction;

/**
 * Commits the transaction on the state registry at regular intervals.
 * 
 *
 */
class StateRegistryCommitThread extends Thread
{

    /**
     * Milliseconds passed to sleep after each commit attempt.
     */
    private long sleepPeriod = 0;

    private StateRegistryTransaction transaction = null;

    /**
     * The CordysLogger for the ApplicationConnector-Monitor.
     */
    static CordysLogger monitorLogger = CordysLogger
             .getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

    public StateRegistryCommitThread(long sleepPeriod, StateRegistryTransaction transaction)
    {
        super("StateRegistry commit thread (from LocalAdministration)");
        this.sleepPeriod = sleepPeriod;
        this.transaction = transaction;
        // Daemon status lets the JVM exit while this endless loop still runs.
        setDaemon(true);
    }

    public void run()
    {
        try {
            while (true) {
                try {
                    // Commit comes before the sleep, so the first commit happens as soon as the
                    // thread starts.
                    this.transaction.commit();
                } catch (StateRegistryException e) {
                    if (monitorLogger.isErrorEnabled()) {
                        monitorLogger.error(e.getMessage(), e);
                    }
                }
                sleep(this.sleepPeriod);
            }
        } catch (InterruptedException e) {
            return;
        }
    }
}
