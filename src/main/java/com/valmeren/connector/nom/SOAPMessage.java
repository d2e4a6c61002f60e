package com.valmeren.connector.nom;

import com.valmeren.transport.Message;

/**
 * Native helpers for reading and building SOAP messages held as integer node handles in nom
 * documents.
 */
public class SOAPMessage {
	public static native Message toMessage(int soapMessage);

	public static native int getEnvelopeNode(int node);

	public static native int getHeaderNode(int node);

	public static native int getBodyNode(int node);

	/**
	 * Used by createSOAPMessage on the envelope; its return value is the node that method elements
	 * are added under.
	 */
	public static native int createBodyNode(int node);

	/**
	 * 
	 * @param pNode
	 *            The root node of the SOAP message or the SOAP envelope node.
	 * @param component
	 *            The receiving component or null for empty receiver.
	 * @param uri
	 *            The URI of the method or null for empty URI.
	 */
	public static native void setReceiver(int pNode, String component, String uri);

	/**
	 * 
	 * @param node
	 *            The root node of the SOAP message or the SOAP envelope node.
	 * @param component
	 *            The sending component or null for empty sender.
	 * @param uri
	 *            The reply to URI of the method.
	 * @param user
	 *            The user under which to send the message
	 */
	public static native void setSender(int node, String component, String uri, String user);

	/**
	 * Set the ID of the message
	 * @param node The SOAP message
	 * @param messageId The message ID.
	 */
	public static native void setMessageId(int node, String messageId);

	/**
	 * Create a new message ID and set it into the message.
	 * 
	 * @param node
	 *            The SOAP message.
	 * @return The message ID.
	 */
	public static native String createMessageId(int node);

	/**
	 * 
	 * @param node
	 *            The root node of the SOAP message or the SOAP envelope node.
	 * @return The message ID or null if it does not exist.
	 */
	public static native String getMessageId(int node);

	public static native String getSenderComponent(int node);

	public static native String getReplyTo(int node);

	/**
	 * @return The user under which this message is originally sent or null.
	 */
	public static native String getUser(int node);

	public static native String getReceiverComponent(int node);

	public static native String getSentTo(int node);

	public static native int createResponse(int request, String method);

	public static native void adjustHeader(int soapMessage, String messageId);

	public static native int duplicateMessageHeader(int node);

	static {
		// Loads the native library when the class is initialized; every method here is native and
		// depends on it.
		System.loadLibrary("eib4java");
	}
}
