package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible for getting the ACL details for user/roles.
 */
public class GetACLDetails extends LDAPMethod
{
    /**
     * This is a dummy hanlde under which all the tuples are inserted.
     */
    private int tupleParent ;
    
    /**
     * contains the organization DN.
     */
    String organization ;

    /**
     * The logger for logging this class debug messages.
     */
    static CordysLogger ldapLogger = CordysLogger.getCordysLogger( "Cordys.Integrator.LDAP" );

    /**
     * This class is responsible for getting the ACL details for user/roles.
     * It is called using EXCA as the GetACLDetails method Call.
     * 
     * <GetACLDetails>
     *       <fromRole>Roles DN</fromRole>
     *       <toRole>Roles DN</toRole>
     *       <fromUser>Users DN</fromUser>
     *       <toUser>Users DN</toUser>
     *       <fromService>Service Name</fromService>
     *       <toService>Service Name</toService>
     *       <dn>Organization DN</dn>
     * </GetACLDetails>
     * <br><br>
     * Role/user ACL's are listed along with their role/user DN's. If no role and user bounds
     * are given, the ACL's of all roles and users are returned. If fromService and toService are
     * given, only the ACL's whose service lies between them are returned.
     * <br><br>
     * Response:<br>
     * <tuple>
     *     <old>
     *         <role dn="">
     *             <object id="" method="" acl=""/>
     *             ..
     *         </role>
     *     ...
     *     </old>
     * </tuple>
     * 
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#prepare()
     */
    boolean prepare()
    {
        
        // Every bound defaults to the empty string, so an absent element and an empty one are
        // treated alike; the branches below test for "" and never for null.
        String fromRole = Node.getDataElement( requestInterface, "fromRole", "" );
        String toRole = Node.getDataElement( requestInterface, "toRole", "" );
        String fromUser = Node.getDataElement( requestInterface, "fromUser", "" );
        String toUser = Node.getDataElement( requestInterface, "toUser", "" );
        String fromService = Node.getDataElement( requestInterface, "fromService", "" );
        String toService = Node.getDataElement( requestInterface, "toService", "" );
        organization = Node.getDataElement( requestInterface, "dn", "" );
        // All result tuples are built under this detached "dummy" element; commit() moves them
        // into the response and finalize() deletes it, so it must exist before any getRoles or
        // getUsers call.
        tupleParent = document.createElement( "dummy" );
        
        // if both fromRole and torole are given and both fromUser and toUser are given
        // then get the roles with those names and users with those names and also consider the service.
        
        if( !fromRole.equals( "" ) && !toRole.equals( "" ) &&  !fromUser.equals( "" ) && !toUser.equals( "" ))
        {
            // Both role bounds and both user bounds are set, so both searches run, each filtered
            // by its own range and by the service range.
            getRoles(fromRole,toRole,fromService,toService,tupleParent) ;
            getUsers(fromUser,toUser,fromService,toService,tupleParent) ;
            return true;
        }
        
        // if no dn is given then get all the ACL's of all roles and users.
        
        else if( fromRole.equals( "" ) && toRole.equals( "" ) &&
                fromUser.equals( "" ) && toUser.equals( "" ))
        {        
            // With no bounds at all, the range test is open on both sides, so every role and user
            // is kept.
            getRoles(fromRole,toRole,fromService,toService,tupleParent) ;
            getUsers(fromUser,toUser,fromService,toService,tupleParent) ;
            return true;
        }
        
        // if no roles are given then get the users between the users given.
        
        else if( fromRole.equals( "" ) && ( !fromUser.equals( "" ) || !toUser.equals( "" ))){
            // This branch is reached when fromRole is empty and at least one user bound is set. A
            // single user bound leaves the range open on the other side.
            getUsers(fromUser,toUser,fromService,toService,tupleParent) ;
            return true;
        }
            
        // nothing to search for.
        
        else if( fromRole.equals( "" ) && ( toRole.equals( "" ) || !fromUser.equals( "" ))){           
            // This branch is never reached: with fromRole empty, the branches above leave only
            // toRole set, which the last branch searches.
            return true;
        }
        else {
            // This branch is reached whenever a role bound is set and the first branch did not
            // match; a single role bound leaves the range open on the other side, and user bounds
            // given alongside it are ignored.
            getRoles(fromRole,toRole,fromService,toService,tupleParent) ;
            return true;
        }
    }

