package com.valmeren.directory;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.util.Hashtable;

import netscape.ldap.LDAPCache;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;

/**
 *<p>This class caches information of one LDAP connection that had been connected to with a
 *user name and password.
 *
 *<p>Both the search and read method of LDAPConnection are overruled so that cashing is employed.
 * This will save some real network-trips to perform actions that had been performed already.
 *
 *<p>This class should, normally, not be used directly by a customer, but rather access to it
 * should pass by the cashing mechanism, <code>LDAPAccessor</code>.
 *<p>Caching should normally be used on the following places:
 *<ul>
 *<li> In transactions, because for each transaction, a large number of complex data wants to
 * be retrieved. This will considerably save the number of network round-trips.
 *<li> When used in an object, such as A) <code>Authorization</code> object and
 * B) the <code>Contract</code> object.
 *</ul>
 * If no caching (or very little) is required, for example in an installation program (that also
 * uses this library), then it is better to instantiate a LDAPConnection (netscape), or
 * create a new LDAPConnector, that wraps the connection.
 * <p>Caching can be configured using following settings in the eib.properties file:
 *<li>ldap.cache.size=1000000
 *<li>ldap.cache.timeout=3600
 *
 *<p> Use these cache settings to control:
 *<ul>
 *<li> How large is the cache
 *<li> How long is data cached (in seconds)
 *</ul>
 */
class Proxy
{
    // map which contains the mapping between the different connectors that
    // were needed and the connector that is now available.
    private static Hashtable connectors = new Hashtable();
    /**
     * The proxy given to getInstance() with no arguments; it is replaced when it closes or its
     * connection drops.
     */
    private static Proxy instance;

    /**
     * Same logger name as LDAPDirectory, so both log to one category.
     */
    static CordysLogger directoryLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

    /**
     *  Creates a new Proxy on top of the given connection. This proxy is not
     * shared through the cache of connectors.
     *
     * @param connection the connection to use for this proxy.
     * @return the new proxy.
     */
    static Proxy getInstance(LDAPConnection connection)
    {
        // Not registered in connectors and its refCount is never used, because close returns early
        // for such proxies.
        return new Proxy(connection);
    }

    /**
     *  Gets the Proxy (connector) from the cache by determining the key from the
     * values, that represents the connection values to this connector.
     *
     * @param server the name of the server to connect to
     * @param port the portnumber where the server listens for incoming connections.
     * @param userName the name of the user to use to connect
     * @param password the password of the user to use
     * @param cacheSize the size of the cache on this connector
     * @param cacheTimeOut the time out on this cache
     */
    static Proxy getInstance(String server, int port, String userName, String password, int cacheSize, int cacheTimeOut)
        throws LDAPException
    {
        // Key example: user Admin, server Host, port 389, password pw gives adminhost389pw. The
        // password is case sensitive, so two keys can differ only in password case.
        Proxy connector = null;

        // The lookup, the creation and the count increase happen under one lock, so two callers
        // cannot create two proxies for the same key.
        synchronized (connectors)
        {
            if ((server == null) || (server.trim().length() == 0))
                throw new LDAPException("No directory server specified");
            // Only the prefix is removed; a port or path written in the URL stays part of the host
            // name.
            if (server.toLowerCase().startsWith("ldap://"))
                server = server.substring(7);

            // create a key from the supplied data. And pull from the cached list.
            String key = new StringBuffer().append(userName.toLowerCase()).append(server.toLowerCase()).append(port).append(password)
                    .toString();
            // if a connector could be found, it will refer to this.
            connector = (Proxy) connectors.get(key);

            // if no connector was found, then initialize a connection to this one
            if (connector == null)
            {
                // Connecting happens while the lock is held, so other lookups wait for a slow
                // server.
                connector = new Proxy(server, port, userName, password, cacheSize, cacheTimeOut, key);
            }
            // and increase it's request circle.
            connector.refCount++;
        }

        // create some debug messages to tell what this connector actually does.
        connector.reportInitialize();

        // Each caller that gets a proxy here must call close once, or the connection never closes.
        return connector;
    }

