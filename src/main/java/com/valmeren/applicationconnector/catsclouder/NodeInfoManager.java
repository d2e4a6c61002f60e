package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildNodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IHandleError;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IServiceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * <p>
 * 
 * This is a manager class which allows you to manage a bunch of NodeInfo
 * objects. All operations on the NodeInfo objects are done using the methods
 * provided by this class.
 * </p>
 * 
 */
public class NodeInfoManager {

    private IBuildNodeInfo nodeInfoBuilder = null;
    private HashMap nodeList = new HashMap();
    private String providerName = null;
    private static HashMap instances = new HashMap();
    private SuperList superList = null;
    private IServiceRequest serviceRequest = null;
    private ILoadBalancingAlgorithm algorithm = null;
    private IHandleError errorHandler = null;
    private Object lock = new Object();
    private ArrayList requestProcessors = new ArrayList();

    /**
     * <p>
     * 
     * Get an instance of NodeInfoManager for this connector provider class.
     * </p>
     * 
     * @param nodeInfoBuilder
     * 
     * @param providerName
     * 
     * @param superList
     * 
     * @param serviceRequest
     * 
     * @param algorithm
     * 
     * @param errorHandler
     * 
     * @return NodeInfoManager
     */
    public static NodeInfoManager getInstance(IBuildNodeInfo nodeInfoBuilder,
	    String providerName, SuperList superList,
	    IServiceRequest serviceRequest, ILoadBalancingAlgorithm algorithm,
	    IHandleError errorHandler) {

	if (instances.size() == 0) {
	    NodeInfoManager nodeInfoManager = new NodeInfoManager(
		    nodeInfoBuilder, providerName, superList, serviceRequest,
		    algorithm, errorHandler);
	    return nodeInfoManager;
	}

	else if (instances.containsKey(providerName)) {
	    return (NodeInfoManager) instances.get(providerName);
	}

	else {
	    NodeInfoManager nodeInfoManager = new NodeInfoManager(
		    nodeInfoBuilder, providerName, superList, serviceRequest,
		    algorithm, errorHandler);
	    return nodeInfoManager;
	}

    }

    /**
     * <p>
     * 
     * Get the existing instance of NodeInfoManager for this connector provider
     * class, or null if none has been created.
     * </p>
     * 
     * @param providerName
     * 
     * @return NodeInfoManager
     */
    public static NodeInfoManager getInstance(String providerName) {
	if (instances.containsKey(providerName))
	    return (NodeInfoManager) instances.get(providerName);

	return null;
    }

    /**
     * <p>
     * 
     * Constructor for the node info manager
     * </p>
     * 
     * @param nodeInfoBuilder
     * 
     * @param providerName
     * 
     * @param superList
     * 
     * @param serviceRequest
     * 
     * @param algorithm
     * 
     * @param errorHandler
     */
    private NodeInfoManager(IBuildNodeInfo nodeInfoBuilder,
	    String providerName, SuperList superList,
	    IServiceRequest serviceRequest, ILoadBalancingAlgorithm algorithm,
	    IHandleError errorHandler) {
	this.nodeInfoBuilder = nodeInfoBuilder;
	this.providerName = providerName;
	this.superList = superList;
	this.serviceRequest = serviceRequest;
	this.algorithm = algorithm;
	this.errorHandler = errorHandler;
	instances.put(providerName, this);
    }

    /**
     * <p>
     * 
     * Update the information about the nodes in the cluster.
     * 
     * This method builds a node info instance from the ping data. If the node
     * is not yet known, it is added to the list, and if no request list exists
     * for it yet, a request list and a request processor are created for it.
     * 
     * </p>
     * 
     * @param data
     * 
     * @return NodeInfo
     */
    public INodeInfo updateNodeInfoList(byte[] data) {
	INodeInfo nodeInfo = nodeInfoBuilder.getInstance(data);
	if (nodeInfo != null) {
	    synchronized (lock) {
		if (!nodeList.containsKey(nodeInfo.getName())) {
		    nodeList.put(nodeInfo.getName(), nodeInfo);
		    if (superList.getList(nodeInfo.getName()) == null) {
			RequestList requests = new RequestList();
			RequestProcessor rp = new RequestProcessor(requests,
				serviceRequest, algorithm, errorHandler,
				providerName, nodeInfo.getName());
			superList.pushList(nodeInfo.getName(), requests);
			requestProcessors.add(rp);
			rp.start();
		    }
		}
	    }
	}
	return nodeInfo;
    }

    /**
     * Sets the algorithm of the request processors made so far and of those made after.
     */
    public void setAlgorithm(ILoadBalancingAlgorithm algorithm) {
	synchronized (lock) {
	    this.algorithm = algorithm;
	    for (int index = 0; index < requestProcessors.size(); index++) {
		((RequestProcessor) requestProcessors.get(index)).setAlgorithm(algorithm);
	    }
	}
    }

    /**
     * <p>
     * 
     * This method returns a process info instance.
     * </p>
     * 
     * @param data
     * 
     * @return IProcessInfo
     */
    public IProcessInfo getProcessInfo(byte[] data) {
	return nodeInfoBuilder.getProcessInfo(data);
    }

