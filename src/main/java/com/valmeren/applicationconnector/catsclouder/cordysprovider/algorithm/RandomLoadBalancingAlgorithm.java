/*
 * Picks a uniformly random process from the first queue's process list on each call, keeping no
 * state between calls.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm;

import com.valmeren.applicationconnector.catsclouder.cordysprovider.SoapProcessInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

import java.util.Random;

public class RandomLoadBalancingAlgorithm implements ILoadBalancingAlgorithm {

    private String algorithmName = "RANDOM";

    /**
     * @see com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm#chooseProcess(INodeInfo[])
     */
    public IProcessInfo chooseProcess(INodeInfo[] queues) {

        Random r = new Random();
        IProcessInfo []processList = queues[0].getProcessList();
        // The list must be non-empty, since nextInt(0) throws IllegalArgumentException, and each
        // entry must be a SoapProcessInfo or the cast fails.
        SoapProcessInfo choosenSoapProcess = (SoapProcessInfo) processList[r.nextInt(processList.length)];
        return choosenSoapProcess;
    }

    /**
     * @see com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm#getAlgorithmName()
     */
    public String getAlgorithmName() {
        return algorithmName;
    }
}
