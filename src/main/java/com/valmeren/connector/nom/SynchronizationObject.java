/*
 * Lets a sending thread block until the reply carrying its message ID arrives. The constructor
 * registers it in the pool; onReceive stores the reply and cancel sets a flag, each unregistering
 * and waking the waiter. suspend checks that state under the object's monitor, so a reply stored
 * before waiting starts is returned at once.
 */
package com.valmeren.connector.nom;

import com.valmeren.exception.TimeoutException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

class SynchronizationObject implements SOAPMessageListener {
	private int		message;
	private Object	key;
	private ListenerPool listeners;

	private boolean	canceled = false;

	static CordysLogger connectorLogger = CordysLogger.getCordysLogger ("Cordys.Integrator.SOAPProcessor");
	
	SynchronizationObject(Object k, ListenerPool p) {
		key = k;
		listeners = p;
		p.setListener(key,this);
	}
	
	synchronized void unregister(){
		listeners.removeListener(key);
	}
	
	synchronized void cancel(){
		unregister();
		canceled = true;
		notifyAll();
	}
	
	synchronized int suspend(long timeout) throws TimeoutException, CancelRequestException {
		if(connectorLogger.isDebugEnabled ())
		{
			if(timeout > 0){
				connectorLogger.debug ("Waiting for message with id " + this.key + " (timeout is " + timeout + ")");
				}else{
				connectorLogger.debug("Waiting for message with id " + this.key + " (no timeout specified)");
				}
		}
		while (true) {
			// Cancel wins over a reply already stored, and that reply is deleted here.
			if(canceled){
				if(message != 0){
					Node.delete(message);
				}
				throw new CancelRequestException("Request has been cancelled");					
			}
			if (message != 0) {
				return this.message;
			}
			try {
				if(timeout > 0){
					wait(timeout);
					// There is a single wait of the full timeout, so any wakeup without a reply or
					// cancel counts as expiry.
					if(this.message == 0 && !canceled){
						unregister();
						throw new TimeoutException("Timeout of length " + timeout + " for a message with id " + this.key + " expired");
					}
				}else{
					wait();
				}
			} catch (InterruptedException ie) {
			}
		}
	}

	public synchronized boolean onReceive(int soapMessage) {
		unregister();
		this.message = soapMessage;
		notifyAll();
		// False, because the waiting thread now owns the message.
		return false;
	}
}
