package com.valmeren.tools.elv;

/**
 * This is a class that stores Event Log details
 */

public class EventLogListItem {

	Integer tracelevel;	
    String category;
	String message;
	String computer;
	String component;
	String thread;
	String date;
	boolean inView;
	String[] items;
	String longDate;
	

	/**
	 * Default Constructor. Sets the items to default values
	 */
	public EventLogListItem() {
		this.tracelevel = new Integer("0");
		this.category = "";
		this.message = "";
		this.computer = "";
		this.component = "";
		this.thread = "";
		this.date = "";
		this.longDate = "";
	}

	/**
	 * Constructor
	 * @param tracelevel, category, message, computer, component, thread and date of the item respectively
	 */
	public EventLogListItem(Integer tracelevel, String category, String message, String computer, String component, String thread, String date) {
		try {
			this.tracelevel = tracelevel;
			this.category = category;
			this.message = message;
			this.computer = computer;
			this.component = component;
			this.thread = thread;
			// Both longDate and date start as the same raw string passed in; nothing in this class
			// reformats either one.
			this.longDate = date;
			this.date = date;
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Sets an array of items of the Item
	 * @param strArray string array to set the items
	 */
	public void setSubItems(String[] strArray) {
		// Each strArray[i] is written into items[i], so items is allocated here when it does
		// not yet hold at least strArray.length slots.
		if (this.items == null || this.items.length < strArray.length) {
			this.items = new String[strArray.length];
		}
		for (int i=0;i<strArray.length;i++) {
			this.items[i] = strArray[i];
		}
	}
}
