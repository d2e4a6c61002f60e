package com.valmeren.directory;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPv3;

/**
 *
 * A class that hides all LDAP specifics from the LDAP server. The specific
 * data of all instances of this class is cached, and is removed only by using
 * the finalize method and the clearCache method.
 *
 *<p> This class should not be used directly by an application, either use
 *<code>BusConnection</code> in the <code>eibclient</code> package or use
 * <code>LDAPConnector</code> in the <code>com.cordysdev.ldap</code> package.
 *
 *
 */
public class LDAPDirectory
{
    /**
     * Shared with every other LDAPDirectory built from the same server, port, user and password,
     * so closing it is reference counted in Proxy.close.
     */
    private Proxy proxy;
    /**
     * Never assigned here; getCache and clearCache always go through the proxy's cache instead.
     */
    private Cache cache;

    /**
     * Base DN for system-level searches, taken from ldap.root or derived from the host name; it
     * stays null if neither works, and the searches built on it then use the text "null".
     */
    private String ldapRoot;

    // the current organization, can be changed to point to a different
    // organization. This is core is used to find invoke connectors in
    // other organizations.
    private String currentOrganization;

    static CordysLogger directoryLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

    /**
     * Constructs the default connection to the LDAP server. This is the server
     * as defined in cordys.properties file.
     *
     *<p> Please see <code>Proxy</code> class for an explanation of the caching
     *properties. They are retrieved from the cordys.properties file.
     *
     *<p>
     *
     * This represents the physical connection to the server and must not be
     * constructed more often than necessary.
     *
     *<p> It is recommended to <i>not</i> construct it in the session data
     * accessor. If you do, make sure to delete it from the session data
     * accessor when the session is closed.
     *
     * @exception LDAPException if the initialize process fails
     */
    public LDAPDirectory()
        throws LDAPException
    {
        // The default proxy is reused while its connection is still up, and each reuse raises its
        // reference count by one.
        proxy = Proxy.getInstance();
        // Must run after the proxy is set, because it reads the root through the connection and
        // looks up the authentication user through the cache.
        initialize();
    }

    /**
     * Creates a connection to the server, using the supplied LDAPConnection.
     *
     * @param connection an LDAPConnection, not null
     */
    public LDAPDirectory(LDAPConnection connection)
    {
        // A proxy on a supplied connection is not registered or shared, and close never
        // disconnects it, so the caller keeps ownership of the connection.
        proxy = Proxy.getInstance(connection);
        initialize();
    }

    /**
     * Constructs a connection to the server. Use this method to connect to the
     * LDAP server using specific settings, instead of the default ones
     *
     *<p> It is recommended to <i>not</i> construct it in the session data
     * accessor. If you do, make sure to delete it from the session data
     * accessor when the session is closed.
     *
     * @param host the domain name (e.g. url, or machine name) of the server
     * @param port the port where it listens to
     * @param user the name of the user
     * @param password the password of the user
     */
    public LDAPDirectory(String host, int port, String user, String password)
        throws LDAPException
    {
        // Cache size falls back to 100000 here but to 1000000 for the default constructor, so the
        // two paths can differ in cache size when ldap.cache.size is unset.
        proxy = Proxy.getInstance(host, port, user, password);
        initialize();
    }

    /**
     * Sets the organization to a different setting
     *
     * @param organization the DN string where to search from now on.
     */
    public void setOrganization(String organization)
    {
        // Logs the old and new value; with an empty or null organization, later searches under it
        // fail or return nothing.
        if (directoryLogger.isInfoEnabled())
            directoryLogger.info(new StringBuffer().append("Switching from '").append(currentOrganization)
                    .append("' to '").append(organization).append("'").toString());

        // Affects only later calls; a search already under way keeps the organization it was
        // given.
        currentOrganization = organization;
    }

    /**
     * Gets the current organization in use
     * @return the current organization in use
     */
    public String getOrganization()
    {
        return currentOrganization;
    }

