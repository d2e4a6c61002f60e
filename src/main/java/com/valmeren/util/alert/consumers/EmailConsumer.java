package com.valmeren.util.alert.consumers;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.AlertSeverity;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertConsumer;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class is used to consume email alerts. The supported configuration
 * properties for email alert consumer is shows below. < EmailConsumer> <!-- Name
 * of the system which sends the email. This is only used to set the 'from' part
 * of the email. This parameter is optional. --> <from></from> <!-- The primary
 * recipient. Can be a list of recipients separated by ';' --> <to></to><!-- The
 * additional recipient for carbon-copy. Can be a list of recipients -->
 * <cc></cc> <!-- The additional recipient for blind carbon-copy. 
 * Can be a list of recipients-->
 * <bcc></bcc> <!-- Specifies the Java mail session
 * properties. The host name of the SMTP server used to send and receive messages
 * --> <smtphost></smtphost> <!-- The port number of the SMTP
 * server used to send and receive messages --> <smtpport> 25 </smtpport>
 * <!--This parameter defines the minimum severity for the alerts to be
 * consumed.--> <severity>Warning</severity> </EmailConsumer>.
 * 
 */
public class EmailConsumer implements IAlertConsumer
{
    /**
     * Created in initialize and reused for every message, so it stays null until initialize
     * succeeds.
     */
    private Session oSession;

    /**
     * The from address.
     */
    private String strFrom;

    /**
     * The to address.
     */
    private String strTo;

    /**
     * The carbon copy address.
     */
    private String strCC;

    /**
     * The blind carbon copy address.
     */
    private String strBCC;

    /**
     * The default severity value which represent the minimum severity value of the alert.
     */
    AlertSeverity defaultSeverity = AlertSeverity.INFORMATIONAL;

    private static CordysLogger alertLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Util.Alert");

    /**
     * Per instance: the most recent initialize call on this instance decides whether this
     * instance sends mail.
     */
    private boolean isInitialized = false;
    
    /**
     * Constructor for EmailConsumer
     */
    public EmailConsumer()
    {
    }

