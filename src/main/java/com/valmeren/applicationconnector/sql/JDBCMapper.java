package com.valmeren.applicationconnector.sql;

import com.valmeren.problemregistry.ProblemHandlingException;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;

/**
 * This class represents a JDBC integration. It inherits all the functionality from the SQLMapper class except for the
 * JDBC driver name and the protocol that is being used by the driver.
 * 
 */
public class JDBCMapper extends SQLMapper {
	/**
	 * Installed as the mapper's logger only after the problem monitor has started.
	 */
	static CordysLogger jdbcLogger = CordysLogger
	.getCordysLogger("Cordys.Integrator.ApplicationConnector.JDBCService");
    /**
     * Opens the mapper and starts monitoring database connection problems.
     * 
     * @param p
     *          The instance of the processor which called for the opening of the mapper.
     */
    public void open(Processor p) {
        // The base open runs first, because the monitor needs the processor and connection pool it
        // sets up.
        super.open(p);
        try {
            problemMonitor = new DBProblemMonitor(getProcessor().getProblemOwner(),
                     "Cordys.Integrator.ApplicationConnector.JDBCService"
                    ,getConnectionPool());
            problemMonitor.startMonitoring();
            // If creating or starting the monitor throws, this line is skipped and the mapper
            // keeps its earlier logger. The error is logged and open still returns normally.
            super.setLogger(jdbcLogger);            
        } catch (ProblemHandlingException phe) {            
            if (jdbcLogger.isErrorEnabled())
            	jdbcLogger.error(" Could not create the DBProblemMonitorThread",phe);
        }
    }

    /**
     * Returns the protocol that is being used for the connectivity. This string is used to monitor the application
     * connector.
     * 
     * @return The protocol that is being used for the connection.
     */
    protected String getManagementName() {
        return "JDBC application connector";
    }

    /**
     * Returns a longer description for the protocol that is being used for the connectivity. This string is used to
     * monitor the application connector.
     * 
     * @return a longer description of the protocol that is being used for the connection.
     */
    protected String getManagementDescription() {
        return "Database connector through the JDBC protocol";
    }

    /**
     * Returns a new connection pool for this specific SQL driver.
     * 
     * @return a new connection pool for this specific SQL driver.
     */
    protected DBConnectionPool createConnectionPool() {
        // The last argument, 2, is passed on to the connection pool as given.
        return new DBConnectionPool(getManagedComponent(), "Connection pool", "Database connection pool", 2);
    }
}
