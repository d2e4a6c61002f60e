package com.valmeren.util.logger;

import com.valmeren.util.logger.config.LoggerConfigurator;
import com.valmeren.util.logger.internal.CordysLogRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Common logging utility. This logger extends the Log4J logging functionality, for now all the functionalities of Log4J are available.
 * All the major components inside the bus should use the {@link CordysLogger} to log messages. It adds support for I18N messages.
 *
 */
public class CordysLogger {
    /**
     * Every wrapper method below delegates to this single Log4J logger, so level checks and
     * appenders follow the Log4J hierarchy for the given name.
     */
    private final Logger m_logger;

    /**
     * FQCN is passed to Log4J as the caller boundary, so location info (class, method, line)
     * points at the code that called this wrapper rather than at this class. It must name this
     * class exactly; renaming or moving the class without updating the string breaks caller
     * detection.
     */
    private static final String FQCN = CordysLogger.cordysLoggerClass == null ?
            (cordysLoggerClass = classForName("com.valmeren.util.logger.CordysLogger")).getName() :
                CordysLogger.cordysLoggerClass.getName();

    /**
     * Holds one instance per name for the life of the process; entries are never removed. All
     * access goes through synchronization on the map itself because HashMap is not thread safe.
     */
    private static final Map s_loggerMap = new HashMap();

    /**
     * Initialize the logger.
     */
    static {
        // Runs once when the class loads, so configuration is in place before any logger is
        // created. The check avoids configuring twice when the configurator was already
        // initialized elsewhere.
        if((LoggerConfigurator.isInitialized() == false)) {
            LoggerConfigurator.initLogger();
        }
    }

    /**
     * Create a new CordysLogger and set its name.
     *
     * @param name name of the CordysLogger, the name of a Logger is a CharSequence that holds a hierarchical name
     */
    private CordysLogger(String name) {
        // Log4J itself caches loggers by name, so two wrappers with the same name would still
        // share the same underlying logger.
        m_logger = Logger.getLogger(name);
    }

    /**
     * Return a new CordysLogger instance with the specified name.
     *
     * @param strName name of the CordysLogger
     * @return CordysLogger instance
     */
    public static CordysLogger getCordysLogger(String strName) {
        // The lookup and insert must happen under one lock; otherwise two threads could both see
        // null and create separate wrappers for the same name.
        synchronized(s_loggerMap) {
            // A null name is accepted by HashMap as a key, so the map does not reject it; the
            // outcome depends on Logger.getLogger.
            CordysLogger logger = (CordysLogger) s_loggerMap.get(strName);
            if(logger == null) {
                logger = new CordysLogger(strName);
                s_loggerMap.put(strName, logger);
            }
            return logger;
        }
    }

    /**
     * Check whether this logger is enabled for the DEBUG Level.
     *
     * @return boolean: true if this logger is enabled for the DEBUG Level, false otherwise.
     */
    public boolean isDebugEnabled() {
        return m_logger.isDebugEnabled();
    }

    /**
     * Check whether this logger is enabled for the INFO Level.
     *
     * @return boolean: true if this logger is enabled for the INFO Level, false otherwise.
     */
    public boolean isInfoEnabled() {
        return m_logger.isInfoEnabled();
    }

    /**
     * Check whether this logger is enabled for the WARNING Level.
     *
     * @return boolean: true if this logger is enabled for the WARNING Level, false otherwise.
     */
    public boolean isWarningEnabled() {
        // Severity levels are Log4J Level subclasses, so they can be passed straight to
        // isEnabledFor.
        return m_logger.isEnabledFor(Severity.WARN);
    }

    /**
     * Check whether this logger is enabled for the ERROR Level.
     *
     * @return boolean: true if this logger is enabled for the ERROR Level, false otherwise.
     */
    public boolean isErrorEnabled() {
        return m_logger.isEnabledFor(Severity.ERROR);
    }

    /**
     * Check whether this logger is enabled for the FATAL Level.
     *
     * @return boolean: true if this logger is enabled for the FATAL Level, false otherwise.
     */
    public boolean isFatalEnabled() {
        return m_logger.isEnabledFor(Severity.FATAL);
    }

    /**
     * Check whether this logger is enabled for a given Level passed as a parameter.
     *
     * @param severity The severity to check.
     * @return boolean: true if this logger is enabled for level, false otherwise.
     */
    public boolean isEnabled(Severity severity) {
        return m_logger.isEnabledFor(severity);
    }

    /**
     * This generic form is intended to be used by wrappers.
     *
     * @param severity The severity for this log statement.
     * @param messageId The error message id for this log statement
     */
    public void log(Severity severity, int messageId) {
        // Numeric ids are wrapped in a CordysLogRecord so the text is resolved from the message
        // catalog rather than logged as a number.
        m_logger.log(FQCN, severity, new CordysLogRecord(messageId), null);
    }

    /**
     * This generic form is intended to be used by wrappers.
     *
     * @param severity The severity for this log statement.
     * @param messageId The error message id for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void log(Severity severity, int messageId, Throwable th) {
        m_logger.log(FQCN, severity, new CordysLogRecord(messageId), th);
    }

    /**
     * This generic form is intended to be used by wrappers.
     *
     * @param severity The severity for this log statement.
     * @param message error message for this log statement
     */
    public void log(Severity severity, String message) {
        // String messages are also wrapped, unlike the Object overloads, which pass the object to
        // Log4J unchanged.
        m_logger.log(FQCN, severity, new CordysLogRecord(message), null);
    }

