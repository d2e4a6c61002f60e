/*
 * Checked exception for Outlook validation failures; it carries only a text message.
 */
package com.valmeren.applicationconnector.outlook;

public class OutlookException extends Exception {
	public OutlookException(String s) {
		super(s);
	}
}
