/*
 * Keeps one manager per multicast address in a shared static table, and each manager holds its own
 * table of cluster manager connections keyed by cluster manager ID. Callers get a manager through
 * getInstance, fill it with addClusterManagerConnection and then ask it for a connection. The
 * shared chooser picks an entry, a fresh copy with its own socket is returned, and entries whose
 * socket cannot be opened are dropped. removeCMConnection searches the registered managers for an
 * ID; instance methods lock on the manager, while the static one locks on the class.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;

import java.util.Hashtable;

/**
 * This class is responsible for managing the ClusterManager connections
 * <P>
 *
 */
public class ClusterManagerConnectionManager{


    /**
     * List of all the ClusterManagerConnections available
     */
    private Hashtable connectionList = new Hashtable();


    /**
     * The instances, one per multicast address
     */
    private static Hashtable instances = new Hashtable();
    
    private String multicastAddress  = null;

   
    /**
     * The interface that defines the methods for choosing the cluster manager
     */


    private static IChooseClusterManager chooser = new ClusterManagerChooser();
 


    /**
     * Returns the manager already registered for the address, or builds a new one. The constructor
     * puts that new manager in the static table, so a second call with the same address finds it.
     * An address of null makes Hashtable throw NullPointerException.
     */
    public static ClusterManagerConnectionManager getInstance(String multicastAddress){
        if(instances.size()==0){
            ClusterManagerConnectionManager connManager = new ClusterManagerConnectionManager(multicastAddress);
            return connManager;
        }else{
            if(instances.containsKey(multicastAddress)){
                return (ClusterManagerConnectionManager)instances.get(multicastAddress);
            }
            ClusterManagerConnectionManager connManager = new ClusterManagerConnectionManager(multicastAddress);
            return connManager;
        }
    }


    /**
     * private constructor; registers the new instance for its multicast address
     */
    private ClusterManagerConnectionManager(String multicastAddress){
        this.multicastAddress = multicastAddress;
        this.connectionList = new Hashtable();
        ClusterManagerConnectionManager.instances.put(multicastAddress ,this);
    }

    public synchronized ClusterManagerConnection getClusterManagerConnection(String clusterManagerID){
        return (ClusterManagerConnection)this.connectionList.get(clusterManagerID);
    }

    /**
     * returns the ClusterManager connection object  to the client which can be used to service a request
     */

    public synchronized ClusterManagerConnection getClusterManagerConnection(){

        /**
         * Take the list of all the cluster managers connections
         * and choose the cluster manager to be used for servicing the request
         */

        ClusterManagerConnection choosenOne=null;
        if(this.connectionList.size() == 0){
            return null;
        }
        
        // Each failed attempt removes the chosen entry by its ID and loops again. When the chooser
        // returns listed entries and three of them all fail to connect, the table is empty after
        // three passes and null is returned.
        while(this.connectionList.size()>0){
            try{
                choosenOne = this.chooser.getClusterManagerConnection(connectionList);
                // each caller gets a connection (and socket) of its own to the chosen cluster manager
                choosenOne = new ClusterManagerConnection(choosenOne.getClusterManagerID(), choosenOne.getIP(),
                        choosenOne.getClusterManagerServicePort(), choosenOne.getClusterManagerPriority());
                choosenOne.createSocketConnection();
                return choosenOne;
            }catch(Exception e){
                // The copy carries the same ID as the listed entry, so removing the copy by ID
                // drops the original from the table.
                this.removeClusterManagerConnection(choosenOne);
                CatsClouderLogger.logConsole(e);
            }
       }
        return null;
    }


    public synchronized boolean removeClusterManagerConnection(ClusterManagerConnection connection){
        CatsClouderLogger.logConsole(connection.getClusterManagerID());
        if(this.connectionList.containsKey(connection.getClusterManagerID())){
            this.connectionList.remove(connection.getClusterManagerID());
            CatsClouderLogger.logConsole(" removing cluster manager connection");
            return true;
        }
        return false;
    }

    public synchronized boolean removeClusterManagerConnection(String connectionID){

        // An ID that contains braces is cut down to its first "{...}" part, with both braces kept,
        // so "cm{42}x" becomes "{42}". A "}" is expected to follow the "{".
        if(connectionID.indexOf("{") != -1){
            int startIndex = connectionID.indexOf("{");
            int endIndex = connectionID.indexOf("}");
            connectionID = (connectionID.substring(startIndex , endIndex+1));

        }
        CatsClouderLogger.logConsole("removing id "+connectionID);
        if(this.connectionList.containsKey(connectionID)){
            this.connectionList.remove(connectionID);
            CatsClouderLogger.logConsole(" removing cluster manager connection");
            return true;
        }
        return false;
    }

    public static synchronized void removeCMConnection(String connectionID){
        // The registered managers are copied into an array, so the loop works on a snapshot of the
        // static table.
        ClusterManagerConnectionManager[] fullList = new ClusterManagerConnectionManager[ClusterManagerConnectionManager.instances.size()];
        fullList = (ClusterManagerConnectionManager[])ClusterManagerConnectionManager.instances.values().toArray(fullList);
        for(int i=0 ;i<fullList.length; i++){
       
            // The loop stops at the first manager that held the ID, so a manager later in the
            // array that holds the same ID keeps it.
            if(fullList[i].removeClusterManagerConnection(connectionID)){
                CatsClouderLogger.logConsole(" looks like we have removed this guy from the list so we should break;");
                break;
            }
        }
    }

    public synchronized  void addClusterManagerConnection(ClusterManagerConnection connection){
        CatsClouderLogger.logConsole(" ADDING/updating A NEW CLUSTERMANAGER CONNECTION");
        CatsClouderLogger.logConsole(connection.getClusterManagerID());
        // put replaces any entry with the same ID, which is how an update is done.
        this.connectionList.put(connection.getClusterManagerID() , connection);
    }

    public synchronized boolean exists(ClusterManagerConnection connection){
        return this.connectionList.containsKey(connection.getClusterManagerID());
    }

    public synchronized boolean exists(String clusterManagerID){
       return this.connectionList.containsKey(clusterManagerID);
    }


}
