package com.valmeren.directory.soap;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventOccurrenceCounter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPSearchConstraints;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles caching of search requests to LDAP server.
 */

public class Cache {

  public static final int USE_LDAP_SOAPPROCESSOR = 1;
  public static final int USE_LDAP_CONNECTION = 2;
  public static final int USE_MULTI_CAST_SOCKET = 3;

  private Vector cacheListeners = new Vector();
  protected int numFlushes = 0;
  protected LDAPSearchCache cacheSearch = null;
  protected boolean cacheupdate = false;
  protected CacheUpdater cacheUpdater = null;
  protected LDAPConnection connection;
  protected LDAPSearchConstraints constraints = new LDAPSearchConstraints();

  private IManagedComponent m_managedComponent;
  protected IEventOccurrenceCounter m_removeCounter;
  protected IEventOccurrenceCounter m_lookupCounter;

  static CordysLogger directoryLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

  private static long maxCacheSize = Long.MAX_VALUE;

  static Class cacheClass;

  static {
    try {
      // A missing property would make parseLong throw NumberFormatException, which leaves the
      // limit unbounded; any other unparsable value falls back the same way.
      maxCacheSize = Long.parseLong(EIBProperties.getProperty("bus.ldap.cache.maxSize"));
    }
    catch(NumberFormatException e) {
      maxCacheSize = Long.MAX_VALUE;
    }
  }

  /**
   * Constructor for the Cache. Initializes LDAPSearchCache
   * with bootstrap information.
   * @param p the proxy for bootstrap information.
   */
  Cache (Proxy p) {
    // The cache reads through the proxy's bootstrap information; no connection is kept, so
    // connection stays null.
    cacheSearch = new LDAPSearchCache(maxCacheSize, p.getBootStrapNodeInfo());
    cacheUpdater = new CacheUpdater(this);
    // Default cap of 2000 results per search; the cap is part of every cache key, so searches with
    // other limits are cached apart.
    constraints.setMaxResults(2000);
  }

  /**
   * Constructor for the Cache. Initializes LDAPSearchCache
   * with LDAPConnection.
   * @param con LDAPConnection handle.
   */
  Cache (LDAPConnection con) {
    connection = con;
    cacheSearch = new LDAPSearchCache(maxCacheSize, con);
    cacheUpdater = new CacheUpdater(this);
    constraints.setMaxResults(2000);
  }

  public void createManagedComponent(IManagedComponent parentComponent)
  {
    // Meant to be called once; a second call would replace the counters registered under the first
    // component.
    assert m_managedComponent == null;

    m_managedComponent = parentComponent.createSubComponent("LDAPCache", "LDAP cache", "Cache for LDAP items", this);

    m_removeCounter = (IEventOccurrenceCounter)m_managedComponent.createPerformanceCounter("removes", "The frequency in which items are removed from the cache", CounterFactory.EVENT_OCCURRENCE_COUNTER);

    m_lookupCounter = (IEventOccurrenceCounter)m_managedComponent.createPerformanceCounter("lookups", "The frequency of cache lookups", CounterFactory.EVENT_OCCURRENCE_COUNTER);
    // Hit and miss counting lives in the search cache itself, so the counters are handed down
    // rather than kept here.
    cacheSearch.setHitCounter ((IEventOccurrenceCounter)m_managedComponent.createPerformanceCounter("cacheHits", "The frequency of cache hits", CounterFactory.EVENT_OCCURRENCE_COUNTER));
    cacheSearch.setMissCounter((IEventOccurrenceCounter)m_managedComponent.createPerformanceCounter("cacheMisses", "The frequency of cache misses", CounterFactory.EVENT_OCCURRENCE_COUNTER));

    // Reported through the "size" property, which maps to getSize().
    m_managedComponent.createPropertyBasedValueCounter("cacheSize", "Actual cache size", "size", this);
  }

  /**
   * Registers the CacheListener.
   * @param listener The listener to be registered.
   */
  public void registerCacheListener(CacheListener listener) {
    cacheListeners.addElement(listener);
    if (directoryLogger.isDebugEnabled()) {
      directoryLogger.debug("Registered the Cache Listener");
    }
  }