    /**
     * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
     */
    void commit()
    {
        
        // With 0 as the last node, appendToChildren moves the first child of the dummy node and
        // all its following siblings, so every tuple leaves the dummy tree for the response.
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
        // The dummy node and everything still under it are freed here, because NOM handles are not
        // reclaimed by the Java garbage collector.
        Node.delete( tupleParent );
    }

    /**
     * Parses the given ACL object tree and appends the found
     * ACL's to the service xmlnode.
     * @param acoxml The XML in which the ACL is executed
     * @param service xml node in response to which we append all the conditions.
     */
    private void execute(String acoxml, int service) {
        // This stays 0 if the load fails. Calls on handle 0 then act on no node, and the final
        // delete is skipped.
        int handle = 0 ;
        int docHandle = 0 ;
        
        try
        {
            handle = document.load(acoxml.getBytes());
            docHandle = handle ;
        }
        catch(Exception ex){
            // If this exception is caught it is ignored.
        }
        
        // An ACL object tree is taken to have an "object" element as its root.
        handle = Node.getFirstChild( handle );
        
        if(Node.getName( handle ) != null && Node.getName( handle ).equals( "object" )){
            // A root with id "dn" wraps the real tree, so the walk starts one element deeper and
            // goes through its children with getElements, which rebuilds each service DN from the
            // "id" attributes of its ancestors.
            if(Node.getAttribute( handle, "id" )!= null && Node.getAttribute( handle, "id" ).equals( "dn" )){
                handle = Node.getFirstElement( handle );
                // Handle is the first Element
                int childrencount = Node.getNumChildren( handle );
                int child = Node.getFirstChild( handle );
                for (int i = 0; i < childrencount; i++) {
                    getElements(child,service);
                    child = Node.getNextSibling( child );
                }
            }
            else{
                // Any other object root is walked from its parent so that getACLElements sees the
                // root "object" element itself.
                getACLElements(Node.getParent( handle ),service);
            }
        }
        else if(docHandle != 0){
            // This is a differnet kind of document and not the ACL Object tree
            getACLElements(docHandle,service);
        }
        // The loaded document is deleted so that only the "object" nodes copied under service
        // remain.
        if( docHandle > 0) {
            Node.delete( docHandle , 0 );
        }

    }

    /**
     * Walks the given XML recursively and for every non "object" node appends an "object"
     * node with the DN, method and acl to the service node.
     * @param handle The handle which contains the XML from ACObjectTree which need to be parsed again.
     * @param service The service to which the method belongs
     */
    public void getElements(int handle,int service){
        // Any exception here is swallowed, so one bad node loses only its own entry and never
        // aborts the whole walk.
        try{
            // "object" nodes are descended into recursively.
            if(Node.getName( handle ) != null && Node.getName( handle ).equals( "object" )){
                
                // The count is read before the loop and siblings are followed by hand. Recursion
                // only appends nodes under service and never to this tree, so the count stays
                // valid.
                int childrencount = Node.getNumChildren( handle );
                int child = Node.getFirstChild( handle );
                for ( int i = 0; i < childrencount; i++ ) {
                    getElements(child,service) ;
                    child = Node.getNextSibling( child );
                }
                return ;
            }
            
            // Any other node is a method; append it to the service node
            // created in the calling method
            // The attribute we need to get is the ids which form the DN of the Service DN
            
            int object = document.createElement( "object" , service);
            // get the DN for the service
            // get any parent of this node and add the "id" attribute of all the nodes.
            // which form the service DN.
            int parent = Node.getParent( handle );
            
            // The DN is built leaf-first, which gives the usual LDAP order. Example: ancestors
            // with ids "ops", "svc" and "dn" give "ops,svc".
            String dn = "" ;
            while(parent != 0){
                String cn = Node.getAttribute( parent , "id");
                //Ignore the "DN" id in any of the nodes.
                if( cn != null && !cn.equals( "dn" )){
                    dn = dn + cn + "," ;
                }
                parent = Node.getParent( parent );
            }
            // remove the trailing , which is added with the string.
            dn = dn.substring( 0 , dn.length() -1 ) ;
            Node.setAttribute( object , "id" ,    dn);
            Node.setAttribute( object , "method", Node.getAttribute( handle , "id" ));
            Node.setAttribute( object , "acl", Node.getAttribute( handle , "acl" ));
        }
        catch(Exception a){
            // If this exception is caught it is ignored.
        }
    }

