package com.valmeren.applicationconnector.monitor;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.DirectorySearchResults;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPMulticastClient;
import com.valmeren.directory.ssl.LDAPSSL;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedProcess;
import com.valmeren.soap.Processor;
import com.valmeren.util.Base64;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.config.LoggerConfigurator;
import com.valmeren.util.syncup.Protocol;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * This class implements the main loop of the Cordys monitor daemon.
 */

class Launcher extends Thread {

    private static final String RMIREGISTRY_PORT_PROPERTY_NAME = "com.valmeren.management.rmiregistry.port";
    private LDAPDirectory directory = null; // Connection used to read the WCP
                                            // objects.

    private Processor processor;
    private Document document = new Document();
    private String ldapSOAPProcessorDN = EIBProperties.getProperty("ldap.soap.processor.dn", "");
    private String server = EIBProperties.getProperty("bus.ldap.processor.host", "");
    private int port = new Integer(EIBProperties.getProperty("bus.ldap.processor.port", "3899")).intValue();
    private String user = EIBProperties.getProperty("bus.ldap.processor.user", "");
    private String password = Base64.decode(EIBProperties.getProperty("bus.ldap.processor.password", ""));
    private IManagedComponent m_managedComponent;
    private boolean ldaps = EIBProperties.getBoolean("bus.ldap.processor.ssl");
    
    static {
        ManagedProcess.setProcessName("Monitor");        
        LoggerConfigurator.initLogger();
    }
    
    static CordysLogger monitorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

    /**
     * The constructor calls the Thread constructor to set the name of the
     * thread and selects the classic routing and the master SyncUp protocol.
     */

    public Launcher() {
        super("Launcher: Main loop of 'Cordys Monitor'");
        // The routing class is resolved once and cached in classicRoutingClass; its name is stored
        // as a system property before any transport is created.
        EIBProperties.getProperties().put("com.valmeren.transport.middleware.routing",(classicRoutingClass!=null?classicRoutingClass:( classicRoutingClass = classForName( "com.valmeren.transport.routing.ClassicRouting" ) )).getName());

        SyncUp.setPrefferedProtocol(Protocol.MASTER);

        // A computer-name override forces the multicast/default directory path, because an empty
        // DN makes getLDAPDirectory and isLDAPServerReady skip the direct connection.
        if (EIBProperties.getProperty("bus.monitor.computer", null) != null) {
            EIBProperties.getProperties().remove("ldap.soap.processor.dn");
            this.ldapSOAPProcessorDN = "";
        }
    }

    /**
     * This is the main loop of the monitor process. It opens a directory
     * connection and a Processor Object with the right identity. After that
     * it loads the '<code>Monitor</code>' Application Connector and publishes
     * an alert that the monitor has started. Until that succeeds it retries
     * every five seconds.
     */

