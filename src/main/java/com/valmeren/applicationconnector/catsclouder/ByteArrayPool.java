/*
 * Static pool of byte arrays keyed by array identity. unlockedPool holds arrays that have been
 * returned and lockedPool holds arrays that have been handed out, each mapped to a time in
 * milliseconds. Loading the class starts a ByteArrayPoolCleaner over unlockedPool, which drops
 * returned arrays once they are too old.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.util.Enumeration;
import java.util.Hashtable;

public class ByteArrayPool {
    static Hashtable unlockedPool = new Hashtable();
    static Hashtable lockedPool = new Hashtable();
    static int MAX_NUM = 10000;
    static int MAX_BUFF_SIZE = 1024;
    static int MAX_SLEEP_TIME = 1000;
    
    static {
        ByteArrayPoolCleaner cleaner = new ByteArrayPoolCleaner(unlockedPool);
        cleaner.start();
    }

    public static void initialize() {
        CatsClouderLogger.logConsole(" ByteArrayPool has been created");
    }

     public static synchronized byte[] getFreeByteArray (int size) {
         long now = System.currentTimeMillis();
         // Linear search for a returned array of exactly the requested length; a 512-byte request
         // does not reuse a 1024-byte array, and when nothing matches a new array is made.
         for (Enumeration e = unlockedPool.keys(); e.hasMoreElements();) {
             byte[] curr = (byte[])e.nextElement();

             if (curr.length == size) {
                 //remove from the pool
                 unlockedPool.remove(curr);
                 //put  in to the lockedPool
                 lockedPool.put(curr, new Long(now));
                 //and returns
                 return curr;
             }
         }

         byte[] newBuff = new byte[size];
         lockedPool.put(newBuff,new Long(now));
         return newBuff;
    }

    public static synchronized void putFreeByteArray(byte[] buff) {
        CatsClouderLogger.logConsole("put back a buff"+buff.length);
        if (lockedPool.containsKey(buff)) {
            lockedPool.remove(buff);
        }
        unlockedPool.put(buff, new Long(System.currentTimeMillis()));
    }
}
