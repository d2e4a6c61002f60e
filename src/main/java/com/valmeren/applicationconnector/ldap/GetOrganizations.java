package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Arrays;

/**
 * Retrieves all the organizations that satisfy the filtering criteria specified by the sender of
 * the SOAP request.
 * 
 * @see com.valmeren.applicationconnector.ldap.LDAPMethod
 */
class GetOrganizations extends LDAPMethod
{
    /**
     * DN used to start the search operation.
     */
    private String dn;
    
    /**
     * Scope setting for the search operation. The default is OBJECT scope.
     * @see LDAPConnection
     */
    private int scope = LDAPConnection.SCOPE_BASE;
    
    /**
     * The sort specification for the ldap result.
     */
    private String sort;
    
    /**
     * Filter to be used for the search operation.
     */
    private String filter;
    
    /**
     * List of the attribute names to be included in the search result.
     */
    private String[] attributeNames;

    /**
     * Specifies whether or not the returned information for an entry must contain both the
     * attribute name and the value : <br>
     * <code>true</code> - values will not be returned; <br>
     * <code>false</code> - full details will be returned
     */
    private boolean excludeValues;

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
     *         A fault added to the SOAP transaction if the SOAP transaction failed.
     */
    boolean prepare()
    {
        // if there is not implementation of the method then return false
        if (requestImplementation == 0)
        {
            int detail = response.createSOAPFault("Server.Implementation", "The implementation of the '"
                    + Node.getLocalName(requestInterface) + "' method is missing.");
            Node.createTextElement("errorcode", "WCP-LDAP-5-0011", detail);
            Node.createTextElement("errordescription",
                    "Unable to find implementation for the specified method", detail);
            return false;
        }
        
        //  set filer, dn and sort
        filter = Node.getDataElement(requestImplementation, "filter", "");
        dn = Node.getDataElement(requestImplementation, "dn", "");
        sort = Node.getDataElement(requestImplementation, "sort", "");

        // checking if there is any modular parameter present
        for (int parameter = Node.getFirstChild(requestInterface); parameter > 0; parameter = Node
        .getNextSibling(parameter))
        {
            String name = Node.getLocalName(parameter);
            String data = Node.getData(parameter);
            int positionInFilter = filter.indexOf(":" + name);
            if (positionInFilter >= 0)
            {
                filter = filter.substring(0, positionInFilter) + getEscapedFilter(data)
                        + filter.substring(positionInFilter + (":" + name).length());
            }
            int positionInDN = dn.indexOf(":" + name);
            if (positionInDN >= 0)
            {
                dn = dn.substring(0, positionInDN) + data + dn.substring(positionInDN + (":" + name).length());
            }
            int positionInSort = sort.indexOf(":" + name);
            if (positionInSort >= 0)
            {
                sort = sort.substring(0, positionInSort) + data + sort.substring(positionInSort
                        + (":" + name).length());
            }
        }
        
        // Build the scope parameter
        try
        {
            scope = Integer.parseInt(Node.getDataElement(requestImplementation, "scope", "0"));
        }
        catch (Exception nfe)
        {
        }

        // Build the excludeValues parameter.
        excludeValues = Node.getDataElement(requestImplementation, "returnValues", "true").equalsIgnoreCase("false");

        // Only the attributes listed in the attributes element are retrieved; without it, all are
        attributeNames = SearchLDAP.getAttributeNames(Find.firstMatch(requestImplementation, "fChild<attributes>"));
        
        if (!DN.isDN(dn))
        {
            int detail = response.createSOAPFault("Server.Implementation", "'" + Node.getLocalName(requestInterface)
                    + "' method does not have a proper search root.");
            Node.createTextElement("errorcode", "WCP-LDAP-5-0012", detail);
            Node.createTextElement("errordescription", "Invalid searchroot ", detail);
            return false;
        }

        // Result of the input request will be shown here
        tupleParent = document.createElement("dummy");

        try
        {
            LDAPEntry[] results = directory.search(dn, scope, filter, attributeNames, excludeValues, constraints);
            if (sort.equalsIgnoreCase("ascending"))
            {
                Arrays.sort(results, new LDAPCompareAttrNames("cn", true));
            }
            else
            {
                if (sort.equalsIgnoreCase("descending"))
                {
                    Arrays.sort(results, new LDAPCompareAttrNames("cn", false));
                }
            }
            for (int i = 0; i < results.length; i++)
            {
                int tuple = document.createElement("tuple", tupleParent);
                int old = document.createElement("old", tuple);
                EntryToXML.appendToChildren(results[i], old);
            }
            return true;
        }
        catch (DirectoryException de)
        {
            if(de.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT)
            {
                return true;
            }
            
            if(LDAPException.SERVER_DOWN == de.getLDAPResultCode())
            {
                stopProcessor();
            }

            int detail = response.createSOAPFault("Server.LDAPError", de.toString());
            Node.createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
            Node.createTextElement("errordescription", "Unable to find object(s)", detail);
            return false;
        }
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
    }
    
    protected void finalize()
    {
        Node.delete(tupleParent);
    }
}