    /**
     * Gets the connection to the ldap directory server in use.
     * @return the connection to the ldap directory server in use.
     */
    public LDAPConnection getConnection()
    {
        // Calls made on this connection skip the cache, so changes made through it can leave stale
        // entries until clearCache.
        return proxy.getConnection();
    }

    /**
     * Sets the ROOT where to search from. This should NOT be used by
     * applications. It is intended for internal use only.
     */
    public void setDirectorySearchRoot(String root)
    {
        if (directoryLogger.isInfoEnabled())
            directoryLogger.info(new StringBuffer().append("Switiching the LDAP server's search root from +'")
                    .append(ldapRoot).append("' to '").append(root).append("'").toString());

        // Also changes where system soap nodes and authentication users are searched, since those
        // DNs are built from this root.
        ldapRoot = root;
    }

    /**
     * Gets the ROOT domain from where the installation is installed. This can be
     * changed, so use this ROOT to search from the root.
     */
    public String getDirectorySearchRoot()
    {
        return ldapRoot;
    }

    /**
     * Flushes the cache of this session. This is necessary if you change
     * ldap objects that had been accessed before.
     */
    public void clearCache()
    {
        // Clears the proxy's cache, which every LDAPDirectory sharing the same proxy also uses.
        getCache().clear();
    }

    /**
     * Gets the cache statistics from the cache of the connection in use.
     *
     * @return The cache statistics
     */
    public String getCacheStatistics()
    {
        // Reports the netscape connection cache, not the Cache object used by search and read.
        return proxy.getCacheStatistics();
    }

    /**
     * Writes the cache statistics to the log when debugging is enabled.
     */
    public void report()
    {
        // Writes only when debug logging is enabled.
        proxy.reportCacheStatistics();
    }

    /**
     * Returns the entry of the user that is connected to the valmeren. This
     * method retrieves the username of the operating system and uses this
     * name to find the correct authenticationuser entry in the ldap directory.
     *
     * @return the authenticationuser entry
     */
    public LDAPEntry getAuthenticationUser()
        throws LDAPException
    {
        //A thread wants to identify which user he runs on. To identify a user
        //, we take the result from the java system call.
        String osUser = EIBProperties.getProperty("user.name");

        //now query the LDAP server for this user. It will answer if
        //the user is registered on the LDAP server. To be registered, the
        //entry should be of object class 'busauthenticationuser'
        String filter = new StringBuffer().append("(&(objectclass=busauthenticationuser)(osidentity=").append(escapeFilterValue(osUser))
                .append("))").toString();

        //now search from the 'Authenticated users' group.
        //search over all subtree databases
        LDAPEntry[] entries = search(new StringBuffer().append("cn=authenticated users, ").append(getDirectorySearchRoot())
                .toString(), LDAPv3.SCOPE_SUB, filter, null, false);
        // Result code 32 is the LDAP "no such object" code, so callers see it like a missing
        // entry.
        if (entries.length == 0)
            throw new LDAPException(new StringBuffer().append("User ").append(osUser)
                    .append(" is not registered in the LDAP server").toString(), 32);

        // now, since the above search returns a list, just take the first entry.
        // several osidentities with the same name could have been matched,
        // but we will just take the first.
        return entries[0];
    }

    /**
     * Gets the authentication user from the directory server for a specific os id.
     *
     * @param osId the of the operating system user.
     * @return the DN string of the user attributes. No values are returned.
     */
    public LDAPEntry getAuthenticationUser(String osId)
        throws LDAPException
    {
        //now query the LDAP server for this user. It will answer if
        //the user is registered on the LDAP server. To be registered, the
        //entry should be of object class 'busauthenticationuser'
        String filter = new StringBuffer().append("(&(objectclass=busauthenticationuser)(osidentity=").append(escapeFilterValue(osId))
                .append("))").toString();

        //now search from the 'Authenticated users' group.
        //search over all subtree databases
        LDAPEntry[] entries = search(new StringBuffer().append("cn=authenticated users, ").append(getDirectorySearchRoot())
                .toString(), LDAPv3.SCOPE_SUB, filter, null, false);

        // Same error and first-match rule as the no-argument version, but for the given OS
        // identity.
        if (entries.length == 0)
            throw new LDAPException(new StringBuffer().append("User ").append(osId)
                    .append(" is not registered in the LDAP server").toString(), 32);

        // now, since the above search returns a list, just take the first entry.
        // several osidentities with the same name could have been matched,
        // but we will just take the first.
        return entries[0];
    }

