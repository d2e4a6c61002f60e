package com.valmeren.applicationconnector.bdp;

import com.valmeren.connector.nom.Connector;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.Queue;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class BDPMapper extends ApplicationConnector
{
    private static final int MAX_CONNECTORS = 5;

    private Processor currentProcessor = null;
    private String     directory       = null;
    private boolean    poolCreated;
    private Queue      bdpConnectorPool;
    static CordysLogger bdpLogger;
    static
    {
        bdpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.BDP");
    }


    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction)
    {
        return new BDPTransaction(soapTransaction, currentProcessor,directory, this);
    }


    public void open(Processor processor)
    {
        currentProcessor = processor;
        int configuration = getConfiguration();
        int location = Find.firstMatch(configuration, "?<location>");
        directory = new String(Node.getData(location, ""));

        bdpConnectorPool = new Queue(MAX_CONNECTORS);
        poolCreated = true;

        Connector connector = null;
        for (int i = 0; i < MAX_CONNECTORS; i++)
        {
            String connectorName = "BdpClient4XmlStore_".concat(String
                    .valueOf(i));

            try
            {
                connector = Connector.getInstance(connectorName);
            }
            catch (Exception ignore)
            {                
                poolCreated = false;
                break;
            }

            bdpConnectorPool.put(connector);
        }       
        if(bdpLogger.isInfoEnabled())bdpLogger.info("Biztalk Connector is ready to receive the messages");
    }

    void putBDPConnector(Connector connector)
    {
        if (poolCreated)
        {
            bdpConnectorPool.put(connector);
        }
    }

    Connector getBDPConnector()
    {
        if (poolCreated)
            return (Connector) bdpConnectorPool.get();
        else
            return null;
    }

    public void close(Processor processor)
    {
        for (int i = 0; i < MAX_CONNECTORS; i++)
        {
            try
            {
                Connector connector = (Connector) bdpConnectorPool.get();
                connector.close();
            }
            catch (Exception ignore)
            {                
            }
        }
        if(bdpLogger.isInfoEnabled())bdpLogger.info("Biztalk closed the connector successfully");
    }
}
