/*
 * Appends local files to files on an FTP server and reports the outcome of each one, both in the
 * SOAP response and in a published notification. prepare logs on, checks the request and copies
 * its connection details into a publish tree; parsePathNodes then checks each path entry and
 * starts one append thread per valid file through appendFile. Each call to setStatus counts one
 * finished append, writes any failure status into the publish tree, and the call that brings the
 * count to the total wakes commit, logs out and publishes. In synchronous mode commit waits on
 * syncObj for that last call before it copies the publish tree into the response; otherwise it
 * answers at once with the "Transfer in  progress" tree.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

/**
 *  inherits FTPMethod
 *  to append data to the target file
 */
class Append extends FTPMethod
{
	
	/**
	 * Number of append threads started by appendFile; commit, abort and setStatus compare against
	 * it to decide who logs out.
	 */
	private int noOfFilesToBeAppended;

	/**
	 * Finished appends counted by setStatus; only read and written there and in the commit wait
	 * loop.
	 */
	private int noOfFilesAppended; 

	/**
	 * publishNode will be send to topic for boradcasting
	 */
	private int publishNode;
	
	/**
	 * responseFilesNode will be sent along with response
	 */
	private int responseFilesNode;
	
	/**
	 * publishFilesNode will be sent along with publish message
	 */
	private int publishFilesNode;

	/**
	 * fileSeperator
	 */
	private String fileSeperator;

	/**
	 * publish flag
	 */
	private volatile boolean publishFlag;
	
	/**
	 * Monitor that commit waits on in synchronous mode and that setStatus notifies once the last
	 * append is counted.
	 */
	private Object syncObj;

	/**
	 * Owns every node built for the response and publish trees.
	 */
	private Document document;

	static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");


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


	Append(int requestXML, BodyBlock response, int noOfConnections, String orgContext, Processor processor)
	{
		super(processor, requestXML, response, noOfConnections, orgContext);
		// The document and monitor are created per instance, so concurrent Append requests never
		// share trees or wake each other.
		document = new Document();
		// Stays false until parsePathNodes has added every path entry, which keeps setStatus from
		// editing a publish tree that is still being built.
		publishFlag = false;
		syncObj = new Object();

	}
	/**
	 *  sets all initial arg's required
	 */
	public void initialSettings()
	{
		noOfFilesToBeAppended = 0;
		noOfFilesAppended = 0;

		String message  = "";
		FTPClient ftpClientObj = getFTPClientObject();
		try
		{
			// If the system command throws, message stays "" and the separator falls back to "/".
			message = ftpClientObj.systemCommand();
		}
		catch(Exception e)
		{
			if(ftpLogger.isErrorEnabled())
				ftpLogger.error( "exception" , e);
		}
		// The client is handed back even when the command failed, so later users still find it.
		putFTPClientObject(ftpClientObj);
		// A reply containing "Windows" in any case, for example "215 Windows_NT", selects a
		// backslash.
		if(message.toUpperCase().indexOf("WINDOWS")!=-1)
		{
			fileSeperator="\\";
		}
		else
		{
			fileSeperator="/";
		}
	}

