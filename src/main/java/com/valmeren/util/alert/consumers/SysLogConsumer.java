package com.valmeren.util.alert.consumers;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.AlertSeverity;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertConsumer;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.internal.CordysAlertLayout;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class implements the interface IAlertConsumer handler for putting a system
 * alert in an Event Log
 * 
 * 
 */
public class SysLogConsumer implements IAlertConsumer {

	/**
	 * The default SysLogger
	 */
	SyslogAppender sysAppender;

	/**
	 * @param configurationNode
	 * @throws AlertConfigException
	 */
	public void initialize(int configurationNode) throws AlertConfigException {
		// The server falls back to "localhost" and the facility to LOCAL7 when their elements are
		// missing or blank, so a bare configuration still yields a working appender.
		String syslogServer   = Find.firstDataWithDefault(configurationNode,"?<syslogserver>","");
		String facilityStr    = Find.firstDataWithDefault(configurationNode,"?<facility>","");
		
		if(syslogServer == null || syslogServer.trim().length() == 0) {
			syslogServer = "localhost";
			if(alertLogger.isWarningEnabled()) {
				alertLogger.warn("The syslog server is not configured. Using \"localhost\" instead.");
			}
		}
		
		if(facilityStr == null || facilityStr.trim().length() == 0) {
			facilityStr = "LOCAL7";
			if(alertLogger.isWarningEnabled()) {
				alertLogger.warn("The syslog server is not configured. Using \"LOCAL7\" instead.");
			}
		}
		
		// Depending on the facility, construct the appropriate appender
		int appender = 0;
		// Facility names match case-insensitively; any name outside this list leaves the consumer
		// uninitialized instead of throwing, and consume then only logs an error.
		if("KERN".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_KERN;
		} else if("USER".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_USER;
		} else if("MAIL".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_MAIL;
		} else if("DAEMON".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_DAEMON;
		} else if("AUTH".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_AUTH;
		} else if("SYSLOG".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_SYSLOG;
		} else if("LPR".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LPR;
		} else if("NEWS".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_NEWS;
		} else if("UUCP".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_UUCP;
		} else if("CRON".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_CRON;
		} else if("AUTHPRIV".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_AUTHPRIV;
		} else if("FTP".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_FTP;
		} else if("LOCAL0".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL0;
		} else if("LOCAL1".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL1;
		} else if("LOCAL2".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL2;
		} else if("LOCAL3".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL3;
		} else if("LOCAL4".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL4;
		} else if("LOCAL5".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL5;
		} else if("LOCAL6".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL6;
		} else if("LOCAL7".equalsIgnoreCase(facilityStr)) {
			appender = SyslogAppender.LOG_LOCAL7;
		} else {
			if(alertLogger.isErrorEnabled()) {
				alertLogger.error("The configured facility does not exist. Check the spelling or refer to the documentation.");
			}
			initialized = false;
			return;
		}

		// The appender is created before the severity is read, so an initialized consumer keeps
		// INFORMATIONAL as its threshold when no severity element exists.
		sysAppender = new SyslogAppender(new CordysAlertLayout(), syslogServer, appender);
		
		initialized = true;
		
		int severityNode = Find.firstMatch(configurationNode,"?<severity>");
		
		if (severityNode == 0) {
			return;
		}
		
		String strSeverity = Node.getData(severityNode);
		defaultSeverity = AlertSeverity.fromString(strSeverity);
	}

	/**
	 * Checks the alert severity, with the severity configured in the configuration xml
	 * If the alert severity is more than or equal to that of configured severity
	 * it returns true, otherwise false will be returned.
	 * @param oAlert 
	 * @return Whether alert frame work will log the event or not.
	 */
	private boolean checkSeverityPreferences(CordysAlert oAlert) {
		// An alert passes when its priority is at least the configured one; equal priorities are
		// logged.
		int configured  = defaultSeverity.getPriority();
		int incoming = oAlert.getAlertID().getSeverity().getPriority();
		if (incoming >= configured) {
			return true;
		}
		return false;	
	}
	
	/**
	 * @param oAlert
	 */
	public void consume(CordysAlert oAlert) {

		// Only a facility that matched one of the known names sets this flag, so an unrecognised
		// facility turns every later alert into an error log entry.
		if (initialized == true) {

			if(!checkSeverityPreferences(oAlert)) {
				if(alertLogger.isInfoEnabled()) {
					alertLogger.info("The SysLog Consumer could not consume the alert as its severity was below the configured value.");
				}
				return;
			}
			
			int priority = oAlert.getAlertID().getSeverity().getPriority();
			
			Level logPriority = null;
			
			// Only priorities 0, 3, 6 and 9 map to a log4j level; any other value leaves the level
			// null in the event.
			if (priority == 0) {
				logPriority = Level.INFO;
			}
			else
			if (priority == 3) {
				logPriority = Level.WARN;
			}
			else
			if (priority == 6) {
				logPriority = Level.ERROR;
			}
			else
			if (priority == 9) {
				logPriority = Level.FATAL;
			}
			
			int alertNode = oAlert.getMessage();

			// We return a string and we revert all
			// entities.
			// if not, syslog will take the entity.
			String alertMessage = Node.writeToString(alertNode, true); 
			// Serialising escapes angle brackets as entities; turning them back keeps the alert
			// XML readable in syslog. Other entities such as &amp; stay escaped.
			alertMessage = alertMessage.replaceAll("&lt;", "<");
			alertMessage = alertMessage.replaceAll("&gt;", ">");
			LoggingEvent event = new LoggingEvent("com.valmeren.util.alert.consumers.SysLogConsumer",
				Logger.getLogger("CordysAlertSystem"),
				logPriority,
				alertMessage,
				null);
			sysAppender.append(event);
		} else {
			if(alertLogger.isErrorEnabled()) {
				alertLogger.error("The SysLog Consumer could not consume the alert as it was not initialized.");
			}
		}
	}

	/**
	 * A handle to this cordys logger.
	 */
	private static CordysLogger alertLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Util.Alert");
	
	/**
	 * Default alert severity
	 */
	AlertSeverity defaultSeverity = AlertSeverity.INFORMATIONAL;

	/**
	 * Is the consumer initialised
	 */
	boolean initialized = false;
}
