package com.valmeren.util.alert.consumers;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.AlertSeverity;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertConsumer;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Provides an implementation to log alerts to the alert logger.
 * The supported configuration properties for logger alert consumer is shows below.
 * <LoggerConsumer>
 *   <!-- This parameter defines the minimum severity for the alerts to be consumed.
 *        Possible values are Informational, Warning, Error and Critical.-->
 *        <severity>Warning</severity>
 *        </LoggerConsumer>.
 *        
 */
public class LoggerConsumer implements IAlertConsumer
{
    private static final CordysLogger s_alertLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Util.Alert");

    /**
     * The default severity value which represent the minimum severity value of the alert.
     */ 
    private AlertSeverity m_defaultSeverity = AlertSeverity.INFORMATIONAL;

    /**
     * Constructor for LoggerConsumer.
     */
    public LoggerConsumer()
    {
    }

    /* (non-Javadoc)
     * @see com.valmeren.util.alert.IAlertConsumer#initialize(int)
     */
    public void initialize(int nodeConfig) throws AlertConfigException
    {
        int severityNode = Find.firstMatch(nodeConfig, "?<severity>");
        // Without a severity element the INFORMATIONAL default stays, so every alert is logged.
        if(severityNode==0)
        {
            return;
        }
        String strSeverity = Node.getData(severityNode);
        m_defaultSeverity = AlertSeverity.fromString(strSeverity);        
    }

    /**
     * This Method compares the severity of an alert with a particular severity as defined in the consumer's configuration.
     * 
     * @param oAlert The alert whose severity is to be checked against the expected severity value.
     * @return true if the alerts severity is equal to or above the expected severity value or else returns false.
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
    
    /**
     * Logs the alert message to the alert logger.
     * 
     * @param oAlert
     *            The alert to log.
     */
    public void consume(CordysAlert oAlert)
    {
        if(!checkSeverityPreferences(oAlert))
        {
            return;
        }
        
        AlertSeverity alertSeverity = oAlert.getAlertID().getSeverity();

        Severity loggingSeverity;
        // Maps alert severities to logger levels: CRITICAL to FATAL, ERROR to ERROR, WARNING to
        // WARN, INFORMATIONAL to INFO.
        if (alertSeverity == AlertSeverity.CRITICAL)
        {
            loggingSeverity = Severity.FATAL;
        }
        else if (alertSeverity == AlertSeverity.ERROR)
        {
            loggingSeverity = Severity.ERROR;
        }
        else if (alertSeverity == AlertSeverity.WARNING)
        {
            loggingSeverity = Severity.WARN;
        }
        else if (alertSeverity == AlertSeverity.INFORMATIONAL)
        {
            loggingSeverity = Severity.INFO;
        }
        else
        {
            // The alert severity does not support our mapping
            throw new UnsupportedOperationException("Cannot map alerting severity '" + alertSeverity
                    + "' to a logging severity");
        }

        // only build the message if we are really going to log it.
        if (s_alertLogger.isEnabled(loggingSeverity))
        {
            int faultElt = oAlert.getMessage();
            // An alert with no message node is not logged at all.
            if (faultElt == 0)
            {
                return;
            }

            // log a copy of the alert message
            Document doc = new Document();
            int copyElt = 0;
            try
            {
                // Logs a parsed copy in a new Document instead of the alert's own node; if parsing
                // fails, node 0 is logged so the event is still recorded.
                copyElt = doc.parseString(Node.writeToString(faultElt,false));
                s_alertLogger.log(loggingSeverity, copyElt);
            }
            catch (Exception e)
            {
                s_alertLogger.log(loggingSeverity, 0);
            }
            finally
            {
                if (copyElt != 0)
                {
                    Node.delete(copyElt);
                }
            }
        }
    }
}
