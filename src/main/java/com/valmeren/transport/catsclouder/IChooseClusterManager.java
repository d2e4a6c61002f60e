package com.valmeren.transport.catsclouder;

import java.util.Hashtable;

/**
 * Interface to provide a method that needs to be implemented
 * to choose a cluster manager connection
 * <P>
 *
 */
public interface IChooseClusterManager{

    /**
     * Method that returns a cluster manager connection based on an algorithm like load
     * or priority
     * @param clusterManagers hashtable containing all the known cluster manager connections
     */

    public ClusterManagerConnection getClusterManagerConnection(Hashtable clusterManagers);
}
