package com.valmeren.applicationconnector.sql;

import com.valmeren.security.ac.Registration;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;

/**
 * This class provides methods that support database access. This is an abstract
 * class and can't be instantiated. Used by several classes.
 */
public abstract class SQLMapper extends ApplicationConnector
{

    /**
    * Name of the DLL dor the XQY-actions.
    */
    public static final String XQY_DLL = "com.valmeren.xmlmapper.sql.dll";

    /**
    * Boolean that indicates whether the DLL for the XQY-actions is loaded.
    */
    static boolean initialized = false;

    /**
     * Registration of the processor this connector runs in.
     */
    private Registration registration;

    /**
     * Pool of connections.
     */
    private DBConnectionPool connectionsPool;

    /**
     * Indicator to denote whether the SQL connector is ready.
     */
    private volatile boolean isReady = false;

    /**
     * Driver of the Connector.
     */
    private String driver;

    /**
     * Runs once per class load.
     */
    static
    {
        if (!initialized)
        {
            initialized = true;
        }
    }
    
    /**
     * Gives access to the underlying DBConnectionPool
     * @return DBConnectionPool
     */
    protected DBConnectionPool getConnectionPool() {
		return connectionsPool;
	}

    /**
     * Get a read connection.
     * @return Technical read connection.
     */
    DBConnection getReadConnection() {
        // This fails with a NullPointerException if open() has not yet created the pool.
        return connectionsPool.getReadConnection();
    }

    /**
     * Return a read connection to the pool. This should be done at all times.
     * @param p technical read connection.
     */
    void putReadConnection(DBConnection p) {
        // The cast assumes every connection handed out by the pool is a WCPDBConnection. A
        // WCPDBConnectionException on return is swallowed so that callers can always return
        // connections in a finally block without masking the real error.
        try {
            connectionsPool.putReadConnection((WCPDBConnection) p);
        } catch (WCPDBConnectionException ignore) {

        }
    }

    /**
     * Get a write connection.
     * @return Technical write connection.
     */
    DBConnection getWriteConnection() {
        return connectionsPool.getWriteConnection();
    }

    /**
     * Return a write connection to the pool. This should be done at all times.
     * @param p technical write connection.
     */
    void putWriteConnection(DBConnection p) {
        try {
            // Like putReadConnection, this swallows any WCPDBConnectionException so that returning
            // a connection never throws from the caller's cleanup.
            connectionsPool.putWriteConnection((WCPDBConnection) p);
        } catch (WCPDBConnectionException ignore) {

        }
    }

    /**
     * The method returns the name of the managed component of the SQL
     * connector.
     * @return The name of the SQL managed component.
     */
    protected String getManagedComponentType()
    {
        return "SQLAppConnector";
    }

    /**
     * The createTransaction() method must be implemented by anyone who extends
     * the ApplicationConnector class. The method creates a database
     * transaction.
     * @param transaction The SOAPTransaction for which the ApplicationTransaction
     * must be created.
     * @return Returns the new ApplicationTransaction.
     */
    public ApplicationTransaction createTransaction(SOAPTransaction transaction)
    {
        return new DBTransaction(this, transaction);
    }

    /**
     * The open method is called before the service is taken in production. The
     * connection pool is created here.
     * @param processor The ApplicationConnector processor.
     */
    public void open(Processor processor) 
    {
        this.registration = processor.getRegistration();
        // isReady is cleared before pool creation and set only after it succeeds. If
        // createConnectionPool throws, the connector stays not ready.
        this.isReady = false;
    	// Subclasses can override createConnectionPool to supply another pool. The pool is built
    	// from the connector configuration.
    	connectionsPool = createConnectionPool();
        this.isReady = true;
    }

    /**
     * This function returns whether this SQL connector is ready (i.e. all pools
     * are created).
     * @return <code>true</code> iff the SQL connector is set up for use.
     */
    boolean isReady()
    {
        return this.isReady;
    }

    /**
     * This function returns the driver of the SQL connector.
     * @return The SQL connector's driver.
     */
    String getDriver()
    {
        // This reads the driver from the pool rather than from the driver field, so it needs
        // open() to have run first.
        return connectionsPool.getDriver();
    }

    /**
     * Method to set the logger to be used.
     * 
     * @param logger A CordysLogger instance to be used.
     */
    protected void setLogger(CordysLogger logger)
	{
		// A null logger is ignored and the current logger is kept.
		if (logger != null)
		{
			// Before open() there is no pool yet, so only the field is updated. A pool created
			// later gets no logger through this method.
			if (connectionsPool != null)
			{
				connectionsPool.setLogger(logger);
			}

			m_logger = logger;
		}
	}
    
    /**
     * The Logger that is used.
     */
    protected CordysLogger m_logger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.OLEDBService");

    /**
     * Gets the CordysLogger instance in use.
     * @return The CordysLogger instance that is currently in use.
     */
    CordysLogger getLogger()
    {
    	return m_logger;
    }
    
    // monitors connection issues and is in charge of all alerting
    /**
     * The DBProblemMonitor is responsible for all DB connection alerts.
     */
    protected DBProblemMonitor problemMonitor = null;

    /**
     * Allows access to this monitor.
     * @return the DBProblemMonitor to be used
     */
    public DBProblemMonitor getProblemMonitor() 
    {
		return problemMonitor;
	}
    
    /**
     * Checks whether there is a connection problem.
     * @return a Boolean: true if there is a problem, false otherwise.
     */
    public boolean isConnectionLost()
    {
        // This throws a NullPointerException when called before open().
        return this.connectionsPool.isConnectionLost();
    }
    
    /**
     * Creates the connection pool to be used through by the SQL connector instance.
     * @return the DBConnectionPool instance created.
     */
    protected DBConnectionPool createConnectionPool() 
    {
    	return new DBConnectionPool(getConfiguration());
	}
}