    /**
     * Walks the given XML recursively and appends an "object" node for every
     * node carrying an ACL to the service node.
     * @param handle The handle which contains the XML from ACObjectTree which need to be parsed again.
	 * @param service The service to which the method belongs
     */
    public void getACLElements(int handle,int service){
        try{
            // "object" nodes are descended into recursively and copied
            // when they carry an acl attribute themselves.
            if(Node.getName( handle ) != null && Node.getName( handle ).equals( "object" )){
                
                int childrencount = Node.getNumChildren( handle );
                int child = Node.getFirstChild( handle );
                for ( int i = 0; i < childrencount; i++ ) {
                    getACLElements(child,service) ;
                    child = Node.getNextSibling( child );
                }
				
				int nOfattributes = Node.getNumAttributes( handle ) ;
				// An "object" node is copied only when it has a non-empty acl. All of its
				// attributes are copied, and method is set to "execute".
				if (nOfattributes > 0 && !Node.getAttribute( handle , "acl" , "").equals( "" ))
				{
				    int object = document.createElement( "object" , service);
					for(int i=0;i<nOfattributes;i++) {
						// NOM attribute positions are 1-based, which is why i + 1 is used here.
						String attrname = Node.getAttributeName(handle , i + 1 ) ;
						Node.setAttribute(object , attrname , Node.getAttribute( handle , attrname ));
					}
					Node.setAttribute( object , "method"  , "execute");
                }
                return ;
            }
            
            
            // Any other node is a method; append it to the service node
            // created in the calling method
            
            int object = document.createElement( "object" , service);
            // For a method node, the id comes from the enclosing object alone and is not a full DN
            // path.
            Node.setAttribute( object , "id" ,    Node.getAttribute( Node.getParent( handle ) , "id"));
            Node.setAttribute( object , "method", Node.getAttribute( handle , "id" ));
            Node.setAttribute( object , "acl", Node.getAttribute( handle , "acl" ));
        }
        catch(Exception a){
            // If this exception is caught it is ignored.
        }
    }    

    /**
     * This method returns an entry enumeration based on the params passed.
     * @param root : Base DN of the entry to start searching at.
     * @param scope : narrowness of the search
     * @param filter : search filter
     * @param returnValues : Flag indicating whether to return the entry attributes in the search results.
     * @return : An enumeration of LDAPEntrys based on the parmaters passed.
     */
     private Enumeration getLDAPObjects( String root, int scope, String filter, boolean returnValues )
    {
        Vector temp = new Vector();
        try
        {

            // Passing null for the attribute list requests the default attribute set from the
            // directory.
            LDAPEntry[] entries = directory.search(root, scope, filter, null, returnValues);
            for ( int i = 0; i < entries.length; i++ )
            {
                temp.addElement( entries[i] );
            }
        }
        catch (DirectoryException de)
        {
            // A missing base DN is treated as an empty result with no fault. Any other directory
            // error adds a SOAP fault, yet the caller still receives an empty enumeration and
            // carries on.
            if ( de.getResultCode() != LDAPException.NO_SUCH_OBJECT )
            {
                int detail = response.createSOAPFault( "Server.LDAPError", de.toString() );
                Node.getDocument( detail ).createTextElement( "errorcode", "WCP-LDAP-5-0009", detail );
                Node.getDocument( detail ).createTextElement( "errordescription"
                                                                , "LDAP Error"
                                                                , detail );
            }
        }
        return temp.elements();
    }    

