/*
 * Builds an XML report of the audit table rows recorded between two timestamps for every object
 * listed in a stored audit job, run either from the command line (main) or as a call (runDiff).
 * Both entry points call initializeAuditDiff first, which opens the log, directory and connector,
 * creates the result root named after the job and settles the user and organization, then
 * processJob, which loads the job's keys element from the XML store and runs executeJob. For each
 * object with an auditTable, queryAuditTable sends a Get<table> SOAP request bounded by the start
 * and end times, creating that method from the default method set found by getDefaults when it
 * finds none. Audit.convertResponse turns the returned rows into object records, which are copied
 * under an element named after the object. The instance fields carry this state between calls, so
 * one instance serves one job and must go through initializeAuditDiff before processJob.
 */
package com.valmeren.tools.audit;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DirectorySearchResults;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class AuditDiff {
	String jobId;
	String startTime;
	String endTime;
	String UserContext;
	PrintWriter log;
	String organization=null;
	LDAPDirectory directory;
	Connector connector;
	Document docContext;
	/**
	 * Used both to locate the SOAP node and method set in getDefaults and as the namespace of each
	 * Get<table> request.
	 */
	private final String AUDIT_NAMESPACE = "http://schemas.cordys.com/1.0/audit";
	/**
	 * Handle of the result root in docContext, named after the job; object elements are appended
	 * under it and processJob hands it to the caller.
	 */
	int response=0;
	int queryResponse=0;
	/**
	 * First keys element of the loaded job object, set by loadJobFile; each of its children is one
	 * audited object.
	 */
	int keysNode=0;
	String defaultSoapNode=null;
	/**
	 * Set by getDefaults; null when no audit SOAP node or matching method set was found, in which
	 * case queryAuditTable cannot create missing methods.
	 */
	String defaultMethodsetDN=null;
	
	
	 /**
	  * Creates a busmethod named Get<table> under the given method set through an LDAP Update
	  * request. Returns true only when the reply body's first element is not a SOAP:Fault; any
	  * exception is logged and gives false.
	  */
	 boolean addMethodToLDAP(String methodsetDN, String auditTableName)
	{
        String methodName = "Get" + auditTableName;
        String methodDN = "cn=" + methodName + "," + methodsetDN;
        // In the query the table name is quoted as an SQL identifier and then XML-escaped, since
        // the implementation is itself XML; in the dd attributes it is only XML-escaped. The query
        // takes every row whose CORDYSTIMESTAMP lies between the two parameters, oldest first.
        String implementation = "<implementation type = \"DBSQL\"><constructor language=\"DBSQL\"><query>SELECT * FROM "+escapeXml(quoteIdentifier(auditTableName))+" WHERE CORDYSTIMESTAMP BETWEEN :BeginTimeStamp AND :EndTimeStamp order by CORDYSTIMESTAMP</query><parameters><BeginTimeStamp dd=\""+escapeXml(auditTableName)+".CORDYSTIMESTAMP\"/><EndTimeStamp dd=\""+escapeXml(auditTableName)+".CORDYSTIMESTAMP\"/></parameters></constructor></implementation>";
        int queryRequest=0;
        int responseBody=0;
        int node=0;
        try
        {
        	queryRequest=connector.createSOAPMethod("http://schemas.cordys.com/1.0/ldap", "Update");
        	// Builds a tuple/new/entry holding the new busmethod with its DBSQL implementation
        	node=Node.getDocument(queryRequest).createElement("tuple",queryRequest);
        	node=Node.getDocument(queryRequest).createElement("new",node);
        	node=Node.getDocument(queryRequest).createElement("entry",node);
        	Node.setAttribute(node,"dn",methodDN);
        	
        	node=Node.getDocument(queryRequest).createElement("cn",node);
        	Node.getDocument(queryRequest).createTextElement("string",("Get" + auditTableName),node);
        	
        	// node now points at cn, so its parent is the entry; objectclass and
        	// busmethodimplementation both become siblings of cn under the entry.
        	node=Node.getDocument(queryRequest).createElement("objectclass",Node.getParent(node));
        	
        	Node.getDocument(queryRequest).createTextElement("string","top",node);
        	Node.getDocument(queryRequest).createTextElement("string","busmethod",node);

        	node=Node.getDocument(queryRequest).createElement("busmethodimplementation",Node.getParent(node));
        	// The implementation XML goes in as the text of a string value, not as child elements.
        	Node.getDocument(queryRequest).createTextElement("string",implementation,node);
        	
        	responseBody=connector.sendAndWait(Node.getParent(queryRequest));
        	responseBody = Node.getFirstElement(SOAPMessage.getBodyNode(responseBody));


            if (Node.getName(responseBody).compareTo("SOAP:Fault") != 0)
            {
                return true;
            }

        }
        catch(Exception e)
        {
        	 this.log.println(e.toString());
             log.flush();
        }
        return false;
	}
		
	/**
	 * Wraps name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Replaces & first so the entities added for the other four characters are not escaped again;
	 * for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Finds the SOAP node implementing the audit namespace and, among its busmethodsets, the first
	 * whose labeleduri equals that namespace and whose DN contains cn=method sets after its first
	 * character. Both results go to the default fields; a missing node or method set is only
	 * logged, and every path that does not throw returns true.
	 */
	private boolean getDefaults() throws Exception
	{
		String soapNode = null;
        String methodsetDN = null;		
        
        // Without a user context the lookup is skipped, so both defaults end up null.
        if(UserContext != null)
        {
	        soapNode = directory.findSOAPNode(organization,AUDIT_NAMESPACE,null);
	        
        }
        
        if (soapNode  == null)
        {
            this.log.println("Could not find a soap node implementing http://schemas.cordys.com/1.0/audit in current organization");
            defaultSoapNode = null;
            defaultMethodsetDN = null;
            return true;
        }
        
        defaultSoapNode = soapNode;
        
        String[] methodSets = LDAPUtil.getStringValues(directory.getEntry(soapNode), "busmethodsets");
        int numMethods = 0;
        for (numMethods = 0; numMethods < methodSets.length; numMethods++)
        {
        	if(LDAPUtil.getStringValue(directory.getEntry(methodSets[numMethods]), "labeleduri", null).trim().compareTo(AUDIT_NAMESPACE) == 0)
        		if(methodSets[numMethods].indexOf("cn=method sets") > 0)
                {
                     methodsetDN = methodSets[numMethods];
                     break;
                }
        } 


        if (methodsetDN == null) {
            this.log.println("Could not find a methodset implementing http://schemas.cordys.com/1.0/audit in current organization");
        }

        defaultMethodsetDN = methodsetDN;
		return true;
	}

	/**
	 * Searches the subtree of orgContext for method sets with the given labeleduri whose DN
	 * contains cn=method sets, then looks one level below each for a busmethod whose cn is the
	 * method name; true on the first hit, false when no set holds it.
	 */
	boolean findSOAPMethod(String orgContext, String namespace, String method) throws Exception {
		String entryDN=null;
		 DirectorySearchResults searchResults=directory.searchResults(orgContext, LDAPConnection.SCOPE_SUB, "&(objectclass=busmethodset)(labeleduri=" + namespace + ")", null, false);
	        while (searchResults.hasMoreElements()) {
	            entryDN = searchResults.next().getDN();
	            if (entryDN.indexOf("cn=method sets")>0) {
	            	//Check for the method in this methodset with the configured name
	            	DirectorySearchResults result = directory.searchResults(entryDN, LDAPConnection.SCOPE_ONE, "&(objectclass=busmethod)(cn=" + method + ")", null, false);
	            	if (result.hasMoreElements())
	            	{
	            		return true;
	            	}
	            }
	        }
	        
		return false;
	}
	
	/**
	 * Builds the request in the organization when the method exists there, otherwise in the system
	 * organization; returns 0 when it exists in neither or any lookup throws.
	 */
	int createQueryRequest(String orgContext, String namespace, String method) {
		try {
			if (findSOAPMethod(orgContext, namespace, method)) {
				return connector.createSOAPMethod(orgContext, namespace, method);
			} else {
				// 44 is the comma, so the first RDN is replaced: o=Org1,cn=root becomes
				// o=SYSTEM,cn=root. Without a comma substring(-1) throws and the catch returns 0.
				int context = orgContext.indexOf(44);
				String sysContext = "o=SYSTEM" + orgContext.substring(context);
				if (!(findSOAPMethod(sysContext, namespace, method)))
					return 0;
				return connector.createSOAPMethod(sysContext, namespace, method);
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Sends Get<tableName> with the job's start and end times and returns the first element of the
	 * reply body, or 0 when no request could be built, the call failed or the reply is a
	 * SOAP:Fault.
	 */
	private int queryAuditTable(String tableName)
	{
		int queryRequest=0;
		int responseBody=0;
		int resultNode = 0;
		
		try
		{
			if(UserContext != null)
			{	
				queryRequest = createQueryRequest(organization, AUDIT_NAMESPACE,"Get" + tableName);
			}
			// No existing method was found, or there is no user context, so one is created in the
			// default method set before the request is built.
			if (queryRequest == 0)
			{
	            if (defaultMethodsetDN == null)
	            {
	                this.log.println("No custom method set present implementing audit name space, http://schemas.cordys.com/1.0/audit, in current organization");
	                return 0;
	            }
	            
	            if (!(addMethodToLDAP(defaultMethodsetDN, tableName)))
	            {
	                this.log.println("Unable to create default SOAP method for " + tableName + " under the method set DN " + defaultMethodsetDN);
	    			return 0;
	            } 
	        }
			
			// The request is built again after the lookup or creation; when there is no user
			// context, or the organization call gives 0, the namespace-only form is tried.
			if(UserContext != null)
			{	
				queryRequest=connector.createSOAPMethod(organization,AUDIT_NAMESPACE,"Get"+tableName);
			}
			
			if(queryRequest==0)
	        	queryRequest=connector.createSOAPMethod(AUDIT_NAMESPACE,"Get"+tableName);
			if(queryRequest==0)
				return 0;

			// These names match the :BeginTimeStamp and :EndTimeStamp placeholders of the query
			// that addMethodToLDAP writes.
			Node.getDocument(queryRequest).createTextElement("BeginTimeStamp",this.startTime, queryRequest);
			Node.getDocument(queryRequest).createTextElement("EndTimeStamp",this.endTime, queryRequest);
			 try 
	           	{
	        	 	responseBody=connector.sendAndWait(Node.getParent(queryRequest));
	        	}
	        	catch(Exception e)
	        	{
	    				this.log.println(e.toString());
	    		        log.flush();
	    		        return 0;
	        	}
	        responseBody= SOAPMessage.getBodyNode(responseBody);
	        resultNode= Node.getFirstElement(responseBody); 
	        // A zero result also returns 0 through this branch; only a fault falls through to the
	        // final return.
	        if(resultNode == 0 || Node.getName(resultNode).compareTo("SOAP:Fault") != 0)
	        {
	        	return resultNode;
	        }
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	
	
	/**
	 * For each object under keysNode, reads its auditTable name, queries that table, converts the
	 * rows to records and copies them under a new element named after the object. An object
	 * without auditTable, or whose query gives 0, adds nothing; an exception in one object is
	 * logged and the loop goes on. Returns false only when getDefaults fails or throws.
	 */
	boolean executeJob() throws Exception
	{
		String xsdName=null;
		String auditTableName=null;
		String soapNode=null;
		int auditTableNode=0;
		int xsd=0;
		int responseNode=0;
		try
		{
			if(!getDefaults())
	        {
	            log.println("Error while getting defaults");
	            return false;
	        }
		}
		catch(Exception ex)
		{
			log.println("Error while getting defaults");
			ex.printStackTrace(log);
			return false;
		}
		for(xsd=Node.getFirstChild(keysNode);xsd!=0;xsd=Node.getNextSibling(xsd))
		{
			try
			{
				xsdName=Node.getName(xsd);
				auditTableNode = Find.firstMatch(xsd, "?<auditTable>");
				if(auditTableNode == 0)
	            {
					this.log.println("No audit table present for XSD "+Node.getName(xsd));
					this.log.println("Continuing with next XSD");
	            }
				else
	            {
					auditTableName=Node.getData(auditTableNode);
					responseNode=queryAuditTable(auditTableName);
					if(responseNode!=0)
					{
						 int updateResponse = Audit.convertResponse(responseNode, xsd);
						 int xsdNode=docContext.createElement(xsdName,response);
					     // The converted records are duplicated into the result, starting from the
					     // first child, so both the reply and the converted tree can be deleted
					     // next.
					     Node.duplicateAndAppendToChildren(Node.getFirstChild(updateResponse),0,xsdNode); 
					 	
					     Node.delete(responseNode);
					     Node.delete(updateResponse);
					}
	            }
			}
			catch(Exception e)
			{
				log.println("Error while processing object "+xsdName);
				log.println(e.toString());
	            log.flush();
			}
		}
		return true;
	} 
	
	/**
	 * Fetches the job's stored object through GetXMLObject, keyed by the audit path plus jobId
	 * with the organization version, and keeps its first keys element. Returns false when the body
	 * is missing, is a SOAP:Fault or its first element has no children, or on any exception; the
	 * log is flushed on every path.
	 */
	boolean loadJobFile(String jobId)
	{
		int jobsRequest=0;
		int file=0;
		int responseBody=0;
		int job=0;
		try
		{
			jobsRequest=connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore","GetXMLObject");
			
			// The sender header sits above the method in the envelope, so the search starts two
			// levels up; setting its user makes the store read run as the user context.
			int sender= Find.firstMatch(Node.getParent(Node.getParent(jobsRequest)), "?<sender>");
			
			if(UserContext!=null)
				Node.setDataElement(sender, "user", UserContext);
				
			
			file=Node.getDocument(jobsRequest).createTextElement("key","Cordys\\WCP\\Audit\\" + jobId,jobsRequest);
			Node.setAttribute(file,"version","organization");
			
			responseBody=connector.sendAndWait(Node.getParent(jobsRequest));
			
			job=SOAPMessage.getBodyNode(responseBody);
			if(job==0 ||Node.getName(Node.getFirstElement(job)).compareTo("SOAP:Fault")==0 || Node.getNumChildren(Node.getFirstElement(job))==0)
			{
				log.println("Sorry cannot load the file");
				return false;
			}
			
			this.keysNode = Find.firstMatch(job, "?<keys>");
		}
		catch(Exception e)
		{	
			log.println("Error while loading the job file "+e.toString());
	        return false;
		}
		
		finally
		{
			log.flush();
		}
		return true;
	
	}
	
	/**
	 * Returns the result root handle even when the job file fails to load or executeJob returns
	 * false, so the root may be empty; only an exception gives 0, after the root is deleted. The
	 * finally block closes the log on every path, so nothing can be logged after this call.
	 */
	int processJob() 
	{
		
		try
		{
			if(loadJobFile(jobId))
			{
				executeJob();
			}
		}
		catch(Exception e)
		{
			log.println("Error while processing the job "+e.toString());
			if(response!=0)
			{
				Node.delete(response);
				response=0;
			}
			return 0;
		}
		
		finally
            {
	            if(log != null)
	            {
	                try
	                {
	                	log.println("AUDIT DIFF ENDED :: "+new Date().toString());
	                    log.flush();
	                    log.close();
	                }
	                catch(Exception ee){
	                }
	            }
            }
		return response;
	}
	
	
	/**
	 * Maps the operating-system user to a directory DN: finds authentication users whose
	 * osidentity equals user.name, then for each the first organizational user whose
	 * authenticationuser is that DN; returns that DN, or null when none matches. Uses its own
	 * LDAPDirectory rather than the field.
	 */
	private String getUserContext() throws Exception
	{
		
		String user=System.getProperty("user.name");
		LDAPDirectory directory=new LDAPDirectory();
		String root=directory.getDirectorySearchRoot();
	    DirectorySearchResults res=directory.searchResults(root,LDAPConnection.SCOPE_SUB,"&(objectclass=busauthenticationuser)(osidentity="+user+")",null,false);
	    
	    while(res.hasMoreElements())
		{
			LDAPEntry entry=res.next();
			String auUser=entry.getDN();

			DirectorySearchResults res1=directory.searchResults(root,LDAPConnection.SCOPE_SUB,"&(objectclass=busorganizationaluser)(authenticationuser="+auUser+")",null,false);
			if(res1.hasMoreElements())
			{
				 LDAPEntry entry1=res1.next();
				 return entry1.getDN(); 
			}
		}
		return null;
	}
	
	/**
	 * Opens the log in append mode, creates the result document and root, opens the directory and
	 * connector, and sets UserContext from the argument when non-empty, otherwise from
	 * getUserContext. Returns false, after logging, when any step throws.
	 */
	boolean initializeAuditDiff(String jobId, String startTime, String endTime, String LogFile, String UserContext)
	{
		this.jobId=jobId;
		this.startTime=startTime;
		this.endTime=endTime;
		try
		{
			this.log=new PrintWriter(new FileWriter(LogFile,true));
			log.println("AUDIT DIFF STARTED :: "+new Date().toString());
			this.docContext=new Document();
			this.response=docContext.createElement(this.jobId);
			//connect to directory
			directory=new LDAPDirectory();
			connector=Connector.getInstance("Anonymous Simple Client");
			connector.open(); 
			
			if(UserContext!=null && !UserContext.equals(""))
				this.UserContext=UserContext;
			else
			{	
				String userContext=getUserContext();
				if(userContext!=null)
					this.UserContext=userContext;
			}
			// The organization is the user DN from its first o= onward: cn=u1,cn=organizational
			// users,o=Org1,cn=root gives o=Org1,cn=root.
			int from=this.UserContext.indexOf("o=");
			this.organization=this.UserContext.substring(from); 
			return true;
		}	
		catch(Exception e)
		{
			log.println("Error while initialising AuditDiff "+e.toString());
			return false;
		}
	}
	
	
	//Main method
	public static void main(String[] args)
	{
		// Arguments are job, begin time, end time, output path and log path, all required and
		// non-empty, plus an optional sixth user context DN; a missing or empty required one exits
		// with status 1.
		String[] InputStrings =
		{
				"Job","BeginTime","EndTime","Output File","Log File"
		};
		
		String[] Inputs=new String[5];
		
		String UserContext=null;
		
		try
		{
			int len=args.length;
			
			if(len<5)
			{
			     System.out.println("Insuffcient inputs");
			     System.exit(1);
			}
			
			int i=0;
			for(i=0;i<5;i++)
			{
				if(args[i].equals(""))
				{
					System.out.println("Input "+InputStrings[i]+" can't be empty");
					System.exit(1);
				}
				Inputs[i]=args[i];
			}
			//UserContext
			if(i<len)
			{
				if(!(args[i].equals("")))
				{
					UserContext=args[i];
					i++;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Error while reading inputs");
		    System.exit(1);
		}
		int response=0;
		try
		{
			AuditDiff auditDiff=new AuditDiff();
			if(!auditDiff.initializeAuditDiff(Inputs[0],Inputs[1],Inputs[2],Inputs[4],UserContext))
			{
				System.out.println("Error while initializing the AuditDiff");
				System.exit(1);
			}
			response=auditDiff.processJob();
			// A failed job prints a message but exits with status 0.
			if(response==0)
			{
				System.out.println("Error while processing the Job");
				System.exit(0);
			}
			//write to file
			File file=new File(Inputs[3]);
			// A missing path is created as a file and written; if creation fails, or the path
			// exists and is not a file, it is treated as a directory and the result goes to
			// AuditDiffResult.xml inside it.
			if(!file.exists())
			{
				if(file.createNewFile())
				{
					file=null;
					Node.writeToFile(response,0,Inputs[3],0);
				}
				else
				{
					Node.writeToFile(response,0,Inputs[3] + "/AuditDiffResult.xml",0);
				}
			}
			else
			{
				if(file.isFile())
				{
					Node.writeToFile(response,0,Inputs[3],0);
				}
				else
				{
					Node.writeToFile(response,0,Inputs[3] + "/AuditDiffResult.xml",0);
				}
			}
			Node.delete(response);
			
		}
		catch(Exception e)
		{
			System.out.println("Error while AuditDiff execution");
		    System.exit(1);
		}
	    System.exit(0);

	}
	
	/**
	 * Same flow as main without exiting the process: required inputs are checked for null or
	 * empty, UserContext may be null or empty so it is derived from the OS user, and the result is
	 * returned as a string; every failure prints a message and returns null.
	 */
	public static String runDiff(String job,String BeginTime,String EndTime,String LogFile, String UserContext)
	{
		try
		{
			if(job==null || job.equals(""))
			{
			     System.out.println("Job can't be empty");
			     return null;
			}
		
			if(BeginTime==null || BeginTime.equals(""))
			{
			     System.out.println("BeginTime can't be empty");
			     return null;
			}
			
			if(EndTime==null || EndTime.equals(""))
			{
			     System.out.println("EndTime can't be empty");
			     return null;
			}          
				
			if(LogFile==null || LogFile.equals(""))
			{
			     System.out.println("LogFile can't be empty");
			     return null;
			}
		}
		catch(Exception e)
		{
			System.out.println("Error while reading inputs");
		    return null;
		}
		int response=0;
		try
		{
			AuditDiff auditDiff=new AuditDiff();
			if(!auditDiff.initializeAuditDiff(job,BeginTime,EndTime,LogFile,UserContext))
			{
				System.out.println("Error while initializing the AuditDiff");
				return null;
			}
			response=auditDiff.processJob();
			if(response==0)
			{
				System.out.println("Error while processing the Job");
				return null;
			}
			String result=Node.writeToString(response,true);
			return result;
		}
		catch(Exception e)
		{
			System.out.println("Error while AuditDiff execution");
		    return null;
		}
	}
}
