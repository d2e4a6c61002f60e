/*
 * Collects the LDAP methods of one SOAP transaction and commits them together. process turns each
 * request body block into an LDAPMethod, queues it and returns the result of its prepare step.
 * commit then calls commit on every queued method in the order they were added, and publishes the
 * cache-update event if any names were recorded through addNotification.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Vector;

class Transaction implements ApplicationTransaction {
	private Vector transactionalObjects;
	private LDAPService ldapService;
	private SOAPTransaction soapTransaction;
	/**
	 * These hold node handles for event elements that are built only when needed; 0 means the
	 * element has not been created yet, which is what commit and the notification methods check.
	 */
	private int commitEvent;
	private int replicaEvent;
    private Document document;

	static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

	Transaction(LDAPService ldapService, SOAPTransaction soapTransaction) {
		this.ldapService = ldapService;
		this.soapTransaction = soapTransaction;
        this.document = Node.getDocument(soapTransaction.getRequestEnvelope());
	}

	void add(LDAPMethod method) {
		if (transactionalObjects == null) {
			transactionalObjects = new Vector(10);
		}
		transactionalObjects.addElement(method);
	}

	LDAPService getLDAPService() {
		return ldapService;
	}

	SOAPTransaction getSOAPTransaction() {
		return soapTransaction;
	}

	/**
	 * Does nothing, so queued methods receive no rollback call.
	 */
	public void abort() {
	}

	public void commit() {
		if (transactionalObjects == null) {
			return;
		}
		Enumeration objects = transactionalObjects.elements();
		while (objects.hasMoreElements()) {
			LDAPMethod object = (LDAPMethod) objects.nextElement();
			object.commit();
		}
		if (commitEvent != 0) {
			ldapService.publish(commitEvent);
		}
	}

	void addNotification(String dn) {
		if (commitEvent == 0) {
			// The first call creates the UpdateLDAPCache element, and every later call only
			// appends another dn child, so one event carries every name recorded in the
			// transaction.
			commitEvent = document.createElement("UpdateLDAPCache");
			Node.setAttribute(commitEvent, "xmlns", "http://schemas.cordys.com/wcp/system");
        }
		document.createTextElement("dn", dn, commitEvent);
	}
	
	void addNotificationUpdate(int tuple, String siteID, int sequence) {
		if (replicaEvent != 0) {
			int child = Node.getFirstChild(replicaEvent);
			for (int i = 0; i < Node.getNumChildren(replicaEvent); i++) {
				Node.delete(child, 0);
				child = Node.getNextSibling(child);
			}
		}
		if (replicaEvent == 0) {
			replicaEvent = document.createElement("Replicate");
			Node.setAttribute(replicaEvent, "xmlns", "http://schemas.cordys.com/wcp/system");
        }
		document.createTextElement("siteid", siteID, replicaEvent);
		document.createTextElement("sequence", new Integer(sequence).toString(), replicaEvent);
		
		// The Replicate event carries siteid, sequence and the tuple, and is handed to a Notify
		// thread that starts at once rather than waiting for commit.
		int newTuple = Node.duplicate(tuple);
		Node.appendToChildren(newTuple, replicaEvent);
		Notify notify = new Notify(ldapService, Node.duplicate(replicaEvent));
		notify.start();			
	}
	
	public boolean canProcess(String type) {
        return "LDAP".equals(type);
    }
    
    public boolean process(BodyBlock request, BodyBlock response) {
    	// When no LDAPMethod is created, false is returned and nothing is queued. Otherwise the
    	// method is queued before prepare runs, so commit still reaches it even if prepare returns
    	// false.
    	LDAPMethod ldapMethod = LDAPMethod.createLDAPMethod(this, request, response);
    	if (ldapMethod == null)
    		return false;
    	
        add(ldapMethod);
        return ldapMethod.prepare();
    }
}