    /**
     * This method is called to get the roles between the given boundaries and for the given
     * service and service operation.
     * 
     * NOTE: if the fromRole and toRole are not given means that no limits are given and 
     * hence we should get all the roles and their service ACL's.
     * 
     * @param fromRole : lower Boundary for the roles 
     * @param toRole : higher boundary for the roles.
     * @param fromService : service of the service operation : lower boundary
     * @param toService : service of the service operation : higher Boundary
     * @param tupleParent : This is dummy node to which we append all the data which we need to send back to the ENCALL
     */
    private void getRoles(String fromRole, String toRole, String fromService,String toService, int tupleParent){
         
         int roleNode = 0 ;
         int index = 0 ;
         Vector roles = new Vector();
         // rolecn stays "" unless a role bound is set. An empty bound leaves its side of the range
         // test open, so every role is kept when both bounds are empty.
         String rolecn = "";
         
         // org users
         Enumeration enums = getLDAPObjects(
             "cn=organizational users," + organization,
             LDAPConnection.SCOPE_SUB,
             "objectclass=busorganizationalrole", false );
            
         while( enums.hasMoreElements() )
         {
             LDAPEntry entry = ( LDAPEntry ) enums.nextElement();
             roles.addElement( entry.getDN() );
         }

         // org roles
         enums = getLDAPObjects(
             "cn=organizational roles," + organization,
             LDAPConnection.SCOPE_SUB,
             "objectclass=busorganizationalrole", false );
            
         while( enums.hasMoreElements() )
         {
             LDAPEntry entry = ( LDAPEntry ) enums.nextElement();
             roles.addElement( entry.getDN() );
         }
         
         // isv roles        
         enums = getLDAPObjects(directory.getDirectorySearchRoot(),
                LDAPConnection.SCOPE_ONE,
                "objectclass=groupOfNames", false );

         // ISV roles are taken from busorganizationalrole entries under each groupOfNames directly
         // below the search root.
         while( enums.hasMoreElements() )
         {
             LDAPEntry entry = ( LDAPEntry ) enums.nextElement();
            
             Enumeration isvEnum = getLDAPObjects(entry.getDN(),
                 LDAPConnection.SCOPE_SUB,
                 "objectclass=busorganizationalrole", false );
                
             while( isvEnum.hasMoreElements() ) {
                 roles.addElement( ( ( LDAPEntry ) isvEnum.nextElement() ).getDN() );
             }
         }
         
         enums = roles.elements();
         
         while( enums.hasMoreElements() ) 
         {
             String roleDn = ( String ) enums.nextElement();
             
                 // we can search by the role
                    if (!fromRole.equals( "" ) || !toRole.equals( "" ))
                    {
                        // we need to compare just the cn's so extract it
                        if ( ( index = roleDn.indexOf( "," ) ) >= 0 )
                            rolecn = roleDn.substring( 0, index );
                        else
                            rolecn = roleDn;

                        // This trims the bound to its first RDN on each pass; after the first pass
                        // it no longer contains a comma, so it is left unchanged. Example:
                        // "cn=admin,cn=organizational roles,o=x" becomes "cn=admin".
                        if ( ( index = fromRole.indexOf( "," ) ) >= 0 )
                            fromRole = fromRole.substring( 0, index );

                        if ( ( index = toRole.indexOf( "," ) ) >= 0 )
                            toRole = toRole.substring( 0, index );
                    }
                    //	Search alphabetically if it is between the given role names list them.          
                    if ( fromRole.compareToIgnoreCase( rolecn ) <= 0 &&
                         ( toRole.equals( "" ) || toRole.compareToIgnoreCase( rolecn ) >= 0 ) )
                    {
                        // get the ACOX for each of these roles.
                        Enumeration enumacl = null;
                        
                        // no service is given so search for all the ACO's.
                        if ( fromService.equals( "" ) && toService.equals( "" ) )     {
                            // With no service bounds, only access control sets directly below the
                            // role are read (SCOPE_ONE), while the service branch searches the
                            // whole subtree.
                            enumacl =
                                getLDAPObjects(
                                    roleDn,
                                LDAPConnection.SCOPE_ONE,
                                    "objectclass=busaccesscontrolset", false );
                        
                     //For each ACO create a role tuple and parse its object tree.
                            while ( enumacl.hasMoreElements() )
                            {
                                LDAPEntry aclEntry = ( LDAPEntry ) enumacl.nextElement();
                                String[] objecttree = LDAPUtil.getStringValues( aclEntry, "acobjecttree" );
					            // A tuple is created only when the set has an object tree.
					            // Otherwise roleNode keeps its previous value, but the loop below
					            // then does nothing.
					            if ( objecttree.length > 0 ) {
                                    int tuple = document.createElement( "tuple", tupleParent );
                                    int old = document.createElement( "old", tuple );
                                    roleNode = document.createElement( "role", old );
                                    Node.setAttribute( roleNode, "dn", roleDn );
                                }
                                
                        //  loop through
                                for ( int i = 0; i < objecttree.length; i++ ) {
                                    execute( objecttree[i], roleNode );
                                }
                            }
                        }
                else {
                    // Only access control sets that carry a service attribute are considered here.
                    enumacl =
                        this.getLDAPObjects(
                            roleDn,
                    LDAPConnection.SCOPE_SUB,
                            "&(objectclass=busaccesscontrolset)(service=*)", false );

                    while ( enumacl.hasMoreElements() )
                    {
                        LDAPEntry aclEntry = ( LDAPEntry ) enumacl.nextElement();
    				   String[] objecttree = LDAPUtil.getStringValues( aclEntry, "acobjecttree" );
                        String acoservice = LDAPUtil.getStringValue( aclEntry, "service", "" );
                        
                        // compare the service and if that is between from and to services given the corresponding pick the ACOX
                        if ( objecttree.length > 0 )
                        {
                              // The service range is inclusive and case-insensitive. Unlike
                              // getUsers, the service value is compared in full here, with no
                              // trimming at its first comma.
                              if (
                                fromService.compareToIgnoreCase( acoservice ) <= 0 &&
                            toService.compareToIgnoreCase( acoservice ) >= 0 )
                            {  
                                int tuple = document.createElement( "tuple", tupleParent );
                                int old = document.createElement( "old", tuple );
                                roleNode = document.createElement( "role", old );
                                Node.setAttribute( roleNode, "dn", roleDn );
                                // Only sets whose service is in range reach here, so the ACLs
                                // are appended to this role's node.
                                for ( int i = 0; i < objecttree.length; i++ ) {
                                    execute(
                                            objecttree[i],
                                        roleNode );
                                }
                            }
                        }
                    }
                }
            }
        }
    }    
     
