/*
 * Links the ISV package service to its SOAP processor. open stores the processor's connector in a
 * static field, opening it if needed, and reads a username and an encoded password from the
 * connector configuration. Request handlers later fetch that connector through getConnector, and
 * createTransaction wraps each incoming SOAP transaction.
 */
package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;


public class ISVPConnector extends ApplicationConnector{

    private Subject subject = null;
    private String username = null;
    private String pwd = null;

    /**
     * Shared by every instance and set only in open, so getConnector returns null until open has
     * run.
     */
    static Connector connector = null;

    static CordysLogger isvpLogger = CordysLogger
                                                                                 .getCordysLogger("Cordys.Integrator.ApplicationConnector.ISVP");

    public void open(Processor processor)
    {
        connector = processor.getConnector();
        if (!connector.isOpen())
        {
            connector.open();
        }

        int configurationInfo = getConfiguration();
        username = Find.firstData (configurationInfo, "?<username>", "");
        try
        {
          // The password is read as MIME Base64 and decoded as UTF-8 text; if any step throws, the
          // catch below ignores it and pwd stays null.
          String encodedPwd =  new String (Find.firstData (configurationInfo, "?<password>", "").getBytes(), "UTF-8");

            java.util.Base64.Decoder b64Decoder = java.util.Base64.getMimeDecoder ();
            byte[] bytes = b64Decoder.decode (encodedPwd);
           pwd = new String (bytes, "UTF-8");
        }
        catch(Exception exception)
        {

        }
    }


    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction)
    {
        return new Transaction(this, soapTransaction);
    }

    void publish(int notification)
    {
        // Nothing is sent when no subject is set or the notification handle is 0.
        if (subject == null || notification == 0)
        {
            return;
        }
        try
        {
            subject.publish(notification);
        }
        catch (ExceptionGroup eg)
        {
            // A failed publish is only logged at warning level and never reaches the caller.
            if (isvpLogger.isWarningEnabled())
            {
                isvpLogger.warn("Could not send update notification to the event service", eg);
            }
        }
    }

    public String getUsername()
    {
        return this.username;
    }

    public String getPassword()
    {
        return this.pwd;
    }

    static Connector getConnector()
    {
        return connector;
    }
}
