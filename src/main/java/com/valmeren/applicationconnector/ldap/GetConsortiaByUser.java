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
 * Retrieves the consortia that the given user belongs to.
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 * 
 */
public class GetConsortiaByUser extends LDAPMethod
{
    /**
     * ID of the temporary root tuple node.
     */
    private int tupleParent;
    /**
     * Entry of the consortium user or of the consortium that was last read.
     */
    LDAPEntry entry = null;

    static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

    /**
     * Prepare the LDAP query.
     * 
     * @return True if the query was successfull.
     *         <p>
     *         A fault is now added to the SOAP transaction if the SOAP transaction failed.
     */
    boolean prepare()
    {
        // get the user DN
    	String dn = Node.getDataElement(requestInterface, "user", "");
        String sort = Node.getDataElement(requestInterface, "sort", "");
        
        // An empty or blank user element falls back to the organizational user of the caller's
        // access control object.
        if (dn.trim().length() == 0)
        {
            dn = (request.getRequest()).getAccessControlObject().getOrganizationalUser();
        }
        
        // Result of the input request will be shown here
        tupleParent = document.createElement("dummy");
        try
        {
        	
        	String searchRoot = directory.getDirectorySearchRoot();
        	// The DN is escaped before it goes into the filter, so filter special characters in it
        	// are matched literally instead of changing the filter.
        	String filter = "(&(objectclass=busconsortiauser)(distinguishedName="+getEscapedFilter(dn)+"))";
        	
        	LDAPEntry[] users = directory.search(searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false); 
        	
            // The sort value is compared without case and sorts on the cn attribute. Any value
            // other than ascending or descending keeps the order the search returned.
            if (sort.equalsIgnoreCase("ascending"))
            {
                Arrays.sort(users, new LDAPCompareAttrNames("cn", true));
            }
            else
            {
                if (sort.equalsIgnoreCase("descending"))
                {
                    Arrays.sort(users, new LDAPCompareAttrNames("cn", false));
                }
            }
            for(int i=0; i< users.length ;i++) 
            {
            	entry = users[i];
            	String userdn = entry.getDN();
                // the consortium DN follows the second comma of the user DN
                int index = userdn.indexOf(",",userdn.indexOf(",")+1);
            	// Example: for "cn=u1,cn=consortium users,cn=c1,cn=consortia,o=root" the entry
            	// read is "cn=c1,cn=consortia,o=root".
            	String consortiumDN = userdn.substring(index+1,userdn.length());
            	entry = directory.read(consortiumDN);
            	// Only entries that carry a DN add a tuple. Each one is tuple/old/consortium under
            	// the dummy root.
            	if (entry.getDN()!=null)
                {
                    int tuple = document.createElement("tuple", tupleParent);
                    int old = document.createElement("old", tuple);
                    int consortiumNode = document.createElement("consortium", old);
                    EntryToAbstractXMLFormat.appendToChildren(entry, consortiumNode);
                }
            }
            return true;
        }
        catch (DirectoryException le)
        {
            // NO_SUCH_OBJECT returns false without a SOAP fault. Every other result code adds a
            // Server.LDAPError fault first.
            if(le.getResultCode() != LDAPException.NO_SUCH_OBJECT)
            {
                int detail = response.createSOAPFault("Server.LDAPError", le.toString());
                Node.getDocument(detail).createTextElement("wcperrorcode", "WCP-5-0083", detail);
                Node.getDocument(detail).createTextElement("wcperrordescription", "Unable to find object(s)", detail);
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
        // The response takes the tuples starting at the first child of the dummy root, so the
        // dummy element itself is not part of the response.
        Node.appendToChildren(Node.getFirstChild(tupleParent), 0, response.getXMLNode());
        if (ldapLogger.isInfoEnabled())
        {
            ldapLogger.info("Response from LDAP Service is ... \n" + Node.writeToString(response.getXMLNode(), true));
        }
    }

    /**
     * Deletes the dummy root and whatever is still attached to it when the object is collected.
     */
    protected void finalize()
    {
        Node.delete(tupleParent);
    }
}
