/*
 * Maps message keys to SOAP listeners, with an optional default listener, and dispatches by
 * message ID. Lookups fall back to the default listener and then to the pool itself, whose
 * onReceive logs a warning and lets the message be deleted. The key table is created on the first
 * registration and dropped again when its last entry is removed, so null means empty.
 */
package com.valmeren.connector.nom;

import com.valmeren.util.logger.CordysLogger;

import java.util.Enumeration;
import java.util.Hashtable;

public class ListenerPool implements SOAPMessageListener {
	private Hashtable				listeners;
	private SOAPMessageListener	defaultListener;

	static CordysLogger connectorLogger = CordysLogger.getCordysLogger ("Cordys.Integrator.SOAPProcessor");

	/**
	 * A null or unknown key falls back the same way as a message with no ID.
	 */
	public SOAPMessageListener getListener(Object key) {
		SOAPMessageListener l = null;
		if (listeners != null && key != null) {
			l = (SOAPMessageListener) listeners.get(key);
			if (l != null) {
				return l;
			}
		}
		if (defaultListener != null) {
			return defaultListener;
		}
		return this;
	}

	public Enumeration getListeners() {
		// The table is null when empty, so an empty pool yields an empty enumeration.
		Hashtable table = listeners;
		return (table == null) ? new Hashtable().elements() : table.elements();
	}

	public Enumeration getListenerKeys() {
		Hashtable table = listeners;
		return (table == null) ? new Hashtable().keys() : table.keys();
	}

	public int size() {
		Hashtable table = listeners;
		return (table == null) ? 0 : table.size();
	}

	public SOAPMessageListener getDefaultListener() {
		return defaultListener;
	}

	public SOAPMessageListener setDefaultListener(SOAPMessageListener l) {
		SOAPMessageListener old = defaultListener;
		defaultListener = l;
		return old;
	}

	public synchronized SOAPMessageListener setListener(Object k, SOAPMessageListener l) {
		if (listeners == null) {
			listeners = new Hashtable();
		}
		// Returns the listener previously registered under the key, or null.
		return (SOAPMessageListener) listeners.put(k, l);
	}

	public synchronized SOAPMessageListener removeListener(Object k) {
		if (listeners == null) {
			return null;
		}
		Object o = listeners.remove(k);
		// Dropping the empty table lets readers test for null instead of emptiness.
		if (listeners.isEmpty()) {
			listeners = null;
		}
		return (SOAPMessageListener) o;
	}

	public synchronized SOAPMessageListener getListener(int soapMessage) {
		if (listeners == null) {
			// With no listeners registered this returns the default listener or, when none is
			// set, this pool, like the other lookups.
			return defaultListener != null ? defaultListener : this;
		}
		String messageId = SOAPMessage.getMessageId(soapMessage);
		if (messageId != null) {
			SOAPMessageListener l = (SOAPMessageListener) listeners.get(messageId);
			if (l != null) {
				return l;
			}
		}
		return defaultListener != null ? defaultListener : this;
	}

	public synchronized boolean onReceive(int soapMessage) {
		if (connectorLogger.isWarningEnabled ()) {
			connectorLogger.warn ("Ignoring SOAP message with id '" + SOAPMessage.getMessageId(soapMessage));
		}
		// True tells the Connector to delete the unclaimed message.
		return true;
	}
}
