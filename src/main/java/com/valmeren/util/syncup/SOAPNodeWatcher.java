package com.valmeren.util.syncup;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.syncup.statereg.StateRegistryListener;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class which allows to track when a specific SOAP node starts/stops and
 * inform the appropriate interface user.
 * 
 */
public abstract class SOAPNodeWatcher {

    private SyncUp m_syncup = null;

    private LocalStateRegistryListener m_listener = null;
    private String m_xpath;
    // Keeps the SP dn with the status (Started, Problem, Stopped )
    private Hashtable m_hash4SPDNs = null;

    /**
     * Constructor
     * 
     * @param dir
     * @param soapNodeDN
     * 
     */
    public SOAPNodeWatcher(LDAPDirectory dir, String soapNodeDN) throws DirectoryException, SyncUpException,
            SOAPNodeWatcherException {
        // Any SyncUp instance already created is reused, so the preferred protocol matters only if
        // this is the first call in the process.
        m_syncup = SyncUp.getPrefferedSyncUp(dir);
        // This throws SOAPNodeWatcherException when the DN is null or not a SOAP node, so no
        // listener is left registered in that case.
        initialize(soapNodeDN);
    }

    /*
     * Checks if the specified DN specifies a SOAP node.
     * @param dn The DN of the processor to check regarding its status.
     */
    private boolean isSOAPNode(String dn) {
        // A DN is accepted only while connected and only when its direct parent's RDN value is
        // "soap nodes".
        DN targetDN = DN.getDN(dn);
        boolean isSOAPNode = false;

        // If we are not connected we cannot check
        if (m_syncup.isConnected() && targetDN.isDN()) {
            DN parentDN = targetDN.getParent();
            if (parentDN != null) {
                isSOAPNode = "soap nodes".equals(parentDN.getRDN().getValue());
            }
        }
        return isSOAPNode;
    }

    /*
     * Registers the listener for the processors of the given SOAP node
     */
    private void initialize(String soapnodeDN) throws SOAPNodeWatcherException {

        // The null check must stay before isSOAPNode, which would otherwise parse a null DN.
        if (soapnodeDN == null || !isSOAPNode(soapnodeDN)) {
            throw new SOAPNodeWatcherException("Invalid SOAP Node DN.");
        }
        // The filter matches only processor entries whose node attribute equals the given DN.
        m_xpath = "<processor node=\"" + soapnodeDN + "\">";

        m_listener = new LocalStateRegistryListener();
        /*
         * Need to register for the state registry to see any change on the cluster
         */
        m_syncup.getStateRegistry().addListener(m_xpath, m_listener);
        // The listener is registered before the map is filled, so a change that arrives meanwhile
        // may run against a map that is still being built.
        fillMap();
    }

    private void fillMap() {
        m_hash4SPDNs = new Hashtable();
        // The registry returns node handles owned by the caller; every handle must be passed to
        // Node.delete.
        int[] processors = m_syncup.getStateRegistry().get(m_xpath);

        if (processors != null && processors.length > 0) {
            try {
                for (int i = 0; i < processors.length; i++) {
                    String dn = Node.getAttribute(processors[i], "name");

                    // Check if it has error...
                    int problemNode = 0;

                    // A zero handle is skipped for the problem search and then falls through to
                    // the default status "Stopped".
                    if (processors[i] != 0) {
                        problemNode = Find.firstMatch(processors[i], "<><><><problem>");
                    }

                    // A problem element wins over any reported status.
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
                    // Deleting in finally frees the handles even when reading one of them throws.
                    Node.delete(processors[i]);
                }
                processors = null;
            }
        }
    }

    /**
     * Stops the service.
     */
    public void stop() {
        if (m_listener != null) {
            m_syncup.getStateRegistry().removeListener(m_listener);
            m_listener = null;
        }
        // The map is cleared after removing the listener so that no change callback refills it
        // afterwards.
        m_hash4SPDNs.clear();
    }

    private void handleSOAPProcessorChange() {
        int[] processors = m_syncup.getStateRegistry().get(m_xpath);

        // Holds the single matched handle for this key, so the finally block frees only that one;
        // zero means nothing matched.
        int node2Delete = 0;
        // First loop: check those in the map to see if any of them changed status
        Enumeration enumer = m_hash4SPDNs.keys();

        // A known DN that is missing from the new snapshot is treated as "Stopped", which fires
        // not-ready if it was "Started".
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
                            node2Delete = processors[i]; // Remember it. Delete it in finally.
                            // Zeroing the slot marks it as consumed, so the second loop sees only
                            // processors that are new since the last update.
                            processors[i] = 0;
                            break;
                        }
                    }
                } finally {
                    Node.delete(node2Delete);
                }
            }

            // put returns the previous status, which is needed to detect the transition.
            String oldStatus = (String) m_hash4SPDNs.put(dn, newStatus);
            handleStatusChange(dn, oldStatus, newStatus);
        }

        // Entries left nonzero here are processors not yet in the map; they are reported with a
        // null old status.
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
                    // Consumed slots are already zero; deleting handle zero relies on Node.delete
                    // accepting it.
                    Node.delete(processors[i]);
                    processors[i] = 0;
                }
            }
        }
    }

    /**
     * Only a change into "Started" fires ready, and only a change out of "Started" fires
     * not-ready. For example, "Stopped" to "Problem" fires nothing, and "Started" to "Problem"
     * fires not-ready.
     */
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
     * Called whenever the SOAP Node is started.
     * 
     * @param dn
     *            The DN of the processor reported to be ready.
     */
    public abstract void onSOAPProcessorReady(String dn);

    /**
     * Called whenever the SOAP Node is reported to be not ready.
     * 
     * @param dn
     *            The DN of the processor reported to NOT be ready.
     */
    public abstract void onSOAPProcessorNotReady(String dn);

    /**
     * Inner class so the callback can reach the watcher's private state.
     */
    class LocalStateRegistryListener implements StateRegistryListener {

        /**
         * Called whenever the node the client is listening to is changed.
         */
        public void onNodeChange() {
            handleSOAPProcessorChange();
        }
    }
}
