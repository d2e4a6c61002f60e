/*
 * Named strategy that picks one process from the cluster's nodes.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

public interface ILoadBalancingAlgorithm
{
	public IProcessInfo chooseProcess(INodeInfo[] clusterInfo);
	public String getAlgorithmName();
}
