package com.valmeren.applicationconnector.catsclouder.cordysprovider.interfaces;

import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

/**
 * This class is the interface declaration to encapsulate  
 * a the process information form SOAP Node.
 */
public interface ISoapProcessInfo extends IProcessInfo {

    /**
     * Set free memory available for the process.
     * 
     */
    public void setFreeMemory(long freeMemory);

    /**
     * Set used memory available for the process.
     * 
     */
    public void setUsedMemory(long usedMemory);

    /**
     * Set total memory available for the process.
     * 
     */
    public void setTotalMemory(long totalMemory);

    /**
     * Set the queue name of the process.
     * 
     */
    public void setQueueName(String queueName);

    /**
     * Get free memory available for the process.
     * 
     * @return freememory the process.
     */
    public long getFreeMemory();

    /**
     * Get used memory available for the process.
     * 
     * @return usedmemory the process.
     */
    public long getUsedMemory();

    /**
     * Get total memory available for the process.
     * 
     * @return totalmemory the process.
     */
    public long getTotalMemory();

    /**
     * Get the name of the queue of the process.
     * 
     * @return Name for the queue of the process.
     */
    public String getQueueName();
}
