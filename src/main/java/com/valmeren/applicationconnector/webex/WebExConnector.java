package com.valmeren.applicationconnector.webex;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Application connector for WebEx.
 */

public class WebExConnector extends ApplicationConnector
{

    /**
     * The web url.
     */
    private URL url;

    /**
     * The site id.
     */
    private int siteId;

    /**
     * The bus service.
     */
    private String strService;

    /**
     * The partner id.
     */
    private String strPartnerID;

    /**
     * The subject to notify event service
     */
    private Subject subject;

    static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");

    /**
     * Reads the WebEx configuration of this connector.
     * 
     * @param soapProcessor
     *            is the SOAP processor for which this application connector was opened and is running.
     */
    public void open (Processor soapProcessor)
    {

        // Any failure in reading the configuration, including a missing service or an unparseable
        // site id, leaves open() as an IllegalStateException whose message starts with
        // "Configuration Error : ".
        try
        {
            int configurationInfo = this.getConfiguration();

            strService = soapProcessor.getSOAPNode();
            // The bus service is only checked and never read again in this class.
            if ("".equals(strService))
            {
                if (webexLogger.isWarningEnabled())
                {
                    webexLogger.warn("Corresponding BusService not found");
                }
                throw new IllegalStateException("Invalid Configuration : BusService not found");
            }

            String strURL = Find.firstData(configurationInfo, "?<url>", "");

            if ("".equals(strURL))
            {
                if (webexLogger.isWarningEnabled())
                {
                    webexLogger.warn("WebEx Servelet URL not found");
                }
                throw new IllegalStateException("Invalid Configuration : WebEx URL not found");
            }

            url = new URL(strURL);

            // A missing siteid element yields 0. A non-numeric value throws NumberFormatException,
            // which the generic catch turns into a configuration error.
            siteId = Integer.parseInt(Find.firstData(configurationInfo, "?<siteid>", "0"));
            strPartnerID = Find.firstData(configurationInfo, "?<partnerid>", "");
            if ("".equals(strPartnerID))
            {
                if (webexLogger.isWarningEnabled())
                {
                    webexLogger.warn("WebEx PartnerID not found");
                }
                throw new IllegalStateException("Invalid Configuration : WebEx PartnerID not found");
            }
        }
        catch (MalformedURLException malformedURLException)
        {
            throw new IllegalStateException("Configuration Error : " + malformedURLException.toString());
        }
        catch (Exception exception)
        {
            throw new IllegalStateException("Configuration Error : "+exception.toString());
        }

    }

    /**
     * Used to signal an Update to the event service.
     * 
     * @param notification
     *            is the notification ID.
     */
    void publish (int notification)
    {
        // Nothing is sent when no subject is set or the notification id is 0. No assignment to
        // subject appears in this class, so it stays null unless set elsewhere.
        if (subject != null && notification != 0)
        {
            try
            {
                subject.publish(notification);
            }
            catch (ExceptionGroup eg)
            {
                // A failed notification is only logged and never rethrown, so the caller's commit
                // still completes.
                if (webexLogger.isWarningEnabled())
                {
                    webexLogger.warn("Could not send update notification to the event service", eg);
                    webexLogger.warn(notification);
                }
            }
        }
    }

    /**
     * Creates a new Application Transaction based on the SOAP transaction.
     * 
     * @param soapTransaction
     *            is the SOAP transaction for which this connector was opened.
     * @return is the newly created application transaction object.
     */
    public ApplicationTransaction createTransaction (SOAPTransaction soapTransaction)
    {

        // Each transaction copies url, site id and partner id when it is built, so they must
        // already be set by open().
        return new WebExTransaction(this, soapTransaction);
    }

    public URL getURL ()
    {

        return this.url;
    }

    public int getSiteID ()
    {

        return this.siteId;
    }

    public String getPartnerID ()
    {

        return this.strPartnerID;
    }
}
