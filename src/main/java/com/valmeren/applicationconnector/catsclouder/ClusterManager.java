/*
 * Keeps a process-wide registry of Cluster objects keyed by service provider name, together with
 * the property maps used to build them, so a provider can be stopped and later rebuilt from the
 * same settings. run() fills one property map with provider implementation class names, creates
 * the two load-balancing algorithms by reflection, then builds, registers and starts a single
 * Cluster. The enable and disable methods look clusters up in these static maps, so
 * enableServiceProvider can only rebuild providers that run() recorded earlier. Node, process and
 * algorithm calls go to the looked-up Cluster and report their outcome as a string instead of
 * throwing.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;
import com.valmeren.connector.nom.Connector;

import java.util.HashMap;

public class ClusterManager implements ClusterManagerSoapInterface 
{
	/**
	 * Both maps are static and shared by every caller of the singleton; clusterInstances maps a
	 * provider name to its running Cluster, and serviceProviderProperties maps the same name to
	 * the map it was built from.
	 */
	private static HashMap clusterInstances = new HashMap();
	private static HashMap serviceProviderProperties = new HashMap();
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static ClusterManager managerInstance = new ClusterManager();
	  
	
	private ClusterManager()
	{
	}
	
	public static ClusterManager getInstance()
	{
		return managerInstance;
	}

	/**
	 * The connector is set only while none is held, so the first non-null connector passed here is
	 * kept and later calls just return the same instance.
	 */
	public static ClusterManager getInstance(Connector conn)
	{
		if( managerInstance.getConnector()==null)
		{
			managerInstance.setConnector(conn);
		}
		return managerInstance;
	}

private Connector myConnector = null;
public void setConnector(Connector conn)
{
	myConnector = conn;
}

