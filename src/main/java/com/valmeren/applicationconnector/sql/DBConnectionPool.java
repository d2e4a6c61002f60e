/*
 * Keeps two pools of WCPDBConnection objects, one for reads and one for writes, built either from
 * a native dso XML node or from managed settings that are turned into such a node. Both
 * constructors gather the connection settings and then call initialize, which creates the
 * connections, fills a ConnectionQueue per kind and records each connection in an "all" set. The
 * get methods first wait in holdLock until any running initialize finishes, then take a connection
 * from the queue and start a usage timer. The put methods stop that timer and requeue the
 * connection. setNumConnections grows or shrinks a pool, and the cache setters push new values to
 * every tracked connection.
 */
package com.valmeren.applicationconnector.sql;

import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ISettingsCollection;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import java.util.Base64;

/*=============================================================================
|    Class       : DBConnectionPool
|    Description : The connection pool class that maintains a pool of connection classes for reading and 
|                  writing. One can request for a connection of type read or write, from this pool. 
|                  And after using it, the same has to be replaced to this pool.  
|=============================================================================
*/

public class DBConnectionPool {

    private static final String XQY_DLL = "com.valmeren.xmlmapper.sql.dll";
    /**
     * Read-only map from each managed setting name to its location in legacy COBOC properties. The
     * second constructor uses it when legacySource is LEGACY_FROM_COBOC_PROPERTIES.
     */
    private static final Map s_cobocLegacyPropertiesMapping;
    /**
     * Read-only map from each managed setting name to its location in a legacy dso configuration.
     * The second constructor uses it when legacySource is LEGACY_FROM_DSO.
     */
    private static final Map s_dsoLegacyPropertiesMapping;

    /**
     * Can be replaced through setLogger, which ignores null.
     */
    CordysLogger m_logger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.OLEDBService");
    static boolean initialized = false;
    /**
     * Connection counts that the public initialize() rebuilds with. Only the constructors set
     * them, so a later initialize() uses the constructor counts, not counts changed afterwards
     * through setNumConnections.
     */
    private volatile int m_readConnections;
    private volatile int m_writeConnections;
    /**
     * True while initialize is building the pools; holdLock makes getters wait on lockObject while
     * it is set.
     */
    private volatile boolean m_isInitializing = false;
    /**
     * Starts true and is cleared only once initialize has created both pools; setConnectionLost
     * can also change it from outside.
     */
    private volatile boolean m_connectionLost = true;
    /**
     * Monitor shared by holdLock (wait) and initialize (notifyAll).
     */
    private Object lockObject = new Object();
    private String m_driverName;
    /**
     * Idle connections only. initialize replaces both queues with new instances, which is why
     * getters must wait for it to finish.
     */
    private ConnectionQueue readConnectionsPool;
    private ConnectionQueue writeConnectionsPool;
    /**
     * Every connection the pool owns, whether idle or lent out. Membership here decides whether a
     * returned connection is requeued.
     */
    private Set m_allReadConnections;
    private Set m_allWriteConnections;
    IManagedComponent m_managedComponent;
    /**
     * Started on get and finished on put with the stored retrieval time. Both usage counters stay
     * null with the XML-node constructor, so timing is skipped there.
     */
    private ITimerEventValueCounter m_readConnectionUsageDurationCounter;
    private ITimerEventValueCounter m_writeConnectionUsageDurationCounter;
    /**
     * Passed into each ConnectionQueue to record how long callers waited; null with the XML-node
     * constructor.
     */
    private ITimerEventValueCounter m_readConnectionWaitCounter;
    private ITimerEventValueCounter m_writeConnectionWaitCounter;
    /**
     * Native handle of the dso element that is handed to every new WCPDBConnection. Its "update"
     * attribute is set to false before read connections are created and to true before write
     * connections are created.
     */
    private int m_nativeDsoNode;
    /**
     * Default for both the query and cursor cache sizes (1 * 1000 = 1000).
     */
    static final int DEFAULT_CACHE_SIZE = 1 * 1000;
    /**
     * Default for both cache refresh intervals (60 * 60 = 3600).
     */
    static final int DEFAULT_CACHE_REFRESH_INTERVAL = 60 * 60;
    /**
     * Native handle of the audit info node, passed to every connection. It stays 0 in the settings
     * constructor when no auditInfo text is given.
     */
    private int m_nativeAuditInfoNode;

    private int m_queryCacheSize;
    private int m_queryCacheRefreshInterval;
    private int m_cursorCacheSize;
    private int m_cursorCacheRefreshInterval;

    /**
     * Connections dropped by a shrink while they were lent out. The put methods accept them
     * without requeueing them and without throwing.
     */
    private Set m_excessReadConnections;
    private Set m_excessWriteConnections;

    /**
     * Shared document in which the settings constructor creates the dso element and parses audit
     * info XML. It is created once in the static block.
     */
    private static Document s_document;
    /**
     * Accepted values for the legacySource argument of the settings constructor; any other value
     * makes it throw IllegalArgumentException.
     */
    public static final int LEGACY_FROM_COBOC_PROPERTIES = 1;
    public static final int LEGACY_FROM_DSO = 2;

