package com.valmeren.directory.soap;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPSearchConstraints;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Vector;

/**
 * The LDAPDirectory object is used to connect the Web Service with the LDAP directory service.
 *
 */
public class LDAPDirectory
{
	private com.valmeren.directory.soap.Proxy proxy;
	private String ldapRoot;
	private String currentOrganization;

	/** the scope base search */
	public static final int SCOPE_BASE = 0;
	/** The scope One search */
	public static final int SCOPE_ONE = 1;
	/** The scope Subtree search */
	public static final int SCOPE_SUB = 2;

    public static final int DEFAULT_PORT = 389;

   	static CordysLogger directoryLogger= CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

	/**
	 * Creates the LDAP Directory object. Opens a connection to the LDAP directory service.
	 *
	 * @exception com.valmeren.directory.soap.DirectoryException
	 *      Thrown when a directory service error occurs or user is not found*/
	public LDAPDirectory() throws DirectoryException
	{
		proxy = Proxy.getInstance();
		initialize();
		if(directoryLogger.isDebugEnabled()){
            directoryLogger.debug("LDAPDirectory is initialized");
		}
	}

	/**
	 * Creates the LDAP Directory object using the specified LDAP connection.
	 *
	 * @param connection The LDAP connection to be used
	 */
	public LDAPDirectory(LDAPConnection connection)
	{
		proxy = Proxy.getInstance(connection);
		initialize();
		if(directoryLogger.isDebugEnabled()){
            directoryLogger.debug("LDAPDirectory is initialized");
		}
	}

	/**
	 * Creates the LDAP Directory object. Opens a connection to the LDAP directory service.
	 *
	 * @exception com.valmeren.directory.soap.DirectoryException
	 *      Thrown when a directory service error occurs or user is not found
    * @param host The host name of the LDAP Server
    * @param port The port number where the LDAP Server is listening
    * @param userName The user DN which needs to be logged into the server
    * @param password The user login Password
	 */
	public LDAPDirectory(String host,int port,String userName,String password) throws DirectoryException
	{
		proxy = Proxy.getInstance(host,port,userName,password);
		initialize();
	}

	/**
	 * Creates the LDAP Directory object. Opens a connection to the LDAP directory service.
	 *
	 * @exception com.valmeren.directory.soap.DirectoryException
	 *      Thrown when a directory service error occurs or user is not found
    * @param cache The Cache implementation to be used, this parameter is to be used to define user defined cache.
	 */
	public LDAPDirectory(Cache cache)throws DirectoryException
	{
		proxy = Proxy.getInstance(cache);
		initialize();
	}

	/**
	 * Creates the LDAP Directory object. Opens a connection to the LDAP directory service.
	 *
	 * @exception com.valmeren.directory.soap.DirectoryException
	 *      Thrown when a directory service error occurs or user is not found
    * @param source Not used; the default proxy instance is taken.
	 */
	public LDAPDirectory(String source)throws DirectoryException
	{
		proxy = Proxy.getInstance();
		initialize();
	}


	/**
	 * Creates the LDAP Directory object. Opens a connection to the LDAP directory service.
	 *
	 * @exception com.valmeren.directory.soap.DirectoryException
	 *      Thrown when a directory service error occurs or user is not found
    * @param host The host name of the LDAP Server
    * @param port The port number where the LDAP Server is listening
    * @param userName The user DN which needs to be logged into the server
    * @param password The user login Password
    *  @param cache Not used by this constructor.
	 */
	public LDAPDirectory(String host,int port,String userName,String password,Cache cache)throws DirectoryException
	{
		// initialize runs again after the delegated constructor; it does nothing once ldapRoot is
		// set.
		this(host,port,userName,password);
		initialize();
	}


	/**
	 * Switches the search to be done using the LDAPConnection specified rather than SOAP.
	 */
	public void switchToDirectConnection(LDAPConnection connection) {
		proxy.switchToDirectConnection(new LDAPCache(connection));
		 if(directoryLogger.isInfoEnabled()){
    			directoryLogger.info("LDAPDirectory is switched to conenction object");
    		}
	}

	/**
	 * Switches the search and retrieve operations to be done using SOAP rather than a direct LDAP connection.
	 * @exception SocketTimeoutException
	 *                Thrown when the socket is timed out during the SOAP Server contact.
     * @exception java.net.UnknownHostException Thrown when the host cannot be resolved
     * @exception java.io.IOException Thrown when the host not available 
     */
	public void switchToSOAP() throws java.net.SocketTimeoutException,java.net.UnknownHostException,java.io.IOException{

		 proxy.switchToSOAP();
		 if(directoryLogger.isInfoEnabled()){
 			directoryLogger.info("LDAP Directory is switch to SOAP");
 		 }
	}