	public boolean prepare()
	{
		try
		{
			// A logon exception and an empty client pool both end in a Client.MissingInformation
			// fault, with different error codes.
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
			Node.getDocument(detail).createTextElement( "errordescription" , "Unable to connect to FTP Server" , detail);
			return false;
		}
		// Counters and separator are reset only after a connection exists, because initialSettings
		// borrows a client.
		initialSettings();
		// The publish root gets copies of server, user and notification-subject, so the published
		// message names its connection without touching the request.
		publishNode = document.createElement( "Append" );
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<server>" ) , true ) , publishNode);
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<user>" ) , true ) , publishNode);
		Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<notification-subject>" ) , true ) , publishNode);

		int portNode = Find.firstMatch(requestXML,"fChild<portno>");
		// portno is optional; it is copied only when present.
		if (portNode > 0)
		{
			Node.appendToChildren(Node.duplicate(portNode) , publishNode);
		}

		try
		{
			int filesNode = Find.firstMatch(requestXML,"fChild<files>");
			int pathNode = Find.firstMatch(filesNode,"fChild<path>");
			// A request with no files element, or with files but no path, is refused before any
			// thread is started.
			if (filesNode==0)
			{
				int detail = response.createSOAPFault( "Client.MissingInformation" , "No Files specified for Append");
				Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0002" , detail);
				Node.getDocument(detail).createTextElement( "errordescription" , "Incorrect request protocol" , detail);
				return false;
			}
			if (pathNode==0)
			{
				int detail = response.createSOAPFault( "Client.MissingInformation" , "No File specified for Append");
				Node.getDocument(detail).createTextElement( "errorcode" , "WCP-5-0002" , detail);
				Node.getDocument(detail).createTextElement( "errordescription" , "Incorrect request protocol" , detail);
				return false;
			}
			parsePathNodes( filesNode);
			
		}
		catch (Exception e)
		{
			if(ftpLogger.isErrorEnabled())
				ftpLogger.error("exception", e);
			// Any exception while parsing becomes a Server.Exception fault and prepare returns
			// false.
			int detail = response.createSOAPFault( "Server.Exception" , e.getMessage());
			Node.getDocument(detail).createTextElement( "errordescription" , "Unable to append the files" , detail);
			return false;
		}
		

		return true;
	}

//	This method parses the input request and forks off seperate thread for files present in request	
	public void parsePathNodes( int filesNode )
	{
		try
		{
			String sourcePath = "";
			String targetPath = "";

			// The response and publish trees each get their own files list: the response list is a
			// detached element that commit attaches later, while the publish list is created under
			// publishNode.
			responseFilesNode = document.createElement( "files" );
			publishFilesNode = document.createElement( "files" , publishNode);

			int pathNode = Find.firstMatch( filesNode , "fChild<path>" );
			while (pathNode > 0)
			{
				sourcePath = "";
				targetPath = "";
				// check ascii or binary mode
				String type = Node.getAttribute( pathNode , "type" , "ascii" );
				// if type is not ascii or binary by default ascii
				if ( !( type.equals( "bin" ) || type.equals( "ascii" ) ) )
				{
					type = "ascii";
				}
				int sourceNode = Find.first( pathNode , "source" );
				if (sourceNode > 0)
				{
					sourcePath = Node.getData( sourceNode , "" ).trim();
				}
				// if source is empty 
				if ( sourcePath.equals( "" ) )
				{
					// Rejected entries get their status on the request node itself and are copied
					// into both trees, so both report every entry.
					document.createTextElement( "status" , "source File not specified" , pathNode );
					Node.appendToChildren( Node.duplicate( pathNode ) , responseFilesNode );
					Node.appendToChildren( Node.duplicate( pathNode ) , publishFilesNode );
					pathNode = Node.getNextSibling( pathNode );
					continue;
				}

				int targetNode = Find.first( pathNode , "target" );
				if (targetNode > 0)
				{
					targetPath = Node.getData( targetNode , "" ).trim();
				}

				File fileObj = new File( sourcePath );
				// if the file exist
				if (fileObj.exists())
				{
					// if the path is a directory
					if (fileObj.isDirectory())
					{
						document.createTextElement( "status" , "source path is a directory, try for file only" , pathNode );
						Node.appendToChildren( Node.duplicate( pathNode ) , responseFilesNode );
						Node.appendToChildren( Node.duplicate( pathNode ) , publishFilesNode );
					}
					else
					{
						// if the source is not a directory,but is like c:\abc\abc\ or
						// c:/abc/abc/
						if (sourcePath.charAt( sourcePath.length() - 1 ) == '\\' || sourcePath.charAt( sourcePath.length() - 1 ) == '/')
						{
							document.createTextElement( "status" , "source filename should be required" , pathNode );
							Node.appendToChildren( Node.duplicate( pathNode ) , responseFilesNode );
							Node.appendToChildren( Node.duplicate( pathNode ) , publishFilesNode );
							pathNode = Node.getNextSibling( pathNode );
							continue;

						}
						else if ( !targetPath.equals( "" ) )
						{
							// A target ending in a separator is refused: "logs/" fails,
							// "logs/a.txt" passes.
							if ( targetPath.indexOf( "\\" ) != -1 && targetPath.lastIndexOf( "\\" ) == targetPath.length() - 1 || 
								targetPath.indexOf( "/" ) != -1 && targetPath.lastIndexOf( "/" ) == targetPath.length() - 1)
							{
								document.createTextElement( "status" , "target filename should be specified" , pathNode );
								Node.appendToChildren( Node.duplicate( pathNode ) , responseFilesNode );
								Node.appendToChildren( Node.duplicate( pathNode ) , publishFilesNode );
								pathNode = Node.getNextSibling( pathNode );
								continue;
							}
						}
						else
						{
							// With no target, the source's file name is used, so "/tmp/x.log" is
							// appended to "x.log".
							targetPath = fileObj.getName();
						}

						int newPathNode = document.createElement( "path" );
						Node.setAttribute( newPathNode , "type" , type );
						document.createTextElement( "source" , fileObj.getAbsolutePath() , newPathNode );
						document.createTextElement( "target" , targetPath , newPathNode );
						// The publish copy is taken before the in-progress status is added, so it
						// carries "Transfer Completed" instead; setStatus overwrites this only on
						// failure.
						int newPublishPathNode = Node.duplicate( newPathNode );
						document.createTextElement( "status" , "Transfer in  progress" , newPathNode );

						Node.appendToChildren( newPathNode , responseFilesNode );
						document.createTextElement( "status" , "Transfer Completed" , newPublishPathNode );
						Node.appendToChildren( newPublishPathNode , publishFilesNode );						
						// Absolute source paths are stored in both trees because setStatus finds
						// an entry by exact source and target text.
						appendFile( fileObj.getAbsolutePath() , targetPath , type );
					}
				}
				else
				{
					document.createTextElement( "status" , "Source file not found" , pathNode );
					Node.appendToChildren( Node.duplicate( pathNode ) , responseFilesNode );
					Node.appendToChildren( Node.duplicate( pathNode ) , publishFilesNode );
				}
				pathNode = Node.getNextSibling( pathNode );
			}
			// The flag is raised even when the loop throws, so setStatus can never wait on it
			// forever.
			publishFlag = true;
		}
		catch ( Exception e )
		{
			publishFlag = true;
			throw e;
		}

	}
	/**
	 *  commit method
	 */
	public void commit()
	{
		int responseXMLNode = 0;
		responseXMLNode = response.getXMLNode();

		// A missing synchronous element defaults to "false", giving the immediate, asynchronous
		// answer.
		if (Node.getDataWithDefault(Find.firstMatch(requestXML,"fChild<synchronous>"), "false").equals("true"))
		{
			try
			{
				// With no appends started there is nothing to wait for; the while loop also covers
				// wakeups that arrive before the count is complete.
				if (noOfFilesToBeAppended != 0)
				{
					synchronized(syncObj)
					{
						while (noOfFilesAppended < noOfFilesToBeAppended)
						{
							syncObj.wait();
						}
					}
				}
			} 
			catch (Exception e)
			{
				if(ftpLogger.isErrorEnabled())
					ftpLogger.error("Exception", e);
			}
			
			// Copies every child of the publish root, from server through files with final
			// statuses, into the response.
			Node.duplicateAndAppendToChildren(Node.getFirstChild(publishNode),Node.getLastChild(publishNode),responseXMLNode);
			
		}
		else
		{
			Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<server>" ) , true ) , responseXMLNode);
			Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<user>" ) , true ) , responseXMLNode);
			Node.appendToChildren( Node.clone( Find.firstMatch( requestXML , "fChild<notification-subject>" ) , true ) , responseXMLNode);

			int portNode = Find.firstMatch(requestXML,"fChild<portno>");
			if (portNode > 0)
			{
				Node.appendToChildren(Node.duplicate(portNode) , responseXMLNode);
			}
			// The response files list is attached to the response itself, not copied.
			Node.appendToChildren(responseFilesNode , responseXMLNode);
		}

		// When appends are running, the last setStatus call logs out instead.
		if (noOfFilesToBeAppended == 0)
		{
			logout();
		}

	}

