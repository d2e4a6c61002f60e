/*
 * Administrative operations on the cluster manager, addressed by service provider name and, where
 * needed, node and process names; each reports its outcome as a status string rather than
 * throwing.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.util.HashMap;

public interface ClusterManagerSoapInterface
{
	/**
	 * Returns the map from provider name to Cluster.
	 */
	public HashMap getClusters();
	
	/* get the cluster manager role */
	public String getClusterManagerRole();
	
	/* disable ServiceProvider*/
	public String disableServiceProvider(String serviceProviderName);
	
	/* enable ServiceProvider */
	public String enableServiceProvider(String serviceProviderName);
	
	/* enable Node*/
	public String enableNode(String serviceProviderName, String nodeName);
	
	/* disable Node*/
	public String disableNode(String serviceProviderName, String nodeName);
	
	/* enable Process*/
	public String enableProcess(String serviceProviderName, String nodeName, String processName);

	/* disable Process*/
	public String disableProcess(String serviceProviderName, String nodeName, String processName);
	
	/**
	 * Selects the load-balancing algorithm by name for one provider's cluster.
	 */
	public String setClusterAlgorithm(String serviceProviderName,String algorithmName);
}
