/*
 * Static pool of IClientRequest objects held in two Hashtables keyed by request: freeList for idle
 * requests and busyList for handed-out ones, each mapped to a time in milliseconds.
 * getFreeClientRequest moves one free request to busyList after resetting it with expire and
 * setState(1). It returns null when no request is free or when anything fails. The thread body
 * sleeps thirteen minutes between sweeps and removes idle requests older than five minutes.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.interfaces.IClientRequest;

import java.util.Enumeration;
import java.util.Hashtable;

public class ClientRequestPool extends Thread {
    private static Hashtable freeList = new Hashtable();
    private static Hashtable busyList = new Hashtable();

    static {
        new ClientRequestPool();
    }

    ClientRequestPool() {
        super("ClientRequestPool clener thread");
    }

    public void run() {
	long SLEEP_TIME = 780000;

        while (true) {
            try {
                sleep(SLEEP_TIME);
                CatsClouderLogger.logConsole(" Cleaning Client Request Pool");
                cleanup();
                CatsClouderLogger.logConsole("THE FREE LIST SIZE IS "+getFreePoolSize());
            } catch(InterruptedException ie) {
                CatsClouderLogger.logConsole(ie);
            } catch (Exception e) {
                CatsClouderLogger.logConsole(" THE ERROR HAPPENED HERE in transport client request pool");
                CatsClouderLogger.logConsole(e);
            }
        }
    }

    private void cleanup() {
	 long EXPIRATION_TIME = 300000;

	long now = System.currentTimeMillis();
        if (getFreePoolSize() > 0) {
            // Removing entries from a Hashtable while enumerating its keys does not throw;
            // removeClientRequest takes the freeList lock once per entry, not for the whole sweep.
            Enumeration keys = getFreePoolKeys();
            while (keys.hasMoreElements()) {
                Object o = keys.nextElement();
                Long temp = getTimeIn((IClientRequest)o);
                if (temp != null) {
                    CatsClouderLogger.logConsole("client request pool"+temp);
                    // For example, a request put in 400000 ms ago exceeds the 300000 ms limit;
                    // removeClientRequest also calls expire and deAllocateResources before
                    // dropping it.
                    if ((now-getTimeIn((IClientRequest)o).longValue()) > EXPIRATION_TIME ) {
                        CatsClouderLogger.logConsole("REMOVING A CLIENT REQUEST");
                        //remove an element from the pool
                        ((IClientRequest)o).deAllocateResources();
                        removeClientRequest((IClientRequest)o);
                    }
                }
            }
        }
    }

    public  static IClientRequest getFreeClientRequest() {
        try {
            IClientRequest cr = null;
            // The size check outside the lock is only a shortcut; the request is taken under the
            // freeList lock, and if another caller emptied the list first, cr stays null.
            if (freeList.size() > 0) {
                synchronized(freeList) {
                    Enumeration keys = freeList.keys();
                    if (keys.hasMoreElements()) {
                       cr = (IClientRequest)keys.nextElement();

                       freeList.remove(cr);
                    }
                }
            }
                if (cr != null) {
                    // The request has already left freeList, so no other caller can take it while
                    // it is reset outside any lock.
                    cr.expire();
                    cr.setState(1);
                    synchronized(busyList) {
                        busyList.put(cr, new Long(System.currentTimeMillis()));
                    }
                }
                return cr;
        }catch (Exception e) {
            CatsClouderLogger.logConsole(e);
            return null;
        }
    }

    public static void putBackClientRequest(IClientRequest cr) {
    } 

    public static void removeClientRequest(IClientRequest cr) {
       synchronized(freeList) {
           // Only requests still in freeList are expired, freed and removed; a request in
           // busyList, or one already removed, is left untouched.
           if (freeList.containsKey(cr)) {
               cr.expire();
               cr.deAllocateResources();
               freeList.remove(cr);
           }
       }
    }

    public synchronized static int getFreePoolSize() {
        return freeList.size();
    }

    public synchronized static Enumeration getFreePoolKeys() {
        return freeList.keys();
    }

    public synchronized static Long getTimeIn(IClientRequest cr) {
        if (freeList.containsKey(cr)) {
            return (Long)freeList.get(cr);
        } else {
            return null;
        }
    }
}
