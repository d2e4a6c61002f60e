/*
 * Describes each SOAP-over-HTTP port and operation of a WSDL, giving every operation a sample SOAP
 * request envelope and an empty response skeleton. handle reads the WSDL URL from the request and
 * takes the definition from the XML store under a key derived from that URL; if it is not cached,
 * it fetches the WSDL, anonymously or with the security context's credentials. It then hands the
 * definition to WSDLExtractor. generateResponse walks services and ports, handlePortType writes
 * one port element, and handleOperationBinding writes each operation element below it. These steps
 * pass the current port, port type, operation, binding, input binding and style through instance
 * fields, so each helper depends on the step before it having set them.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.applicationconnector.uddi.wsdl.BindingInterface;
import com.valmeren.applicationconnector.uddi.wsdl.MessageBindInfo;
import com.valmeren.applicationconnector.uddi.wsdl.Operation;
import com.valmeren.applicationconnector.uddi.wsdl.OperationBindInfo;
import com.valmeren.applicationconnector.uddi.wsdl.Port;
import com.valmeren.applicationconnector.uddi.wsdl.PortType;
import com.valmeren.applicationconnector.uddi.wsdl.Service;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLException;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLExtractor;
import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLElement;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLMessageType;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLType;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class GetOperations extends UDDIRequestHandler {

	/**
	 * The "old" element under the response tuple; every port element is created below it, so it
	 * must be set before handlePortType runs.
	 */
	private int             oldTagNode;
	/**
	 * Element of the port being processed; handleOperationBinding appends its operation elements
	 * here.
	 */
	private int             portTagNode;

	private Service         oService;
	private Port            oPort;
	private PortType        oPortType;
	private Operation       oOperation;
	/**
	 * Set per operation by handleOperationBinding and read by handleMessageAndParts, which uses
	 * them to choose element naming, namespaces and rpc or document part handling.
	 */
	private MessageBindInfo inputBindInfo;
	private String          bindingStyle;
	private BindingInterface oBindingInterface;

	/***************************************************************************
	 * This method handles the getOperations method. Takes the WSDL from the
	 * xmlstore if it is cached there, otherwise reads it from the URL. The
	 * WSDL is then parsed using WSDLExtractor and the data is sent to the
	 * client after formatting the results.
	 * 
	 * @throws UDDICallException
	 **************************************************************************/
	void handle() throws UDDICallException {
		int    definition = 0;
		int    wsdlXMLData = 0;

		// A missing or empty url key yields "", which is rejected as a client error below.
		String wsdlURL = com.valmeren.xml.nom.Node.getDataWithDefault(getKey("url"), "");
		
		if("".equals(wsdlURL)) {
			throw new UDDICallException(
				"Client.Invalid",	"WSDL URL is not specified");
		}

		// GetWSDL caches fetched WSDLs with the same key derivation under the same store path, so
		// a WSDL fetched there earlier is found here.
		String keyName = Util.getXmlStoreFileName(wsdlURL);
		wsdlXMLData =
			Util.getData("/cordys/wcp/UDDI/WSDL/" + keyName, "organization");

		// if the above operation returns 0, it means there is no such WSDL
		// available in the data
		// store
		definition = com.valmeren.xml.nom.Find.firstMatch(wsdlXMLData,
						"?<wsdldefinition>");
		
		// Cache miss: the WSDL is read from its URL instead, and the result replaces the store
		// lookup as the definition to parse.
		if (definition == 0) {
			boolean isAnonymous = true;
						
			//Check for Security		
			
			try{
				// Any failure of the security check is reported as a client fault with the
				// underlying message.
				isAnonymous = sContext.checkForAnonymous(wsdlURL);
			}
			catch(Exception e) {
				throw new UDDICallException("Client.Invalid", e.getMessage());
			}
			
			//Call to readWSDL
			
			if(isAnonymous) {
				// Anonymous access reads the WSDL without credentials.
				definition = Util.readWSDL(wsdlURL, true, null, null);
			} else {
				// Otherwise the user id and password from the security context are passed to the
				// fetch.
				definition =
					Util.readWSDL(wsdlURL, false, sContext.getUserId(),
								  sContext.getPassword());
			}

		}

		WSDLExtractor oWSExtractor = null;

		try {
			oWSExtractor = new WSDLExtractor();
			// The first child of the definition node is parsed, so the node must wrap the WSDL
			// root rather than be it.
			oWSExtractor
			.parseWSDL(com.valmeren.xml.nom.Node.getFirstChild(definition));

			generateResponse(oWSExtractor);
		} catch (WSDLException e) {
			// Covers both parse failures and the missing-binding error from
			// handleOperationBinding, so one bad operation aborts the whole response.
			throw new UDDICallException("Client.Invalid", e.getMessage());
		} finally {
			// Delete the xml document which was created.
			com.valmeren.xml.nom.Node.delete(com.valmeren.xml.nom.Node.getRoot(wsdlXMLData));
		}
	}

	/****************************************************************************
	 * This method will construct the response to be sent to the requestor.
	 ***************************************************************************/
	private void generateResponse(WSDLExtractor oWSExtractor)
	throws WSDLException {
		
		// Services come from a map, so their order in the response follows the map's iteration
		// order.
		Collection serviceCollection = oWSExtractor.getServices().values();
		
		// If there are no services, no tuple is added and the response stays empty.
		if (serviceCollection != null) {
			
			Object[]		arServices 		= serviceCollection.toArray();
			
			// the final response will be sent in the following format
			// <tuple xmlns:soap='http://' xmlns:xsi='http://'>
			// <old>
			// <port>
			// <serviceuri></serviceuri>
			// <porttypename></porttypename>
			// <targetnamespace></targetnamespace>
			// <operation>
			// <name></name>
			// <soapaction></soapaction>
			// <style></style>
			// <soaprequest></soaprequest>
			// <soapresponse></soapresponse>
			// </operation>
			// </port>
			// </old>
			// </tuple>

			int iTupleTag	=	com.valmeren.xml.nom.Node.createElement("tuple", response);
			com.valmeren.xml.nom.Node.setAttribute(iTupleTag,"xmlns:soap", "http://");
			com.valmeren.xml.nom.Node.setAttribute(iTupleTag,"xmlns:xsi", "http://");

			oldTagNode		=	com.valmeren.xml.nom.Node.createElement("old", iTupleTag);
			
			for (int ctr = 0; ctr < arServices.length; ctr++) {

				//Fetch the service
				oService = (Service) arServices[ctr];

				//Get all the ports of this service
				Collection portsCollection = oService.getAllPorts();
				// Every port of every service is processed through handlePortType, which reads the
				// port from the oPort field.
				Object[]	   arPorts 	   = portsCollection.toArray();

				for (int i = 0; i < arPorts.length; i++) {

					// fetch the port
					oPort = (Port) arPorts[i];

					//Process PortType
					handlePortType();
				
				} //Ports
			} //Services
		} //Service Collection	
	} //generateResponse

	/**
	 * handlePortType
	 * method which gets the PortType of the current port and stores its data in XML format. 
	 * This method also calls handleOperationBinding() method for each and every 
	 * Operation of the PortType, if it has a SOAP HTTP binding.
	 * 
	 ***/
	private void handlePortType() throws WSDLException {

		//Get all the port types
		oBindingInterface	=	 oPort.getBinding();	
		// The port type is reached through the port's binding; oBindingInterface is kept for the
		// operation lookups that follow.
		oPortType			=	 oBindingInterface.getPortType();

		// this element will hold all the data relevant to this port
		String portTypeNamespace = "";
		// Ports whose port type has no SOAP HTTP binding produce no port element at all, and their
		// operations are skipped.
		if (oPortType.has_SOAP_HTTP_Binding())
		{
			// The port type's namespace is reported as the target namespace and is also the
			// default namespace of request bodies without a message namespace.
			portTypeNamespace = oPortType.getNamespace().getName(); 
			String serviceURI = oPort.getFirstLocation();

			portTagNode = UDDIRequestHandler.document.createElement("port", oldTagNode);
			com.valmeren.xml.nom.Node.createTextElement("serviceuri",serviceURI ,portTagNode);

			// The porttypename element carries the port's name.
			com.valmeren.xml.nom.Node.createTextElement("porttypename",oPort.getName(), portTagNode);
			com.valmeren.xml.nom.Node.createTextElement("targetnamespace",portTypeNamespace,portTagNode);

			// A null enumeration leaves the port element without operation children.
			Enumeration operationCollection = oPortType.getAllOperations();

			if (operationCollection != null) {
				while (operationCollection.hasMoreElements()) {
					// fetch the Operation
					oOperation	=	(Operation) operationCollection.nextElement();
					handleOperationBinding();
				}
			}
		}
	}


	/**
	 * handleOperationBinding
	 * This method gets the OperationBindInfo from BindingInterface and appends
	 * an operation element with the sample request and response to the port.
	 */
	private void handleOperationBinding() throws WSDLException {
		String stInputName = oOperation.getInputName();
		// The lookup first uses both the operation name and the input name, which distinguishes
		// operations that share a name.
		OperationBindInfo opBindInfo = oBindingInterface.getOperationBindInfo(oOperation.getName(),stInputName);
		
		if (opBindInfo == null) {
			// Falls back to a lookup by operation name alone when the more specific lookup finds
			// nothing.
			opBindInfo = oBindingInterface.getOperationBindInfo(oOperation.getName());
		}

		if (opBindInfo == null) {
			// Propagates to handle, which turns it into a Client.Invalid fault.
			throw new WSDLException("Client.Invalid", "Invalid Binding Information");
		}
		
		String soapAction	=	opBindInfo.getActionURI();

		inputBindInfo	=	opBindInfo.getInputBindInfo();
		bindingStyle	=	opBindInfo.getStyle();

		int iOperationElement	=	com.valmeren.xml.nom.Node.createElement("operation", portTagNode);
		// The reported name uses the input name when there is one, matching the key used for the
		// binding lookup.
		if (stInputName != null) {
			com.valmeren.xml.nom.Node.createTextElement("name",stInputName,iOperationElement);
		} else {
			com.valmeren.xml.nom.Node.createTextElement("name",oOperation.getName(),iOperationElement);
		}

		com.valmeren.xml.nom.Node.createTextElement("soapaction",soapAction,iOperationElement);
		com.valmeren.xml.nom.Node.createTextElement("style",bindingStyle,iOperationElement);

		// Collects namespaces that request building needs; SOAPRequest declares each of them on
		// the envelope.
		Vector envNamespaces	=	new Vector();
		int operationNode	=	handleMessageAndParts(envNamespaces);

		int iSoapRequestElement	=	com.valmeren.xml.nom.Node.createElement("soaprequest",iOperationElement);

		// If no operation element was built, the soaprequest element is left empty.
		if (operationNode != 0) {
			SOAPRequest oRequest = new SOAPRequest(operationNode, envNamespaces);
			com.valmeren.xml.nom.Node.appendToChildren(oRequest.getSoapRequest(),iSoapRequestElement);
		}


		XMLMessageType outmessageType	=	oOperation.getOutputMessageType();
		int responseNode			=	0;

		// Any style other than "rpc", including null, builds the response skeleton the document
		// way.
		if ("rpc".equals(bindingStyle)) {
			responseNode = handleRPCOutput(outmessageType);
		} else {
			responseNode = handleDocOutput(outmessageType);
		}

		// The returned soapresponse element holds one empty instance per output part.
		if (responseNode != 0){
			com.valmeren.xml.nom.Node.appendToChildren(responseNode, iOperationElement);
		}

	} //handleOperationBinding


	/**
	 * Builds the body element of the request. rpc names it after the operation; document style
	 * names it after the input name, or the operation name if there is none. With a message
	 * namespace the element gets the mns prefix; otherwise the port type's namespace becomes its
	 * default namespace. For example, rpc operation getQuote with message namespace urn:q gives
	 * <mns:getQuote xmlns:mns="urn:q">. An empty instance of each input part is then appended.
	 */
	private int handleMessageAndParts(Vector envNamespaces)	throws WSDLException {
		int operationNode	=	0;
		
		String operationName	=	null;

		if ("rpc".equals(bindingStyle)) {
			operationName = oOperation.getName();
		} else {
			String stInputName = oOperation.getInputName();
			if (stInputName != null) {
				operationName	=	stInputName;
			} else {
				operationName	=	oOperation.getName();
			}	
		}
		if (inputBindInfo.getMessageNamespace() != null) {
			operationNode = UDDIRequestHandler.document.createElement("mns:" + operationName);
			com.valmeren.xml.nom.Node.setAttribute(operationNode,"xmlns:mns",inputBindInfo.getMessageNamespace());
		} else {
			operationNode	=	UDDIRequestHandler.document.createElement(operationName);
			com.valmeren.xml.nom.Node.setAttribute(operationNode,"xmlns",oPortType.getNamespace().getName());
		}

		// For encoded use, a Namespace with prefix soapenc carries the encoding style URI;
		// SOAPRequest recognises that prefix and sets soap:encodingStyle on the Body.
		if ("encoded".equals(inputBindInfo.getUse())) {
			Namespace oNamespace	=	new Namespace();
			oNamespace.setPrefix("soapenc");
			oNamespace.setName(inputBindInfo.getEncodingStyle());
	
			envNamespaces.add(oNamespace);
			com.valmeren.xml.nom.Node.setAttribute(operationNode,"soap:encodingStyle",inputBindInfo.getEncodingStyle());
		}

			XMLMessageType inmessageType	=	oOperation.getInputMessageType();
			ArrayList arParts	=	inmessageType.getParts();

			// A message without parts gives an operation element with no children.
			if (arParts != null) {
				for (int k = 0; k < arParts.size(); k++) {
					Object part = arParts.get(k);
					if ("rpc".equals(bindingStyle)) {
						handleRPCEncoded(part, operationNode, envNamespaces);
					} else {
						handleDocLiteral(part, operationNode, envNamespaces);
					}
				} //for
			return operationNode;
		}

		return operationNode;
	} //handleMessageAndParts

	private void handleRPCEncoded(Object typeInstance, int operationNode, Vector envNamespaces)	throws WSDLException {
		// Simple parts become an element named after the part with an xsi:type attribute. For
		// example, part amount of XML Schema type int gives <amount xsi:type="xsd:int"/>.
		XMLType typeObject	=	(XMLType) ((XMLTypeInterface) typeInstance).getType();

		// if the type is simple then just create an element with the name of
		// this part
		// and add an xsi:type attribute to it with the datatype value
		if (!typeObject.IsComplex()) {

			int dataNode	=	com.valmeren.xml.nom.Node.createElement(((XMLTypeInterface) typeInstance).getName(), operationNode);

			String nameSpace	=	typeObject.getNamespace().getName();
			String prefix	=	"";

			// XML Schema types use the fixed xsd prefix, which the envelope always declares; other
			// types use their own prefix, and their namespace is recorded so it gets declared too.
			if ("http://www.w3.org/2001/XMLSchema".equals(nameSpace)) {
				prefix	=	"xsd";
			} else {
				prefix	=	typeObject.getNamespace().getPrefix();
				envNamespaces.add(typeObject.getNamespace());
			}

			com.valmeren.xml.nom.Node.setAttribute(dataNode,"xsi:type",(prefix + ":" + typeObject.getName()));

		} else {
			String payLoad	=	null;
			if (((XMLTypeInterface) typeInstance).isElement()) {
				// Complex parts are serialized as an empty instance, then parsed and appended
				// whole under the operation element.
				payLoad	=	((XMLElement) typeInstance).getEmptyInstance(envNamespaces);
			} else {
				payLoad	=	((XMLType) typeInstance).getEmptyInstance(
						((XMLTypeInterface) typeInstance).getName(), envNamespaces);
			}
	
			try {
				int payLoadNode	=	UDDIRequestHandler.document.parseString(payLoad);
				com.valmeren.xml.nom.Node.appendToChildren(payLoadNode,operationNode);
			} catch (Exception e) {
				// A payload that cannot be parsed fails the whole operation with a server fault.
				throw new WSDLException("Server.Internal", "Can not generate the payload");
			}
	
		}
	}

	private void handleDocLiteral(Object typeInstance, int operationNode, Vector envNamspaces) throws WSDLException {
		String payLoad	=	null;
		if (((XMLTypeInterface) typeInstance).isElement()) {
			payLoad = ((XMLElement) typeInstance).getDocEmptyInstance(envNamspaces);
		} else {
			payLoad = ((XMLType) typeInstance).getDocEmptyInstance(((XMLTypeInterface) typeInstance).getName(),envNamspaces);
		}

		try {
			int payLoadNode = UDDIRequestHandler.document.parseString(payLoad);
			// The range from the parsed payload's first child to its last child is appended, so
			// the enclosing root of the document-style instance is not copied.
			com.valmeren.xml.nom.Node.appendToChildren(com.valmeren.xml.nom.Node.getFirstChild(payLoadNode), com.valmeren.xml.nom.Node.getLastChild(payLoadNode), operationNode);
		} catch (Exception e) {
			throw new WSDLException("Server.Internal",	"Can not generate the payload");
		}
	}

	/**
	 * Builds the soapresponse element for document style. Each part gets its own namespace vector,
	 * which is then discarded, so namespaces the output skeleton needs are not declared anywhere.
	 */
	private int handleDocOutput(XMLMessageType outMessage) {
		ArrayList arParts	=	outMessage.getParts();
		String payLoad	=	null;
		int response	=	UDDIRequestHandler.document.createElement("soapresponse");

		if (arParts != null) {
			for (int k = 0; k < arParts.size(); k++) {
				XMLTypeInterface typeInstance	=	(XMLTypeInterface) arParts.get(k);
				
				Vector envNamspaces	=	new Vector();

				if (typeInstance.isElement()) {
					payLoad	=	((XMLElement) typeInstance).getDocEmptyInstance(envNamspaces, true);
				} else {
					payLoad	=	((XMLType) typeInstance).getDocEmptyInstance(typeInstance.getName(), envNamspaces, "0", "1");
				}

				// Parse failures are ignored, so a part that fails is simply missing from the
				// response skeleton.
				try {
					int payLoadNode	=	UDDIRequestHandler.document.parseString(payLoad);
					com.valmeren.xml.nom.Node.appendToChildren(payLoadNode,response);
				} catch (Exception e) {					
				}
			} //for

			return response;
		}

		return response;
	} //handleDocOutput

	/**
	 * Same as handleDocOutput but uses the rpc-style empty instances; here too a part that fails
	 * to parse is silently left out.
	 */
	private int handleRPCOutput(XMLMessageType outMessage) {
		ArrayList arParts = outMessage.getParts();
		String payLoad	= null;
		int response = UDDIRequestHandler.document.createElement("soapresponse");

		if (arParts != null) {
			for (int k = 0; k < arParts.size(); k++) {
				XMLTypeInterface typeInstance	= (XMLTypeInterface) arParts.get(k);

				Vector envNamspaces	=	new Vector();

				if (typeInstance.isElement()) {
					payLoad	=	((XMLElement) typeInstance).getEmptyInstance(envNamspaces, true);
				} else {
					payLoad = ((XMLType) typeInstance).getEmptyInstance(typeInstance.getName(), envNamspaces,"0", "1");
				}

				try {
					int payLoadNode = UDDIRequestHandler.document.parseString(payLoad);
					com.valmeren.xml.nom.Node.appendToChildren(payLoadNode,response);
				} catch (Exception e) {
				}
			

			} //for
			return response;
		}

		return response;
	} //handleRPCOutput
}
