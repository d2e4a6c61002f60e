package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.util.DN;

/**
 * Retrieves all the directory objects in the specified organisation that conform to a given class.
 * <p>
 * Filtering is done on entry level. Entries that cannot be read for the organisational user are not
 * shown.
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 */
class GetMethodsetsByClass extends LDAPMethod
{
    /**
     * List of LDAP entries that are obtained through the search operation.
     */
    private LDAPEntry[] ldapEntries;

    /**
     * ID of the temporary root tupe node.
     */
    private int tupleParent;

    /**
     * Transaction object of which this method instance is part.
     * <p>
     * This is necessary to determine the correct organisation.
     */
    private Transaction transaction;

    static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

    /**
     * Constructor setting the context transaction.
     * 
     * @param transaction
     *            The transaction object in the context of which this method instance was created.
     */
    public GetMethodsetsByClass(Transaction transaction)
    {
        this.transaction = transaction;
    }

    /**
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
     */
    void commit()
    {
        Node.appendToChildren(Node.getFirstChild(tupleParent), 0, response.getXMLNode());
        if (ldapLogger.isInfoEnabled())
        {
            ldapLogger.info("Response from LDAP Service is ...\n" + Node.writeToString(response.getXMLNode(), true));
        }
        tupleParent = 0;
    }

    /**
     * Prepare the LDAP query.
     * 
     * @return True if the query was successful.
     *         <p>
     *         A fault is now added to the SOAP transaction if the SOAP transaction failed.
     */
    boolean prepare()
    {
        DN userDN = new DN((transaction.getSOAPTransaction().getUserCredentials()).getOrganizationalUser());
        DN organizationalDN = userDN.getParent().getParent();
        String filter = "(&(objectclass=busmethodset)(|";

        int[] implClassNodes = Find.match(requestInterface, "?<implementationclass>");
        if (implClassNodes == null || implClassNodes.length == 0)
        {
            return false;
        }

        for (int i = 0; i < implClassNodes.length; i++)
        {
            filter += "(implementationclass=" + getEscapedFilter(Node.getData(implClassNodes[i])) + ")";
        }

        filter += "))";

        String orgDN = organizationalDN.toString();

        // Result of the input request will be shown here
        tupleParent = document.createElement("dummy");

        if (!searchEntries(orgDN, filter))
        {
            return false;
        }
        
        try
        {
            LDAPEntry[] isvPackages = directory.search(EIBProperties.getProperty("ldap.root"),
                    LDAPConnection.SCOPE_ONE, "objectclass=groupOfNames", null, false);

            // List entries for each of the the deployed ISV packages
            for (int i = 0; i < isvPackages.length; i++){
                if (!searchEntries(isvPackages[i].getDN(), filter)){
                    return false;
                }
            }
        }
        catch (DirectoryException directoryException)
        {
            int detail = response.createSOAPFault("Server.LDAPError", directoryException.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
            return false;
        }

        return true;
    }

    /**
     * Read all the directory entries matching the filter from the specified directory
     * location.
     * 
     * @param dn
     *            The distinguished name of the directory location from which the entries are to be
     *            read.
     * @param filter
     *            The search filter.
     * @return boolean - Status of the directory read operation.
     */
    private boolean searchEntries(String dn, String filter)
    {
        try
        {
            ldapEntries = directory.search(dn, LDAPConnection.SCOPE_SUB, filter, null, false);
            for (int i = 0; i < ldapEntries.length; i++)
            {
                if (checkAccess(ldapEntries[i], "read"))
                {
                    int tuple = document.createElement("tuple", tupleParent);
                    int old = document.createElement("old", tuple);
                    EntryToXML.appendToChildren(ldapEntries[i], old);
                }
            }
            return true;
        }
        catch (DirectoryException directoryException)
        {
            if(91 == directoryException.getLDAPResultCode())
            {
                stopProcessor();
            }
            
            int detail = response.createSOAPFault("Server.LDAPError", directoryException.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
            return (false);
        }
        catch (ACLException aclException)
        {
            return (false);
        }
    }
    
    protected void finalize()
    {
        Node.delete(tupleParent);
    }
}
