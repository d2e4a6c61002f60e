/*
 * Thread that, once started, asks the LDAP service to publish the replica event it was built with;
 * put and getEvent separately pass duplicated nodes through a queue of capacity 100.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.util.Queue;
import com.valmeren.xml.nom.Node;

public class Notify extends Thread
{
	int replicaEvent;
	private Queue eventQueue = new Queue(100);

	Notify(LDAPService ldapService, int replicaEvent) {
		this.ldapService = ldapService;
		this.replicaEvent = replicaEvent;
	}

	public void run() {
		ldapService.updatePublish(replicaEvent);
	}

	private LDAPService ldapService;

	public void put(int notify) {
		eventQueue.put(new Integer(Node.duplicate(notify)));
	}

	public int getEvent() {
		return ((Integer) eventQueue.get()).intValue();
	}
}
