package com.valmeren.util.alert.consumers;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.AlertSeverity;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertConsumer;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.appender.ProcessNamedDailyRollingFileAppender;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Consumes alerts by writing them to a daily rolling file.
 * 
 * <pre>
 * 
 *   &lt;FileConsumer&gt;
 *      &lt;filename&gt;Logs/File_Alerts_%N.xml&lt;/filename&gt;
 *      &lt;!-- Severity of the alert. Valid options are (case insensitive) --&gt;
 *      &lt;!-- informational - [I] --&gt;
 *      &lt;!-- warning - [W] --&gt;
 *      &lt;!-- error - [E] --&gt;
 *      &lt;!-- critical - [C] --&gt;
 *      &lt;!-- This parameter defines the minimum severity for the alerts to be consumed --&gt;
 *      &lt;severity&gt;informational&lt;/severity&gt;
 *   &lt;/FileConsumer&gt;
 * 
 * </pre>
 * 
 * The severity values possible are informational, warning, error or critical.
 */
public class FileConsumer implements IAlertConsumer
{
    private String m_fileName;
    private AlertSeverity m_defaultSeverity;
    /**
     * Suffix for the rolled file names, for example Alerts.xml becomes Alerts.xml.2024-01-31.
     */
    private final SimpleDateFormat m_dateFormat = new SimpleDateFormat(".yyyy-MM-dd");
    private String m_scheduledFilename;
    private long m_nextCheckTime;

    private static final String ALERT_LOG_SUB_DIR = "Alerts";
    private static CordysLogger alertLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Util.Alert");

    /**
     * Constructor of a FileConsumer.
     */
    public FileConsumer()
    {
        // Nothing to do
    }

    /**
     * Initializes this consumer.
     * 
     * @see com.valmeren.util.alert.IAlertConsumer#initialize(int)
     */
    public synchronized void initialize(int nodeConfig) throws AlertConfigException
    {
        // A missing or blank filename element falls back to FileConsumerAlerts_%N.xml.
        String fileNamePattern = Node.getDataWithDefault(Find.firstMatch(nodeConfig, "?<filename>"), "");
        if (fileNamePattern.trim().equals(""))
        {
            fileNamePattern = "FileConsumerAlerts_%N.xml";
        }
        int severityNode = Find.firstMatch(nodeConfig, "?<severity>");
        // A missing severity element passes null, which internal_initialize turns into
        // INFORMATIONAL.
        AlertSeverity defaultSeverity = severityNode == 0 ? null : AlertSeverity.fromString(Node.getData(severityNode));
        internal_initialize(fileNamePattern, ALERT_LOG_SUB_DIR, defaultSeverity);
    }

    /**
     * Helper method that initializes the consumer with the given configuration.
     * 
     * @param fileNamePattern The pattern of the name of the file to log into.
     * @param subDirectory The directory to log into.
     * @param defaultSeverity The minimum severity of the alerts to log, or null for informational.
     * @throws AlertConfigException When the consumer could not be initialized.
     */
    private synchronized void internal_initialize(String fileNamePattern, String subDirectory, AlertSeverity defaultSeverity)
            throws AlertConfigException
    {
        m_fileName = ProcessNamedDailyRollingFileAppender.internal_buildLogFileName(fileNamePattern, subDirectory, true);

        // Set the default alert severity
        m_defaultSeverity = (defaultSeverity == null) ? AlertSeverity.INFORMATIONAL : defaultSeverity;

        File logFile = new File(m_fileName);
        // If a log file already exists, the date it was last modified names its rollover target,
        // so content from an earlier day is rolled under that day's date.
        Date startDate = (logFile.exists()) ? new Date(logFile.lastModified()) : new Date();
        m_scheduledFilename = m_fileName + m_dateFormat.format(startDate);

        if (alertLogger.isInfoEnabled())
        {
            alertLogger.info("Logging alerts to '" + m_fileName + "'");
        }

        // An existing file may be from an earlier day, so the first alert checks for rollover.
        if (logFile.exists())
        {
            m_nextCheckTime = 0;
        }
        else
        {
            calculateRolloverTime();
        }
    }

    /**
     * This Method compares the severity of an alert with a particular severity as defined in the
     * consumer's configuration.
     * 
     * @param oAlert The alert whose severity is to be checked against the expected severity
     *            value.
     * @return true if the alerts severity is equal to or above the expected severity value or
     *         else returns false.
     */
    private boolean checkSeverityPreferences(CordysAlert oAlert)
    {
        int configured = m_defaultSeverity.getPriority();
        int incoming = oAlert.getAlertID().getSeverity().getPriority();
        if (incoming >= configured)
        {
            return true;
        }
        return false;
    }

