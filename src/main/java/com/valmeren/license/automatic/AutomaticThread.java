/*
 * Runs the automatic license check once when first requested, then once every 24 hours on a
 * background thread. update creates the single thread under double-checked locking on a shared
 * lock object, and runs loadLicenseInfo on the caller's thread before starting it. Each pass loads
 * the stored license and calls Automatic.updateLicense only when auto-update is enabled and the
 * license type is 1.
 */
package com.valmeren.license.automatic;

import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.license.LicStore;
import com.valmeren.license.Monitor;
import com.valmeren.util.logger.CordysLogger;

public class AutomaticThread extends Thread {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between passes.
     */
    private static final int LOADLICENSEINFO_INTERVAL = 1000 * 60 * 60 * 24;
    private static AutomaticThread a_thread = null;

    // add a sync object for the thread logic
    public static Object a_syncAutomaticThread = new Object();

    static CordysLogger licenseLogger = CordysLogger.getCordysLogger("Cordys.Integrator.License");
    
    public static void update() {
        // The unsynchronized check skips locking once the thread exists; the second check inside
        // the lock keeps two callers from each starting a thread.
        if (a_thread == null) {
            synchronized (a_syncAutomaticThread) {
                if (a_thread == null) {
                    loadLicenseInfo();
                    a_thread = new AutomaticThread();
                    a_thread.start();
                }
            }
        }
    }
    
    private static void loadLicenseInfo() {
        LicInfo li = null;
        // Any failure while loading or updating is logged and swallowed, so the loop keeps
        // running.
        try {
            li = LicStore.load();
            if (isSendReportAutomatic(li)) {
                Automatic.updateLicense(li);
            }
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Failed to load license info while trying to " 
                        + "send Usage Report Automatically.", t);
            }
        }
    }
    
    private static boolean isSendReportAutomatic(LicInfo li) {
        int licType = 0;
        // A missing autoupdate element counts as "true"; any value other than "true", compared
        // ignoring case, disables the automatic pass.
        String sendReport = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(),  "autoupdate") != null ? LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(),  "autoupdate") : "true";
        if ("true".equalsIgnoreCase(sendReport)) {
          try {
              // If the type lookup throws, licType stays 0 and the result is false; only type 1
              // enables automatic reporting.
              licType = Monitor.getTypeOfLicense(li.getLicenseKey(), li.getLicenseBase());
          } catch (Throwable t) {
              if (licenseLogger.isWarningEnabled()) {
                  licenseLogger.warn("isSendReportAutomatic failed with exception", t);
              }
          }
          
          if (licType == 1)
            return true;
          else
            return false;
        
        }
        
        return false;
    }
    
    public void run() {            
        while (true) {
            try {
                // Sleeps before each pass, since update already ran the first one; an interrupt
                // just ends the sleep early.
                Thread.sleep(LOADLICENSEINFO_INTERVAL);
            } catch (Throwable t) {
                // ignore
            }            
            
            loadLicenseInfo();
        }
    }
}
