package com.valmeren.applicationconnector.sql;

import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * This class specifies the connection to the database. The connection can be
 * opened and closed here.
 */
public class WCPDBConnection extends DBConnection
{

    /**
     * Connection failed status and error.
     */
    public static int WCP_E_CONNECTION_FAILED = -1;
    
    /**
     * Denial of access status and error.
     */
    public static int WCP_E_ACCESS_DENIED = -2;
    
    /**
     * Changed tuple status and error.
     */
    public static int WCP_E_TUPLE_CHANGED = -3;
    
    /**
     * Unrecognized error status and error.
     */
    public static int WCP_E_UNKNOWN_ERROR = -100;
    
    /**
     * Retrieval time of the connection.
     */
    private long m_retrievalTime;
    
    /**
     * Main constructor for the connection.
     * @param dso organization information DSO.
     */
    public WCPDBConnection(int dso)
    {
        // The driver name comes from the "driver" attribute of the DSO node and falls back to an
        // empty string when the attribute is missing.
        super(Node.getAttribute(dso, "driver", ""), dso);
    }

    WCPDBConnection(String driverName, int queryCacheSize, int queryCacheRefreshInterval, int cursorCacheSize, int cursorCacheRefreshInterval, int nativeDsoNode,
            int nativeAuditInfoNode)
    {
        super(driverName, queryCacheSize, queryCacheRefreshInterval, cursorCacheSize, cursorCacheRefreshInterval, nativeDsoNode, nativeAuditInfoNode);
    }
    
    //##########################################################################
    // Overrides on DBConnection
    //##########################################################################

    public int query(int queryNode, AccessControlObject accessControlObject)
    {
        return super.query(queryNode, accessControlObject);
    }
    

    public int update(int update, AccessControlObject accessControlObject)
    {
        return super.update(update, accessControlObject);
    }
    
    
    public int getMetaData(int metadata, AccessControlObject accessControlObject)
    {
        return super.getMetaData(metadata, accessControlObject);
    }
    
    
    public int validateCommand(int validate)
    {
        return super.validateCommand(validate);
    }

    public int executeDDL(int metadata)
    {
        // A negative result means the DDL failed, so the current transaction is aborted. Otherwise
        // it is committed, and the commit result replaces the DDL result.
        int ret = super.DDLCommand(metadata);
        if (ret < 0)
        {
            super.abortCurrentTransaction();
        } else
        {
            ret = super.commitCurrentTransaction();
        }
        return ret;
    }

    public int commitCurrentTransaction()
    {
        return super.commitCurrentTransaction();
    }
    
    
    public int abortCurrentTransaction()
    {
        return super.abortCurrentTransaction();
    }


    public int createAuditTable(int node)
    {
        return super.createAuditTable(node);
    }


    public int purgeAuditTable(int node)
    {
        return super.purgeAuditTable(node);
    }

    public void setNullPrecedence(boolean priority)
    {
        super.setNullPrecedence(priority);
    }


	public boolean getNullPrecedence()
    {
        return super.getNullPrecedence();
    }
	
	
	/**
     * Every method called on the database returns an integer.
     * If this integer is positive, everything went right.
     * If this integer is negative, the errorcode is returned.
     * @return Error code.
     */
    public int getErrorCode()
    {
        // The error element is looked up under the parent of the current node, not under the
        // current node itself.
        int parent = Node.getParent(this.getCurrentNode());
        int error = Find.firstMatch(parent, "?<error>");
        if (error != 0)
        {
            String errorCode = Node.getAttribute(error, "ERROR");
            // The current node is reset once an error has been read, so a second call returns 0
            // until a new current node is set.
            this.setCurrentNode(0);

            // Error strings map to the negative WCP_E_* codes. Any string that is not recognised
            // becomes WCP_E_UNKNOWN_ERROR (-100).
            if ("WCP_E_CONNECTION_FAILED".equals(errorCode)) 
            {
                return WCP_E_CONNECTION_FAILED;
            } else if ("WCP_E_TUPLE_CHANGED".equals(errorCode))
            {
                return WCP_E_TUPLE_CHANGED;
            } else if ("WCP_E_ACCESS_DENIED".equals(errorCode))
            {
                return WCP_E_ACCESS_DENIED;
            } else
            {
                return WCP_E_UNKNOWN_ERROR;
            }
        } 
        // Returns 0 when no error element is found.
        return 0;
    }


	public String getConditionString(int node)
    {
        return super.getConditionString(node);
    }


    //##########################################################################
    //
    // Added for the sake of pooling
    //
    //##########################################################################
    

    /**
     * Used by the connection pool helper to see how long this connection should live.
     * @return Time the connection was retrieved from the pool on.
     */
    long getRetrievalTime()
    {
        // This is the time the connection was last handed out from the pool. The pool helper uses
        // it to judge the connection's lifetime.
        return this.m_retrievalTime;
    }

    /**
     * Used by the connection pool to set the retrieval time of the connection.
     * @param connectionRetrievalTime Time the connection was retrieved from the pool on.
     */
    void setRetrievalTime(long connectionRetrievalTime)
    {
        this.m_retrievalTime = connectionRetrievalTime;
    }
}
