package com.valmeren.util.alert.consumers;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.AlertSeverity;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertConsumer;
import com.valmeren.util.eventlog.NTLogger;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * This class implements the interface IAlertConsumer handler
 * for putting a system alert in an Event Log
 *
 *
 */
public class WinLogConsumer implements IAlertConsumer {

	/** The instance of NTLogger */
	private NTLogger oLogger = null;

	/**
	 * Default alert severity
	 */
   	AlertSeverity defaultSeverity = AlertSeverity.INFORMATIONAL;


	/**
	 * @param configurationNode
	 * @throws AlertConfigException
	 */
	public void initialize(int configurationNode) throws AlertConfigException {
			//Extract the server name
			String strServerName = Find.firstDataWithDefault(configurationNode,"?<servername>",null);
			// Both names default to null when their elements are absent and are passed to NTLogger
			// unchanged.
			String strAppName = Find.firstDataWithDefault(configurationNode,"?<applicationname>",null);
			try {
				//Instatiate an object of type NTLogger
				oLogger = new NTLogger(strServerName, strAppName);
			}
			catch(Throwable t) {
				// A failure here, for example a missing native library, is only logged; oLogger
				// stays null and consume then skips every alert with a warning.
				if(alertLogger.isErrorEnabled()) {
					alertLogger.error("WinLog consumer cannot be initialized.Check if required DLLs are available.", t);
				}
			}
			// The severity threshold is read even when the logger failed, and stays INFORMATIONAL
			// when no severity element exists.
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
		int configured  = defaultSeverity.getPriority();
		int incoming = oAlert.getAlertID().getSeverity().getPriority();
		if (incoming >= configured) {
			return true;
		}
		return false;
	}

	/**
	 * Implementation of consume method to consume the 
	 * alert by logging the event message to Windows App Log
	 * @param oAlert : Alert to be processed
	 */
	public void consume(CordysAlert oAlert) {

		if (oLogger == null) {
			if(alertLogger.isWarningEnabled()) {
				alertLogger.warn("WinLog consumer was not initialized. Alert not consumed.");
			}
			return;
		}

		//Alert severity configuration check
		if(!checkSeverityPreferences(oAlert))
			return;

		
		int strSeverity = 0;


		//Map the alert priority to the event type: 3 = error, 2 = warning, 1 = info
		int priority = oAlert.getSeverity().getPriority();
		// Priority 6 and above becomes event type 3, exactly 3 becomes type 2, and everything
		// else, including 0, becomes type 1.
		if(priority >= 6) {
			strSeverity = 3;
		} else if(priority == 3) {
			strSeverity = 2;
		} else {
			strSeverity = 1;
		}
		//Call the prepare message to prepare the string for logging to Event logs
		int alertNode = oAlert.getMessage();
		String logMsg = prepareMessage(alertNode);
		
		// prepareMessage only copies element data, so these replacements undo any entities left in
		// that text before it reaches the event log.
		logMsg = logMsg.replaceAll("&lt;", "<");
		logMsg = logMsg.replaceAll("&gt;", ">");
		//Log to Event log by calling method of NTLogger
		oLogger.log(logMsg, strSeverity);
	}

	/**
	 * Preapre the alert to write into Event logs
	 * @param alertNode
	 * @return alerts that to be logged to App Log
	 */
	private String prepareMessage(int alertNode) {

		int workingNode = 0;
		// Each field is added only when its element exists; a present but empty element still adds
		// its label with an empty value.
		StringBuffer alertMsg = new StringBuffer("Cordys Alert");
		alertMsg  = alertMsg.append("\n------------");	//Title
		workingNode = Find.firstMatch(alertNode,"?<MachineName>");	//Machine Name
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nMachine Name : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<ProcessId>");	//Process ID
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nProces ID : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<AlertId>");	//Alert ID
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nAlert ID : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<LocalizedMessage>");	//Localized Message
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nLocalized Message : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<DefaultMessage>");	//Default Message
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nDefault Message : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<Severity>");	//Severity
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nSeverity : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<SoapUser>");	//SOAP User
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nSOAP User : ").append(Node.getDataWithDefault(workingNode,""));
		}

		workingNode = Find.firstMatch(alertNode,"?<MachineUser>");	//Machine User
		if(workingNode != 0) {
			alertMsg = alertMsg.append("\nMachine User : ").append(Node.getDataWithDefault(workingNode,""));
		}

		// Unlike the other fields, the exception line is left out entirely when its text is blank.
		workingNode = Find.firstMatch(alertNode,"?<Exception>");	//Exception
		if(workingNode != 0) {
			String exData = Node.getDataWithDefault(workingNode,"");
			if (exData != null) {
				if (exData.trim().length() > 0) {
					alertMsg = alertMsg.append("\nException : ").append(exData);
				}
			}
		}
		return alertMsg.toString();
	}

	/**
	 * A handle to this cordys logger.
	 */
	private static CordysLogger alertLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Util.Alert");

}
