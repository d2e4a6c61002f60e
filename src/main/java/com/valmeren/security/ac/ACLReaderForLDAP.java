/*
 * Fetches access control data from an LDAP directory, writes it as XML child elements under nodes
 * the caller supplies, and turns directory cache removals into re-read marks on a Registration.
 * readAccessControlInformation reads the entry at the given DN and copies its role and menu
 * values. It then appends the object and domain trees of child access control sets that list no
 * service, or that list the given service node or the empty DN. readMappedUserInformation searches
 * one level below the user for user profiles tied to the service unit. readMenus and readSubRoles
 * walk role references recursively, bounded by a depth count and an ancestor check.
 */
package com.valmeren.security.ac;

import com.valmeren.directory.soap.CacheListener;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 * The implementation of the ACLReader for LDAP servers.
 */
public class ACLReaderForLDAP implements ACLReader, CacheListener
{
    private LDAPDirectory directory;
    private Registration registration;
    
    static CordysLogger aclLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ACL");
        
    public ACLReaderForLDAP( LDAPDirectory directory )
    {        
        this.directory = directory;
        // Registering here means cache events can arrive before setRegistration is called;
        // updateCacheObject drops them while registration is still null.
        this.directory.getCache().registerCacheListener(this);
    }
    
    public void setRegistration( Registration registration )
    {
        this.registration = registration;
    }
        

    /**
     * Reads organizational users with their roles from the LDAP server and stores it into the document
     * provided
     */
    public int readAccessControlInformation(String aclDN, String busSOAPNode, int aclNode, int errorInfo) 
    {
        try
        {
            Document doc = Node.getDocument(aclNode);
    
            LDAPEntry aco = directory.read(aclDN) ;
    
            // An entry without a DN yields -1 without writing anything to errorInfo, unlike a
            // NO_SUCH_OBJECT error from the read, which returns 0.
            if (aco.getDN() == null) 
            {
                // Access control object does not exist
                return -1;
            }
            
            Node.setAttribute(aclNode,"id", aclDN);
            String[] roles = LDAPUtil.getStringValues(aco, "role");
            for (int i = 0; i < roles.length ; i++) 
            {
                doc.createTextElement("role", roles[i], aclNode);
            }
    
            String[] menus = LDAPUtil.getStringValues(aco, "menu");
            for (int i = 0; i < menus.length ; i++) 
            {
                doc.createTextElement("menu", menus[i], aclNode);
            }

            // Search the access control sets for the specified business partner priveleges connected to the SOAP node
            try
            {
                // The service node and each service value are compared as parsed DN objects, so
                // equality follows DN.equals, and the empty DN acts as a wildcard service.
                DN ldapDNBusSOAPNode = DN.getDN(busSOAPNode);
                DN nullDN = DN.getDN("");
                // Only direct children are examined; a failed search is only logged, so the roles
                // and menus already added still end in a return of 0.
                LDAPEntry[] aclEntries = directory.search(aclDN, LDAPConnection.SCOPE_ONE, 
                            "objectclass=busaccesscontrolset", 
                            null, false); 
                
                for (int i = 0; i < aclEntries.length; i++)
                {
                    LDAPEntry aclEntry = aclEntries[i];
                    
                    String[] serviceUnits = LDAPUtil.getStringValues(aclEntry, "service");
                    // A set with no service values applies to every service node.
                    if(serviceUnits.length == 0)
                    {
                        addAccessControlSet(aclEntry, doc, aclNode);
                    }
                    else
                    {
                        // The loop does not stop at the first match, so a set listing both the
                        // given node and the empty DN has its trees appended twice.
                        for(int j = 0; j < serviceUnits.length; j++)
                        {
                            DN ldapSUDN = DN.getDN(serviceUnits[j]);
                            if(ldapDNBusSOAPNode.equals(ldapSUDN) || nullDN.equals(ldapSUDN))
                            {
                                addAccessControlSet(aclEntry, doc, aclNode);                           
                            }
                            
                        }
                    }    
                }                    
            }
            catch (DirectoryException le)
            {
                if (aclLogger.isErrorEnabled())
                {
                    aclLogger.error("Could not search", le);
                }
            }
    
           
            if (aclLogger.isDebugEnabled())
                aclLogger.debug("Fetched access control information for " + aclDN + " in " + busSOAPNode + ": " + Node.writeToString(aclNode, false) );
            return 0;
        }
        catch (DirectoryException le)
        {
            // A missing access control object counts as success: the read fails before anything is
            // written, so aclNode is returned untouched with 0.
            if (le.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT)
            {
                return 0;
            }
            if (aclLogger.isErrorEnabled())
            {
                aclLogger.error("Could not read access control information from the LDAP server for '" + aclDN+"'", le);
            }
            // Two error elements are added, a readable message first and then the exception text.
            Node.getDocument(errorInfo).createTextElement("error", "Could not read access control information '"+ aclDN + "' from the LDAP server", errorInfo); 
            Node.getDocument(errorInfo).createTextElement("error", le.toString(), errorInfo); 
            return -1;
        }
    }   
    
