/*
 * Provides one shared, reference-counted gateway whose reads, searches and writes are forwarded to
 * whichever cache it currently holds. The getInstance overloads gather settings from system
 * properties or arguments and funnel into the six-argument getInstance, which first obtains a
 * bootstrap node by multicast or from DMZ.xml, but only while no instance exists and the static
 * bootstrapInfo flag is set. That flag decides whether initialize opens an LDAP connection wrapped
 * in an LDAPCache or builds a Cache around the proxy itself. switchToDirectConnection and
 * switchToSOAP later swap the cache and flip the flag. Each successful getInstance call raises
 * refCount and each close lowers it, disconnecting at zero.
 */
package com.valmeren.directory.soap;

import com.valmeren.directory.ssl.LDAPSSL;
import com.valmeren.util.Base64;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Shared LDAP proxy. Depending on the bootstrap information it either talks
 * to the DMZ or connects directly to the directory, and caches the results.
 * 
 */
class Proxy { 
    private static Proxy singletonProxy; 
	/**
	 * Static, so shared by every instance: true means data comes through the bootstrap-based Cache
	 * rather than a direct connection. Several overloads clear it before delegating, so it must be
	 * set before the six-argument getInstance runs to have any effect.
	 */
	private static boolean bootstrapInfo = true;
	/**
	 * Handle of the bootstrap node in the shared document, with 0 meaning none; initialize and
	 * switchToSOAP delete it once the new cache exists.
	 */
	private int bootStrapNode = 0;
    private UserRolesCache userRolesCache = null;
    /**
     * Shared XML document that the bootstrap nodes are loaded into; node handles used in this
     * class are ints into it.
     */
    static Document document = new Document();
	static CordysLogger directoryLogger = 
		CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");
    
    private boolean ldaps;
    private String keystore;
    
    {
        // Read for each new instance; when true, createLDAPConnection goes through LDAPSSL instead
        // of a plain connect and bind.
        ldaps = EIBProperties.getBoolean("bus.ldap.processor.ssl");
        keystore = EIBProperties.getProperty("bus.ldap.processor.keystore", "");
    }

    static synchronized Proxy getInstance(
            String server,
            int port,
            String userName,
            String password,
            int cacheSize,
            int cacheTimeOut) throws DirectoryException {
        
    	// Stays 0 unless the bootstrap branch below runs, so a proxy built with bootstrapInfo
    	// false receives no node.
    	int bootStrapNode = 0;
        if (server == null || server.trim().length() == 0) {
            throw new DirectoryException("No directory server specified", LDAPException.CONNECT_ERROR);
        }
        if (server.toLowerCase().startsWith("ldap://")) {
        	server = server.substring(7);
        }
        
        // With the information-file property set, the node is read from DMZ.xml in the install
        // directory; otherwise a multicast request waits for a reply. A timeout maps to the
        // communication-failure code, and other I/O or XML errors map to OTHER.
        if (singletonProxy == null && bootstrapInfo) {
        	try {
        		if (!EIBProperties.getBoolean("bus.ldap.information.file")) {
        			LDAPMulticastClient ldapMultiCastClient = new LDAPMulticastClient(document);
        			bootStrapNode = ldapMultiCastClient.sendAndWait();
        		} else {
        			bootStrapNode = 
						document.load(EIBProperties.getInstallDir() + File.separator + "DMZ.xml");
                }
	        } catch (SocketTimeoutException socketTimeOut) {
	            throw new DirectoryException(socketTimeOut.getMessage(), DirectoryException.LDAP_Conenctor_CommunicationFailure, socketTimeOut); 
	        } catch (UnknownHostException uhe) {
	            throw new DirectoryException(uhe.getMessage(), LDAPException.OTHER, uhe); 
	        } catch (IOException ioe) {
	            throw new DirectoryException(ioe.getMessage(), LDAPException.OTHER, ioe);                    
	        } catch (XMLException xme) {
	            throw new DirectoryException(xme.getMessage(), LDAPException.OTHER, xme);                                
	        }
		}

        // When an instance already exists, all arguments are ignored and that instance is
        // returned; refCount then counts the callers, each of which must call close.
        if (singletonProxy == null) {
            singletonProxy = new Proxy(
                    server,
                    port,
                    userName,
                    password,
                    cacheSize,
                    cacheTimeOut, bootStrapNode);
            singletonProxy.reportInitialize();
        }
        singletonProxy.refCount++;
        return singletonProxy;         
    }
    
