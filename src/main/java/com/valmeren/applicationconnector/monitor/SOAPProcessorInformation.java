package com.valmeren.applicationconnector.monitor;

import com.valmeren.directory.soap.DN;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.statereg.StateRegistryException;
import com.valmeren.util.syncup.statereg.StateRegistryTransaction;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/**
 * Information about a SOAP Processor known to the monitor.
 * 
 */
class SOAPProcessorInformation
{
    /**
     * The DN of the SOAP Processor.
     */
    private String processorDN = null;

    /**
     *  The DN of the SOAP node.
     */
    private String soapNodeDN = null;

    /**
     * A tuple containing information about the SOAP Processor
     */
    private int tuple = 0;
    
    private StateRegistryTransaction stateRegTransaction = null;

    /**
     * The CordysLogger for the ApplicationConnector-Monitor.
     */
    static CordysLogger monitorLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");

    /**
     * Construct an instance of this class using an entry retrieved from the LDAP directory.
     * 
     * @param aEntry The entry retrieved from the directory.
     */
    SOAPProcessorInformation(LDAPEntry aEntry, StateRegistryTransaction stateRegTransaction)
    {
        this.processorDN = aEntry.getDN();
        // The processor entry is expected to sit directly under its SOAP node in the directory, so
        // the parent DN identifies that node.
        this.soapNodeDN = DN.getDN(this.processorDN).getParent().toString();
        this.stateRegTransaction = stateRegTransaction;
    }

    /**
     * Update the information about this SOAP Processor unless the new tuple has a lower sequence-number
     * than the current one. The sequence-number is taken from the workerprocess.
     * 
     * @param newTuple The new state of this SOAP Processor as a tuple.
     * @return true, when the problems or the status have changed.
     */
    synchronized boolean updateInformation(int newTuple)
    {
        boolean needs2UpdateRegistry = false;
        // Check if the received message has a lower sequence-number, because
        // late delivered requests can appear ' more recent'
        if (this.tuple != 0 && newTuple != 0) {
            // check if the new tuple is more recent, if it is, then continue
            // otherwise return.
            if (getSequenceNr(newTuple, Long.MAX_VALUE) < getSequenceNr(this.tuple, Long.MIN_VALUE)) {
                if (monitorLogger.isWarningEnabled()) {
                    monitorLogger.warn(" A previous sequence numbered request arrived latter. Old-number=" +
                            getSequenceNr(this.tuple, Long.MIN_VALUE) + ", New sequence-number=" + 
                            getSequenceNr(newTuple, Long.MIN_VALUE)  );
                }
                return false;
            }
        }

        // Compare the problems of the old processor tuple and the new processor tuple
        int oldProblemNode = Find.firstMatch(this.tuple, "<tuple><old><workerprocess><problems>");
        int newProblemNode = Find.firstMatch(newTuple, "<tuple><old><workerprocess><problems>");
        
        // Problems are compared only when both tuples have them; a problems block that appears or
        // disappears alone does not set this flag.
        if(oldProblemNode != 0 && newProblemNode != 0) {
            // when the problems are different, then call for updating the tuple structure
            if (Find.listCompare(oldProblemNode, oldProblemNode, newProblemNode, newProblemNode, 99999, 256) != 0) {
                needs2UpdateRegistry = true;
            }
        }
        
        String oldStatus = getStatus(this.tuple);
        // The stored tuple is owned by this object: the old one is freed, and a copy of the
        // caller's tuple is kept, so the caller may delete its own.
        Node.delete(this.tuple);
        this.tuple = Node.duplicate(newTuple);
        String newStatus = getStatus(this.tuple);
        
        // Set the DN of the processor in the workerprocess node
        Node.setDataElement(this.tuple, "name", this.processorDN);
        Node.setDataElement(Node.getElement(Node.getElement(this.tuple, "old"), "workerprocess"), "name", this.processorDN);
        // The registry is updated on every accepted tuple, even when the return value is false.
        updateStateRegistry();
        boolean statusChange = !newStatus.equals(oldStatus);
        if (statusChange) {
            if (monitorLogger.isInfoEnabled()) {
                monitorLogger.info(processorDN + " transition " + oldStatus + " -> " + newStatus);
            }
        }
        return needs2UpdateRegistry ||  statusChange;
    }

    /**
     * Returns the status of this processor as listed in the given tuple
     * 
     * @param tupleNode
     * @return the status, or an empty string if not present
     */
    private String getStatus(int tupleNode)
    {
        return Node.getDataElement( Node.getElement(Node.getElement(tupleNode, "old"), "workerprocess"), "status", "");
    }
    
    /**
     * Returns the sequence number of the workerprocess in the given tuple
     * @param tupleNode
     * @param defaultValue value used when no sequence number is present
     * @return the sequence number
     */
    private long getSequenceNr(int tupleNode, long defaultValue)
    {
        String sqNr =  Node.getDataElement( Node.getElement(Node.getElement(tupleNode, "old"), "workerprocess"), "sequence-number", (defaultValue + ""));
        // A sequence-number that is not numeric throws NumberFormatException out of
        // updateInformation.
        return Long.parseLong(sqNr);
    }
    
    
    /**
     * Update the state-registry with the worker-process node.
     * 
     */
    public void updateStateRegistry()
    {
        if (this.stateRegTransaction == null) {
            return;
        }

        int workerProcessNode = Node.getElement(Node.getElement(this.tuple, "old"), "workerprocess");
        String xpath = "<processor name=\"" + this.processorDN + "\">";
        int processorNode = Node.getDocument(workerProcessNode).createElement("processor");
        try {
            Node.setAttribute(processorNode, "name", this.processorDN);
            Node.setAttribute(processorNode, "node", this.soapNodeDN);
            int newInfo = Node.duplicateAndAppendToChildren(workerProcessNode, workerProcessNode, processorNode);
            // The copied workerprocess is marked transient before it is queued; the commit thread
            // sends it later.
            Node.setAttribute(newInfo, "transient", "true");
            this.stateRegTransaction.addInsertOrUpdate("", xpath, processorNode);
        } catch (StateRegistryException e) {
            if (monitorLogger.isErrorEnabled()) {
                monitorLogger.error("StateRegistryException", e);
            }
        } finally {
           // The registry insert is expected to take its own copy, because the temporary element
           // is deleted here on both success and failure.
           Node.delete(processorNode);
        }
    }

    /**
     * Append more information to the tuple.
     * 
     * @param dataset The new information dataset.
     */
    synchronized void appendInformation(int dataset)
    {
        // The caller keeps ownership of dataset; only a copy is attached.
        Node.duplicateAndAppendToChildren(this.tuple, this.tuple, dataset);
    }

}