    /**
     * Retrieves the name of the organizational user according to the name of User in
     * the OS
     *
     * @return the DN string of the organizational user
     */
    public String getOrganizationalUser()
    {
        // Never throws; on any LDAP failure the OS user name is returned, so the caller cannot
        // tell a DN from a plain name.
        try
        {
            // The authentication user's DN goes into the filter unescaped, unlike the OS identity.
            LDAPEntry authenticationUser = getAuthenticationUser();
            // for the given authentication user entry, search the organizational
            // users of the current organization to see which
            // user is pointing to this authentication user.
            String filter = new StringBuffer().append("(&(objectclass=busorganizationaluser)(authenticationuser=")
                    .append(authenticationUser.getDN()).append("))").toString();
            // search in the organizational users
            LDAPEntry[] organizationalUsers = search(new StringBuffer().append("cn=organizational users,")
                    .append(getOrganization()).toString(), LDAPv3.SCOPE_ONE, filter,
                    null, // no attributes
                    false); // only values

            // With more than one match the first is taken; order is whatever the search returned.
            if (organizationalUsers.length > 0)
                return organizationalUsers[0].getDN();

            // fall through here means that no organizational user was linked
            // to the authentication user.
        }
        catch (LDAPException le)
        {
            // The message names the OS user even when the failure was in the organizational
            // search.
            if (directoryLogger.isErrorEnabled())
                directoryLogger.error(new StringBuffer().append("There is no organizational user registered for the os user ")
                        .append(EIBProperties.getProperty("user.name")).toString(), le);
        }

        // in all cases (error and without hitting), return at least
        // the os user name.
        return EIBProperties.getProperty("user.name", "");
    }

    /**
     * Retrieves the name of the organizational user according to the name of User in
     * the OS.
     *
     * @param osId is the OS user name
     * @return the DN string of the organizational user
     */
    public String getOrganizationalUser(String osId)
    {
        // Same lookup as the no-argument version, but for a given OS identity; it falls back to
        // osId instead of the system property.
        try
        {
            // Throws with result code 32 when osId is not registered, which ends up in the catch
            // below.
            LDAPEntry authenticationUser = getAuthenticationUser(osId);
            // for the given authentication user entry, search the organizational
            // users of the current organization to see which
            // user is pointing to this authentication user.
            String filter = new StringBuffer().append("(&(objectclass=busorganizationaluser)(authenticationuser=")
                    .append(authenticationUser.getDN()).append("))").toString();
            // search in the organizational users
            LDAPEntry[] organizationalUsers = search(new StringBuffer().append("cn=organizational users,")
                    .append(getOrganization()).toString(), LDAPv3.SCOPE_ONE, filter,
                    null, // no attributes
                    false); // only values

            // Searches one level under the current organization only, so users in nested
            // containers are not found.
            if (organizationalUsers.length > 0)
                return organizationalUsers[0].getDN();

            // fall through here means that no organizational user was linked
            // to the authentication user, so return the name.
            return osId;
        }
        catch (LDAPException le)
        {
            // Caught so that a missing user gives the plain name instead of an error.
            if (directoryLogger.isErrorEnabled())
                directoryLogger.error(new StringBuffer().append("There is no organizational user registered for the  user '")
                        .append(osId).append("'").toString(), le);
        }

        // in all cases (error and without hitting), return at least
        // the user name.
        return osId;
    }

    /**
     * Searches ALL SOAP NODES for a specific namespace to retrieve the DN of that
     * connector.
     *
     * @param namespace the namespace that this connector hosts.
     * @return the DN string of the connector.
     * @see #findSOAPNode(String, String, String)
     */
    public String findSOAPNode(String namespace, String method)
        throws LDAPException
    {
        // Uses the current organization; it is null if initialize could not read a default
        // context.
        return findSOAPNode(getOrganization(), namespace, method);
    }