	/**
	 *	Sets the current organization to the specified organization.
	 *
	 * @param organization The organization DN
	 */
	public void setOrganization(String organization){
		if(directoryLogger.isInfoEnabled()){
			directoryLogger.info("Switching from '" + currentOrganization + "' to '" + organization + "'");
		}
		currentOrganization = organization;
	}

	/**
	 * Obtains the current organization DN.
	 *
	 * @return The current organization DN (the default organization of the current user)
	 */
	public String getOrganization()
	{
		// The organization is resolved lazily from the defaultcontext attribute of the
		// authenticated user; on failure it stays null and the next call tries again.
		if(currentOrganization == null)
		{
			String dn = "";

			try
			{
				LDAPEntry password = getAuthenticationUser();
				dn = password.getDN();
				setOrganization(LDAPUtil.getStringValue(password, "defaultcontext", ""));
			}
			catch(DirectoryException le)
			{
				if(directoryLogger.isErrorEnabled())
				{
					directoryLogger.error("The default organization for '" + dn + "' could not be set.", le);
				}
			}
		}

		return currentOrganization;
	}

	/**
	 * Returns the LDAPConnection object that is used to perform LDAP operations.
	 *
	 * @return com.novell.ldap.LDAPConnection
	 */
	public LDAPConnection getConnection()
	{
			LDAPConnection  connection = proxy.getConnection();
		return connection;
	}

	/**
	 * Sets the root of the search that is performed in the LDAP server by applications that uses LDAPDirectory.
	 *
	 * @param root Search root of the LDAP server
	 */
	public void setDirectorySearchRoot(String root)
	{
		if(directoryLogger.isInfoEnabled())
		{
			directoryLogger.info("Switiching the LDAP server's search root from +'" + ldapRoot + "' to '" + root);
		}
		ldapRoot = root;
	}

	/**
	 * Gets the root for searching operations in the LDAP directory server.
	 *
	 * @return Search root
	 */
	public String getDirectorySearchRoot()
	{
		return ldapRoot;
	}


	/**
	 * Clear out the current cache of LDAPEntries and reset/clear all statistics.
	 */
	public void clearCache(){
		getCache().clear();
	}
	/**
	 * Generates the cache statistics as a string. This method should be used in a verbose mode for a proper log output.
	 */
	public String getCacheStatistics(){
		return proxy.getCacheStatistics();
	}
	/**
	 * Reports the cache statistics.
	 */
	public void report(){
		proxy.reportCacheStatistics();

	}


	/**
	 * Retrieves the LDAP entry associated with the user logged in.
	 *
	 * @return LDAP entry of the user logged in
	 * @exception DirectoryException
	 *            Thrown when the user is not registered or the search fails.
	 */
	public LDAPEntry getAuthenticationUser() throws DirectoryException
	{
		// Looks up the entry whose osidentity matches the JVM user.name; only the first match is
		// returned.
		String osUser = EIBProperties.getProperty("user.name");
		String authenticationUserQuery = "(&(objectclass=busauthenticationuser)(osidentity=" + escapeFilterValue(osUser) + "))";

		LDAPEntry authResults[];
		authResults = search("cn=authenticated users," + getDirectorySearchRoot(), SCOPE_SUB, authenticationUserQuery, null, false);

		if(authResults == null || authResults.length == 0)
		{
			throw new DirectoryException("User " + osUser + " is not registered in the LDAP server", 0x20);
		}

		return authResults[0];
	}

	/**
	 * Retrieves the LDAP entry of the authenticated user with the specified OS identity.
	 */
	public LDAPEntry getAuthenticationUser(String osId) throws DirectoryException
	{
		String osUser = osId;
		String authenticationUserQuery = "(&(objectclass=busauthenticationuser)(osidentity=" + escapeFilterValue(osUser) + "))";
		LDAPEntry authResults[];

		authResults = search("cn=authenticated users," + getDirectorySearchRoot(), SCOPE_SUB, authenticationUserQuery, null, false);

		if(authResults == null || authResults.length == 0)
		{
			if(directoryLogger.isErrorEnabled())
			{
				directoryLogger.error("User " + osUser + " is not registered in the LDAP server");
			}
			throw new DirectoryException("User " + osUser + " is not registered in the LDAP server", 0x20);
		}

		return authResults[0];
	}

