/*
 * Runs audit jobs. For each job named in an input XML tree, it reads the job definition and the
 * previous snapshot from the XML store, calls the job's SOAP methods in one request, and merges
 * the responses into a new snapshot. It then diffs the new snapshot against the old one, stores
 * the new snapshot and sends the difference to the audit store. An initializeAuditProcess overload
 * must run before processJobs, because it sets the document, connector, input root, user context
 * and organization that every later request uses. Nodes are integer handles where 0 means none,
 * and the node-returning methods report failure as 0.
 */
package com.valmeren.tools.audit;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DirectorySearchResults;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Holds the state for one run; main and runJob each create a fresh instance.
 */
public class AuditJobRunner
{
	String InputXml							= null;
	String UserContext				= null;
	/**
	 * When null, writeToLog does nothing, so the run proceeds without a log.
	 */
	String LogFilePathname 		= null;
	/**
	 * Handle of the input root; each child is a job element named by its job ID, whose children
	 * name methods whose parameters should be overridden.
	 */
	int Inputs								= 0; 	
    int Jobs 								= 0; 	
	int Objects 							= 0;
	/**
	 * Opened lazily by writeToLog and cleared after closing, so a later write reopens the file and
	 * appends.
	 */
	RandomAccessFile logFile 				= null;
	/**
	 * Suffix of the user context starting at its first "o="; used only when a user context is set,
	 * to scope requests to that organization.
	 */
	String organization 					= null;
	/**
	 * Document in which request, snapshot and key elements are created.
	 */
	Document doc							= null;
	
	Connector connector 					= null;

	private final String XML_STORE			= "http://schemas.cordys.com/1.0/xmlstore";
	/**
	 * Prefix of every XML store key: job definitions live at prefix plus job ID, snapshots at
	 * prefix plus "LatestSnapShotForJob_" plus job ID.
	 */
	private final String AUDIT_PATH			= "Cordys/WCP/Audit/";
	private final String AUDIT_STORE		= "http://schemas.cordys.com/1.0/audit";

	void writeToLog(String Message){
		try{
			if(LogFilePathname != null){
				if(logFile == null){			
					File log = new File(LogFilePathname);
					// createNewFile leaves an existing file alone, so logs from earlier runs are
					// kept and appended to.
					log.createNewFile();
					logFile = new RandomAccessFile(log,"rw");
				}
				// Seeking to the end before each write keeps every message appended after existing
				// content.
				logFile.seek(logFile.length());
				logFile.writeBytes(Message + "\r\n");
			}
		}
		catch(Exception e){
			System.out.println("Error while writing into log file"+ e.toString());
		}
	}

	/**
	 * Sends the message that holds the given method element and returns the first element of the
	 * response body. It returns 0 on a fault or an exception, and logs the exception.
	 */
	int getSOAPResponse(int soapRequest){
		try{
			int responseBody = SOAPMessage.getBodyNode(connector.sendAndWait(Node.getParent(soapRequest)));
			int resultNode = Node.getFirstElement(responseBody);

			// A SOAP fault is reported as 0
			if(! Node.getName(resultNode).equals("SOAP:Fault"))
			{
				return resultNode;
			}		
		}
		catch(Exception e){
			writeToLog(e.toString());			
		}
		return 0;
	}

	boolean updateSnapshot(String pathName, int newSnapShot){
		try{
			Document document			= doc;
			int responseNode 			= 0;
			int updateRequest 		= connector.createSOAPMethod(XML_STORE,"UpdateXMLObject");
			// The sender element lies in the grandparent of the method node, outside the method
			// itself, so the user is set on the message as a whole.
			int sender 						= Find.firstMatch(Node.getParent(Node.getParent(updateRequest)),"?<sender>");
			
			if(UserContext != null)
			{
				Node.setDataElement(sender, "user", UserContext);
			}

			int tuple 						= Node.getDocument(sender).createElement("tuple",updateRequest);
			Node.setAttribute(tuple,"version","organization");
			// The tuple writes the snapshot unconditionally under the given key, replacing
			// whatever is stored there.
			Node.setAttribute(tuple,"unconditional","true");
			Node.setAttribute(tuple,"key",AUDIT_PATH+pathName);
			int newTag 						= Node.getDocument(sender).createElement("new",tuple);
			Node.duplicateAndAppendToChildren(newSnapShot,newSnapShot, newTag);

			if(getSOAPResponse(updateRequest) != 0)
			{
				return true;
			}
			else
			{
				writeToLog("Error while updating snapshot");
				return false;
			}
		}
		catch(Exception e){
			writeToLog("Error while updating snapshot " + e.toString());
			return false;
		}
	}

