/*
 * Picks a process for a client request by looking up the queue named in the request and letting
 * the given algorithm choose among that one queue's processes. The nodes argument is not read.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IServiceRequest;

public class ServiceRequest implements IServiceRequest
{

	private static final int JRE_1_3 = 1;
	private static final int JRE_1_4orLater = 2;
	private static int jre_version = JRE_1_4orLater;
	
	public IProcessInfo service(INodeInfo[] nodes, IClientRequest req, ILoadBalancingAlgorithm algo)
	{
		IProcessInfo process = null;
		try
		{
			String qN = null;
			// jre_version is only ever JRE_1_4orLater here, so the request is cast to
			// ClientRequest.
			if(jre_version == JRE_1_4orLater) {
			qN = ((ClientRequest)req).getQueueName();
			}else {
				qN = ((SyncClientRequest)req).getQueueName();
			}
			INodeInfo requested = QueueInfo.getInstance(qN);
			//There can be only one queue which matches
			process = algo.chooseProcess(new INodeInfo[]{requested});
		}
		catch(Exception ex){}
		// This is null when the cast, lookup or algorithm throws, because the exception is
		// dropped.
		return process;
	}
	
	
	 
}
