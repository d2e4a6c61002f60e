package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.security.ac.ACLException;
import com.valmeren.security.ac.Registration;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPSearchConstraints;

/**
 * Abstract class implemented by all LDAP operations.
 */
abstract class LDAPMethod
{
  protected Processor processor;
  // The NOM document of the response
  protected Document document;
  // BodyBlock for request message
  protected BodyBlock request;
  // BodyBlock for response message
  protected BodyBlock response;
  // The Transaction instance
  protected Transaction transaction;
  // The LDAPDirectory instance that was used to perform this operation
  protected LDAPDirectory directory;
  // The Registration instance
  protected Registration registration;
  // The NOM node for the request interface.
  protected int requestInterface;
  // The NOM node for the request implementation.
  protected int requestImplementation;
  // The sequenceNumber.
  static int sequence = 0;

  // The site id.
  static String siteID = "A17777777777777-74574";
  
  protected int maximumsearchresults;
  
  /**
   * Synchronized so that concurrent requests never get the same sequence number; the first call
   * returns 1.
   */
  public static synchronized int getSequenceNumber()
  {
    return ++sequence;
  }

  /**
   * Prepare the LDAP operation.
   * This method can, for example, either decide the operation can be performed or check the access rights.
   * @return
   *  true if the operation can be performed.
   */
  abstract boolean prepare();

  /**
   * Commit the LDAP operation.
   */
  abstract void commit();

  private static boolean failOver = false;
  static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");
  
  /**
  * Instantiate the LDAPMethod object depending on the request interface name.
  * This method is called when a request is received by the connector.
  * @return
  * The LDAPMethod object which implements this method.
  */
  static LDAPMethod createLDAPMethod(
    Transaction transaction,
    BodyBlock request,
    BodyBlock response)
  {
    String methodName = Node.getLocalName(request.getXMLNode());

    if (ldapLogger.isInfoEnabled())
    {
    	if( !methodName.equals("SearchLDAP")  && !methodName.equals("GetLDAPObject") )
    		ldapLogger.info(
    				"Request received to LDAP Service is ...\n" +
    				Node.writeToString(request.getXMLNode(), true));
    }

    LDAPMethod method = null;

    if( methodName.equals("GetMenu") )
    {
      method = new  GetMenu();
    }
    else if( methodName.equals("GetRoles") )
    {
      method = new  GetRoles();
    }
    else if( methodName.equals("SearchLDAP") )
    {
      method = new  SearchLDAP();
    }
    else if( methodName.equals("GetLDAPObject") )
    {
      method = new  GetLDAPObject();
    }
    else if( methodName.equals("GetOrganizationsByUser") )
    {
      method = new  GetOrganizationsByUser();
    }
    else if( methodName.equals("Update") )
    {
      method = new  Update();
    }
    else if( methodName.equals("DeleteRecursive") )
    {
      method = new  DeleteRecursive();
    }
    else if( methodName.equals("Rename") )
    {
      method = new  Rename();
    }
    else if( methodName.equals("GetUserDetails") )
    {
      method = new  GetUserDetails();
    }
    else if( methodName.equals("GetACLDetails") )
    {
      method = new  GetACLDetails();
    }
    else if( methodName.equals("GetACLForObject") )
    {
      method = new GetACLForObject();
    }
    else if( methodName.equals("GetMethodsetsByClass") )
    {
      method = new GetMethodsetsByClass(transaction);
    }
    else if( methodName.equals("CopyMethodSet") )
    {
      method = new CopyMethodSet();
    }
    else if( methodName.equals("GetConsortium") )
    {
      method = new GetConsortium();
    }
    else if( methodName.equals("GetAllConsortia") )
    {
      method = new GetAllConsortia();
    }
    else if( methodName.equals("GetConsortiumUsers") )
    {
      method = new GetConsortiumUsers();
    }
    else if( methodName.equals("GetWorkgroupUsers") )
    {
      method = new GetWorkgroupUsers();
    }
    else if( methodName.equals("GetConsortiaByUser") )
    {
      method = new GetConsortiaByUser();
    }
    else if( methodName.equals("GetWorkgroupsByUser") )
    {
      method = new GetWorkgroupsByUser();
    }
    else if( methodName.equals("GetWorkgroupsByConsortium") )
    {
      method = new GetWorkgroupsByConsortium();
    }
    else if( methodName.equals("GetConsortiaByOrganization") )
    {
      method = new GetConsortiaByOrganization();
    }
    else if( methodName.equals("UpdateConsortium") )
    {
      method =  new UpdateConsortium();
    }
    else if( methodName.equals("UpdateWorkgroup") )
    {
      method =  new UpdateWorkgroup();
    }
    else if( methodName.equals("UpdateConsortiumUsers") )
    {
      method =  new UpdateConsortiumUsers();
    }
    else if( methodName.equals("UpdateWorkgroupUsers") )
    {
      method =  new UpdateWorkgroupUsers();
    }
    else if( methodName.equals("GetToolbar") )
    {
      method =  new GetToolbar();
    }
    else if( methodName.equals("GetOrganizations") )
    {
      method =  new GetOrganizations();
    }
    else
    	method = new SearchLDAP();

    // The response is built in the document that owns the response node, so nodes created by the
    // method can be appended to it.
    method.document      = Node.getDocument(response.getXMLNode());
    method.request        = request;

    method.requestImplementation =
      Node.getFirstElement(request.getMethodDefinition().getImplementation());
    method.requestInterface = request.getXMLNode();
    method.response         = response;
    method.transaction      = transaction;
    method.directory        = transaction.getLDAPService().getLDAPDirectory();
    method.registration     = transaction.getLDAPService().getRegistration();

    // siteID is static, so each new request overwrites the value seen by all LDAPMethod instances,
    // including ones still running.
    LDAPMethod.siteID = transaction.getLDAPService().getLDAPSiteID();
    
    method.processor = transaction.getLDAPService().getProcessor();
    
    method.maximumsearchresults =  transaction.getLDAPService().getMaximumSizeSearchResult();
    	
    // The search size limit is copied into this method's own constraints object on every request,
    // so each operation uses the service's current maximum.
    method.constraints.setMaxResults(method.maximumsearchresults); 
    		
    return method;
  }

