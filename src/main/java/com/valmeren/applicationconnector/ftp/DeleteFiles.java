/*
 * Deletes several paths concurrently, one worker thread per path element under the request's files
 * element. prepare logs on, copies server, user, notification-subject, the optional portno and the
 * whole files element into the response, then for each path stores it in the shared path field,
 * starts a thread on this object and spins until that thread has copied the path and raised
 * runFlag. Each run borrows a client, deletes, returns the client and attaches the result node
 * under the matching path in the response. commit spins until filesDeleted equals filesToDelete,
 * then logs out.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * inherits FTPMethod and implements Runnable to delete multiple files at a time
 * 
 */
class DeleteFiles extends FTPMethod implements Runnable
{
	/**
	 * Response body node, set in prepare and searched by setStatus for the copied path elements.
	 */
	private int responseNode;

	private String path;

	private char fileSeperator = '\\';

	/**
	 * Handshake flag: prepare clears it before starting a worker, and the worker sets it once it
	 * has taken its own copy of path.
	 */
	private volatile boolean runFlag;

	private Document document;

	/**
	 * Raised by each worker in its finally block, so failed deletes are counted too; commit waits
	 * for it to match filesToDelete.
	 */
	private volatile int filesDeleted;

	/**
	 * Raised by prepare once for each worker it starts.
	 */
	private volatile int filesToDelete;

	// logger
	static CordysLogger ftpLogger = CordysLogger .getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

	/**
	 * constructor with argumnets
	 * 
	 * @param requestXML
	 *            request XML to parse from
	 * @param response
	 *            response XML from app-dns to process
	 * @param noOfConnections
	 *            no of connections to be opened
	 */
	DeleteFiles(int requestXML, BodyBlock response, int noOfConnections, String orgContext, Processor processor)
	{
		super(processor, requestXML, response, noOfConnections, orgContext);
		filesDeleted = 0;
		filesToDelete = 0;
	}

	/**
	 * commit method
	 */
	public void commit()
	{
		// Waits until every started worker has finished, so logout cannot close connections that
		// workers still use.
		while (filesToDelete != filesDeleted)
		{
		}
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
		if (ftpClients.size()==0)
		{
			int detail = response.createSOAPFault( "Client.MissingInformation" , "Could not connect to FTP Server");
			Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0075" , detail);
			Node.getDocument(detail).createTextElement( "errordescription" , "Could not connect to FTP Server" , detail);
			return false;
		}
		
		responseNode = response.getXMLNode();

		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<server>" ) , true ) , responseNode );
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<user>" ) , true ) , responseNode );
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<notification-subject>" ) , true ) , responseNode );

		int portNode = Find.firstMatch(requestXML,"fChild<portno>");
		if (portNode > 0)
		{
			Node.appendToChildren(Node.duplicate(portNode) , responseNode);
		}

		int filesNode = Find.firstMatch( requestXML , "fChild<files>" );
		
		if (filesNode == 0)
		{
			int detail = response.createSOAPFault( "Client.MissingInformation" , "No File specified for deletion");
			Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0002" , detail);
			Node.getDocument(detail).createTextElement( "errordescription" , "Incorrect request protocol" , detail);
			return false;
		}
		
		int pathNode = Find.firstMatch( filesNode, "fChild<path>");
		if (pathNode == 0)
		{
			int detail = response.createSOAPFault( "Client.MissingInformation" , "No File specified for deletion");
			Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0002" , detail);
			Node.getDocument(detail).createTextElement( "errordescription" , "Incorrect request protocol" , detail);
			return false;
		}

		
		// The files element is copied into the response before any worker starts, because
		// setStatus looks up path elements in that copy.
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<files>" ) , true ) , responseNode );

		while (pathNode > 0)
		{
			try
			{
				path = Node.getData( pathNode , "" );
				// The thread is named after the current count, so the first path runs as "0", the
				// second as "1".
				Thread t = new Thread( this, Integer.toString( filesToDelete ) );
				runFlag = false;
				t.start();
				// Holding here keeps the next loop pass from overwriting path before this worker
				// has read it.
				while (!runFlag)
				{
				}
				pathNode = Node.getNextSibling( pathNode );
				filesToDelete++;
			}
			catch (Exception e)
			{
				if (ftpLogger.isErrorEnabled()) ftpLogger.error("exception", e);
			}
		}
		return true;
	}

	/**
	 * run method, deletes the files at the current path
	 */
	public void run()
	{
		try
		{
			Thread.currentThread();
			// path is copied to a local before runFlag is set, since prepare may overwrite path as
			// soon as the flag is true.
			String tPath = path;
			runFlag =true;
			FTPClient ftpClientObj = getFTPClientObject();
			int resultNode;
			try
			{
				resultNode = ftpClientObj.deleteFiles( tPath );
			}
			finally
			{
				putFTPClientObject(ftpClientObj);
			}
			// Reached only when deleteFiles returned; the client is already back in the pool by
			// then.
			setStatus( tPath, resultNode );
		}
		catch( Exception e )
		{
			if (ftpLogger.isErrorEnabled())
				ftpLogger.error( "exception" , e );
		}
		finally
		{
			// The increment is done under the object lock because ++ on a volatile field is not
			// atomic across workers.
			synchronized (this)
			{
				filesDeleted++;
			}
		}
	}

	/**
	 * setStatus method
	 * 
	 * @param path
	 *            absolute path
	 * @param resultNode
	 *            node to be appended
	 */
	synchronized void setStatus( String path , int resultNode )
	{
		// Finds the response's path element whose text equals path and appends resultNode under
		// it; with paths a and b, the result for b lands under the second element. If no element
		// matches, nothing is appended. The method is synchronized so concurrent workers do not
		// modify the response tree at the same time.
		int filesNode = Find.firstMatch( responseNode, "fChild<files>" );
		int pathNode = Find.firstMatch( filesNode , "fChild<path>" );
		while (pathNode > 0)
		{
			try
			{
				if (!Node.getData( pathNode , "" ).equals( path ))
				{
					pathNode = Node.getNextSibling( pathNode );
					continue;
				}
				Node.appendToChildren( resultNode , pathNode );
			}
			catch (Exception e)
			{
				if (ftpLogger.isErrorEnabled()) ftpLogger.error("exception", e);
				continue;
			}
			break;
		}
	}
}
