package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Arrays;

class GetConsortiaByOrganization extends LDAPMethod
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
     * This method is called using EXCA. The resposne of this method call is all the consortia's 
     * the organization belongs to.
     *
     * <pre>
     * <p>tuple
     *  {*} <old>
      *   {*} <consortium cn="" description="" dn="" id="" o=""/>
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
        // A blank organization is replaced with the caller's organizational user DN, which then
        // becomes the o= value in the filter.
        if ( organization.trim().length() == 0 )
        {
            organization = request.getRequest().getAccessControlObject().getOrganizationalUser();
        }
        
        tupleParent = document.createElement( "dummy" );
        try
        {
        // 	Once we know the company, we need to get the consortium that
            //      company lives in.				
            //      get the consortium the company lives in.
            String directoryRoot = directory.getDirectorySearchRoot();
            String searchRoot = "cn=consortia," + directoryRoot;
            // The organization value is escaped so that filter metacharacters in a DN cannot
            // change the LDAP filter's structure.
            String filter = "(&(objectclass=busconsortium)(o=" + getEscapedFilter( organization ) + "))";
            LDAPEntry [] consortiums = directory.search( searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false );
            // Sorting is by cn, with ascending or descending matched ignoring case; any other
            // value keeps the search order.
            if(sort.equalsIgnoreCase( "ascending" ))
            {
                Arrays.sort( consortiums , new LDAPCompareAttrNames("cn" , true));
            }
            else if(sort.equalsIgnoreCase( "descending" ))
            {
                Arrays.sort( consortiums , new LDAPCompareAttrNames("cn" , false));
            }
            for ( int i = 0; i < consortiums.length; i++ )
            {
                LDAPEntry consortium = consortiums[i];
                int tuple = document.createElement( "tuple", tupleParent );
                int old = document.createElement( "old", tuple );
                int header = document.createElement( "consortium", old );
                   EntryToAbstractXMLFormat.appendToChildren( consortium, header );
            }
        }
        catch ( DirectoryException de )
        {
            // When the consortia root does not exist, no fault is raised but false is still
            // returned.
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
        // Only the first consortium tuple is moved into the response; the rest stay under the
        // dummy node and are freed in finalize().
        Node.appendToChildren( Node.getFirstChild( tupleParent ), 0, response.getXMLNode() );
        if( ldapLogger.isInfoEnabled() )
            ldapLogger.info( "Response from LDAP Service is ... \n" + Node.writeToString( response.getXMLNode(), true ) );
    }
    
    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize()
    {
        // This deletes the detached dummy tree, which is not garbage-collected.
        Node.delete( tupleParent );
    }

}
