package com.valmeren.bdf;

import com.valmeren.bdf.soap.Body;
import com.valmeren.bdf.soap.BodyBlock;
import com.valmeren.connector.dom.Connector;
import com.valmeren.connector.dom.SOAPMessage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.SynchronizationException;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.logger.CordysLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Synchronization class allows BusinessDocumentManagers to be synchronized in one transactional
 * action. In the BDF business document model, business document managers are grouped
 * per functional domain and object type. For instance, organisational unit managers may 
 * be grouped per company, whereas the employee manager can be grouped for all employees within 
 * all companies. However, it is not always practical to keep seperate transactions for each
 * manager. For instance, if one hires an employee, a transaction must be created for the
 * employee manager, and for the organisation manager (adding the count of employees).
 * <br>
 * When using this class, the developer can pass all managers that need to flush their buffers
 * to this manager. On execution, the updates of the managers are sent to their backends and
 * the result will be merged back into the managers.<br>
 * This class makes use of protected methods in the BusinessDocumentManager.
 * @see BusinessDocumentManager#mergeUpdate(BodyBlock, BodyBlock, boolean)
 * @see BusinessDocumentManager#excludeAllFromNextSynchronize()
 * @see BusinessDocumentManager#getUpdate() 
 * @see BusinessDocumentManager#getBackend()
 */
public class Synchronization
{
    /**
     * Fixed by the first manager added; every later manager must use an equal connector.
     */
    private Connector connector;
    private com.valmeren.bdf.soap.Envelope requestEnvelope;
    private com.valmeren.bdf.soap.Body requestBody;
    /**
     * Maps a SOAP node name to its SyncBackend, so all updates for one backend travel in one
     * request.
     */
    private java.util.Dictionary syncsPerBackend = new Hashtable();
    private java.util.Dictionary localTuples = new Hashtable();
    private com.valmeren.util.guid.Guid transactionId = null;
    /**
     * Holds the value given to setUnconditional; false until it is set.
     */
    private boolean conditional = false;
    /**
     * BDFLogger to print debug statements with.
     */
    static CordysLogger bdfLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.TIGER");
    /**
     * Creates a new empty synchronization manager.
     */
    public Synchronization()
    {

    }
    /**
     * Creates a new synchronization manager for a number of business document managers.
     * @param managers The managers to synchronize (array can contain <code>null</code> values)
     * @throws DirectoryException Error retrieving directory information.
     */
    public Synchronization(BusinessDocumentManager [] managers) throws DirectoryException
    {
        // Null entries are skipped.
        for(int i=0; i<managers.length; i++)
        {
            if(managers[i]!=null)
            { 
                addManager(managers[i]);
            }
        }
    }
    
