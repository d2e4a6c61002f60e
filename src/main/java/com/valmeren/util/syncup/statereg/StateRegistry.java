package com.valmeren.util.syncup.statereg;

/**
 * Objects implementing this interface are used to manage the StateRegistry. The operations on this registry are
 * synchronized among all the hosts working with the SyncUp manager. An update to the StateRegistry (external or
 * internal) on a particular host will change the StateRegistry on all other hosts.
 * 
 * The StateRegistry is a data-structure that can be used by applications to maintain distributed state that can
 * recovered even if a host crashes, as long as there is at least one host that is still alive. Applications can create
 * a StateRegistry by creating an instance of a SyncUp object.
 */
public interface StateRegistry {

    /**
     * Inserts a piece of information into the StateRegistry with the xpathToParent identifying the parent node in the
     * StateRegistry. The node to be inserted is duplicated and that is what is inserted.
     * 
     * @param xpathToParent
     *            The xpath to the parent in the state-diagram. This is a node from the StateRegistry. It should start
     *            with <> to indicate the root node.
     * @param info
     *            An NOM node to be added to the xpathToParent. The node is duplicated before adding to the rool.
     * @throws StateRegistryException
     *             when insert of data or updation fails.
     */
    public void insert(String xpathToParent, int info) throws StateRegistryException;

    /**
     * Updates the StateRegistry for the first matching node only. If there are multiple nodes matching the given xpath,
     * then only the xpath for the first match will be updated. Update actually deletes the node identified by the
     * xpathToNode and inserts the node info. The name of the node info can be different from the deleted node.
     * 
     * @param xpathToNode
     *            The XPath to the node that is to be updated. This should start with <>.
     * @param info
     *            An NOM node that will be duplicated and appended at the same parent as the node being updated.
     * @throws StateRegistryException
     *             when update of data or updation fails.
     */
    public void update(String xpathToNode, int info) throws StateRegistryException;

    /**
     * Inserts or updates a node. If a node matching nodeXPath is found, it is replaced by the given node; otherwise the
     * node is inserted under the node identified by parentNodeXPath.
     * 
     * @param parentNodeXPath
     *            The XPath to the node under which an update or insert should take place. Should not be null.
     * @param nodeXPath
     *            The XPath to identify the node that needs to be either updated or inserted.
     * @param node
     *            This node will either be update the nodeXPath item or inserted under the parentNodeXPath
     * @throws StateRegistryException
     *             when updation or insertion of data fails.
     */
    public void insertOrUpdate(String parentNodeXPath, String nodeXPath, int node) throws StateRegistryException;

    /**
     * Deletes the first node matching the xpathToNode from the StateRegistry.
     * 
     * @param xpathToNode
     *            The XPath to the element that is to be removed. This should start with <>
     * @throws StateRegistryException
     *             If any error occurs when sending data packets to other syncups.
     */
    public void delete(String xpathToNode) throws StateRegistryException;

    /**
     * Creates a new transaction.
     * 
     * @return A StateRegistryTransaction object that can be used to execute insert/update/delete methods.
     */
    public StateRegistryTransaction startTransaction();

    /**
     * Finds matching nodes from the local StateRegistry and returns copies of them.
     * 
     * @param xpathToNode
     *            The XPath to the node that is to be returned. This should start with <>
     * @return Matching nodes from the local StateRegistry.
     */
    public int[] get(String xpathToNode);

    /**
     * Returns a copy of the first node matching the given XPath.
     * 
     * @param xpathToNode
     *            The XPath to the node that is to be returned. This should start with <>
     * @return Matching node from the local StateRegistry.
     */
    public int getFirst(String xpathToNode);

    /**
     * Returns all the nodes in the local StateRegistry.
     * 
     * @return A handle to all the nodes in the StateRegistry.
     */
    public int[] get();

    /**
     * Gets a copy of the root node in the StateRegistry. Changes done to all the nodes in this copy will not reflect in
     * the StateRegistry.
     * 
     * @return A copy of the root node in the StateRegistry.
     */
    public int getRoot();

    /**
     * Adds a listener for changes for a particular XPath or a child of a particular XPath. When a child of the XPath
     * changes, it is assumed that the parent of the XPath has also changed. StateRegistryListener.onNodeChange() is
     * called wheneve the XPath or its parent or a child changes.
     * 
     * @param xPathToNode
     *            An XPath to a node on the which a StateRegistryListener is to be added
     * @param aListener
     *            A listener that listens to changes of this node.
     */
    public void addListener(String xPathToNode, StateRegistryListener aListener);

    /**
     * Removes this listener from the StateRegistry.
     * 
     * @param aListener
     *            The listener to be removed from the StateRegistry
     */
    public void removeListener(StateRegistryListener aListener);
}
