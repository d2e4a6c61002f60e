/*
 * Decides whether a usage report must be sent or a license key fetched, and does it. It uses the
 * install type in the license configuration and the dates in the local log info. updateLicense
 * first calls getInfo, which fills the static log-info strings and day counters for the machine's
 * role. It then compares those counters with the day thresholds and calls the matching send or
 * fetch method. Each send or fetch method catches and logs its own failures, so one failed step
 * does not stop the next. sendAndGet guards with isFirstTime and hands off to AutomaticThread,
 * which may call updateLicense; updateLicense clears the flag when it finishes.
 */
package com.valmeren.license.automatic;

import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.license.report.SendReport;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Automatic {

    /**
     * Role codes returned by getInstallType; 0 means the type could not be read or did not match
     * any role.
     */
    public static final int INSTALL_SECONDARY = 2;

    public static final int INSTALL_STANDALONE = 3;

    public static final int INSTALL_MASTER = 1;

    /**
     * Raw log-info XML per role, last read by getInfo; it is parsed for the <info><report> and
     * <info><key> dates.
     */
    public static String masterLogInfo;

    public static String secondaryLogInfo;

    public static String standaloneLogInfo;

    /**
     * Whole days since the last report per role, as computed by daysLastReportSent. The value is 0
     * until getInfo sets it, and any parse failure also gives 0, which keeps it below every
     * threshold.
     */
    public static int masterReportLastSent;

    public static int secondaryReportLastSent;

    public static int standaloneReportLastSent;

    /**
     * Whole days since a key was last received per role; updateLicense checks only the secondary
     * value.
     */
    public static int masterKeyLastRecived;

    public static int secondaryKeyLastRecived;

    public static int standaloneKeyLastRecived;

    
    /**
     * Thresholds are exclusive: with 32, a master report that is 32 days old is not resent, and
     * one that is 33 days old is.
     */
    public static final int DAYS_FOR_MASTER_TO_SEND_REPORT = 32; 
    public static final int DAYS_FOR_OTHER_TO_SEND_REPORT = 30;
    public static final int DAYS_FOR_SECONDARY_MACHINE_TO_GET_KEY = 35;
    
    //Create a cordys logger for error and info messages 
    static CordysLogger licenseLogger = CordysLogger.getCordysLogger("Cordys.Integrator.License");

    /**
     * Set by sendAndGet before it starts an update and cleared at the end of updateLicense, so
     * repeat calls to sendAndGet in between return at once.
     */
    public static boolean isFirstTime = false;

    /**
     * Turns any failure while reading the license configuration into an empty string instead of an
     * exception.
     */
    private static String getLicenseConfig(LicInfo li) {
        try {
            return li.getLicenseConfig();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Parses the license configuration and reads the text of <licenseconfig><type>, compared
     * ignoring case. A configuration that cannot be parsed gives 0, and the parsed tree is deleted
     * in finally even if the lookup throws.
     */
    private static int getInstallType(LicInfo li) {
        int xml;

        try {
            xml = LicHelper.toXML(getLicenseConfig(li));
        } catch (Throwable t) {
            return 0;
        }

        String type;

        try {
            type = Node.getData(Find.firstMatch(xml, "<licenseconfig><type>"));
        } finally {
            Node.delete(xml);
        }

        if (type.equalsIgnoreCase("master")) {
            return INSTALL_MASTER;
        } else if (type.equalsIgnoreCase("secondary")) {
            return INSTALL_SECONDARY;
        } else if (type.equalsIgnoreCase("standalone")) {
            return INSTALL_STANDALONE;
        }

        return 0;
    }

    /**
     * Reads the log info for the detected role and derives both day counters from it; for role 0
     * nothing is updated and the previous values remain.
     */
    public static void getInfo(LicInfo li) {
        switch (getInstallType(li)) {
        case INSTALL_MASTER:
            // The master reads its log info with getLogInfo(true); the other roles pass false.
            masterLogInfo = SendReport.getLogInfo(true);
            masterReportLastSent = daysLastReportSent(masterLogInfo);
            masterKeyLastRecived = daysLastKeyRecived(masterLogInfo);

        case INSTALL_SECONDARY:
            secondaryLogInfo = SendReport.getLogInfo(false);
            secondaryReportLastSent = daysLastReportSent(secondaryLogInfo);
            secondaryKeyLastRecived = daysLastKeyRecived(secondaryLogInfo);

            break;

        case INSTALL_STANDALONE:
            standaloneLogInfo = SendReport.getLogInfo(false);
            standaloneReportLastSent = daysLastReportSent(standaloneLogInfo);
            standaloneKeyLastRecived = daysLastKeyRecived(standaloneLogInfo);
            

            break;

        default:
            break;
        }
    }

    /**
     * Parses the log info and returns whole days since the <info><report> date via calDateDiff.
     * Any exception, including XML that cannot be parsed, yields 0, and the XML handle is freed in
     * finally.
     */
    public static int daysLastReportSent(String LogInfo) {
        int diffWithCurrentDate = 0;
        int xml = 0;

        try {
            xml = LicHelper.toXML(LogInfo);

            String reportSentDate = Node.getData(Find.firstMatch(xml,
                        "<info><report>"));
            diffWithCurrentDate = calDateDiff(reportSentDate);
        } catch (Throwable t) {
            return 0;
        } finally {
            Node.delete(xml);
        }

        return diffWithCurrentDate;
    }

    /**
     * Works like daysLastReportSent but reads the <info><key> date.
     */
    public static int daysLastKeyRecived(String LogInfo) {
        int xml = 0;
        
        int diffWithCurrentDate;       

        try {
            xml = LicHelper.toXML(LogInfo);

            
            String keyRecivedDate = Node.getData(Find.firstMatch(xml,
                        "<info><key>"));
            diffWithCurrentDate = calDateDiff(keyRecivedDate);
        } catch (Throwable t) {
            return 0;
        } finally {
            Node.delete(xml);
        }
        
        return diffWithCurrentDate;
    }

    /**
     * Days between the given date and now; falls back to the installed date
     * property when the given date cannot be parsed.
     */
    public static int calDateDiff(String infoDate) {
        // Both dates use the pattern day, full month name, year, then the time after " - ". The
        // millisecond difference is divided by 86,400,000 and truncated, so 2.5 days (216,000,000
        // ms) gives 2, and a date in the future gives a negative count.
        Date today = new Date();

        Date logDate = new Date();
        
        SimpleDateFormat sd = new SimpleDateFormat("dd MMMM yyyy - HH:mm:ss");

        try {

            logDate = sd.parse(infoDate);

            int DAY = 24 * 60 * 60 * 1000;
            long millis = today.getTime() - logDate.getTime();
            int diff = new Long(millis / DAY).intValue();

            return diff;
        } catch (Throwable t) {
            
            // The installed-date property must use the same pattern; if it is missing, empty or
            // cannot be parsed, the result is 0.
            String installedDate = EIBProperties.getProperty("com.valmeren.license.installedDate");

            if (installedDate == null || installedDate.length() == 0) {
                return 0;
            }
            
            try {

                logDate = sd.parse(installedDate);

                int DAY = 24 * 60 * 60 * 1000;
                long millis = today.getTime() - logDate.getTime();
                int diff = new Long(millis / DAY).intValue();

                return diff;
            } catch (Throwable throwable) {
                return 0;
            }
            
          }
    } 

    /**
     * Sends the standalone usage report and publishes an RPT_SENT alert naming the license service
     * and the returned response. Any failure is logged instead of thrown.
     */
    public static void sendReport() {
        try {
            String licKey = SendReport.sendReport(false);
            CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_SENT,
                    new String[] { "License Service", licKey });
            alert.publish();
            if (licenseLogger.isDebugEnabled()) {
                licenseLogger.debug("Usage Report sent to License Service. "
                        + "nResponse is:  " + licKey);
            }
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Unable to send Usage Report to Cordys "
                        + "License Service automatically.", t);
            }

        }

    }

    //Send replica report from secondaries to master.
    public static void sendReplicaReport() {
        // The alert names the master machine with an empty detail; the returned contributor is
        // only logged.
        try {
            String contributor = SendReport.sendReplicaReport();
            CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_SENT,
                    new String[] { "Master Machine", "" });
            alert.publish();
            if (licenseLogger.isInfoEnabled()) {
                licenseLogger.info("Usage Report sent to Master machine from " 
                        + " " + contributor);
            }
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Unable to send Usage Report to Master "
                        + "automatically.", t);
            }

        }

    }

    //Send Report To Master
    public static void sendMasterReport() {
        try{
            String contributor = SendReport.sendMasterReplicaReportToMaster();
            if (licenseLogger.isInfoEnabled()) {
                licenseLogger.info("Usage Report sent to Master machine from: " + contributor);
            }    
            try {
                // The master usage report is sent only if the replica step above returned without
                // throwing; its own failure is logged under a separate message.
                SendReport.sendMasterReport(false,false);
                
            } catch (Throwable t) {
                if (licenseLogger.isErrorEnabled()) {
                    licenseLogger.error("Unable to send Master Usage Report "
                            + "to Cordys License Service automatically.", t);
                }

            }
            
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Unable to send master Replica report to "
                        + "master automatically.", t);
            }

        }
        
        // The key update has its own try, so it runs after the report steps whatever their
        // outcome.
        try{
           String keyResponse = SendReport.updateKeyInMaster();
           if (licenseLogger.isInfoEnabled()) {
               licenseLogger.info("Key Updated in master machine. " + keyResponse);
           }
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Unable to update key in the master "
                        + "machine automatically.", t);
            }
        }
    }

    /**
     * Fetches a key for this contributor machine and logs the response; failures are logged, not
     * thrown.
     */
    public static void getKey() {
        try{
            String keyResponse = SendReport.getKey();
            if (licenseLogger.isInfoEnabled()) {
                licenseLogger.info("Key Updated in the contributor machine. " + keyResponse);
            }
        } catch (Throwable t) {
            if (licenseLogger.isErrorEnabled()) {
                licenseLogger.error("Unable to update key in the contributor "
                        + "automatically.", t);
            }
        }
    }

    public static void updateLicense(LicInfo li) {
        // getInfo must run first, because the thresholds below are compared against the counters
        // it sets.
        getInfo(li);

        if (masterReportLastSent > DAYS_FOR_MASTER_TO_SEND_REPORT) {
            sendMasterReport();
        }

        if (secondaryReportLastSent > DAYS_FOR_OTHER_TO_SEND_REPORT) {
            
            sendReplicaReport();
        }

        if (standaloneReportLastSent > DAYS_FOR_OTHER_TO_SEND_REPORT) {
            sendReport();
        }
        
        if (secondaryKeyLastRecived > DAYS_FOR_SECONDARY_MACHINE_TO_GET_KEY){
            getKey();
        }

        // Clearing the flag here lets a later sendAndGet call get past its guard.
        isFirstTime = false;
    }

    public static void sendAndGet() {
        // Returns while isFirstTime is still set, that is, until updateLicense has cleared it.
        if (isFirstTime == true) {
            return;
        }

        isFirstTime = true;
        // Only the call that finds no thread does work: it runs one pass synchronously and starts
        // the daily thread.
        AutomaticThread.update();
    }

}