    /**
     * Reads mapped users from the LDAP repository and places them in a default structure
     * for ACL processing.
     */
    public int readMappedUserInformation(String organizationalUser, String busSU , int mappedUserdefinitionNode, int errorInfo)
    {
        if (aclLogger.isDebugEnabled())
            aclLogger.debug("Fetching mapped user information for " + organizationalUser + " in " +  busSU );
        
        try
        {
            Document doc = Node.getDocument(mappedUserdefinitionNode);

            // Scope one because the entry and the mappeduser are expected to be on the same level.
            LDAPEntry[] mappedUsers = directory.search(organizationalUser, LDAPConnection.SCOPE_ONE,
                                               "&(objectclass=bususerprofile)(service=" + busSU + ")", 
                                                null ,false );

            // With two matching profiles the node gets two username, two password and two profile
            // elements in search order; missing attributes become empty strings.
            for (int i=0; i < mappedUsers.length;i++)
            {
                LDAPEntry mappedUser = mappedUsers[i];
                doc.createTextElement("username", LDAPUtil.getStringValue(mappedUser, "busmappedusername",""),
                                       mappedUserdefinitionNode );
                doc.createTextElement("password", LDAPUtil.getStringValue(mappedUser, "busmappeduserpassword", ""),
                                       mappedUserdefinitionNode );
                int profileNode = doc.createElement("profile",mappedUserdefinitionNode);
                // The XML held in the profile attribute is turned into a node of doc and placed
                // under the new profile element.
                int xmlNode = LDAPUtil.getXMLNode(mappedUser, "profile", doc);
                Node.appendToChildren(xmlNode, profileNode);               
            }
            
            if (aclLogger.isDebugEnabled())
                aclLogger.debug("Fetched mapped user information for " + organizationalUser + " in " +  busSU + ": " + Node.writeToString(mappedUserdefinitionNode, false));
            
            return 0;
        }
        catch (DirectoryException le)
        {
            // A missing user entry yields 0 with no mapped user elements.
            if (le.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT)
            {
                return 0;
            }
            if (aclLogger.isErrorEnabled())
            {
                aclLogger.error("Could not read access control information from the LDAP server for '" + organizationalUser+"'");
            }
            Node.getDocument(errorInfo).createTextElement("error", le.toString(), errorInfo); 
            return -1;  
        }
    }


    private void addAccessControlSet( LDAPEntry aclEntry, Document doc, int aclNode )
    {
        // The acobjecttree XML is appended first and then the acdomaintree XML, both directly
        // under aclNode.
        int tree = LDAPUtil.getXMLNode(aclEntry, "acobjecttree", doc);
        Node.appendToChildren(tree, aclNode);
        tree = LDAPUtil.getXMLNode(aclEntry, "acdomaintree", doc);
        Node.appendToChildren(tree, aclNode);
    }

