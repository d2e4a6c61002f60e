package com.valmeren.applicationconnector.uddi;

/**
 * The GetWSDL class fetches the WSDL and caches it in the XML store.
 */
class GetWSDL extends UDDIRequestHandler {

	// Cordys Event logger
	static com.valmeren.util.logger.CordysLogger uddiLogger = 	com.valmeren.util.logger.CordysLogger
		.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");

	/**
	 * Handle Method for GetWSDL
	 * Fetches the WSDL; Calls UpdateXMLStore to update the WSDL in the cache.
	 * @throws UDDICallException
	 */
	void handle() throws UDDICallException {		
		String urlText = com.valmeren.xml.nom.Node.getDataWithDefault(getKey("url"), "");
		
		// An empty or missing url is logged and rejected before any security check or fetch.
		if("".equals(urlText)) {
			if(uddiLogger.isWarningEnabled())
				uddiLogger.warn("Invalid URL, URL cannot be empty.");
				
			throw new UDDICallException("Client.Invalid",	"Invalid URL, URL cannot be empty.");
		}

		int wsdlNode = 0;
		boolean isAnonymous = true;		
		
		//Check for Security					
		try{
			if(uddiLogger.isInfoEnabled())
				uddiLogger.info("Checking for Security authentication");
			
			// This decides whether the WSDL is read anonymously or with the session's user id and
			// password. A failing check becomes Client.Invalid.
			isAnonymous = sContext.checkForAnonymous(urlText);
		}
		catch(Exception e) {
			throw new UDDICallException("Client.Invalid", e.getMessage());
		}
		
		//Call to readWSDL
		if(isAnonymous) {
			wsdlNode = Util.readWSDL(urlText, true, null, null);
		} else {
			wsdlNode = Util.readWSDL(urlText, false, sContext.getUserId(), sContext.getPassword());
		}

		// A failure to cache the WSDL is only logged as a warning,
		// the fetched WSDL is still returned.

		try {
			// A copy goes to the store because updateXMLStore attaches it to its request and
			// deletes that request afterwards. The original is still needed for the response.
			updateXMLStore(urlText, com.valmeren.xml.nom.Node.duplicate(wsdlNode));
		} catch (UDDICallException e) {
			if(uddiLogger.isWarningEnabled())
				uddiLogger.warn("Failed to cache the URL and WSDL", e);
		}

		//Set the Response, format: <tuple><old>CONTENT</old></tuple>
		//Where content is the WSDL
		int iTupleTag	=	com.valmeren.xml.nom.Node.createElement("tuple", response);
		int oldTagNode	=	com.valmeren.xml.nom.Node.createElement("old", iTupleTag);
		// Moves the fetched WSDL under the old element.
		com.valmeren.xml.nom.Node.appendToChildren(wsdlNode,oldTagNode);
	}//handle


	/* This method updates the xmlstore with the passed WSDL url as key and the
	   data information fetched from passed node reference as xml data */
	private void updateXMLStore(String url, int dataNode) throws UDDICallException {		
		//Create the xmlstore key from the URL
		String keyName = Util.getXmlStoreFileName(url);

		//the UpdateXMLObject request and its response
		int getMethodNode=0;
		int iOutput=0;

		try{
			getMethodNode	=	Util.xmlstoreConnector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
		}
		catch(com.valmeren.directory.soap.DirectoryException e) {
			throw new UDDICallException("Server.Internal", e.getMessage());
		}

		int tupleNode	=	com.valmeren.xml.nom.Node.createElement("tuple", getMethodNode);
		// This key matches the one GetOperations reads cached WSDLs from.
		com.valmeren.xml.nom.Node.setAttribute(tupleNode, "key", "/cordys/wcp/UDDI/WSDL/" + keyName);

		int newTagNode	=	com.valmeren.xml.nom.Node.createElement("new", tupleNode);
		com.valmeren.xml.nom.Node.appendToChildren(dataNode, newTagNode);		
		
		try {
			// Sends the whole request document from its root. The finally block runs either way:
			// it frees any response, only logs a SOAP fault without throwing, and then deletes the
			// request along with the copied WSDL.
			iOutput	=	Util.xmlstoreConnector.sendAndWait(com.valmeren.xml.nom.Node.getRoot(getMethodNode));
		}//try
		catch(Exception e) {
			throw new UDDICallException("Server.Internal", e.getMessage());
		}//catch			
		finally {
			//If output is not equal to 0
			if(iOutput != 0) {
				//Parse output
				int soapFault	=	com.valmeren.xml.nom.Find.firstMatch(iOutput, "?<SOAP:Fault>");
				//Delete output
				com.valmeren.xml.nom.Node.delete(com.valmeren.xml.nom.Node.getRoot(iOutput));
				//If error has occured, log as warning
				if(soapFault != 0 && uddiLogger.isWarningEnabled())
					uddiLogger.warn(keyName + " already Exists.");
			}			
			//Delete the request, including the duplicated WSDL
			com.valmeren.xml.nom.Node.delete(com.valmeren.xml.nom.Node.getRoot(getMethodNode));
		}//finally		
	}//updateXMLStore
}//GetWSDL
