/*
 * Maps queue names to RequestLists; the first list pushed for a name is kept, and later pushes for
 * that name are ignored.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.util.Hashtable;

public class SuperList {

	private Hashtable mainList = new Hashtable();

	public void pushList(String queueName, RequestList list) {
		if (!mainList.containsKey(queueName))
			mainList.put(queueName, list);
	}

	public RequestList getList(String queueName) {
		if (!mainList.containsKey(queueName))
			return null;
		else
			return (RequestList) mainList.get(queueName);
	}

}
