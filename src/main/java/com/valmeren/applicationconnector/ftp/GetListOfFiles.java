package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Vector;

/**
 * GetListOfFiles class is used to get a list of files
 * present in a directory on the FTP server.
 */
class GetListOfFiles extends FTPMethod 
{
	private String directory; //String , directory name obtained from the SOAP request
	private Vector listOfFiles = new Vector(); //Stores a list of files obtained from getListOfFiles method of FTPClient
	private String statusMsg = ""; 
	private Document document;
	static CordysLogger ftpLogger = 
			 CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");
	
	GetListOfFiles(int requestXML, BodyBlock response, int noOfConnections, String orgContext, Processor processor)
	{
		super(processor, requestXML, response, noOfConnections, orgContext); //invoked parent class constructor
	}

	/**
	 * prepare() connects to the FTP Server and lists
	 * the files of the requested directory
	 */
	public boolean prepare()
	{	
		try {
			//connects to the FTP server
			logonToFTPServer();
		} catch (Exception e) {
			int fault = response.createSOAPFault("Client.MissingInformation", e.getMessage());
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0074",
					fault);
			Node.getDocument(fault).createTextElement("errordescription",
					"Unable to connect to FTP Server", fault);
			return false;
		}
		// logonToFTPServer can return normally without adding any client to the pool, so an empty
		// pool is reported as its own fault with a separate error code.
		if ( ftpClients.size() == 0 )
		{
			int fault = response.createSOAPFault("Client.MissingInformation", "Could not connect to FTP Server");
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0075", fault);
			Node.getDocument(fault).createTextElement("errordescription", "Could not connect to FTP server", fault);
			return false;
		}
		
		//Get the directory parameter from SOAP request
		int dirNode=Find.firstMatch(requestXML, "fChild<directory>");
		// A missing or empty directory element yields an empty string, which is passed on
		// unchanged to the listing call.
		directory = Node.getData(dirNode, "");
		
		//Get a FTPClient object from connection pool
		FTPClient ftpClientObj= getFTPClientObject();
		try {
			statusMsg = ftpClientObj.getListOfFiles(directory, listOfFiles);//List all files from the given directory
		}
		catch(Exception e)
		{
			if (ftpLogger.isErrorEnabled()) {
				ftpLogger.error("exception :" + e.getMessage(), e);
			}
			int fault = response.createSOAPFault("Server", e.getMessage());
			Node.getDocument(fault).createTextElement("errordescription",
					"Unable to list files of the directory", fault);
			return false;
		}
		finally
		{
			putFTPClientObject(ftpClientObj); //return FTPClient object back to connection pool
		}
		return true;
	}	
	
	/**
	 * commit() formats the response obtained from the FTP Server
	 * and creates a response SOAP message
	 */

	public void commit() 
	{	
		int responseXMLNode = response.getXMLNode(); //returns the XMLNode object of body block of response message
		document = Node.getDocument(responseXMLNode); //returns the document that contains the body block
		//Retrieving the subelements of the soap request
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<server>"), true), responseXMLNode);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<user>"), true), responseXMLNode);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<notification-subject>"), true), responseXMLNode);
		int portNode = Find.firstMatch(requestXML, "fChild<portno>");
		if ( portNode > 0 )
		{
			Node.appendToChildren(Node.duplicate(portNode), responseXMLNode);
		}
		int dirNode = Find.firstMatch(requestXML, "fChild<directory>");
		if ( dirNode > 0 )
		{
			Node.appendToChildren(Node.duplicate(dirNode), responseXMLNode);
		}
		//compute the output data
		Enumeration fileEnum = listOfFiles.elements();
		// The status element is always written, even when no file was listed; each file name
		// becomes its own file element in list order.
		if(listOfFiles.size()!=0)
		{
			while(fileEnum.hasMoreElements())
			{
				document.createTextElement("file", fileEnum.nextElement().toString(),responseXMLNode);
			}
		}
			document.createTextElement("status", statusMsg, responseXMLNode);
		// The logout happens here rather than in prepare, so the session stays open until the
		// response is built.
		logout();

	}
}
