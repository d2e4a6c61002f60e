package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible for getting the ACL details for user/roles given a ACL object.
 */
public class GetACLForObject extends LDAPMethod
{
    /**
     * this is a hanlde under which all the tuples are inserted.
     */
    private int tupleParent ;
    
    /**
     * The logger for logging this class debug messages.
     */
    static CordysLogger ldapLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.LDAP" );
    
    /**
     * This class is responsible for getting the ACL details given an object id.
     * It is called using EXCA as the GetACLForObject method Call.
     * 
     * <tuple>
     * <old>
     *   <getaclforobject>
     *    <objectid>Service Name</objectid>
     *       <dn>Organization DN</dn>
     *    </getaclforobject>
     * </old>
     * <tuple>
     * <aco>
     *...
     *</aco>
     * 
     * 
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#prepare()
     */
    boolean prepare()
    {
        int handle = 0 ;
        
        tupleParent = document.createElement( "dummy" );
        // Both objectid and dn are required. If either is missing, prepare fails before any search
        // runs.
        String objectID = Node.getDataElement( requestInterface, "objectid", "" );
        String organization = Node.getDataElement( requestInterface, "dn", "" );
                if (objectID.equals( "" ) || organization.equals( "" ))
                    return false ;
                
                
                Enumeration enums = getACLObjects(organization);
				while(enums.hasMoreElements()){
					LDAPEntry entry = (LDAPEntry)enums.nextElement();
					String[] acotree = LDAPUtil.getStringValues(entry, "acobjecttree");
					for ( int i = 0; i < acotree.length ; i++)
					{
					    try
                        {
                            // If the load fails, handle stays 0, because each loaded tree is
                            // deleted and handle reset after it has been checked.
                            handle = document.load(acotree[i].getBytes());
                        }
	 					catch(XMLException xml){}
						// At most one tuple is created per entry: break stops checking its other
						// object trees once one matches.
						boolean matched = checkObject(handle,objectID);
						if (handle != 0) {
						    Node.delete(handle);
						    handle = 0;
						}
						if(matched){
						    int tuple = document.createElement( "tuple", tupleParent );  
						    int old  = document.createElement( "old", tuple );  						    
							EntryToXML.appendToChildren(entry, old);
							break ;
						}
					}                    
				}                
				return true;
			}
    /**
	 * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
	 */
    void commit()
    {
        // Only the first tuple under the dummy node is moved into the response.
        Node.appendToChildren( Node.getFirstChild( tupleParent ), 0, response.getXMLNode() );        
          
        if( ldapLogger.isInfoEnabled() )
            ldapLogger.info( "Response from LDAP Service is ... \n" + Node.writeToString( response.getXMLNode(), true ) );    
    }
	 
		/**
		 * @see java.lang.Object#finalize()
		 */
		protected void finalize() {
			// This frees the detached dummy tree, which the garbage collector does not reclaim.
			Node.delete(tupleParent);

		}    
    
    /**
	 * This method returns the accesscontrolset entries having an acobjecttree
	 * under the given organization and under the groupOfNames entries.
	 * @param organization Organization DN.
	 * @return Enumeration of the AccessControlSet LDAPEntrys.
	 */
	private Enumeration getACLObjects( String organization)
	{
		Vector temp = new Vector();
		try {
		// get all the acl objects of the organization
			LDAPEntry searchEntries[] = getLDAPObjects(organization,
				LDAPConnection.SCOPE_SUB,
				"&(objectclass=busaccesscontrolset)(acobjecttree=*)",
				null,
				false);
			for ( int i = 0; i < searchEntries.length; i++ )
			{
				temp.addElement( searchEntries[i] ) ;
			}
			// A DirectoryException from any of these searches ends the whole collection. Entries
			// gathered before it are still returned, after a fault has been added.
			LDAPEntry[] isv = getLDAPObjects(directory.getDirectorySearchRoot(),
				LDAPConnection.SCOPE_ONE,
				"objectclass=groupOfNames",
				null,
				false
			);
			for ( int j = 0; j < isv.length; j++ )
			{
                LDAPEntry [] roleSearchResults = getLDAPObjects(isv[j].getDN(),
					LDAPConnection.SCOPE_SUB,
					"&(objectclass=busaccesscontrolset)(acobjecttree=*)",
					null,
					false);
                for ( int k = 0; k < roleSearchResults.length; k++ )
                {
                    LDAPEntry entry = roleSearchResults[k];
                    // contains uses LDAPEntry.equals to skip entries already found under the
                    // organization.
                    if (!temp.contains(entry)) temp.addElement( entry ) ;
                }
	        }
		}
		catch ( DirectoryException de )
		{
			if ( de.getResultCode() != LDAPException.NO_SUCH_OBJECT )
			{
				int detail = response.createSOAPFault( "Server.LDAPError", de.toString() );
				Node.getDocument( detail ).createTextElement( "errordescription", "LDAP Error", detail );
			}
		}
		catch ( Exception e )
		{
			int detail = response.createSOAPFault( "Server.LDAPError", e.toString() );
			Node.getDocument( detail ).createTextElement( "errordescription", "Exception", detail );
		}
		return temp.elements();
	}
	
    // Checks whether the object with the given id carries an acl itself or has a method child with an acl.
    private boolean checkObject(int handle, String objectID){
		// objectID is inserted into the match pattern as given, so quotes or pattern characters in
		// it change the match.
		String pattern = "?<object id=\"" + objectID + "\">";
		int[] match = Find.match(handle, pattern);
		for (int i=0; i<match.length; i++){
			String acl = Node.getAttribute(match[i], "acl", "");
		    if (!acl.equals("")) return true ;
			int childrencount = Node.getNumChildren( match[i] );
			int child = Node.getFirstChild( match[i] );
			for ( int j = 0; j < childrencount; j++ )
			{  
				// A method child counts when its acl attribute is present at all, even if it is
				// empty, unlike the non-empty test on the object itself.
				if ( Node.getName( child ) != null && Node.getName( child ).equals("method") && 
				     Node.getAttribute( child, "acl" ) != null )
					return true;
			    child = Node.getNextSibling( child );
			}
		}
		return false;
	}
	
    private LDAPEntry[] getLDAPObjects( String root, int scope, String filter, String[] attributes, boolean returnValues )
		throws DirectoryException
	{
		// The attributes argument is ignored, and null is always passed to the search.
		return directory.search(root, scope, filter, null, returnValues);
	}
}