  /**
   * Removes the CacheListener previously registered.
   * @param listener The listener to be unregistered
   */
  public void removeCacheListener(CacheListener listener) {
    while (cacheListeners.removeElement(listener));
    if (directoryLogger.isDebugEnabled()) {
      directoryLogger.debug("Removed Cache Listener");
    }
  }

  /**
   * Always returns null; the cache keeps no LDAPConnection of its own here.
   */
  LDAPConnection getLDAPConnection() {
    return null;
  }

  /**
   * Returns the number of total operations performed.
   * @return Total no of operations performed
   */
  public int getTotalOperations() {
    // Counters exist only after createManagedComponent, so zero is reported before then.
    return m_lookupCounter == null ? 0 : m_lookupCounter.getNumberOfOccurrencesSinceReset();
  }

  /**
   * Returns the total number of cache hits
   * since the cache was reset.
   */
  public int getNumHits() {
    return cacheSearch.getNumHits();
  }

  /**
   * Returns the total number of cache misses
   * since the cache was reset.
   */
  public int getNumMisses() {
    return cacheSearch.getNumMisses();
  }

  /**
   * Returns the total number of cache entries
   * that have been expired/flushed
   * since the cache was reset.
   */
  public int getNumFlushes() {
    return m_removeCounter == null ? 0 : m_removeCounter.getNumberOfOccurrencesSinceReset();
  }

  /**
   * Returns the size of the cache
   */
  public int getSize() {
    return cacheSearch.size();
  }

  /**
   * Starts the CacheUpdater thread, which listens for
   * cache update events.
   */
  protected synchronized void startCacheUpdater() {
    // Guarded by the monitor so that concurrent first searches start only one updater thread.
    if (cacheupdate) {
      return;
    }
    cacheupdate = true;

    Thread th = new Thread(cacheUpdater, "LDAP Cache Updater");
    // Daemon, so a still-retrying subscription never keeps the JVM alive.
    th.setDaemon(true);
    th.start();
  }

  /**
   * Stops the CacheUpdater
   */
  protected synchronized void stopCacheUpdater() {

    if (!cacheupdate) {
      return;
    }

    // cacheupdate stays true, so a later search will not start a new updater thread.
    cacheUpdater.stop();
  }

  /**
   * Searches for a set of entries from the cache.
   * @param baseDN The  starting point for the search
   * @param scope The range of entries used to define the scope for the search
   * @param filter The general search filter to be applied to the base DN
   * @param attributes The attributes that must be returned
   * @param returnAllAttrs A boolean to indicate if all attributes must be returned
   * @return Array of LDAPEntry which satisfy the search condition
   * @throws DirectoryException if an error occurs
   */
  LDAPEntry [] search(String baseDN, int scope, String filter, String[] attributes, boolean returnAllAttrs)
      throws DirectoryException {
    return search(baseDN, scope, filter, attributes, returnAllAttrs, constraints);
  }


  /**
   * Searches for a set of entries from the cache.
   * @param baseDN The  starting point for the search
   * @param scope The range of entries used to define the scope for the search
   * @param filter The general search filter to be applied to the base DN
   * @param attributes The attributes that must be returned
   * @param returnAllAttrs A boolean to indicate if all attributes must be returned
   * @param cons A non default LDAPSearchConstraints which needs to be used for the LDAP search
   * @return Array of LDAPEntry which satisfy the search condition
   * @throws DirectoryException if an error occurs
   */
  LDAPEntry [] search(String baseDN, int scope, String filter, String[] attributes, boolean returnAllAttrs, LDAPSearchConstraints cons)
      throws DirectoryException {
    // Counts every lookup, hit or miss, before the key is built.
    if (m_lookupCounter != null) {
      m_lookupCounter.addEvent();
    }

    // The key always records the SOAP-processor source and the result cap, so a lookup with a
    // different cap does not share an entry.
    LDAPCacheKey cacheKey = new LDAPCacheKey(baseDN, scope, filter,
                                             attributes, returnAllAttrs, Cache.USE_LDAP_SOAPPROCESSOR, cons.getMaxResults());

    LDAPEntry [] results = cacheSearch.getLDAPResults(cacheKey);

    // Starts the cache updater.
    if (!cacheupdate) {
      // The updater is started lazily on the first search, so no update events are subscribed to
      // until the cache is used.
      startCacheUpdater();
    }

    return results;
  }

