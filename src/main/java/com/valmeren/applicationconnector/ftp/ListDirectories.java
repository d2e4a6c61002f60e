package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * ListDirectories class is used to get a list of files
 * present in one or more directories on the FTP server.
 */
class ListDirectories extends FTPMethod implements Runnable {
	private int responseNode; //Node representing the response body
	private int publishNode; 
	private int dirPathNode; //Directory path in each <path> tag
	private volatile boolean runFlag; //used for synchronizing threads
	/**
	 * Both counters belong to this instance and are reset by its constructor.
	 */
	private volatile int dirListed, dirToList; // dirListed - number of directories listed, dirToList - total number of directories specified by SOAP request
	static CordysLogger ftpLogger = 
			 CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");
	
 	ListDirectories(int requestXML, BodyBlock response, int noOfConnections, String orgContext, Processor processor)
	{
		super(processor, requestXML, response, noOfConnections, orgContext); //invoked parent class constructor
		dirListed = 0;
		dirToList = 0;
	}
 	
 	/**
 	 * commit() waits for all threads for listing the directories
	 * to complete execution and logs out from the FTP Server
 	 */
 	public void commit() 
	{
		// Spins without sleeping until every started thread has counted itself; each thread
		// counts itself even when its listing fails.
		while(dirToList != dirListed){} //Waits till the number of directories listed is equal to the total number of directories
		logout(); //logout from the FTP server
	}
	
 	/**
	 * prepare() checks for missing input parameters
	 * and connects to FTP Server
	 */
	public boolean prepare() 
	{
		try {
			logonToFTPServer(); //connects to FTP server
		} 
		catch (Exception e) 
		{
			int fault = response.createSOAPFault("Client.MissingInformation", e.getMessage());
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0074",
					fault);
			Node.getDocument(fault).createTextElement("errordescription",
					"Unable to connect to FTP Server", fault);
			return false;
		}
		if (ftpClients.size() == 0) 
		{			
			int fault = response.createSOAPFault("Client.MissingInformation", "Could not connect to FTP Server");
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0075",fault);
			Node.getDocument(fault).createTextElement("errordescription", "Could not connect to FTP server", fault);
			return false;
		}
		
		//Retrieving the subelements of the soap request
		responseNode = response.getXMLNode(); 
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<server>"), true), responseNode);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<user>"), true), responseNode);
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<notification-subject>"), true), responseNode);
		int pNode = Find.firstMatch(requestXML, "fChild<portno>");
		if (pNode > 0) 
		{
			Node.appendToChildren(Node.duplicate(pNode), responseNode);
		}

		/**
		 * Get the directory node
		 * Stop if there is no directory node describing the directories to list
		 */
		int dirNode = Find.firstMatch(requestXML, "fChild<directory>");
		if(dirNode == 0)
		{
			int fault = response.createSOAPFault("Client.MissingInformation", "No directory specified for listing");
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0002", fault);
			Node.getDocument(fault).createTextElement("errordescription", "Incorrect request protocol", fault);
			return false;
		}
		dirPathNode = Find.firstMatch(dirNode, "fChild<path>");
		// A directory element without any path child is rejected with the same protocol error as a
		// missing directory element.
		if(dirPathNode == 0)
		{
			int fault = response.createSOAPFault("Client.MissingInformation", "No directory specified");
			Node.getDocument(fault).createTextElement("errorcode", "WCP-5-0002", fault);
			Node.getDocument(fault).createTextElement("errordescription", "Incorrect request protocol", fault);
			return false;
		}
		// The whole directory element is cloned into the response before any thread starts,
		// because setStatus looks up the matching path nodes there.
		Node.appendToChildren(Node.clone(Find.firstMatch(requestXML, "fChild<directory>"), true), responseNode);
		/*
		 * For each path, spawn a thread to get the listing and add the listing to the response
		 */
		while(dirPathNode > 0) 
		{
			try 
			{
				//creating a new thread with dirToList as the thread name
				Thread t = new Thread(this, Integer.toString(dirToList));
				runFlag=false; //This is done to synchronize control between the parent and child thread
				t.start();
				// Busy-waits until the new thread has read dirPathNode and set runFlag; advancing
				// to the next sibling before that would let the thread list the wrong path.
				while(!runFlag) {}
				dirPathNode = Node.getNextSibling(dirPathNode);
				// The counter rises only after the thread was started, so commit waits for exactly
				// one completed listing per path that got a thread.
				dirToList++;	
			}
			catch (Exception e) 
			{
				if (ftpLogger.isErrorEnabled()) {
					ftpLogger.error("exception :" + e.getMessage(), e);
				}
			}
		}
		return true;
	}

	/**
	 * This is executed as a thread.
	 * Runs through a complete listing for one directory
	 */
	public void run()
	{
		try
		{
			Thread.currentThread(); //returns a reference to the currently running thread
			// The node is copied before runFlag is set because the parent advances dirPathNode as
			// soon as the flag turns true.
			int pathNode = dirPathNode; //shared variable used by the threads
			String path = Node.getData(dirPathNode, ""); //get path parameter from SOAP request
			runFlag = true; //used for synchronizing control between the parent and child thread
				
			FTPClient ftpClientObj = getFTPClientObject(); //Get a FTPClient object from the connection pool
			int filesNode;
			try {
				filesNode = ftpClientObj.listDirectory(pathNode); //Get the list of files from the given directory path  
			} finally {
				putFTPClientObject(ftpClientObj); //return the FTPClient object back to the connection pool
			}
			setStatus(path, filesNode); //set the response for the client
			// The increment comes after setStatus, so commit cannot log out while a listing is
			// still being attached to the response.
		} catch (Exception e) {
			if (ftpLogger.isErrorEnabled()) {
				ftpLogger.error("exception :" + e.getMessage(), e);
			}
		} finally {
			synchronized (this) {
				dirListed++;
			}
		}
	}
	/**
	 * Appends the listing to the matching path in the response
	 * @param path
	 * @param filesNode
	 */
	synchronized void setStatus(String path, int filesNode)
	{
		/* Finds the path in the response that matches the input path and 
		 * appends the listing to the response
		 */
		int dirNode = Find.firstMatch(responseNode, "fChild<directory>"); 
		int pathNode = Find.firstMatch(dirNode, "fChild<path>");
		while(pathNode > 0) 
		{
			try 
			{
				// Matching is by path text, so when two paths carry the same text every listing
				// for that text is appended to the first of them.
				if (Node.getData(pathNode,"").equals(path))		
				{
					Node.appendToChildren(filesNode, pathNode);
					break;
				}
				pathNode = Node.getNextSibling(pathNode);
			} 
			catch (Exception e) 
			{
				if (ftpLogger.isErrorEnabled()) {
					ftpLogger.error("exception :" + e.getMessage(), e);
				}
			}
		}	 
	}
}
