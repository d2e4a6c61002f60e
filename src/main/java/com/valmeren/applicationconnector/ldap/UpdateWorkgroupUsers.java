package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.StringSorter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.spy.Spy;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class UpdateWorkgroupUsers extends LDAPMethod
{
    private LDAPUpdate[] updates;
    static    CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");
    /**
    * Prepare the update entries. Validates correct structure of the
    * tuples.
    *
    * @return true when all updates were prepared successfully
    */
    boolean prepare()
    {
    	int[] tuples = Find.match(requestInterface,"fChild<tuple>");
        if (tuples.length == 0)
        {
        	int soapDetails = response.createSOAPFault("Server.Application","Invalid Credentials for Update");
        	Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
            Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
            return false;
        }
        int dummy = Node.duplicate(requestInterface);
        updates = new LDAPUpdate[tuples.length];
        if(directory.getConnection().isBound())
        {
	        for (int i = 0; i < tuples.length; i++)
	        {
	            updates[i] = new LDAPUpdate(tuples[i]);
	            int detail = updates[i].prepare();
	            if(detail != 0)
	            {
	                Node.appendToChildren(tuples[i],tuples[tuples.length-1],detail);
	                Node.delete(dummy);
	                return false;
	            }
	            transaction.addNotification(updates[i].dn);
	        }
	
	        Node.appendToChildren(Node.getFirstChild(dummy),Node.getLastChild(dummy),response.getXMLNode());
	        Node.delete(dummy);
	        return true;
        }
        else
        {
        	int soapDetails = response.createSOAPFault("Server.Application","Invalid Credentials for Update");
        	Node.appendToChildren(tuples[0],tuples[tuples.length-1],soapDetails);
        	Node.delete(dummy);
        	Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
            Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
            return false;
        }
    }

    /**
    * Commit updates in the LDAP directory.
    */
    void commit()
    {
        for (int i = 0; i < updates.length; i++)
        {
            updates[i].commit();
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value)
    {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
    * Nested class representing the change of a single LDAP entry.
    */
    class LDAPUpdate
    {
        private int           original, proposal, tuple;
        int                 node,top ,clazz,userdnNode;
        String              dn;
        String 				user;
        private LDAPEntry ldapEntry;
        String originalDN,proposedDN;
        String workgroupCN,consortiumCN,consortium,workgroup;
        String              userdn;
        Vector              modifications = new Vector();

        LDAPUpdate(int tuple)
        {
            this.tuple = tuple;
        }

        /**
         * Prepare the transaction to modify, add or delete entries.
         *
         * <eibide:description lang="nl" sort="5">
         * <p>
         * Deze methode heeft geen parameters en returned een integer.
         * </p>
         * </eibide:description>
         * <eibide:description lang="en" sort="5">
         * <p>
         * Prepare the transaction to modify, add or delete entries.
         * This method has no parameters and returns an integer.
         * </p>
         * </eibide:description>
         */

        int prepare()
        {
            original = Find.firstMatch(tuple,"<tuple><old><workgroupusers>");
            proposal = Find.firstMatch(tuple,"<tuple><new><workgroupusers>");
            if(original == 0 && proposal == 0)
            {
            	int soapDetails = response.createSOAPFault("Server.Application","Invalid request for Update");
                Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
                Node.getDocument(soapDetails).createTextElement("errordescription","Invalid request for Update",soapDetails);
                return soapDetails;
            }
    		String msg =""	;
    		if (original == 0)
            {
              user = Node.getDataElement(proposal,"name", "");
              workgroupCN = Node.getDataElement(proposal,"workgroup", "");
              consortiumCN = Node.getDataElement(proposal,"consortium", "");
              if(user == null || workgroupCN == null ||consortiumCN==null){
            	  int soapDetails = response.createSOAPFault("Server.Application","Invalid request for Update");
                  Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
                  Node.getDocument(soapDetails).createTextElement("errordescription","Invalid request for Update",soapDetails);
                  return soapDetails;
              }
              consortium =  new StringBuffer()
		         			.append("cn=")
			  				.append(consortiumCN)
			  				.append(",")
			  				.append("cn=consortia,")
			  				.append(directory.getDirectorySearchRoot())
			  				.toString();
              workgroup = new StringBuffer()
		      				.append("cn=")
		      				.append(workgroupCN)
		      				.append(",")
		      				.append(consortium)
		      				.toString();
              dn =  new StringBuffer()
		     		  		.append("cn=")
		    		  		.append(user)
		    		  		.append(",cn=workgroup users,")
		    		  		.append(workgroup)
		    		  		.toString();     
              userdn =  new StringBuffer()
		     		  		.append("cn=")
		    		  		.append(user)
		    		  		.append(",cn=consortium users,")
		    		  		.append(consortium)
		    		  		.toString(); 
              if(!DN.isValidDN(dn) || !DN.isValidDN(userdn) ){
            	  msg=	"The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.";
            	  int soapDetails = response.createSOAPFault("Server.Application",msg);
              	  Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
              	  Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
              	  return soapDetails; 
              }

              try
              {
                LDAPEntry ldapEntry    = directory.getConnection().read(dn);
                if(ldapEntry.getDN() != null)
                {
                    msg = "Object already exists";
                    int soapdetails = response.createSOAPFault("Server.Application",msg);
                    Node.getDocument(soapdetails).createTextElement("errorcode","WCP-LDAP-5-0007",soapdetails);
                    Node.getDocument(soapdetails).createTextElement("errordescription","Object already exists in LDAP",soapdetails);
                    return soapdetails;
                }
              }
              catch(LDAPException le)
              {
              }
              try
              {
                  String folder = new StringBuffer()
                                 .append("cn=workgroup users,")
                                 .append(workgroup)
                                 .toString();
                  directory.getConnection().read(folder);
              }
              catch(LDAPException le)
              {
                  msg = "Object does not exists";
                  Node.getDocument(tuple).createTextElement("error",msg,tuple);
                  int soapdetails = response.createSOAPFault("Server.Application",msg);
                  Node.getDocument(soapdetails).createTextElement("errorcode","WCP-LDAP-5-0007",soapdetails);
                  Node.getDocument(soapdetails).createTextElement("errordescription","Parent folder does not exists in LDAP",soapdetails);
                  
                  return soapdetails;
              }
              try
              {
                  String searchRoot = new StringBuffer()
                                 .append("cn=consortium users,")
                                 .append(consortium)
                                 .toString();
                  String filter = new StringBuffer()
                                 .append("(&(objectclass=busconsortiauser)(cn=")
                                 .append(escapeFilterValue(user))
                                 .append("))")
                                 .toString();
                  LDAPSearchResults consortiumUser = directory.getConnection().search(searchRoot, LDAPConnection.SCOPE_SUB, filter, null,
                                          false);
                  if(!consortiumUser.hasMore())
                  {
                      msg = "User does not exists in consortium";
                      int detail = response.createSOAPFault("Server.Application",msg);
                      Node.getDocument(detail).createTextElement("errorcode","WCP-5-0077",detail);
                      Node.getDocument(detail).createTextElement("errordescription","Specified user does not exist in Consortium",detail);
                      
                      return detail;
                  }
              }
              catch(LDAPException le)
              {
              }
              
              node = Find.firstMatch(proposal,"?<workgroupusers>");
              Node.setAttribute(node,"dn",dn);
              int consortiumNode = Find.firstMatch(proposal,"?<consortium>");
              Node.delete(consortiumNode);
              int workgroupNode = Find.firstMatch(proposal,"?<workgroup>");
              Node.delete(workgroupNode);
              Document document = Node.getDocument(proposal);
              top = document.createTextElement("objectclass","top",proposal); 
              clazz = document.createTextElement("objectclass","busconsortiauser",proposal); 
              userdnNode = document.createTextElement("userdn",userdn,proposal);
              ldapEntry = XMLEntry.getEntry(proposal);
            }
            else if (proposal != 0)
            {
            	String originalUser = Node.getDataElement(original,"name", "");
            	String proposedUser = Node.getDataElement(proposal,"name", "");
            	String orginalConsortium = Node.getDataElement(original,"consortium","");
            	String proposedConsortium = Node.getDataElement(proposal,"consortium","");
            	String originalWorkgroup = Node.getDataElement(original,"workgroup","");
            	String proposedWorkgroup = Node.getDataElement(proposal,"workgroup","");
            	if(originalUser == null || proposedUser == null || orginalConsortium == null ||proposedConsortium ==null|| originalWorkgroup==null||proposedWorkgroup==null){
            		//Unable to process modify request since a name, consortium or workgroup is missing
                    int soapDetails = response.createSOAPFault("Server.Application","Invalid request for Update");
                    Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
                    Node.getDocument(soapDetails).createTextElement("errordescription","Invalid request",soapDetails);
                    return soapDetails;
                }
            	String orgConsortiumDN = new StringBuffer()
		         			.append("cn=")
			  				.append(orginalConsortium)
			  				.append(",")
			  				.append("cn=consortia,")
			  				.append(directory.getDirectorySearchRoot())
			  				.toString();

            	String orgWorkgroup =  new StringBuffer()
					      				.append("cn=")
					      				.append(originalWorkgroup)
					      				.append(",")
					      				.append(orgConsortiumDN)
					      				.toString();
            	String orgUser  = new StringBuffer()
			    		  		.append("cn=")
			    		  		.append(originalUser)
			    		  		.append(",cn=workgroup users,")
			    		  		.append(orgWorkgroup)
			    		  		.toString()   ;
            	String propWorkgroupDN = new StringBuffer()
			         			.append("cn=")
				  				.append(proposedConsortium)
				  				.append(",")
				  				.append("cn=consortia,")
				  				.append(directory.getDirectorySearchRoot())
				  				.toString(); 
            	String propWorkgroup = new StringBuffer()
					      				.append("cn=")
					      				.append(originalWorkgroup)
					      				.append(",")
					      				.append(orgConsortiumDN)
					      				.toString();            	
            	dn =  new StringBuffer()
			     		  		.append("cn=")
			    		  		.append(proposedUser)
			    		  		.append(",cn=workgroup users,")
			    		  		.append(propWorkgroup)
			    		  		.toString();
            	String propUserdn =  new StringBuffer()
			     		  		.append("cn=")
			    		  		.append(proposedUser)
			    		  		.append(",cn=consortium users,")
			    		  		.append(orgConsortiumDN)
			    		  		.toString();	  
            	String orgUserdn = new StringBuffer()
            					.append("cn=")
            					.append(originalUser)
            					.append(",cn=consortium users,")
            					.append(orgConsortiumDN)
            					.toString();
            	if(DN.isValidDN(orgUserdn) && DN.isValidDN(propUserdn) && DN.isValidDN(propWorkgroupDN) &&DN.isValidDN(propWorkgroup) ){
	                try
	                {
	            		ldapEntry  = directory.getConnection().read(orgUser);
	            	} 
	                catch(LDAPException ldap)
	                {
	                    int soapDetails = response.createSOAPFault("Server.Application","Object deleted by  other user.");
	                    Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
	                    Node.getDocument(soapDetails).createTextElement("errordescription","Object does not exist",soapDetails);
	                    return soapDetails ;
	                }
            		node = Find.firstMatch(proposal,"?<workgroupusers>");
	                Node.setAttribute(node,"dn",dn);
	                Document doc = Node.getDocument(proposal);
	                top = doc.createTextElement("objectclass","top",proposal); 
	                clazz = doc.createTextElement("objectclass","busconsortiauser",proposal);
	                document.createTextElement("userdn",propUserdn,proposal);
	                
	                node = Find.firstMatch(original,"?<workgroupusers>");
	                Node.setAttribute(node,"dn",orgUser);
	                Document originalDocument= Node.getDocument(original);
	                top = originalDocument.createTextElement("objectclass","top",original);
	                clazz = originalDocument.createTextElement("objectclass","busconsortiauser",original);
	                document.createTextElement("userdn",orgUserdn,original);
	                
	                int conNode1 = Find.firstMatch(proposal,"?<consortium>");
                    Node.delete(conNode1);
                    int wgNode1 = Find.firstMatch(proposal,"?<workgroup>");
                    Node.delete(wgNode1);
                    int conNode2 = Find.firstMatch(original,"?<consortium>");
                    Node.delete(conNode2);
                    int wgNode2 = Find.firstMatch(original,"?<workgroup>");
                    Node.delete(wgNode2);
	                if (!optimisticLockCheck("update"))
	                {
	                	if(ldapEntry != null){
		                	int old = Node.getParent(original);
			            	Node.delete(original,0);
			            	LDAPEntry proposedEntry = XMLEntry.getEntry(proposal);
			            	int newNode = Node.getParent(proposal);
			            	Node.delete(proposal,0);
			            	EntryToXML.appendToChildren(ldapEntry,old);
			            	EntryToXML.appendToChildren(proposedEntry,newNode);
		                }
	                	 msg = "Optimistic lock check failed";
		                int detail = response.createSOAPFault("Server.Application",msg);
		                Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
		                Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);
		                return detail;
	                }
	
	                LDAPAttribute[] newAttributeValues = XMLEntry.getAttributes(proposal);
	                LDAPAttribute[] oldAttributeValues = XMLEntry.getAttributes(original);
	                for(int i=0;i<newAttributeValues.length;i++)
	                {
	                    String attributeName = newAttributeValues[i].getName();
	                    boolean foundInOld = false;
	                    for(int j=0;j<oldAttributeValues.length;j++)
	                    {
	                        if(oldAttributeValues[j].getName().equalsIgnoreCase(attributeName))
	                        {
	                            if(!equalAttributes(newAttributeValues[i], oldAttributeValues[j]))
	                            {
	                                if(ldapLogger.isDebugEnabled())
	                                    ldapLogger.debug(new StringBuffer().append("Attribute ").append(attributeName).append(" has new values").toString());
	                                LDAPModification modification = new LDAPModification(LDAPModification.REPLACE,newAttributeValues[i]);
	                                modifications.addElement(modification);
	
	                            }
	                            else
	                            {
	                                if(ldapLogger.isDebugEnabled())
	                                    ldapLogger.debug(new StringBuffer().append("Attribute ").append(attributeName).append(" does not have new values").toString());
	                            }
	                            foundInOld = true;
	                        }
	                    }
	                    if(!foundInOld)
	                    {
	                        if(ldapLogger.isDebugEnabled())
	                            ldapLogger.debug(new StringBuffer().append("Attribute ").append(attributeName).append(" will be added").toString());
	                        LDAPModification modification = new LDAPModification(LDAPModification.ADD, newAttributeValues[i]);
	                        modifications.addElement(modification);
	                    }
	                }
	
	                for(int i=0;i<oldAttributeValues.length;i++)
	                {
	                    String attributeName = oldAttributeValues[i].getName();
	                    boolean foundInNew = false;
	                    for(int j=0;j<newAttributeValues.length;j++)
	                    {
	                        if(newAttributeValues[j].getName().equalsIgnoreCase(attributeName))
	                        {
	                            foundInNew = true;
	                            break;
	                        }
	                    }
	                    if(!foundInNew)
	                    {
	                        if(ldapLogger.isDebugEnabled())
	                            ldapLogger.debug(new StringBuffer().append("Attribute ").append(attributeName).append(" will be deleted").toString());
	                        LDAPModification modification = new LDAPModification(LDAPModification.DELETE, oldAttributeValues[i]);
	                        modifications.addElement(modification);
	                    }
	                }
            	}
            	else
            	{
            		 msg	=	"The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.";
	                 int soapDetails = response.createSOAPFault("Server.Application",msg);
	               	 Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
	               	 Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
	               	 return soapDetails;
            	}
            }
            else
            {
                user = Node.getDataElement(original,"name", "");
                workgroupCN = Node.getDataElement(original,"workgroup", "");
                consortiumCN = Node.getDataElement(original,"consortium", "");
                if(user == null || workgroupCN == null ||consortiumCN==null){
              	     //Unable to process delete request since a name, consortium or workgroup is missing
                      int soapDetails = response.createSOAPFault("Server.Application","Invalid request for Update");
                      Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
                      Node.getDocument(soapDetails).createTextElement("errordescription","Invalid request for Update",soapDetails);
                      return soapDetails;
                }
                consortium =  new StringBuffer()
		         			.append("cn=")
			  				.append(consortiumCN)
			  				.append(",")
			  				.append("cn=consortia,")
			  				.append(directory.getDirectorySearchRoot())
			  				.toString();
                workgroup = new StringBuffer()
		      				.append("cn=")
		      				.append(workgroupCN)
		      				.append(",")
		      				.append(consortium)
		      				.toString();
                
                dn =  new StringBuffer()
      		     		  		.append("cn=")
      		    		  		.append(user)
      		    		  		.append(",cn=workgroup users,")
      		    		  		.append(workgroup)
      		    		  		.toString();    
                userdn =  new StringBuffer()
		     		  		.append("cn=")
		    		  		.append(user)
		    		  		.append(",cn=consortium users,")
		    		  		.append(consortium)
		    		  		.toString();
	            if(DN.isValidDN(dn) && DN.isValidDN(userdn)){
	                try
	                {
	                    ldapEntry = directory.getConnection().read(dn);
	                }catch(LDAPException ldap){
	                	int soapDetails = response.createSOAPFault("Server.Application","Object deleted by  other user");
	                    return soapDetails ;
	                }
	                XMLEntry.getEntry(original);
	                node = Find.firstMatch(original,"?<workgroupusers>");
	                Node.setAttribute(node,"dn",dn);
	                Document doc = Node.getDocument(original);
	                top = doc.createTextElement("objectclass","top",original); 
	                clazz = doc.createTextElement("objectclass","busconsortiauser",original);
	                userdnNode = document.createTextElement("userdn",userdn,original);
	                int conNode = Find.firstMatch(original,"?<consortium>");
                    Node.delete(conNode);
                    int wgNode = Find.firstMatch(original,"?<workgroup>");
                    Node.delete(wgNode);
	                if (!optimisticLockCheck("delete"))
	                {
	                	if(ldapEntry != null){
		                	int old = Node.getParent(original);
			            	Node.delete(original,0);
			            	EntryToAbstractXMLFormat.appendToChildren(ldapEntry,old);
		                }
		                msg = "Optimistic lock check failed";
		                Node.getDocument(tuple).createTextElement("error",msg,tuple);
		                int detail = response.createSOAPFault("Server.Application",msg);
		                Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
		                Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);
		                return detail;
	                }
	                
	            }
	            else
            	{
            		msg	= "The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.";
	                int soapDetails = response.createSOAPFault("Server.Application",msg);
	              	Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
	              	Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
	              	return soapDetails;
            	}
            }
            return 0;
        }

        /**
         * Commit the transaction to modify, add or delete entries.
         *
         * <eibide:description lang="nl" sort="5">
         * <p>
         * Deze methode heeft geen parameters en returned void.
         * </p>
         * </eibide:description>
         * <eibide:description lang="en" sort="5">
         * <p>
         * Commits the transaction to modify, add or delete entries.
         * This method has no parameters and returns void.
         * </p>
         * </eibide:description>
         */

        void commit()
        {
            try
            {
                if(original == 0)
                {
                    if(ldapLogger.isDebugEnabled())
                        ldapLogger.debug(new StringBuffer().append("Committing insertion of LDAP object ").append(dn).toString());
                    LDAPEntry entry = ldapEntry;
                    directory.getConnection().add(entry);
                    if(isLDAPFailOver())
                    	transaction.addNotificationUpdate(tuple,siteID,getSequenceNumber());
                }
                else if(proposal == 0)
                {
                    if(ldapLogger.isDebugEnabled())
                        ldapLogger.debug(new StringBuffer().append("Committing deletion of LDAP object ").append(dn).toString());
                    directory.getConnection().delete(dn);
                    if(isLDAPFailOver())
                    	transaction.addNotificationUpdate(tuple,siteID,getSequenceNumber());
                }
                else
                {
                    if(ldapLogger.isDebugEnabled())
                        ldapLogger.debug(new StringBuffer().append("Committing modification of LDAP object ").append(dn).toString());
                    LDAPModification[] modification = new LDAPModification[modifications.size()];
                    modifications.copyInto(modification);
                    try
                    {
                        directory.getConnection().modify(dn, modification);
                        if(isLDAPFailOver())
                        	transaction.addNotificationUpdate(tuple,siteID,getSequenceNumber());
                    }
                    catch(LDAPException e)
                    {
                        if(e.getResultCode() == LDAPException.PROTOCOL_ERROR)
                        {
                            String exceptionString = e.toString();
                            if(exceptionString.endsWith("Server Message: no modifications specified"))
                            {
                                if(Spy.active)
                                    Spy.send(new StringBuffer().append("LDAP Protocol error for entry '").append(dn).append("' ignored.").toString(), e);
                            } else
                            {
                                throw e;
                            }
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }
             
            }
            catch(LDAPException e)
            {
            	try{
	            	String fileName= EIBProperties.getInstallDir()+"/PrimaryFailOverLog"+".txt";
	                FileOutputStream fos = new FileOutputStream(fileName, true);
	                PrintWriter w=new PrintWriter(fos);
	                String failOverLogMessage="commit level failed";
	                w.println(failOverLogMessage);
	                w.println(Node.writeToString(tuple,true));
	                w.println();
	                w.println();
	                w.close();
            	}catch(IOException io){
            		//ignore error
            	}
        		String msg = "Commit level failed" ; 
                int detail = response.createSOAPFault("Server.Application",msg);
                Node.getDocument(detail).createTextElement("errordescription","Commit level failed for update",detail);
                if(ldapLogger.isErrorEnabled()){
            		ldapLogger.error("LDAP Commit failed in LDAP connection", e);
            	}
        		if(LDAPException.CONNECT_ERROR==e.getResultCode())
        			stopProcessor();
            }
            if(ldapLogger.isInfoEnabled())
                ldapLogger.info(new StringBuffer().append("Response from LDAP Service is ...\n").append(Node.writeToString(response.getXMLNode(), true)).toString());
        }

        private int readAndCheckAccess(String method) throws ACLException
        {
            try
            {
                LDAPEntry ldapEntry = directory.getConnection().read(dn);
                if(checkAccess(ldapEntry, method))
                    return 0;
                int detail = response.createSOAPFault("Client.AccessDenied",new StringBuffer().append("Not allowed to ").append(method).append(" object with name ").append(dn).toString());
                Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0010",detail);
                Node.getDocument(detail).createTextElement("errordescription","Access denied on specified object",detail);
                return detail;
            }
            catch(LDAPException le)
            {
                if(!checkAccess(dn, method))
                {
                    int detail = response.createSOAPFault("Client.AccessDenied",new StringBuffer().append("Not allowed to ").append(method).append(" object with name ").append(dn).toString());
                    Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0010",detail);
                    Node.getDocument(detail).createTextElement("errordescription","Access denied on specified object",detail);
                    return detail;
                }
            }
            return 0;
        }

        private boolean optimisticLockCheck(String method)
        {
            if(ldapLogger.isDebugEnabled())
                ldapLogger.debug("Entering optimistic lock check");
            try
            {
                ldapEntry = directory.getConnection().read(dn);
                LDAPAttribute[] clientAttributeValues = XMLEntry.getAttributes(original);
                LDAPAttributeSet serverAttributeValues = ldapEntry.getAttributeSet();
                for(int i = 0;i < clientAttributeValues.length;i++)
                {
                    String attributeName = clientAttributeValues[i].getName();
                    if(ldapLogger.isDebugEnabled())
                        ldapLogger.debug(new StringBuffer().append("Comparing attribute ").append(attributeName).toString());
                    LDAPAttribute serverAttribute = serverAttributeValues.getAttribute(attributeName);
                    if(serverAttribute == null)
                    {
                        if(ldapLogger.isWarningEnabled())
                            ldapLogger.warn(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(" failed, because attribute ").append(attributeName).append(" has been modified by other user").toString());
                        String msg = new StringBuffer().append("Attribute '").append(attributeName).append("' has been deleted by other user").toString();
                        int detail = response.createSOAPFault("Server.Application",msg);
                        Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
                        Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);
                        Node.getDocument(tuple).createTextElement("error",msg,tuple);
                        return false;
                    }
                    if(!equalAttributes(clientAttributeValues[i], serverAttribute))
                    {
                        if(ldapLogger.isWarningEnabled())
                            ldapLogger.warn(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(" failed, because attribute ").append(attributeName).append(" has been modified by other user").toString());
                        String msg = new StringBuffer().append("Attribute '").append(attributeName).append("' has been modified by other user").toString();
                        int detail = response.createSOAPFault("Server.Application",msg);
                        Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
                        Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);
                        Node.getDocument(tuple).createTextElement("error",msg,tuple);
                        return false;
                    }
                }
                if(ldapLogger.isDebugEnabled())
                    ldapLogger.debug("Object has not been modified in LDAP server");
                return true;
            }
            catch(LDAPException le)
            {
                if(le.getResultCode() == LDAPException.NO_SUCH_OBJECT)
                {
                    if(ldapLogger.isWarningEnabled())
                        ldapLogger.warn(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(" failed, because object has been deleted by other user").toString(), le);
                    String msg = "Object deleted by other user";
                    int detail = response.createSOAPFault("Server.Application",msg);
                    Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
                    Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);
                    Node.getDocument(tuple).createTextElement("error",msg,tuple);
                    return false;
                }
                if(ldapLogger.isWarningEnabled())
                    ldapLogger.warn(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(" failed because of LDAP exception").toString(), le);
                String msg = le.toString();
                int detail = response.createSOAPFault("Server.Application",msg);
                Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
                Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);
                Node.getDocument(tuple).createTextElement("error",msg,tuple);
                return false;
            }
        }

        private boolean equalAttributes(LDAPAttribute newAttribute, LDAPAttribute oldAttribute)
        {
            if(ldapLogger.isDebugEnabled())
                ldapLogger.debug(new StringBuffer().append("Comparing attribute ").append(newAttribute).append(" to attribute ").append(oldAttribute).toString());
            if(newAttribute.getStringValueArray().length != oldAttribute.getStringValueArray().length)
                return false;
            for(Enumeration newValues = StringSorter.sort(newAttribute.getStringValues()),oldValues = StringSorter.sort(oldAttribute.getStringValues());newValues.hasMoreElements();)
            {
                String newValue = (String)newValues.nextElement();
                String oldValue = (String)oldValues.nextElement();
                if(newValue.equals(oldValue))
                    continue;
                return false;
            }
            return true;
        }
    }
}