public Connector getConnector()
{
	return myConnector;
}

	public void run()
	{
		// This map mixes value types: class names and the default algorithm key are strings, the
		// ports are decimal strings, and supportedAlgorithms is itself a map of algorithm objects.
		HashMap clusterProperties = new HashMap();
		HashMap supportedAlgorithms = new HashMap();		
		try{		
			clusterProperties.put("cluster.provider.IServiceRequestImpl", 
								  	"com.valmeren.applicationconnector.catsclouder.cordysprovider.ServiceRequest");
								  	
			clusterProperties.put("cluster.provider.IHandleErrorImpl", 
								  	"com.valmeren.applicationconnector.catsclouder.cordysprovider.HandleError");
			
			clusterProperties.put("cluster.provider.IBuildClientRequestImpl", 
								  	"com.valmeren.applicationconnector.catsclouder.cordysprovider.ClientRequestBuilder");
								  	
			clusterProperties.put("cluster.provider.IBuildNodeInfoImpl", 
								  	"com.valmeren.applicationconnector.catsclouder.cordysprovider.QueueInfoBuilder");
			
			clusterProperties.put("cluster.provider.IInitializeImpl", 
								  	"com.valmeren.applicationconnector.catsclouder.cordysprovider.Initializer");
			
			// The default names a key of supportedAlgorithms, not a class name.
			clusterProperties.put("cluster.provider.ILoadBalancingAlgorithmImpl.default", 
								  	"ROUND_ROBIN");
			
			// If either class cannot be loaded or instantiated, the exception is caught below
			// before any Cluster is created or registered, so no provider exists afterwards.
			supportedAlgorithms.put("RANDOM",(ILoadBalancingAlgorithm)Class.forName("com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm.RandomLoadBalancingAlgorithm").newInstance());
			supportedAlgorithms.put("ROUND_ROBIN",(ILoadBalancingAlgorithm)Class.forName("com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm.RoundRobinLoadBalancingAlgorithm").newInstance());
			
			clusterProperties.put("supportedAlgorithms",supportedAlgorithms);
			// The ports are read when run() executes, so the connector must set them in open
			// before launching the manager.
			clusterProperties.put("cluster.servicePort",String.valueOf(ClusterManagerProperties.CLUSTER_MANAGER_SERVICE_PORT));
			clusterProperties.put("cluster.pingListenerPort",String.valueOf(ClusterCommProperties.CLUSTER_MANAGER_PING_LISTENER_PORT));
			Cluster cluster = new Cluster("Cordys",clusterProperties);
			
			clusterInstances.put("Cordys",cluster);
			
			// The same map object is stored, so a provider rebuilt by enableServiceProvider reuses
			// these very algorithm instances.
			serviceProviderProperties.put("Cordys",clusterProperties);
			
			// Started only after both maps hold the entry, so administrative calls made while it
			// starts can already find it.
			cluster.start();	
					
		}
		catch(Exception e)
		{
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(e);
		}
	}
	
	public String disableServiceProvider(String serviceProviderName)
	{
		if(CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole(new StringBuffer().append("service provider to disable")
														   .append(serviceProviderName)
														   .toString());
		try
		{	
			// An unknown name makes get return null, so kill throws, the exception is logged and
			// "failure" is returned.
			Cluster clusterToKill = (Cluster)clusterInstances.get(serviceProviderName);
			clusterToKill.kill();
			clusterToKill.setEnabled(false);
			clusterToKill = null;
			System.gc();
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(new StringBuffer().append("nulled the service provider ")
															   .append(serviceProviderName)
															   .toString());
			
			if(CatsClouderLogger.ENABLED)													
				CatsClouderLogger.logConsole(new StringBuffer().append("removed instance for ")
															   .append(serviceProviderName)
															   .toString());
			return "success";
		}
		catch(Exception e)
		{
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(e);
		}
		return "failure";
	}
	
	public String enableServiceProvider(String serviceProviderName)
	{
		try{
		
		// Only names recorded by run() are accepted; any other name logs and falls through to
		// "failure".
		if(serviceProviderProperties.containsKey(serviceProviderName))
		{
			HashMap properties = (HashMap)serviceProviderProperties.get(serviceProviderName);
			
			// A new Cluster is built each time and put replaces whatever entry the name held
			// before, including one left by disableServiceProvider.
			Cluster cluster = new Cluster(serviceProviderName,properties);
			clusterInstances.put(serviceProviderName,cluster);
			cluster.start();
			
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(new StringBuffer().append("loaded provider for ")
														   	   .append(serviceProviderName)
														   	   .toString());
			return "success";
		}
		else
		{
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole("UNKNOWN SERVICE PROVIDER");
		}
		}catch(Exception e)
		{
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(e);		
		}
		return "failure";
	}
	
	/**
	 * Returns the live static map itself, so callers see later enable and disable changes.
	 */
	public HashMap getClusters()
	{
		return clusterInstances;
	}
	
	/** The following functions are provided for administration.
	 * 
	 */
	
	public String getClusterManagerRole()
	{
		// Always reports "ACTIVE", whatever state the manager is in.
		return "ACTIVE";
	}
	
	/**
	 * Any exception, including the one from a provider name with no cluster, is discarded and
	 * reported as "could not process request".
	 */
	public String disableNode(String serviceProviderName, String nodeName)
	{
		try{
		Cluster requiredCluster = (Cluster)clusterInstances.get(serviceProviderName);
		NodeInfoManager nodeInfoManager=requiredCluster.getNodeInfoManager();
		nodeInfoManager.disableNode(nodeName);}
		catch(Exception e){return new String("could not process request");}
		return new String("Success");
	}

	public String enableNode(String serviceProviderName, String nodeName)
	{
		try{
		Cluster requiredCluster = (Cluster)clusterInstances.get(serviceProviderName);
		NodeInfoManager nodeInfoManager=requiredCluster.getNodeInfoManager();
		nodeInfoManager.enableNode(nodeName);}
		catch(Exception e){return new String("could not process request");}
		return new String("Success");		
	}

	/**
	 * Walks provider, node and process in turn; an exception at any step aborts the change and
	 * returns the failure string.
	 */
	public String enableProcess(String serviceProviderName, String nodeName, String processName)
	{
		try{
		Cluster requiredCluster = (Cluster)clusterInstances.get(serviceProviderName);
		NodeInfoManager nodeInfoManager=requiredCluster.getNodeInfoManager();
		INodeInfo nodeInfo = nodeInfoManager.getNodeInfo(nodeName);		
		IProcessInfo processInfo = nodeInfo.getProcessInfoInstance(processName);
		processInfo.setEnabled(true);
		}
		catch(Exception e){return new String("could not process request");}
		return new String("Success");		
	}

	public String disableProcess(String serviceProviderName, String nodeName, String processName)
	{
		try{
		Cluster requiredCluster = (Cluster)clusterInstances.get(serviceProviderName);
		NodeInfoManager nodeInfoManager=requiredCluster.getNodeInfoManager();
		INodeInfo nodeInfo = nodeInfoManager.getNodeInfo(nodeName);		
		IProcessInfo processInfo = nodeInfo.getProcessInfoInstance(processName);
		processInfo.setEnabled(false);
		}
		catch(Exception e){return new String("could not process request");}
		return new String("Success");		
	}
	
	/**
	 * The algorithm name is handed to the Cluster unchanged; unlike the node and process calls, a
	 * failure here is also logged.
	 */
	public String setClusterAlgorithm(String serviceProviderName,String algorithmName)
	{
		try{
		Cluster requiredCluster = (Cluster)clusterInstances.get(serviceProviderName);
		requiredCluster.setAlgorithm(algorithmName);
		}
		catch(Exception e){
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(e);
			return new String("Could not process request");}		
		return new String("success");			
	}
}
