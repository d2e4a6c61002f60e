/*
 * Declares the fixed catalogue of core alert identifiers, each pairing an ID string with a
 * severity and a default message pattern. A CordysAlert built from one of them stores the ID,
 * formats the pattern with the alert's parameters under the en-US locale into its DefaultMessage
 * element, and copies the severity into its Severity element. The first digit of each ID matches
 * its severity: 1 for critical, 2 for error, 3 for warning and 4 for informational.
 */
package com.valmeren.util.alert;

/**
 * This is a collection of all Alerts that are raised by core Cordys
 */
public class IntegratorAlerts extends AlertID
{
	/**
	 * Constructs an Cordys event
	 *
	 * @param alertID The ID of the alert displayed to the user
	 * @param oSeverity The severity of the alert
	 * @param defaultMsg The default message associated with this alert
	 */
	private IntegratorAlerts(String alertID, AlertSeverity oSeverity, String defaultMsg)
	{
		// The constructor is private, so alert IDs of this type exist only as the constants
		// declared below.
		super(alertID, oSeverity, defaultMsg);
		// Assigned after the superclass constructor runs, so each constant here carries this
		// resource name.
		resourceName = "cordysbcpalerts";
	}

	/**
	 * Definitions of various alerts
	 */
	public static final AlertID MON_NO_START = new IntegratorAlerts("CORDYS_INT_1000",
			AlertSeverity.CRITICAL, "Failed to start Cordys Monitor. {0}");

	/**
	 * Placeholders are filled by position: parameters {"P1", "died"} give "SOAP Processor P1
	 * crashed. died", while with a single parameter the "{1}" stays in the text unchanged.
	 */
	public static final AlertID SP_CRASHED = new IntegratorAlerts("CORDYS_INT_1001",
			AlertSeverity.CRITICAL, "SOAP Processor {0} crashed. {1}");

	/**
	 * The pattern has no placeholder, so any parameters passed with this alert do not change its
	 * default message.
	 */
	public static final AlertID SYNCUP_NEWRING_FAIL = new IntegratorAlerts("CORDYS_INT_1002",
			AlertSeverity.CRITICAL,
			"A new ring cannot be formed successfully." +
			"If the problem persists contact Cordys Support.");

	public static final AlertID LDAP_SERVER_DOWN = new IntegratorAlerts("CORDYS_INT_1003",
			AlertSeverity.CRITICAL,
			"The LDAP Server cannot be accessed. Check if the server is running.");

	public static final AlertID WEB_APP_NORUN = new IntegratorAlerts("CORDYS_INT_2005",
			AlertSeverity.ERROR,
			"The web application cannot be run for {0}.  Please check system classpath settings.");

	public static final AlertID SP_NO_START = new IntegratorAlerts("CORDYS_INT_2000",
			AlertSeverity.ERROR, "Failed to start soap processor.  {0} {1}");

	public static final AlertID PS_NO_START = new IntegratorAlerts("CORDYS_INT_2001",
			AlertSeverity.ERROR, "Failed to start process {0}");

	public static final AlertID GTWY_NO_PSREQ = new IntegratorAlerts("CORDYS_INT_2002",
			AlertSeverity.ERROR, "Gateway failed to process request.{0}");

	public static final AlertID RPT_NO_SEND = new IntegratorAlerts("CORDYS_INT_2003",
			AlertSeverity.ERROR, "Unable to Send Usage Report to {0}");

	public static final AlertID CRPT_NO_SEND = new IntegratorAlerts("CORDYS_INT_2004",
			AlertSeverity.ERROR,
			"Unable to send Consolidated Report to License Service {0}. " +
			"Please visit http://customer.example or send an e-mail to license@vendor.example");

	/**
	 * Numeric parameters are formatted for en-US, so an Integer 1500 appears as "License has
	 * expired since 1,500 day(s)."
	 */
	public static final AlertID LIC_EXPIRED = new IntegratorAlerts("CORDYS_INT_3000",
			AlertSeverity.WARNING,
			"License has expired since {0} day(s). " +
			"Please use License Manager to send the usage report and obtain a new license key.");

	public static final AlertID RPT_NO_GET = new IntegratorAlerts("CORDYS_INT_3001",
			AlertSeverity.WARNING,
			"Unable to get Report from computer {0} . " +
			"Please check the status of web server and Java call service on this computer.");

	public static final AlertID KEY_NO_LOAD = new IntegratorAlerts("CORDYS_INT_3002",
			AlertSeverity.WARNING,
			"Unable to load key in computer {0} . " +
			" Please check the status of web server and Java call service on this computer.");

	public static final AlertID XMLSTORE_NO_UPD = new IntegratorAlerts("CORDYS_INT_3003",
			AlertSeverity.WARNING, "Unable to update object {0} in XML Store.");

	public static final AlertID XMLSTORE_OBJ_CORRUPT = new IntegratorAlerts("CORDYS_INT_3004",
			AlertSeverity.WARNING,
			"XML Store object {0} is corrupted. Object is not a valid XML.");

	public static final AlertID SYNCUP_MEM_KICKEDOUT = new IntegratorAlerts("CORDYS_INT_3005",
			AlertSeverity.WARNING, "Kicked out existing member(s). {0}.");

	public static final AlertID LIC_VALIDITY = new IntegratorAlerts("CORDYS_INT_4000",
			AlertSeverity.INFORMATIONAL,
			"License key is valid for {0} day(s).");

	/**
	 * INFORMATIONAL is also the severity that CordysAlert.getSeverity falls back to when its
	 * Severity element holds no data.
	 */
	public static final AlertID PS_STARTED = new IntegratorAlerts("CORDYS_INT_4001",
			AlertSeverity.INFORMATIONAL, "Process Launched : {0}");

	public static final AlertID RPT_SENT = new IntegratorAlerts("CORDYS_INT_4002",
			AlertSeverity.INFORMATIONAL, "Usage report sent to {0}. Response is {1}");

	public static final AlertID SYNCUP_NEW_JOINEES = new IntegratorAlerts("CORDYS_INT_4003",
			AlertSeverity.INFORMATIONAL, "New member(s) joined the ring.{0}");

	public static final AlertID MONITOR_STARTED = new IntegratorAlerts("CORDYS_INT_4004",
			AlertSeverity.INFORMATIONAL, "Monitor started : {0}");

	/**
	 * The parameter follows the full stop directly with no space, so a parameter "X" gives "Soap
	 * Processor Stopped.X".
	 */
	public static final AlertID PROCESSOR_STOPPED = new IntegratorAlerts("CORDYS_INT_4005",
			AlertSeverity.INFORMATIONAL, "Soap Processor Stopped.{0}");
}
