package com.valmeren.directory.soap;

import com.valmeren.applicationconnector.ldap.XMLToEntry;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.management.counters.IEventOccurrenceCounter;
import com.valmeren.transport.Message;
import com.valmeren.util.cache.CacheKey;
import com.valmeren.util.cache.CacheValue;
import com.valmeren.util.cache.exception.CacheLoadingException;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LDAPSearchCache  extends com.valmeren.util.cache.Cache {
    static Document document = Proxy.document;
    
    public static final int USE_LDAP_SOAPPROCESSOR = 1;
    public static final int USE_LDAP_CONNECTION = 2;
    public static final int USE_MULTI_CAST_SOCKET = 3;    
    
    
    // Stores the bootstrap information. 
    private static Hashtable bootStrapInfo = new Hashtable();
        
    // Template for SearchLDAP requests sent to the LDAP SOAP processor
    private int                        SearchLDAP_SoapRequestTemplate = 0;
    
    // Connection maintained with the local server used for cacheMiss handling
    private LDAPConnection jldapConnection = null;
    
    // Number of calls to getLDAPResults since creation
    private int    numHits = 0;
        
    // Connector for sending SOAP Messages to the LDAP SOAP processor
    private Connector        connector = null;
    
    // Listener for receiving SOAP messages 
    private Listener          listener = new Listener();
    
    // DN of the SOAP node 
    private String ldapSOAPNodeDN = "";
    
    private String systemUSER = "";
    /**
     * Timeout in milliseconds for each SOAP request. It defaults to 30000.
     */
    private static long                timeout = EIBProperties.getInteger("bus.ldaprequest.timeout", 30000).intValue(); 

    boolean ldaps = EIBProperties.getBoolean("bus.ldap.processor.ssl");
    String keystore = EIBProperties.getProperty("bus.ldap.processor.keystore", "");
    
    private IEventOccurrenceCounter                m_hitCounter;
    private IEventOccurrenceCounter                m_missCounter;
    
       
       /**
        * Create a new LDAPSearchCache instance that resolves cache misses
        * through the given LDAP connection. 
        * Exceptions are provided to upper layers and these layers decide 
        * by themselves on resolving issues. 
        */
       LDAPSearchCache(long maxSize, LDAPConnection jldapCOnnection) {
           super(maxSize);
           jldapConnection = jldapCOnnection;
       }
    
    /**
     * Create a new LDAPSearchCache instance from bootstrap information. 
     * Exceptions are provided to upper layers and these layers decide 
     * by themselves on resolving issues. 
     */
    LDAPSearchCache(long maxSize, int multiCastNode) {
        super(maxSize);
        setBootStrapInformation(multiCastNode);
    }

    /* (non-Javadoc)
     * @see com.valmeren.util.cache.Cache#notifyCacheMiss()
     */
    protected void notifyCacheMiss()
    {
        if (m_missCounter != null)
        {
            m_missCounter.addEvent();
        }
    }

    /* (non-Javadoc)
     * @see com.valmeren.util.cache.Cache#notifyCacheHit()
     */
    protected void notifyCacheHit()
    {
        if (m_hitCounter != null)
        {
            m_hitCounter.addEvent();
        }
    }

    // Sets the bootstrap information 
    private void setBootStrapInformation(int multiCastNode) {                
        int[] tuples = Find.match(multiCastNode, "?<tuple>");
        for(int i=0;i<tuples.length;i++) {
            int key = Find.firstMatch(tuples[i], "?<key>" );
            int old = Find.firstMatch(tuples[i], "<tuple><old><entry>");
            LDAPEntry entry = new LDAPEntryWrapper(XMLToEntry.getEntry(old));
            String dn = Node.getDataElement(key, "dn", "");
            // The scope defaults to 0 when absent. A value that is not a number throws a
            // NumberFormatException.
            int scope = (new Integer(Node.getDataElement(key,"scope", "0"))).intValue();
            String filter = Node.getDataElement(key,"filter", "");
            LDAPCacheKey ldapKey = new LDAPCacheKey(dn, scope, filter, null, false);
            // Bootstrap keys use multicast context, so loadCacheValueInternal answers them from
            // this table.
            ldapKey.setContext(USE_MULTI_CAST_SOCKET);
            bootStrapInfo.put(ldapKey, new LDAPEntry[]{entry});            
            // The entry with the LDAP namespace as its labeleduri gives the SOAP node DN. A
            // busorganizationaluser entry gives the user placed in request headers.
            if(LDAPUtil.containsStringValue(entry, "labeleduri", "http://schemas.cordys.com/1.0/ldap", false)){
                ldapSOAPNodeDN = entry.getDN();
            }
            else if(LDAPUtil.containsStringValue(entry, "objectclass","busorganizationaluser", false )) {
                systemUSER =  entry.getDN();
            }
        }
        // Runs after the whole table is filled, so every bootstrap key can be loaded into the
        // cache.
        loadInitialCache();        
    }
    
    
    void setHitCounter(IEventOccurrenceCounter hitCounter)
    {
        // Each counter may be set only once. The assertion is checked only when assertions are
        // enabled.
        assert m_hitCounter == null;
        m_hitCounter = hitCounter;
    }
    
    void setMissCounter(IEventOccurrenceCounter missCounter)
    {
        assert m_missCounter == null;
        m_missCounter = missCounter;
    }


    /**
    * Pre Query all the bootstrapped values in to the cache.
    * 
     */
    public void loadInitialCache() {           
        LDAPCacheValue value = null;
        Enumeration enums = bootStrapInfo.keys();
        while (enums.hasMoreElements()) {                      
            Object object  = enums.nextElement();
            if(object instanceof LDAPCacheKey) {
                try {
                    // Loading failures are ignored, so one bad bootstrap key does not stop the
                    // others from loading.
                    value = (LDAPCacheValue)get((LDAPCacheKey)object);
                }
                catch (CacheLoadingException cle) {
                    // Ignore. 
                }
                finally {
                    if (value != null) {
                        releaseValue(value);
                    }
                }                
            }
        }        
    }

    
    /**
     * Loads the results of the specified LDAPCacheKey into a LDAPCacheValue object.
     * This method is invoked when the requested (LDAPCacheKey) object is not found in 
     * the cache. 
     * @param key LDAPCacheKey that contains the root node DN, scope, filter and attributes upon 
     *                            which the search operation is performed.
     * @return CacheValue object which contains the results of search.
     */
    protected CacheValue loadCacheValueInternal(CacheKey key) throws LDAPCacheLoadingException {       
        LDAPEntry[] results = null;
        
        LDAPCacheKey ldapKey = (LDAPCacheKey)key;        
        if (ldapKey.getContext() == USE_LDAP_SOAPPROCESSOR) {
            try {                    
                String filter = ldapKey.getFilter();
                results = search(ldapKey.getBaseDN(),ldapKey.getScope(),  filter ,null,false);
            }
            catch (DirectoryException de) { 
                throw (LDAPCacheLoadingException)
                new LDAPCacheLoadingException(de.getLDAPErrorMessage(),de.getResultCode()).initCause(de);
            }                    
        }    
        else if (ldapKey.getContext() == USE_LDAP_CONNECTION) {
            try {                
                LDAPSearchConstraints constraints = new LDAPSearchConstraints();
                // The maximum result count carried by the key limits the server-side search.
                constraints.setMaxResults(ldapKey.getMaxResults());
                results = getLDAPObjects(ldapKey.getBaseDN(),ldapKey.getScope(), ldapKey.getFilter(), null, false,constraints);
                // Null or empty results are stored as an empty array, so the cached value always
                // holds a non-null array.
                if (results == null || results.length == 0) {                     
                    results = new LDAPEntry[0];
                }    
            }
            catch (LDAPException ldap) {
                throw (LDAPCacheLoadingException)
                new LDAPCacheLoadingException(ldap.getLDAPErrorMessage(),ldap.getResultCode()).initCause(ldap);
            }                    
        }
        else if ((ldapKey.getContext() == USE_MULTI_CAST_SOCKET)  ){
            // Keys in multicast context are served only from the bootstrap table and never go to a
            // server. A missing key is reported as NO_SUCH_OBJECT.
            results  = (LDAPEntry[])bootStrapInfo.get(ldapKey);                    
            if (results == null) {
                throw new LDAPCacheLoadingException("Object not found in bootstrap info: '" +key+"'",LDAPException.NO_SUCH_OBJECT);
            }
        }        
        return new LDAPCacheValue(results);
    }
    
    
    protected void cleanCacheValueInternal(CacheKey key, CacheValue value)
    {
        // no-op, unless some special cleaning need to be done at this point   
    }


    /**
     * Returns the total no of items in the cache.
     * @return int Returns the total no of elements in the cache. 
     */
    public int size() {        
        // Narrowed to int. A size above Integer.MAX_VALUE would wrap around.
        return (int) getSize();            //(int)size  is ok, as we do not use that big caches
    }
    
    
    /**
       Overloaded function of Cache.getKeys() function to provide the caller with
       a snapshot of the cache. Synchronized it.
     */
    public synchronized Enumeration getKeys() { 
        // Synchronized on this cache, so the keys are taken while no other synchronized method of
        // this object runs.
        return super.getKeys();
    }
    
    /**
     * Gets the search results from the cache based on the specfied LDAPCacheKey 
     * If search results are not found in the cache, the search operation is performed
     * and the results are loaded in to the cache. Once done these results are retured to 
     * caller. 
     * @param key LDAPCacheKey that contains the root node DN, scope, filter and attributes upon 
     *                            which the search operation is performed.
     * @return LDAPEntry[] Returns the results of search as array of LDAPEnties
     * @throws DirectoryException
     */
    public  LDAPEntry[] getLDAPResults(LDAPCacheKey key) throws DirectoryException {        
        // This counts calls only. It is separate from the hit and miss counters read by
        // getNumHits.
        numHits++;        
        LDAPEntry[] result = null;
        LDAPCacheValue  value = null;
                    
        try {
            // get's results from cache.
            value = (LDAPCacheValue) get(key);
            result  = value.getLDAPResults();
        }
        catch (CacheLoadingException lodingException) {
            // LDAPCacheLoadingException is not of type DirectoryException, need to hanle seperatley 
            if (lodingException.getCause() instanceof DirectoryException) {
                throw (DirectoryException)lodingException.getCause();
            }
            else {
                if (lodingException instanceof LDAPCacheLoadingException){
                    LDAPCacheLoadingException ldapce = (LDAPCacheLoadingException)lodingException;
                    throw (DirectoryException)new DirectoryException(
                            ldapce.getLDAPErrorMessage(),ldapce.getLDAPResultCode()).initCause(ldapce);
                }
                throw (DirectoryException)new DirectoryException(lodingException.getMessage(),
                            LDAPException.OTHER).initCause(lodingException);
            }            
        }
        catch (RuntimeException runtime) {
            // Runtime failures from the cache are turned into a DirectoryException, so callers
            // only need to handle one exception type.
            throw (DirectoryException)new DirectoryException(runtime.toString(), LDAPException.OTHER).initCause(runtime);
        }
        finally {
            if (value != null) {
                releaseValue(value);
            }    
        }        
        return result;
    }
    
      
    /**
     * Removes the results stored in the cache for the specified LDAPCacheKey
     * @param key LDAPCacheKey that contains the root node DN, scope, filter and attributes upon 
     *                            which the search operation is performed.
     */
    public void discard(LDAPCacheKey key) {                
        invalidate(key);
    }
        
    
    protected void finalize() throws Throwable {        
        super.finalize();
        // The template is a native node handle, so it is deleted explicitly. A value of 0 means it
        // was never built.
        if(SearchLDAP_SoapRequestTemplate !=0 ) {
            Node.delete(SearchLDAP_SoapRequestTemplate,0);
        }
    }   
    
        
    /**
     * Gets the search results for the given DN, scope and filter. Connects to LDAPSoapProcessor
     * using Connector instance and returns the search results to Caller. 
     * @param dn the root node DN of the search
     * @param scope the search scope
     * @param filter the search filter
     * @return LDAPEntry[] Returns the search results as array of LDAPEntries.
     * @throws DirectoryException
     */
    LDAPEntry[] search(String dn, int scope, String filter, String[] attributes, boolean attrsOnly) throws DirectoryException {
        int        replyMessage = 0; 
        int        message = 0;
        LDAPEntry[]    results = null;
        Message reply = null;
        
        try {            
            
            // The connector is fetched before the template is built, because getNode reads the
            // connector's middleware address.
            Connector searchConnector = getConnector();
            
            // The request template is built once and reused. getNode returns 0 on an XML error, so
            // the next search tries to build it again.
            if(SearchLDAP_SoapRequestTemplate <= 0) {
                SearchLDAP_SoapRequestTemplate = getNode();            
            }
            
            // Each request works on a copy, so the shared template is never changed by per-request
            // values.
            message             = Node.duplicate(SearchLDAP_SoapRequestTemplate);
            
            // Sets the RootDN            
            int dnNode = Find.firstMatch(message,"?<dn>");                    
            // Values are written through the parent element by child name. A null dn or filter
            // leaves the template default in place: an empty dn or "objectclass=*".
            if(dn != null && dnNode != 0) {
                Node.setDataElement(Node.getParent(dnNode),"dn", dn);
            }
            
            // Sets the scope
            int scopeNode = Find.firstMatch(message,"?<scope>");
            if(scopeNode != 0) {
                Node.setDataElement(Node.getParent(scopeNode),"scope",new Integer(scope).toString());    
            }            
            
            // Sets the filter
            int filterNode = Find.firstMatch(message,"?<filter>");
            if(filter != null && filterNode != 0) {
                Node.setDataElement(Node.getParent(filterNode),"filter",filter);
            }
            
            //Set the  messageID
            int messageid =  Find.firstMatch(message,"?<msg-id>");
            // Each request gets a new GUID as its message id.
            String messageID = Native.createGuid();
            if(messageid != 0){
                Node.setDataElement(Node.getParent(messageid), "msg-id",messageID);    
            }            
            replyMessage = searchConnector.sendAndWait(message,timeout);
            
            // Failed Message Send : No reply message received
            if(replyMessage == 0) {
                throw new DirectoryException("Failed Message send to LDAP SOAP Processor", DirectoryException.LDAP_Conenctor_CommunicationFailure);    
            }
            else {                
                results = getLDAPResults(replyMessage);
            }            
        }        
        catch(DirectoryException le) {
            throw (DirectoryException)
                                    new DirectoryException(le.getMessage(), le.getResultCode()).initCause(le);
        }
        catch(TimeoutException tme) {            
            throw (DirectoryException)
                                    new DirectoryException(tme.getMessage(), DirectoryException.LDAP_Conenctor_Timeout).initCause(tme);
        }        
        catch(ExceptionGroup eg) {
            throw (DirectoryException)
                        new DirectoryException(eg.getMessage(), DirectoryException.LDAP_Conenctor_CommunicationFailure).initCause(eg);
            }
        catch(NullPointerException npe) {
            throw (DirectoryException)
                        new DirectoryException(npe.toString(), LDAPException.OTHER).initCause(npe);
        }
        finally {            
            // The request copy and the reply are deleted here on every path. The template itself
            // is only deleted in finalize.
            if (message != 0) {
                Node.delete(message, 0);    
            }
            if (replyMessage != 0) {
                Node.delete(replyMessage, 0);    
            }
        }
        return results;    
    }
    
    // Builds the SearchLDAP request template addressed to the LDAP SOAP processor
    private int getNode() throws DirectoryException {      
        try {
            // The connection point of the LDAP SOAP node is looked up through getLDAPResults, so
            // the lookup is cached. Its base DN comes from the bootstrap data.
            LDAPCacheKey key= new LDAPCacheKey(ldapSOAPNodeDN,LDAPConnection.SCOPE_SUB,"objectclass=busconnectionpoint",null,false,USE_MULTI_CAST_SOCKET, USE_LDAP_SOAPPROCESSOR);                        
            LDAPEntry[] cps = getLDAPResults(key);            
            // This assumes that at least one connection point was found. With an empty result,
            // cps[0] throws an ArrayIndexOutOfBoundsException.
            String uri = LDAPUtil.getStringValue(cps[0],"labeleduri","");
            
            int documentElement = document.load(    
                    ("<SOAP:Envelope" +
                    " xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<SOAP:Header>" +
                    "<header>" +
                    "<receiver><sent-to/></receiver>" +
                    "<sender><reply-to/>" +
                    "<user>" + systemUSER + "</user>" +
                    "<" +
                    "/sender>" +
                    "<msg-id>" +
                    "s34434" +
                    "</msg-id>" +
                    "</header>" +
                    "</SOAP:Header>" +
                    "<SOAP:Body>" +
                    "<SearchLDAP xmlns=\"http://schemas.cordys.com/1.0/ldap\">" +
                    "<dn></dn>" +
                    "<scope>0</scope>" +
                    "<filter>objectclass=*</filter>" +
                    "</SearchLDAP>" +
                    "</SOAP:Body>" +
                    "</SOAP:Envelope>").getBytes());                        
            // replying the dn of the sender node .    
            int sender = Find.first(documentElement,"sender");        
            // Replies are routed back to this process through the connector's middleware address.
            // This requires getConnector to have run first.
            Node.setDataElement(sender, "reply-to", connector.getMiddleware().getAddress());
                    
            int receiver = Find.first(documentElement,"receiver");                
            // The request is addressed to the labeleduri of the connection point.
            Node.setDataElement(receiver, "sent-to", uri);
            return documentElement;                
        }
        catch (XMLException xmlException) {
            return 0;    
        }
    }
    
    // Gets the search results from LDAP Server provided the reply message received from SOAP Processor 
    // is valid.  
    private LDAPEntry[] getLDAPResults(int replyMessage) throws DirectoryException {
        // The reply node handle is replaced by the first element of the SOAP body. Faults and
        // tuples are searched beneath that element.
        replyMessage = Node.getFirstElement(SOAPMessage.getBodyNode(replyMessage));        
        int soapfault = Find.firstMatch(replyMessage,"?<SOAP:Fault>");
        
        if (soapfault > 0) {
            raiseSOAPFault(soapfault);
        }
        // Only tuples that are direct children are converted. A reply without any tuples gives an
        // empty array, not null.
        int[] tuples = Find.match(replyMessage,"fChild<tuple>");
        if (tuples.length > 0) {
            return tupleToEntries(tuples);    
        }
        else {
            return new LDAPEntry[0];    
        }
    }      
    
    
    /**
     * Converts XML results to LDAPEntries 
     * @param tuples int[] Construct LDAPEntry array from the XML tuples generated by SOAP Processor
     * @return LDAPEntry[] returns the tuples as an array LDAPEntries. 
     */
    private LDAPEntry[] tupleToEntries(int[] tuples) {
        LDAPEntry[] results = new LDAPEntry[tuples.length];        
        results = new LDAPEntry[tuples.length];
        for (int i = 0; i < tuples.length; i++) {
            int oldTuple = Find.firstMatch(tuples[i], "<tuple><old><entry>");
            results[i] = new LDAPEntryWrapper(XMLToEntry.getEntry(oldTuple));
        }
        return results;
    }
    
    
    /**
     * Raises a DirectoryException if the SOAP Processor returned a SOAP fault.
     * The result code is chosen from the fault code.
     * @param soapfault int Soap Fault Node ID which contains details about SOAP error. 
     * @throws DirectoryException
     */
    private void raiseSOAPFault(int soapfault) throws DirectoryException {
        String text = Find.firstData(soapfault,"fChild<SOAP:faultstring>","Error");
        String faultcode = Find.firstData(soapfault,"fChild<SOAP:faultcode>","ErrorCode");
        // Both LDAP errors and access denial are reported to callers as NO_SUCH_OBJECT.
        if (faultcode.equals("Server.LDAPError")) {
            throw new DirectoryException(text, LDAPException.NO_SUCH_OBJECT);
        }
        else if (faultcode.equals("Client.AccessDenied")) {
            throw new DirectoryException(text, LDAPException.NO_SUCH_OBJECT);
        }
        else if(faultcode.equals("Server.CommunicationFailure")) {
            throw new DirectoryException(text,LDAPException.CONNECT_ERROR);
        }
        else if(faultcode.equals("Server.Timeout")) {
            throw new DirectoryException(text,DirectoryException.LDAP_Conenctor_Timeout);
        }
        else if(faultcode.equals("Server.Implementation")) {
            throw new DirectoryException(text,DirectoryException.Server_Implementation_Failure);
        }
        else {
            // Any fault code not listed above falls into this generic code.
            throw new DirectoryException(text,DirectoryException.LDAP_Conenctor_CommunicationFailure);
        }
    }
    
    private LDAPConnection getJLDAPConnection() {
        return jldapConnection;
    }
    
    
    private LDAPEntry[] getLDAPObjects(String root, int scope, String filter, String[] attributes, boolean returnValues,LDAPSearchConstraints constraints) throws LDAPException {
        Vector        temp = new Vector();
        LDAPSearchResults    results = null;
        LDAPEntry[]        entries = null;
        
        filter = normalizeFilter(filter);                
        // The root must parse as a DN. It is then passed to the server in its RFC string form.
        if (!DN.isDN(root)) {
            throw new DirectoryException("Invalid DN ",LDAPException.NO_SUCH_OBJECT);    
        }   
        root = DN.getDN(root).toRFCString();
        results = getJLDAPConnection().search(root, scope, filter, null, returnValues,constraints);
        // Failures on single results are skipped, so a partial result set is still returned and
        // cached.
        while (results.hasMore()) {
            try {
                Object object = results.next();
                if (object instanceof LDAPEntry) {
                    temp.addElement(new LDAPEntryWrapper((LDAPEntry) object));
                }
            }
            catch (LDAPException ldapException) {
                // Ignore errors on individual results
            }
        }
        entries = new LDAPEntry[temp.size()];
        if (temp.size() == 0) {
            return new LDAPEntry[0];        
        }
        temp.copyInto(entries);
        return entries;
    }
    
    
    private static String normalizeFilter(String string) {
        // A null or empty filter becomes a match-all filter.
        if ((string == null) || (string.equals(""))) {
            return "(objectclass=*)";
        }
        StringBuffer stringBuffer = new StringBuffer();
        boolean flag = false;
        if (string.indexOf('(') != -1) {
            for (int i = 0; i < string.length(); i++) {
                char character = string.charAt(i);
                // Compares general character categories, not the characters themselves. Any
                // opening-punctuation character turns inside-parentheses mode on, and any closing
                // one turns it off.
                if (Character.getType('(') == Character.getType(character)) {
                    flag = true;
                }
                if (Character.getType(')') == Character.getType(character)) {
                    flag = false;
                }
                // Whitespace is dropped only outside parentheses. "(cn=a b) (sn=c)" becomes "(cn=a
                // b)(sn=c)", and the space inside a value is kept.
                if ((Character.isWhitespace(character)) && (flag == false)) {
                    stringBuffer.append("");
                }
                else {
                    stringBuffer.append(character);    
                }
            }
            string = stringBuffer.toString();
        }
        // A bare filter is wrapped in parentheses, so "cn=x" becomes "(cn=x)". The string is
        // non-empty at this point, so charAt(0) is valid.
        if (string.charAt(0) != '(') {
            return '(' + string + ')';
        }
        else {
            return string;
        }
    }    
    
    
    /** Gets the connector used to send SOAP requests to the LDAP SOAP processor, opening it if needed  
     *  @exception DirectoryException on errors 
    */
    private Connector getConnector() throws DirectoryException {
        try {
            if(connector == null) {
                // A connector is opened only once per cache instance and then reused for all later
                // requests.
                Connector newConnector =  Connector.getInstance("SOAPLDAPConnector");
                if(!newConnector.isOpen()){
                    newConnector.open();
                }
                connector = newConnector;
            }
        }
        catch (ExceptionGroup eg) {
            throw new DirectoryException(eg.getMessage(), DirectoryException.LDAP_Conenctor_CommunicationFailure);
        }
        return connector;
    }
    
    /**
     * Number of cache hits on this cache.
     */
    public int getNumHits() {
        // Counters are optional. Until one is set, the count reads 0.
        return m_hitCounter == null ? 0 : m_hitCounter.getNumberOfOccurrencesSinceReset();
    }

    
    /**
     * Number of misses in this cache.
     */
    public int getNumMisses() {
        return m_missCounter == null ? 0 : m_missCounter.getNumberOfOccurrencesSinceReset();
    }

    
    /**
      Resets the cache through the base class.
     */
    public void reset() {
        super.reset();
    }


    /**
      Overloaded invalidate to check if key is contained as bootstrap. 
      Bootstrap entries are never invalidated.
     */
    public void invalidate (CacheKey key) {
        // Keys taken from the bootstrap data are never evicted by invalidate. The lookup relies on
        // the equals and hashCode of LDAPCacheKey, so a key with the same fields is protected too.
        if (!bootStrapInfo.containsKey(key)) {
            super.invalidate(key);
        }
    }

    
    /**
     * Maps the filter with LDAP Display Name. 
     * @param orgFilter the filter using internal attribute and class names
     * @return the filter using LDAP display names
     */
    private String mapFilter(String orgFilter) {
        // States of a small parser that walks the filter one character at a time. It goes from
        // name, to comparison operator, to value.
        final int EXPECTING_NAME        = 0;
        final int EXPECTING_FILTER_TYPE = 1;
        final int EXPECTING_RPAREN      = 2;

        SchemaDefinition sd = SchemaDefinition.getCurrent();
        int          state = EXPECTING_NAME;
        char[]       chars = orgFilter.toCharArray();
        StringBuffer nameBuf = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        boolean      expectingClass = false;
        
        for (int i = 0; i < chars.length; i++) {
            if (state == EXPECTING_NAME) {
                switch (chars[i]) {
                    case '&' :
                    case '|' :
                    case '!' :
                    // While a name is expected, operators and opening parentheses are copied
                    // unchanged. The first other character starts an attribute name.
                    case '(' : sb.append(chars[i]); break;

                    default  : 
                        nameBuf.append(chars[i]);
                        state = EXPECTING_FILTER_TYPE;
                }
            }
            else if (state == EXPECTING_FILTER_TYPE) {
                boolean includeNext = false;                
                switch (chars[i]) {
                    case '~' :
                    case '<' :
                    // Falls through into the '=' case on purpose. For '~', '<' and '>', the
                    // character after it is copied too, so ">=" stays whole: "age>=5" becomes the
                    // mapped name, then ">=", then "5".
                    case '>' : includeNext = true; 

                    case '=' : 
                        // The internal attribute name is replaced by its LDAP display name. A name
                        // that the schema does not know fails here.
                        sb.append(sd.getAttrByInternalName(nameBuf.toString()).getLDAPDisplayName());
                        // Records whether this comparison is on objectclass, so that its value is
                        // mapped as a class name when ')' or the end of the filter is reached.
                        expectingClass = nameBuf.toString().equalsIgnoreCase("objectclass");
                        nameBuf.setLength(0);
                        sb.append(chars[i]);
                        if (includeNext) {
                            sb.append(chars[++i]);
                        }
                        state = EXPECTING_RPAREN;
                        break;

                    default : nameBuf.append(chars[i]);
                }
            }
            else {
                switch (chars[i]) {
                    case ')' : 
                        // Objectclass values are mapped through the class schema, except the
                        // wildcard "*", which is kept as it is. Values of every other attribute
                        // are copied unchanged.
                        if (expectingClass && !nameBuf.toString().equals("*")) {
                            sb.append(sd.getClassByInternalName(nameBuf.toString()).getLDAPDisplayName());
                        }
                        else {
                            sb.append(nameBuf);
                        }
                        nameBuf.setLength(0);
                        sb.append(chars[i]); break;

                    // A '(' after a value starts a new nested item, so the parser expects a name
                    // again.
                    case '(' :
                        sb.append(chars[i]);
                        state = EXPECTING_NAME;
                        break;

                    default  : 
                        nameBuf.append(chars[i]);
                }
            }
        }

        // Flushes a value that was not closed by ')', for example in a filter written without
        // parentheses.
        if (expectingClass && !nameBuf.toString().equals("*")) {
            sb.append(sd.getClassByInternalName(nameBuf.toString()).getLDAPDisplayName());
        }
        else {
            sb.append(nameBuf);
        }

        return sb.toString();
    }

}
