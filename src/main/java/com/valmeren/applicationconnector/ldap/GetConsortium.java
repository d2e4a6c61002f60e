package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 * Retrieves the DN values of the consortium.  
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 * 
 */
public class GetConsortium extends LDAPMethod
{
    /**
     * ID of the temporary root tuple node.
     */
    private int tuple;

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
        // Get consortium DN
        String consortium = Node.getDataElement(requestInterface, "consortium", "");
        // Example: consortium "c1" with search root "o=root" reads "cn=c1,cn=consortia,o=root".
        String dn = "cn="+consortium+",cn=consortia,"+ directory.getDirectorySearchRoot();
        try
        {
        	LDAPEntry entry = directory.read(dn);
            // If the read entry has no DN, no tuple is built and tuple stays 0.
            if(entry.getDN()!=null){
                tuple = document.createElement("tuple");
                int old = document.createElement("old", tuple);
                int header = document.createElement("consortium", old);
                EntryToAbstractXMLFormat.appendToChildren(entry, header);
            }
            return true;
        }
        catch (DirectoryException ldapException)
        {
            // NO_SUCH_OBJECT returns false without a fault. Other result codes add a
            // Server.LDAPError fault.
            if (ldapException.getResultCode() != LDAPException.NO_SUCH_OBJECT)
            {
                int detail = response.createSOAPFault("Server.LDAPError", ldapException.toString());
                Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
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
        Node.appendToChildren(tuple, response.getXMLNode());
        if (ldapLogger.isInfoEnabled())
        {
            ldapLogger.info("Response from LDAP Service is ...\n" + Node.writeToString(response.getXMLNode(), true));
        }
        // Cleared once the tuple belongs to the response, so finalize does not delete it.
        tuple = 0;
    }
    
    /**
     * Deletes a tuple that was prepared but never committed.
     */
    protected void finalize()
    {
        Node.delete(tuple);
    }

}
