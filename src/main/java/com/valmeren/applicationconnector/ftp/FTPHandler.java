/*
 * Entry point of the FTP connector. open reads the configuration once, taking the connection count
 * per request and optional proxy settings, and stores the processor and its organization.
 * createTransaction passes those values to a new FTPTransaction for each SOAP transaction, so open
 * must run first. close does nothing.
 */
package com.valmeren.applicationconnector.ftp;

import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class FTPHandler extends ApplicationConnector
{
    private int noOfConnections;
    private String orgContext;

    
    /**
     * Used when numberofconnections is missing, empty or not an integer.
     */
    private static final int DEFAULT_NUMBER_OF_FTP_CONNECTIONS = 5;
	
    private Processor processor;
    static CordysLogger ftpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");    
    
    public FTPHandler()
    {
        
    }

    public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction)
    {
        return new FTPTransaction(processor,orgContext,noOfConnections);
    }
    
    public void open(Processor processor)
    {
        int configurationNode = getConfiguration();

        int noOfFTPConnection =Find.firstMatch(configurationNode,"<configuration><numberofconnections>");
        String noOfFTPConnectionData = "";
        
        if(noOfFTPConnection > 0)
            noOfFTPConnectionData = Node.getData(noOfFTPConnection, "");
        else
            noOfConnections = DEFAULT_NUMBER_OF_FTP_CONNECTIONS;

        if(noOfFTPConnectionData.length() != 0)
        {
            try
            {
                // For example, "3" gives 3 and "three" gives 5. Zero and negative values are kept
                // as parsed.
                noOfConnections =Integer.parseInt(noOfFTPConnectionData);
            }
            catch(Exception e)
            {
                noOfConnections = DEFAULT_NUMBER_OF_FTP_CONNECTIONS;
            }
        }
        else
            noOfConnections = DEFAULT_NUMBER_OF_FTP_CONNECTIONS;

        int ftpProxy = Find.firstMatch(configurationNode,"<configuration><proxy>");
        if(ftpProxy > 0)
        {    
            String ftpProxySet = Node.getDataWithDefault(Find.firstMatch(ftpProxy,"fChild<ftpProxySet>"),"false");
            // Compared case-insensitively. The values are set as JVM-wide system properties, and a
            // missing host or port is set to an empty string.
            if(ftpProxySet.toLowerCase().equals("true"))
            {    
                System.setProperty("ftp.proxyHost",Node.getDataWithDefault(Find.firstMatch(ftpProxy,"fChild<ftpProxyHost>"),""));
                System.setProperty("ftp.proxyPort",Node.getDataWithDefault(Find.firstMatch(ftpProxy,"fChild<ftpProxyPort>"),""));

            }
        }

        // Until open has run, createTransaction would pass a null processor and zero connections.
        this.orgContext = processor.getOrganization();
        this.processor =processor;
        if(ftpLogger.isDebugEnabled())
            ftpLogger.debug("No of FTP connection "+noOfConnections);
    }
    
    public void close(Processor processor)
    {
        return;
    }
}
