/*
 * Hands out heap ByteBuffers of the requested size. getFreeByteBuffer allocates a new buffer on
 * every call, and putFreeByteBuffer and expireFreeByteBuffer only reset the buffer they are given.
 * run and cleanup sweep the static unlockedPool table after each seventeen-minute sleep and remove
 * entries whose timestamp is more than fifteen minutes old.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

public class ByteBufferPool extends Thread {
    static Hashtable unlockedPool = new Hashtable();
    static Hashtable lockedPool = new Hashtable();
    static int MAX_NUM = 1000;
    static int MAX_BUFF_SIZE = 1024;
    static int MAX_SLEEP_TIME = 1000;

    private ByteBufferPool() {
        super("ByteBufferPool cleaner thread");
    }

    public static void initialize() {
        CatsClouderLogger.logConsole(" ByteBufferPool has been created");
    }

    public void run() {
	long SLEEP_TIME = 1020000; // in milliseconds 17 minutes  

        while (true) {
            try {
                sleep(SLEEP_TIME);
                CatsClouderLogger.logConsole("GOING FOR CLEANING");
                cleanup();
            }catch (InterruptedException ie) {
            }
        }
    }
    
    private void cleanup() {
	long EXPIRATION_TIME = 900000; // in milliseconds 15 minutes
        long now = System.currentTimeMillis();

        // Locking the Hashtable itself takes the same monitor its own methods use, so no other
        // call on it runs during the sweep.
        synchronized (unlockedPool) {
          Enumeration keys = unlockedPool.keys();
          Object buff = null;
          while (keys.hasMoreElements()) {
              buff = keys.nextElement();
              Long timeSliceObject = (Long) unlockedPool.get(buff);
		if(timeSliceObject != null){
			long temp = now-((long)timeSliceObject);
 		        CatsClouderLogger.logConsole(" bytebuffer pool checking "+temp);
        				      // For example, a stamp 960000 ms old exceeds 900000, so the entry is
        				      // removed.
        				      if ((now-(long)timeSliceObject) > EXPIRATION_TIME) {
			          CatsClouderLogger.logConsole("EXPIRED A BUFF");
			          //remove an element from the pool
            				unlockedPool.remove(buff);
            				  }
		}
           }
         }
    }

     public static  ByteBuffer getFreeByteBuffer (int size) {
       ByteBuffer buff = null;
        buff = ByteBuffer.allocate(size);
        return buff;
    }

    public static void putFreeByteBuffer(ByteBuffer buff) {
            // clear sets the position to zero and the limit to the capacity; it does not zero the
            // contents.
            buff.clear();
    }

    public static void expireFreeByteBuffer(ByteBuffer buff) {
       buff.clear();
    }

}