    static {

        //Legacy DSO properties mapping.
        Map legacyPropertiesMapping = new HashMap();
        // DSO paths descend through configurations/configuration. A trailing "@name" selects an
        // attribute of the dso element, while the numeric settings point at child elements.
        String prefix = "SPConf:<configurations><configuration>";
        legacyPropertiesMapping.put("queryCacheSize", prefix
                + "<dso><query-cache><size>");
        legacyPropertiesMapping.put("queryCacheRefreshInterval", prefix
                + "<dso><query-cache><refresh-interval>");
        legacyPropertiesMapping.put("cursorCacheSize", prefix
                + "<dso><cursor-cache><size>");
        legacyPropertiesMapping.put("cursorCacheRefreshInterval", prefix
                + "<dso><cursor-cache><refresh-interval>");
        legacyPropertiesMapping.put("numReadConnections", prefix
                + "<read-connections>");
        legacyPropertiesMapping.put("numWriteConnections", prefix
                + "<update-connections>");
        legacyPropertiesMapping.put("driverName", prefix + "<dso>@driver");
        legacyPropertiesMapping.put("userName", prefix + "<dso>@userId");
        legacyPropertiesMapping.put("password", prefix + "<dso>@password");
        legacyPropertiesMapping.put("server", prefix + "<dso>@dataSource");
        legacyPropertiesMapping.put("defaultDatabase", prefix +
                "<dso>@defaultDB");
        legacyPropertiesMapping.put("provider", prefix + "<dso>@provider");
        legacyPropertiesMapping.put("connectionString",
                prefix + "<dso>@connectionString");
        legacyPropertiesMapping.put("jdbcDriver", prefix +
                "<dso>@jdbcDriver");
        legacyPropertiesMapping.put("xmlEncoding", prefix +
                "<dso>@xmlencoding");
        legacyPropertiesMapping.put("multibyte", prefix + "<dso>@multibyte");
        legacyPropertiesMapping.put("multithreaded", prefix +
                "<dso>@multithreaded");
        legacyPropertiesMapping.put("precedence", prefix + "<dso>@precedence");
        legacyPropertiesMapping.put("auditInfo", prefix + "<auditinfo>?");
        s_dsoLegacyPropertiesMapping = Collections
                .unmodifiableMap(legacyPropertiesMapping);

        //Legacy coboc properties mapping
        legacyPropertiesMapping = new HashMap();
        // COBOC paths select a property by the quoted key text placed between this prefix and the
        // suffix; the suffix then leads from that key to the property's value element.
        prefix = "SPConf:<configurations><configuration>" +
                "<coboc><property><key>\"";
        String suffix = "\".parent.parent.fChild.<value>";

        legacyPropertiesMapping.put("queryCacheSize",
                prefix + "coboc.querycachesize" + suffix);
        legacyPropertiesMapping.put("queryCacheRefreshInterval",
                prefix + "coboc.querycacheRefInterval" + suffix);
        legacyPropertiesMapping.put("cursorCacheSize", prefix +
                "coboc.cursorcachesize" + suffix);
        legacyPropertiesMapping.put("cursorCacheRefreshInterval",
                prefix + "coboc.cursorcacheRefInterval" + suffix);
        legacyPropertiesMapping.put("numReadConnections",
                prefix + "coboc.readconnections" + suffix);
        legacyPropertiesMapping.put("numWriteConnections",
                prefix + "coboc.updateconnections" + suffix);
        legacyPropertiesMapping.put("driverName", prefix +
                "coboc.XQYDBdriver" + suffix);
        legacyPropertiesMapping.put("userName", prefix +
                "coboc.dbuser" + suffix);
        legacyPropertiesMapping.put("password", prefix + "coboc.dbpassword" +
                suffix);
        legacyPropertiesMapping.put("server", prefix + "coboc.dbdatasource" +
                suffix);
        legacyPropertiesMapping.put("defaultDatabase", prefix +
                "coboc.defaultDB" + suffix);
        legacyPropertiesMapping.put("provider", prefix + "coboc.dbprovider" +
                suffix);
        legacyPropertiesMapping.put("connectionString", prefix +
                "coboc.connectionString" + suffix);
        legacyPropertiesMapping.put("jdbcDriver", prefix + "coboc.jdbcDriver" +
                suffix);
        legacyPropertiesMapping.put("xmlEncoding", prefix +
                "coboc.xmlencoding" + suffix);
        legacyPropertiesMapping.put("multibyte", prefix + "coboc.multibyte" +
                suffix);
        legacyPropertiesMapping.put("multithreaded", prefix +
                "coboc.multithreaded" + suffix);
        legacyPropertiesMapping.put("precedence", prefix + "coboc.precedence" +
                suffix);
        // auditInfo has no COBOC key; its path names an unsupportedFeature element in place of
        // one.
        legacyPropertiesMapping.put("auditInfo", prefix +
                "<unsupportedFeature>" + suffix);
        s_cobocLegacyPropertiesMapping = Collections
                .unmodifiableMap(legacyPropertiesMapping);
        s_document = new Document();
    }