    /**
     * The fast path reuses the instance only while it is connected; otherwise it goes through the
     * keyed lookup, which can still return a disconnected proxy stored under the same key.
     */
    static Proxy getInstance()
        throws LDAPException
    {
        // if a proxy exists already, use it!
        synchronized (connectors)
        {
            // Checks the connection without reconnecting.
            if ((instance != null) && (instance.connection.isConnected()))
            {
                // increase the number of times the instance is reused
                instance.refCount++;
                // Returns while holding no lock afterwards; the caller must close once for this
                // count.
                return instance;
            }
        }

        // otherwise connect to the default server and user id. From the
        // properties, retrieve all connection settings for the ldap server

        String server = EIBProperties.getProperty("ldap.server");
        // 389 is the standard LDAP port.
        int port = EIBProperties.getInteger("ldap.port", 389);

        // retrieve the id that should be used for connecting.
        String user = EIBProperties.getProperty("ldap.user", "");
        // Empty user and password are used when unset, which asks the server for an anonymous
        // bind.
        String password = EIBProperties.getProperty("ldap.password", "");

        // get the values for cache size and cache timeout. Defaults are taken if
        // the values do not exist in the properties
        int cacheSize = EIBProperties.getInteger("ldap.cache.size", 1000000);
        // Timeout in seconds; 3600 is one hour.
        int cacheTimeOut = EIBProperties.getInteger("ldap.cache.timeout", 3600);

        // now get a connection from a details pass
        Proxy proxy = getInstance(server, port, user, password, cacheSize, cacheTimeOut);
        synchronized (connectors)
        {
            instance = proxy;
        }
        return proxy;
    }

    static Proxy getInstance(String server, int port, String user, String password)
        throws LDAPException
    {
        // get the values for cache size and cache timeout. Defaults are taken if
        // the values do not exist in the properties
        int cacheSize = EIBProperties.getInteger("ldap.cache.size", 100000);
        // Cache size falls back to 100000 here, ten times less than the no-argument getInstance.
        int cacheTimeOut = EIBProperties.getInteger("ldap.cache.timeout", 3600);

        // now connect to the server and user details passed.
        return getInstance(server, port, user, password, cacheSize, cacheTimeOut);
    }

    /**
     * A reference count holding the number of requests (objects) that use
     * this connection.
     */
    private int refCount = 0;

    /**
     * Kept only for log messages.
     */
    private String server;
    /**
     * Kept only for a possible reconnect; nothing shown reads it.
     */
    private int port;
    /**
     * The map key that close removes; it must match the one used in getInstance.
     */
    private String key;

    /**
     * If true, then closing will do nothing. Otherwise, the connection is
     * closed when the number of open requests reaches zero.
     */
    private boolean shouldNotBeDisconnected;

    /**
     * Built before connecting, so it exists even if connect throws.
     */
    private Cache cache;

    /**
     * Constructs a connection to an internal ldap connection.
     *
     * @param connection the netscape connection to use to base the caching on.
     */
    private Proxy(LDAPConnection connection)
    {
        // The caller's connection is used as it is; this class does not connect it.
        this.connection = connection;
        // since we did not make the connection, disconnection will not be
        // done automatically.
        this.shouldNotBeDisconnected = true;

        // Cache size and timeout stay 0 for this kind of proxy.
        this.cache = new Cache(this);
    }

    //end of constructor

    /**
     * Constructs a connection to a ldap server.
     *
     * @param server the name of the server to connect to
     * @param port the portnumber where the server listens for incoming connections.
     * @param userName the name of the user to use to connect
     * @param password the password of the user to use
     * @param cacheSize the size of the cache on this connector
     * @param cacheTimeOut the time out on this cache
     * @param key the key to use to register myself in the connector list.
     */
    private Proxy(String server, int port, String userName, String password, int cacheSize, int cacheTimeOut, String key)
        throws LDAPException
    {
        // initialize the connection to a network ldap server.
        this.initialize(server, port, userName, password, cacheSize, cacheTimeOut, key);
    }