  /**
   * Searches for a set of entries from the cache.
   * @param baseDN The  starting point for the search
   * @param scope The range of entries used to define the scope for the search
   * @param filter The general search filter to be applied to the base DN
   * @param attributes The attributes that must be returned
   * @param returnAllAttrs A boolean to indicate if all attributes must be returned
   * @return DirectorySearchResult iterator of results
   * @throws DirectoryException if an error occurs
   */
  DirectorySearchResults searchResults(String baseDN, int scope, String filter, String[] attributes, boolean returnAllAttrs)
      throws DirectoryException {
    LDAPEntry[] results = search(baseDN, scope, filter, attributes, returnAllAttrs);
    Vector v = new Vector();
    // Throws NullPointerException if the search cache returns null rather than an empty array.
    for (int i=0; i<results.length; i++)
      v.addElement(results[i]);
    DirectorySearchResults res = new DirectorySearchResults();
    res.setEnumeration(v.elements());
    return res;
  }

  /**
   * Reads an entry from the cache.
   * @param baseDN The  starting point for the search.
   * @returns LDAPEntry The entry which is at the baseDN location.
   * @throws DirectoryException if an error occurs
   */
  LDAPEntry read(String baseDN) throws DirectoryException {
    // Scope 0 is a base search, so at most the entry at baseDN itself comes back.
    LDAPEntry [] e = search(baseDN, LDAPConnection.SCOPE_BASE, "objectclass=*", null, false);
    if (e == null || e.length == 0) {
      if (directoryLogger.isInfoEnabled()) {
        directoryLogger.info(baseDN + " No Such Object in LDAP ");
      }
      throw new DirectoryException(baseDN + " No Such Object in LDAP ", DirectoryException.NO_SUCH_OBJECT);
    }
    return e[0];
  }

  /**
   * Removes all the search DNs from the cache.
   */
  public void clear() {

    // Logs the cache flush event
    if (directoryLogger.isInfoEnabled()) {
      directoryLogger.info("The LDAP server's cache is being cleared. " + cacheSearch.size() + " entries are being removed.");
    }
    cacheSearch.reset();
    // Listeners are walked from the end so one that unregisters itself during the callback does
    // not cause another to be skipped.
    for (int i = cacheListeners.size()-1; i >= 0; i--) {
      ((CacheListener)cacheListeners.elementAt(i)).onRemoveAll();
    }
  }

  /**
   * Removes the given search from the cache.
   */
  public void removeSearch(String baseDN, int scope, String filter,
                           String[] attributes, boolean returnAllAttrs) {
    // This key omits the source and result cap, so it matches only if the key's equality ignores
    // them.
    remove(new LDAPCacheKey(baseDN, scope, filter,
                            attributes, returnAllAttrs));
  }

  /**
   * Removes the searches affected by a change of the given DN from the cache
   * @param baseDN The DN of the changed object
   */
  public void remove(String baseDN) {
    // Parsed DNs are compared, so case and spacing differences in the DN string do not prevent a
    // match.
    DN parsedBaseDN = DN.getDN(baseDN);

    // Find the objects that have the given the key and remove them.
    // Do this based on the type of the subkey.
    Enumeration e = cacheSearch.getKeys();
    while (e.hasMoreElements()) {
      LDAPCacheKey key = (LDAPCacheKey) e.nextElement();
      DN parsedActualDN =  DN.getDN(key.getActualDN());
      switch (key.getScope()) {
      // A base search is stale only when it read exactly the changed entry.
      case LDAPConnection.SCOPE_BASE:
        if (parsedActualDN.equals(parsedBaseDN)) {
          remove(key);
        }
        break;

      case LDAPConnection.SCOPE_ONE:
        // A one-level search lists the children of its DN, so it is stale when the changed entry's
        // parent is that DN.
        if (parsedActualDN.equals(parsedBaseDN.getParent())) {
          remove(key);
        }
        break;

      case LDAPConnection.SCOPE_SUB:
        // A subtree search is stale when its DN is the changed entry or any ancestor of it; e.g. a
        // search on "o=x" is dropped when "cn=a,o=x" changes.
        if (parsedActualDN.isAncestorOf(parsedBaseDN)) {
          remove(key);
        }
        break;
      }
    }

    for (int i = cacheListeners.size()-1; i >= 0; i--) {
      ((CacheListener)cacheListeners.elementAt(i)).onRemove(baseDN);
    }

  }