    /**
     * Returns null when no idle read connection is available, and the usage timer is started only
     * for a non-null result.
     */
    public WCPDBConnection getNonBlockingReadConnection() {
        // Waits for a running initialize, because it replaces readConnectionsPool.
        holdLock();
        WCPDBConnection connection = (WCPDBConnection) readConnectionsPool
                .nonBlockingGet();
        if (connection != null && m_readConnectionUsageDurationCounter != null) {
            connection.setRetrievalTime(m_readConnectionUsageDurationCounter
                    .start());
        }
        return connection;
    }

    /**
     * Retrieves a read connection from the connection pool, in case if there are no connections
     * available the call starts to wait. 
     * 
     * @return
     *      the read connection. 
     */
    public WCPDBConnection getReadConnection() {
        holdLock();
        // Blocking get from the queue; the wait duration is reported through
        // ConnectionQueue.notifyGetWait.
        WCPDBConnection connection = (WCPDBConnection) readConnectionsPool
                .get();
        // The counter is null for pools built from an XML node, so the retrieval time is then left
        // unset.
        if (this.m_readConnectionUsageDurationCounter != null) {
            connection.setRetrievalTime(this.m_readConnectionUsageDurationCounter.start());
        }
        return connection;
    }

    /**
     * Keep a database connection back to the connection pool. 
     * 
     * @param connection
     *          the input connection object. 
     * @throws WCPDBConnectionException
     *          if the input connection does not belong to the connection pool. 
     */
    public void putReadConnection(WCPDBConnection connection)
            throws WCPDBConnectionException {
        // A connection in the all set is requeued. One in the excess set was removed by an earlier
        // shrink, so it falls through both branches and leaves the pool for good. For example,
        // shrinking from 3 to 1 while two are lent moves those two to the excess set, and
        // returning them does nothing.
        if (m_allReadConnections.contains(connection)) {
            if (this.m_readConnectionUsageDurationCounter != null)
                this.m_readConnectionUsageDurationCounter.finish(connection
                        .getRetrievalTime());
            readConnectionsPool.put(connection);
        } else if (!m_excessReadConnections.contains(connection)) {
            if (m_logger.isWarningEnabled()) {
                m_logger
                        .warn("The input read connection object does not belongs to this connection-pool");
            }
            throw new WCPDBConnectionException(
                    "The input read connection object does not belongs to this connection-pool");
        }
    }

    /**
     * Get a Non-blocking connections for writing from the
     * connection pool. 
     */
    public WCPDBConnection getNonBlockingWriteConnection() {
        // Same flow as the read variant: wait for initialization, take without blocking, and time
        // only a non-null result.
        holdLock();
        WCPDBConnection connection = (WCPDBConnection) writeConnectionsPool
                .nonBlockingGet();
        if (connection != null && m_writeConnectionUsageDurationCounter != null) {
            connection.setRetrievalTime(m_writeConnectionUsageDurationCounter
                    .start());
        }
        return connection;

    }

    /** 
     * Gets a connection for writing from the connection
     * pool. 
     */
    public WCPDBConnection getWriteConnection() {
        holdLock();
        // Blocks until a write connection is idle; the wait is reported to the write wait counter
        // when one is present.
        WCPDBConnection connection = (WCPDBConnection) writeConnectionsPool.get();
        if (m_writeConnectionUsageDurationCounter != null) {
            connection.setRetrievalTime(m_writeConnectionUsageDurationCounter.start());
        }
        return connection;
    }

    /** 
     * Keeps back a connection for writing to the connection
     * pool. 
     */
    public void putWriteConnection(WCPDBConnection connection)
            throws WCPDBConnectionException {
        // Same ownership rules as putReadConnection: owned connections are requeued, excess ones
        // are dropped silently, and unknown ones are logged and rejected.
        if (m_allWriteConnections.contains(connection)) {
            if (this.m_writeConnectionUsageDurationCounter != null) {
                this.m_writeConnectionUsageDurationCounter.finish(connection.getRetrievalTime());
            }
            writeConnectionsPool.put(connection);
        } else if (!m_excessWriteConnections.contains(connection)) {
            if (m_logger.isWarningEnabled()) {
                m_logger
                        .warn("The input write connection object does not belongs to this connection-pool");
            }
            throw new WCPDBConnectionException(
                    "The write connection object does not belongs to this connection-pool");
        }
    }

