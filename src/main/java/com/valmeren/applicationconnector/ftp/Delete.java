/*
 * Handles a single-file delete request in two phases. prepare logs on, borrows a pooled client,
 * deletes the file named by the request's path element and keeps the server's reply; each failure
 * is turned into a SOAP fault and false. commit copies server, user, notification-subject, the
 * optional portno and path from the request into the response, adds the saved reply as a status
 * element and logs out. statusMsg is filled only by prepare, so commit reports it empty if prepare
 * did not get that far.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 *  inherits FTPMethod
 *  to delete 
 */
class Delete extends FTPMethod
{

	/**
	 * Reply text returned by the delete call; written to the response as the status element in
	 * commit.
	 */
	private String statusMsg = "";

	private Document document;

	// logger
	static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

	/**
	 * constructor with argumnets
	 * @param response
	 * @param noOfConnections
	 */
	Delete(int requestXML, BodyBlock response, int noOfConnections, String orgContext, Processor processor)
	{
		super(processor, requestXML, response, noOfConnections, orgContext);

	}

	/**
	 * commit method
	 */
	public void commit()
	{
		int responseXMLNode = response.getXMLNode();

		document = Node.getDocument( responseXMLNode );
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<server>" ) , true ) , responseXMLNode );
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<user>" ) , true ) , responseXMLNode );
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<notification-subject>" ) , true ) , responseXMLNode );

		// portno is optional, so it is copied only when found; firstMatch yields 0 for no match,
		// which the > 0 test relies on.
		int portNode = Find.firstMatch(requestXML,"fChild<portno>");
		if (portNode > 0)
		{
			Node.appendToChildren(Node.duplicate(portNode) , responseXMLNode);
		}

		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<path>" ) , true ) , responseXMLNode );

		document.createTextElement( "status" , statusMsg , responseXMLNode );

		logout();
	}

	/**
	 * prepare method to carry on preParation for the commit
	 */
	public boolean prepare()
	{
		try
		{
			logonToFTPServer();
		}
		catch(Exception e)
		{
			int detail = response.createSOAPFault( "Client.MissingInformation" , e.getMessage());
			Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0074" , detail);
			Node.getDocument(detail).createTextElement( "errordescription" , "Unable to connect to FTP Server" , detail);
			return false;
		}
		// Logon can return without throwing and still open no connections, which gets its own
		// fault.
		if(ftpClients.size()==0)
		{
			int detail = response.createSOAPFault( "Client.MissingInformation" , "Could not connect to FTP Server");
			Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0075" , detail);
			Node.getDocument(detail).createTextElement( "errordescription" , "Could not connect to FTP server" , detail);
			return false;
		}

		// A missing path element falls to the else branch, which reports a malformed request
		// instead of attempting a delete.
		int pathNode = Find.firstMatch( requestXML , "fChild<path>" );
		String path = "";
		if (pathNode > 0)
		{
			path = Node.getData( pathNode , "" );
			FTPClient ftpClientObj = getFTPClientObject();
			try
			{
				statusMsg = ftpClientObj.delete( path );
			}
			catch( Exception e )
			{
				if (ftpLogger.isErrorEnabled())
					ftpLogger.error( "exception" , e );
				int detail = response.createSOAPFault( "Server.Exception" , e.getMessage());
				Node.getDocument(detail).createTextElement( "errordescription" , "Unable to delete the file" , detail);
				return false;
			}
			finally
			{
				// The client goes back in finally, so a delete that throws does not leave it
				// checked out of the pool.
				putFTPClientObject(ftpClientObj);
			}
		}
		else
		{
			int detail = response.createSOAPFault( "Client.MissingInformation" , "No file specified to delete");
			Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0002" , detail);
			Node.getDocument(detail).createTextElement( "errordescription" , "Incorrect request protocol" , detail);
			return false;
		}

		return true;
	}
}