  /**
   * Check if the user is authorized (has sufficient rights) for a particular access ID in an entry.
   * Checks if the user in the request have one of the rights specified in accessid.
   * The user is taken from the credentials of the request's SOAP transaction.
   * @param entry its attributes will be used to get the access rights from
   * @param accessid the accessright id
   * @return
   *  true is the user has one of the rights in accessid in the entry entry
   * @throws ACLException
   */
  @SuppressWarnings("deprecation")
  protected boolean checkAccess(
    LDAPEntry entry,
    String accessid) throws ACLException
  {
    // The access check walks from this entry toward the directory search root, and uses the
    // credentials of the user who sent the request.
    DNTree dns =
      new DNTree(
        directory.getDirectorySearchRoot(),
        entry,
        accessid,
        registration,
        request.getSOAPTransaction().getUserCredentials());
    return dns.hasAccess();
  }

  /**
   * Check if the user is authorized (has sufficient rights) for a particular access ID in an entry.
   * The entry specified must have the access rights in its attributes.
   * Checks if the user in the request have one of the rights specified in accessid.
   * The user is taken from the credentials of the request's SOAP transaction.
   * @param dn the dn from where, if we recurse up the tree, the access rights should be obtained 
   * @param accessid the accessright id
   * @return
   *  true is the user has one of the rights in accessid in the entry entry
   * @throws ACLException
   */
  @SuppressWarnings("deprecation")
  protected boolean checkAccess(
    String dn,
    String accessid) throws ACLException
  {
    // Same check as the entry form, but starting from a DN string instead of an already read
    // entry.
    DNTree dns =
      new DNTree(
        directory.getDirectorySearchRoot(),
        dn,
        accessid,
        registration,
        request.getSOAPTransaction().getUserCredentials());
    return dns.hasAccess();
  }

  /**
   * Check if it is currently in failover or not.
   * @return 
   *  true if it is currently in failover.
   */
  protected boolean isLDAPFailOver()
  {
    return failOver;
  }
  
  void stopProcessor()
  {
	  // Ends the whole JVM with exit status -12, not just this connector.
	  System.exit(-12);
  }
  
  /**
   * Replaces every "(" with \28 and every ")" with \29, so a value can be put inside a search
   * filter without changing its structure. For example, "a(b)" becomes "a\28b\29". Other filter
   * characters such as "*" are left unchanged.
   */
  protected String getEscapedFilter(String sFilter)
  {
	  String sEscapedFilter = sFilter;
	  
	  int len = 0;
	  while(true)
	  {
		  // Each pass searches again from the start; this terminates because the inserted text
		  // contains no parenthesis.
		  len = sEscapedFilter.indexOf("(");
		  
		  if(len < 0)
			  break;
		  
		  sEscapedFilter = sEscapedFilter.substring(0, len) + "\\28" + sEscapedFilter.substring(len+1);
	  }
	  
	  while(true)
	  {
		  len = sEscapedFilter.indexOf(")");
		  
		  if(len < 0)
			  break;
		  
		  sEscapedFilter = sEscapedFilter.substring(0, len) + "\\29" + sEscapedFilter.substring(len+1);
	  }	  
	    
	  return sEscapedFilter;
  }
  
  int getMaximumSizeSearchResult()
  {
	return maximumsearchresults;  
  }
  
  /**
   * Each LDAPMethod gets its own constraints instance; it is created during construction, before
   * createLDAPMethod sets its maximum.
   */
  protected LDAPSearchConstraints constraints = new LDAPSearchConstraints();

  /**
   * Read once when the class loads; a later change to the property has no effect until restart.
   */
  static
  {
    // Read the failover setting.

    failOver = EIBProperties.getBoolean("com.valmeren.applicationconnector.ldap.FailOver");
  }
}
