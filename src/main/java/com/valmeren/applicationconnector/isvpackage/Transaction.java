package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Vector;

public class Transaction implements ApplicationTransaction 
{
	
	/**
	 * Logger object for the isvp connector.
	 */
	static CordysLogger isvpLogger =  CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.OutlookService");	

	/**
	 * Created lazily by add(), so it stays null while no method has been added; commit() relies on
	 * that null check.
	 */
	private Vector transactionalObjects;
	private ISVPConnector isvpService;
	private SOAPTransaction soapTransaction;
	private Document document;
	private String userName;
	private String pwd;
	
	
	Transaction(ISVPConnector isvpService, SOAPTransaction soapTransaction) 
	{
		this.isvpService = isvpService;
		this.soapTransaction = soapTransaction;
		// The document comes from the request envelope and is taken once per transaction.
		document = Node.getDocument(soapTransaction.getRequestEnvelope());
		// Credentials are read from the connector when the transaction is built and then passed to
		// each method it creates.
		userName = isvpService.getUsername();
		pwd = isvpService.getPassword();
	}

	/**
	 * Add an ISVPackageMethod to this transaction.
	 */
	void add(ISVPackageMethod method)
	{
		if (transactionalObjects == null) 
		{
			transactionalObjects = new Vector(10);
		}
		transactionalObjects.addElement(method);
	}

	ISVPConnector getISVPService() 
	{
		return isvpService;
	}

	SOAPTransaction getSOAPTransaction() 
	{
		return soapTransaction;
	}


	/**
	 * canProcess method checks whether the operation can be
	 * processed by this connector or not.
	 */
	public boolean canProcess(String type) 
	{
		// Only the exact, case-sensitive type "ISVPackage" is accepted.
		return "ISVPackage".equals(type);
	}

	/**
	 * commit method is called by the Application Connector Framework
	 * for every transaction. This method executes all the requests made in the
	 * same transaction. If no SOAP request is found, the method returns. 
	 * 
	 */
	public void commit() 
	{
		// check for SOAP requests
		if (transactionalObjects == null) 
		{
			return;
		}

		// There are operations -- execute them all one by one
		for (Enumeration objects = transactionalObjects.elements();
				objects.hasMoreElements();) 
		{
			// Methods are committed in the order process() added them. Every added method is
			// committed, including one whose prepare() returned false.
			ISVPackageMethod object = (ISVPackageMethod)objects.nextElement();
			object.commit();

			if(this.isvpLogger.isInfoEnabled())

				isvpLogger.info("Response from ISVP Connector is ..."+ 
						Node.writeToString(object.response.getXMLNode(), true));
		}
	}

	/**
	 * abort method is called by the Application Connector Framework
	 * to abort the transaction. Nothing needs to be undone here.
	 *  
	 */
	public void abort() 
	{
		
	}

	/**
	 * Processes the request.
	 * The created method is added to the transactionalObjects
	 * vector and its prepare stage is called.
	 * 
	 */
	public boolean process(BodyBlock bodyBlock, BodyBlock response) 
	{
		ISVPackageMethod isvpackageMethod;

		int request = bodyBlock.getXMLNode();
		
		if(this.isvpLogger.isInfoEnabled())

			this.isvpLogger.info("Request received to the ISVP Connector is ..."+ 
				Node.writeToString(request, true));
		
		Node.getLocalName(request);
		
		// A null method means the request is not handled, and nothing is added to the transaction.
		if ((isvpackageMethod = ISVPackageMethod.createISVPackageMethod(this, 
				bodyBlock, response, userName, pwd)) == null) 
		{
			return false;
		}

		// The method is added before prepare() runs, so it stays in the list even when prepare()
		// fails.
		add(isvpackageMethod);

		return isvpackageMethod.prepare();
	}
}