    static synchronized Proxy getInstance(LDAPConnection connection) {
        Proxy instance = null;
        try {
            // Cleared before delegating, so a proxy created here opens a direct connection instead
            // of bootstrapping.
            bootstrapInfo = false;
        	instance = getInstance(); 
        } catch (com.valmeren.directory.soap.DirectoryException de) {
            // Errors are only printed; instance stays null and the method returns null.
            de.printStackTrace();
        }        
        // The cache is built even when no instance was obtained, in which case it is simply
        // dropped.
        LDAPCache cache = new LDAPCache(connection);
        if (instance != null) {
            instance.switchToDirectConnection(cache);
        }
        return instance;
    }
    
    
    static synchronized Proxy getInstance(
            String server,
            int port,
            String userName,
            String password,
            int cacheSize,
            int cacheTimeOut,
            String name) throws DirectoryException {
        // The name argument is not passed on, so this behaves exactly like the six-argument
        // version.
        return getInstance(server, port, userName, password, cacheSize, cacheTimeOut);        
    }
    
    static synchronized Proxy getInstance() throws DirectoryException {
        String server = EIBProperties.getProperty("bus.ldap.processor.host", "");
        // The port defaults to 3899; a non-numeric property makes the Integer constructor throw
        // NumberFormatException.
        int port = new Integer(EIBProperties.getProperty("bus.ldap.processor.port", "3899")).intValue();
        String user = EIBProperties.getProperty("bus.ldap.processor.user", "");
        // The password property is stored Base64-encoded and is decoded here before use.
        String password = com.valmeren.util.Base64.decode(EIBProperties.getProperty("bus.ldap.processor.password", ""));    
        int cacheSize = EIBProperties.getInteger("ldap.cache.size", 1000000);
        int cacheTimeOut = EIBProperties.getInteger("ldap.cache.timeout", 3600);

        return Proxy.getInstance(server, port, user, password, cacheSize, cacheTimeOut);        
    }
    
    static synchronized Proxy getInstance(String name) throws DirectoryException {
        String server = EIBProperties.getProperty("bus.ldap.processor.host", "");
        int port = new Integer(EIBProperties.getProperty("bus.ldap.processor.port", "3899")).intValue();
        String user = EIBProperties.getProperty("bus.ldap.processor.user", "");
        String password = com.valmeren.util.Base64.decode(EIBProperties.getProperty("bus.ldap.processor.password", ""));    
        int cacheSize = EIBProperties.getInteger("ldap.cache.size", 1000000);
        int cacheTimeOut = EIBProperties.getInteger("ldap.cache.timeout", 3600);

        return Proxy.getInstance(server, port, user, password, cacheSize, cacheTimeOut, name);        
    }
    
    static synchronized Proxy getInstance(Cache cache) throws DirectoryException {
        // Raises refCount like any other getInstance call, then replaces whatever cache the
        // instance had with the given one.
        Proxy instance = Proxy.getInstance();
        instance.switchToDirectConnection(cache);
        return instance;        
    }    
   
    static synchronized Proxy getInstance(String server, int port, String user, String password) throws DirectoryException {
        bootstrapInfo = false;
    	// Unlike getInstance(), the default cache size here is 100000 rather than 1000000, and
    	// bootstrapping is turned off first.
    	int cacheSize = EIBProperties.getInteger("ldap.cache.size", 100000);
        int cacheTimeOut = EIBProperties.getInteger("ldap.cache.timeout", 3600);
        return Proxy.getInstance(server, port, user, password, cacheSize, cacheTimeOut);    
    }            
    
	private LDAPConnection connection = null;
	private int refCount = 0;
	private String server;
	private int port;
	private String username;
	private String password;
	private boolean shouldNotBeDisconnected;
    private Cache cache;
	
	private Proxy(
        String server, 
        int port,
        String userName, 
        String password,
        int cacheSize,
        int cacheTimeOut, 
        int bootStrapNode) throws DirectoryException {
		// Set before initialize so that its finally block can delete the node after the cache has
		// been built.
		this.bootStrapNode = bootStrapNode;
		initialize(server, port, userName, password, cacheSize, cacheTimeOut);
	}