    /**
     * Function reads all menus for the specefied role and appends
     * them to the specefied resultNode.
     * 
     * @see com.valmeren.security.ac.ACLReader#readMenus(java.lang.String,
     *      int, int)
     */
    public void readMenus( String roleDN, int resultNode, int levels )
    {
        // The document is obtained before the try so the catch can write its error element into
        // the same node.
        Document doc = Node.getDocument(resultNode);
        
        try
        {
            LDAPEntry role = directory.read(roleDN);
            doc.createTextElement("description", LDAPUtil.getStringValue(role, "description", ""), resultNode);
            String[] menus = LDAPUtil.getStringValues(role, "menu");
            for (int i = 0; i < menus.length; i++)
            {
                doc.createTextElement("menu" , menus[i], resultNode);
            }
            String[] roles = LDAPUtil.getStringValues(role, "role");
            for (int i = 0; i < roles.length; i++)
            {
                int rolNode = doc.createElement("role", resultNode);
                Node.setAttribute(rolNode, "id", roles[i]);
                // levels counts the layers still to expand: from role A with levels 2, its roles
                // are read with 1, theirs with 0, and roles at that depth are listed but not
                // expanded. A negative value never reaches 0, leaving only notCircular to stop the
                // recursion. The cycle check starts at resultNode and compares case-insensitively.
                if(levels != 0 && notCircular(resultNode, roles[i], false))
                    readMenus(roles[i], rolNode, levels - 1);
            }
        }
        catch (DirectoryException le)
        {
            // A failed read of a nested role leaves an error element under that role's node, and
            // the caller's loop goes on with the next sibling.
            doc.createTextElement("error", le.toString(),
                    resultNode);
        }

    }
   
    /**
     * Function reads all roles that are a sub role of the
     * specified role and appends them to the specified 
     * resultNode.
     * 
     * @see com.valmeren.security.ac.ACLReader#readSubRoles(java.lang.String,
     *      int, int)
     */
    public void readSubRoles( String roleDN, int resultNode, int levels )
    {
        Document doc = Node.getDocument(resultNode);
        
        try
        {
            LDAPEntry role = directory.read(roleDN);
            doc.createTextElement("description", LDAPUtil.getStringValue(role, "description", ""), resultNode);
            String[] roles = LDAPUtil.getStringValues(role, "role");
            for (int i = 0; i < roles.length; i++)
            {
                int rolNode = doc.createElement("role", resultNode);
                Node.setAttribute(rolNode, "id", roles[i]);
                // Uses the same depth and cycle rules as readMenus but collects only descriptions
                // and role elements.
                if(levels != 0 && notCircular(resultNode, roles[i], false))
                    readSubRoles(roles[i], rolNode, levels - 1);
            }
        }
        catch (DirectoryException le)
        {
            doc.createTextElement("error", le.toString(),
                    resultNode);
        }
    }
    
    /**
     * Checks if the new id is a parent of the specified node.
     * <p>
     * Used by readMenus and readSubRoles to prevent circular inheritance paths
     * 
     * @param aRoleNode
     *            The current leave in the tree.
     * @param id
     *            The new id to append to the tree.
     * @return true if the new ID is not part of one of the parents.
     */
    private boolean notCircular( int aRoleNode, String id , boolean cs)
    {
        // Reaching 0 means every ancestor was checked without a match. Ancestors without an id
        // compare as an empty string, so a role with an empty id is never expanded.
        if (aRoleNode == 0)
            return true;
        // Both callers pass false, so ids that differ only in letter case, such as "cn=Admin" and
        // "CN=admin", count as the same role.
        if(cs)
        {
            if (Node.getAttribute(aRoleNode, "id", "").equals(id))
                return false;
        }
        else
        {
            if (Node.getAttribute(aRoleNode, "id", "").toLowerCase().equals(id.toLowerCase()))
                return false;        
        }
        return notCircular(Node.getParent(aRoleNode), id , cs);
    }

    private void updateCacheObject( String dn )
    {
        if (registration != null)
            registration.updateAccessControlObject( dn );
    }

    /**
     * Each removed DN is passed on, so any cached entry can trigger a re-read mark.
     */
    public void onRemove( String dn )
    {
       updateCacheObject( dn );
    }
    
    /**
     * Clearing the whole cache marks no object as updated.
     */
    public void onRemoveAll()
    {
    }

    public void onRemoveSearch( String dn, int scope, String filter, String[] attributes, boolean typesOnly )
    {
        // Only one-level searches match the two kinds this class issues. The profile filter is
        // matched by substring because it embeds the service unit, while the set filter must be
        // equal. dn is the search base: for profiles it is the organizational user DN, and for
        // sets it is the access control object DN.
        if (scope == com.novell.ldap.LDAPConnection.SCOPE_ONE)
        {
            if (filter.indexOf("objectclass=bususerprofile") >= 0)
                updateCacheObject(dn);
            if(filter.equals("objectclass=busaccesscontrolset"))
                updateCacheObject(dn);
        }
    }

}