    /*
     * (E) This method is used to configure the plugin for EmailConsumer
     * Consumer.
     * @see com.valmeren.util.alert.IAlertConsumer#initialize(int)
     */
    public void initialize(int configurationNode) throws AlertConfigException
    {

        String smtpHost = Find.firstDataWithDefault(configurationNode, "?<smtphost>", "");
        // A non-numeric smtpport throws NumberFormatException out of initialize; when the element
        // is absent the port is 25.
        int smtpPort = Integer.parseInt(Find
                .firstDataWithDefault(configurationNode, "?<smtpport>", "25"));
        // Fallback host name used in the default sender address when the local host name cannot be
        // resolved.
        String s_machineName = "cordys";
        try
        {
            java.net.InetAddress addr = java.net.InetAddress.getLocalHost();
            s_machineName = addr.getHostName();
        }
        catch (UnknownHostException e)
        {
            if (alertLogger.isInfoEnabled())
            {
                alertLogger.info("Could not get local host name. Using \"cordys\" instead.");
            }
        }
        // With no from element the sender is built from the host, for example "AlertSystem@" plus
        // the resolved machine name.
        strFrom = Find.firstDataWithDefault(configurationNode, "?<from>", "AlertSystem@"
                + s_machineName);
        strTo = Find.firstDataWithDefault(configurationNode, "?<to>", "");
        strCC = Find.firstDataWithDefault(configurationNode, "?<cc>", "");
        strBCC = Find.firstDataWithDefault(configurationNode, "?<bcc>", "");
        // An empty or blank to address leaves the consumer uninitialized, so every later consume
        // call only logs an error and sends nothing.
        if (strTo.trim().length() == 0)
        {
            // The flag belongs to this instance, so only this EmailConsumer is switched off.
            isInitialized = false;
            if (alertLogger.isErrorEnabled())
            {
                alertLogger.error("Could not initialize Email Consumer. The <to> address is empty.");
            }
            return;
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", "" + smtpPort);
        try
        {
            // Session.getDefaultInstance returns a process-wide session, so later calls may reuse
            // the properties from the first call rather than this host and port.
            oSession = Session.getDefaultInstance(props, null);
        }
        catch (Exception e)
        {
            isInitialized = false;
            if (alertLogger.isErrorEnabled())
            {
                alertLogger.error("Could not create mail session."
                        + "Check whether the smtpHost and smtpPort specified are correct."
                        + e.getMessage());
            }
            return;
        }
        // Initialization counts as successful before the severity is read, so a missing severity
        // element keeps the INFORMATIONAL default and lets every alert through.
        isInitialized = true;
        int severityNode = Find.firstMatch(configurationNode, "?<severity>");
        if (severityNode == 0)
        {
            return;
        }
        String strSeverity = Node.getData(severityNode);
        defaultSeverity = AlertSeverity.fromString(strSeverity);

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
        int configured = defaultSeverity.getPriority();
        // Compares priorities, so with a configured WARNING an ERROR alert passes and an
        // INFORMATIONAL one does not, assuming higher severities have higher priority.
        int incoming = oAlert.getAlertID().getSeverity().getPriority();
        if (incoming >= configured)
        {
            return true;
        }
        return false;
    }

    /*
     * (E) This method is used to cosume the email alert message.
     * @see com.valmeren.util.alert.IAlertConsumer#consume(com.valmeren.util.alert.CordysAlert)
     */
    public void consume(CordysAlert oAlert)
    {
        if (!isInitialized)
        {
            if (alertLogger.isErrorEnabled())
            {
                alertLogger
                        .error("The Email Consumer could not consume the alert as it was not initialized.");
            }
            return;
        }
        // Alerts below the minimum severity are dropped, and each drop is logged at error level.
        if (!checkSeverityPreferences(oAlert))
        {
            if (alertLogger.isErrorEnabled())
            {
                alertLogger
                        .error("The Email Consumer could not consume the alert as its severity was below the configured value.");
            }
            return;
        }
        try
        {
            MimeMessage oMessage = new MimeMessage(oSession);
            InternetAddress[] toAddress = null;
            InternetAddress[] ccAddress = null;
            InternetAddress[] bccAddress = null;
            // Recipients are separated by ';'; each part is passed to InternetAddress as it
            // stands, so a blank part such as a trailing ';' can make the constructor throw and
            // abort the whole send.
            String[] to = strTo.split(";");
            String[] cc = null;
            String[] bcc = null;
            toAddress = new InternetAddress[to.length];
            int i;
            for (i = 0; i < toAddress.length; i++)
            {
                toAddress[i] = new InternetAddress(to[i]);
            }
            oMessage.setFrom(new InternetAddress(strFrom));
            oMessage.setRecipients(Message.RecipientType.TO, toAddress);
            if (alertLogger.isInfoEnabled())
            {
                alertLogger.info(("" + to.length) + " TO Addresses Added.");
            }
            // CC and BCC are only set when they contain non-blank text; otherwise the message
            // carries just the TO recipients.
            if (strCC.trim().length() > 0)
            {
                cc = strCC.split(";");
                ccAddress = new InternetAddress[cc.length];
                if (cc.length > 0)
                {
                    for (i = 0; i < ccAddress.length; i++)
                    {
                        ccAddress[i] = new InternetAddress(cc[i]);
                    }
                    oMessage.setRecipients(Message.RecipientType.CC, ccAddress);
                    if (alertLogger.isInfoEnabled())
                    {
                        alertLogger.info(("" + cc.length) + " CC Addresses Added.");
                    }
                }
            }
            if (strBCC.trim().length() > 0)
            {
                bcc = strBCC.split(";");
                bccAddress = new InternetAddress[bcc.length];
                if (bcc.length > 0)
                {
                    for (i = 0; i < bccAddress.length; i++)
                    {
                        bccAddress[i] = new InternetAddress(bcc[i]);
                    }
                    oMessage.setRecipients(Message.RecipientType.BCC, bccAddress);
                    if (alertLogger.isInfoEnabled())
                    {
                        alertLogger.info(("" + bcc.length) + " BCC Addresses Added.");
                    }
                }
            }

            oMessage.setSubject("Severity :" + oAlert.getSeverity().toString() + "  AlertId :"
                    + oAlert.getID());
            String messageBody = prepareMessageBody(oAlert);
            // The plain text set here is replaced by the HTML content on the next line, so only
            // the HTML body is sent.
            oMessage.setText(Node.writeToString(oAlert.getMessage(), true));
            oMessage.setContent(messageBody, "text/html");
            Transport.send(oMessage);
        }
        catch (Throwable t)
        {
            if (alertLogger.isErrorEnabled())
            {
                alertLogger.error("The Email Consumer could not send email." + t.getMessage());
            }
            return;
        }
    }

    /**
     * This method is used to formulate the email message body from the email alert message input XML or NOM document.
     * 
     * @param oAlert  A NOM or XML document containing the email alert message.
     * @return returns the email alert message body.
     */
    private String prepareMessageBody(CordysAlert oAlert)
    {
        int message = oAlert.getMessage();
        StringBuffer messageBody = new StringBuffer();
        messageBody.append("<html><body>");
        messageBody.append("<b>This alert message is generated by Cordys BCP Alert System.</b><br><br>");
        // table definition
        messageBody
                .append("<table cellPadding=\"4\" border=\"2\" borderColor=\"#FFF\" style=\"border-collapse:collapse\">");
        // Time Stamp
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Time Stamp </td> ");
        messageBody.append("<td>");
        // Every value taken from the alert goes through escapeHtml so its text cannot add markup
        // to the HTML body.
        messageBody.append(escapeHtml(Node.getDataWithDefault(Find.firstMatch(message,
                "<CordysAlert><TimeStamp>"), "")));
        messageBody.append("</td></tr>");
        // Machine Name
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Machine Name </td> ");
        messageBody.append("<td>");
        messageBody.append(escapeHtml(Node.getDataWithDefault(Find.firstMatch(message,
                "<CordysAlert><MachineName>"), "")));
        messageBody.append("</td></tr>");
        // Machine User
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Machine User </td> ");
        messageBody.append("<td>");
        messageBody.append(escapeHtml(Node.getDataWithDefault(Find.firstMatch(message,
                "<CordysAlert><UserInfo><MachineUser>"), "")));
        messageBody.append("</td></tr>");
        // Alert ID
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Alert ID </td> ");
        messageBody.append("<td>");
        messageBody.append(escapeHtml(String.valueOf(oAlert.getAlertID().getID())));
        messageBody.append("</td></tr>");
        // Severity
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Severity </td> ");
        messageBody.append("<td>");
        messageBody.append(escapeHtml(Node.getDataWithDefault(
                Find.firstMatch(message, "<CordysAlert><Severity>"), "")));
        messageBody.append("</td></tr>");
        // Message
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Message </td> ");
        messageBody.append("<td>");
        String text = Node.getDataWithDefault(Find.firstMatch(message,
                "<CordysAlert><MessageInfo><DefaultMessage>"), "");
        messageBody.append(escapeHtml(text));
        messageBody.append("</td></tr>");
        messageBody.append("<tr border=2>");
        messageBody.append("<td><b>Localized Message </td> ");
        text = Node.getDataWithDefault(Find.firstMatch(message,
                "<CordysAlert><MessageInfo><LocalizedMessage>"), "");
        messageBody.append("<td>");
        messageBody.append(escapeHtml(text));
        messageBody.append("</td></tr>");
        // Exception
        String exceptionData = Node.getDataWithDefault(Find.firstMatch(message,
                "<CordysAlert><Exception>"), "");
        // The exception row appears only when the Exception element has non-blank text.
        if (exceptionData != null && exceptionData.trim().length() > 0)
        {
            messageBody.append("<tr border=2>");
            messageBody.append("<td><b>Exception </td> ");
            messageBody.append("<td>");
            messageBody.append(escapeHtml(Node.getDataWithDefault(Find.firstMatch(message,
                    "<CordysAlert><Exception>"), "")));
            messageBody.append("</td></tr>");
        }
        messageBody.append("</table>");
        messageBody
                .append("<br><center>---------- End of Message------------</center><br><br></body></html>");
        return messageBody.toString();
    }

    /**
     * Encodes the given text so that it is shown as plain text in the HTML message body.
     * 
     * @param value The text to encode.
     * @return The HTML encoded text.
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
