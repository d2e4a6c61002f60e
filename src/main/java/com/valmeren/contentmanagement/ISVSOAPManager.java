/*
 * Sends the SOAP envelopes found in content to the service registered for each one. Loading copies
 * the method element from an envelope's body into a new message and sends it. Unloading reads the
 * key of the envelope's first tuple, fetches the stored object with GetXMLObject, and sends it in
 * an UpdateXMLObject call. Both paths run through processEnvelopes, and each message gets
 * updateUserDetails applied before it is sent.
 */
package com.valmeren.contentmanagement;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class ISVSOAPManager extends ISVContentManager {

	ISVPackage isvPackage;
	
	public void load(ISVPackage isvPackage, int soapEnvelop,
			int logContentItem) throws Exception {
		this.isvPackage = isvPackage;		
		processEnvelopes(soapEnvelop, true);
	}

	private void prepareAndSend(int soapEnvelop, boolean isLoader)  throws Exception {

		if (!connector.isOpen())
			connector.open();

		String methodName = getMethod(soapEnvelop);
		String nameSpace = getNameSpace(soapEnvelop);

		// The method is the first child of SOAP:Body, and its xmlns attribute is the namespace. If
		// an envelope lacks either, the exception also stops any envelopes left in
		// processEnvelopes.
		if ((methodName == null) || (nameSpace == null))
			throw new Exception(
					" Method name or Namespace not found while handling XML Objects");

		// The handler is looked up in the directory by namespace and method name.
		String soapNode = connector.getMiddleware().getDirectory().findSOAPNode(
				nameSpace, methodName);

		if (isLoader) {
			int soapHandler = connector.createSOAPMessage(soapNode, null);
			// Copy the contents of the method to be invoked into the SOAP
			// message handler.

			int methodNode = Node.getFirstChild(Find.first(soapEnvelop,
					"SOAP:Body"));

			Node.duplicateAndAppendToChildren(methodNode, 0, soapHandler);
			// updateUserDetails is applied to the soapHandler that gets sent.
			updateUserDetails(Node.getRoot(soapHandler));
			if (isvpLogger.isDebugEnabled()) {
				isvpLogger.debug(new StringBuffer().append(
						"XML Request while loading \n").append(
						Node.writeToString(Node.getRoot(soapHandler), true))
						.toString());
			}

			// invoke the method on the target content item
			int xmlResponse = connector.sendAndWait(soapHandler);
			if (isvpLogger.isDebugEnabled()) {
				isvpLogger.debug(new StringBuffer().append(
						"XML Response \n").append(
						Node.writeToString(xmlResponse, true)).toString());
			}
		} else {

			int soapHandler = connector.createSOAPMessage(soapNode, null);
			int soapMethod = connector.createSOAPMethod(nameSpace,
					"UpdateXMLObject");

			int newsoapHandler = Node.duplicate(soapEnvelop);
			int tuple = Find.first(newsoapHandler, "tuple");
			String key = Node.getAttribute(tuple, "key");
			// If the first tuple has no key attribute, nothing is sent for this envelope.
			if (key != null) {
				int respTuple = getXMLObjectToUnload(soapNode, key, soapEnvelop);

				// When the stored object is found, it is marked version isv and placed under
				// UpdateXMLObject. Otherwise the update is sent with an empty method.
				if (respTuple > 0) {
					Node.setAttribute(respTuple, "version", "isv");
					Node.duplicateAndAppendToChildren(respTuple, 0, soapMethod);
				}

				Node.duplicateAndAppendToChildren(soapMethod, 0, soapHandler);
				updateUserDetails(Node.getRoot(soapHandler));

				if (isvpLogger.isDebugEnabled()) {
					isvpLogger.debug(new StringBuffer().append(
							"XML Request while unloading \n").append(
							Node.writeToString(Node.getRoot(soapHandler), true))
							.toString());
				}

				int xmlResponse = connector.sendAndWait(soapHandler);
				if (isvpLogger.isDebugEnabled()) {
					isvpLogger.debug(new StringBuffer().append(
							"XML Response while unloading \n").append(
							Node.writeToString(Node.getRoot(xmlResponse), true))
							.toString());
				}
			}
		}
	}

	/**
	 * Asks the same handler for the stored object, using a key element marked version isv. Returns
	 * the first tuple of the response, or zero if there is none.
	 */
	private int getXMLObjectToUnload(String soapNode, String key, int soapEnvelop) throws Exception {
		
		if (!connector.isOpen())
			connector.open();
				
		int soapMessage = connector.createSOAPMessage(soapNode, null);
		int soapMethod = connector.createSOAPMethod(getNameSpace(soapEnvelop),
				"GetXMLObject");
		int keyNode = connector.getDocument().createTextElement("key", key,
				soapMethod);
		Node.setAttribute(keyNode, "version", "isv");
		Node.appendToChildren(soapMethod, soapMessage);

		updateUserDetails(Node.getRoot(soapMessage));
		int response = connector.sendAndWait(soapMessage);
		int tuple = Find.first(response, "tuple");

		if (tuple > 0)
			return tuple;
		else
			return 0;
	}
	
	private void processEnvelopes(int soapEnvelop, boolean isLoader) throws Exception {		
		int[] soapEnvelopes ;
		
		// Only the two container names search for envelopes at any depth. Every other node uses
		// the fChild match path.
		String contentName = Node.getName(soapEnvelop).trim();
		if (contentName.equals("busorganizationalroles") || contentName.equals("busmethodsets")) {
			soapEnvelopes  = Find.match(soapEnvelop, "?<SOAP:Envelope>");
		} else {
			soapEnvelopes  = Find.match(soapEnvelop, "fChild<SOAP:Envelope>");
		}
		if (soapEnvelopes .length > 0) {
			for (int index = 0; index < soapEnvelopes.length; index++) {
				prepareAndSend(soapEnvelopes [index], isLoader);	
			}
		}
	}

	/**
	 * Returns null when SOAP:Body has no child, and prepareAndSend turns that into an exception.
	 */
	private String getMethod(int contentItemNode) {

		int methodNode = Node.getFirstChild(Find.first(contentItemNode,
				"SOAP:Body"));
		if (methodNode > 0)
			return Node.getName(methodNode);
		else
			return null;
	}
	
	/**
	 * Null when the body has no method or the method has no xmlns attribute.
	 */
	private String getNameSpace(int contentItemNode) {

		int methodNode = Node.getFirstChild(Find.first(contentItemNode,
				"SOAP:Body"));
		if (methodNode > 0)
			return Node.getAttribute(methodNode, "xmlns", null);
		else
			return null;
	}

    /**
     * Runs the unloading path of prepareAndSend for each envelope found under the node.
     */
    public void unloadXMLObject( int soapEnvelop) throws Exception {
		
		processEnvelopes(soapEnvelop, false);				
    }
}
