package com.valmeren.tools.simpleclient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the simple client's event table: the time it happened (strItem) and its thread,
 * type and message (strItems).
 */
public class BusEvent {

	/**
	 * Every how many messages one is logged: index 0 for received messages, 1 for sent messages,
	 * 2 for the session summary.
	 */
	public static int[] logRates = { 1, 1, 1 };

	String strItem;
	String[] strItems;

	public BusEvent(String type, String message) {
		// Creation time to the millisecond, in the local time zone.
		strItem = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
		// The order thread, type, message is what the event form and the sorter's columns 1 to 3
		// read.
		strItems = new String[] { Thread.currentThread().getName(), type, message };
	}
}