	/**
	 * Obtains the organizational user ID corresponding to the authenticated user ID (of the current user).
	 *
	 * @return The organizational user DN
	 */

	public String getOrganizationalUser()
	{
		try
		{
			LDAPEntry authResults = getAuthenticationUser();
			String orgUserQuery = "(&(objectclass=busorganizationaluser)(authenticationuser=" + escapeFilterValue(authResults.getDN()) + "))";

			LDAPEntry orgResults[] = search("cn=organizational users," + getOrganization(), SCOPE_ONE, orgUserQuery, null, false);

			// A null result array from search would throw here, unlike the null check in
			// getAuthenticationUser.
			if(orgResults.length > 0)
			{
				return orgResults[0].getDN();
			}
		}
		catch(DirectoryException le)
		{
			if(directoryLogger.isErrorEnabled())
			{
				directoryLogger.error("There is no organizational user registered for the  user '" + EIBProperties.getProperty("user.name") + "'", le);
			}
		}

		// Falls back to the OS user name, or an empty string, when no organizational user is
		// found.
		return EIBProperties.getProperty("user.name", "");
	}


	/*
	 * Rudimentary mechanism for getting the organizational user for a specific user.
	 */
	public String getOrganizationalUser(String osId)
	{
		try
		{
			LDAPEntry authResults = getAuthenticationUser(osId);
			String orgUserQuery = "(&(objectclass=busorganizationaluser)(authenticationuser=" + escapeFilterValue(authResults.getDN()) + "))";

			LDAPEntry orgResults[] = search("cn=organizational users," + getOrganization(), SCOPE_ONE, orgUserQuery, null, false);

			if(orgResults.length > 0)
			{
				return orgResults[0].getDN();
			}
		}
		catch(DirectoryException le)
		{
			if(directoryLogger.isErrorEnabled())
			{
				directoryLogger.error("There is no organizational user registered for the  user '" + osId + "'", le);
			}
		}

		// Falls back to the given OS identity when no organizational user is found.
		return osId;
	}

	/**
	 * Locates the server on which a particular SOAP method is registered and returns the LDAP DN
	 * of the SOAP node. The search will be done within the current organization. If the SOAP node
	 * is not found there, the search will be done within the system organization.
	 * @param namespace Namespace of the web service
	 * @param method Name of the method that will be executed (for instance HelpdeskService)
	 * @return The LDAP DN of the SOAP node
	 * @exception DirectoryException
	 *            Thrown when no SOAP node can be found or the search fails.
	 */
	public String findSOAPNode(String namespace, String method) throws DirectoryException
	{
		return findSOAPNode(getOrganization(), namespace, method);
	}

	public String findSOAPNode(String organizationalContext, String namespace, String method) throws DirectoryException
	{
		String orgQuery = "(&(objectclass=bussoapnode)(labeleduri=" + escapeFilterValue(namespace) + "))";
		// A failing search in the organization is swallowed so the system organization is still
		// tried.
		try{
			LDAPEntry orgSOAPNodeResults[] = search("cn=soap nodes, " + organizationalContext, SCOPE_ONE, orgQuery, null, false);
			if (orgSOAPNodeResults.length > 0)
			{
       			return orgSOAPNodeResults[0].getDN();
		   	}
		}
		catch (DirectoryException dir)
		{
			// Fall back to the system organization below.
		}
		LDAPEntry sysSOAPNodeResults[] = search("cn=soap nodes, o=system, " + getDirectorySearchRoot(), SCOPE_ONE, orgQuery, null, false);
		if(sysSOAPNodeResults.length > 0)
		{
			return sysSOAPNodeResults[0].getDN();
		}

		if(directoryLogger.isErrorEnabled())
		{
			directoryLogger.error("Could not find a soap node implementing " + namespace + ":" + method);
		}

		throw new DirectoryException("Could not find a soap node implementing " + namespace + ":" + method, 0x20);
	}

	/**
	 * Obtains an LDAPEntry based on the name pattern that is specified.
	 *
	 * @param name The name of the processor service. The name can be a DN or a pattern (without wildcard characters).
	 *             In case of a name pattern, only one processor entry should be returned without any error.
	 *
	 * @return The 1st entry that matches the search criteria
	 *
	 * @exception DirectoryException If no entry can be found.
	 */