	/**
	 * Reads an XML store object and returns its root only when the root's trimmed tag equals
	 * chekTagName, else 0. The returned node lives inside the response tree.
	 */
	int getXMLObjectFromAudit(String pathName, String chekTagName){
		int resultNode 		= 0;
		try{
			int responseNode 	= 0;
			int jobsRequest 	= connector.createSOAPMethod(XML_STORE,"GetXMLObject");
			if(UserContext != null)
			{
				int sender = Find.firstMatch(Node.getParent(Node.getParent(jobsRequest)),"?<sender>");
				Node.setDataElement(sender, "user", UserContext);
			}
			int file = doc.createTextElement("key",AUDIT_PATH+pathName,jobsRequest);
			Node.setAttribute(file,"version","organization");
			resultNode = getSOAPResponse(jobsRequest);
			if(resultNode != 0){
				// The stored object sits three first-child levels below the response method
				// element.
				for(int i = 0; i < 3; i++)
				{
					resultNode = Node.getFirstChild(resultNode);
				}
				if((resultNode != 0) && ( (Node.getName(resultNode)).trim().compareTo(chekTagName) == 0))
				{
					return resultNode;
				}
				else
				{
					writeToLog( pathName + "  Was not found in XmlStore with root tag "+chekTagName);
					return 0;
				}
			}
			else
			{
				writeToLog("Error while reading " +  pathName);
				return 0;
			}
		}
		catch(Exception e){
			writeToLog("Error while reading jobs from XmlStore");
			return 0;
		}
	}

	/**
	 * Sends a difference tree to the audit store's Update method, organization-scoped when a user
	 * context exists, and returns whether a non-fault response came back.
	 */
	boolean updateAuditDatasource(int updateRequest){
		try{
			int updateSOAPRequest 	= 0;
			if(UserContext != null)
			{
				updateSOAPRequest = connector.createSOAPMethod(organization,AUDIT_STORE,"Update");				
			}
			else
			{
				updateSOAPRequest = connector.createSOAPMethod(AUDIT_STORE,"Update");
			}
			if(updateSOAPRequest == 0)
			{
				writeToLog("Error while creating update SOAP request");
				return false;
			}
			if(UserContext != null)
			{
				int sender = Find.firstMatch(Node.getParent(Node.getParent(updateSOAPRequest)),"?<sender>");
				Node.setDataElement(sender, "user", UserContext);
			}
			// Copies the content under the difference root, starting at its first child, into the
			// Update method.
			Node.duplicateAndAppendToChildren(Node.getFirstChild(updateRequest),0, updateSOAPRequest);
			int responseBody = getSOAPResponse(updateSOAPRequest);
			if(responseBody != 0){
				return true;
			}
			else
			{
				writeToLog("Error while updating audit data source");
				return false;
			}
		}
		catch(Exception e){
			writeToLog("Error while updating audit data source" + e.toString());
			return false;
		}
	}

