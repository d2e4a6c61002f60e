package com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm;

import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

import java.util.Hashtable;

/**
 * The counter is stored for each queue in a hashtable and is used as an index
 * into the process list. If the index exceeds the size of the process list
 * (for example because nodes were removed), the counter is reset.
 */
public class RoundRobinLoadBalancingAlgorithm implements ILoadBalancingAlgorithm {

    private String algorithmName = "RoundRobin";

    private int START_ROUND_ROBIN_COUNTER = 0;

    /**
     * Static, so counters are shared by all instances and keyed only by queue name.
     */
    private static Hashtable counterHolder = new Hashtable();

	public RoundRobinLoadBalancingAlgorithm() {
		super();
	}

	/**
     * @see com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm#chooseProcess(INodeInfo[])
     */
    public IProcessInfo chooseProcess(INodeInfo[] queues) {
    	if(!counterHolder.containsKey(queues[0].getName())){
				counterHolder.put(queues[0].getName(), new Integer(START_ROUND_ROBIN_COUNTER));
    	}

			int ROUND_ROBIN_COUNTER_FOR_THIS_QUEUE = ((Integer) counterHolder.get(queues[0].getName())).intValue();
				// The counter moves before use, so the first pick on a new queue is index 1, not
				// 0; with 3 processes the order is 1, 2, 0.
				ROUND_ROBIN_COUNTER_FOR_THIS_QUEUE++;
			if(ROUND_ROBIN_COUNTER_FOR_THIS_QUEUE >= queues[0].getNumberOfProcesses())
				ROUND_ROBIN_COUNTER_FOR_THIS_QUEUE =0;

			// The check and put are not atomic; concurrent calls on one queue may return the same
			// process.
			counterHolder.put(queues[0].getName(),new Integer( ROUND_ROBIN_COUNTER_FOR_THIS_QUEUE));


			IProcessInfo returnProcess = null;

		try{
    		returnProcess = queues[0].getProcessList()[ROUND_ROBIN_COUNTER_FOR_THIS_QUEUE];
		}catch(Exception exception){
			// index out of range: reset the counter and fall back to the first process
			counterHolder.put(queues[0].getName(), new Integer(0));
				if(queues[0].getNumberOfProcesses()>0){
	    			returnProcess = queues[0].getProcessList()[0];
				}else{
					returnProcess = null;
				}
    	}
    	return returnProcess;
    }

    /**
     * @see com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm#getAlgorithmName()
     */
    public String getAlgorithmName() {
        return algorithmName;
    }
}
