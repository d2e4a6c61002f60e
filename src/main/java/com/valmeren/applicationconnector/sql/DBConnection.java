/*
 * Wraps one query-engine instance, addressed by a long handle, and runs XML-node requests against
 * it for reads, writes, metadata, validation, DDL and audit tables. A connection is configured
 * either from a DSO XML node, whose cache settings and neighbouring audit info are read out, or
 * from explicit values kept for later reuse. Both paths end in the six-argument initialize, which
 * sets the driver before the data source opens the first connection. Each request records its node
 * as the current node and, on a negative result, looks for a connection-failed error. If one is
 * found, it rebuilds the engine through initializeAll, strips the error elements and retries
 * exactly once.
 */
package com.valmeren.applicationconnector.sql;

import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class DBConnection 
{
	/**
	 * Key into QueryEngine's handle lookup; reConnectToDB swaps it for a fresh handle, and every
	 * engine call passes this field rather than a saved copy.
	 */
	private long    nativeHandle;
	/**
	 * Kept locally so getDriver still answers after the transaction is closed; initializeAll
	 * applies it again to the rebuilt engine on reconnect.
	 */
	private String  driver;
 	
	/**
	 * Fallbacks passed to the DSO lookups in initialize(int); the size constant serves both the
	 * query and the cursor cache, and the interval constant serves both refresh intervals.
	 */
	private static final int DEFAULT_CACHE_SIZE                    = 1000;
	private static final int DEFAULT_CACHE_REFRESH_INTERVAL        = 3600;
	private static final int DEFAULT_NUMBER_OF_UPDATE_CONNECTIONS  = 5;

	// DSO node used to initialize the connection
	private volatile int dsoNode = 0;      

	//If the connection is used for read
	private int m_queryCacheSize;    
	/**
	 * These cache values and the two native nodes below are saved only by the explicit-values
	 * constructor, so that initializeAll can rebuild the engine from them when dsoNode is 0.
	 */
	private int m_queryCacheRefreshInterval;

	//If the connection is used for write
	private int m_cursorCacheSize;  
	private int m_cursorCacheRefreshInterval;

	// Native DSO Node used for Native Connector
	private int m_nativeDsoNode;

	// Native AUDITINFO node
	private int m_nativeAuditInfoNode; 

	/**
	 * Node of the most recent request; every request method overwrites it before calling the
	 * engine, and callers can read or reset it through the accessors.
	 */
	private int currentNode = 0;
	
	/**
	 * Shared by all connections; a reconnect attempt logs a warning, success logs at debug level
	 * and failure at error level.
	 */
	static CordysLogger sqlLogger = 
		CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.OLEDBService"); 
	
	/**
	 * Builds from a DSO node, which is stored so reconnects re-read it; a zero node makes
	 * initialize throw IllegalStateException after the engine handle has already been created.
	 */
	DBConnection(String driverName, int dso)
	{
		//Save the dso node
		dsoNode = dso;
		
		//Instantiate the native object
		nativeHandle = create(); 
	
		//Keep a startup copy of the driver name (we do not want to ask the connector every time as 
		//the transaction may already be closed)
		driver = driverName;
		
		// Initialize the cache size from the DSO
		initialize(dso);
	}
	
	/**
	 * Builds from explicit settings; dsoNode stays 0, so initializeAll takes the saved-values
	 * branch on reconnect.
	 */
	DBConnection(String driverName,
		     int queryCacheSize,
		     int queryCacheRefreshInterval,
		     int cursorCacheSize,
		     int cursorCacheRefreshInterval,
		     int nativeDsoNode,
		     int nativeAuditInfoNode)
	{
		//Save the dso node
		dsoNode = 0;    
		
		//Instantiate the native object
		nativeHandle = create(); 

		//Keep a startup copy of the driver name (we do not want to ask the connector every time as 
		//the transaction may already be closed)
		driver = driverName;
		
		//Save the initialization data
		m_queryCacheSize               = queryCacheSize; 
		m_queryCacheRefreshInterval    = queryCacheRefreshInterval;
		m_cursorCacheSize              = cursorCacheSize;
    	m_cursorCacheRefreshInterval   = cursorCacheRefreshInterval;
		m_nativeDsoNode                = nativeDsoNode;
		m_nativeAuditInfoNode          = nativeAuditInfoNode; 

		//Initialize the connector
		initialize(queryCacheSize,
			   queryCacheRefreshInterval,
			   cursorCacheSize,
			   cursorCacheRefreshInterval,
			   nativeDsoNode,
			   nativeAuditInfoNode);
	}

    /**
     * Releases the current engine handle when the object is collected; a handle replaced during
     * reconnect was already deleted in reConnectToDB.
     */
    protected void finalize()
    {
		delete(nativeHandle);
    }

    //-----------------------------------------------------------------------------
    // initializeAll
    //-----------------------------------------------------------------------------
    private void initializeAll ()
    {
		// Create and initialize the native connection
		nativeHandle = create();
		// A nonzero dsoNode means the DSO is read again, otherwise the saved constructor values
		// are used; the previous handle is not deleted here, reConnectToDB does that after this
		// returns.
		if (dsoNode != 0)
		{
			initialize(dsoNode);
		}
		else
		{
			initialize(m_queryCacheSize,
				   m_queryCacheRefreshInterval,
				   m_cursorCacheSize,
				   m_cursorCacheRefreshInterval,
				   m_nativeDsoNode, 
				   m_nativeAuditInfoNode);
		}
    }
    
	private void initialize(int dso) {

		// A zero node means no configuration was passed, so there is nothing to read settings
		// from.
		if (dso == 0)  {
			throw new IllegalStateException ( "Missing configuration information" );
		}

		// Each setting is looked up by its path under the DSO, passing the matching constant as
		// the fallback; the audit info is then searched from the DSO's parent, and a result of 0
		// means the engine gets none.
		int queryCacheSize               = DBConnectionPool.getSettingFromDsoXml(dso, "<dso><query-cache><size>"             , DEFAULT_CACHE_SIZE);
		int queryCacheRefreshInterval    = DBConnectionPool.getSettingFromDsoXml(dso, "<dso><query-cache><refresh-interval>" , DEFAULT_CACHE_REFRESH_INTERVAL);
		int cursorCacheSize              = DBConnectionPool.getSettingFromDsoXml(dso, "<dso><cursor-cache><size>"            , DEFAULT_CACHE_SIZE);
		int cursorCacheRefreshInterval   = DBConnectionPool.getSettingFromDsoXml(dso, "<dso><cursor-cache><refresh-interval>", DEFAULT_CACHE_REFRESH_INTERVAL);

		// Make sure the userId attribute is present (empty when missing)
		Node.setAttribute(dso, "userId", Node.getAttribute(dso, "userId",""));

		// Pass the AUDITINFO node found next to the DSO
		initialize(queryCacheSize, queryCacheRefreshInterval, cursorCacheSize, cursorCacheRefreshInterval,dso,Find.firstMatch(Node.getParent(dso), "?<auditinfo>"));
	}

    //-----------------------------------------------------------------------------
    // initialize.
    // 
    // Initialize the native connection data
    //-----------------------------------------------------------------------------
	private void initialize(int queryCacheSize,
				int queryCacheRefreshInterval,
				int cursorCacheSize,
				int cursorCacheRefreshInterval,
				int nativeDsoNode,
				int nativeAuditInfoNode)
	{
		//Set the cache size for read connections
		setQueryCacheSize(nativeHandle, queryCacheSize);
	
		//Set the cache refresh interval for read connections
		setQueryCacheRefreshInterval(nativeHandle, queryCacheRefreshInterval);
	
		//Set the cache size for write connections
		setCursorCacheSize(nativeHandle, cursorCacheSize);
	
		//Set the cache refresh interval for write connections
		setCursorCacheRefreshInterval(nativeHandle, cursorCacheRefreshInterval);

		//Set the driver - any later changes will be ignored by the connector as we initialize the cache now
		setDriverName(nativeHandle, driver);
	
		//Set the dso (this will open the first connection)
		int res = setDataSource(nativeHandle, nativeDsoNode);
		// setDataSource is the step that opens the first connection, so it runs after all cache
		// and driver settings; a negative code aborts with the serialized DSO XML and the code in
		// the message, so a result of -1 ends the message with (-1).
		if (res < 0)
		{
			String internalError = new String(Node.write(nativeDsoNode, nativeDsoNode, 1));
			throw new IllegalStateException("Failed to create dso:\n" + internalError + "(" + res + ")");
		}

		//Set other module conncetion data
		if (nativeAuditInfoNode != 0)
		{
			// Audit info is optional; a zero node leaves the engine without it.
			setAuditInfo(nativeHandle, nativeAuditInfoNode);            
		}
	}

	//These will be used in the transaction for the actual connections
	int query(int node, AccessControlObject accessControlObject)
	{
        	// Runs the query once; on a negative result the failure check gets the document root,
        	// so error elements anywhere in the response tree are found and removed before the
        	// single retry. If the check fails, the first negative code is returned unchanged.
        	currentNode = node;
		int ret = 0;
		long accessControlHandle = 0;
		
		accessControlHandle = accessControlObject==null?0:accessControlObject.getHandle();

		ret = query(nativeHandle, node, accessControlHandle);
		if (ret < 0 && handleConnectionFailure(Node.getRoot(node),false))
		{
			ret = query(nativeHandle, node, accessControlHandle);
		}		
		return ret;
	}
    
	/**
	 * Write counterpart of query: the failure check gets the node itself rather than its root and
	 * passes true, so the open transaction is aborted before the engine is rebuilt.
	 */
	int update(int node, AccessControlObject accessControlObject)
	{
		int ret = 0;
		long accessControlHandle = 0;
        
		currentNode = node;
        
		accessControlHandle = accessControlObject==null?0:accessControlObject.getHandle();

		ret = update(nativeHandle, node, accessControlHandle);
		if (ret < 0 && handleConnectionFailure(node,true))
		{
			ret = update(nativeHandle, node, accessControlHandle);
		}
        return ret;
	}
    
	/**
	 * Metadata reads retry like query, but the failure check searches only below the given node.
	 */
	int getMetaData(int node, AccessControlObject accessControlObject)
	{
		int ret = 0;
		long accessControlHandle = 0;
        
        	currentNode = node;
		
        	accessControlHandle = accessControlObject==null?0:accessControlObject.getHandle();

		ret = getMetaData(nativeHandle, node, accessControlHandle);
        	if (ret < 0 && handleConnectionFailure(node,false))
		{
		     	ret = getMetaData(nativeHandle, node, accessControlHandle);
		}
        return ret;
	}
	
	/**
	 * Validation follows the query pattern, checking from the document root and reconnecting as a
	 * read connection.
	 */
	int validateCommand(int node)
	{
		int ret = 0;

		currentNode = node;

		ret = validate(nativeHandle, node);
		if (ret < 0 && handleConnectionFailure(Node.getRoot(node),false))
		{
		    ret = validate(nativeHandle, node);
		}
		return ret;
	}

    /**
     * Commit and abort act on whatever handle is current; they have no failure check or retry.
     */
    int commitCurrentTransaction()    {    return commit(nativeHandle);    }

    int abortCurrentTransaction()    {    return abort(nativeHandle);        }

    //This may be called even on closed connections
    String getDriver()        {    return this.driver;        }

    //----------------------------------------------------------
    //Methods that do not enter cache
    //----------------------------------------------------------
    //This is a write method
    int DDLCommand(int node)
    {
    	// DDL counts as a write: a connection failure aborts the open transaction before the
    	// reconnect, and then the command is sent once more.
    	int ret = 0;
    	
        currentNode = node;
    	
        ret = DDL(nativeHandle,node);
        if (ret < 0 && handleConnectionFailure(Node.getRoot(node),true))
		{
		    ret = DDL(nativeHandle,node);
		}
		return ret;
    }

    //This is a write method
    int createAuditTable (int node)
    {
    	// Same write-style recovery as DDLCommand, used for creating the audit table.
    	int ret = 0;
    	
        currentNode = node;
    	
        ret = createAuditTable(nativeHandle,node);
        if (ret < 0 && handleConnectionFailure(Node.getRoot(node),true))
		{
		    ret = createAuditTable(nativeHandle,node);
		}
		return ret;        
    }

    //This is a write method
    int purgeAuditTable (int node)
    {
    	// Same write-style recovery as DDLCommand, used for purging the audit table.
    	int ret = 0;
    	
        currentNode = node;
    	
        ret = purgeAuditTable(nativeHandle,node);
        if (ret < 0 && handleConnectionFailure(Node.getRoot(node),true))
		{
		    ret = purgeAuditTable(nativeHandle,node);
		}
		return ret;
    }

    int getCurrentNode()            {    return currentNode;                }
    void setCurrentNode(int node)    {    this.currentNode = node;        }

    String getConditionString(int node)    {    return getConditionString(nativeHandle, node);        }
    
    /**
     * The engine keeps precedence as an int: true is sent as 1, and on reading back any positive
     * value counts as true.
     */
    void setNullPrecedence(boolean priority)    
    {     
    	setNullPrecedence(nativeHandle, (priority ? 1 : 0)); 
    }
    boolean getNullPrecedence()    
    {    
    	return (getNullPrecedence(nativeHandle) > 0 ? true : false);  
    }

    /**
     * These runtime changes go straight to the engine and are not stored in the m_ fields, so a
     * reconnect restores the construction-time or DSO values.
     */
    void setQueryCacheSize(int size)                { setQueryCacheSize(nativeHandle, size);            }
    void setQueryCacheRefreshInterval(int interval) { setQueryCacheRefreshInterval(nativeHandle, interval);        }
    void setCursorCacheSize(int size)               { setCursorCacheSize(nativeHandle, size);            }
    void setCursorCacheRefreshInterval(int interval){ setCursorCacheRefreshInterval(nativeHandle, interval);        }    
    
    //-------------------------------------------------------------------------
    //handleConnectionFailure
    //-------------------------------------------------------------------------
    private boolean handleConnectionFailure(int node, boolean writeConnection)
    {
        // Returns true only when all three hold: the response carries a connection-failed error,
        // the engine was rebuilt with code 0, and the error elements were removed. Only then does
        // the caller retry; every other outcome returns false.
        if (isConnectionFailure(node))
        {
            int ret = reConnectToDB(writeConnection);
            if ( ret == 0 && removeErrorNodes(node))
            {
                return true;
            }
        }
        return false;
    }
    
    //-------------------------------------------------------------------------
    //isConnectionFailure
    //-------------------------------------------------------------------------
    private boolean isConnectionFailure(int node)
    {
        // Only an error element whose ERROR attribute names a failed connection counts; any other
        // error goes back to the caller without a reconnect.
        int error = Find.firstMatch(node, "?<error ERROR=\"WCP_E_CONNECTION_FAILED\">");
        if (error != 0)
        {
            return true;
        }
        return false;
    }
    
    //-------------------------------------------------------------------------
    //reConnectToDB
    //-------------------------------------------------------------------------
    private int reConnectToDB(boolean writeConnection)
    {
       // Order matters here: initializeAll overwrites nativeHandle with a new handle, and only
       // after it succeeds is the previous one deleted, so on failure the catch block can put the
       // previous handle back.
       long originalHandle = nativeHandle;
       int ret = -1;     
       try
       {
           if (writeConnection)
           {
	           // A write connection may hold an open transaction on the failed handle, so it is
	           // aborted before that handle is replaced.
	           abort(nativeHandle);           
           }
           if (sqlLogger.isWarningEnabled())
           {
               sqlLogger.warn("XQY - Connection failed, trying to restart the application connector");
           }
           originalHandle = nativeHandle;
           initializeAll();
           delete(originalHandle);
           
           if (sqlLogger.isDebugEnabled())
           {
		       sqlLogger.debug("XQY - Connector restarted successfully");
           }          
           ret = 0;
       }       
       catch (Exception e)
       {
          // Clears error elements under the DSO node, restores the previous handle and reports -1,
          // which makes handleConnectionFailure return false.
          removeErrorNodes(dsoNode);
          nativeHandle = originalHandle;
          if(sqlLogger.isErrorEnabled())
          {
             sqlLogger.error("XQY - Failed to restart the application connector");
          }
          ret = -1;
       }
       return ret;
    }
    
    //-------------------------------------------------------------------------
    //removeErrorNodes
    //-------------------------------------------------------------------------
    private boolean removeErrorNodes(int node)
    {
        // Deletes every error element under the node and returns false only if the search or a
        // delete throws, which makes handleConnectionFailure give up the retry.
        try
        {
            int[] errorNodes = Find.match(node, "?<error>");
            int numNodes = errorNodes.length;
            for ( int count = 0; count < numNodes; count++)
		    {
                Node.delete(errorNodes[count]);
            }
            return true;
        }
        catch (Exception excep){
            excep.getMessage();
            return false;
        }				
    }
 
    //-------------------------------------------------------------------------
    // External method prototypes
    //-------------------------------------------------------------------------
    private static long create()                                     { return QueryEngine.create(); }

    /**
     * Every static wrapper below resolves the handle to its engine through QueryEngine.get on each
     * call; create supplies a new handle and delete is called once that handle is no longer in
     * use.
     */
    private static int delete(long handle)                           { return QueryEngine.delete(handle); }

    private static void setQueryCacheSize(long handle, int size)     { QueryEngine.get(handle).setQueryCacheSize(size); }
    // The cursor cache and the refresh intervals have no effect on the JDBC statements
    private static void setCursorCacheSize(long handle, int size)    { QueryEngine.get(handle); }
    private static void setQueryCacheRefreshInterval(long handle, int size)  { QueryEngine.get(handle); }
    private static void setCursorCacheRefreshInterval(long handle, int size) { QueryEngine.get(handle); }

    private static void setDriverName(long handle, String driverName) { QueryEngine.get(handle).setDriverName(driverName); }

    private static int setDataSource(long handle, int xmlData)       { return QueryEngine.get(handle).setDataSource(xmlData); }

    private static int query(long handle, int xmlData, long accessControlHandle)  { return QueryEngine.get(handle).query(xmlData); }

    private static int update(long handle, int xmlData, long accessControlHandle) { return QueryEngine.get(handle).update(xmlData); }

    private static int validate(long handle, int xmlData)            { return QueryEngine.get(handle).validate(xmlData); }
	
    private static int commit(long handle)                           { return QueryEngine.get(handle).commit(); }
    private static int abort(long handle)                            { return QueryEngine.get(handle).abort(); }

    private static int getMetaData(long handle, int xmlData, long accessControlHandle) { return QueryEngine.get(handle).getMetaData(xmlData); }

    private static int DDL(long handle, int xmlData)                 { return QueryEngine.get(handle).DDL(xmlData); }

    private static int createAuditTable(long handle, int xmlData)    { return QueryEngine.get(handle).createAuditTable(xmlData); }

    private static void setAuditInfo(long handle, int xmlData)       { QueryEngine.get(handle).setAuditInfo(xmlData); }

    private static int purgeAuditTable(long handle, int xmlData)     { return QueryEngine.get(handle).purgeAuditTable(xmlData); }

    private static String getConditionString(long handle, int xmlData) { return QueryEngine.get(handle).getConditionString(xmlData); }
    private static void   setNullPrecedence(long handle,int priority)  { QueryEngine.get(handle).setNullPrecedence(priority); }
    private static int    getNullPrecedence(long handle)               { return QueryEngine.get(handle).getNullPrecedence(); }

}
