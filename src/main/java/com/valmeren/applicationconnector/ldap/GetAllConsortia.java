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
 * This class is responsible for getting the list of consortia in the All Consortia DIT
 */
class GetAllConsortia extends LDAPMethod
{
    
    /**
     * This is a dummy hanlde under which all the tuples are inserted.
     */
    private int tupleParent ;
	
    
    /**
     * The logger for logging this class debug messages.
     */
    static CordysLogger ldapLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.LDAP" );
    
    /**
     * This method is called using EXCA. The resposne of this method call is all the consortia's in 
     *
     * cn=consortia under the directory search root.
     * <br>
     * <pre>
     * <p>tuple
      *  {*} <old>
      *  {*}   <consortium cn="" description="" dn="" id="" o="">
     * 
     * </consortium>
     * </old>
     * </tuple>
     * 
     * </pre>
     * 
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#prepare()
     */
    boolean prepare()
    {
        
        String organization = Node.getDataElement( requestInterface, "organization", "" );
        String sort = Node.getDataElement( requestInterface, "sort", "" );
                
        // A blank organization falls back to the caller's organizational user DN. That value is
        // read here but is not used in the search below.
        if ( organization.trim().length() == 0 )
        {
            organization = request.getRequest().getAccessControlObject().getOrganizationalUser();
        }
        
        tupleParent = document.createElement( "dummy" );
        try
        {
            //      get all the consortia below the consortia root.
            String directoryRoot = directory.getDirectorySearchRoot();
            // Consortia are searched only under cn=consortia below the directory search root.
            String searchRoot = "cn=consortia," + directoryRoot;
            String filter = "(objectclass=busconsortium)";
            LDAPEntry [] consortiums = directory.search( searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false );
            // Any sort value other than ascending or descending, including an empty one, leaves
            // the directory's own order.
            if(sort.equalsIgnoreCase( "ascending" ))
            {
                // The second argument chooses the order: true sorts ascending by cn and false
                // sorts descending.
                Arrays.sort( consortiums, new LDAPCompareAttrNames("cn", true) );
            }
            else if(sort.equalsIgnoreCase( "descending" ))
            {
                Arrays.sort( consortiums, new LDAPCompareAttrNames("cn", false) );
            }
            
            for ( int i = 0; i < consortiums.length; i++ )
            {                
                LDAPEntry consortium = consortiums[i];    
                int tuple = document.createElement( "tuple", tupleParent );
                int old = document.createElement( "old", tuple );    
                int consortiumNode = document.createElement( "consortium", old );    
                   EntryToAbstractXMLFormat.appendToChildren( consortium, consortiumNode );
            }
        }
        catch ( DirectoryException de )
        {
            // A missing cn=consortia subtree adds no fault, but still makes prepare return false.
            if ( de.getResultCode() != LDAPException.NO_SUCH_OBJECT )
            {
                int detail = response.createSOAPFault( "Server.LDAPError", de.toString() );
                Node.getDocument( detail ).createTextElement( "errorcode", "WCP-5-0083", detail );
                Node.getDocument( detail ).createTextElement( "errordescription"
                                                            , "Unable to find object(s)"
                                                            , detail );
            }
            return false ;
        }
        return true ;
        
    }
    
 /**
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
     */
    void commit()
    {
        
        // Only the first tuple is appended to the response, even though one tuple is created for
        // each consortium.
        int tuple = Node.getFirstChild( tupleParent );
        Node.appendToChildren( tuple, 0, response.getXMLNode() ); 
                      
        if( ldapLogger.isInfoEnabled() )
            ldapLogger.info( "Response from LDAP Service is ...\n" + Node.writeToString( response.getXMLNode(), true ) );
    }
    
    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize()
    {
        // This frees the detached dummy tree and any tuples left under it.
        Node.delete( tupleParent );
    }

}
