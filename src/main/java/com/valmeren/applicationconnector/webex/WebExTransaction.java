package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the implementation of the ApplicationTransaction
 * interface for the WebEx Application Transaction
 */
public class WebExTransaction implements ApplicationTransaction {
    /**
     * The Web EX service.
     */
    private WebExConnector webexService;

    /**
     * The list of transactional objects involved in this transaction.
     */
    private Vector transactionalObjects;

    /**
     * SOAPTransaction.
     */
    private SOAPTransaction soapTransaction;

    /**
     * The commit event that will be sent upon commiting this transaction.
     */
    private int commitEvent;
    
    /**
     * The document used in case more nodes need to be created.
     */
    private Document document;
    
    /**
     * The url which points to WebEX servelet.
     */
    private URL url; 

    /**
     * The WebEX site ID.
     */
    private int siteId; 

    /**
     * The WebEx partner ID.
     */
    private String strPartnerID;
    
    static CordysLogger webexLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.WebExService");

    /**
     * Creates a transaction for the given connector and SOAP transaction.
     * @param connector 
     * @param transaction
     */
    public WebExTransaction (WebExConnector connector, SOAPTransaction transaction)
    {
        webexService = connector;
        soapTransaction = transaction;
        // The document belongs to the request envelope, so nodes created through it live in that
        // request's document.
        document = Node.getDocument(soapTransaction.getRequestEnvelope()); 
        
        url = connector.getURL();
        siteId = connector.getSiteID();
        strPartnerID = connector.getPartnerID();
    }

    /**
     * Adds a method to the internal vector of transactional objects.
     *
     * @param method is the method to add.
     */
    void add (WebExMethod method)
    {
        // The list is created lazily, so commit() must handle a transaction to which no method was
        // ever added.
        if (transactionalObjects == null)
            transactionalObjects = new Vector(10);

        transactionalObjects.addElement(method);
    }

    /**
     * @return WebExService Connector
     */
    WebExConnector getWebExService()
    {
        return this.webexService;
    }
    
    /**
     * @return soapTransaction
     */
    SOAPTransaction getSOAPTransaction()
    {
        return this.soapTransaction;
    }
    
    /**
     * Commits the current transaction.
     */
    public void commit ()
    {
        // With no methods added, nothing is committed and no event is published.
        if (transactionalObjects == null) return;

        Enumeration objects = transactionalObjects.elements();
        while (objects.hasMoreElements()) {
            WebExMethod object = (WebExMethod)objects.nextElement();
            object.commit();
        }
        // The event is published once, after every method has committed. No assignment to
        // commitEvent appears here, so it stays 0 and publish() sends nothing.
        webexService.publish(commitEvent);
    }

    /**
     * Checks whether this transaction can process the given method.
     *
     * @param pstrMethodType
     *            is the method.
     * @return true if it is able to process it, false otherwise.
     */
    public boolean canProcess (String pstrMethodType)
    {
        return "WebEx".equals(pstrMethodType);

    }

    /**
     * Calls the special method to process the specified body block.
     *
     * @param bodyBlock is the body block to process.
     * @return true if the specified body block was acceptable and the processing
     * was successful, false otherwise with an error specified int the response.
     */
    public boolean process (BodyBlock bodyBlock, BodyBlock response)
    {
        int iRequest = bodyBlock.getXMLNode();
        // The returned name is discarded, and WebExMethod.createWebExMethod reads it again itself.
        Node.getLocalName(iRequest); 

        WebExMethod webexMethod = WebExMethod.createWebExMethod(this, bodyBlock, response, this.url, this.siteId, this.strPartnerID);
        if (webexMethod == null)
        {
            // Returning false without a fault in the response covers request names that have no
            // matching WebExMethod.
            return false;
        }
        
        // The method is registered before prepare() runs, so commit() reaches it even when
        // prepare() returns false.
        add(webexMethod);

        return (webexMethod.prepare());
    }

    /**
     * Aborts the current transaction.
     */
    public void abort ()
    {
        if (webexLogger.isWarningEnabled())
        {
            webexLogger.warn("Abort in Webex Request");
        }
    }
}
