package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Arrays;

/**
 * Retrieves the DN values of the organizations that the user is belonging to. Uses the user's
 * authentication object which is stored as an attribute in every organizational user.
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 * 
 */
class GetOrganizationsByUser extends LDAPMethod
{
    /**
     * ID of the temporary root tuple node.
     */
    private int tupleParent;

    static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

    /**
     * Prepare the LDAP query.
     * 
     * @return True if the query was successful.
     *         <p>
     *         A fault is now added to the SOAP transaction if the SOAP transaction failed.
     */
    boolean prepare()
    {
        // Get organizational user DN
        String dn = Node.getDataElement(requestInterface, "dn", "");
        String sort = Node.getDataElement(requestInterface, "sort", "");
        
        // A blank dn falls back to the organizational user of the caller's access control object.
        if (dn.trim().length() == 0)
        {
            dn = (request.getRequest()).getAccessControlObject().getOrganizationalUser();
        }

        // Result of the input request will be shown here
        tupleParent = document.createElement("dummy");
        try
        {
        	LDAPEntry organizationalUser = directory.read(dn);
        	// The authenticationuser attribute of the organizational user links all of that
        	// person's organizational users.
        	String authenticationUser =  LDAPUtil.getStringValue(organizationalUser, "authenticationuser", "");
        	
        	// read the authentication user
        	LDAPEntry authenticationUserEntry = directory.read(authenticationUser);
        	
        	// The authentication user entry is always the first tuple, ahead of every
        	// organization.
        	int tuple = document.createElement("tuple", tupleParent);
            int old = document.createElement("old", tuple);
        	EntryToXML.appendToChildren(authenticationUserEntry, old);
        	
        	//displaying the other users those whose authentication user are basically this user
        	
        	String searchRoot = directory.getDirectorySearchRoot();
        	// The authentication user DN is escaped so its characters are matched literally in the
        	// filter.
        	String filter = "(&(objectclass=busorganizationaluser)(authenticationuser="+getEscapedFilter(authenticationUser)+"))";
        	LDAPEntry[] organizationalUsers = directory.search(searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false);
        	
        	// Sorting on cn orders the users and so the organization tuples that follow. The
        	// authentication user tuple stays first.
        	if (sort.equalsIgnoreCase("ascending"))
            {
                Arrays.sort(organizationalUsers, new LDAPCompareAttrNames("cn", true));
            }
            else
            {
                if (sort.equalsIgnoreCase("descending"))
                {
                    Arrays.sort(organizationalUsers, new LDAPCompareAttrNames("cn", false));
                }
            }
            for(int i=0; i< organizationalUsers.length ;i++) 
            {
            	String userDN = organizationalUsers[i].getDN();
            	// The organization is everything after the second comma. Example:
            	// "cn=u1,cn=organizational users,o=org1,o=root" gives "o=org1,o=root". DNs with
            	// fewer than two commas, or a leading comma, add nothing.
            	int firstComma = userDN.indexOf(',');
            	if (firstComma > 0){
            		int secondComma = userDN.indexOf(',', firstComma+1);
            		if (secondComma > 0){
	            		String organizationDN = userDN.substring(secondComma+1);
	    
	            		// read the organization
	            		LDAPEntry organizationEntry = directory.read(organizationDN);
	            		
	            		int organizationTuple = document.createElement("tuple", tupleParent);
	            		int organizationOld = document.createElement("old", organizationTuple);
	            		EntryToXML.appendToChildren(organizationEntry, organizationOld);
            		}
            	}
              
            }
        	
            return true;
        }
        catch (DirectoryException le)
        {
        	// Server down stops the processor and then still adds the Server.LDAPError fault
        	// below.
        	if(le.getResultCode() == LDAPException.SERVER_DOWN)
            {
                stopProcessor();
            }
            
            // NO_SUCH_OBJECT, including a missing organization read inside the loop, returns false
            // without a fault.
            if(le.getResultCode() != LDAPException.NO_SUCH_OBJECT)
            {
                int detail = response.createSOAPFault("Server.LDAPError", le.toString());
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0083", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
                return false;
            }
            
            return false;
        }
    }

    /**
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
     */
    void commit()
    {
        // Tuples are taken from the first child of the dummy root onward, so the dummy element is
        // not sent.
        Node.appendToChildren(Node.getFirstChild(tupleParent), 0, response.getXMLNode());
        if (ldapLogger.isInfoEnabled())
        {
            ldapLogger.info("Response from LDAP Service is ...\n" + Node.writeToString(response.getXMLNode(), true));
        }
    }
    
    /**
     * Deletes the dummy root and any tuples still under it.
     */
    protected void finalize()
    {
        Node.delete(tupleParent);
    }
}
