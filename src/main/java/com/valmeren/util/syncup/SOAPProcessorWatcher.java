package com.valmeren.util.syncup;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.syncup.statereg.StateRegistryListener;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class which allows to track when a SOAP processor starts/stops and
 * inform the appropriate interface user.
 * 
 */
public abstract class SOAPProcessorWatcher {

    private SyncUp m_syncup = null;

    private LocalStateRegistryListener m_listener = null;
    private String m_xpath;
    // Keeps the SP dn with the status (Started, Problem, Stopped )
    private Hashtable m_hash4SPDNs = null;

    /**
     * Constructor
     * 
     * @param dir
     * 
     */
    public SOAPProcessorWatcher(LDAPDirectory dir) throws SyncUpException {
        // Any SyncUp instance already created is reused.
        m_syncup = SyncUp.getPrefferedSyncUp(dir);
        initialize();
    }

    /*
     * Creates the listener for all processors
     */
    private void initialize() {

        // An unfiltered match that tracks every processor in the state registry.
        m_xpath = "<processor>";

        m_listener = new LocalStateRegistryListener();
        // Unlike SOAPNodeWatcher, the map is filled before the listener is added, so the first
        // callback sees a complete map.
        fillMap();
    }

    private void fillMap() {
        m_hash4SPDNs = new Hashtable();
        int[] processors = m_syncup.getStateRegistry().get(m_xpath);

        if (processors != null && processors.length > 0) {
            try {
                for (int i = 0; i < processors.length; i++) {
                    String dn = Node.getAttribute(processors[i], "name");

                    // Check if it has error...
                    int problemNode = 0;

                    if (processors[i] != 0) {
                        problemNode = Find.firstMatch(processors[i], "<><><><problem>");
                    }

                    String status = problemNode != 0 ? "Problem" : null;

                    if (status == null) {
                        int statusNode = Node.getFirstElement(processors[i]);
                        // In the case of no server then status node will be null. So status should be "stopped"
                        status = Node.getDataElement(statusNode, "status", "Stopped");
                    }
                    m_hash4SPDNs.put(dn, status);
                }
            } finally {
                // Don't forget to delete the returned nodes
                for (int i = 0; i < processors.length; i++) {
                    Node.delete(processors[i]);
                }
                processors = null;
            }
        }
        /*
         * Register for the state registry to see any change on the cluster
         */
        m_syncup.getStateRegistry().addListener(m_xpath, m_listener);
    }

    /**
     * Stops the service.
     */
    public void stop() {
        if (m_listener != null) {
            m_syncup.getStateRegistry().removeListener(m_listener);
            m_listener = null;
        }
        m_hash4SPDNs.clear();
    }

    private void handleSOAPProcessorChange() {
        // Same two-pass diff as in SOAPNodeWatcher: known DNs first, then the leftover nonzero
        // handles as new processors.
        int[] processors = m_syncup.getStateRegistry().get(m_xpath);

        int node2Delete = 0;
        // First loop: check those in the map to see if any of them changed status
        Enumeration enumer = m_hash4SPDNs.keys();

        while (enumer.hasMoreElements()) {
            String newStatus = "Stopped";

            String dn = (String) enumer.nextElement();
            if (processors != null && processors.length > 0) {
                try {
                    node2Delete = 0;

                    for (int i = 0; i < processors.length; i++) {
                        if (processors[i] != 0 && Node.getAttribute(processors[i], "name").equals(dn)) {
                            int problemNode = 0;

                            if (processors[i] != 0) {
                                problemNode = Find.firstMatch(processors[i], "<><><><problem>");
                            }

                            if (problemNode != 0) {
                                newStatus = "Problem";
                            } else {
                                newStatus = Find.firstDataWithDefault(processors[i], "<><workerprocess><status>",
                                        "Stopped");
                            }
                            node2Delete = processors[i];
                            // Marks the handle as consumed so the second loop skips it and it is
                            // not deleted twice.
                            processors[i] = 0;
                            break;
                        }
                    }
                } finally {
                    Node.delete(node2Delete);
                }
            }

            // A DN that is missing from the snapshot keeps the default "Stopped".
            String oldStatus = (String) m_hash4SPDNs.put(dn, newStatus);
            handleStatusChange(dn, oldStatus, newStatus);
        }

        if (processors != null) {
            // Second loop: add new Processors
            try {
                for (int i = 0; i < processors.length; i++) {
                    if (processors[i] != 0) {
                        String dn = Node.getAttribute(processors[i], "name");
                        int problemNode = 0;

                        if (processors[i] != 0) {
                            problemNode = Find.firstMatch(processors[i], "<><><><problem>");
                        }

                        String newStatus;

                        if (problemNode != 0) {
                            newStatus = "Problem";
                        } else {
                            newStatus = Find.firstDataWithDefault(processors[i], "<><workerprocess><status>", "Stopped");
                        }

                        handleStatusChange(dn, null, newStatus);
                        m_hash4SPDNs.put(dn, newStatus);
                    }
                }
            } finally {
                // Don't forget to delete the returned nodes
                for (int i = 0; i < processors.length; i++) {
                    // Frees every remaining handle even when a callback throws.
                    Node.delete(processors[i]);
                    processors[i] = 0;
                }
            }
        }
    }

    private final void handleStatusChange(String dn, String oldStatus, String newStatus) {
        if (oldStatus == null || !oldStatus.equals(newStatus)) {
            if (newStatus.equals("Started")) {
                // The service is up again
                onSOAPProcessorReady(dn);
            } else if (oldStatus != null && oldStatus.equals("Started")) {
                // The service is now down
                onSOAPProcessorNotReady(dn);
            }
        }
    }

    /**
     * Called whenever the SOAP Processor is started.
     * 
     * @param dn
     *            The DN of the processor reported to be ready.
     */
    public abstract void onSOAPProcessorReady(String dn);

    /**
     * Called whenever the SOAP Processor is reported to be not ready.
     * 
     * @param dn
     *            The DN of the processor reported to NOT be ready.
     */
    public abstract void onSOAPProcessorNotReady(String dn);

    class LocalStateRegistryListener implements StateRegistryListener {

        /**
         * Called whenever the node the client is listening to is changed.
         */
        public void onNodeChange() {
            handleSOAPProcessorChange();
        }
    }
}
