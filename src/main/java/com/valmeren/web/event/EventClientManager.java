package com.valmeren.web.event;

import com.valmeren.util.system.EIBProperties;

/**
 * The purpose of this class is to periodically remove unnecessary eventclients.
 */
public class EventClientManager implements Runnable {

	public EventClientManager() {
	}

	public void run() {
		try {
			int cleanupTime = EIBProperties.getInteger("com.valmeren.web.event.connection.cleanuptime",
					30 * 60 * 1000);
			// With the default cleanup time of 30 minutes the plugins are pinged every 15 minutes.
			int sleepTime = cleanupTime / 2; // Sleep for half of the cleanup time.
			while (!Thread.interrupted()) {
				Thread.sleep(sleepTime);
				EventClientPlugin.pingClientPlugins(cleanupTime);
			}
		} catch (InterruptedException ie) {
			// let the thread die a normal death.
			Thread.currentThread().interrupt();
		}
	}
}