  /**
     * This method is called to get the users between the given boundaries and for the given
     * service and service operation.
     * 
     * NOTE: if the fromusr and toUser are not given means that no limits are given and 
     * hence we should get all the users and their service ACL's.
     * 
     * @param fromUsers : lower Boundary for the users 
     * @param toUsers : higher boundary for the users.
     * @param fromService : service of the service operation : lower boundary
     * @param toService : service of the service operation : higher Boundary
     * @param tupleParent : This is dummy node to which we append all the data which we need to send back to the ENCALL
     */
    private void getUsers(String fromUsers, String toUsers, String fromService,String toService, int tupleParent){
         
         int userNode = 0 ;
         Vector users = new Vector() ;
         // usercn stays "" unless a user bound is set. An empty bound leaves its side of the range
         // test open.
         String usercn = "";
         int index = 0 ;
    
                Enumeration enums = getLDAPObjects(
                     "cn=organizational users," + organization,
                 LDAPConnection.SCOPE_SUB,
                     "objectclass=busorganizationaluser",
                    true );

                while ( enums.hasMoreElements() )
                {
                   LDAPEntry entry = ( LDAPEntry ) enums.nextElement();
                 users.addElement( entry.getDN() ) ;
            }
         
         enums = users.elements();
         
             while( enums.hasMoreElements() ) {
                 String userDn = ( String ) enums.nextElement();
             
                // if the name is given then we need to compare the users
                    if (!fromUsers.equals( "" ) || !toUsers.equals( "" ))
                    {
                        // get the only the username
                        if ( ( index = userDn.indexOf( "," ) ) >= 0 )
                            usercn = userDn.substring( 0, index );
                        else
                            usercn = userDn;

                        // This trims the bound to its first RDN, just as in getRoles. Example:
                        // "cn=jdoe,cn=organizational users,o=x" becomes "cn=jdoe".
                        if ( ( index = fromUsers.indexOf( "," ) ) >= 0 )
                            fromUsers = fromUsers.substring( 0, index );

                        if ( ( index = toUsers.indexOf( "," ) ) >= 0 )
                            toUsers = toUsers.substring( 0, index );
                    }

                    // if given user name is between the from and to users then proceed
                    if ( fromUsers.compareToIgnoreCase( usercn ) <= 0 &&
                            ( toUsers.equals( "" ) || toUsers.compareToIgnoreCase( usercn ) >= 0 ) )
                    {
                        // get the ACOX for each of these users.
                        Enumeration enumacl = null;
                        
                        // no service is given so search for all the ACO's.
                        if ( fromService.equals( "" ) && toService.equals( "" ) )     {
                         // Unlike getRoles, user access control sets are searched over the whole
                         // subtree.
                         enumacl =
                             getLDAPObjects(
                                         userDn,
                                 LDAPConnection.SCOPE_SUB,
                                         "objectclass=busaccesscontrolset",
                                 false );
                         
                         //For each ACO create a user tuple and parse its object tree.
                         while ( enumacl.hasMoreElements() )
                         {
                             LDAPEntry aclEntry = ( LDAPEntry ) enumacl.nextElement();
                             String[] objecttree = LDAPUtil.getStringValues( aclEntry, "acobjecttree" );
    				        if ( objecttree.length > 0 )
                             {
                                 int tuple = document.createElement( "tuple", tupleParent );
                                 int old = document.createElement( "old", tuple );
                                 userNode = document.createElement( "user", old );
                                 Node.setAttribute( userNode, "dn", userDn );
                             }
                                 
                         //  loop through
                             for ( int i = 0; i < objecttree.length; i++ ) {
                                 execute(
                                         objecttree[i],
                                     userNode );
                             }
                         }
                 }
                 // if any service is given in the input search only for those services.
                else {
                     enumacl =
                         this.getLDAPObjects(
                                 userDn,
                         LDAPConnection.SCOPE_SUB,
                                 "&(objectclass=busaccesscontrolset)(service=*)",
                         false );

                     while ( enumacl.hasMoreElements() )
                     {
                         LDAPEntry aclEntry = ( LDAPEntry ) enumacl.nextElement();
    				    String[] objecttree = LDAPUtil.getStringValues( aclEntry, "acobjecttree" );
                         String acoservice = LDAPUtil.getStringValue( aclEntry, "service", "" );
                    
                     // extract out just the service operation
                         try {
                             // extracting out the service name
                             int serviceindex = acoservice.indexOf( "," );
                             // This keeps only the first RDN of the service. Example: "cn=Svc,o=x"
                             // becomes "cn=Svc".
                             if ( serviceindex >= 0 )
                                 acoservice = acoservice.substring( 0, serviceindex );

                             // fromService and toService are method parameters, so the trimmed
                             // values persist for every later entry and user in this call.
                             serviceindex = fromService.indexOf( "," );
                             if ( serviceindex >= 0 )
                                 fromService = fromService.substring( 0, serviceindex );

                             serviceindex = toService.indexOf( "," );
                             if ( serviceindex >= 0 )
                                 toService = toService.substring( 0, toService.indexOf( "," ) );
                         }
                         catch(ArrayIndexOutOfBoundsException arrayIndexBounds){
                             // When such an exception occurs the indexes of the arrays are more/less
                             // than the array length ignore it.
                         }
                         // compare the service and if that is between from and to services given the corresponding pick the ACOX
                         if ( objecttree.length > 0 )
                         {
                               if (
                                 fromService.compareToIgnoreCase( acoservice ) <= 0 &&
                             toService.compareToIgnoreCase( acoservice ) >= 0 )
                             {  
                                 int tuple = document.createElement( "tuple", tupleParent );
                                 int old = document.createElement( "old", tuple );
                                 userNode = document.createElement( "user", old );
                                 Node.setAttribute( userNode, "dn", userDn );
                                 // Only sets whose service is in range reach here, so the ACLs go
                                 // under this user's node.
                                 for ( int i = 0; i < objecttree.length; i++ ) {
                                     execute(
                                             objecttree[i],
                                         userNode );
                                 }
                             }
                         }
                     }
                 }
             }
         }
     }
     
}