	/**
	 * Processes every input job in turn. A missing job definition ends the whole run with false,
	 * while any other failure is logged and only that job is skipped. It closes the log once all
	 * jobs are done.
	 */
	boolean processJobs(){
		int OldSnapshot										= 0;
		int NewSnapshot										= 0;
		int duplicateOld									= 0;
		int duplicateNew									= 0;
		int SnapshotDiff									= 0;
		int jobInJobs 										= 0;
		int resultBodyPerJob 							= 0;
		int resultUpdateNewSnapshot 			= 0;
		int noXSDs 												= 0;
		String JobID 											= null;
		int keys 													= 0;

		for(int currentJob = Node.getFirstChild(Inputs); currentJob != 0; currentJob = Node.getNextSibling(currentJob)){
			try{
				NewSnapshot			=	0;
				OldSnapshot			=	0;
				duplicateNew		=	0;
				duplicateOld		=	0;
				SnapshotDiff		=	0;
				JobID 							=	Node.getName(currentJob);
				writeToLog(JobID + " job started");
				jobInJobs 						= getXMLObjectFromAudit(JobID,"job");
				if(jobInJobs == 0)
				{
					return false;
				}

				// Returns 0 on a job's first run, since no snapshot is stored yet; no difference
				// is then computed.
				OldSnapshot 					= getXMLObjectFromAudit("LatestSnapShotForJob_"+JobID,JobID);
				resultBodyPerJob 	= executeJob(jobInJobs,currentJob);
				if(resultBodyPerJob == 0){
					writeToLog("Error occurred while executing job " + JobID);
					writeToLog("Aborting current job & continuing with next");
				}
				else{
					// The new snapshot root is named after the job ID, which is the root tag the
					// next run checks when it reads this snapshot back.
					NewSnapshot 			= doc.createElement(JobID);
					keys							= Find.firstMatch(jobInJobs,"?<keys>");
					// The number of children under keys is handed to the merge together with the
					// keys node.
					noXSDs 						= Node.getNumChildren(keys);

					for(int methodResponse = Node.getFirstChild(resultBodyPerJob); methodResponse != 0; methodResponse = Node.getNextSibling(methodResponse))
					{
						// A fault in any method response abandons the job before a snapshot is
						// stored, so a partial snapshot never replaces the old one.
						if(Node.getName(methodResponse).equals("SOAP:Fault"))
						{
							writeToLog("Not able to retrieve data for a SOAP method, \n"+Node.writeToString(methodResponse,true));
							throw new Exception("Not able to process the job completely");
						}
						Audit.mergeResponse(NewSnapshot, methodResponse, keys, noXSDs, 1);						
					}

					if(OldSnapshot != 0){
						// The difference is computed on copies, which are freed at once.
						duplicateOld = Node.duplicate(OldSnapshot);

						duplicateNew = Node.duplicate(NewSnapshot);

						SnapshotDiff = Audit.xmlDifference(duplicateOld, duplicateNew, keys);

						Node.delete(duplicateOld);

						Node.delete(duplicateNew);

						// Zeroing the handles keeps the finally block from deleting them a second
						// time.
						duplicateNew = duplicateOld = 0;
					}

					// The new snapshot is stored before the audit update. If that update then
					// fails, the old snapshot is written back so the next run diffs against the
					// same baseline again.
					if(! updateSnapshot("LatestSnapShotForJob_"+JobID,NewSnapshot))
					{
						throw new Exception("Updating the snapsnot failed, continuing with next job");
					}

					if(! updateAuditDatasource(SnapshotDiff)){
						writeToLog("Updating the audit data source failed, trying to replace the old snapshot");
						if(! updateSnapshot("LatestSnapShotForJob_"+JobID,OldSnapshot))
						{
							throw new Exception("Replacing the old snapshot failed, continuing with next job");
						}
						else
						{
							// Both outcomes throw, so the catch logs the message and the finally
							// frees this job's nodes.
							throw new Exception("Old snapshot is replaced for the current job, continuing with next job");
						}
					}
				}
			}
			catch(Exception e ){
				writeToLog("Error in current job processing " + e.toString());				
				writeToLog("Continue with next job");
				// Any exception abandons only the current job, and the loop moves on to the next one.
				continue;
			}
			finally{					
				// Frees every node created for this job, whether it ended normally or by
				// exception.
				if(duplicateOld != 0)
					Node.delete(duplicateOld);

				if(duplicateNew != 0)
					Node.delete(duplicateNew);

				if(OldSnapshot != 0)
					Node.delete(OldSnapshot);				

				if(NewSnapshot != 0)
					Node.delete(NewSnapshot);


				if(SnapshotDiff != 0)
					Node.delete(SnapshotDiff);
			}
		}
		try {			
			writeToLog("AUDIT ENDED::"+ new Date().toString());
			logFile.close();
			logFile = null;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return true;
	}

	/**
	 * Packs all methods of a job definition into one request and returns the response body node,
	 * whose children processJobs walks as method responses; returns 0 on any failure.
	 */
	int executeJob(int jobInJobs,int jobInInput){
		int newSnapshot 						= 0;
		int methodsInJobs 					= 0;
		int methodsInInput 					= 0;
		int methodCount 						= 0;

		try{
			newSnapshot 						= doc.createElement("newSnapshot");
			methodsInJobs 					= Find.firstMatch(jobInJobs,"?<methods>");
			if(methodsInJobs == 0){				
					writeToLog("No methods added for current job");
					return 0;
			}
			methodsInInput					= jobInInput;						
			int jobResponseBody 			= 0;
			int methodInInput 				= 0;
			int methodResponse 				= 0;
			String namespace 					= null;
			int jobRequest 						= 0;
			int currentJob 						= 0;
			
			for(int methodInJobs = Node.getFirstChild(methodsInJobs); methodInJobs != 0; methodInJobs = Node.getNextSibling(methodInJobs))
			{
				namespace = Node.getAttribute(methodInJobs,"namespace","");				
				// The first method creates the request message; later methods are appended to that
				// same message.
				if(methodCount == 0)
				{
					jobRequest 	= 0;					
					if(UserContext != null)
					{
						jobRequest = connector.createSOAPMethod(organization, namespace, Node.getName(methodInJobs));
					}
					else
					{
						jobRequest = connector.createSOAPMethod(namespace, Node.getName(methodInJobs));
					}
					if( jobRequest == 0)
					{
						return 0;
					}
					if(UserContext != null)
					{
						int sender = Find.firstMatch(Node.getParent(Node.getParent(jobRequest)),"?<sender>");
						Node.setDataElement(sender, "user", UserContext);
					}
					// From here on jobRequest is the parent of the method element, which is what
					// sendAndWait receives.
					jobRequest = Node.getParent(jobRequest);
					currentJob = Node.getFirstChild(jobRequest);
					Node.duplicateAndAppendToChildren(Find.firstMatch(methodInJobs,"?<parameters>"),0,currentJob);
				}
				else{
					// A later method is a copy of its definition element, given an xmlns taken
					// from its namespace attribute.
					int newMethod = Node.duplicate(methodInJobs);
					Node.setAttribute(newMethod,"xmlns",namespace);
					currentJob = Node.appendToChildren(newMethod, newMethod, jobRequest);
				}
				setMethodParameters(currentJob,methodsInInput);											
				methodCount++;
			}
			jobResponseBody = connector.sendAndWait(jobRequest);		
			newSnapshot = SOAPMessage.getBodyNode(jobResponseBody);
			return newSnapshot;		
		}
		catch(Exception e){
			writeToLog("Error occurred while job execution " + e.toString());
			return 0;
		}
	}

	/**
	 * Replaces a method's children with a parameters set. It uses the input method with the same
	 * name and namespace if one exists, else the method's own parameters. For example, input
	 * <J1><GetX namespace="n"><parameters><id>5</id></parameters></GetX></J1> makes GetX in
	 * namespace n carry <id>5</id>.
	 */
	void setMethodParameters(int currentJob,int methodsInInput) throws Exception {

		String namespace 	= Node.getAttribute(currentJob,"xmlns","");				
		String name 			= Node.getName(currentJob);
		int methodInInput = 0;
		int parameters 		= 0;

		for(methodInInput = Node.getFirstChild(methodsInInput); methodInInput != 0; methodInInput = Node.getNextSibling(methodInInput)){
			if(name.equals(Node.getName(methodInInput)) && ( (namespace == null) || ( namespace.equals(Node.getAttribute(methodInInput,"namespace",""))))){
				break;
			}
		}
		if(methodInInput == 0){
			parameters = Find.firstMatch(currentJob,"?<parameters>");
		}
		else {
			parameters = Find.firstMatch(methodInInput,"?<parameters>");				
			if(parameters == 0)
				parameters = Find.firstMatch(currentJob,"?<parameters>");
		}	
		
		int duplicateParams = 0;
		try
		{
			// The parameters are copied before the method's children are deleted, because the
			// fallback parameters lie inside currentJob and would be deleted with them.
			duplicateParams = Node.duplicate(parameters);
			Node.delete(Node.getFirstChild(currentJob),0);
			Node.duplicateAndAppendToChildren(Node.getFirstChild(duplicateParams),0,currentJob);
			Node.delete(duplicateParams);
			
		}
		catch(Exception e)
		{
			// Frees the copy and rethrows, so executeJob fails the whole job.
			Node.delete(duplicateParams);
			throw e;
		}
	}


	/**
	 * Logs the abort and closes the log; the caller decides how to report failure.
	 */
	void abortProcess(Exception e){
		writeToLog("AUDIT ABORTED AT "+ new Date().toString() + "\n ERROR :: " + e.toString());
		if(logFile != null){
			try   {logFile.close();	} catch (Exception ioe) {}
			logFile = null;
		}
	}

  /**
   * Maps the operating system login name to an organizational user DN through the directory. It
   * returns null when no match exists, so the default user is used.
   */
  private String getUserContext() throws Exception{

  	String user 							= System.getProperty("user.name");
    LDAPDirectory directory 	= new LDAPDirectory();
    String root 							= directory.getDirectorySearchRoot();

    DirectorySearchResults res = directory.searchResults(root, 2,
      "&(objectclass=busauthenticationuser)(osidentity="+user+")",
      null,
      false
    );

    DirectorySearchResults res1;
  	while(res.hasMoreElements())
    {
    	LDAPEntry entry 	= res.next();
    	String auUser 		= entry.getDN();

      res1 = directory.searchResults(root, 2,
        "&(objectclass=busorganizationaluser)(authenticationuser="+auUser+")",
        null,
        false
      );
      // An authentication user without an organizational user is skipped, and the first DN found
      // is returned.
      if(!res1.hasMoreElements())
      {
      	continue;
      }
      else
      {
      	LDAPEntry entry1 = res1.next();
      	return entry1.getDN();
      }
		}
    //use default user
    return null;
  }

	/**
	 * Prepares a run from an input file path. An empty or null user context triggers a directory
	 * lookup for one; any exception aborts and returns false.
	 */
	boolean initializeAuditProcess(String InputXml, String LogFilePathname,String UserContext)
	{
		this.UserContext = UserContext;
		this.LogFilePathname = LogFilePathname;
		try
		{
			writeToLog("AUDIT STARTED::" + new Date().toString());
			doc 							= new Document();
			Inputs 						= doc.load(InputXml);
			connector 				= Connector.getInstance("AuditClient");
			connector.open();

      if(! ( (UserContext == null) || (UserContext.equals(""))))
      {
		    this.UserContext = UserContext;
      }
      else
      {
      	String userContext = getUserContext();
      	if(userContext != null)
      	{
      		this.UserContext = userContext;
      	}
      }
		  if(this.UserContext != null)
		  {
		    // For a DN such as "cn=u,o=sales,cn=x", organization becomes "o=sales,cn=x"; a DN
		    // without "o=" makes substring throw, which aborts initialization.
		    int from = this.UserContext.indexOf("o=");
		    organization = this.UserContext.substring(from);
		  }
		  return true;
		}
		catch(Exception e){
			abortProcess(e);
			return false;
		}
	}

  /**
   * Prepares a run from an already parsed node, so snapshots and requests are built in the
   * caller's document.
   */
  boolean initializeAuditProcess(int InputXml, String LogFilePathname,String UserContext)
{
	this.UserContext = UserContext;
	this.LogFilePathname = LogFilePathname;
	try
	{
		writeToLog("AUDIT STARTED::" + new Date().toString());
		doc 							= Node.getDocument(InputXml);
		Inputs 						= InputXml;
		connector 				= Connector.getInstance("AuditClient");
		connector.open();

    if(! ( (UserContext == null) || (UserContext.equals(""))))
    {
	    this.UserContext = UserContext;
    }
    else
    {
    	// Clears the field first so an empty context argument is not kept when the lookup finds
    	// nothing.
    	this.UserContext = null;
    	String userContext = getUserContext();
    	if(userContext != null)
    	{
    		this.UserContext = userContext;
    	}
    }
	  if(this.UserContext != null)
	  {
	    int from = this.UserContext.indexOf("o=");
	    organization = this.UserContext.substring(from);
	  }

	  return true;
	}
	catch(Exception e){
		abortProcess(e);
		return false;
	}
}
	/**
	 * Command line use: input XML path, log file or directory, and optional user context. It exits
	 * with status 0 on success and 1 on any failure.
	 */
	public static void main (String[] args)
{
	String InputXml 		= null;
	String Log          = null;
	String UserContext  = null;
	File   file         = null;
	int len							= args.length;

	if(len < 2)
	{
		System.out.println("Insufficient Inputs");
		System.exit(1);
	}

	if(args[0].equals(""))
	{
		System.out.println("Input xml file path can't be empty");
		System.exit(1);
	}

  file = new File(args[0]);
  // Only an existing directory is rejected here; a path that does not exist is passed on to the
  // loader.
  if( (! file.exists()) || ( file.isFile()))
  {
  	InputXml = args[0];
  }
  else
  {
		System.out.println(args[0]+ " file is not found");
  	System.exit(1);

  }

	if(args[1].equals(""))
	{
		System.out.println("Input xml file path can't be empty");
		System.exit(1);
	}

  file = new File(args[1]);

  // When the log argument is an existing directory, the log goes to a file named AuditJobRunnerLog
  // inside it.
  if( (! file.exists()) || ( file.isFile()))
  {
 		Log = args[1];
  }
  else
  {
  	Log = args[1]+"/AuditJobRunnerLog";
  }

  if(len > 2 )
  {
  	if ( ! ((args[2] == null) || (args[2].equals(""))))
    {
    	UserContext = args[2];
    }
  }  
  try
	{
	  AuditJobRunner auditRunner = new AuditJobRunner();
	  if(! auditRunner.initializeAuditProcess(InputXml,Log,UserContext))
	  {
  		System.out.println("Error in initializing the Audit process\n Sorry for the inconvineince");
	  	System.exit(1);
	  }

	  if(! auditRunner.processJobs())
	  {
  		System.out.println("Error processing the jobs\n Look into audit log");
	  	System.exit(1);
	  }
	}
	catch(Exception e)
	{
  		System.out.println("Error in main");
  		e.printStackTrace();
  		System.exit(1);
	}
  System.exit(0);
}

  /**
   * Runs the audit from an XML string without exiting the process; returns 1 on success and 0 on
   * any failure, with messages on standard output.
   */
  public static int runJob(String InputXml,String LogFile,String UserContext)
  {
    String Log											= null;
    File file												= null;

    if(! ((InputXml == null) || (InputXml.equals(""))))
    {
      if((LogFile == null) || (LogFile.equals("")))
      {
        System.out.println("Audit log file path can't be empty");
        return 0;
      }
    	file = new File(LogFile);
      if((!file.exists()) || (file.isFile()))
      {
      	Log = LogFile;
      }
      else
      {
      	Log = LogFile+"/AuditJobRunnerLog";
      }

      try
      {
        AuditJobRunner auditRunner = new AuditJobRunner();

        Document doc = new Document();
        int Input 	= doc.parseString(InputXml);

        if(! auditRunner.initializeAuditProcess(Input,Log,UserContext))
        {
          System.out.println("Error in initializing the Audit process");
          return 0;
        }

        if(auditRunner.processJobs())
        {
          return 1;
        }
        else {
          System.out.println("Error processing the jobs\n Look into audit log");
          return 0;
        }
      }
      catch(Exception e)
      {
        System.out.println("Error in main");
        e.printStackTrace();
        return 0;
      }
    }
    else {
      System.out.println("Input xml can't be empty");
      return 0;
    }
  }
}
