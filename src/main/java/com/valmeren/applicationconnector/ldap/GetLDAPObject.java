package com.valmeren.applicationconnector.ldap;

import com.valmeren.security.ac.ACLException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 * Queries the LDAP server to retrieve the specified directory object.
 * <p>
 * Checks if the entry is visible for the sender.
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 * 
 */
class GetLDAPObject extends LDAPMethod
{
    /**
     * ID of the LDAP result from prepare() that should be sent as response with commit().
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
        // Get distinguished name
        String dn = Node.getDataElement(requestInterface, "dn", "");
        // Only an exactly empty dn falls back to the search root. Whitespace is passed to read
        // unchanged.
        if (dn.equals(""))
        {
            dn = directory.getDirectorySearchRoot();
        }

        try
        {
            LDAPEntry entry = directory.read(dn);
            // An entry without a DN is a success with no tuple and an empty response.
            if (entry.getDN() == null)
            {
                return true;
            }

            try
            {
                // An entry the sender may not read is left out, but the method still returns true.
                // Only an ACLException produces a fault.
                if (checkAccess(entry, "read"))
                {
                    tuple = document.createElement("tuple");
                    int old = document.createElement("old", tuple);
                    EntryToXML.appendToChildren(entry, old);
                }
                return true;
            }
            catch (ACLException ae)
            {
                if (ldapLogger.isWarningEnabled())
                {
                    ldapLogger.warn("'" + dn + "' could not be accessed.", ae);
                    ldapLogger.warn(ae.getXMLReport());
                }

                int detail = response.createSOAPFault("Client.AccessDenied", "'" + dn + "' could not be accessed. "
                        + ae.toString());
                Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
                Node.getDocument(detail).createTextElement("errordescription",
                        "Access denied on specified object", detail);
            }
            // Reached only after an ACLException, which has already added a Client.AccessDenied
            // fault.
            return false;
        }
        catch (LDAPException le)
        {
        	// Server down stops the processor and then still adds the Server.LDAPError fault
        	// below.
        	if(LDAPException.SERVER_DOWN == le.getResultCode())
            {
                stopProcessor();
            }
            
            if(le.getResultCode() != LDAPException.NO_SUCH_OBJECT)
            {
                int detail = response.createSOAPFault("Server.LDAPError", le.toString());
                Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
                return false;
            }
            
            // A missing object is a success with an empty response and no fault.
            return true;
        }
    }

    /**
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
     */
    void commit()
    {
        Node.appendToChildren(tuple, response.getXMLNode());
        // Cleared after handing the tuple to the response, so finalize does not delete it.
        tuple = 0;
    }
    
    protected void finalize()
    {
        Node.delete(tuple);
    }
}