    /**
     * This generic form is intended to be used by wrappers.
     *
     * @param severity The severity for this log statement.
     * @param message The message to log
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void log(Severity severity, String message, Throwable th) {
        m_logger.log(FQCN, severity, new CordysLogRecord(message), th);
    }

    /**
     * This generic form is intended to be used by wrappers.
     *
     * @param severity The severity for this log statement.
     * @param message the message to log
     */
    public void log(Severity severity, Object message) {
        // The object goes to Log4J without wrapping, so its rendering is left to Log4J and the
        // layout.
        m_logger.log(FQCN, severity, message, null);
    }

    /**
     * This generic form is intended to be used by wrappers.
     *
     * @param severity The severity for this log statement.
     * @param message The message to log
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void log(Severity severity, Object message, Throwable th) {
        m_logger.log(FQCN, severity, message, th);
    }

    /**
     * Log a message with severity INFO, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     */
    public void info(int messageId) {
        m_logger.log(FQCN, Severity.INFO, new CordysLogRecord(messageId), null);
    }

    /**
     * Log a message with severity INFO, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void info(int messageId, Throwable th) {
        m_logger.log(FQCN, Severity.INFO, new CordysLogRecord(messageId), th);
    }

    /**
     * Log a message with severity INFO.
     *
     * @param message error message for this log statement
     */
    public void info(String message) {
        m_logger.log(FQCN, Severity.INFO, new CordysLogRecord(message), null);
    }

    /**
     * Log a message with severity INFO.
     *
     * @param message The message to log
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void info(String message, Throwable th) {
        m_logger.log(FQCN, Severity.INFO, new CordysLogRecord(message), th);
    }

    /**
     * Log a message with severity DEBUG, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     */
    public void debug(int messageId) {
        m_logger.log(FQCN, Severity.DEBUG, new CordysLogRecord(messageId), null);
    }

    /**
     * Log a message with severity DEBUG, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void debug(int messageId, Throwable th) {
        m_logger.log(FQCN, Severity.DEBUG, new CordysLogRecord(messageId), th);
    }

    /**
     * Log a message with severity DEBUG.
     *
     * @param message error message for this log statement
     */
    public void debug(String message) {
        m_logger.log(FQCN, Severity.DEBUG, new CordysLogRecord(message), null);
    }

    /**
     * Log a message with severity DEBUG.
     *
     * @param message error message for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void debug(String message, Throwable th) {
        m_logger.log(FQCN, Severity.DEBUG, new CordysLogRecord(message), th);
    }

    /**
     * Log a message with severity WARNING, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     */
    public void warn(int messageId) {
        m_logger.log(FQCN, Severity.WARN, new CordysLogRecord(messageId), null);
    }

    /**
     * Log a message with severity WARNING, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void warn(int messageId, Throwable th) {
        m_logger.log(FQCN, Severity.WARN, new CordysLogRecord(messageId), th);
    }

    /**
     * Log a message with severity WARNING.
     *
     * @param message error message for this log statement
     */
    public void warn(String message) {
        m_logger.log(FQCN, Severity.WARN, new CordysLogRecord(message), null);
    }

    /**
     * Log a message with severity WARNING.
     *
     * @param message error message for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void warn(String message, Throwable th) {
        m_logger.log(FQCN, Severity.WARN, new CordysLogRecord(message), th);
    }

    /**
     * Log a message with severity ERROR, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     */
    public void error(int messageId) {
        m_logger.log(FQCN, Severity.ERROR, new CordysLogRecord(messageId), null);
    }

    /**
     * Log a message with severity ERROR, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void error(int messageId, Throwable th) {
        m_logger.log(FQCN, Severity.ERROR, new CordysLogRecord(messageId), th);
    }

    /**
     * Log a message with severity ERROR.
     *
     * @param message error message for this log statement
     */
    public void error(String message) {
        m_logger.log(FQCN, Severity.ERROR, new CordysLogRecord(message), null);
    }

    /**
     * Log a message with severity ERROR.
     *
     * @param message error message for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void error(String message, Throwable th) {
        m_logger.log(FQCN, Severity.ERROR, new CordysLogRecord(message), th);
    }

    /**
     * Log a message with severity FATAL, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     */
    public void fatal(int messageId) {
        m_logger.log(FQCN, Severity.FATAL, new CordysLogRecord(messageId), null);
    }

    /**
     * Log a message with severity FATAL, the message is taken from the message catalog
     *
     * @param messageId The error message id for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void fatal(int messageId, Throwable th) {
        m_logger.log(FQCN, Severity.FATAL, new CordysLogRecord(messageId), th);
    }

    /**
     * Log a message with severity FATAL.
     *
     * @param message The message to log
     */
    public void fatal(String message) {
        m_logger.log(FQCN, Severity.FATAL, new CordysLogRecord(message), null);
    }

    /**
     * Log a message with severity FATAL.
     *
     * @param message error message for this log statement
     * @param th BusException or an exception in case of a simple message. This parameter can be <code>null</code>
     */
    public void fatal(String message, Throwable th) {
        m_logger.log(FQCN, Severity.FATAL, new CordysLogRecord(message), th);
    }

    /** Wrapper around {@link Class#forName(java.lang.String)}, used to initialize {@link #FQCN}.
     *
     * @param className
     *            the class name to create a {@link Class} for
     * @return the {@link Class} for the given name
     * @throws NoClassDefFoundError when the class definition cannot be found
     */
    static Class classForName(String className) {
        try {
            // Loads through the class loader of CordysLogger; a missing class surfaces as
            // NoClassDefFoundError, an Error, so static initialization of FQCN fails hard instead
            // of returning null.
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cache for the Class object used by FQCN; it is null until the FQCN initializer fills it.
     */
    static Class cordysLoggerClass;
}
