package com.valmeren.applicationconnector.uddi;

import com.valmeren.applicationconnector.ldap.XMLToEntry;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/**
 * Resolves the caller's profile entry for this processor's service and reads the mapped
 * credentials for a service URL.
 */
public class SecurityContext {
	/**
	 * DN of the organizational user of the transaction.
	 */
	String sUserDN;
	
	/**
	 * SOAP node of the processor.
	 */
	String sService;
	
	/**
	 * The DN of the profile entry mapping the user to the service.
	 */
	String pUserMappingDN;
	
	/**
	 * Organization of the processor, used as the target of profile LDAP requests.
	 */
	String sOrganization;
	
	/**
	 * User ID stored in the profile for the service URL.
	 */
	private String sUserId;
	
	/**
	 * The encrypted password
	 */
	private String encryptedPassword;
	
	/**
	 * Shared connector used to read the profiles.
	 */
	private static Connector profileConnector;
	
	/**
	 * Is the profile Anonymous.
	 */
	private boolean bisAnonymous=false;
	/**
	 * Instance of SOAPTransaction
	 */
	private SOAPTransaction soapTransaction;
	
	/**
	 * Instance of Processor
	 */
	private Processor processor;
	
        static
        {
          try
          {
            // One connector shared across all instances; if it can't open, class loading fails and
            // no context can be built.
            profileConnector=  Connector.getInstance("UDDI");
            profileConnector.open();            
          }
          catch(Exception ex)
          {
            throw new IllegalStateException("Could not Open Anonymous Connector");
          }
        }
	static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
        
	/**
	 * @param transaction SOAPTransaction object
	 * @param processor Processor object
	 *
	 */
	public SecurityContext(SOAPTransaction transaction, Processor processor) throws Exception {
		// Set the processor 
		soapTransaction = transaction;
		this.processor = processor;

		// Get the organizational user DN
		sUserDN = soapTransaction.getUserCredentials().getOrganizationalUser();
		
		// Get the service DN 
		sService = processor.getSOAPNode();
		
		// get the organization(o) of the processor.
		sOrganization = processor.getOrganization();
		
		// prepare the profile dn entry from the first RDN of the service and the organizational user.
		pUserMappingDN = new StringBuffer().append(sService.substring(0,sService.indexOf(",")+1)).append(sUserDN).toString();
		// Anonymous until checkForAnonymous finds a matching service entry.
		bisAnonymous = true;
	}
	
    public int getProfileDetails() throws Exception{
      int methodNode = 0;  
      int profileResponse = 0;
      try{        
          methodNode = profileConnector.createSOAPMethod(sOrganization, "http://schemas.cordys.com/1.0/ldap", "GetLDAPObject");
          Node.createTextElement("dn", pUserMappingDN,methodNode);          
          // The caller owns the returned response and must delete its root.
          profileResponse = profileConnector.sendAndWait(Node.getRoot(methodNode));          
        }  
      catch(Exception ex){
        if(uddiLogger.isWarningEnabled()){
          uddiLogger.warn("Failed to read the profile for the user sUserDN", ex);
        }
        // profileResponse is still 0 here if sendAndWait threw.
        Node.delete(Node.getRoot(profileResponse));
        throw new Exception ("cannot read the profile");
        }
      finally
      {
       // The request is always freed, whether or not the send succeeded.
       Node.delete(Node.getRoot(methodNode));
      }
      return(profileResponse);
    }
	
	Connector getConnector(){
		return profileConnector;
	}
	
	public boolean checkForAnonymous(String serviceURL) throws Exception{
		if(serviceURL == null){
			throw new Exception ("Specify the Service end-point URL");
		}
		// The profile response is deleted inside the private overload.
		int profileResponse = getProfileDetails();
		if(uddiLogger.isInfoEnabled()){
			uddiLogger.info("Checking for the anonymous access for the webservice");
		}
		return checkForAnonymous(profileResponse, serviceURL);
	}
	
	private boolean checkForAnonymous(int profileResponse, String serviceURL) throws Exception{
		int entryNode = Find.firstMatch(profileResponse, "?<tuple><old><entry>");
		int profileNode =0;
		bisAnonymous = true;
		if(entryNode > 0){
			LDAPEntry entry = XMLToEntry.getEntry(entryNode);
			profileNode = LDAPUtil.getXMLNode(entry, "profile", new Document());
			if(profileNode > 0){
				// The URL must exactly match a quoted text value, so any difference in case or a
				// trailing slash counts as a miss.
				int serviceURLNode = Find.firstMatch(profileNode, new StringBuffer().append("<services><service><url>\"").append(serviceURL).append("\"").toString());
				if(serviceURLNode > 0){
					// Climbs from url to its enclosing service element.
					int serviceNode = Node.getParent(Node.getParent(serviceURLNode));
					sUserId = Find.firstDataWithDefault(serviceNode,"<service><userId>", "");
					encryptedPassword = Find.firstDataWithDefault(serviceNode,"<service><password>", "");
					// Only a matching service entry makes the call non-anonymous; missing userId
					// or password become empty strings.
					bisAnonymous = false;
				}
				Node.delete(Node.getRoot(profileNode));
			}
		}
		Node.delete(Node.getRoot(profileResponse));
		return bisAnonymous;
	}
	public String getUserId(){
		return sUserId;
	}
	public String getPassword(){
		return encryptedPassword;
	}

}
