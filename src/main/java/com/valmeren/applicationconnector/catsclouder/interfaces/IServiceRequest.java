/*
 * Places a client request on a process picked by the given algorithm.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

public interface IServiceRequest
{
	public IProcessInfo service(INodeInfo[] clusterInfo, IClientRequest request, ILoadBalancingAlgorithm algorithm);
}