    /**
     * <p>
     * 
     * This method returns a node info instance corresponding to the node name
     * passed in.
     * </p>
     * 
     * @param nodeName
     * 
     * @return INodeInfo
     */
    public INodeInfo getNodeInfo(String nodeName) {
	synchronized (lock) {
	    return (INodeInfo) nodeList.get(nodeName);
	}
    }

    /**
     * <p>
     * 
     * This method returns a list of the node info instances that are being
     * managed
     * </p>
     * 
     * @return INodeInfo[]
     */
    public INodeInfo[] getNodeInfoInstances() {
	synchronized (lock) {
	    INodeInfo[] nodeInfoInstances = new INodeInfo[nodeList.size()];
	    nodeList.values().toArray(nodeInfoInstances);
	    return nodeInfoInstances;
	}
    }

    /**
     * <p>
     * 
     * This method returns a list of the node info instances that are (marked)
     * enabled
     * </p>
     * 
     * @return INodeInfo[]
     */
    public INodeInfo[] getEnabledNodeInfoInstances() {
	INodeInfo[] allInstances = getNodeInfoInstances();
	INodeInfo[] enabledInstances = new INodeInfo[allInstances.length];
	int enabledIndex = 0;
	for (int index = 0; index < allInstances.length; index++) {
	    if (allInstances[index].isEnabled()) {
		enabledInstances[enabledIndex] = allInstances[index];
		enabledIndex++;
	    }
	}
	return Arrays.copyOf(enabledInstances, enabledIndex);
    }

    /**
     * <p>
     * 
     * This method disables the node and all the processes underneath.
     * 
     * </p>
     * 
     * @param nodeName
     * 
     */

    public void disableNode(String nodeName) {

	CatsClouderLogger.logConsole(new StringBuffer().append(
		"DISABLING NODE ::;").append(nodeName).toString());

	INodeInfo node = getNodeInfo(nodeName);
	node.setEnabled(false);

	IProcessInfo[] processList = node.getProcessList();

	for (int index = 0; index < processList.length; index++) {
	    processList[index].setEnabled(false);
	}

    }

    /**
     * <p>
     * 
     * This method enables the node and all the processes underneath.
     * 
     * This method reverses the {@link #disableNode(String)} method.
     * 
     * </p>
     * 
     * @param nodeName
     */

    public void enableNode(String nodeName) {
	CatsClouderLogger.logConsole(new StringBuffer().append(
		"ENABLING NODE ::;").append(nodeName).toString());
	INodeInfo node = getNodeInfo(nodeName);
	node.setEnabled(true);

	IProcessInfo[] processList = node.getProcessList();

	for (int index = 0; index < processList.length; index++) {
	    processList[index].setEnabled(true);
	}
    }

    /**
     * <p>
     * 
     * Use this to remove a node info instance from the list of monitored nodes.
     * </p>
     * 
     * @param nodeInfo
     * 
     */

    public void removeNodeInfoInstance(INodeInfo nodeInfo) {
	synchronized (lock) {
	    nodeList.remove(nodeInfo.getName());
	}
    }

    /**
     * <p>
     * 
     * This method adds a process info instance to an existing node info
     * instance.
     * </p>
     * 
     * @param nodeInfo
     * 
     * @param processInfo
     * 
     */

    public void addProcessInfo(INodeInfo nodeInfo, IProcessInfo processInfo) {
	nodeInfo.addProcess(processInfo);
    }

    /**
     * <p>
     * 
     * This method removes a process info instance from an existing node info
     * instance.
     * 
     * If this is the last process on the node; it will also automatically
     * remove the node.
     * </p>
     * 
     * @param nodeInfo
     * 
     * @param processInfo
     * 
     */
    public void removeProcessInfo(INodeInfo nodeInfo, IProcessInfo processInfo) {
	synchronized (lock) {
	    nodeInfo.removeProcess(processInfo);
	    if (nodeInfo.getNumberOfProcesses() == 0) {
		nodeList.remove(nodeInfo.getName());
		CatsClouderLogger.logConsole("REMOVED THE ENTIRE NODE ITSELF");
	    }
	}
    }

    /**
     * <p>
     * 
     * This method removes a process info instance from an existing node info
     * instance.
     * 
     * If this is the last process on the node; it will also automatically
     * remove the node.
     * </p>
     * 
     * @param processName
     * 
     */
    public void removeProcessInfo(String processName) {
	synchronized (lock) {
	    INodeInfo[] list = getNodeInfoInstances();
	    for (int index = 0; index < list.length; index++) {

		IProcessInfo[] processList = list[index].getProcessList();

		for (int processIndex = 0; processIndex < processList.length; processIndex++) {
		    if (processList[processIndex].getName().equals(processName)) {
			list[index].removeProcess(processName);
			if (list[index].getNumberOfProcesses() == 0) {
			    nodeList.remove(list[index].getName());
			    CatsClouderLogger
				    .logConsole("REMOVED THE ENTIRE NODE ITSELF");
			}
		    }

		}
	    }
	}
    }

    /**
     * <p>
     * 
     * This method returns the number of nodes currently being managed by
     * catsclouder
     * </p>
     * 
     * @return int
     */
    public int getNumberOfNodes() {
	synchronized (lock) {
	    return nodeList.size();
	}
    }

}
