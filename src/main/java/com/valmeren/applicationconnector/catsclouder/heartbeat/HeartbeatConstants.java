package com.valmeren.applicationconnector.catsclouder.heartbeat;

/**
 *
 * This class holds the constants that are required for the Heartbeat Mechanism.
 */
public class HeartbeatConstants {

	/**
	 * Values are in milliseconds: 12 s sleep, 6 s wait, 2 min interval.
	 */
	public static final int DEFAULT_SLEEP_TIME = 12000;
	public static final int DEFAULT_WAIT_TIME_FOR_HEARTBEAT = 6000;
	public static final int DEFAULT_HEARTBEAT_INTERVAL = 120000;
}