    public Synchronization(Connector connector) {
    	
	}
	/**
     * Adds a business document manager to this synchronization context.
     * @param manager The business document manager to add
     * @throws DirectoryException Error retrieving directory information
     */
    public void addManager(BusinessDocumentManager manager) throws DirectoryException   
    {
        // A manager with a different connector is rejected with IllegalStateException.
        if(this.connector == null) connector = manager.getConnector();
        if(!this.connector.equals(manager.getConnector()))
        {
            throw new IllegalStateException("Cannot add manager from a different connector");
        }
        
        // The backend is chosen by the update's namespace and local name, so managers resolving to
        // the same SOAP node share a request.
        BodyBlock update = manager.getUpdate();
        String soapNode = manager.getConnector().getMiddleware().
            getDirectory().findSOAPNode(update.getNamespaceURI(), update.getLocalName());
            
        SyncBackend sb = (SyncBackend)syncsPerBackend.get(soapNode);
        if(sb==null)
        {
            sb = new SyncBackend();
            syncsPerBackend.put(soapNode, sb);
            sb.connector = manager.getConnector();
        }
        // A repeated add is logged and ignored, so its update is not appended twice.
        if(sb.managers.contains(manager))
        {
            if(bdfLogger.isWarningEnabled())
            {
                bdfLogger.warn("Adding manager for the second time to Synchronization. Unnecessary.");    
            }
            return;
        }
        sb.managers.addElement(manager);
        
        if(bdfLogger.isDebugEnabled())
        {
            bdfLogger.debug("Adding manager "+manager+" for backend "+soapNode+" to synchronization");
        }
        
        // sync_id is the manager's index within this backend. For example, the third manager gets
        // "2". updateLocalMemory uses it to route the reply.
        update.setAttribute("sync_id", ""+(sb.managers.size()-1));
        if(sb.request == null)
        {
            // Created when the backend's first manager is added, with no SOAP processor given.
            sb.request = manager.getConnector().createSOAPMessage(soapNode, null);
        }
        // Update blocks keep the order in which the managers were added.
        sb.request.getEnvelope().getBody(true).appendChild(update);
    }
    /**
     * Sets the transaction ID of this synchronization
     * @param transactionIdentifier The transaction identifier
     */
    public void setTransactionId(com.valmeren.util.guid.Guid transactionIdentifier)
    {
        transactionId = transactionIdentifier;
    }
    /**
     * Retrieves the transaction ID, if set
     * @return The transaction identifier, or null if not set
     */
    public com.valmeren.util.guid.Guid getTransactionId()
    {
        return transactionId;
    }
    /**
     * Sets the unconditional flag of the transaction.
     * @param conditional The new value of the flag
     */
    public void setUnconditional(boolean conditional)
    {
        this.conditional = conditional;
    }
    /**
     * Retrieves the flag set through {@link #setUnconditional(boolean)}
     * @return The value of the flag, false if never set
     */
    public boolean isUnconditional()
    {
        return conditional;
    }
    /**
     * Executes the synchronization using a synchronous communication to the backend.
     * All business document managers that are part of this synchronization context
     * are merged. A TimeoutException is thrown if the configured timeout of the connector
     * is reached without a response from the backend.
     * @throws SynchronizationException The update of the managers failed
     * @throws TimeoutException Timeout expired in calling the backend
     * @throws ExceptionGroup An unexpected fault occured in the BDF layer
     */
    public void execute() throws SynchronizationException, TimeoutException, ExceptionGroup
    {
        // Every backend is called before any manager is merged. Calls go one after another through
        // sendAndWait.
        Enumeration backends = syncsPerBackend.elements();
        Vector errorList = new Vector();
        
        while(backends.hasMoreElements())
        {
            SyncBackend sb = (SyncBackend)backends.nextElement();        
            if(sb.objectsPresent)
            {
                int numMgrs = sb.managers.size();
                for(int i=0; i<numMgrs; i++)
                {
                    BusinessDocumentManager manager = (BusinessDocumentManager)
                        sb.managers.elementAt(i);
                    // Each manager is excluded from its next synchronize before the request is
                    // sent.
                    manager.excludeAllFromNextSynchronize();
                }
                sb.response = connector.sendAndWait(sb.request);
            }
        }
        
        SynchronizationException firstFault = null;
        backends = syncsPerBackend.elements();
        while(backends.hasMoreElements())
        {
            SyncBackend sb = (SyncBackend)backends.nextElement();        
            try
            {
                updateLocalMemory(sb);
            }
            catch(SynchronizationException se)
            {
                if(firstFault == null) firstFault = se;
            }
        }
        if(firstFault != null) throw firstFault;
    }
    private void updateLocalMemory(SyncBackend sb) throws SynchronizationException
    {
        if(!sb.objectsPresent) return;
        BodyBlock updateResponse, updateRequest;
        int managerPosition;
        Body responseBody = sb.response.getEnvelope().getBody(true);
        Body requestBody = sb.request.getEnvelope().getBody(true);
        // One fault anywhere in the reply marks the merge as failed for every manager of this
        // backend.
        boolean transactionFailed = responseBody.hasFault();
        
        updateResponse = responseBody.getFirstBodyBlock();
        updateRequest = requestBody.getFirstBodyBlock();
        
        // Reply blocks are paired with request blocks by position. Once the reply runs out, null
        // is passed as the response.
        while(updateRequest != null)
        {
            String syncId = updateRequest.getAttribute("sync_id");
            try
            {
                managerPosition = Integer.parseInt(syncId);
                // An out-of-range sync_id is skipped silently; a non-numeric one is logged.
                if(managerPosition>=0 && managerPosition<sb.managers.size())
                {
                    BusinessDocumentManager manager = (BusinessDocumentManager)
                        sb.managers.elementAt(managerPosition);
                    manager.mergeUpdate(updateRequest, updateResponse, transactionFailed);
                }
            }
            catch(NumberFormatException nfe)
            {
                if(bdfLogger.isErrorEnabled())
                {
                    bdfLogger.error("Received update body block with invalid 'sync_id' attribute");
                }
            }
            
            updateRequest = updateRequest.getNextBodyBlock();
            if(updateResponse != null) updateResponse = updateResponse.getNextBodyBlock();
        }
        // Faults are thrown only after every manager has merged, so each manager has seen the
        // outcome first.
        sb.response.getEnvelope().throwFaults("Failed to synchronize");        
    }
    private class SyncBackend
    {
        Connector connector;
        SOAPMessage request, response;
        boolean objectsPresent = true;
        /**
         * A manager's index here is its sync_id.
         */
        Vector managers = new Vector(); // Vector<BusinessDocumentManager>
    }
}
