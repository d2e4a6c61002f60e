/*
 * Wraps a callback for a single reply: it registers in the pool under a key and unregisters when
 * that reply arrives.
 */
package com.valmeren.connector.nom;

class CallBackListener implements SOAPMessageListener {
	private SOAPMessageListener callBack;
	private ListenerPool		listeners;
	private Object				key;
	
	CallBackListener(Object k, SOAPMessageListener l, ListenerPool p) {
		callBack = l;
		key = k;
		listeners = p;
		listeners.setListener(key, this);
	}

	void unregister() {
		listeners.removeListener(key);
	}

	public boolean onReceive(int env) {
		// Later messages with this key then go to the pool's fallback listener.
		unregister();
		return callBack.onReceive(env);
	}
}
