/*
 * Stores a user's credentials for one service URL in that user's LDAP profile entry. handle first
 * reads and checks serviceurl, userId and password from the request and encrypts the password,
 * then commit builds and sends an LDAP Update request through the connector from getConnector. The
 * Update carries the existing profile tuple, when sContext.getProfileDetails finds one, plus a new
 * entry at sContext.pUserMappingDN whose profile string lists the services. Any entry for the same
 * URL in that list is replaced, not added twice. Failures surface as UDDICallException.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.applicationconnector.ldap.XMLToEntry;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.EncryptProfile;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/** 
 * Stores the encrypted user credentials for a service URL in the user's profile.
 */
 public class SetProfile extends UDDIRequestHandler {
  
  static final String LDAP_NAMESPACE = "http://schemas.cordys.com/1.0/ldap";
  private String sUserId;
  private String encryptedPassword;
  private String stserviceURL = null;
  
  
  static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
  
  /**
   * Encryption runs first so that a missing URL or user id fails before any LDAP request is built.
   */
  void handle()throws UDDICallException{
		encryptDetails();
		commit();
  }
  private void encryptDetails() throws UDDICallException{  		
		// fChild looks only at direct children of the request. A missing element gives "", which
		// the next check rejects.
		stserviceURL = Find.firstDataWithDefault(request,"fChild<serviceurl>", "");
		if("".equals(stserviceURL)||null==stserviceURL){
			throw new UDDICallException("Client.Invalid", "Service URL should not be empty");
		}
		sUserId = Find.firstDataWithDefault(request, "fChild<userId>","");		
		// Only the user id is required. An absent password is encrypted as "".
		if(!"".equals(sUserId)&&null!=sUserId){
		
		String sPassword = Find.firstDataWithDefault(request, "fChild<password>","");
				
		try{
			if(uddiLogger.isInfoEnabled()){
				uddiLogger.info("Encrypting the profile details");
			}
			EncryptProfile encryptor = new EncryptProfile();
			// The user id is passed to the encryptor along with the password. The result is kept
			// for commit, which writes it into the profile.
			encryptedPassword = encryptor.encryptMessage(sPassword, sUserId);
		}
		catch(SOAPFault sfe){
			if(uddiLogger.isWarningEnabled()){
				uddiLogger.warn("Encryption of the profile failed", sfe);
			}
			// The encryptor's SOAPFault becomes a Server.Internal error that carries the same
			// fault string.
			throw new UDDICallException("Server.Internal",sfe.getFaultString());
		}
		}
		else{			
			throw new UDDICallException("Client.Invalid","User ID should not be empty");
		}
  }
  private void commit() throws UDDICallException{
	int soapResponse = 0; 
	int profileResponse = 0;
	int updateMethodNode = 0;
	int profileNode = 0;
	boolean newFlag = false;
	
	try{
		// get the profile connector
		Connector profileConnector = getConnector();
		updateMethodNode = profileConnector.createSOAPMethod(sContext.sOrganization, LDAP_NAMESPACE,"Update");
		// get the profile
		int tupleNode = Node.createElement("tuple", updateMethodNode);		
		// Returns the GetLDAPObject response for the user's mapping DN. It is freed in finally.
		profileResponse = sContext.getProfileDetails();		

		int entryNode = Find.firstMatch(profileResponse, "?<tuple><old><entry>");
		if(entryNode > 0){
		    LDAPEntry entry = XMLToEntry.getEntry(entryNode);
		    // The parsed profile is a tree of its own in the response document; it is freed in
		    // finally.
		    profileNode = LDAPUtil.getXMLNode(entry, "profile", Node.getDocument(entryNode));
		    if(profileNode > 0){
				if(uddiLogger.isInfoEnabled()){
					uddiLogger.info("Profile for the service already exists.");
				}
				// The first tuple of the read response is copied into the request's tuple, so the
				// Update sees the current entry.
				int oldNode = Find.firstElement(profileResponse, "?<tuple>");
				Node.duplicateAndAppendToChildren(oldNode, oldNode, tupleNode);
		    }
		}	
		
		// A new entry is built whether or not a profile existed.
		int newNode = Node.createElement("new", tupleNode);
		entryNode = Node.createElement("entry", newNode);
		Node.setAttribute (entryNode,"dn", sContext.pUserMappingDN);
		
		// append CN node. & extract the cn from the service soapid
		int cnNode = Node.createElement("cn", entryNode);
		// Takes the text between the first three characters and the first comma of the service DN.
		// For example, "cn=UDDI Service,o=x" gives "UDDI Service".
		Node.createTextElement("String", sContext.sService.substring(3,sContext.sService.indexOf(",")),cnNode );
		
		// append objectClass
		int objectNode = Node.createElement("objectclass", entryNode);
		Node.createTextElement("string", "top", objectNode);
		Node.createTextElement("string", "bususerprofile", objectNode);

		//append service
		int serviceNode = Node.createElement("service", entryNode);
		Node.createTextElement("string", sContext.sService, serviceNode);
		
		// append busmappedusername
		int userNode = Node.createElement("busmappedusername", entryNode);
		// The mapped user name and password attributes are written empty. The credentials travel
		// inside the profile string.
		Node.createTextElement("string", "", userNode);

		// append busmappeduserpassword
		int passwordNode = Node.createElement("busmappeduserpassword", entryNode);
		Node.createTextElement("string", "", passwordNode);
		
		// append profile node & services node
		int servicesNode = 0;
		if(profileNode > 0){
			// Matches a url element whose text equals the requested URL exactly. Its grandparent,
			// the service element, is deleted, so the URL keeps a single entry.
			int serviceURLNode = Find.firstMatch(profileNode, new StringBuffer().append("<services><service><url>\"").append(stserviceURL).append("\"").toString());
			if(serviceURLNode > 0){
				Node.delete(Node.getParent((Node.getParent(serviceURLNode))));
			}
			servicesNode = Find.firstMatch(profileNode, "<services>");
		}
		else{
			profileNode = Util.getNomDocument().createElement("services", profileNode);
			newFlag = true;			
		}
		int profileserviceNode = Node.createElement("service", profileNode);
		Node.createTextElement("url", stserviceURL, profileserviceNode);
		Node.createTextElement("userId", sUserId, profileserviceNode);
		Node.createTextElement("password", encryptedPassword, profileserviceNode);
		
		int ldapProfileNode = Node.createElement("profile", entryNode);
		// The profile tree is serialized without pretty printing and becomes the value of the
		// profile attribute.
		Node.createTextElement("string", Node.writeToString(profileNode, false), ldapProfileNode);
	
		soapResponse = profileConnector.sendAndWait(Node.getRoot(updateMethodNode));		
	} 
	catch(Exception e){
		if(uddiLogger.isWarningEnabled()){
			uddiLogger.warn("Failed to update the profile",e);
		}
		// The original exception is only logged. The caller gets a generic Server.NotImplemented
		// error.
		throw new UDDICallException("Server.NotImplemented", "Error occured while updating profile");
	}
	finally{
		// The fault is looked up before the response is deleted. An exception thrown from this
		// finally replaces one from the catch block.
		int soapFault = Find.firstElement(soapResponse, "?<SOAP:Fault>");
		if(profileNode > 0){
			Node.delete(profileNode);
		}
		Node.delete(Node.getRoot(updateMethodNode));
		Node.delete(Node.getRoot(profileResponse));
		Node.delete(Node.getRoot(soapResponse));
		if(soapFault > 0){
			throw new UDDICallException("Server.NotImplemented", "Profile update failed");
		}
	}
  }
}