  /**
   * Removes the search from the cache
   * @param cacheKey The cache key for the search
   */
  private void remove(LDAPCacheKey cacheKey) {
    // Invalidation happens while the key enumeration in remove(String) is still open, so the
    // search cache must tolerate removal during enumeration.
    cacheSearch.invalidate(cacheKey);
    if (m_removeCounter != null)
    {
        m_removeCounter.addEvent();
    }
    if (directoryLogger.isDebugEnabled()) {
      directoryLogger.debug("The '" + cacheKey.getBaseDN() + "' search key is being removed from the LDAP server.");
    }

    // Listeners get the key's actual DN, the same one used for matching, not its base DN.
    for (int i = cacheListeners.size()-1; i >= 0; i--) {
     ((CacheListener)cacheListeners.elementAt(i)).onRemoveSearch(cacheKey.getActualDN(), cacheKey.getScope(), cacheKey.getFilter(), cacheKey.getAttributes(), cacheKey.getReturnValues());
    }
  }


  private Connector getUpdateConnector()
    throws DirectoryException
  {
    try
    {
      String cname = "SOAPLDAPConnector";
      Connector connector = Connector.getInstance(cname);
      // The connector is opened for each update and never closed here.
      connector.open();
      return connector;
    }
    catch (ExceptionGroup eg)
    {
        throw new DirectoryException(eg.getMessage(), DirectoryException.OTHER);
    }
  }

  /**
   * Adds a new entry to the LDAP server using the SOAP LDAP connector.
   * @param entry LDAPEntry to be added.
   */
  void add(LDAPEntry entry)
      throws DirectoryException {
    Connector connector = getUpdateConnector();
    String namespace = "http://schemas.cordys.com/1.0/ldap";
    int methodNode = connector.createSOAPMethod(namespace, "Update");
    try {
      Update.add(connector, entry, methodNode);
    } finally {
      // The envelope is freed even when the update throws, since NOM nodes are not garbage
      // collected.
      Node.delete(SOAPMessage.getEnvelopeNode(methodNode));
    }
  }

  /**
   * Deletes the given entry from the LDAP server
   * using the SOAP LDAP connector.
   * @param dn String for which entry needs to be deleted.
   */
  void delete(String dn) throws DirectoryException {
    // The entry is read first because the update request needs the whole entry; a DN not found is
    // silently ignored.
    LDAPEntry[] entry = search(dn, LDAPConnection.SCOPE_BASE, "objectclass=*", null, false);
    if (entry.length > 0) {
      Connector connector = getUpdateConnector();
      String namespace = "http://schemas.cordys.com/1.0/ldap";
      int methodNode = connector.createSOAPMethod(namespace, "Update");
      try {
        Update.delete(connector, entry[0], methodNode);
      } finally {
        Node.delete(SOAPMessage.getEnvelopeNode(methodNode));
      }
    }
  }

  /**
   * Modifies the given LDAPEntry using the SOAP LDAP connector.
   * @param newEntry LDAPEntry to be modified.
   */
  void modify(LDAPEntry newEntry) throws DirectoryException {
    // The old entry is needed so the update can describe the change; unlike delete, a missing
    // object is an error.
    LDAPEntry[] oldEntry = search(newEntry.getDN(), LDAPConnection.SCOPE_BASE, "objectclass=*", null, false);
    if (oldEntry.length > 0) {
      Connector connector = getUpdateConnector();
      String namespace = "http://schemas.cordys.com/1.0/ldap";
      int methodNode = connector.createSOAPMethod(namespace, "Update");
      try {
        Update.modify(connector, oldEntry[0], newEntry, methodNode);
      } finally {
        Node.delete(SOAPMessage.getEnvelopeNode(methodNode));
      }
    } else {
      throw new DirectoryException("Object '" + newEntry.getDN() + "' not found", DirectoryException.NO_SUCH_OBJECT);
    }
  }

  /**
   * Close the cache.
   */
  public void close() {
      stopCacheUpdater();
  }


  // Loads a class by name, turning a missing class into an error.
  static Class class$(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
