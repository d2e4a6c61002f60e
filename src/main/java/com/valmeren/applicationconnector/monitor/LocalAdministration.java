/*
 * Runs a background thread that keeps a table of OSProcessWatcher objects for the OS processes and
 * standalone SOAP processors this monitor finds in the directory. The constructor registers the
 * monitor's own entry and, if an LDAP processor DN is configured, starts that processor first and
 * switches the directory to SOAP. It then starts the thread. The thread reloads OS processes and
 * standalone processors every refreshInterval milliseconds and subscribes once to LDAP cache
 * updates, and onReceive runs the same reload when a soap nodes entry changes. quit stops the
 * watchers, and when SyncUp is enabled it stops them in a set order with bounded waits.
 */
package com.valmeren.applicationconnector.monitor;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.syncup.statereg.StateRegistryTransaction;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class LocalAdministration extends Thread implements
        SOAPMessageListener {

    private LDAPDirectory directory;

    private Connector connector;

    /**
     * Keys are DN objects when added by getWatcher(LDAPEntry) and raw strings when added by
     * getWatcher(String, boolean). Lookups try DN.getDN(dn) first and then ask each watcher
     * whether it hosts the dn.
     */
    private Hashtable watchers = new Hashtable();

    /**
     * Milliseconds run sleeps between refresh passes; the constructor always replaces this
     * default.
     */
    private long refreshInterval = 5000;

    /**
     * Once true, run no longer calls subscribeToCache; it is set as soon as the Subject is built,
     * before the subscribe attempts.
     */
    private boolean subscribed = false;

    /**
     * An empty value means no dedicated LDAP processor is started, and the refresh thread starts
     * at once.
     */
    private String ldapSOAPProcessorDN = EIBProperties.getProperty(
            "ldap.soap.processor.dn", "");

    private SyncUp syncup = null;

    /**
     * Shared with every watcher created here; stays null when SyncUp is not configured.
     */
    private StateRegistryTransaction transaction = null;

    /**
     * Taken from the monitor entry's computer attribute; the standalone processor filter and
     * isValidComputerName are built from it.
     */
    private String computerName = null;

    static CordysLogger monitorLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

    /**
     * Starts this thread itself at the end, so callers must not call start; when setup fails it
     * calls quit instead and the refresh loop never runs.
     */
    LocalAdministration(int configuration, LDAPEntry monitorEntry,
            Connector connector, LDAPDirectory directory, long refreshInterval) {
        super("LocalAdministration");
        computerName = LDAPUtil.getStringValue(monitorEntry, "computer", null);
        this.connector = connector;
        this.directory = directory;
        this.refreshInterval = refreshInterval;
        try {
            // A missing SyncUp configuration is ignored and leaves syncup null, while any other
            // SyncUpException is logged and triggers quit.
            syncup = SyncUp.getLocalSyncUp(directory);

        } catch (SyncUpNotConfiguredException e) {
        } catch (SyncUpException e) {
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger.fatal("SyncUpException", e);
            }
            quit();
        }

        if (syncup != null) {
            // A single state registry transaction is opened here and handed to a
            // StateRegistryCommitThread with a 60000 ms period, as well as to every watcher.
            this.transaction = syncup.getStateRegistry()
                    .startTransaction();
            (new StateRegistryCommitThread(60000,
                    this.transaction)).start();
        }

        // The monitor's own entry is registered as a watched, started processor before any
        // directory scan happens.
        OSProcessWatcher watcher = getWatcher(monitorEntry);
        watcher.addSOAPProcessor(new LDAPEntry[] { monitorEntry });
        watcher.registerStarted();
        // When an LDAP processor is configured, it is started before the directory is switched to
        // SOAP, and the thread starts only after a 5000 ms pause. Any exception on that path
        // publishes a MON_NO_START alert and quits without starting the thread.
        if (ldapSOAPProcessorDN.length() > 0) {
            try {
                loadLDAPProcessor();
                directory.switchToSOAP();
                Thread.sleep(5000);
                this.start();
            } catch (Exception e) {
                CordysAlert alert = new CordysAlert(IntegratorAlerts.MON_NO_START,
                        new String[] { "LDAP Processor is not available" }, e);
                alert.publish();
                if (monitorLogger.isErrorEnabled()) {
                    monitorLogger.error("Failed to start Cordys Monitor.", e);
                }
                quit();
            }
        } else {
            this.start();
        }
    }

    /**
     * Each pass reloads OS processes, then standalone processors, then subscribes if that has not
     * happened yet. An interrupt ends the loop and restores the interrupt flag, and an uncaught
     * RuntimeException ends the thread after it is logged.
     */
    public void run() {
        try {
            while (true) {
                try {
                    loadOSProcesses();
                    loadStandAloneSOAPProcessors();
                    if (!subscribed) {
                        subscribeToCache();
                    }
                } catch (DirectoryException le) {
                    if (monitorLogger.isErrorEnabled()) {
                        monitorLogger.error(
                                "Error while starting the SOAPProcessor", le);
                    }
                    // A connector timeout retries immediately, because continue skips the sleep;
                    // other directory errors are only logged and the normal sleep follows.
                    if (le.getResultCode() == DirectoryException.LDAP_Conenctor_Timeout) {
                        continue;
                    }
                }

                Thread.sleep(refreshInterval);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException rte) {
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error(
                        "Error while starting the SOAPProcessor", rte);
            }
        }
    }

    /**
     * Looks up the event service's Publish SOAP node and builds a Subject for UpdateLDAPCache
     * events, passing this as the listener. An LDAPException during lookup leaves subscribed
     * false, so the next run pass tries again.
     */
    private void subscribeToCache() {
        String eventService = "";
        Subject subject = null;
        try {
            eventService = directory.findSOAPNode(
                    "http://schemas.cordys.com/1.0/eventservice", "Publish");

            subject = new Subject(connector, eventService, "UpdateLDAPCache",
                    this);
            subscribed = true;
        } catch (LDAPException le) {
            // Not subscribed yet; retried on the next refresh.
            return;
        }

        try {
            // Retries subscription every 3000 ms until it succeeds or the thread is interrupted,
            // in which case the interrupt flag is restored.
            while (!Thread.interrupted()) {
                try {
                    subject.subscribe(connector.getMiddleware().getAddress());
                    break;
                } catch (ExceptionGroup le) {
                    Thread.sleep(3000);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requires the configured processor entry's computer attribute to match this host's short
     * name, and throws UnknownHostException otherwise. If one of the monitor's OS processes
     * appears in the entry's busosprocesshost values, every SOAP processor hosted by that process
     * is started through it, with the LDAP processor first. If none matches, the entry is started
     * as its own process.
     */
    private void loadLDAPProcessor() throws DirectoryException, IOException,
            UnknownHostException {
        String osProcessFilter = "objectclass=busosprocess";
        String monitorName = connector.getMiddleware().getName();
        LDAPEntry[] osProcesses = directory.search(monitorName,
                LDAPConnection.SCOPE_ONE, osProcessFilter, null, false);
        LDAPEntry ldapEntry = directory.read(ldapSOAPProcessorDN);
        if (!isValidComputerName(ldapEntry)) {
            if (monitorLogger.isFatalEnabled()) {
                monitorLogger.fatal("LDAP Entry doesn't have proper machine name");
            }
            System.out.println("not a valid ldap processor");
            throw new UnknownHostException(
                    "LDAP Entry doesn't have proper machine name");
        }
        for (int i = 0; i < osProcesses.length; i++) {
            if (LDAPUtil
                    .containsStringValue(ldapEntry, "busosprocesshost",
                            osProcesses[i].getDN(), false)) {
                LDAPEntry[] soapProcessors = directory
                        .search(
                                directory.getDirectorySearchRoot(),
                                LDAPConnection.SCOPE_SUB,
                                "&(objectclass=bussoapprocessor)(busosprocesshost="
                                        + osProcesses[i].getDN() + ")", null,
                                false);
                // Moves the LDAP processor to index 0 before the array is given to the watcher.
                rearrangeSoapProcessor(soapProcessors);
                startLDAPProcessor(soapProcessors, osProcesses[i]);
                return;
            }
        }
        startLDAPProcessor(new LDAPEntry[] { ldapEntry }, ldapEntry);
    }

    /**
     * The watcher is found or created from the given entry, which is either the OS process entry
     * or the processor entry itself. The process is started here only if it is not already
     * running, and then marked as started.
     */
    private void startLDAPProcessor(LDAPEntry[] processors,
            LDAPEntry soapProcessorDN) {
        OSProcessWatcher watcher = getWatcher(soapProcessorDN);
        watcher.addSOAPProcessor(processors);
        ProcessHandle processHandle = watcher.getProcessHandle();
        if (!processHandle.isRunning()) {
            processHandle.startProcess();
        }
        watcher.registerStarted();
    }

    /**
     * Swaps the entry whose DN equals ldapSOAPProcessorDN, ignoring case, into index 0, so [A, B,
     * L] becomes [L, B, A]. If no DN matches, the array is left unchanged.
     */
    private void rearrangeSoapProcessor(LDAPEntry[] soapProcessors) {
        for (int i = 0; i < soapProcessors.length; i++) {
            if (soapProcessors[i].getDN().equalsIgnoreCase(ldapSOAPProcessorDN)) {
                LDAPEntry ldapEntry = soapProcessors[0];
                soapProcessors[0] = soapProcessors[i];
                soapProcessors[i] = ldapEntry;
            }
        }
    }

    /**
     * Synchronized because both the refresh thread and the cache listener onReceive call it. The
     * cached search is removed first, so OS processes added or removed in the directory are seen.
     * Each OS process's watcher is then given its entry and the SOAP processors it hosts.
     */
    private synchronized void loadOSProcesses() throws DirectoryException {
        String osProcessFilter = "objectclass=busosprocess";
        String monitorName = connector.getMiddleware().getName();
        directory.getCache().removeSearch(monitorName,
                LDAPConnection.SCOPE_ONE, osProcessFilter, null, false);
        LDAPEntry[] osProcesses = directory.search(monitorName,
                LDAPConnection.SCOPE_ONE, osProcessFilter, null, false);

        for (int i = 0; i < osProcesses.length; i++) {
            OSProcessWatcher watcher = getWatcher(osProcesses[i]);
            watcher.setOSProcess(osProcesses[i]);

            LDAPEntry[] soapProcessors = directory
                    .search(
                            directory.getDirectorySearchRoot(),
                            LDAPConnection.SCOPE_SUB,
                            "&(objectclass=bussoapprocessor)(busosprocesshost="
                                    + osProcesses[i].getDN() + ")", null, false);
            if (watcher != null) {
                watcher.addSOAPProcessor(soapProcessors);
            }
        }

        // Add them after the hashtable has been build up again.
        for (int i = 0; i < osProcesses.length; i++) {
            OSProcessWatcher watcher = getWatcher(osProcesses[i]);
            if ((watcher != null) && (!watcher.isAlive())) {
                watcher.start();
            }
        }
    }

    private void loadStandAloneSOAPProcessors() throws DirectoryException {
        String root = directory.getDirectorySearchRoot();

        // Matches the full computer name and, if it has a dot, also the short name. For
        // host.example, the filter is
        // (&(objectclass=bussoapprocessor)(|(computer=host.example)(computer=host))). Either may
        // match because the names are joined by an OR.
        String filter = "(&(objectclass=bussoapprocessor)(|(computer="
                + computerName + ")";
        int firstdot = computerName.indexOf('.');
        if (firstdot > 0) {
            filter += "(computer=" + computerName.substring(0, firstdot) + ")";
        }
        filter += "))";
        // Drops the cached result so processors added for this computer since the last pass are
        // found.
        directory.getCache().removeSearch(root, LDAPConnection.SCOPE_SUB,
                filter, null, false);
        LDAPEntry[] soapProcessors = directory.search(root,
                LDAPConnection.SCOPE_SUB, filter, null, false);

        // Each matching processor is attached to an existing watcher that hosts it, or to a new
        // one, and that watcher is started if it is not yet alive.
        for (int i = 0; i < soapProcessors.length; i++) {
            OSProcessWatcher watcher = getWatcher(soapProcessors[i]);
            watcher.addSOAPProcessor(new LDAPEntry[] { soapProcessors[i] });
            if (!watcher.isAlive()) {
                watcher.start();
            }
        }
    }

    /**
     * Interrupts this thread, then stops every watcher's process and interrupts the watcher,
     * without waiting for any of them.
     */
    void quitUngracefully() {
        this.interrupt();
        Enumeration currentWatchers = this.watchers.elements();

        while (currentWatchers.hasMoreElements()) {
            OSProcessWatcher watcher = (OSProcessWatcher) currentWatchers
                    .nextElement();
            watcher.stopProcess();
            watcher.interrupt();
        }
    }

    /**
     * With SyncUp disabled, this falls back to quitUngracefully. Otherwise the normal watchers are
     * stopped with a 30000 ms wait, then the watcher hosting the LDAP processor with its own 30000
     * ms wait, and then SyncUp is stopped. The elapsed milliseconds are logged in both paths.
     */
    void quit() {
        long startShutdownTime = System.currentTimeMillis();

        if (!SyncUp.isEnabled()) {
            quitUngracefully();
            if (monitorLogger.isInfoEnabled()) {
                monitorLogger.info("Un-graceful shutdown of monitor took "
                        + (System.currentTimeMillis() - startShutdownTime)
                        + " milliseconds.");
            }
            return;
        }

        this.interrupt();
        OSProcessWatcher[] currentWatchers = getNormalWatchers();
        OSProcessWatcher.ShutdownHandler shutdownHandler = new OSProcessWatcher.ShutdownHandler(
                currentWatchers);

        shutdownHandler.waitAndStop(30000);
        if (monitorLogger.isInfoEnabled()) {
            monitorLogger.info("Ready with stopping SOAPProcessors.");
        }

        if (ldapSOAPProcessorDN.length() > 0) {
            OSProcessWatcher ldapWatcher = getWatcher(ldapSOAPProcessorDN);
            if (ldapWatcher != null) {
                OSProcessWatcher.ShutdownHandler shutdownHandler1 = new OSProcessWatcher.ShutdownHandler(
                        ldapWatcher);
                shutdownHandler1.waitAndStop(30000);
                if (monitorLogger.isInfoEnabled()) {
                    monitorLogger.info("Ready with stopping LDAP SOAPProcessors.");
                }
            }
        }

        if (syncup != null) {
            syncup.stop();
            if (monitorLogger.isInfoEnabled()) {
                monitorLogger
                        .info("Gracefully stopping the Master SyncUp instance.");
            }
        }

        if (monitorLogger.isInfoEnabled()) {
            monitorLogger.info("Graceful shutdown of monitor took "
                    + (System.currentTimeMillis() - startShutdownTime)
                    + " milliseconds.");
        }
    }

    /**
     * Leaves out the monitor's own watcher and the one hosting the LDAP processor; quit handles
     * the LDAP processor watcher separately and passes the monitor watcher to no ShutdownHandler.
     */
    private OSProcessWatcher[] getNormalWatchers() {
        ArrayList result = new ArrayList();

        Enumeration e = watchers.elements();
        while (e.hasMoreElements()) {
            OSProcessWatcher watcher = (OSProcessWatcher) e.nextElement();

            if (watcher.isMonitor || watcher.hosts(ldapSOAPProcessorDN))
                continue;

            result.add(watcher);
        }

        return (OSProcessWatcher[]) result.toArray(new OSProcessWatcher[result
                .size()]);
    }

    /**
     * Never creates a watcher: returns the one keyed by the normalised DN, else the first that
     * hosts dn, else null.
     */
    OSProcessWatcher getWatcher(String dn) {
        OSProcessWatcher watcher = (OSProcessWatcher) watchers
                .get(DN.getDN(dn));
        if (watcher != null)
            return watcher;

        Enumeration watchersEnum = this.watchers.elements();
        while (watchersEnum.hasMoreElements()) {
            watcher = (OSProcessWatcher) watchersEnum.nextElement();
            if (watcher.hosts(dn))
                return watcher;
        }

        return null;
    }

    /**
     * Uses the same lookup, but when nothing matches it reads dn from the directory. If the entry
     * comes back with a non-empty DN, it creates a watcher, registers it, gives it that entry and
     * starts it. A DirectoryException yields null.
     */
    OSProcessWatcher getWatcher(String dn, boolean fromMonitor) {
        OSProcessWatcher watcher = (OSProcessWatcher) watchers
                .get(DN.getDN(dn));

        if (watcher != null)
            return watcher;

        Enumeration watchersEnum = this.watchers.elements();
        while (watchersEnum.hasMoreElements()) {
            watcher = (OSProcessWatcher) watchersEnum.nextElement();
            if (watcher.hosts(dn))
                return watcher;
        }

        try {
            LDAPEntry newEntry = directory.read(dn);

            if (newEntry.getDN().length() > 0) {
                OSProcessWatcher newWatcher = new OSProcessWatcher(newEntry,
                        directory, connector, transaction);

                // Stored under the raw dn string, unlike the DN object keys used by
                // getWatcher(LDAPEntry).
                watchers.put(dn, newWatcher);

                newWatcher.addSOAPProcessor(new LDAPEntry[] { newEntry });
                if (!newWatcher.isAlive()) {
                    newWatcher.start();
                }
                return newWatcher;
            }
        } catch (DirectoryException e) {}

        return null;
    }

    /**
     * Unlike the string lookups, this never returns null. When no watcher is keyed by or hosts the
     * entry's DN, it creates one keyed by the DN object but does not start it; the load methods
     * start it.
     */
    private OSProcessWatcher getWatcher(LDAPEntry entry) {
        DN dn = DN.getDN(entry.getDN());
        OSProcessWatcher watcher = getWatcher(dn.toRFCString());
        if (watcher == null) {
            watcher = new OSProcessWatcher(entry, directory, connector,
                    transaction);
            watchers.put(dn, watcher);
        }

        return watcher;
    }

    /**
     * Reads the worker process name from the tuple's old section. An empty name is ignored, as is
     * a name that no watcher is keyed by or hosts.
     */
    void updateProcessorStatistics(int tuple) {
        String connectorName = Find.firstDataWithDefault(tuple,
                "<tuple><old><workerprocess><name>", "").trim();

        if (connectorName != null && connectorName.length() != 0) {
            OSProcessWatcher watcher = this.getWatcher(connectorName);

            if (watcher != null) {
                watcher.updateInformation(connectorName, tuple);
            }
        }
    }

    /**
     * Compares the entry's computer attribute, ignoring case, with this host's name cut at the
     * first dot. With computerName host.example, an attribute of HOST returns true, while
     * host.example or a missing attribute returns false.
     */
    private boolean isValidComputerName(LDAPEntry entry) {
        String procComputerName = LDAPUtil.getStringValue(entry, "computer", "");
        String monitorHostName = computerName;
        int firstDot = monitorHostName.indexOf('.');
        monitorHostName = firstDot == -1 ? monitorHostName : monitorHostName
                .substring(0, firstDot);
        return procComputerName.equalsIgnoreCase(monitorHostName);
    }

    /**
     * Reloads at most once per message, on the first soap nodes DN, and returns true in every
     * case, including when the reload fails and is logged.
     */
    public boolean onReceive(int cacheMessage) {
        int[] dns = Find.match(cacheMessage, "?<dn>");
        for (int i = 0; i < dns.length; i++) {
            String dnValue = Node.getData(dns[i]);

            // Only process updates of soap nodes.
            int secondComma = dnValue.indexOf(",", dnValue.indexOf(",") + 1)
                    + 1;
            // For cn=a,cn=b,cn=soap nodes,o=x the text after the second comma starts with cn=soap
            // nodes and matches. With fewer than two commas, indexOf returns -1, the sum becomes
            // 0, and the whole DN is tested.
            if (dnValue.substring(secondComma).toLowerCase().startsWith(
                    "cn=soap nodes")) {
                try {
                    this.loadOSProcesses();
                    this.loadStandAloneSOAPProcessors();
                } catch (Exception exception) {
                    if (monitorLogger.isErrorEnabled()) {
                        monitorLogger.error("Failed with exception", exception);
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Appends the information of all watched processors to the response node.
     */
    void getList(int responseNode) {
        Enumeration e = this.watchers.elements();
        while (e.hasMoreElements()) {
            OSProcessWatcher wpw = (OSProcessWatcher) e.nextElement();
            wpw.appendInformation(responseNode);
        }
    }
}
