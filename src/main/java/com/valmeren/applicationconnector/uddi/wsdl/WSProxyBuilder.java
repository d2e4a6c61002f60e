package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.SOAPRequest;
import com.valmeren.applicationconnector.uddi.Util;
import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLElement;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLMessageType;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLType;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds one XML description per SOAP/HTTP port: service URI, operations with a sample request and
 * an empty response. Only the builder created last has its extractor kept, and all nodes come from
 * one static document shared across instances.
 */
public class WSProxyBuilder {

	/**
	 * WSDLExtractor object provides the interfaces to get the properties of the
	 * parsed WSDL definition. To use the the output from the Processor the
	 * WSDLExtractor Object has to be created and set the Processor output.
	 */
	private static WSDLExtractor oWSExtractor = null;

	/**
	 * The "old" element under which the port elements are created.
	 */
	private int oldTagNode;

	private int portTagNode;

	/**
	 * Service currently being processed.
	 */
	private Service oService;

	/**
	 * oPort is the Port Object. A Port is a Network Endpoint at which messages
	 * can be sent. Through bindings a Port can be associated to a PortType. A
	 * Port can be considered as a means to describe how a certain PortType is
	 * bound to some concrete transport format
	 */

	private Port oPort;

	/**
	 * PortType of the binding of the current port.
	 */
	private PortType oPortType;

	/**
	 * oOperation is the Operation object currently being processed. The
	 * operation object contains the information for a specific WSDL
	 * Operation.
	 */

	private Operation oOperation;

	private MessageBindInfo inputBindInfo;

	private String bindingStyle;

	/**
	 * oBindingInterface is the BindingInterface Object. The BindingInterface
	 * is the protocol specific abstraction which presents the same interfaces
	 * to the caller regardless of the protocol specific binding information.
	 */
	private BindingInterface oBindingInterface;

	private static Document document = new Document();

	/**
	 * Parses the WSDL definition loaded into the given root node.
	 * <p>
	 * 
	 * @param int
	 *            iWSDL root node of the loaded WSDL definition
	 * 
	 * @throw WSDLException
	 *                Contains the SOAPFault error codes and exception strings
	 * 
	 * @see WSDLExtractor#parseWSDL(int iRootNode)
	 */

	WSProxyBuilder(int iWSDL) throws WSDLException {

		/* Sanity Check for the WSDL */
		if (0 >= iWSDL) {
			// A non-positive root node leaves the extractor unset, so a later generateResponse
			// call receives null.
			return;
		}
		// The extractor is static, so each new builder replaces the one parsed by any earlier
		// builder.
		oWSExtractor = new WSDLExtractor();
		oWSExtractor.parseWSDL(iWSDL);

	}

	public String getDefinition() {
		return null;
	}

	/**
	 * Extracts the service tag from WSDL.
	 * <p>
	 * 
	 * @param WSDLExtractor
	 *            oWSExtractor
	 * @see WSDLExtractor#parseWSDL(int iRootNode)
	 */
	private void generateResponse(WSDLExtractor oWSExtractor)
			throws WSDLException {
		// getServices() is dereferenced before the null check, so only a null values() collection
		// is guarded here.
		Collection serviceCollection = oWSExtractor.getServices().values();
		if (serviceCollection != null) {
			Object[] arServices = serviceCollection.toArray();

			int tuple = document.createElement("tuple");
			Node.setAttribute(tuple, "xmlns:soap", "http://");
			Node.setAttribute(tuple, "xmlns:xsi", "http://");
			// Every port element from every service is appended under this single "old" element,
			// which handlePortType reads from the field.
			oldTagNode = document.createElement("old", tuple);

			for (int ctr = 0; ctr < arServices.length; ctr++) {
				oService = (Service) arServices[ctr];
				Collection portsCollection = oService.getAllPorts();
				Object[] arPorts = portsCollection.toArray();
				for (int i = 0; i < arPorts.length; i++) {
					/** Pick each port. */
					oPort = (Port) arPorts[i];
					// Port names are printed as each port is visited, before its port type is
					// checked for a SOAP HTTP binding.
					System.out.println(oPort.getName());
					handlePortType();
				}
			}
			System.out.println(Node.writeToString(tuple, true));

		}
	}

	private void handlePortType() throws WSDLException {
		oBindingInterface = oPort.getBinding();
		oPortType = oBindingInterface.getPortType();
		// Ports without a SOAP HTTP binding produce no element and no operations.
		if (oPortType.has_SOAP_HTTP_Binding()) {
			String portTypeNamespace = oPortType.getNamespace().getName();
			String serviceURI = oPort.getFirstLocation();
			portTagNode = document.createElement("port", oldTagNode);
			document.createTextElement("serviceuri", serviceURI, portTagNode);
			document
					.createTextElement("porttypename", oPort.getName(),
							portTagNode);
			document.createTextElement("targetnamespace", portTypeNamespace,
					portTagNode);

			// A null enumeration is treated as a port type with no operations.
			for (Enumeration operationCollection = oPortType.getAllOperations(); operationCollection != null
					&& operationCollection.hasMoreElements();) {
				oOperation = (Operation) operationCollection.nextElement();
				// Relies on oBindingInterface and portTagNode set above; operations are appended
				// under the port just created.
				handleOperationBinding();
			}
		}
	}

