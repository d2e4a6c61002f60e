/*
 * Holds a class-wide cache of permission verdicts keyed by each permission's string form,
 * user:namespace:method:service. A thread started by the constructor empties the cache every
 * 3000000 ms, which is 50 minutes.
 */
package com.valmeren.security.sandbox;

import com.valmeren.util.MRUCache;

import java.util.Enumeration;

public class Permissions extends Thread {

	Permissions() {
		start();
	}
	
    private static MRUCache cache = new

	MRUCache();

    public void run() {

        long sleepTime = 3000000;

        while (!Thread.currentThread().isInterrupted()) {

            try {

                Thread.currentThread();
                Thread.sleep(sleepTime);
                removeALLPermissions();
            } catch (InterruptedException interrupt) {

                Thread.currentThread().interrupt();

            }

        }

    }

    public static Permission getPermission(Permission permission) {

        // Lookup goes by toString, so a permission equal in all four fields finds the stored
        // verdict.
        return(Permission) cache.get(permission.toString());

    }

    void addPermission(Permission permission) {

        if (permission != null) {

            cache.put(permission.toString(), permission);
        }
    }

    public static void removeALLPermissions() {

        Enumeration e = cache.elements();

        while (e.hasMoreElements()) {

            Permission permission = (Permission) e.nextElement();

            cache.remove(permission.toString());

        }



    }

}
