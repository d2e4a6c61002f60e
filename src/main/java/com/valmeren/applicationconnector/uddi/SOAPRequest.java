package com.valmeren.applicationconnector.uddi;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class creates the SOAPRequest that needs to be sent to a web service
 * given a node pointing to the operation and a vector containing the namespace
 * that was used in the documents published using that binding. This
 * information helps in mapping the Soap schema elements to the target namespace
 * elements when testing.
 */
public class SOAPRequest {
	private final String SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	private final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	
	private final String SOAP_ENVELOPE 	=	"http://schemas.xmlsoap.org/soap/envelope/";
	
	private final String SOAP_ENC 	=	"http://schemas.xmlsoap.org/soap/encoding/";
	
	private int requestNode;

	private Document document;

	/**
	 * Fills an existing envelope. Each text value under operationNode is copied to the element at
	 * the same path below soap:Envelope/soap:Body of definitionNode.
	 */
	public SOAPRequest(int operationNode, int definitionNode) {
		document	=	Util.getNomDocument();
		requestNode	=	definitionNode;
		
		// traverse through this definition node and fill appropriate values in
		// corresponding positions in the xml file of the definition node
		traverseXML(operationNode, "", 0, 0);

	}

	/**
	 * Builds a new envelope that declares soap, xsd, xsi and soapenc, plus every namespace in
	 * envNamespaces under its own prefix. A soapenc entry also sets encodingStyle on Body.
	 * operationNode is moved into Body, and Body into the envelope.
	 */
	public SOAPRequest(int operationNode, Vector envNamespaces) {
		Document document	=	Util.getNomDocument();
		requestNode	=	document.createElement("soap:Envelope");
		
		com.valmeren.xml.nom.Node.setAttribute(requestNode,"xmlns:soap", SOAP_ENVELOPE);
		com.valmeren.xml.nom.Node.setAttribute(requestNode,"xmlns:xsd", SCHEMA_NAMESPACE);
		com.valmeren.xml.nom.Node.setAttribute(requestNode,"xmlns:xsi", SCHEMA_INSTANCE);
		com.valmeren.xml.nom.Node.setAttribute(requestNode,"xmlns:soapenc", SOAP_ENC);

		Enumeration e = envNamespaces.elements();
		
		int bodyNode	=	document.createElement("soap:Body");		
		
		while (e.hasMoreElements()) {
			Namespace oNamespace	=	(Namespace) e.nextElement();
			
			if("soapenc".equals(oNamespace.getPrefix())) {
				com.valmeren.xml.nom.Node.setAttribute(bodyNode,"soap:encodingStyle",oNamespace.getName());
			}
			
			com.valmeren.xml.nom.Node.setAttribute(requestNode,"xmlns:" + oNamespace.getPrefix(), oNamespace.getName());	
		}
		
		com.valmeren.xml.nom.Node.appendToChildren(operationNode,bodyNode);
		com.valmeren.xml.nom.Node.appendToChildren(bodyNode,requestNode);	
	}

	public int getSoapRequest() {
		return requestNode;
	}

	/**
	 * Depth-first walk that tracks the element path in the form "<a><b>". Before a sibling that
	 * follows a subtree or a text node, the last segment is dropped so that siblings share their
	 * parent's path. searchPath is a per-call copy, so this trimming never reaches the caller, and
	 * a text node ends its sibling loop. For example, <op><x>5</x></op> sets 5 on
	 * Envelope/Body/op/x.
	 */
	private void traverseXML(int elementNode, String searchPath, int level, int previousLevel) {
		boolean enterFlag = false;
	
		while (elementNode != 0) {			
			if (previousLevel >= level || enterFlag) {
				int lastIndex	=	searchPath.lastIndexOf("<");
				if(lastIndex	!=	-1) {					
					searchPath	=	searchPath.substring(0, lastIndex);
				}
			}

			int numberofChildren = com.valmeren.xml.nom.Node.getNumChildren(elementNode);
			if (numberofChildren > 0) {
				// parent node
				searchPath	=	searchPath	+	"<" + com.valmeren.xml.nom.Node.getName(elementNode) + ">";
				traverseXML(com.valmeren.xml.nom.Node.getFirstChild(elementNode),searchPath, level + 1, level);
				enterFlag	=	true;
			} else {
				// 16 is the NOM text node type
				if (com.valmeren.xml.nom.Node.getType(elementNode) != 16) {
					enterFlag = false;
				} else {
					setData(searchPath, com.valmeren.xml.nom.Node.getData(com.valmeren.xml.nom.Node.getParent(elementNode)));
					enterFlag = true;
				}
			}
			if (com.valmeren.xml.nom.Node.getType(elementNode) == 16)
				elementNode	=	0;
			else
				elementNode	=	com.valmeren.xml.nom.Node.getNextSibling(elementNode);
		} //while
	
	}
	
	private void setData(String path,String value) {
		// Paths are matched from the envelope root, so requestNode must start with soap:Envelope
		// and then soap:Body.
		int targetNode	=	com.valmeren.xml.nom.Find.firstMatch(requestNode,
															  "<soap:Envelope><soap:Body>" + path);
		Node.getDocument(requestNode).createText(value, targetNode);
	}
	
	protected void finalize() {
	}
}
