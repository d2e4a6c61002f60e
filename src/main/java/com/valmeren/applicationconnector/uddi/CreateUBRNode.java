package com.valmeren.applicationconnector.uddi;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.net.MalformedURLException;

import org.uddi4j.client.UDDIProxy;

/**
 * Handles a <code>CreateUBRNode</code> request. Creates a UBR node in the
 * xmlstore.
 */
class CreateUBRNode extends UDDIRequestHandler {
	/**
	 * To hold the inquiry URL of the new UDDI Node.
	 */
	private String inquiryURL;

	/**
	 * To hold the UDDI proxy information of the new UDDI Node.
	 */
	private UDDIProxyInfo proxyInfoObject;

    /**
     * The Logger that is used.
     */
    static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");

	/**
	 * This method does the actual handling of this UDDI command.
	 */
	void handle() throws UDDICallException {
		// An empty inquiry URL or description is rejected before anything is cached or stored.
		inquiryURL = getInquiryURL();
		if ("".equals(inquiryURL)) {
			throw new UDDICallException("Client.Invalid", "Inquiry URL Is Missing");
		}
		String description = getUBRDescription();
		if ("".equals(description)) {
			throw new UDDICallException("Client.Invalid", "Enter the Description");
		}
		// Each inquiry URL can be registered only once in the proxy cache.
		if (UDDIProxyFactory.isCreated(inquiryURL)) {
			throw new UDDICallException("Server.Exception", "This UBR Node is Already registered");
		}
        if (uddiLogger.isDebugEnabled()) {
            uddiLogger.debug("Creating and Caching new UDDIProxy");
        }
		UDDIProxy proxy = new UDDIProxy();
		try {
			proxy.setInquiryURL(inquiryURL);
		} catch (MalformedURLException e) {
			throw new UDDICallException("Client.Invalid", "Invalid URL.");
		}
		// The proxy is cached only after the XML store has been updated successfully.
		setProxyInfo(proxy);
		readAndUpdateXMLStore();
		UDDIProxyFactory.add(inquiryURL, proxyInfoObject);
	}

	/**
	 * Sets proxy object,locations and description in to the UDDIProxyInfo
	 * Object.
	 */
	private void setProxyInfo(UDDIProxy proxy) throws UDDICallException {
		proxyInfoObject = new UDDIProxyInfo();
		proxyInfoObject.proxyObject = proxy;
		proxyInfoObject.privateCategoryLocation = getPrivateCategoryLocation();
		proxyInfoObject.privateIdentifierLocation = getPrivateIdentifierLocation();
		proxyInfoObject.description = getUBRDescription();
	}

	/**
	 * Updates the XML Store when a new UBR Node is added.
	 */
	private void readAndUpdateXMLStore() throws UDDICallException {
		// Reads the organisation-level UDDI document from the XML store. A response of 0 means it
		// could not be read.
		int xmlMethodResponse = Util.getData("/cordys/wcp/UDDI/uddi", "organization");
		if (xmlMethodResponse == 0) {
			throw new UDDICallException("Server.Exception", "Unable to get UDDI Details");
		}

		int ubrs = Find.firstMatch(xmlMethodResponse, "?<ubrs>");
		boolean chkFlag = false;
		// When the document has no ubrs element, a detached one is created. chkFlag records that
		// this standalone node must be deleted separately.
		if (ubrs == 0) {
			ubrs = Node.getDocument(xmlMethodResponse).createElement("ubrs");
			chkFlag = true;
		}
		int ubrNode = Node.createElement("ubr", ubrs);
		Node.createTextElement("inquiryurl", inquiryURL, ubrNode);
		Node.createTextElement("description", proxyInfoObject.description, ubrNode);
		Node.createTextElement("privateidentifierlocation", proxyInfoObject.privateIdentifierLocation, ubrNode);
		Node.createTextElement("privatecategorylocation", proxyInfoObject.privateCategoryLocation, ubrNode);
		Node.createTextElement("tmodels", "", ubrNode);

		// The existing lastModified value is sent back with the update when present. An empty
		// value means the attribute is omitted.
		String lastModified = Node.getAttribute(Find.firstMatch(xmlMethodResponse, "?<tuple>"), "lastModified", "");
		int getMethodNode = 0;
		try {
			getMethodNode = Util.xmlstoreConnector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
		} catch (DirectoryException e) {
			if (getMethodNode != 0) {
				Node.delete(Node.getRoot(getMethodNode));
			}
			throw new UDDICallException("Server.Internal", e.getMessage());
		}
		int tupleNode = Node.createElement("tuple", getMethodNode);
		Node.setAttribute(tupleNode, "key", "/cordys/wcp/UDDI/uddi");
		
		if (!"".equals(lastModified)) {
			Node.setAttribute(tupleNode, "lastModified", lastModified);
		}
		
		int newNode = Node.createElement("new", tupleNode);
		// Copies the ubrs element into the new tuple, which lets the source response be deleted
		// before the request is sent.
		Node.duplicateAndAppendToChildren(ubrs, ubrs, newNode);
		try {
			Node.delete(Node.getRoot(xmlMethodResponse));
			xmlMethodResponse = 0;
			if (chkFlag) {
				Node.delete(ubrs);
			}
            if (uddiLogger.isDebugEnabled()) {
                uddiLogger.debug("Updating XML Store");
            }
			xmlMethodResponse = Util.xmlstoreConnector.sendAndWait(Node.getRoot(getMethodNode));

		} catch (Exception e) {
			throw new UDDICallException("Server.Internal", e.getMessage());
		} finally {
			// The request, including the duplicated ubrs, is always freed.
			Node.delete(Node.getRoot(getMethodNode));
			// This runs even after an exception. The response is only inspected and deleted
			// when a new one was received from the XML store.
			if (xmlMethodResponse != 0) {
				int soapFault = Find.firstMatch(xmlMethodResponse, "?<SOAP:Fault>");
				Node.delete(Node.getRoot(xmlMethodResponse));
				if (soapFault != 0) {
					throw new UDDICallException("Server.Internal", "Can not update");
				}
			}
		}
	}
}