    public void run() {
        String monitorDN = null;
        LDAPDirectory ldap = null;
        try {
            ldap = getLDAPDirectory();
            monitorDN = getMonitorName(ldap);
            // Start SyncUp.
            SyncUp.getMonitorSyncUp(monitorDN, ldap);
        } catch (SyncUpNotConfiguredException snce) {
            if (monitorLogger.isWarningEnabled()) {
                monitorLogger.warn("Syncup not configured ", snce);
            }
        } catch (SyncUpException se) {
            // Syncup exception fail to start.
            System.out.println("Exception while starting syncup: " + se.toString());
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error("Exception while starting syncup", se);
            }
            CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START,
                    new String[] {"SyncUp initialization failed."}, se);
            alert.publish();
            return;

        } catch (Exception e) {
            System.out.println("Exception while bootstrapping the system: " + e.toString());
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger.fatal("Exception while bootstrapping.", e);
            }
            CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START,
                    new String[] {"Exception while loading bootstrap information."}, e);
            alert.publish();
            return;
        }

        // The RMI registry is created once, before the retry loop; a RemoteException here ends run
        // without retrying.
        Integer rmiRegistryPort = EIBProperties.getInteger(RMIREGISTRY_PORT_PROPERTY_NAME, 1099);
        try {
            LocateRegistry.createRegistry(rmiRegistryPort.intValue());

            // Create and open the processor.

            while (true) {
                try {
                    // With a null DN (no monitor entry found) the loop only sleeps and retries,
                    // forever, until the thread is interrupted.
                    if (monitorDN != null) {
                        String monitorName = directory.getEntry(monitorDN).getAttribute("cn").getStringValue();
                        //Starts creating and registering the managed component for the monitor spawned OS process.
                        String description = "Operating system process for SOAP processor " + monitorName;
                        m_managedComponent = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess",
                                description);
                        // Order matters: the managed component must exist in the cache before the
                        // Processor uses it, and the tree is registered only after open succeeds.
                        directory.getCache().createManagedComponent(m_managedComponent);
                        processor = new Processor(monitorDN, directory, m_managedComponent);
                        processor.addApplicationConnector(new Monitor());
                        processor.open();
                        m_managedComponent.registerComponentTree();
                        CordysAlert alert = new CordysAlert(IntegratorAlerts.MONITOR_STARTED, new String[] {monitorDN});
                        alert.publish();
                        // The processor and the Monitor object is open. We now exit this
                        // loop.
                        return;
                    }
                } catch (DirectoryException de) {
                    if (monitorDN != null && monitorDN.trim().length() != 0) {
                        CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START, new String[] {
                                "Cordys monitor for " + monitorDN + " is not registered in  LDAP Server " + server
                                        + "."}, de);
                        alert.publish();

                        if (monitorLogger.isFatalEnabled()) {
                            monitorLogger.fatal("Please ensure that '" + monitorDN + "'  is available on the LDAP server '"
                                    + server + "'.", de);
                        }
                    } else {
                        if (monitorLogger.isFatalEnabled()) {
                            monitorLogger.fatal("The Cordys Monitor name does not exist on the LDAP server '" + server
                                    + "'.", de);
                        }
                    }
                } catch (ExceptionGroup eg) {
                    if (monitorLogger.isFatalEnabled()) {
                        monitorLogger.fatal("The message could not be sent to the LDAP SOAP processor - Please check whether the LDAP processor has started.", eg);
                    }
                    CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START,
                            new String[] {"Failed to contact LDAP Processor."}, eg);
                    alert.publish();
                }
                // Every failed attempt waits five seconds before the next try; an interrupt during
                // this wait ends the main loop silently.
                Thread.sleep(5000L);
            }
        } catch (InterruptedException ie) {
            // Interrupted while waiting to retry: stop the main loop.
        } catch (RemoteException ex) {
            String errorMsg = "Failed to start the RMI registry. Consider using a different port number (current="
                    + rmiRegistryPort + "') by defining the '" + RMIREGISTRY_PORT_PROPERTY_NAME
                    + "' property in wcp.properties";
            CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START, new String[] {errorMsg}, ex);
            alert.publish();
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger.fatal(errorMsg, ex);
            }
        } catch (Throwable t) {
            CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START, new String[] {""}, t);
            alert.publish();
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger.fatal("Catastrophic exception in main loop of 'Cordys Monitor'.", t);
            }
        }
    }

    /**
     * This method returns the necessary directory for this node. Use this method
     * to initialise and retrieve objects of type LDAPDirectory. The directory is
     * created on the first call and the same instance is returned afterwards.
     *
     * @return Directory object to talk to LDAP.
     * @throws DirectoryException
     */
    private LDAPDirectory getLDAPDirectory() throws DirectoryException {
        // Lazily created and cached, so run, getMonitorName and isLicenseValid all share one
        // directory instance.
        if (this.directory != null) {
            return this.directory;
        }
        if (this.ldapSOAPProcessorDN.length() > 0) {
            this.directory = new LDAPDirectory(server, port, user, password);
        } else {
            this.directory = new LDAPDirectory();
        }
        return this.directory;
    }

    /**
     * This method returns the name of the monitor. The name of the monitor is
     * based on the cn of the Monitor and the name fo the computer that runs the
     * monitor. The name of the computer is taken from the hostname or if present
     * from the property bus.monitor.computer which can be overriden in the
     * wcp.properties
     *
     * @param ldap directory to search for the monitor entry
     * @return DN of the monitor entry, or null if none is found
     * @throws DirectoryException
     * @throws UnknownHostException
     */
    private String getMonitorName(LDAPDirectory ldap) throws DirectoryException, UnknownHostException {
        // If override is specified, use that.
        String computerName = EIBProperties.getProperty("bus.monitor.computer", null);
        if (computerName == null) {
            computerName = getLocalHostName();
        }
        String monitorDN = null;
        // Searches the whole subtree (scope 2) for the first entry named monitor@computer; when
        // several match, only the first DN is used.
        DirectorySearchResults res = ldap.searchResults(ldap.getDirectorySearchRoot(), 2,
                "cn=monitor@" + computerName, null, false);
        if (res.hasMoreElements()) {
            monitorDN = res.next().getDN();
        }
        return monitorDN;
    }

    /**
     * This method gets the host name of the nodes. If the hostname contains dots
     * it is only considered till the dot.
     *
     * @return name of the host name of the node where the monitor is running.
     * @throws UnknownHostException
     */
    private String getLocalHostName() throws UnknownHostException {
        InetAddress localhost = InetAddress.getLocalHost();
        int firstDot = localhost.getHostName().indexOf('.');
        // A leading dot (index 0) is not cut, so only a name with text before its first dot is
        // shortened, e.g. "host.example.org" becomes "host".
        if (firstDot > 0) {
            return localhost.getHostName().substring(0, firstDot);
        }
        return localhost.getHostName();
    }

    /**
     * This method closes the Monitor Processor. The Monitor processor too closes
     * all handlers of its application connectors.
     */
    void close() {
        try {
            if (processor != null) {
                processor.close();
                m_managedComponent.unregisterComponentTree();
            }
        } catch (Exception e) {
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error("Exception while closing Launcher", e);
            }
        }

    }

    /**
     * Method isLDAPServerReady. Checks whether the LDAP server is running and
     * establish connection to the LDAP server.
     *
     * @return boolean
     */
    public boolean isLDAPServerReady() {
        int connectionCount = 0;
        long ldapConnectionTimeout = Long.parseLong(EIBProperties.getProperty("bus.monitor.ldapconnection.timeout",
                "10000"));
        // Only a direct connection is retried. Three LDAPException failures, spaced by the
        // timeout, give up; with the default 10000 ms that is about 20 seconds of waiting. Any
        // other exception gives up at once.
        while (ldapSOAPProcessorDN.length() > 0) {
            LDAPConnection connection = null;
            try {
                if (ldaps) {
                    // Constructed for its side effect before connecting; the instance itself is
                    // discarded.
                    new LDAPSSL(server, port);
                }
                connection = new LDAPConnection();
                connection.connect(server, port);
                connection.disconnect();
                return true;
            } catch (LDAPException ldapEx) {
                if (++connectionCount == 3) {
                    CordysAlert alert = new CordysAlert(
                            IntegratorAlerts.MON_NO_START,
                            new String[] {
                                    "The LDAP server could not be accessed. Ensure that the LDAP server is running. If it is running, the computer may be slow. Add the 'bus.ldaprequest.timeout=<timeout>' property in the wcp.properties file and specify the duration after which a request times out."},
                            ldapEx);
                    alert.publish();
                    if (monitorLogger.isFatalEnabled()) {
                        monitorLogger.fatal("Failed to start Cordys Monitor -  Unable to build a direct ldap connection",
                                ldapEx);
                    }
                    return false;
                }
            } catch (Exception ex) {
                CordysAlert alert = new CordysAlert(
                        IntegratorAlerts.MON_NO_START,
                        new String[] {
                                "The LDAP server could not be accessed. Ensure that the LDAP server is running. If it is running, the computer may be slow. Add the 'bus.ldaprequest.timeout=<timeout>' property in the wcp.properties file and specify the duration after which a request times out."},
                        ex);
                alert.publish();
                if (monitorLogger.isFatalEnabled()) {
                    monitorLogger.fatal("Failed to start Cordys Monitor.  Unable to build a direct ldap connection", ex);
                }
                return false;
            }
        
            try {
                Thread.sleep(ldapConnectionTimeout);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
            
        // Not connecting directly to LDAP, so lets go for a slightly different
        // validation.
        // Build the connection using a Multicast.

        try {
            // Without a direct DN, readiness is a multicast round trip, or, when the
            // information-file property is set, a successful load of DMZ.xml from the install
            // directory.
            if (!EIBProperties.getBoolean("bus.ldap.information.file")) {
                LDAPMulticastClient ldapMultiCastClient = new LDAPMulticastClient(document);
                int bootStrapNode = ldapMultiCastClient.sendAndWait(ldapConnectionTimeout);
                // The reply node is only proof of contact and is freed right away.
                Node.delete(bootStrapNode, 0);
            } else // Try with the XML file.
            {
                try {
                    document.load(EIBProperties.getInstallDir() + File.separator + "DMZ.xml");
                } catch (XMLException xmlEx) {
                    CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START,
                            new String[] {"Unable to read the bootstrap information file."}, xmlEx);
                    alert.publish();
                    if (monitorLogger.isFatalEnabled()) {
                        monitorLogger
                                .fatal(
                                        "Failed to start Cordys Monitor - Unable to read the bootstrap information file.",
                                        xmlEx);
                    }
                    return false;
                }
                return true;
            }
            return true;
        } catch (Exception ex) {

            CordysAlert alert = new CordysAlert(
                    IntegratorAlerts.MON_NO_START,
                    new String[] {
                            "The LDAP server could not be accessed. Ensure that the LDAP server is running. If it is running, the computer may be slow. Add the 'bus.ldaprequest.timeout=<timeout>' property in the wcp.properties file and specify the duration after which a request times out."},
                    ex);
            alert.publish();
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger.fatal("Failed to start Cordys Monitor - Unable to build a indirect ldap connection.", ex);
            }
            return false;
        }
    }

    /**
     * Checks whether the Monitor License is valid from LDAP
     * 
     * 
     * @return Returns the license status: the number of days the license key is
     *         still valid, the negated number of days since it expired, or one
     *         of the error codes
     */
    public int isLicenseValid() {
        int licStatus;
        try {
            getLDAPDirectory();
            licStatus = com.valmeren.license.Monitor.getLicenseStatus();

        } catch (DirectoryException de) {
            // Directory failure is mapped to the same sentinel the license check uses for an
            // unreachable LDAP server.
            licStatus = -9999997;
        }

        // The four sentinel codes are errors. Any other negative value is days since expiry and
        // still counts as started, with a warning. Zero or positive is days left.
        switch (licStatus) {
            case -9999997 :
                if (monitorLogger.isFatalEnabled()) {
                    monitorLogger
                            .fatal("Error: The LDAP server could not be accessed. Check whether the host and port properties specified in the wcp.properties file are correct.");
                }
                CordysAlert alert1 = new CordysAlert(IntegratorAlerts.MON_NO_START,
                        new String[] {"Unable to read license key from LDAP."});
                alert1.publish();
                System.out
                        .println("Error: The LDAP server could not be accessed. Check whether the host and port properties specified in the wcp.properties file are correct.");
                break;
            case -9999998 :
                if (monitorLogger.isErrorEnabled()) {
                    monitorLogger
                            .error("Error: The license key has expired. Log on to http://renewal.example to renew the license key.");
                }
                CordysAlert alert2 = new CordysAlert(IntegratorAlerts.MON_NO_START,
                        new String[] {"License key has expired.  Please renew it."});
                alert2.publish();
                System.out
                        .println("Error: The license key has expired. Log on to http://renewal.example to renew the license key.");
                break;
            case -9999999 :
                if (monitorLogger.isFatalEnabled()) {
                    monitorLogger.fatal("Error: The license key is invalid. On changing the computer's configuration, "
                            + "some details, such as the LDAP server name, customer name, or site name, may have changed. "
                            + "Please check the configuration and try again.");
                }
                CordysAlert alert3 = new CordysAlert(IntegratorAlerts.MON_NO_START,
                        new String[] {"Invalid license key."});
                alert3.publish();
                System.out
                        .println("Error: The license key is invalid. On changing the computer's configuration, "
                                + "some details, such as the LDAP server name, customer name, or site name, may have changed."
                                + " Please check the configuration and try again.");
                break;
            case -9999996 :
                if (monitorLogger.isFatalEnabled()) {
                    monitorLogger.fatal("Error: Unable to read the license key.");
                }
                CordysAlert alert4 = new CordysAlert(IntegratorAlerts.MON_NO_START,
                        new String[] {"Unable to read the license key."});
                alert4.publish();
                System.out.println("Error: Unable to read the license key. Please check the log for more information.");
                break;
            default :
                if (licStatus < 0) {
                    // A negative status is the number of days since the license
                    // key expired.
                    if (monitorLogger.isErrorEnabled()) {
                        monitorLogger.error("The license key expired  '" + (-(licStatus))
                                + "' days ago. Use License Manager to renew the license key.");
                    }
                    CordysAlert alert = new CordysAlert(IntegratorAlerts.LIC_EXPIRED, new String[] {-(licStatus) + ""});
                    alert.publish();
                    System.out.println("Warning: The license key expired  '" + (-(licStatus))
                            + "' days ago. Use License Manager to renew the license key.");
                } else {
                    CordysAlert alert = new CordysAlert(IntegratorAlerts.LIC_VALIDITY,
                            new String[] {"" + licStatus});
                    alert.publish();

                    if (monitorLogger.isInfoEnabled()) {
                        monitorLogger.info("The license key is valid for '" + licStatus + "' days.");
                    }
                    System.out.println("The license key is valid for '" + licStatus + "' days.");
                }
                break;
        }

        return licStatus;
    }

    /**
     * This is a static method of the class. This is the starting point of the Cordys
     * Monitor.       We create an instance of the current class and run the Launcher in a
     * separate thread. This method reads a single character from the standard
     * input. When present, it closes the launcher object, and
     * then terminates the whole process.
     *
     * @param args None
     */
    public static void main(String[] args) {
        Launcher launcher = new Launcher();

        //Check that the LDAP server can be reached before starting.
        if (!launcher.isLDAPServerReady()) {
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger
                        .fatal("ERROR: The LDAP server could not be accessed. Ensure that the LDAP server is running. If it is running, the computer may be slow. Add the 'bus.ldaprequest.timeout=<timeout>' property in the wcp.properties file and specify the duration after which a request times out.");
            }
            CordysAlert alert = new CordysAlert(
                    IntegratorAlerts.MON_NO_START,
                    new String[] {"The LDAP server could not be accessed. Ensure that the LDAP server is running. If it is running, the computer may be slow. Add the 'bus.ldaprequest.timeout=<timeout>' property in the wcp.properties file and specify the duration after which a request times out."});
            alert.publish();
            System.out
                    .println("ERROR: The LDAP server could not be accessed. Ensure that the LDAP server is running. If it is running, the computer may be slow. Add the 'bus.ldaprequest.timeout=<timeout>' property in the wcp.properties file and specify the duration after which a request times out.");
            System.exit(-1);
        }

        // Check the license key for its validity/expiry date.
        int licStatus = launcher.isLicenseValid();

        // If there is an error in the license key, exit
        switch (licStatus) {
            // These codes must match the sentinels in isLicenseValid; an expired-by-days status is
            // allowed through.
            case -9999997 :
            case -9999999 :
            case -9999998 :
            case -9999996 :
                System.exit(-1);
                break;
        }

        // Daemon, so System.exit after the key press or end of input is not held up by the
        // launcher thread.
        launcher.setDaemon(true);
        launcher.start();
        try {
            System.out.println("Press enter to close");
            // Returns on Enter or end of input (-1), so a closed stdin shuts the monitor down
            // right away.
            System.in.read(); // Read a character
            launcher.close(); // and close the guy.
            System.out.println("Closed launcher");
        } catch (Exception e) {
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error("Exception", e);
            }
            e.printStackTrace();
            System.exit(-1);
        }
        System.exit(0);
    }

    private static Class classicRoutingClass;

    /**
     * Wraps the checked ClassNotFoundException as the unchecked NoClassDefFoundError, so it can be
     * used inside an expression.
     */
    static Class classForName(String className) {

        try {
            return Class.forName(className);

        } catch (ClassNotFoundException nfe) {

            throw new NoClassDefFoundError(nfe.getMessage());
        }
    }
}