    //end of constructor

    /**
     * Flag to see if this is the first time a cache is used.
     */
    private boolean first = true;
    /**
     * Held until reportInitialize so the message is logged once, after the lock is released.
     */
    private String saveSpyMessage1;
    /**
     * Set only after a successful connect, so it is never logged for a failed one.
     */
    private String saveSpyMessage2;

    /**
     * Just a method to spy. From here, a message is send to the log file. We use
     * it to spy the use of a cache.
     */
    private void reportInitialize()
    {
        // only report once.
        if (!first)
            return;

        // print the message to debug that some cache is reused
        if (directoryLogger.isDebugEnabled())
            directoryLogger.debug(new StringBuffer().append(saveSpyMessage1).append(" : ").append(saveSpyMessage2).toString());
        // do not show the message again.
        first = false;
    }

    /**
     * Gets the cache to use for the informatio accross multiple threads.
     *
     * @return the cache to use for the informatio accross multiple threads.
     */
    Cache getCache()
    {
        // Never null after construction, since both constructors create one.
        return cache;
    }

    //end of getCache

    /**
     * Creates the connection to the server
     */
    private void initialize(String server, int port, String userName, String password, int cacheSize, int cacheTimeOut, String key)
        throws LDAPException
    {
        // create the message to log this to a file.
        saveSpyMessage1 = new StringBuffer().append("Creating an LDAP version 3.0 connection to ").append(server).append(":")
                .append(port).append(" for '").append(userName).append("'").toString();

        // Set before connecting so that failure logging has the server name.
        this.server = server;
        this.port = port;
        this.key = key;

        // create a new LDAP connection.
        connection = new LDAPConnection();

        // Stored for the Cache, which is built right after and may read these values through this
        // proxy.
        this.cacheSize = cacheSize;
        this.cacheTimeOut = cacheTimeOut;
        // Created before connect; if connect fails this proxy is dropped and is never stored in
        // the map.
        this.cache = new Cache(this);
        // and connect using LDAP version 3
        connection.connect(3, server, port, userName, password);

        // exception -> the proxy was not added.
        connectors.put(key, this);

        // The lines above only run after connect succeeds, so only connected proxies are
        // registered.
        saveSpyMessage2 = new StringBuffer().append("Connected to the '").append(server).append("' directory service.").toString();
    }

    //end of initialize

    /**
     * Maintain a connection, that is the physical connection.
     */
    private LDAPConnection connection;

    /**
     * The cache size and time out given at initialization.
     */
    private int cacheSize;
    /**
     * In seconds, from ldap.cache.timeout.
     */
    private int cacheTimeOut;

    /**
     *  Gets the connection to the ldap server to use outside of this proxy. It can be
     * used directly like: <code>directory.getConnection().search(...)</code>.
     *
     *<p> the cache will be ignored when using this connection. Nevertheless, if
     * the cache comes from the static hashtable above, it may be that other objects in the
     * same thread may also use this connection (and cache). That is sharing both the cache
     * and the physical connection.
     *
     * @return the connection to the ldap server.
     */
    LDAPConnection getConnection()
    {
        // Shared with every user of this proxy; disconnecting it affects all of them.
        return connection;
    }

    //end of getConnection

    /**
     *  Searches the cache (via child) and asks if some request was done before. The
     * operation is performed by the child (and if no existing request was found,
     * that a new request will be retrieved from the directory server).
     */
    LDAPEntry[] search(String dn, int scope, String filter, String[] attributes, boolean returnValues)
        throws LDAPException
    {
        // Goes to the Cache, which decides whether to ask the server.
        return this.cache.search(dn, scope, filter, attributes, returnValues);
    }

    //end of search

