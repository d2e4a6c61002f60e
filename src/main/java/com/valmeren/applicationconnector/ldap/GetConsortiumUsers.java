package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Arrays;

/**
 * Retrieves the DN values of the consortium users in a consortium.
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 * 
 */
class GetConsortiumUsers extends LDAPMethod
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
        // Get consortium users DN
        String consortium = Node.getDataElement(requestInterface, "consortium", "");
        String sort = Node.getDataElement(requestInterface, "sort", "");
        // The search base is the users container of the consortium. Example: "cn=consortium
        // users,cn=c1,cn=consortia,o=root" for consortium c1.
        String dn = "cn=consortium users,cn="+consortium+",cn=consortia,"+ directory.getDirectorySearchRoot();
        

        //Result of the input request will be shown here 
        tupleParent = document.createElement("dummy");
        try
        {
        	// create a search filter to search for all consortium users in that particular consortium 
        	String filter = "(objectclass=busconsortiauser)";
        	// Subtree scope, so users nested below the container are returned as well.
        	LDAPEntry[] consortiumUsers = directory.search(dn, LDAPConnection.SCOPE_SUB, filter, null, false);
            // The sort value is compared without case and sorts on cn. Other values keep the
            // search order.
            if (sort.equalsIgnoreCase("ascending"))
            {
                Arrays.sort(consortiumUsers, new LDAPCompareAttrNames("cn", true));
            }
            else
            {
                if (sort.equalsIgnoreCase("descending"))
                {
                    Arrays.sort(consortiumUsers, new LDAPCompareAttrNames("cn", false));
                }
            }
        	for(int i=0; i< consortiumUsers.length ;i++) 
        	{
        		LDAPEntry users = consortiumUsers[i];
        		int tuple = document.createElement("tuple", tupleParent);
        		int old = document.createElement("old", tuple);
                int usersNode = document.createElement("consortiumusers", old);
                EntryToAbstractXMLFormat.appendToChildren(users, usersNode);
                // Each consortiumusers node also gets the requested consortium name as a text
                // child next to the entry data.
                document.createTextElement("consortium", consortium, usersNode);
                
        	}
            return true;
        }
        catch (DirectoryException de) {
        	// A connection error stops the processor. It then still reaches the fault below,
        	// because its code is not NO_SUCH_OBJECT.
        	if(LDAPException.CONNECT_ERROR == de.getResultCode())
            {
                stopProcessor();
            }
        	// NO_SUCH_OBJECT returns false without a fault. Other codes add a Server.LDAPError
        	// fault.
        	if(de.getResultCode() != LDAPException.NO_SUCH_OBJECT)
            {
                int detail = response.createSOAPFault("Server.LDAPError", de.toString());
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
        // The tuples are taken from the first child of the dummy root onward, so the dummy element
        // is not sent.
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