	private boolean first = true;
	private String saveSpyMessage1;
	private String saveSpyMessage2;
    private int cacheSize;
    private int cacheTimeOut;
    
    private void reportInitialize() {
        if (!first) {
            return;
        }
        
        first = false;
    }
    
    Cache getCache() {
    	return cache;
    }
    
    void setName(String name) {
        
    }
    
    String getName() {
        return "";
    }
        
    /**
     * Switch from DMZ information to direct information
     * and make sure to transfer cache.
     */
    
    void switchToDirectConnection(Cache cache) {
        synchronized(this) {
            // The old cache is closed first, and connection is then taken from the new cache,
            // replacing any connection opened in initialize.
            this.cache.close();
            this.cache = cache;
            connection = cache.getLDAPConnection();
            // Only an LDAPCache clears the static flag; any other Cache leaves it unchanged, so
            // later getInstance calls may still bootstrap.
            if (cache instanceof LDAPCache) {
            	bootstrapInfo = false;
            }
        }
    }
        
    /**
     * Switch from direct information to DMZ information
     * and make sure to transfer cache.
     */
    
    void switchToSOAP() throws SocketTimeoutException, UnknownHostException, IOException {
    	//Don't switch LDAPCache to SOAP Cache if bootstrap information is known
    	if (bootstrapInfo) {
    		return;
    	}
        synchronized(this) {
            //only get the bootstrap info when we are sure we need it
            LDAPMulticastClient ldapMultiCastClient = new LDAPMulticastClient(document);
			// Blocks until a reply or a timeout, which propagates to the caller as
			// SocketTimeoutException before the current cache is touched.
			bootStrapNode = ldapMultiCastClient.sendAndWait();
        	// Create this DMZ cache with the bootstrap
            this.cache.close();
            // The node is deleted only after the new Cache is constructed, the same order that
            // initialize uses.
            this.cache = new Cache(this);
            bootstrapInfo = true;
            if (bootStrapNode != 0) {
                Node.delete(bootStrapNode, 0);
            }
        }
    }    
        
    private void initialize(String server, int port, String userName, String password,
        int cacheSize, int cacheTimeOut) throws DirectoryException {

        try {          
		    saveSpyMessage1 = "Creating an LDAP version 3.0 connection to " +
		    	server + ":" + port + " for '" + userName + "'";
		    this.server = server;
		    this.port = port;
		    this.username = userName;
		    this.password = password;
            this.cacheSize = cacheSize;
            this.cacheTimeOut = cacheTimeOut;
            
		    //If obtaining bootstrap information, don't obtain LDAPConnection
            if (!bootstrapInfo) {
	            // A connect or bind failure here is logged and rethrown as a DirectoryException
	            // that carries the LDAP result code.
	            connection = createLDAPConnection();
            }
            // Registers this instance as the singleton during construction; getInstance checks the
            // field again afterwards and only assigns it if it is still null.
            if (singletonProxy == null) {
                singletonProxy = this;
            }

		    saveSpyMessage2 = "Connected to the '" + server + "' directory service.";
        } catch (LDAPException ldapException) {
            if (directoryLogger.isErrorEnabled()) {
                directoryLogger.error("LDAP Connection is not initialized.", ldapException);                
            }
            throw new DirectoryException(ldapException.getMessage(), ldapException.getResultCode());
        } finally {
	        // Wether bootstrap information is known or not, create the cache object.
	        if (!bootstrapInfo) {
	        	cache = new LDAPCache(connection);
	        } else {
	        	cache = new Cache(this);
	        }
            if (bootStrapNode != 0) {
            	Node.delete(bootStrapNode, 0);
            }
        }
        userRolesCache = new UserRolesCache(this, 1000);
    }
	
    synchronized LDAPConnection getConnection() {
        // Opens a connection lazily when none exists; a failure is swallowed, so callers may
        // receive null.
        if (connection == null) {
            try {
                connection = createLDAPConnection();
            } catch (LDAPException ldapException) {

            }
        }
		return connection;
	}
	
	LDAPEntry[] search(String dn, int scope, String filter, String[] attributes, boolean returnValues)throws DirectoryException {
        // Every data operation is delegated to the current cache, so results depend on whether
        // bootstrap or direct mode is active.
        return cache.search(dn, scope, filter ,attributes, returnValues);        
	}
	
