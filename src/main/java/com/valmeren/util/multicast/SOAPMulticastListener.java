package com.valmeren.util.multicast;

/**
 * Called on the point's receive thread. A listener that blocks delays every later packet on that
 * socket.
 */
public interface SOAPMulticastListener
{
	/**
	 * Callback method that is called when we receive a SOAP message on a topic
	 * we are listening to. Applications should return 'false' when they do not
	 * want the node to be disposed. The SOAPMulticastPoint class automatically
	 * disposes the inputSOAPNode. When returning false, the application should
	 * dispose the node themselves.
	 * 
	 * @param inputSOAPNode
	 *            SOAP message to be delivered as a callback to application.
	 *            The function should return 'false' if the node passed in
	 *            is not to be disposed.
	 * @return boolean Flag specifying whether the inputSOAPNode is to be
	 *         disposed.
	 */
	public boolean onReceive(int inputSOAPNode);
}
