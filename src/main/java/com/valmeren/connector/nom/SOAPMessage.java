package com.valmeren.connector.nom;

import com.valmeren.transport.Message;

/**
 * Helpers for reading and building SOAP messages held as integer node handles in nom documents
 * (see SOAPHeader for the layout).
 */
public class SOAPMessage {
	public static Message toMessage(int soapMessage) {
		return SOAPHeader.toMessage(soapMessage);
	}

	public static int getEnvelopeNode(int node) {
		return SOAPHeader.envelope(node);
	}

	public static int getHeaderNode(int node) {
		return SOAPHeader.soapHeader(node, false);
	}

	public static int getBodyNode(int node) {
		return SOAPHeader.body(node, false);
	}

	/**
	 * Used by createSOAPMessage on the envelope; its return value is the node that method elements
	 * are added under.
	 */
	public static int createBodyNode(int node) {
		return SOAPHeader.body(node, true);
	}

	/**
	 * 
	 * @param pNode
	 *            The root node of the SOAP message or the SOAP envelope node.
	 * @param component
	 *            The receiving component or null for empty receiver.
	 * @param uri
	 *            The URI of the method or null for empty URI.
	 */
	public static void setReceiver(int pNode, String component, String uri) {
		SOAPHeader.set(pNode, SOAPHeader.RECEIVER, SOAPHeader.COMPONENT, component);
		SOAPHeader.set(pNode, SOAPHeader.RECEIVER, SOAPHeader.SENT_TO, uri);
	}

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
	public static void setSender(int node, String component, String uri, String user) {
		SOAPHeader.set(node, SOAPHeader.SENDER, SOAPHeader.COMPONENT, component);
		SOAPHeader.set(node, SOAPHeader.SENDER, SOAPHeader.REPLY_TO, uri);
		SOAPHeader.set(node, SOAPHeader.SENDER, SOAPHeader.USER, user);
	}

	/**
	 * Set the ID of the message
	 * @param node The SOAP message
	 * @param messageId The message ID.
	 */
	public static void setMessageId(int node, String messageId) {
		SOAPHeader.set(node, null, SOAPHeader.MSG_ID, messageId);
	}

	/**
	 * Create a new message ID and set it into the message.
	 * 
	 * @param node
	 *            The SOAP message.
	 * @return The message ID.
	 */
	public static String createMessageId(int node) {
		return SOAPHeader.createMessageId(node);
	}

	/**
	 * 
	 * @param node
	 *            The root node of the SOAP message or the SOAP envelope node.
	 * @return The message ID or null if it does not exist.
	 */
	public static String getMessageId(int node) {
		return SOAPHeader.get(node, null, SOAPHeader.MSG_ID);
	}

	public static String getSenderComponent(int node) {
		return SOAPHeader.get(node, SOAPHeader.SENDER, SOAPHeader.COMPONENT);
	}

	public static String getReplyTo(int node) {
		return SOAPHeader.get(node, SOAPHeader.SENDER, SOAPHeader.REPLY_TO);
	}

	/**
	 * @return The user under which this message is originally sent or null.
	 */
	public static String getUser(int node) {
		return SOAPHeader.get(node, SOAPHeader.SENDER, SOAPHeader.USER);
	}

	public static String getReceiverComponent(int node) {
		return SOAPHeader.get(node, SOAPHeader.RECEIVER, SOAPHeader.COMPONENT);
	}

	public static String getSentTo(int node) {
		return SOAPHeader.get(node, SOAPHeader.RECEIVER, SOAPHeader.SENT_TO);
	}

	public static int createResponse(int request, String method) {
		return SOAPHeader.createResponse(request, method);
	}

	public static void adjustHeader(int soapMessage, String messageId) {
		SOAPHeader.set(soapMessage, null, SOAPHeader.MSG_ID, messageId);
	}

	public static int duplicateMessageHeader(int node) {
		return SOAPHeader.duplicateMessageHeader(node);
	}
}