    /**
     * Performs a simple read-request. It will search the cache first ( via and by
     * the child) and see if this entry has been read before.
     */
    LDAPEntry read(String dn)
        throws LDAPException
    {
        // The same cache as search, so a read may return data that is older than the server's.
        return cache.read(dn);
    }

    //end of read

    /**
     * Report the cache statistics.
     */
    void reportCacheStatistics()
    {
        // do this only when debugging and log it.
        if (directoryLogger.isDebugEnabled())
            directoryLogger.debug(getCacheStatistics());
    }

    /**
     * Gets the cache statistics
     */
    String getCacheStatistics()
    {
        // Reads the netscape library's cache on the connection, which is separate from the Cache
        // field.
        StringBuffer sb = new StringBuffer("Cache statistics:");
        // Null when no library cache is set on the connection, which gives "no caching".
        LDAPCache cache = connection.getCache();
        if (cache != null)
        {
            sb.append(new StringBuffer().append("\n\ttotal requests: ").append(cache.getTotalOperations()).toString());
            sb.append(new StringBuffer().append("\n\tnumber of hits: ").append(cache.getNumHits()).toString());
            sb.append(new StringBuffer().append("\n\tnumber of misses: ").append(cache.getNumMisses()).toString());
            sb.append(new StringBuffer().append("\n\tnumber of flushes: ").append(cache.getNumFlushes()).toString());
            sb.append(new StringBuffer().append("\n\tsize: ").append(cache.getSize()).toString());
            sb.append(new StringBuffer().append("\n\ttime to live: ").append(cache.getTimeToLive()).toString());
            sb.append(new StringBuffer().append("\n\tavailable size: ").append(cache.getAvailableSize()).toString());

            // A null base-DN list means every request is cached.
            String[] baseDNs = cache.getBaseDNs();
            sb.append("\n\tbase DNs for cache:");
            if (baseDNs != null)
            {
                for (int i = 0; i < baseDNs.length; i++)
                {
                    sb.append(new StringBuffer().append("\n\t  ").append(i).append(": ").append(baseDNs[i]).toString());
                }
            }
            else
                sb.append(" all requests are cached");
        }
        else
            sb.append("\n\t no caching");
        // Multi-line text, one statistic per line.
        return sb.toString();
    }

    /**
     *  Closing this Proxy. Closing is the same as disconnecting in the netscape
     * library, the difference is, however, that when disconnecting, the physical connection to
     * the network is broken, but the LDAPConnection remains (with the recent cache settings!).
     *
     * <p>When closing this connection, it is checked whether more than one
     * users use this connection. If so, then the reference count is decreased
     * by one. If not, then the physical (network) connection is broken via disconnect.
     */
    synchronized void close()
    {
        // chech that the user of this connector did not allow this
        // connection to be disconnected.
        if (shouldNotBeDisconnected)
            return;

        synchronized (connectors)
        {
            // decrease the number of users using this connector.
            this.refCount--;

            // if the number of users is still not zero, nothing remains to be
            // done.
            if (refCount > 0)
                return;

            // first remove the key, otherwise the other objects who
            // are still present should construct a new proxy
            connectors.remove(key);

            // if this was the instance -> reset
            if (instance == this)
            {
                // Cleared first so getInstance never hands out a proxy that is closing.
                instance = null;
            }
        }

        // Statistics are read before disconnecting, while the connection still holds them.
        if (directoryLogger.isDebugEnabled())
        {
            directoryLogger.debug(new StringBuffer().append("Disconnecting from the '").append(server).append("' directory service.").toString());
            reportCacheStatistics();
        }

        // disconnect (physically) from the Directory service.

        try
        {
            // Already-dropped connections are not disconnected again.
            if (connection.isConnected())
                connection.disconnect();
        }
        catch (LDAPException le)
        {
            // Errors are only logged; the proxy has already been removed from the map, so it is
            // not reused.
            if (directoryLogger.isErrorEnabled())
                directoryLogger.error(new StringBuffer().append("Could not disconnect from the '").append(server).append("' directory service.")
                        .toString());
        }
    }
}
