/*
 * Keeps a replicated XML tree of per-host data and turns local writes into serialized action
 * messages for SyncUp. Writes from insert, update, insertOrUpdate and delete build an Update
 * element that carries this host's PID, an action code and path attributes, and hand its bytes to
 * SyncUp. onStateRegistryMessage parses such bytes and applies them under the sender's member node
 * below the root, collecting path-matched listeners to call. onNewStateRegistryState swaps in a
 * whole new tree; on a master it republishes its own member subtree while local writes wait. Tree
 * changes, reads and the listener list share this object's lock, and start() must run before any
 * write.
 */
package com.valmeren.util.syncup.statereg;

import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.clients.LocalSyncUp;
import com.valmeren.util.syncup.clients.MasterSyncUp;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class StateRegistryImpl implements StateRegistry {
    /**
     * Name of the root child that lists the current members; it is separate from the per-host
     * member data elements, which findMemberNode finds by their name attribute.
     */
    private static final String MEMBERSHIP = "membership";

    // Tag Names
    public static final String NODE_XPATH = "nodexpath";
    /**
     * These strings are written into action messages and read back by the *Internal methods, so
     * every host must use the same values.
     */
    public static final String PARENT_XPATH = "parentxpath";
    public static final String NAME = "name";

    /**
     * UPDATE is the element name of each action message; MEMBER is both the sender attribute and
     * the per-host data element name; ACTION holds the numeric code.
     */
    public static final String UPDATE = "Update";
    public static final String MEMBER = "member";
    public static final String ACTION = "action";

    // Default State of a StateRegistry.
    public static final byte[] DEFAULT_STATE = "<root/>".getBytes();

    // Logger instance
    private static CordysLogger logger = SyncUp.getLogger();

    // Types of registry update
    protected static final int UPDATE_MEMBER = 3;
    /**
     * Codes travel as the action attribute text and are read back with getAttributeInt; a missing
     * or unparsable code reads as -1 and falls to the logging default of the dispatch switch.
     */
    protected static final int INSERT_XPATH = 10;
    protected static final int UPDATE_XPATH = 11;
    protected static final int INSERT_OR_UPDATE_XPATH = 12;
    protected static final int DELETE_XPATH = 13;
    protected static final int TRANSACTION = 20;

    /**
     * Used to parse received states and messages and to create detached action elements.
     */
    private Document doc = new Document();

    /**
     * Root of the live tree; replaced wholesale by onNewStateRegistryState, so readers take it
     * under this object's lock.
     */
    private volatile int m_rootNode = 0;

    private SyncUp m_mySyncup = null;

    /**
     * Sender id written into every action message; while it is null createActionMessage refuses
     * all writes.
     */
    private String m_myPID = null;

    /**
     * Holds ListenerEntry objects; read and changed only while holding this object's lock.
     */
    private ArrayList listeners = new ArrayList();

    // Set while this host republishes its own data after a new state was received.
    // While this is on, other updates from this host wait.
    private volatile boolean m_holdUpdates = false;

    // Used to wait for and signal the end of the republishing of this host's data.
    private Object m_lockUpdates = new Object();

    /**
     * Writes fail until start() has resolved the PID.
     */
    public StateRegistryImpl(SyncUp syncup) {
        m_mySyncup = syncup;
    }

    public void start() {
        m_myPID = m_mySyncup.getMyPID();
        // A LocalSyncUp without a PID of its own writes under the PID from getMyMasterPID, so its
        // data lands in that member node.
        if ((m_myPID == null) && (m_mySyncup instanceof LocalSyncUp)) {
            m_myPID = ((LocalSyncUp) m_mySyncup).getMyMasterPID();
        }
    }

    /**
     * Replaces the whole tree with a received state. On a master, its own member subtree is copied
     * first so it survives the swap and is sent again as an UPDATE_MEMBER message. A null or empty
     * state leaves the root at 0. A parse failure is logged and leaves the old tree in place, and
     * listeners are notified after both success and failure.
     */
    public void onNewStateRegistryState(byte[] newState) {
        int myData = 0;
        try {
            int newRoot = 0;
            synchronized (this) {
                if (m_mySyncup instanceof MasterSyncUp) {
                    myData = Node.duplicate(findMemberNode(m_myPID));
                }
                if (newState != null && newState.length > 0)
                    newRoot = doc.load(newState);
                int oldRoot = m_rootNode;
                m_rootNode = newRoot;
                // The old tree is released only after the new root is in place and while the lock
                // is held, so no locked reader sees a deleted root.
                Node.delete(oldRoot);
            }
            if (myData != 0) {
                // Set before the sender thread starts, since that thread is what clears it.
                m_holdUpdates = true;
                publishHostData(myData);
            }
        } catch (XMLException e) {
            if (logger != null && logger.isErrorEnabled()) {
                logger.error(" Not an XML. Corruption of state. ", e);
            }
        } finally {
            // publishHostData has already written the copy into bytes, so it can be released here;
            // this also releases it when parsing failed and nothing was published.
            Node.delete(myData);
        }
        // Runs outside the lock and calls every listener regardless of path, since any part of the
        // tree may differ.
        fireOnChange();
    }

    /**
     * Rewrites the membership list and, for each departed member, strips its elements marked
     * transient="true" while keeping the rest of its member node. Listeners are notified only when
     * someone left.
     */
    public void changeMembership(PID[] newMembers, String[] oldMembers) {
        synchronized (this) {
            updateMembership(newMembers);
            for (int i = 0; i < oldMembers.length; i++) {
                removeHostData(oldMembers[i]);
            }
        }
        if (oldMembers.length > 0) {
            fireOnChange();
        }
    }

    /**
     * Applies one serialized action message. Each code goes to its handler under this lock, so
     * listener callbacks from the handlers run with the lock held. Any exception is logged, the
     * bad message is dropped, and the parsed node is always released.
     */
    public void onStateRegistryMessage(byte[] serializedData) {
        int actionMessageNode = 0;
        try {
            actionMessageNode = doc.load(serializedData);
            int action = Node.getAttributeInt(actionMessageNode, ACTION, -1);
            synchronized (this) {
                switch (action) {
                case INSERT_XPATH:
                    insertInfoInternal(actionMessageNode, null);
                    break;
                case UPDATE_XPATH:
                    updateInfoInternal(actionMessageNode, null);
                    break;
                case INSERT_OR_UPDATE_XPATH:
                    insertOrUpdateInfoInternal(actionMessageNode, null);
                    break;
                case DELETE_XPATH:
                    deleteInfoInternal(actionMessageNode, null);
                    break;
                case UPDATE_MEMBER:
                    handleUpdateMember(actionMessageNode);
                    break;
                case TRANSACTION:
                    handleTransaction(actionMessageNode);
                    break;
                default:
                    if (logger != null && logger.isErrorEnabled()) {
                        logger.error(" Cannot understand the Action node. Possible corruption of Update node.");
                    }
                }
            }
        } catch (Exception e) {
            if (logger != null && logger.isErrorEnabled()) {
                logger.error("Cannot update the new state.", e);
            }
        } finally {
            Node.delete(actionMessageNode);
            actionMessageNode = 0;
        }
    }

    /**
     * Serializes the entire tree under the lock so no change can interleave with the write.
     */
    public byte[] getState() {
        synchronized (this) {
            return Node.write(m_rootNode, m_rootNode, 0);
        }
    }

    /**
     * Returns the same static "<root/>" byte array on every call.
     */
    public byte[] getDefaultState() {
        return DEFAULT_STATE;
    }

    /**
     * Replaces the sender's whole member node with the one carried in the message. Listeners are
     * collected for the old node before it is deleted, because it can no longer be matched once
     * gone, and again for the new node.
     */
    private void handleUpdateMember(int updateNode) {
        Set matchedListeners = null;
        synchronized (this) {
            String member = Node.getAttribute(updateNode, MEMBER, null);
            int memberNode = findMemberNode(member);
            matchedListeners = getListenersForNode(memberNode, matchedListeners);
            Node.delete(memberNode);

            // The member subtree added by publishHostData is the message's first child. Example:
            // <Update member="P1" action="3"><member name="P1">…</member></Update> places that
            // member element under the root.
            int insertedNode = Node.appendToChildren(Node.getFirstChild(updateNode), 0, m_rootNode);
            matchedListeners = getListenersForNode(insertedNode, matchedListeners);
        }
        fireOnChange(matchedListeners);
    }

    /**
     * Applies each child action in order and shares one set, so listeners touched by several steps
     * are gathered together for the final notification. Child codes other than the four path
     * actions, including UPDATE_MEMBER, are skipped without a log entry.
     */
    private void handleTransaction(int transactionNode) {
        Set matchedListeners = new TreeSet();
        for (int actionNode = Node.getFirstChild(transactionNode); actionNode != 0; actionNode = Node
                .getNextSibling(actionNode)) {
            int action = Node.getAttributeInt(actionNode, ACTION, -1);
            synchronized (this) {
                switch (action) {
                case INSERT_XPATH:
                    insertInfoInternal(actionNode, matchedListeners);
                    break;
                case UPDATE_XPATH:
                    updateInfoInternal(actionNode, matchedListeners);
                    break;
                case INSERT_OR_UPDATE_XPATH:
                    insertOrUpdateInfoInternal(actionNode, matchedListeners);
                    break;
                case DELETE_XPATH:
                    deleteInfoInternal(actionNode, matchedListeners);
                    break;
                }
            }
        }
        fireOnChange(matchedListeners);
    }

    /**
     * Deletes the first node matching nodexpath under the sender's member node. If the sender has
     * no member node, a warning is logged and nothing changes or fires.
     */
    private void deleteInfoInternal(int actionMessageNode, Set callerListeners) {
        Set matchedListeners = callerListeners;
        synchronized (this) {
            String member = Node.getAttribute(actionMessageNode, MEMBER, null);
            int memberNode = findMemberNode(member);
            if (memberNode == 0) {
                if (logger != null && logger.isWarningEnabled()) {
                    logger.warn("Cannot find the corresponding node to delete using XPath.");
                }
                return;
            }
            String xpath = Node.getAttribute(actionMessageNode, NODE_XPATH, null);
            int targetNode = Find.firstMatch(memberNode, xpath);
            // Collected before the delete, because the node must still be in the tree for path
            // matching.
            matchedListeners = getListenersForNode(targetNode, matchedListeners);
            Node.delete(targetNode);
        }
        fireOnChange(matchedListeners);
    }

    /**
     * Replaces the first match under the sender's member node: the parent is remembered, the old
     * node removed and the message's child appended to that parent, so the new node ends up last
     * among its siblings rather than at the old position. A missing member node or target leaves
     * the tree and listeners untouched.
     */
    private void updateInfoInternal(int actionMessageNode, Set callerListeners) {
        Set matchedListeners = callerListeners;
        synchronized (this) {
            String member = Node.getAttribute(actionMessageNode, MEMBER, null);
            int memberNode = findMemberNode(member);
            if (memberNode == 0) {
                if (logger != null && logger.isWarningEnabled()) {
                    logger.warn("Cannot find the corresponding node to update using XPath.");
                }
                return;
            }
            String xpath = Node.getAttribute(actionMessageNode, NODE_XPATH, null);
            int targetNode = Find.firstMatch(memberNode, xpath);
            if (targetNode == 0) {
                // we tried to update a node that does not exist in this server's state repository.
                // So, we do nothing.
                return;
            }
            // Read before the delete, since the target's parent can't be reached from it
            // afterwards.
            int parentNode = Node.getParent(targetNode);
            matchedListeners = getListenersForNode(targetNode, matchedListeners);
            Node.delete(targetNode);
            targetNode = 0;
            int insertedNode = Node.appendToChildren(Node.getFirstChild(actionMessageNode), 0, parentNode);
            matchedListeners = getListenersForNode(insertedNode, matchedListeners);
        }
        fireOnChange(matchedListeners);
    }

    /**
     * Creates the sender's member node if needed, removes the first nodexpath match if there is
     * one, then appends the message's child under the first parentxpath match. With no existing
     * match this acts like insert; with one it acts like update, except that the new node goes
     * under the parentxpath node.
     */
    private void insertOrUpdateInfoInternal(int actionMessageNode, Set callerListeners) {
        Set matchedListeners = callerListeners;
        synchronized (this) {
            String member = Node.getAttribute(actionMessageNode, MEMBER, null);
            int memberNode = findOrCreateMemberNode(member);
            String nodeXPath = Node.getAttribute(actionMessageNode, NODE_XPATH, null);
            String parentXPath = Node.getAttribute(actionMessageNode, PARENT_XPATH, null);

            int targetNode = Find.firstMatch(memberNode, nodeXPath);
            if (targetNode != 0) {
                matchedListeners = getListenersForNode(targetNode, matchedListeners);
                Node.delete(targetNode);
                targetNode = 0;
            }
            // Resolved after the delete, so the lookup runs on the tree without the removed node.
            int parentNode = Find.firstMatch(memberNode, parentXPath);

            int insertedNode = Node.appendToChildren(Node.getFirstChild(actionMessageNode), 0, parentNode);
            matchedListeners = getListenersForNode(insertedNode, matchedListeners);
        }
        fireOnChange(matchedListeners);
    }

    /**
     * Appends the message's child under the first parentxpath match in the sender's member node,
     * creating that member node on a host's first write. For a single message (null caller set)
     * listeners are notified here; inside a transaction the caller notifies once at the end.
     */
    private void insertInfoInternal(int actionMessageNode, Set callerListeners) {
        Set matchedListeners = callerListeners;
        synchronized (this) {
            String member = Node.getAttribute(actionMessageNode, MEMBER, null);
            int memberNode = findOrCreateMemberNode(member);
            if (memberNode == 0) {
                if (logger != null && logger.isWarningEnabled()) {
                    logger.warn(" Could not create a member node.");
                }
                return;
            }
            String xpath = Node.getAttribute(actionMessageNode, PARENT_XPATH, null);
            int targetNode = Find.firstMatch(memberNode, xpath);
            int insertedNode = Node.appendToChildren(Node.getFirstChild(actionMessageNode), 0, targetNode);
            matchedListeners = getListenersForNode(insertedNode, matchedListeners);
        }
        if (callerListeners == null) {
            fireOnChange(matchedListeners);
        }
    }

    /**
     * Calls the listener of each entry in set order; a null set, as returned when nothing matched,
     * notifies nobody.
     */
    private void fireOnChange(Set changeListeners) {
        if (changeListeners == null) {
            return;
        }
        for (Iterator iter = changeListeners.iterator(); iter.hasNext();) {
            ListenerEntry entry = (ListenerEntry) iter.next();
            entry.listener.onNodeChange();
        }
    }

    /**
     * Copies the list under the lock and calls listeners outside it, so a listener may add or
     * remove listeners without disturbing the loop.
     */
    private void fireOnChange() {
        Object[] snapshot;
        synchronized (this) {
            snapshot = listeners.toArray();
        }
        if (snapshot.length == 0) {
            return;
        }
        for (int i = 0; i < snapshot.length; i++) {
            ((ListenerEntry) snapshot[i]).listener.onNodeChange();
        }
    }

    /**
     * Adds to the given set, creating a TreeSet on the first match, each entry whose path,
     * evaluated on the live tree, hits updateNode itself, one of its ancestors or one of its
     * descendants. With no listeners or a zero node it returns null, not the set passed in.
     * Callers hold this object's lock, which also guards listeners. Example: an entry matching
     * node A fires for a change to A's child and for a change to A's parent, but not for A's
     * sibling.
     */
    private Set getListenersForNode(int updateNode, Set matchedListeners) {
        if (listeners.size() == 0 || updateNode == 0) {
            return null;
        }
        // Get all parents of updateNode
        Integer[] parents = getParents(updateNode);

        for (int i = 0; i < listeners.size(); i++) {
            ListenerEntry entry = (ListenerEntry) listeners.get(i);

            boolean entryMatched = false;
            // Evaluated again on every call, so matches follow the tree's current shape, including
            // a node just inserted.
            int[] matchingNodes = Find.match(m_rootNode, entry.xpath);
            if (matchingNodes.length != 0) {
                // Exact matches
                for (int y = 0; entryMatched == false && y < matchingNodes.length; y++) {
                    if (matchingNodes[y] == updateNode) {
                        entryMatched = true;
                    }
                }

                // See if any of the matchingNodes of this entry is a parent of the updateNode
                for (int x = 0; entryMatched == false && x < parents.length; x++) {
                    for (int y = 0; entryMatched == false && y < matchingNodes.length; y++) {
                        if (parents[x].intValue() == matchingNodes[y]) {
                            entryMatched = true;
                        }
                    }
                }

                // See if any of the parents of listener nodes is updateNode.
                for (int y = 0; entryMatched == false && y < matchingNodes.length; y++) {
                    Integer[] matchingNodeParents = getParents(matchingNodes[y]);
                    for (int z = 0; entryMatched == false && z < matchingNodeParents.length; z++) {
                        if (matchingNodeParents[z].intValue() == updateNode) {
                            entryMatched = true;
                        }
                    }
                }
                if (entryMatched) {
                    if (matchedListeners == null) {
                        matchedListeners = new TreeSet();
                    }
                    matchedListeners.add(entry);
                }
            }
        }
        return matchedListeners;
    }

    /**
     * Walks up with Node.getParent until 0, nearest parent first and topmost ancestor last; a node
     * without a parent gives an empty array.
     */
    private Integer[] getParents(int node) {
        int parentNode = Node.getParent(node);
        ArrayList results = new ArrayList();
        while (parentNode != 0) {
            results.add(new Integer(parentNode));
            parentNode = Node.getParent(parentNode);
        }
        return (Integer[]) results.toArray(new Integer[results.size()]);
    }

    /**
     * Deletes the matches one at a time and searches again from the member node after each delete,
     * since the previous match is gone; the member node itself stays.
     */
    private void removeHostData(String member) {
        int memberNode = findMemberNode(member);
        String transientXPath = "?< transient=\"true\">"; // Remove elements that are set as transient = true
        int transientNode = Find.firstMatch(memberNode, transientXPath);
        while (transientNode != 0) {
            Node.delete(transientNode);
            transientNode = Find.firstMatch(memberNode, transientXPath);
        }
    }

    /**
     * Finds or creates the membership element under the root, drops its previous children, and
     * writes one member text element per PID from its toString.
     */
    private void updateMembership(PID[] newMembers) {
        int membershipNode = Node.getElement(m_rootNode, MEMBERSHIP);
        if (membershipNode == 0) {
            membershipNode = Node.createElement(MEMBERSHIP, m_rootNode);
        } else {
            Node.delete(Node.getFirstChild(membershipNode), 0);
        }
        for (int i = 0; i < newMembers.length; i++) {
            Node.createTextElement(MEMBER, newMembers[i].toString(), membershipNode);
        }
    }

    /**
     * Null maps to 0 without searching. Example: member "P1" builds the path <><member name="P1">.
     */
    private int findMemberNode(String member) {
        if (member == null) {
            return 0;
        }
        return Find.firstMatch(m_rootNode, new StringBuffer().append("<><").append(MEMBER).append(" ").append(NAME)
                .append("=\"").append(member).append("\">").toString());
    }

    /**
     * New member nodes are created under the root with the name attribute set, the shape
     * findMemberNode looks for.
     */
    private int findOrCreateMemberNode(String member) {
        int memberNode = findMemberNode(member);
        if (memberNode == 0) {
            memberNode = Node.createElement(MEMBER, m_rootNode);
            Node.setAttribute(memberNode, NAME, member);
        }
        return memberNode;
    }

    /**
     * Wraps a copy of this host's member subtree in an UPDATE_MEMBER message and writes it to
     * bytes before starting the sender thread, so the thread needs only the byte array and the
     * message node can be deleted at once. If no action message can be created it returns without
     * sending.
     */
    private void publishHostData(int myData) {
        byte[] payload = null;
        int actionNode = 0;
        try {
            actionNode = createActionMessage();
            Node.setAttribute(actionNode, ACTION, String.valueOf(UPDATE_MEMBER));
            Node.duplicateAndAppendToChildren(myData, myData, actionNode);
            payload = Node.write(actionNode, false);

            // The data is sent from a separate thread, not in the context of this thread.
            new NewStateHandlerThread(payload).start();
        } catch (StateRegistryException e) {
            return;
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Thread that publishes this host's data to the SyncUp peers and then releases the held updates.
     */
    class NewStateHandlerThread extends Thread {
        /**
         * Already serialized by publishHostData; the thread touches no tree nodes.
         */
        byte[] data = null;

        NewStateHandlerThread(byte[] payload) {
            this.data = payload;
            super.setName("NewStateHandlerThread");
            // A daemon thread, so a pending send doesn't keep the JVM running.
            super.setDaemon(true);
            super.setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Sends the bytes and reports a SyncUpException to SyncUp. In every outcome it clears
         * m_holdUpdates before notifyAll, so woken writers in stateRegistryChange see the flag
         * off.
         */
        public void run() {
            try {
                m_mySyncup.stateRegistryChange(data);
            } catch (SyncUpException e) {
                m_mySyncup.onExecutionException(e);
            } finally {
                m_holdUpdates = false;
                synchronized (m_lockUpdates) {
                    m_lockUpdates.notifyAll();
                }
            }
        }
    }

    /**
     * Sends <Update member=PID action=INSERT_XPATH parentxpath=…> holding a copy of nodeInfo
     * alone, then deletes the message node. createActionMessage sits outside the try, so an
     * unknown PID throws its StateRegistryException directly; a SyncUpException is wrapped with
     * the path.
     */
    public void insert(String xpathToParent, int nodeInfo) throws StateRegistryException {
        int actionNode = createActionMessage();
        try {
            Node.setAttribute(actionNode, ACTION, String.valueOf(INSERT_XPATH));
            // The receiver resolves this path starting at the sender's member node.
            Node.setAttribute(actionNode, PARENT_XPATH, new StringBuffer().append("<>").append(xpathToParent)
                    .toString());
            Node.duplicateAndAppendToChildren(nodeInfo, nodeInfo, actionNode);

            stateRegistryChange(actionNode);
        } catch (SyncUpException e) {
            throw new StateRegistryException(new StringBuffer().append("Insert failed for: ").append(xpathToParent)
                    .toString(), e);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Same message shape as insert, but with nodexpath; the receiver replaces the first match with
     * the copy and skips the change when nothing matches.
     */
    public void update(String xPathToNode, int nodeInfo) throws StateRegistryException {
        int actionNode = createActionMessage();
        try {
            Node.setAttribute(actionNode, ACTION, String.valueOf(UPDATE_XPATH));
            Node.setAttribute(actionNode, NODE_XPATH, new StringBuffer().append("<>").append(xPathToNode).toString());
            Node.duplicateAndAppendToChildren(nodeInfo, nodeInfo, actionNode);

            stateRegistryChange(actionNode);
        } catch (SyncUpException e) {
            throw new StateRegistryException(new StringBuffer().append("Update failed for: ").append(xPathToNode)
                    .toString(), e);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Carries both paths; the receiver removes any nodexpath match and appends the copy under the
     * parentxpath match.
     */
    public void insertOrUpdate(String parentNodeXPath, String nodeXPath, int node) throws StateRegistryException {
        int actionNode = createActionMessage();
        try {
            Node.setAttribute(actionNode, ACTION, String.valueOf(INSERT_OR_UPDATE_XPATH));
            Node.setAttribute(actionNode, PARENT_XPATH, new StringBuffer().append("<>").append(parentNodeXPath)
                    .toString());
            Node.setAttribute(actionNode, NODE_XPATH, new StringBuffer().append("<>").append(nodeXPath).toString());
            Node.duplicateAndAppendToChildren(node, node, actionNode);

            stateRegistryChange(actionNode);
        } catch (SyncUpException e) {
            throw new StateRegistryException(new StringBuffer().append("Update failed for: ").append(nodeXPath)
                    .toString(), e);
        } finally {
            Node.delete(actionNode);
        }
    }

    /**
     * Carries only nodexpath and no child; the receiver deletes the first match under this host's
     * member node.
     */
    public void delete(String xPathToNode) throws StateRegistryException {
        int actionNode = createActionMessage();
        try {
            Node.setAttribute(actionNode, ACTION, String.valueOf(DELETE_XPATH));
            Node.setAttribute(actionNode, NODE_XPATH, new StringBuffer().append("<>").append(xPathToNode).toString());
            stateRegistryChange(actionNode);
        } catch (SyncUpException e) {
            throw new StateRegistryException(new StringBuffer().append("Delete failed for: ").append(xPathToNode)
                    .toString(), e);
        } finally {
            Node.delete(actionNode);
        }
    }

    public StateRegistryTransaction startTransaction() {
        return new StateRegistryTransaction(this);
    }

    /**
     * Searches from the root with a "<><>" prefix, whereas writes resolve their paths from a
     * member node. Each match is duplicated under the lock, so callers get copies detached from
     * the live tree.
     */
    public int[] get(String xPathToNode) {
        synchronized (this) {
            int[] allInfo = Find.match(m_rootNode, new StringBuffer().append("<><>").append(xPathToNode).toString());
            for (int i = 0; i < allInfo.length; i++) {
                allInfo[i] = Node.duplicate(allInfo[i]);
            }
            return allInfo;
        }
    }

    /**
     * Copies only the first match, under the lock.
     */
    public int getFirst(String xPathToNode) {
        synchronized (this) {
            return Node.duplicate(Find.firstMatch(m_rootNode,
                    new StringBuffer().append("<><>").append(xPathToNode).toString()));
        }
    }

    /**
     * Passes "<>", which gives the query "<><><>" from the root.
     */
    public int[] get() {
        return get("<>");
    }

    /**
     * Duplicates the whole tree, so the caller's copy doesn't follow later updates.
     */
    public int getRoot() {
        synchronized (this) {
            return Node.duplicate(m_rootNode);
        }
    }

    public void addListener(String xPathToNode, StateRegistryListener aListener) {
        // Listener paths are stored with the same "<><>" prefix as get(). The list is guarded by
        // this object's lock.
        synchronized (this) {
            listeners.add(new ListenerEntry(new StringBuffer().append("<><>").append(xPathToNode).toString(), aListener));
        }
    }

    public void removeListener(StateRegistryListener aListener) {
        // Iterate backwards so that removals keep the remaining indices valid
        synchronized (this) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ListenerEntry entry = (ListenerEntry) listeners.get(i);
                // Matches by equals, so every entry of that listener is removed, whatever path it
                // was added with.
                if (entry.listener.equals(aListener)) {
                    listeners.remove(i);
                }
            }
        }
    }

    /**
     * Sends a message with an update to the StateRegistry to the SyncUp peers. Waits first while this host's data is
     * being republished.
     * 
     * @param message
     *            Message to be send to the sync up peers. message cannot be 0.
     */
    protected void stateRegistryChange(int message) throws SyncUpException {
        // The volatile flag is checked before locking, so normal writes skip synchronization; the
        // loop re-checks after each wakeup. On interrupt the interrupt flag is restored and the
        // message is still sent.
        if (m_holdUpdates) {
            synchronized (m_lockUpdates) {
                try {
                    while (m_holdUpdates)
                        m_lockUpdates.wait();
                } catch (InterruptedException e) {
                    if (logger != null && logger.isErrorEnabled()) {
                        logger.error(" Should not have happened.", e);
                    }
                    Thread.currentThread().interrupt();
                }
            }
        }
        m_mySyncup.stateRegistryChange(Node.write(message, false));
    }

    /**
     * Creates a action message for any update to the StateRegistry. The MEMBER will be set to the current PID and can
     * throw an exception if the PID is not known.
     * 
     * @return An XML Update Action node ready to have children and action attribute set.
     * @throws StateRegistryException
     *             When the PID of the host is not known.
     */
    protected int createActionMessage() throws StateRegistryException {
        // The element is created detached in doc, and each caller deletes it in its finally block.
        if (m_myPID == null) {
            throw new StateRegistryException("Not allowed to update the StateRegistry.");
        }
        int actionMessage = doc.createElement(UPDATE);
        Node.setAttribute(actionMessage, MEMBER, m_myPID);
        return actionMessage;
    }

    /**
     * Used to track each defined listeners.
     */
    private class ListenerEntry implements Comparable {
        String xpath = null;
        StateRegistryListener listener = null;

        ListenerEntry(String xpath, StateRegistryListener listener) {
            this.xpath = xpath;
            this.listener = listener;
        }

        /**
         * Raw Comparable bridge that lets a TreeSet order entries.
         */
        public int compareTo(Object o) {
            return compareTo((ListenerEntry) o);
        }

        public int compareTo(ListenerEntry o) {
            // Two entries of the same listener compare equal, so a TreeSet keeps one and that
            // listener is called once per notification even if it was added for several paths.
            return System.identityHashCode(listener) - System.identityHashCode(o.listener);
        }
    }
}