	private void handleOperationBinding() throws WSDLException {
		// Look up the binding information by operation name and input name,
		// falling back to the operation name alone.
		String stInputName = oOperation.getInputName();
		OperationBindInfo opBindInfo = oBindingInterface
				.getOperationBindInfo(oOperation.getName(), stInputName);
		// The lookup by operation name and input name comes first, so an overloaded operation
		// resolves to its own input before the name-only match.
		if (opBindInfo == null) {
			opBindInfo = oBindingInterface
					.getOperationBindInfo(oOperation.getName());
		}

		if (opBindInfo == null) {
			throw new WSDLException("Client.Invalid",
					"Invalid Binding Information");
		}

		inputBindInfo = opBindInfo.getInputBindInfo();
		bindingStyle = opBindInfo.getStyle();
		String soapAction = opBindInfo.getActionURI();

		// <operation> with child elements name, soapaction and style
		int operationElementNode = document.createElement("operation",
				portTagNode);
		// The element name uses the input name when present, matching the document-style request
		// element chosen in handleMessageAndParts.
		if (stInputName != null) {
			document
					.createTextElement("name", stInputName, operationElementNode);
		} else {
			document.createTextElement("name", oOperation.getName(),
					operationElementNode);
		}
		document
				.createTextElement("soapaction", soapAction, operationElementNode);

		document.createTextElement("style", bindingStyle, operationElementNode);
		/**
		 * handleMessageAndParts method call returns the root node of the
		 * request and collects the namespace declarations it needs
		 */
		Vector envNamespaces = new Vector();
		// Must run after inputBindInfo and bindingStyle are set above, since it reads both fields.
		int operationNode = handleMessageAndParts(envNamespaces);
		int soapRequestNode = document.createElement("soaprequest",
				operationElementNode);
		// The soaprequest element is created even when no request node results, leaving it empty.
		if (operationNode != 0) {
			SOAPRequest oRequest = new SOAPRequest(operationNode,
					envNamespaces);
			Node.appendToChildren(oRequest.getSoapRequest(), soapRequestNode);
		}

		/**
		 * For the Output
		 */
		XMLMessageType outmessageType = oOperation.getOutputMessageType();
		// handleOutput never returns 0, so a soapresponse element is always appended, possibly
		// empty.
		int responseNode = handleOutput(outmessageType);
		if (responseNode != 0) {
			Node.appendToChildren(responseNode, operationElementNode);
		}
	}

	/**
	 * Determines the element name of the request depending on the binding
	 * style, sets its namespace and encoding style and adds the input parts
	 * to it.
	 */
	private int handleMessageAndParts(Vector envNamespaces)
			throws WSDLException {
		// This message node element includes the operation element name
		int operationNode = 0;
		String operationName = null;
		// For rpc style the request element is always the operation name; otherwise the input name
		// wins when present.
		if ("rpc".equals(bindingStyle)) {
			operationName = oOperation.getName();
		} else {
			String stInputName = oOperation.getInputName();
			if (stInputName != null) {
				operationName = stInputName;
			} else {
				operationName = oOperation.getName();
			}
		}
		// With a message namespace the element is prefixed "mns", e.g. "mns:getQuote" with
		// xmlns:mns set; otherwise it takes the port type namespace as default.
		if (inputBindInfo.getMessageNamespace() != null) {
			operationNode = document.createElement("mns:" + operationName);
			Node.setAttribute(operationNode, "xmlns:mns", inputBindInfo
					.getMessageNamespace());
		} else {
			operationNode = document.createElement(operationName);
			Node.setAttribute(operationNode, "xmlns", oPortType.getNamespace()
					.getName());
		}

		// Encoded use adds a soapenc namespace to the envelope declarations and an encodingStyle
		// attribute on the request element.
		if ("encoded".equals(inputBindInfo.getUse())) {
			Namespace oNamespace = new Namespace();
			oNamespace.setPrefix("soapenc");
			oNamespace.setName(inputBindInfo.getEncodingStyle());
			envNamespaces.add(oNamespace);
			Node.setAttribute(operationNode, "soap:encodingStyle",
					inputBindInfo.getEncodingStyle());
		}

		XMLMessageType inmessageType = oOperation.getInputMessageType();

		ArrayList arParts = inmessageType.getParts();

		if (arParts != null) {
			for (int k = 0; k < arParts.size(); k++) {
				Object part = arParts.get(k);
				// Each part is handled by binding style alone; use does not affect which handler
				// runs.
				if ("rpc".equals(bindingStyle)) {
					handleRPCEncoded(part, operationNode, envNamespaces);
				} else {
					handleDocLiteral(part, operationNode, envNamespaces);
				}
			}
		}
		// else message with no args.
		return operationNode;
	}

