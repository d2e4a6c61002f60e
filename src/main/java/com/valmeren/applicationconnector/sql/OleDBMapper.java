package com.valmeren.applicationconnector.sql;

import com.valmeren.problemregistry.ProblemHandlingException;
import com.valmeren.soap.Processor;
import com.valmeren.util.logger.CordysLogger;

/**
 * This class represents a OLEDB integration. It inherits all the functionality from the SQLMapper class except for the
 * OLEDB driver name and the protocol that is being used by the driver.
 * 
 */
public class OleDBMapper extends SQLMapper {
	/**
	 * Installed as the mapper's logger only after the problem monitor has started.
	 */
	static CordysLogger oledbLogger = CordysLogger
	.getCordysLogger("Cordys.Integrator.ApplicationConnector.OLEDBService");
    /**
     * Opens the mapper and starts monitoring database connection problems.
     * 
     * @param p
     *          The instance of the processor that called for the opening of the mapper.
     */
    public void open(Processor p) {
        // The base open runs first, because the monitor needs the processor and connection pool it
        // sets up.
        super.open(p);
        try {
            // The monitor's name uses OleDBService, spelled differently from the logger name
            // OLEDBService above.
            problemMonitor = new DBProblemMonitor(getProcessor().getProblemOwner(),
                    "Cordys.Integrator.ApplicationConnector.OleDBService"
                    ,getConnectionPool());
            problemMonitor.startMonitoring();
            // If creating or starting the monitor throws, this line is skipped and the mapper
            // keeps its earlier logger. The error is logged and open still returns normally.
            super.setLogger(oledbLogger);            
        } catch (ProblemHandlingException phe) {
            if (oledbLogger.isErrorEnabled())
            	oledbLogger.error(" Could not create the DBProblemMonitorThread",phe);
        }
    }

    /**
     * Returns the protocol that is being used for the connectivity. This string is used to monitor the application
     * connector.
     * 
     * @return the protocol that is being used for the connection.
     */
    protected String getManagementName() {
        return "OLEDB application connector";
    }

    /**
     * Returns a longer description for the protocol that is being used for the connectivity. This string is used to
     * monitor the application connector.
     * 
     * @return a longer description of the protocol that is being used for the connection.
     */
    protected String getManagementDescription() {
        return "Database connector through the OLEDB protocol";
    }

    /**
     * Returns a new connection pool for this specific SQL driver.
     * 
     * @return a new connection pool for this specific SQL driver.
     */
    protected DBConnectionPool createConnectionPool() {
        // Built the same way as the JDBC pool, with 2 passed on as the last argument.
        return new DBConnectionPool(getManagedComponent(), "Connection pool", "Database connection pool", 2);
    }
}