    /**
     * Searches in all the SOAP NODES according to a specific namespace, serves an specific method
     * for the soap call.
     *
     * @param organizationalContext the organization to use when searching the Directory Server.
     * @param namespace the namespace where to search for soap nodes
     * @param method the method that the soapnode should implement
     * @return  a string indicates where the SOAP node is
     */
    public String findSOAPNode(String organizationalContext, String namespace, String method)
        throws LDAPException
    {
        // for all objects that are of type bussoapnode, and are under the organizational soap
        // nodes, give me all attributes with a value.
        String filter = new StringBuffer().append("(& (objectclass=bussoapnode) (labeleduri=").append(escapeFilterValue(namespace)).append("))")
                .toString();
        // first look in the organization itself.
        LDAPEntry[] organizationalSOAPNodes = search(new StringBuffer().append("cn=soap nodes, ").append(organizationalContext)
                .toString(), LDAPv3.SCOPE_ONE, filter, null, // no attributes
                false); // only values

        // one did reply, so take the first.
        if (organizationalSOAPNodes.length > 0)
            return organizationalSOAPNodes[0].getDN();
        // else, fall through and look at the system level.

        // search in the system soap nodes.
        LDAPEntry[] systemSOAPNodes = search(new StringBuffer().append("cn=soap nodes, o=system, ")
                .append(getDirectorySearchRoot()).toString(), LDAPv3.SCOPE_ONE,
                filter, null, // no attributes
                false); // only values

        // one did reply, so take the first.
        if (systemSOAPNodes.length > 0)
            return systemSOAPNodes[0].getDN();

        // Reached only when neither the organization nor o=system under the search root has a
        // matching soap node; method is used only in this message.
        throw new LDAPException(new StringBuffer().append("Could not find a soap node implementing ").append(namespace).append(":")
                .append(method).toString(), 32);
    }

    /**
     * Gets an entry with the provided name. When the name is not a DN, this
     * method searches based on the common name in the entry. The reason is that we
     * do not know the organization where we are searching. So the subtree
     * used is the directory search root.
     *
     * @param name the common name or DN to look for
     * @exception LDAPException when no entries can be found.
     */
    public LDAPEntry getEntry(String name)
        throws LDAPException
    {
        // A DN is read directly, and the whole entry is cached; any other name is searched by cn
        // from the search root.
        if (LDAPUtil.isDN(name))
            return read(name);

        // The escaped name makes the filter an exact cn match, so * in the name is not a wildcard.
        LDAPEntry[] res = search(getDirectorySearchRoot(), LDAPv3.SCOPE_SUB,
                new StringBuffer().append("cn=").append(escapeFilterValue(name)).toString(), null, // no attributes
                false); // only values
        // Several entries can share a cn across the subtree; the first one returned wins.
        if (res.length > 0)
            return res[0];

        // The message says "containing" but the filter is an exact equality match.
        throw new LDAPException(new StringBuffer().append("An entry with a name containing '").append(name)
                .append("' cannot be found in the Directory Server.").toString(), 32);
    }