	public LDAPEntry getEntry(String name) throws DirectoryException
	{
		// A DN is read directly; any other name becomes an exact cn filter over the whole subtree
		// and the first match wins.
		if(LDAPUtil.isDN(name))
		{
			return read(name);
		}

		// Name is not a DN. Try to find the processor entry.
  		LDAPEntry[] searchResults = search(
						getDirectorySearchRoot(),
						SCOPE_SUB,
						"cn=" + escapeFilterValue(name),
						null,
						false
					);

		if (searchResults.length > 0)
		{
			return searchResults[0];
		}

		throw new DirectoryException("An entry with a name containing '" + name + "' cannot be found in the Directory Server.", 0x20);
	}

	/**
	 * Obtains a list of URIs where the processor can be accessed. Returns a list of URIs of
	 * all Connection Points underneath the specified processor service LDAP entry.
	 *
	 * @param name	The name of the processor service. The name can be a DN or a pattern (without wildcard characters).
	 * 				In case of a name pattern, only one processor entry should be returned without any error.
	 *
	 * @return List of processor URIs, or an empty list if a connection point has no URI.
	 */
	public String[] getURIs(String name) throws DirectoryException
	{
		Vector uris = new Vector();
		LDAPEntry entry = getEntry(name);
		// For a SOAP processor private points go to the front; otherwise non-private points go to
		// the front.
		boolean privatePointsFirst = LDAPUtil.containsStringValue(entry, "objectclass", "bussoapprocessor", false);
		LDAPEntry connectionpoints[] = search(entry.getDN(), SCOPE_SUB, "objectclass=busconnectionpoint", null, false);

		for(int i = 0; i < connectionpoints.length; i++)
		{
			LDAPEntry point = connectionpoints[i];
			String uri = null;
			// uri is always null here, so labeleduri is always read.
			if(uri == null || uri.equals(""))
			{
				uri = LDAPUtil.getStringValue(point, "labeleduri", null);
			}

			// A single connection point without a URI makes the whole result empty, discarding
			// URIs already collected.
			if(uri == null || uri.trim().equals(""))
			{
				if(directoryLogger.isWarningEnabled())
					directoryLogger.warn("The connection point, '" + point.getDN() + "', does not have a URI.");
				return new String[0];
			}

			// Duplicate URIs are kept once, at the position of their first occurrence.
			if(!uris.contains(uri))
			{
				boolean isPrivate = LDAPUtil.containsStringValue(point, "busprivatepoint", "true", false);

				if((isPrivate && privatePointsFirst) || (!isPrivate && !privatePointsFirst))
				{
					// Inserting at index 0 puts later preferred points ahead of earlier ones, e.g.
					// preferred A then B gives B, A.
					uris.insertElementAt(uri, 0);
				}
				else
				{
					uris.addElement(uri);
				}
			}
		}

		String stringURIs[] = new String[uris.size()];
		uris.copyInto(stringURIs);
    	return stringURIs;
	}

