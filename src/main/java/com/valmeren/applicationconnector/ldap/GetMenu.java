/*
 * Reads one directory entry, either the requested DN or the caller's organizational user, and
 * builds a tuple/old element tagged "user" or "role" that the ACL reader fills with the entry's
 * menus down to a requested depth. prepare() creates the tuple held in the shared field, and
 * commit() moves it into the response, so commit relies on a successful prepare.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

class GetMenu extends LDAPMethod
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
        // A missing, empty or whitespace-only dn falls back to the organizational user from the
        // SOAP transaction's credentials.
        if (dn.trim().length() == 0)
        {
            dn = (request.getSOAPTransaction().getUserCredentials()).getOrganizationalUser();
        }
        
        // -1 is kept when the depth element is absent (the "-1" default) or not numeric, e.g.
        // "abc" makes parseInt throw and leaves -1.
        int depth = -1;
        try
        {
            depth = Integer.parseInt(Node.getDataElement(requestInterface, "depth", "-1"));
        }
        catch (NumberFormatException nfe)
        {
            // default was filled before ...
        }

        try
        {
            LDAPEntry entry = directory.read(dn);
            // The element name defaults to "user" and becomes "role" only when the entry's
            // objectclass values include busorganizationalrole.
            String tag = "user";
            if (LDAPUtil.containsStringValue(entry, "objectclass", "busorganizationalrole", false))
            {
                tag = "role";
            }
            
            tuple = document.createElement("tuple");
            int old = document.createElement("old", tuple);
            int entryNode = document.createElement(tag, old);
            Node.setAttribute(entryNode, "dn", dn);
            
            // The DN as read from the directory, not the request string, is passed on, and menus
            // are written beneath entryNode.
            registration.getACLReader().readMenus(entry.getDN(), entryNode, depth);
            return true;
        
        }
        catch (LDAPException le)
        {
            if(LDAPException.SERVER_DOWN == le.getResultCode())
            {
                stopProcessor();
            }
            
            // Only a missing entry produces a fault naming the DN; other LDAP errors return false
            // with no fault added.
            if(le.getResultCode() == LDAPException.NO_SUCH_OBJECT)
            {
                int detail = response.createSOAPFault("Server.LDAPError", "'" + dn
                        + "' does not exist on the LDAP server.");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
                return false;
            }
            
            if(LDAPException.SERVER_DOWN == le.getResultCode())
            {
                stopProcessor();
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
        // Clearing the field after the tuple is handed to the response keeps finalize from
        // deleting it.
        tuple = 0;
    }
    
    protected void finalize()
    {
        Node.delete(tuple);
    }

}