	LDAPEntry[] search(String dn, int scope, String filter, String[] attributes, boolean returnValues, 
			LDAPSearchConstraints cons)throws DirectoryException {
		return cache.search(dn, scope, filter, attributes, returnValues, cons);        
	}
	
	DirectorySearchResults searchResults(String dn, int scope, String filter, String[] attributes, boolean returnValues)throws DirectoryException {
        return cache.searchResults(dn, scope, filter ,attributes, returnValues);        
	}
	
	LDAPEntry read(String dn) throws DirectoryException {
        return cache.read(dn);        
	}

	void add(LDAPEntry entry)throws DirectoryException {
        cache.add(entry);        
	}
	
	void delete(String dn) throws DirectoryException {
        cache.delete(dn);
	}
	
	void modify(LDAPEntry newEntry) throws DirectoryException {
        cache.modify(newEntry);
	}	
    	    
    void reportCacheStatistics() {

    }
    
    String getCacheStatistics() {
        // With no cache the text reads "Cache statistics:" followed by a no-caching line;
        // otherwise the counters come straight from the cache.
        StringBuffer sb = new StringBuffer("Cache statistics:");        
        if (cache != null) {
            sb.append("\n\ttotal requests: " + cache.getTotalOperations());
            sb.append("\n\tnumber of hits: " + cache.getNumHits());
            sb.append("\n\tnumber of misses: " + cache.getNumMisses());
            sb.append("\n\tnumber of flushes: " + cache.getNumFlushes());
            sb.append("\n\tsize: " + cache.getSize());           
            sb.append("\n\tbase DNs for cache:");                         
        } else {
            sb.append("\n\t no caching");            
        }
        return sb.toString();                             
    }

    void close() { 
      // refCount is raised under the class lock in getInstance, so it is lowered under it too.
      synchronized (Proxy.class) {
    	if (shouldNotBeDisconnected) {
		    return;
    	}

        // For example, two getInstance calls need two close calls before the connection is
        // dropped.
        refCount--;
        if (refCount <= 0) {
    	    
 	        if (directoryLogger.isInfoEnabled()) {
                directoryLogger.info("Disconnecting from the '" + server + "' directory service.");
            }
    		
		    //disconnect from the directory
            try {
				// The singleton is cleared before disconnecting, so the next getInstance builds a
				// fresh Proxy even if disconnect throws.
				singletonProxy = null;
                // Disconnect is attempted only on a live connection; a failure is logged, not
                // rethrown.
                if (connection != null && connection.isConnected()) {
                    connection.disconnect();
                }                
            } catch (LDAPException le) {
                if (directoryLogger.isErrorEnabled()) {
                    directoryLogger.error("Could not disconnect from the '" + server + "' directory service.");
                }
            }                    
        } 
      }
    }
    
    public Map getRolesOfUser(String organizationalUser) throws DirectoryException {
        return userRolesCache.getRolesOfUser(organizationalUser);        
    }
    
    public boolean userHasRole(String organizationalUser, String role) throws DirectoryException {
        return userRolesCache.userHasRole(organizationalUser, role);
    }
    
    void setBootStrapInfo(int bootStrapNode) {
    	this.bootStrapNode = bootStrapNode;
    }
        
    int getBootStrapNodeInfo() {
    	return bootStrapNode;
    }

    private LDAPConnection createLDAPConnection() throws LDAPException {        
        if (ldaps) {
            LDAPSSL ldapssl = new LDAPSSL(server, port, username, password);
            // The SSL path performs its own connection and authentication with the same server,
            // port and credentials.
            return ldapssl.getLDAPSConnection();
        }
        LDAPConnection connection = new LDAPConnection();        
        connection.connect(
            server,
            port);
        
        byte[] pwdBytes = null;
        try {
            // The password is encoded as UTF-8 for the bind, falling back to the platform default
            // encoding if UTF-8 is reported as unsupported.
            pwdBytes = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException usee) {
            pwdBytes = password.getBytes();
        }
        
        try {
            connection.bind(
                LDAPConnection.LDAP_V3,
                username,
                pwdBytes);
        } catch (LDAPException bindException) {
            // A failed bind closes the connection opened above before rethrowing, so it is not
            // left open; an error during that cleanup is ignored.
            try {
                connection.disconnect();
            } catch (LDAPException ignored) {
            }
            throw bindException;
        }
        return connection;
    }
}
