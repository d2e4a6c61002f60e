package com.valmeren.connector.nom;

/**
 * Contract between the Connector and message handlers; the return value decides who owns the node.
 */
public interface SOAPMessageListener {
	/**
	 * This method is called by a Connector every time a message is received for this listener.
	 * @param n The received SOAP message.
	 * @return true when the Connector should delete the message, false when the listener keeps it.
	 */
	boolean onReceive(int n);
}