	/**
	 *  abort method, logs out unless appends were started; the last of them logs out when it ends
	 */
	void abort()
	{
		if (noOfFilesToBeAppended == 0)
		{
			logout();
		}
	}

	/**
	 *  appendFile method forks off seperate thread to do append and starts it
	 * 
	 * @param sourceFile
	 *            absolute source path of the file
	 * @param targetFile
	 *            target path with filename
	 * @param mode
	 *            ascii or binary mode
	 */
	public void appendFile( String sourceFile , String targetFile , String mode )
	{
		// Incremented before the thread starts; because setStatus waits for publishFlag, the total
		// is final before any finish is compared with it.
		noOfFilesToBeAppended++;
		AppendFileThread appendFile = new AppendFileThread( sourceFile , targetFile , mode , this );
		appendFile.start();
	}

	/**
	 * Synchronized on the instance, so concurrent completions update the counter and tree one at a
	 * time.
	 */
	synchronized void setStatus( String msg , String sourceFile , String targetFile )
	{
		while (!publishFlag)
		{
			
		}
		
		try
		{
			noOfFilesAppended++;
			if(ftpLogger.isDebugEnabled())
				ftpLogger.debug("source file is "+msg);
			
			// 226 is the FTP reply for a completed transfer; any other reply replaces the status
			// text, so "550 Access denied" becomes "Access denied".
			if(!msg.substring(0, 3).equals("226"))
			{
			
				int[] pathNodesList = Find.match( publishFilesNode , "?<path>" );
				int len = pathNodesList.length;
	
				for ( int i = 0 ; i < pathNodesList.length ; i++ )
				{
					// Every entry with the same source and target gets the status, not just the
					// first.
					if (Node.getData( Find.firstMatch( pathNodesList[i] , "fChild<source>" ) ).equals( sourceFile ) &&
						Node.getData( Find.firstMatch( pathNodesList[i] , "fChild<target>" ) ).equals( targetFile ))
					{
							Node.setDataElement( pathNodesList[i] , "status" , msg.substring(3).trim());
					}
				}
			}
			
			// Only the call that completes the count notifies, logs out and publishes, so each
			// happens once.
			if (noOfFilesAppended == noOfFilesToBeAppended)
			{
				synchronized(syncObj)
				{
					// notify is enough because only commit waits on syncObj.
					syncObj.notify();
				}
				
				logout();

				if(ftpLogger.isDebugEnabled())
					ftpLogger.debug("Files uploaded and publish Node is being send now");
			
				publishFTPMessage(ftpNotificationSubject,publishNode);
			}
	
		}
		catch (Exception e)
		{
			if(ftpLogger.isErrorEnabled())
				ftpLogger.error(" Exception while publishing" ,e);
		}
	}

}