	/**
	 * Escapes the characters that are special in an LDAP filter value as backslash plus two hex
	 * digits, e.g. a*b becomes a\2ab. Null passes through unchanged. The configure.service
	 * lookups use it too.
	 */
	public static String escapeFilterValue(String value)
	{
		if(value == null)
		{
			return value;
		}
		StringBuffer buf = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '\\': buf.append("\\5c"); break;
				case '*': buf.append("\\2a"); break;
				case '(': buf.append("\\28"); break;
				case ')': buf.append("\\29"); break;
				case '\0': buf.append("\\00"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	private void initialize()
	{
		// The root comes from the ldap.root property; only if it is absent or empty is it derived
		// from the host's domain.
		if(ldapRoot == null)
		{
			ldapRoot = EIBProperties.getProperty("ldap.root");

			if(ldapRoot == null || ldapRoot.length() <= 0)
			{
				try
				{
					String ipAddr = java.net.InetAddress.getLocalHost().getHostAddress();
					java.net.InetAddress.getLocalHost();
					java.net.InetAddress fullyQualifiedName = java.net.InetAddress.getByName(ipAddr);
					// For a host name srv.example.org this gives cn=cordys,o=example.org; a name
					// without a dot gives the whole name, since indexOf returns -1.
					ldapRoot = "cn=cordys,o=" + fullyQualifiedName.getHostName().substring(fullyQualifiedName.getHostName().indexOf(".")+1);
				}
				catch(UnknownHostException uhe)
				{
					if(directoryLogger.isErrorEnabled())
					{
						directoryLogger.error("The search root for the directory service could not be set, because the domain of the computer could not be found.");
					}
				}

			}
		}
	}

	/**
	 * Performs a synchronous search operation on the LDAP Directory.
	 *
	 * @param dn		The base object entry relative to which the search is to be performed.
	 * @param scope		The scope of the search to be performed.
	 * @param filter	Search filter specifying the search criteria.
	 * @param attrs 	List attribute names to be returned as part of the search results.
	 * @param typesOnly If true, returns the names but not the values of the attributes found.
	 *						 If false, returns the names and values for the attributes found..
	 * @return LDAPEntry array of the search results.
	 *
	 * @exception DirectoryException Thrown when something else has gone wrong with the Directory Service.
	 */
	public LDAPEntry[] search(String dn, int scope, String filter,String attrs[],boolean typesOnly)
				throws DirectoryException
	{
		return proxy.search(dn,scope,filter,attrs,typesOnly);
	}

	/**
	 * Performs a synchronous search operation on the LDAP Directory.
	 *
	 * @param dn		The base object entry relative to which the search is to be performed.
	 * @param scope		The scope of the search to be performed.
	 * @param filter	Search filter specifying the search criteria.
	 * @param attrs 	List attribute names to be returned as part of the search results.
	 * @param typesOnly If true, returns the names but not the values of the attributes found.
	 *						 If false, returns the names and values for the attributes found..
	 * @param cons		Search constraints specific to the operation.
	 * @return LDAPEntry array of the search results.
	 *
	 * @exception DirectoryException Thrown when something else has gone wrong with the Directory Service.
	 */
	public LDAPEntry[] search(String dn, int scope, String filter,String attrs[],boolean typesOnly,LDAPSearchConstraints cons)
				throws DirectoryException
	{
		return proxy.search(dn,scope,filter,attrs,typesOnly,cons);
	}

	/**
	 * Performs a synchronous search operation on the LDAP Directory.
	 *
	 * @param dn		The base object entry relative to which the search is to be performed.
	 * @param scope		The scope of the search to be performed.
	 * @param filter	Search filter specifying the search criteria.
	 * @param attrs 	List attribute names to be returned as part of the search results.
	 * @param typesOnly If true, returns the names but not the values of the attributes found.
	 *						 If false, returns the names and values for the attributes found..
	 * @return DirectorySearchResults of the search.
	 *
	 * @exception DirectoryException Thrown when something else has gone wrong with the Directory Service.
	 */
	public DirectorySearchResults searchResults(String dn, int scope, String filter,String attrs[],boolean typesOnly)
				throws DirectoryException
	{
		return proxy.searchResults(dn,scope,filter,attrs,typesOnly);
	}
	public void add (LDAPEntry entry) throws DirectoryException
	{
		 proxy.add(entry);
	}
	public void delete(String entryDN) throws DirectoryException
	{
		  proxy.delete(entryDN);
	}
	public void     modify (LDAPEntry newEntry) throws DirectoryException
	{
		 proxy.modify(newEntry);
	}
	/**
	  * Reads the entry with the specified DN from the LDAP Directory.
	  *
	  * @param dn		The DN of the entry to be read.
	  * @return The LDAP entry.
	  *
	  * @exception DirectoryException Thrown when something else has gone wrong with the Directory Service.
	  */
    public LDAPEntry read(String dn) throws DirectoryException{
		return proxy.read(dn);
	}


      /**
	 * Tests whether a specified role is assigned to a user. If the user is part of a group in the LDAP directory,
	 * the function will return true if any of the group member has this role assigned.
	 *
	 * @param organizationalUser Organizational user ID.
	 * @param dn The LDAP DN of the role to look for.
	 *
	 * @return True if the user has the specified role assigned, false otherwise.
	 */
	public boolean userHasRole(String organizationalUser, String dn) throws DirectoryException
	{
		return proxy.userHasRole(organizationalUser,dn);
	}

	/**
	 * Gets all roles assigned to the specified user. If the user is part of a group in the LDAP directory,
	 * all roles assigned to group members will also be returned in the list.
	 *
	 * @param organizationalUser Organizational user ID.
	 *
	 * @return A map containing all roles assigned to the user. The keys in the map are the role DNs
	 * and the value is the role LDAP entry.
	 */
	public Map getRolesOfUser(String organizationalUser) throws DirectoryException
	{
		return proxy.getRolesOfUser(organizationalUser);
	}
	/**
	 * Gets the cache instance of the Cache object
	 * @return the cache
	 */
    public Cache getCache(){
        return proxy.getCache();
    }
    /**
     * Closes the proxy when this object is garbage collected, which may happen late or never.
     */
    protected void finalize(){
		this.proxy.close();
    }

}
