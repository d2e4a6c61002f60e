/*
 * Static service entry point around one shared Launcher: flag 1 starts it as a daemon thread and
 * flag 0 closes it, while any other flag does nothing. isShuttingDown reports true only while
 * close is running.
 */
package com.valmeren.applicationconnector.monitor;

import com.valmeren.util.logger.CordysLogger;

/**
 * Service entry point that starts and closes the monitor launcher.
 */
public class MonitorService {

    static CordysLogger monitorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

    static Launcher launcher = new Launcher();

    /**
     * Volatile so threads polling isShuttingDown see the value set around launcher.close.
     */
    static volatile boolean isShuttingDown = false;

    static boolean isLDAPServerReady() {
        return launcher.isLDAPServerReady();
    }

    static int isLicenseValid() {
        return launcher.isLicenseValid();
    }

    public static void ServiceEntry(int flag) throws Exception {
        if (flag == 1) {
            // As a daemon thread, the launcher does not keep the JVM running on its own.
            launcher.setDaemon(true);
            launcher.start();
            if (monitorLogger.isInfoEnabled()) {
                monitorLogger.info("Started Monitor");
            }
        }
        if (flag == 0) {
            isShuttingDown = true;
            launcher.close();
            if (monitorLogger.isInfoEnabled()) {
                monitorLogger.info("Closed Monitor");
            }
            isShuttingDown = false;
        }
    }

    public static boolean isShuttingDown() {
        return isShuttingDown;
    }
}