    /**
	 * Initializes the object from the given configuration XML node. 
	 */
    public DBConnectionPool(int configurationNode) {
        // Find.firstMatch yields 0 when the dso element is absent, which is treated as fatal.
        m_nativeDsoNode = Find.firstMatch(configurationNode,
                "<configuration><dso>");
        if (m_nativeDsoNode == 0) {
            throw new IllegalStateException(
                    "Missing Data Source Object (<dso> node) in configuration information");
        }
        // Kept as found, including 0, and passed to every connection.
        m_nativeAuditInfoNode = Find.firstMatch(configurationNode,
                "?<auditinfo>");
        // The driver name defaults to the empty string when the attribute is missing.
        m_driverName = Node.getAttribute(m_nativeDsoNode, "driver", "");

        //Get cache size, cache refresh interval and other cache related information
        m_queryCacheSize = getSettingFromDsoXml(m_nativeDsoNode,
                "<dso><query-cache><size>", DEFAULT_CACHE_SIZE);
        m_queryCacheRefreshInterval = getSettingFromDsoXml(m_nativeDsoNode,
                "<dso><query-cache><refresh-interval>",
                DEFAULT_CACHE_REFRESH_INTERVAL);
        m_cursorCacheSize = getSettingFromDsoXml(m_nativeDsoNode,
                "<dso><cursor-cache><size>", DEFAULT_CACHE_SIZE);
        m_cursorCacheRefreshInterval = getSettingFromDsoXml(m_nativeDsoNode,
                "<dso><cursor-cache><refresh-interval>",
                DEFAULT_CACHE_REFRESH_INTERVAL);

        //Get the number of read and write connections. 
        int numReadConnections = readNumber(configurationNode,
                "read-connections", 1);
        int numWriteConnections = readNumber(configurationNode,
                "update-connections", 1);
        // Writes userId back with its own value, or with "" when absent, so the attribute is
        // always present before connections are created.
        Node.setAttribute(m_nativeDsoNode, "userId", Node.getAttribute(m_nativeDsoNode, "userId", ""));
        // Stored so that the public initialize() can rebuild the pools later. This constructor
        // creates no managed component or counters, so the wait counters passed to initialize are
        // null.
        this.m_readConnections = numReadConnections;
        this.m_writeConnections = numWriteConnections;
        this.initialize(numReadConnections, numWriteConnections, null, null);
    }
    
    /**
     * Checks the flag under lockObject and waits at most once; initialize's finally block wakes
     * all waiters. On interruption the stack trace is printed and the caller proceeds without
     * waiting further.
     */
    private void holdLock() {
        try {
            synchronized (lockObject) {
                if (m_isInitializing)
                    lockObject.wait();
            }
        } catch (InterruptedException ie) {
        	ie.printStackTrace();
        }
    }

