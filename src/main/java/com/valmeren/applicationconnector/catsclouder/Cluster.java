/*
 * Builds one cluster for a named provider from its property map and runs its lifecycle. start
 * loads the provider's plug-in classes by name and runs the initializer. It then builds the node
 * manager, the ping listener and a RequestProcessor fed from the temporary request list. Last, it
 * wires the accept and read/write threads through a shared ConnectionList. The constructor only
 * stores the properties, so the fields used by setAlgorithm, kill and the node queries stay null
 * until start sets them.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildNodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IHandleError;
import com.valmeren.applicationconnector.catsclouder.interfaces.IInitialize;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IServiceRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.ISyncClientRequestBuilder;

import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Set;

public class Cluster {
	private HashMap clusterProperties = null;
	private HashMap supportedAlgorithms = null;
	private IInitialize initializer;
	private IServiceRequest requestServicer;
	private NodeInfoManager nodeInfoManager = null;
	private ProcessInfoConnectionManager processInfoConnectionManager = null;
	private ILoadBalancingAlgorithm algorithm = null;
	private IServiceRequest serviceRequest = null;
	private IHandleError errorHandler = null;
	private IBuildNodeInfo nodeInfoBuilder = null;
	private IBuildClientRequest clientRequestBuilder = null;
	private IClientRequest clientRequest = null;
	private PingListener pingListener = null;
	private ReadWriteThread responder = null;
	private AcceptThread acceptor = null;
	private RequestProcessor rp = null;
	private String providerName = null;
	private boolean isEnabled = true;
	private final int JDK_1_4 = 1;
	private final int JDK_1_3 = -1;
	/**
	 * Never reassigned, so start always takes the selector-based branch.
	 */
	private int jvmVersion = JDK_1_4;

	public Cluster(String providerName, HashMap properties) {
		this.providerName = providerName;
		this.clusterProperties = properties;
		// Expects a HashMap under "supportedAlgorithms" that maps algorithm names to algorithm
		// instances.
		this.supportedAlgorithms = (HashMap) clusterProperties.get("supportedAlgorithms");
	}

	/**
	 * The algorithm goes to the processor start() made and to the queues' processors. An unknown
	 * name is reported to the error handler and the current algorithm is kept.
	 */
	public void setAlgorithm(String algorithmName) {
		try {
			ILoadBalancingAlgorithm selected = (ILoadBalancingAlgorithm) supportedAlgorithms.get(algorithmName);
			if(selected == null) {
				throw new IllegalArgumentException("Unsupported algorithm: " + algorithmName);
			}
			// The field changes only after the lookup succeeds; if a setter below then throws, the
			// field has already switched.
			algorithm = selected;
			rp.setAlgorithm(algorithm);
			nodeInfoManager.setAlgorithm(algorithm);
		} catch(Exception e) {
			errorHandler.handleError(e);
		}
	}

	public void start() {
		try {
			SuperList superList = new SuperList();
			// Each plug-in is named by a property and created with its no-argument constructor; a
			// missing property or class throws into the catch below and skips every later step.
			initializer =
					(IInitialize) Class.forName((String) clusterProperties.get("cluster.provider.IInitializeImpl")).newInstance();
			serviceRequest =
					(IServiceRequest) Class.forName((String) clusterProperties.get("cluster.provider.IServiceRequestImpl")).newInstance();
			algorithm =
					(ILoadBalancingAlgorithm) Class.forName(ClusterManagerProperties.CLUSTER_MANAGER_ALGORITHM)
							.newInstance();
			errorHandler =
					(IHandleError) Class.forName((String) clusterProperties.get("cluster.provider.IHandleErrorImpl")).newInstance();
			nodeInfoBuilder =
					(IBuildNodeInfo) Class.forName((String) clusterProperties.get("cluster.provider.IBuildNodeInfoImpl")).newInstance();
			clientRequestBuilder =
					(IBuildClientRequest) Class.forName((String) clusterProperties.get("cluster.provider.IBuildClientRequestImpl")).newInstance();
			
            initializer.initialize();
			

			// Port properties are stored as strings, so a non-numeric value throws
			// NumberFormatException here.
			int pingPort = Integer.parseInt((String) (clusterProperties.get("cluster.pingListenerPort")));

			nodeInfoManager =
					NodeInfoManager.getInstance(nodeInfoBuilder, providerName, superList, serviceRequest, algorithm,
							errorHandler);


			pingListener = new PingListener(pingPort, errorHandler, providerName);
			pingListener.start();

			RequestList requestTemporary = new RequestList();
			rp =
					new RequestProcessor(requestTemporary, serviceRequest, algorithm, errorHandler, providerName,
							"temporary");
			// The temporary list is registered in superList, the structure passed to both
			// NodeInfoManager and ReadWriteThread.
			superList.pushList("temporary", requestTemporary);
			rp.start();

			int servicePort = Integer.parseInt((String) (clusterProperties.get("cluster.servicePort")));

			if(jvmVersion == JDK_1_4) {
				Selector acceptSelector = Selector.open();
				Selector readSelector = Selector.open();

				// ConnectionList links the two threads: AcceptThread pushes accepted channels into
				// it, and it holds the read selector that ReadWriteThread uses.
				ConnectionList connections = new ConnectionList(readSelector);

				acceptor = new AcceptThread(acceptSelector, connections, servicePort);
				responder = new ReadWriteThread(readSelector, connections, superList, clientRequestBuilder, errorHandler);
				// The responder starts before the acceptor, so a reader is running before any
				// connection is pushed.
				responder.start();
				acceptor.start();
			} else if(jvmVersion == JDK_1_3) {
				// load the syncclient request builder
				ISyncClientRequestBuilder clientRequestBuilder =
						(ISyncClientRequestBuilder) Class.forName("com.valmeren.applicationconnector.catsclouder.cordysprovider.SyncClientRequestBuilder")
								.newInstance();
				// initialize the synced request list
				RequestList requests = new RequestList();
				// On this path requests arrive from a blocking server into their own list, and rp
				// is replaced by a processor for that list.
				SyncIOServer server = new SyncIOServer(requests, clientRequestBuilder);
				server.start();
				rp =
						new RequestProcessor(requests, serviceRequest, algorithm, errorHandler, providerName,
								"JDK 1.3");
				rp.start();
			}
		} catch(Exception e) {
            if(CatsClouderLogger.ENABLED) {
			CatsClouderLogger.logConsole(e);
            }

			// If the failure came before errorHandler was loaded, the field is still null and this
			// call throws out of start.
			errorHandler.handleError(e);
		}
	}

	public int getPingListenerPort() {
		return Integer.parseInt((String) clusterProperties.get("cluster.pingListenerPort"));
	}

	public String getProviderName() {
		return providerName;
	}

	public NodeInfoManager getNodeInfoManager() {
		return nodeInfoManager;
	}

	public INodeInfo[] getClusterNodes() {
		return nodeInfoManager.getNodeInfoInstances();
	}

	public INodeInfo getNodeInfo(String nodeName) {
		return nodeInfoManager.getNodeInfo(nodeName);
	}
    public int getNumberOfNodes() {
        return nodeInfoManager.getNumberOfNodes();
    }    

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled (boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void kill() {
            if(CatsClouderLogger.ENABLED) {
		CatsClouderLogger.logConsole("killing the cluster");
            }

		pingListener.kill();
		// The acceptor's kill closes the service socket and its selector.
		acceptor.kill();
	}

	public String[] getSupportedAlgorithms() {
		// The names come from the supportedAlgorithms key set, in that HashMap's iteration order.
		Set keys = supportedAlgorithms.keySet();
		String algoNames[] = new String[keys.size()];
		keys.toArray(algoNames);
		return algoNames;
	}

	public String getCurrentAlgorithm() {
		return this.algorithm.getAlgorithmName();
	}
}
