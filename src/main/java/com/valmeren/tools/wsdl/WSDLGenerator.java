package com.valmeren.tools.wsdl;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.FileOutputStream;

/**
 * This class is used to generate the WSDL for the Method Sets..
 */

public class WSDLGenerator {
	
	private static final String TARGET_NAMESPACE = "targetNamespace";
	private static final String NAME_ATTR = "name";
	private static final String WSDL_ISV_FOLDER = "/cordys/wcp/webservices/wsdl/";
	private static final String WSDL_SPY_CATEGORY = "WSDl_GEN";
	
	static CordysLogger wsdlLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.WSDL");
	
	/**
	 * Public method to generates WSDL file given the WSDL node..
	 * 
	 * @param wsdlTemplateParentNode
	 * @param methodSetDN
	 * @param guid
	 * @throws Exception
	 */
	public static void publishWSDL(int wsdlTemplateParentNode,String methodSetDN, String guid) throws Exception{
		// Only the first child is checked; if it is not named definitions the method returns
		// without persisting anything.
		int wsdlDefintionNode=Node.getFirstChild(wsdlTemplateParentNode);
		
		if (Node.getName(wsdlDefintionNode).equals("definitions")) {
			
			String targetNamespace = Node.getAttribute(wsdlDefintionNode,TARGET_NAMESPACE);
			if (targetNamespace == null) {
				throw new Exception("TargetNamespace is not specified in the WSDL \r\n"+Node.writeToString(wsdlDefintionNode,true));
			}
			
			String methodSetName = Node.getAttribute(wsdlDefintionNode, NAME_ATTR);
			if (methodSetName == null) {
				throw new Exception("Method Set Name is not specified in the WSDL \r\n"+Node.writeToString(wsdlDefintionNode,true));
			}
			
			// The stored file is named by the method set GUID under the WSDL folder, not by the
			// method set name.
			String wsdlfileNameInXmlStore=WSDL_ISV_FOLDER+guid;
			WSDLUtil.persistWSDL(wsdlDefintionNode, wsdlfileNameInXmlStore);
		}
		
	}
	
	/**
	 * This method checks whether the WSDL file is present in the xmlstore or not.. Also adds the Method Sets related Info to it.. 
	 *  
	 * @param inputRequest
	 * @throws Exception
	 */
	public static void isWSDLExists(int inputRequest) throws Exception{
		// Get the targetnamespace..
		int namespcaeNode=Find.firstMatch(inputRequest, "?<targetnamespace>");
		// Each value is the text of the first child of the matched element; an absent or empty
		// element leaves the value null and only namespace and DN are checked below.
		String targetNamespace=Node.getData(Node.getFirstChild(namespcaeNode));
		
		// Get the methodSetName..
		int methodSetNameNode=Find.firstMatch(inputRequest, "?<methodset>");
		String methodsetName=Node.getData(Node.getFirstChild(methodSetNameNode));
		
		// Get the methodSetDN..
		int methodSetDNNode=Find.firstMatch(inputRequest, "?<methodsetdn>");
		String methodsetDN=Node.getData(Node.getFirstChild(methodSetDNNode));

		// Get the organization name..
		int organizationNode=Find.firstMatch(inputRequest, "?<organization>");
		String organization=Node.getData(Node.getFirstChild(organizationNode));
		
		if(wsdlLogger.isDebugEnabled()){
			wsdlLogger.debug("TargetNamespace : "+targetNamespace);
			wsdlLogger.debug("Method Set Name : "+methodsetName);
			wsdlLogger.debug("Method Set DN   : "+methodsetDN);
			wsdlLogger.debug("Organization    : "+organization);
		}
		
		// Check the input..
		if (targetNamespace == null) {
			throw new Exception("Missing TargentNamespace");
		}
		
		if (methodsetDN == null) {
			throw new Exception("Missing Method Set DN for the targetnamespace "+targetNamespace);
		}

		String guid=WSDLUtil.getMethodSetGUID(methodsetDN);
		
		Document document = Node.getDocument(inputRequest);

		boolean updateLdap=false;
		
		// A method set without a GUID gets a new one and is flagged for update; the method returns
		// at once, since no WSDL can yet be stored under that GUID.
		if(guid==null){
			// Need to create a guid..
			guid=Native.createGuid();
			updateLdap=true;
			if(wsdlLogger.isDebugEnabled()){
			wsdlLogger.debug("GUID : "+guid);
			wsdlLogger.debug(inputRequest);
			}
		}
		int guidNode=document.createTextElement("guid", guid, inputRequest);
		if(updateLdap){
			Node.setAttribute(guidNode, "update", "true");
			return;
		}
		// An existing GUID is marked update=false, and the request is then enriched from the
		// stored WSDL if one exists.
		Node.setAttribute(guidNode, "update", "false");
		
		String wsdlfileNameInXmlStore=WSDL_ISV_FOLDER+guid;
		
		if (wsdlLogger.isDebugEnabled()) {
			wsdlLogger.debug("WSDL File Name in the XMLStore : " + wsdlfileNameInXmlStore);
		}
		
		// A non-positive handle means no WSDL is stored, and the request is left with only the
		// guid element.
		int wsdlNode=WSDLUtil.getWSDlFromXMLStore(WSDL_ISV_FOLDER,wsdlfileNameInXmlStore);
		
		// If the WSDL is present in the XML Store
		if(wsdlNode>0){
		// Map the methods and store them..
			String[] methodsList=getAllMethods(wsdlNode);
			// Now go through the methods and add them..
			int methodsNode=document.createElement("methods", inputRequest);
			for(int i=0;i<methodsList.length;i++){
				document.createTextElement("method", methodsList[i], methodsNode);
			}
			String URI=getLocationURI(wsdlNode);
			document.createTextElement("locationuri", URI, inputRequest);
			if (wsdlLogger.isDebugEnabled()) {
				wsdlLogger.debug("isWSDLExists XML : "+Node.writeToString(inputRequest,true));
				wsdlLogger.debug("WSDL FILE : "+Node.writeToString(wsdlNode,true));				
			}
			
			// The response holding the loaded WSDL is deleted once its methods and location are
			// copied into the request.
			Node.delete(Node.getRoot(wsdlNode));
		}else{
			return;
		}
	}

	private static String getLocationURI(int wsdlNode) {
		int addressNode=Find.firstMatch(wsdlNode, "?<soap:address>");
		// Takes the location of the first soap:address anywhere in the WSDL.
		return Node.getAttribute(addressNode, "location");
	}

	/**
	 * This method returns the list of methods for given WSDL defintion node.
	 *  
	 * @param wsdlNode
	 * @return
	 */
	private static String[] getAllMethods(int wsdlNode){		
		// Only the operations of the first binding element are listed.
		int bindingnode=Find.firstMatch(wsdlNode, "?<binding>");
		int methodList[]=Find.match(bindingnode, "?<operation>");
		String methodsList[]=new String[methodList.length];
		for(int index=0;index<methodList.length;index++){
			String methodName=Node.getAttribute(methodList[index], "name");
			methodsList[index]=methodName;
		}
		return methodsList;
	}

	// Appends the node's XML to a local file.
	private static void DumpFile(int wsdlDefintionNode) {
		String content = Node.writeToString(wsdlDefintionNode, true);
		try {
			// Opened in append mode, so each call adds to the file; any write error is ignored.
			FileOutputStream fo = new FileOutputStream("c:\\temp\\wsdl.xml", true);
			fo.write(content.getBytes());
			fo.write("\n".getBytes());
			fo.close();
		} catch (Exception e) {
		}
	}
}
