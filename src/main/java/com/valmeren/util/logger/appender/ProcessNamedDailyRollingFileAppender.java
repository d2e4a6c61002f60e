package com.valmeren.util.logger.appender;

import com.valmeren.management.ManagedProcess;
import com.valmeren.util.system.EIBProperties;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

/**
 * Writes to a daily rolled file whose name contains the current process name.
 */
public class ProcessNamedDailyRollingFileAppender extends DailyRollingFileAppender {
    private static final String LOG_SUB_DIR = "Logger";

    /**
     * Constructor.
     * @param layout the layout this appender uses.
     * @param fileNamePattern The pattern of the file name; %N is replaced by the process name.
     * @param datePattern The datePattern (see {@link DailyRollingFileAppender#setDatePattern(java.lang.String)}).
     * @throws IOException If the appender cannot initiate itself based on the settings.
     */
    public ProcessNamedDailyRollingFileAppender(Layout layout,
                                                String fileNamePattern,
                                                String datePattern)
        throws IOException
    {
        // A null or empty pattern becomes "%N.log", and because the pattern is not optional here,
        // a pattern without %N is rejected with IllegalArgumentException.
        super(layout, internal_buildLogFileName(fileNamePattern, LOG_SUB_DIR, false), datePattern);
    }

    /**
     * Default constructor, needed for log4j to initialize this appender.
     */
    public ProcessNamedDailyRollingFileAppender() {
    }

    /**
     * Overridden from parent.
     * @param fileNamePattern The log4j property file file pattern.
     * @see org.apache.log4j.FileAppender#setFile(java.lang.String)
     */
    public void setFile(String fileNamePattern) {
        // Log4J passes the configured file value here, so property-based configuration gets the
        // same name expansion as the constructor.
        super.setFile(internal_buildLogFileName(fileNamePattern, LOG_SUB_DIR, false));
    }

    /**
     * Builds the log file name by replacing %N in the pattern with the process name.
     * Relative names are placed under the Logs/subDirectory folder of the installation dir.
     */
    public static String internal_buildLogFileName(String fileNamePattern, String subDirectory, boolean patternIsOptional) {
        String processName = ManagedProcess.getProcessName();

        // Falls back to "General" when no process name is available, so the file name is never
        // built from an empty name.
        if (processName == null || processName.length() == 0) {
            processName = "General";
        }

        if (fileNamePattern == null || fileNamePattern.length() == 0) {
            fileNamePattern = "%N.log";
        }

        int idx = fileNamePattern.indexOf('%');

        if (idx == -1 && patternIsOptional) {
            // Ok, no pattern found, but a pattern was optional.
        }
        else if (idx == -1 || idx == fileNamePattern.length() - 1 || fileNamePattern.charAt(idx + 1) != 'N') {
            throw new IllegalArgumentException("File name pattern (" + fileNamePattern + ") does not contain %N");
        } else if (fileNamePattern.lastIndexOf('%') != idx) {
            throw new IllegalArgumentException("File name pattern (" + fileNamePattern + ") contains % multiple times");
        }

        /*
         *  The resulting log file name. If there was no idx because patterns are optional,
         *  then this is based directly on the fileNamePattern.
         */
        String fileName = idx == -1 ? fileNamePattern :
                    fileNamePattern.substring(0, idx) + processName + fileNamePattern.substring(idx + 2);

        File f = new File(fileName);

        // Relative names resolve under installDir/Logs/subDirectory, for example
        // installDir/Logs/Logger/app_Web.log, while absolute names are kept as given.
        if (!f.isAbsolute()) {
            /* The file has no absolute path, so we position it automatically in the installation dir. */
            fileName =  EIBProperties.getInstallDir() + File.separatorChar + "Logs" + File.separatorChar + subDirectory + File.separatorChar + fileName;
        }
        return fileName;
    }
}