	/**
	 * Creates the element for a non-complex type (xsd primitive) with its
	 * xsi:type and adds the namespace to <code>envNamespaces</code> if needed.
	 * For complex types an empty instance is generated and appended.
	 * 
	 * @param Object
	 *            typeInstance
	 * @param int operationNode
	 * @param Vector envNamespaces
	 */
	private void handleRPCEncoded(Object typeInstance, int operationNode,
			Vector envNamespaces) throws WSDLException {

		XMLType typeObject = (XMLType) ((XMLTypeInterface) typeInstance)
				.getType();
		// A simple type becomes a single empty element named after the part, carrying an xsi:type
		// attribute.
		if (!typeObject.IsComplex()) {
			/** Create a Node for the Type. */
			int dataNode = document.createElement(((XMLTypeInterface) typeInstance)
					.getName(), operationNode);
			String nameSpace = typeObject.getNamespace().getName();
			String prefix = "";
			// The XML Schema namespace always gets the prefix "xsd", e.g. xsi:type="xsd:string",
			// without adding a declaration to envNamespaces.
			if ("http://www.w3.org/2001/XMLSchema".equals(nameSpace)) {
				prefix = "xsd";
			} else {
				/** SUB-Type must have been defined somewhere in the document. */
				prefix = typeObject.getNamespace().getPrefix();
				// The same namespace may be added more than once when several parts share it.
				envNamespaces.add(typeObject.getNamespace());
			}
			Node.setAttribute(dataNode, "xsi:type", prefix + ":"
					+ typeObject.getName());
		} else {
			String payLoad = null;
			if (((XMLTypeInterface) typeInstance).isElement()) {
				payLoad = ((XMLElement) typeInstance)
						.getEmptyInstance(envNamespaces);
			} else {
				payLoad = ((XMLType) typeInstance).getEmptyInstance(
						((XMLTypeInterface) typeInstance).getName(),
						envNamespaces);
			}
			try {
				// Any parse failure of the generated payload becomes a Server.Internal
				// WSDLException.
				int payLoadNode = document.parseString(payLoad);
				Node.appendToChildren(payLoadNode, operationNode);
			} catch (Exception e) {
				throw new WSDLException("Server.Internal",
						"Can not generate the payload");
			}
		}
	}

	/**
	 * <code>handleDocLiteral()<code> method
	 * Populate parts as child of messageNode as parts can contain single Element
	 * or be of primitive type making it a single Element Construct.
	 * @param Object typeInstance
	 * @param int operationNode
	 * @param Vector envNamespaces
	 */
	private void handleDocLiteral(Object typeInstance, int operationNode,
			Vector envNamspaces) throws WSDLException {
		String payLoad = null;
		if (((XMLTypeInterface) typeInstance).isElement()) {
			payLoad = ((XMLElement) typeInstance).getEmptyInstance(envNamspaces);
		} else {
			/* Must be local Type */
			payLoad = ((XMLType) typeInstance).getEmptyInstance(
					((XMLTypeInterface) typeInstance).getName(), envNamspaces);
		}
		try {
			int payLoadNode = document.parseString(payLoad);
			// Only the children of the parsed payload root are moved, so the wrapper element
			// itself is not added under the request.
			Node.appendToChildren(Node.getFirstChild(payLoadNode), Node
					.getLastChild(payLoadNode), operationNode);
		} catch (Exception e) {
		}
	}

	private int handleOutput(XMLMessageType outMessage) {
		ArrayList arParts = outMessage.getParts();
		XMLTypeInterface typeInstance;
		String payLoad = null;
		int response = document.createElement("soapresponse");
		if (arParts != null) {
			for (int k = 0; k < arParts.size(); k++) {
				typeInstance = (XMLTypeInterface) arParts.get(k);
				// Each output part collects its namespaces in a new vector that is then discarded.
				Vector envNamspaces = new Vector();
				if (typeInstance.isElement()) {
					payLoad = ((XMLElement) typeInstance).getEmptyInstance(
							envNamspaces, false);
				} else {
					payLoad = ((XMLType) typeInstance).getEmptyInstance(
							typeInstance.getName(), envNamspaces, "1", "1");
				}

				try {
					int payLoadNode = document.parseString(payLoad);
					Node.appendToChildren(payLoadNode, response);
				} catch (Exception e) {
				}
			}
			return response;
		}
		return response;
	}

	public static void main(String[] args) {
		try {
			// Util is given the shared document before loading, so both work on the same node
			// tree.
			Util.setDocument(document);
			int iDoc = document.load(args[0]);
			WSProxyBuilder obj = new WSProxyBuilder(iDoc);
			// Passes the static extractor, which is still null if the loaded root node was not
			// positive.
			obj.generateResponse(oWSExtractor);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
