package com.valmeren.util.syncup.statereg;

import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.NodeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A statereg transaction. The idea of this is that we can do many updates and then
 * commit them all to the registry as one transaction.
 *
 */
public class StateRegistryTransaction {
    /**
     * The registry that builds the action messages and receives the combined change on commit.
     */
    private StateRegistryImpl stateRegistry = null;
    /**
     * Holds one NodeObject per queued action, in call order; commit sends them in that order.
     */
    private List delayed = new ArrayList();

    /**
     * Create a new statereg transaction. Updates will not be applied until <code>commit</code> is called.
     * @param stateRegistry
     */
    public StateRegistryTransaction(StateRegistryImpl stateRegistry) {
        this.stateRegistry = stateRegistry;
    }

    /**
     * Add an insert to the transaction. The node is inserted in the
     * statereg when the transaction is committed.
     *
     * @param xpath
     * @param node
     * @throws StateRegistryException
     */
    public synchronized void addInsert(String xpath, int node) throws StateRegistryException {
        // Rule for all add methods: once the NodeObject wraps the node, actionNode is set to 0, so
        // the finally block no longer deletes a node the list now owns. If any step before that
        // throws, the partly built action node is deleted.
        int actionNode = stateRegistry.createActionMessage();
        try {
            Node.setAttribute(actionNode, "action", String.valueOf(10));
            Node.setAttribute(actionNode, "parentxpath", new StringBuffer().append("<>").append(xpath).toString());
            // Appends a duplicate of the caller's node, so the caller keeps ownership of node and
            // may free or reuse it after this call.
            Node.duplicateAndAppendToChildren(node, node, actionNode);
            NodeObject update = new NodeObject(actionNode);
            actionNode = 0;
            delayed.add(update);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Add an update to the transaction. The node is updated in the
     * statereg when the transaction is committed.
     *
     * @param xpath
     * @param node
     * @throws StateRegistryException
     */
    public synchronized void addUpdate(String xpath, int node) throws StateRegistryException {
        int actionNode = stateRegistry.createActionMessage();
        try {
            Node.setAttribute(actionNode, "action", String.valueOf(11));
            Node.setAttribute(actionNode, "nodexpath", new StringBuffer().append("<>").append(xpath).toString());
            Node.duplicateAndAppendToChildren(node, node, actionNode);
            NodeObject update = new NodeObject(actionNode);
            actionNode = 0;
            delayed.add(update);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Add an insert-or-update to the transaction. The node is inserted or
     * updated in the statereg when the transaction is committed.
     *
     * @param parentXPath
     * @param nodeXPath
     * @param node
     * @throws StateRegistryException
     */
    public synchronized void addInsertOrUpdate(String parentXPath, String nodeXPath, int node) throws StateRegistryException {
        int actionNode = stateRegistry.createActionMessage();
        try {
            Node.setAttribute(actionNode, "action", String.valueOf(12));
            Node.setAttribute(actionNode, "parentxpath", new StringBuffer().append("<>").append(parentXPath).toString());
            Node.setAttribute(actionNode, "nodexpath", new StringBuffer().append("<>").append(nodeXPath).toString());
            Node.duplicateAndAppendToChildren(node, node, actionNode);
            NodeObject update = new NodeObject(actionNode);
            actionNode = 0;
            delayed.add(update);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Add a delete operation to the transaction. The node is deleted from the
     * statereg when the transaction is committed.
     *
     * @param xpath
     * @throws StateRegistryException
     */
    public synchronized void addDelete(String xpath) throws StateRegistryException {
        int actionNode = stateRegistry.createActionMessage();
        try {
            Node.setAttribute(actionNode, "action", String.valueOf(13));
            Node.setAttribute(actionNode, "nodexpath", new StringBuffer().append("<>").append(xpath).toString());
            NodeObject update = new NodeObject(actionNode);
            actionNode = 0;
            delayed.add(update);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Commit the actions in this transaction.
     *
     * @throws StateRegistryException
     */
    public synchronized void commit() throws StateRegistryException {
        // An empty transaction sends nothing to the registry.
        if (delayed.size() == 0) {
            return;
        }
        int actionNode = stateRegistry.createActionMessage();
        try {
            Node.setAttribute(actionNode, "action", String.valueOf(20));
            for (int i = 0; i < delayed.size(); i++) {
                NodeObject action = (NodeObject) delayed.get(i);
                // stopTracking hands the native node over and it becomes a child of the commit
                // node, so the delete in the finally block frees the whole batch at once.
                Node.appendToChildren(action.stopTracking(), actionNode);
            }
            stateRegistry.stateRegistryChange(actionNode);
        } catch (SyncUpException e) {
            throw new StateRegistryException("Commit failed", e);
        } finally {
            // The list is cleared whether or not stateRegistryChange succeeded, as the batch is
            // freed here; an action not yet handed over is freed by its NodeObject.
            delayed.clear();
            Node.delete(actionNode);
        }
    }

    /**
     * Discard the actions in the transaction.
     */
    public synchronized void abort() {
        if (delayed.size() == 0) {
            return;
        }
        for (int i = 0; i < delayed.size(); i++) {
            NodeObject action = (NodeObject) delayed.get(i);
            // Frees each queued node, since nothing else deletes them once they are discarded.
            Node.delete(action.stopTracking());
        }
        delayed.clear();
    }

}