    /**
	 * Creates the object from attributes. The parameter <code>legacySource</code> 
	 * is used to distinguish whether names and default values should be used 
	 * as in legacy COBOC or legacy DSO settings.
	 */
    public DBConnectionPool(IManagedComponent parentComponent, String name, String description, int legacySource) {
        Map legacyNames;
        // Selects which legacy path table the settings below use; an unknown source fails before
        // any component is registered.
        if (legacySource == LEGACY_FROM_DSO) {
            legacyNames = s_dsoLegacyPropertiesMapping;
        } else if (legacySource == LEGACY_FROM_COBOC_PROPERTIES) {
            legacyNames = s_cobocLegacyPropertiesMapping;
        } else {
            throw new IllegalArgumentException("legacySource " + legacySource +
                    " is unknown");
        }
        // Registers this pool as a sub-component so that the counters and settings below hang off
        // it.
        m_managedComponent = parentComponent.createSubComponent(
                "DBConnectionPool", name, description, this);
        // The four timer counters separate usage duration (get to put) from wait duration
        // (blocking inside the queue), each for reads and writes.
        m_readConnectionUsageDurationCounter = (ITimerEventValueCounter) 
            m_managedComponent.createPerformanceCounter(
                        "readConnectionUsageDuration",
                        "Frequency and duration of usage of a read connection",
                        CounterFactory.TIMER_EVENT_VALUE_COUNTER);
        m_writeConnectionUsageDurationCounter = (ITimerEventValueCounter)
            m_managedComponent.createPerformanceCounter(
                        "writeConnectionUsageDuration",
                        "Frequency and duration of usage of a write connection",
                        CounterFactory.TIMER_EVENT_VALUE_COUNTER);
        m_readConnectionWaitCounter = (ITimerEventValueCounter)
            m_managedComponent.createPerformanceCounter(
                        "readConnectionWait",
                        "Frequency and duration of wait actions for a read connection",
                        CounterFactory.TIMER_EVENT_VALUE_COUNTER);
        m_writeConnectionWaitCounter = (ITimerEventValueCounter)
            m_managedComponent.createPerformanceCounter(
                        "writeConnectionWait",
                        "Frequency and duration of wait actions for a write connection",
                        CounterFactory.TIMER_EVENT_VALUE_COUNTER);
        // Value counters whose property names match this class's getNumOfCachedReadConnections and
        // getNumOfCachedWriteConnections getters.
        m_managedComponent.createPropertyBasedValueCounter(
                    "numOfCachedReadConnections", "Number of currently cached read connections", 
                    "numOfCachedReadConnections", this);
        m_managedComponent.createPropertyBasedValueCounter(
                    "numOfCachedWriteConnections", "Number of currently cached write connections", 
                    "numOfCachedWriteConnections", this);
        ISettingsCollection settingsCollection = m_managedComponent.getSettingsCollection();
        // Hot settings pass this object along with a property name that matches a setter here,
        // such as setQueryCacheSize, and are bounded to 1..Integer.MAX_VALUE. The returned Integer
        // is the value used now.
        m_queryCacheSize = ((Integer) settingsCollection.defineHotSetting(
                        "queryCacheSize", "Size of the query cache", "queryCacheSize", this, 
                        (String) legacyNames.get("queryCacheSize"), new Integer(DEFAULT_CACHE_SIZE),
                        new Integer(1), new Integer(Integer.MAX_VALUE))).intValue();
        m_queryCacheRefreshInterval = ((Integer) settingsCollection.defineHotSetting(
                        "queryCacheRefreshInterval", "Refresh interval for the query cache", 
                        "queryCacheRefreshInterval", this, (String) legacyNames.get("queryCacheRefreshInterval"), 
                        new Integer(DEFAULT_CACHE_REFRESH_INTERVAL),
                        new Integer(1), new Integer(Integer.MAX_VALUE))).intValue();
        m_cursorCacheSize = ((Integer) settingsCollection.defineHotSetting(
                        "cursorCacheSize", "Size of the cursor cache", 
                        "cursorCacheSize", this, (String) legacyNames.get("cursorCacheSize"),
                        new Integer(DEFAULT_CACHE_SIZE), new Integer(1), new Integer(Integer.MAX_VALUE))).intValue();
        m_cursorCacheRefreshInterval = ((Integer) settingsCollection.defineHotSetting(
                        "cursorCacheRefreshInterval", "Refresh interval for the cursor cache", 
                        "cursorCacheRefreshInterval", this, (String) legacyNames.get("cursorCacheRefreshInterval"),
                        new Integer(DEFAULT_CACHE_REFRESH_INTERVAL), new Integer(1), new Integer(Integer.MAX_VALUE))).intValue();
        // The read connection count defaults to 3 and the write connection count to 7. Both are
        // hot settings, matching setNumReadConnections and setNumWriteConnections.
        int numReadConnections = ((Integer) settingsCollection.defineHotSetting(
                        "numReadConnections", "The (maximum) number of read connections", 
                        "numReadConnections", this, (String) legacyNames.get("numReadConnections"),
                        new Integer(3), new Integer(1), new Integer(Integer.MAX_VALUE))).intValue();
        int numWriteConnections = ((Integer) settingsCollection.defineHotSetting(
                        "numWriteConnections", "The (maximum) number of write connections", 
                        "numWriteConnections", this, (String) legacyNames.get("numWriteConnections"),
                        new Integer(7), new Integer(1), new Integer(Integer.MAX_VALUE))).intValue();
        // A cold setting limited to OLEDB, JDBC or BAAN, with OLEDB as the default.
        m_driverName = (String) settingsCollection.defineColdSetting("driverName", 
                        "The name of the driver to use", 
                        (String) legacyNames.get("driverName"), 
                        "OLEDB", new String[] {"OLEDB", "JDBC", "BAAN"});
        // stringClass is filled on first use through classForName and reused by each later string
        // setting.
        String userName = (String) settingsCollection.defineColdSetting("userName", 
                        "The name to use when connecting to the database", 
                        (String) legacyNames.get("userName"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        // Defined as write-only so the password value is set but not exposed like the other
        // settings.
        String password = (String) settingsCollection.defineWriteOnlyColdSetting("password", 
                        "The password to use when connecting to the database", 
                        (String) legacyNames.get("password"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        String server = (String) settingsCollection.defineColdSetting("server", 
                        "The server on which the database resides", (String) legacyNames.get("server"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        String defaultDatabase = (String) settingsCollection.defineColdSetting("defaultDatabase", 
                        "The name of the default database", (String) legacyNames.get("defaultDatabase"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        String provider = (String) settingsCollection.defineColdSetting("provider", 
                        "The driver", (String) legacyNames.get("provider"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        String auditInfo = (String) settingsCollection.defineColdSetting("auditInfo", 
                        "XML structure containing audit info", (String) legacyNames.get("auditInfo"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        String connectionString = (String) settingsCollection.defineColdSetting("connectionString", 
                        "The JDBC connection string", (String) legacyNames.get("connectionString"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        String jdbcDriver = (String) settingsCollection.defineColdSetting("jdbcDriver", 
                        "The JDBC Driver", (String) legacyNames.get("jdbcDriver"), 
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        // Boolean cold settings; only multithreaded defaults to TRUE.
        Boolean xmlEncoding = (Boolean) settingsCollection.defineColdSetting("xmlEncoding", 
                        "XML encoding", (String) legacyNames.get("xmlEncoding"), Boolean.FALSE);
        Boolean multibyte = (Boolean) settingsCollection.defineColdSetting("multibyte", 
                        "Multibyte support", (String) legacyNames.get("multibyte"), Boolean.FALSE);
        Boolean multithreaded = (Boolean) settingsCollection.defineColdSetting("multithreaded", 
                        "Single or multithreaded provider support", (String) legacyNames.get("multithreaded"), Boolean.TRUE);
        // Accepts only "data" or "null", with "data" as the default.
        String precedence = (String) settingsCollection.defineColdSetting("precedence", 
                        "Data or null precedence", (String) legacyNames.get("precedence"), 
                        "data", new String[] {"data", "null"});
        
        // The hard settings have all been set up, now create an XML structure
        m_nativeDsoNode = s_document.createElement("dso");
        Node.setAttribute(m_nativeDsoNode, "dataSource", server);
        Node.setAttribute(m_nativeDsoNode, "defaultDB", defaultDatabase);
        Node.setAttribute(m_nativeDsoNode, "driver", m_driverName);
        // A password from a legacy DSO source is stored as given; a COBOC password is first
        // Base64-encoded by encodePassword.
        Node.setAttribute(m_nativeDsoNode, "password", 
                        legacySource == LEGACY_FROM_DSO ? password : encodePassword(password));
        Node.setAttribute(m_nativeDsoNode, "provider", provider);
        Node.setAttribute(m_nativeDsoNode, "userId", userName);
        Node.setAttribute(m_nativeDsoNode, "connectionString", connectionString);
        Node.setAttribute(m_nativeDsoNode, "jdbcDriver", jdbcDriver);
        Node.setAttribute(m_nativeDsoNode, "xmlencoding", xmlEncoding.toString());
        Node.setAttribute(m_nativeDsoNode, "multibyte", multibyte.toString());
        Node.setAttribute(m_nativeDsoNode, "multithreaded", multithreaded.toString());
        Node.setAttribute(m_nativeDsoNode, "precedence", precedence);
        
        // Audit info XML is parsed only when non-empty. Parse or encoding errors are wrapped
        // unchecked, so the constructor fails.
        if (auditInfo != null && !auditInfo.equals("")) {
            try {
                m_nativeAuditInfoNode = s_document.parseString(auditInfo);
            } catch (UnsupportedEncodingException ex) {
                throw new UndeclaredThrowableException(ex);
            } catch (XMLException ex) {
                throw new UndeclaredThrowableException(ex);
            }
        }
        this.m_readConnections = numReadConnections;
        this.m_writeConnections = numWriteConnections;
        // Unlike the XML-node constructor, this passes real wait counters into the queues.
        this.initialize(numReadConnections, numWriteConnections, 
                        m_readConnectionWaitCounter,
                        m_writeConnectionWaitCounter);
    }

    /**
     * Encodes the ISO8859_1 bytes with the MIME Base64 encoder and trims the ends; null stays
     * null. For example, "abc" becomes "YWJj". The MIME encoder breaks lines after 76 characters,
     * and trim removes only leading and trailing whitespace.
     */
    private static String encodePassword(String password) {
        try {
            return password == null ? null
                    : Base64.getMimeEncoder().encodeToString(password.getBytes("ISO8859_1"))
                            .trim();
        } catch (UnsupportedEncodingException ex) {
            // ISO8859_1 is a charset every Java platform must support, so this branch is not
            // expected to run.
            throw new RuntimeException("Should never happen", ex);
        }
    }

    /**
     * Rebuilds both pools from the stored counts and counters. The old queues and sets are
     * replaced, so connections lent out before the call are rejected when they are returned.
     */
    public void initialize() {
        this.initialize(this.m_readConnections, this.m_writeConnections, 
                this.m_readConnectionWaitCounter, 
                this.m_writeConnectionWaitCounter);
    }

    private void initialize(int numReadConnections, int numWriteConnections,
            ITimerEventValueCounter readConnectionWaitCounter,
            ITimerEventValueCounter writeConnectionWaitCounter) {
        // Set before the queues are replaced so that getters block in holdLock until the finally
        // block runs.
        this.m_isInitializing = true;
        try {
            //Create all the input read connection objects and keep them in the queue. 
            readConnectionsPool = new ConnectionQueue(readConnectionWaitCounter);
            m_allReadConnections = new HashSet(numReadConnections);
            m_excessReadConnections = new HashSet();
            // Set before creating each kind so that read connections see update=false and write
            // connections see update=true.
            Node.setAttribute(m_nativeDsoNode, "update", "false");
            for (int i = 0; i < numReadConnections; i++) {
                createConnection(true);
            }
            //Create all the input write connection objects and keep them in the queue. 
            writeConnectionsPool = new ConnectionQueue(writeConnectionWaitCounter);
            m_allWriteConnections = new HashSet(numWriteConnections);
            m_excessWriteConnections = new HashSet();
            Node.setAttribute(m_nativeDsoNode, "update", "true");
            for (int i = 0; i < numWriteConnections; i++) {
                createConnection(false);
            }
            // Reached only if every connection was created; an exception from createConnection
            // propagates and leaves the flag unchanged.
            this.m_connectionLost = false;
            if (m_logger.isInfoEnabled()) {
                m_logger.info("Created " + numReadConnections +
                        " database connection(s) for reading and " +
                        numWriteConnections +
                        " database connection(s) for writing");
            }
        } finally {
            // Cleared and waiters woken even when creation fails, so blocked getters do not stay
            // stuck.
            this.m_isInitializing = false;
            synchronized (lockObject) {
                lockObject.notifyAll();
            }
        }
    }

    /**
     * Uses the current driver name, cache fields and node handles. The new connection becomes idle
     * in the queue and is owned through the all set.
     */
    private void createConnection(boolean isReadConnection) {
        WCPDBConnection dbConnection = new WCPDBConnection(m_driverName,
                m_queryCacheSize, m_queryCacheRefreshInterval, m_cursorCacheSize, 
                m_cursorCacheRefreshInterval, m_nativeDsoNode, m_nativeAuditInfoNode);
        if (isReadConnection) {
            readConnectionsPool.put(dbConnection);
            m_allReadConnections.add(dbConnection);
        } else {
            writeConnectionsPool.put(dbConnection);
            m_allWriteConnections.add(dbConnection);
        }
    }

    /**
     * Node.getDataElement is called with a null default. A missing element therefore makes
     * parseInt throw, and every exception falls back to defaultValue. The result is then raised to
     * at least defaultValue.
     */
    private int readNumber(int configuration, String tag, int defaultValue) {
        int number = defaultValue;
        try {
            number = Integer.parseInt(Node.getDataElement(configuration, tag,
                    null));
        } catch (Exception ignorable) {
        }
        if (number < defaultValue) {
            number = defaultValue;
        }
        return number;
    }

    /**
	 * Returns the number of currently cached read connections. 
	 */
    public int getNumOfCachedReadConnections() {
        // Counts idle connections only, not lent ones.
        return this.readConnectionsPool.size();
    }

    /**
	 * Returns the number of currently cached write connections. 
	 */
    public int getNumOfCachedWriteConnections() {
        return this.writeConnectionsPool.size();
    }

    /**
	 * adjusts the size of query cache
	 * @param size
	 */
    public synchronized void setQueryCacheSize(int size) {
        // Both the read and the write connections receive the new cache setting, as in the
        // setters below.
        Iterator itr = m_allWriteConnections.iterator();
        // Only connections in the all sets are updated; excess ones are skipped. The
        // m_queryCacheSize field is not changed here, so connections created later use the value
        // from construction.
        while (itr.hasNext()) {
            WCPDBConnection connection = (WCPDBConnection) itr.next();
            connection.setQueryCacheSize(size);
        }
        itr = m_allReadConnections.iterator();
        while (itr.hasNext()) {
            ((WCPDBConnection) itr.next()).setQueryCacheSize(size);
        }
    }

    /**
	 * adjusts the size of cursor cache
	 * @param size
	 */
    public synchronized void setCursorCacheSize(int size) {
        // Same pattern for the cursor cache size; m_cursorCacheSize stays as it was, so later
        // connections start with the original value.
        Iterator itr = m_allWriteConnections.iterator();
        while (itr.hasNext()) {
            WCPDBConnection connection = (WCPDBConnection) itr.next();
            connection.setCursorCacheSize(size);
        }
        itr = m_allReadConnections.iterator();
        while (itr.hasNext()) {
            ((WCPDBConnection) itr.next()).setCursorCacheSize(size);
        }
    }

    /**
     * adjusts the refresh interval for the query cache
     * @param interval
     */
    public synchronized void setQueryCacheRefreshInterval(int interval) {
        // Updates the query refresh interval on write connections first, then on read connections;
        // the stored field is not updated.
        Iterator itr = this.m_allWriteConnections.iterator();
        while (itr.hasNext()) {
            WCPDBConnection connection = (WCPDBConnection) itr.next();
            connection.setQueryCacheRefreshInterval(interval);
        }
        itr = this.m_allReadConnections.iterator();
        while (itr.hasNext()) {
            ((WCPDBConnection) itr.next()).setQueryCacheRefreshInterval(interval);
        }
    }

    /**
     * adjusts the refresh interval for the cursor cache
     * @param interval
     */
    public synchronized void setCursorCacheRefreshInterval(int interval) {
        // Updates the cursor refresh interval on every owned connection; the stored field is not
        // updated.
        Iterator itr = this.m_allWriteConnections.iterator();
        while (itr.hasNext()) {
            WCPDBConnection connection = (WCPDBConnection) itr.next();
            connection.setCursorCacheRefreshInterval(interval);
        }
        itr = this.m_allReadConnections.iterator();
        while (itr.hasNext()) {
            ((WCPDBConnection) itr.next()).setCursorCacheRefreshInterval(interval);
        }
    }

    /**
	 * Changes the number of read connections in the pool
	 * @param newReadConnectionCount
	 */
    public synchronized void setNumReadConnections(int newReadConnectionCount) {
        // Synchronized on this and delegates with the read flag; setNumConnections is itself
        // synchronized on this, so the lock is simply re-entered.
        setNumConnections(newReadConnectionCount, true);
    }

    /**
	 * Changes the number of write connections in the pool
	 * @param newWriteConnectionCount
	 */
    public synchronized void setNumWriteConnections(int newWriteConnectionCount) {
        setNumConnections(newWriteConnectionCount, false);
    }

    /**
	 * Returns if the <code>connectionLost</code> property flag is set or not. 
	 */
    public boolean isConnectionLost() {
        return m_connectionLost;
    }

    /**
	 * Sets the <code>connectionLost</code> property flag value. 
	 */
    public void setConnectionLost(boolean connectionLost) {
        // No pool state is rebuilt here; only the flag read by isConnectionLost changes.
        this.m_connectionLost = connectionLost;
    }

    /**
	 * Changes the number of read or write connections in the pool
	 * @param newConnectionCount
	 * @param isReadConnectionCount
	 */
    public synchronized void setNumConnections(int newConnectionCount,
            boolean isReadConnectionCount) {
        Set allConnections;
        ConnectionQueue queue;
        Set excessConnections;
        // Selects the read or write group so that the grow and shrink logic below is shared.
        if (isReadConnectionCount) {
            allConnections = this.m_allReadConnections;
            queue = this.readConnectionsPool;
            excessConnections = this.m_excessReadConnections;
        } else {
            allConnections = this.m_allWriteConnections;
            queue = this.writeConnectionsPool;
            excessConnections = this.m_excessWriteConnections;
        }
        if (newConnectionCount > allConnections.size()) {
            // Sets the update attribute for the kind being created and leaves it at that value.
            // Growing from 3 to 5 creates two connections with the current field settings.
            Node.setAttribute(m_nativeDsoNode, "update", isReadConnectionCount ? "false" : "true");
            while (newConnectionCount > allConnections.size()) {
                createConnection(isReadConnectionCount);
            }
        } else if (newConnectionCount < allConnections.size()) {
            // Shrinking first takes idle connections out of the queue under the queue's lock.
            // queue.size() > 0 ensures that get does not wait, and the removed connections are
            // simply forgotten.
            synchronized (queue) {
                while (queue.size() > 0
                        && newConnectionCount < allConnections.size()) {
                    WCPDBConnection connection = (WCPDBConnection) queue.get();
                    allConnections.remove(connection);
                }
            }
            if (newConnectionCount < allConnections.size()) {
                // Any remaining surplus is lent out and moved to the excess set, so their later
                // return is ignored. For example, with target 1, 5 owned and 2 idle, the first
                // loop leaves 3 owned, then 2 arbitrary ones move to excess, leaving 1.
                while (newConnectionCount < allConnections.size()) {
                    WCPDBConnection connection = (WCPDBConnection) allConnections
                            .iterator().next();
                    allConnections.remove(connection);
                    excessConnections.add(connection);
                }
            }
        }
    }

    /**
     * A missing node or empty text becomes "", which makes parseInt throw NumberFormatException
     * and return the default. Only that exception is caught.
     */
    static int getSettingFromDsoXml(int dsoNode, String path, int defaultValue) {
        try {
            return Integer.parseInt(Node.getDataWithDefault(Find.firstMatch(
                    dsoNode, path), ""));
        } catch (NumberFormatException ignorable) {
            return defaultValue;
        }
    }

    /**
     * Either the dso "driver" attribute or the driverName setting, depending on the constructor.
     */
    public String getDriver() {
        return m_driverName;
    }

    public void setLogger(CordysLogger logger) {
        if (logger != null) {
            m_logger = logger;
        }
    }

    public CordysLogger getLogger() {
        return m_logger;
    }

    /**
     * Unbounded connection queue that reports wait durations to a counter.
     */
    private static class ConnectionQueue extends Queue {
        /**
         * Null when the pool was built from an XML node, in which case waits are not recorded.
         */
        private ITimerEventValueCounter m_waitCounter;

        ConnectionQueue(ITimerEventValueCounter waitCounter) {
            // Passes -1 as the Queue constructor argument.
            super(-1);
            m_waitCounter = waitCounter;
        }

        /**
	     * Records how long a caller waited for a connection.
	     */
        protected void notifyGetWait(int dur) {
            // Hook override of Queue that adds the wait duration as an event only when a counter
            // exists.
            if (m_waitCounter != null) {
                m_waitCounter.addEvent(dur);
            }
        }
    }

    /**
     * Cached Class for java.lang.String, filled lazily by the settings constructor.
     */
    static Class stringClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * constructor can call it inside expressions.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
