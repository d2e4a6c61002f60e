/*
 * Background thread that sweeps the table it was given once a minute and removes each entry whose
 * timestamp is more than 75 seconds old.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.util.Enumeration;
import java.util.Hashtable;

class ByteArrayPoolCleaner extends Thread {
    private Hashtable pool = null;
    private int SLEEP_TIME = 60000;
    private int EXPIRATION_TIME = 75000;

    public ByteArrayPoolCleaner(Hashtable pool) {
        super("ByteArrary Pool cleaner thread");
        this.pool = pool;
    }

    public void run() {
        while (true) {
            try {
                 CatsClouderLogger.logConsole( "GOING FOR CLEANING BYTE ARRAY POOL ");
                 cleanup();
                // The first sweep runs before any sleep; an interrupt only cuts one wait short,
                // and the loop has no exit.
                Thread.currentThread().sleep(SLEEP_TIME);
            }catch (InterruptedException ioe) {
            }
        }
    }
    private void cleanup() {
       long now = System.currentTimeMillis();
       Enumeration keys = pool.keys();
       Object buff = null;
       while (keys.hasMoreElements()) {
           buff = keys.nextElement();
           Long stamp = (Long)pool.get(buff);
           // A key removed by another thread after the enumeration began yields null here and is
           // skipped.
           if (stamp == null) {
               continue;
           }
           long temp = now-stamp.longValue();
           CatsClouderLogger.logConsole(" bytearray pool checking "+temp);
           // For example, an array returned 80000 ms ago gives temp 80000, which is above 75000,
           // so it is removed.
           if (temp > EXPIRATION_TIME) {
               CatsClouderLogger.logConsole("EXPIRED AN ARRAY");
               //remove an element from the pool
               pool.remove(buff);
           }
       }
   }
}
