/*
 * Holds up to maxSize outbound queues in an MRU cache, with a daemon sweeper that every 10 seconds
 * closes and removes writers whose shouldBeClosed is true. The sweeper suspends itself when the
 * cache is empty, and each put resumes it. put also closes a different writer it displaces under
 * the same key.
 */
package com.valmeren.transport.jms;

import com.valmeren.util.MRUCache;

import java.util.Enumeration;

class OutboundQueueCache extends MRUCache implements Runnable{
    private Thread thread;
        
    OutboundQueueCache(int maxSize) { 
        super(maxSize); 
        thread = new Thread(this, "Outbound Queue Cache");
        thread.setDaemon(true);
        thread.start();
    }

        
    private synchronized void updateCache(){
        Enumeration writers = elements();
        while (writers.hasMoreElements()){
            OutboundQueue writer = (OutboundQueue)writers.nextElement();
            if (writer.shouldBeClosed()){
                remove(writer.getURI());
                writer.close();
            }
        }
    }

    public Object put(Object key, Object value){ 
        // Resumes the sweeper before inserting, so a thread suspended on an empty cache runs
        // again.
        thread.resume();
            
        OutboundQueue oldWriter = (OutboundQueue)super.put(key, value);
        if (oldWriter != null && oldWriter != value){
            oldWriter.close();
        }
        return oldWriter;
    }
        
    private synchronized boolean containsNoObjects(){
        return super.isEmpty();
    }

    public void run(){
        while (true){
	    try{
		updateCache();
		// Checks only after sweeping; the next put resumes the thread.
		if (containsNoObjects()){
		    thread.suspend();
		}
		Thread.currentThread();
		Thread.sleep(10000);
	    }catch(InterruptedException ie){}
        }
    }
}