    /**
     * Returns all internet addresses where this connection point is reachable.
     *
     * @param name the name of the connection point in the directory service.
     * @return all internet addresses where this connection point is reachable.
     */
    public String[] getURIs(String name)
        throws LDAPException
    {
        // to hold the list of uris and to remove double addresses.
        Vector uris = new Vector();

        // Throws if the name does not resolve, so an unknown name never returns an empty array.
        LDAPEntry entry = getEntry(name);

        // initialize the order of the returned array with private checkpoints first. This
        // is so that private connection points can be added to the array ahead of
        // other connection points
        boolean privatePointsFirst = LDAPUtil.containsStringValue(entry, "objectclass", "bussoapprocessor", false);

        // SCOPE_SUB includes the entry itself, so a connection point at the entry's own DN is
        // counted too.
        LDAPEntry[] connectionpoints = search(entry.getDN(), LDAPv3.SCOPE_SUB, "objectclass=busconnectionpoint", null, // no attributes
                false); // only values

        // Example with privatePointsFirst true and points in order A(private), B, C(private): A
        // goes to the front, B to the end, then C to the front, giving C, A, B. The preferred
        // group comes out in reverse search order.
        for (int i = 0; i < connectionpoints.length; i++)
        {
            // A duplicate URI keeps the place of its first occurrence even if a later copy has a
            // different private flag.
            LDAPEntry point = connectionpoints[i];
            // Only the first labeleduri value is used; further values on the same point are
            // ignored.
            String uri = LDAPUtil.getStringValue(point, "labeleduri", null);

            // only add the uri if it has not been added yet.
            if (uri == null)
            {
                // A point without a URI is skipped after a warning, so it never causes an error.
                if (directoryLogger.isWarningEnabled())
                    directoryLogger.warn(new StringBuffer().append("The connection point, '").append(point.getDN())
                            .append("', does not have a URI.").toString());
            }
            else if (!uris.contains(uri))
            {
                // take the privatePoints first or last, depending on the value of
                // privatePointsFirst. If privatePointsFirst, then addElement at
                // position 0. If not privatePointsFirst, then add at the end.
                boolean isPrivate = LDAPUtil.containsStringValue(point, "busprivatepoint", "true", false);
                // Private points go first for soap processors and last for everything else.
                if ((isPrivate && privatePointsFirst) || (!isPrivate && !privatePointsFirst))
                    uris.insertElementAt(uri, 0);
                else
                    uris.addElement(uri);
            }
        }

        // now translate the vector to a string array.
        String[] stringURIs = new String[uris.size()];
        // An entry with no usable connection points gives an empty array, not null.
        uris.copyInto(stringURIs);

        // Order matters to callers: index 0 is the preferred address.
        return stringURIs;
    }

    //end of getURIs method