    /*
     * (E) This method is used to consume the alert message by writing it to the file.
     * @see com.valmeren.util.alert.IAlertConsumer#consume(com.valmeren.util.alert.CordysAlert)
     */
    public void consume(CordysAlert alert)
    {
        // Filtering happens outside the lock; m_defaultSeverity is null until initialize runs, so
        // consume before initialize throws NullPointerException.
        if (!checkSeverityPreferences(alert))
        {
            return;
        }

        synchronized (this)
        {
            FileOutputStream oStream = null;
            // Checked under the lock because initialize, which is synchronized, sets the file
            // name.
            if (m_fileName == null || m_fileName.trim().length() == 0)
            {
                // No file name was configured; The FileConsumer is not completely initialized
                return;
            }
            try
            {
                int seperatorLocation = m_fileName.lastIndexOf(File.separator);
                if (seperatorLocation > 0)
                {
                    String folder = m_fileName.substring(0, m_fileName.lastIndexOf(File.separator));
                    File folderFile = new File(folder);
                    if (!folderFile.exists())
                    {
                        if (alertLogger.isInfoEnabled())
                        {
                            alertLogger.info(folder + " does not exist. Creating the folder.");
                        }

                        // mkdirs creates any missing parent directories as well.
                        boolean created = folderFile.mkdirs();
                        if (!created)
                        {
                            if (alertLogger.isErrorEnabled())
                            {
                                alertLogger.error("The folder " + folder + " could not be created");
                            }
                            return;
                        }
                    }
                }

                long now = System.currentTimeMillis();
                // Rollover is checked only when an alert arrives, so a file is renamed at the
                // first write after midnight, not at midnight itself.
                if (now > m_nextCheckTime)
                {
                    // The next rollover time has been reached. Calculate the new rollover time
                    // and perform rollover
                    calculateRolloverTime();
                    String newScheduledFileName = m_fileName + m_dateFormat.format(new Date(now));
                    if (!m_scheduledFilename.equals(newScheduledFileName))
                    {
                        File currentFile = new File(m_fileName);
                        if (currentFile.exists())
                        {
                            File scheduledFile = new File(m_scheduledFilename);
                            // Delete any older file for this day
                            if (scheduledFile.exists())
                            {
                                // The rename target is deleted first, because renameTo fails on
                                // some platforms when the target exists.
                                scheduledFile.delete();
                            }
                            if ((currentFile.renameTo(scheduledFile)) == false)
                            {
                                if (alertLogger.isErrorEnabled())
                                {
                                    alertLogger.error("Failed to rename '" + currentFile.getPath() + "' into '"
                                            + scheduledFile.getPath() + "'");
                                }
                            }
                        }
                        // The schedule advances even when the rename fails, so the next day's
                        // rollover does not retry the old name.
                        m_scheduledFilename = newScheduledFileName;
                    }
                }

                oStream = new FileOutputStream(m_fileName, true);
                String alertMessage = Node.writeToString(alert.getMessage(), true);
                // Turns escaped angle brackets back into literal characters in the written XML, so
                // the file can hold markup that is not well formed.
                alertMessage = alertMessage.replaceAll("&lt;", "<");
                alertMessage = alertMessage.replaceAll("&gt;", ">");
                // Uses the platform default charset, so non-ASCII text depends on the JVM
                // settings.
                oStream.write(alertMessage.getBytes());
            }
            catch (IOException ioe)
            {
                if (alertLogger.isErrorEnabled())
                {
                    alertLogger.error("Error while writing to file " + m_fileName + "." + ioe.getMessage());
                }
            }
            finally
            {
                if (oStream != null)
                {
                    try
                    {
                        oStream.close();
                    }
                    catch (IOException ioe)
                    {
                        if (alertLogger.isErrorEnabled())
                        {
                            alertLogger.error("Error while closing stream." + ioe.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculates the rollover time depending on the current time.
     */
    private void calculateRolloverTime()
    {
        long now = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(now);
        // Sets the time to the start of today and adds 24 hours, giving the next local midnight;
        // for 15:30 on the 5th the result is 00:00 on the 6th.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        m_nextCheckTime = calendar.getTimeInMillis();
    }
}
