package com.valmeren.util.logger;

import org.apache.log4j.Level;

/**
 * All logging severity levels
 *
 */
public class Severity extends Level {

    /**
     * The integer is the Log4J ordering value, where higher means more severe; the last argument
     * is the syslog equivalent.
     */
    protected Severity(int severity, String severityStr, int syslogEquivalent) {
        super(severity, severityStr, syslogEquivalent);
    }

    /**
     * No logging.
     */
    public static final Severity OFF = new Severity(Level.OFF_INT, "OFF", 0);

    /**
     * Severe failure that will prevent the application from continuing.
     */
    public static final Severity FATAL = new Severity(50000, "FATAL", 0);

    /**
     * A runtime error or unexpected condition.
     */
    public static final Severity ERROR = new Severity(40000, "ERROR", 3);

    /**
     * Use of deprecated APIs, poor use of API, 'almost' errors, other runtime situations that are undesirable or unexpected, but not necessarily "wrong".
     */
    public static final Severity WARN = new Severity(30000, "WARN", 4);

    /**
     * Interesting runtime events (startup/shutdown).
     */
    public static final Severity INFO = new Severity(20000, "INFO", 6);

    /**
     * Detailed information on the flow through the system. Expect these to be written to logs.
     */
    public static final Severity DEBUG = new Severity(10000, "DEBUG", 7);

    /**
     * Convert the string passed as argument to a level. If the conversion fails, then this method returns DEBUG.
     *
     * @param severity the severity as string
     * @return the severity wrapped in a Severity object
     */
    public static Severity toSeverity(String severity) {
        // toLevel returns plain Log4J Levels for known names, so map them onto the Severity instances.
        Level level = toLevel(severity, DEBUG);
        switch (level.toInt()) {
            case Level.OFF_INT: return OFF;
            case Level.FATAL_INT: return FATAL;
            case Level.ERROR_INT: return ERROR;
            case Level.WARN_INT: return WARN;
            case Level.INFO_INT: return INFO;
            default: return DEBUG;
        }
    }

    /**
     * Convert the integer (the log4j internal representation of a severity) to an actual severity object.
     */
    public static Level toLevel(int level) {
        // Unknown integers map to Log4J's DEBUG level rather than throwing.
        return toLevel(level, Level.DEBUG);
    }
}