    // ********** PRIVATE PART
    // ********************************************************************
    //

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value)
    {
        // Null is passed through unchanged, so the filter then holds the text "null".
        if (value == null)
            return null;
        // Escapes as hex pairs after a backslash, e.g. a(b* becomes a\28b\2a, so user values
        // cannot change the filter structure.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                // The backslash is handled here, one character at a time, so an escape added for
                // another character is never escaped again.
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                // All other characters, including non-ASCII, are copied unchanged.
                default:
                    escaped.append(c);
            }
        }
        // Used only for values put into filters; DNs built from entries are not escaped.
        return escaped.toString();
    }

    /**
     * Initializes the ldap directory with some values.
     */
    private void initialize()
    {
        // 1: Initialize the search root for the directory service (search starting point).
        ldapRoot = EIBProperties.getProperty("ldap.root");
        // A blank ldap.root counts as unset and falls back to the domain of the local host.
        if ((ldapRoot == null) || (ldapRoot.trim().length() == 0))
        {
            // grab the domain or machine name of the computer to which we are currently
            // connected.
            try
            {
                // get the domain from the connection. To get the domain, the
                // fully qualified address must be retrieved and the name up
                // to the first dot stripped.
                // e.g.
                // com.valmeren.tibco.com gives valmeren.tibco.com
                String ipAddr = InetAddress.getLocalHost().getHostAddress();
                // The result of this call is discarded and has no effect.
                InetAddress.getLocalHost();
                // A reverse lookup of the local address to get a host name that includes the
                // domain.
                InetAddress fullyQualifiedName = InetAddress.getByName(ipAddr);

                // Drops up to the first dot: host.example.com gives o=example.com. A name without
                // a dot is kept whole, since indexOf gives -1.
                ldapRoot = new StringBuffer().append("o=").append(fullyQualifiedName.getHostName()
                        .substring(fullyQualifiedName.getHostName().indexOf(".") + 1)).toString();

                // do a test whether this actually exists
                getConnection().read(ldapRoot);
            }
            catch (UnknownHostException uhe)
            {
                // The root keeps any value already assigned; with an unknown host it stays null.
                if (directoryLogger.isErrorEnabled())
                    directoryLogger.error("The search root for the directory service could not be set, because the domain of the computer could not be found.", uhe);
            }
            catch (LDAPException le)
            {
                // ldapRoot keeps the derived value even though the read failed, so later searches
                // use a root that may not exist.
                if (directoryLogger.isErrorEnabled())
                    directoryLogger.error("The search root for the directory service could not be set, because the domain of the computer could not be found.");
            }
        }
        else
        {
            // A configured root is only checked; it is kept even if the read fails.
            try
            {

                // The connection is read directly, so this check is not cached.
                getConnection().read(ldapRoot);
            }
            catch (LDAPException le)
            {
                // Failure is logged and construction goes on; the constructors never fail on a bad
                // root.
                if (directoryLogger.isErrorEnabled())
                    directoryLogger.error(new StringBuffer().append("Failed to set proper search root for directory service. Domain ")
                            .append(ldapRoot).append(" does not exist in Directory Service.")
                            .toString(), le);
            }
        }

        // Logs the root even when it is null or was not verified.
        if (directoryLogger.isInfoEnabled())
            directoryLogger.info(new StringBuffer().append("The root directory for searching the directory service is '")
                    .append(ldapRoot).append("'.").toString());

        // 2: set the default organization to some setting. We take
        // the organization of the operating system user that is used to
        // call this ldap instance.
        try
        {
            // Needs ldapRoot, so it must run after step 1.
            LDAPEntry authenticationUser = getAuthenticationUser();

            // according to our knowledge on the operating system user, get the
            // part that is pointing to an organization.
            setOrganization(LDAPUtil.getStringValue(authenticationUser, "defaultcontext", ""));
        }
        catch (LDAPException le)
        {
            // The organization stays null when no authentication user exists; calls that use the
            // current organization then search under "null".
            if (directoryLogger.isErrorEnabled())
                directoryLogger.error("Could not set the default organization", le);
        }
    }

    //end of intialize

    /**
     * <p> Searches the server. This will search in the following order:
     *<ol>
     *<li> EITHER the internal cache founding within this proxy
     *<li> OR it will search the LDAP server through it's own connection.
     *</ol>
     *
     * @param dn the distinguishing name to search from.
     * @param scope <code>LDAPv3.SCOPE_ONE</code>, <code>LDAPv3.SCOPE_BASE</code> or
     * <code>LDAPv3.SCOPE_SUB</code>
     * @param filter the LDAP search filter.
     * @param attributes the list of attributes to find or null if all
     * @param returnValues passed on to the cache search.
     * @return a list of entries that can be iterated through.
     * @see netscape.ldap.LDAPv3
     */
    public LDAPEntry[] search(String dn, int scope, String filter, String[] attributes, boolean returnValues)
        throws LDAPException
    {
        // All searches go through the proxy's shared cache, so results may be older than the
        // server's data until clearCache.
        return proxy.search(dn, scope, filter, attributes, returnValues);
    }

    /**
     * <p> Reads an entry from the ldap server, with ALL it's attributes.
     * This will search in the following order:
     *<ol>
     *<li> EITHER the internal cache founding within this proxy
     *<li> OR it will search the LDAP server through it's own connection.
     *</ol>
     *
     *<p> The result of the read is cached, so do not cache the result.
     *
     * @param dn the distinguishing name to search from.
     * @return the entry as found. ALL attributes are filled.
     */
    public LDAPEntry read(String dn)
        throws LDAPException
    {
        // The result comes from the shared cache; changing the returned entry could affect other
        // users of the same proxy.
        return proxy.read(dn);
    }

    /**
     * The cache returned belongs to the proxy and is shared by every directory on that proxy.
     */
    public Cache getCache()
    {
        // Each Proxy builds its cache in its constructor, so it is set once the proxy exists.
        return proxy.getCache();
    }

    /**
     * Closes the proxy in use when this object is garbage collected.
     */
    protected void finalize()
    {
        // Runs only when the object is garbage collected, so the reference count may stay high for
        // a long time; each LDAPDirectory must be released for its shared connection to close.
        proxy.close();
    }
}
