package com.valmeren.applicationconnector.uddi.wsdl.types;

import com.valmeren.applicationconnector.uddi.wsdl.WSDLException;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLExtractor;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Contains message and part object implementation.
 */
public class XMLMessageType implements XMLTypeInterface{
	
	private static final String PART = "part";
	private static final String TYPE = "type";
	private static final String ELEMENT = "element";
	private static final String INPUT_IS_NULL = "Input is null !";
	private static final String CANNOT_RESOLVE_NAMESPACE = "Cannot Resolve Namespace for : ";
	
	protected boolean bIsElement = false;
	protected boolean bIsMessage = true;
	protected boolean bIsType = false;
	protected ArrayList alParts = null;
	protected Namespace oNamespace = null;
	protected String stName = null;
	private   String stDefinition = null;
	
	private WSDLExtractor oWSDLExtractor;
	
	/**
	 * Constructs an empty message object
	 */
	public XMLMessageType(){		
	}
	
	/**
	 * Constructs an empty message object
	 * 
	 * @param oWSDLExtractor instance of the wsdl extractor that owns this message.
	 */
	public XMLMessageType(WSDLExtractor oWSDLExtractor){
		this.oWSDLExtractor = oWSDLExtractor;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#setName(java.lang.String)
	 */
	public void setName(String stName){
		this.stName = WSDLUtil.getSufix(stName);
		if (null == this.stName)
			this.stName = stName;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getName()
	 */
	public String getName(){
		return stName;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getNamespace()
	 */
	public Namespace getNamespace(){
		return oNamespace;
	}
	
	public String getTypePrefixedName(){
		return "http://schemas.xmlsoap.org/wsdl/:message:" + stName;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#setNamespace(com.valmeren.applicationconnector.uddi.wsdl.types.Namespace)
	 */
	public void setNamespace(Namespace stNamespace){
		oNamespace = stNamespace;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getDefinition()
	 */
	public String getDefinition(){		
		return stDefinition;
	}
	
	/**
	 * A message has no single type; its content is reached through getParts.
	 */
	public Object getType(){
		return null;
	}
	
	public boolean isMessage(){
		return bIsMessage;
	}
	
	public boolean isType(){
		return bIsType;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#isElement()
	 */
	public boolean isElement(){
		return bIsElement;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#populate(org.w3c.dom.Node, java.util.Hashtable, java.util.Hashtable, java.lang.String, java.lang.String)
	 */
	public void populate(Node oNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace){
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#populate(int, java.util.Hashtable, java.util.Hashtable, java.lang.String, java.lang.String)
	 */
	public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
		// Node handles that are zero or negative are treated as missing input.
		if (0 >= iNode){
			throw new WSDLException("Client.Invalid", INPUT_IS_NULL);
		}	
		// Both tables must be null to be rejected. If only one is null, the populate steps are
		// still attempted.
		if (null == htNamespaces && null == htPrefix){
			throw new WSDLException("Client.Invalid", "Namespace not initialized ! ");
		}	
		populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace);
		populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
		stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode,true);
	}
	
	/**
	 * Extracts the values of an xml element from its attribute.
	 * 
	 * @param iNode the node to extract information from.
	 * @param htNamespaces all namespaces defined in the wsdl document.
	 * @param htPrefix all prefixes defined in the wsdl document.
	 * @param stTargetNamespace the current target namespace in the wsdl document.
	 */
	private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace){
		if (iNode <= 0)
			return;		
		stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");
	}
	
	/**
	 * Extracts the values of an xml element from its children.
	 * 
	 * @param iNode the node to extract information from.
	 * @param htNamespaces all namespaces defined in the wsdl document.
	 * @param htPrefix all prefixes defined in the wsdl document.
	 * @param stTargetNamespace the current target namespace in the wsdl document.
	 * @param stDefaultNamespace the default namespace in the wsdl document.
	 * @throws WSDLException
	 */
	private void populateFromChildren(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace)throws WSDLException{
		Object oObject = null;
		String stType = null;
		String stPartName = null;
		String stElement = null;
		
		iNode = com.valmeren.xml.nom.Node.getFirstChild(iNode);
		// All part children are read. Siblings that are not parts are skipped.
		while (iNode > 0){
			if (!"http://schemas.xmlsoap.org/wsdl/:part".equals(WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node.getName(iNode), stDefaultNamespace, htPrefix))){
				iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode);
				continue;
			}
			stPartName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");
			stElement = com.valmeren.xml.nom.Node.getAttribute(iNode, ELEMENT);
			
			WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node.getName( iNode), stDefaultNamespace, htPrefix);
			stType = com.valmeren.xml.nom.Node.getAttribute( iNode, TYPE);
			// The object is cleared so that a part with neither element nor type is added as null
			// and is not left holding the previous part's object. The setDefinition call that
			// follows casts that null and fails.
			oObject = null; //reset to be sure is null again.
			if (null != stElement){
				// The element attribute takes precedence, and the type attribute is ignored when
				// both are present.
				oObject = getNewElementOrType(true, stElement ,htNamespaces, htPrefix, stDefaultNamespace);
			}
			else{
				if (null != stType){
					oObject = getNewElementOrType(false, stType, htNamespaces, htPrefix, stDefaultNamespace);
					//Instantiate an element with the type and namespace of the new element.
					oObject = formNewElement(stPartName, oObject);
				}
			}
			if (null == alParts){
				//it is the first part
				alParts = new ArrayList();
			}
			//... and for all others
			alParts.add(oObject);
			((XMLElement)oObject).setDefinition(com.valmeren.xml.nom.Node.writeToString(iNode,true));
			iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode);
			if (iNode <= 0){
				return;
			}
		}
	}
	
	/**
	 * Gets a new element or type instance by searching in their resolved lists.
	 * If not found creates a new instance and returns it. 
	 * 
	 * @param bFlag should return a new element(true) or a new Type(false) ?
	 * @param stElemOrType the name of the element or type to look up.
	 * @param htNamespaces all namespaces defined in the wsdl document.
	 * @param htPrefix all prefixes defined in the wsdl document.
	 * @param stDefaultNamespace the default namespace in the wsdl document.
	 * @return the found element or type. 
	 * @throws WSDLException 
	 */
	private Object getNewElementOrType(boolean bFlag, String stElemOrType, Hashtable htNamespaces, Hashtable htPrefix, String stDefaultNamespace ) throws WSDLException{
		// Throws when the qualified name's prefix maps to no known namespace.
		Object oObject = null;
		Namespace oNamespace = WSDLUtil.getNamespace(stElemOrType, htNamespaces, htPrefix, stDefaultNamespace);
		if (null == oNamespace){
			throw new WSDLException("Client.Invalid", CANNOT_RESOLVE_NAMESPACE + " " + " entity " + " : " + stElemOrType);
		}
		if (bFlag){
			// The lookup is by the full, possibly prefixed, name as given. A new entry gets its
			// name reduced to the local part by setName.
			oObject = oNamespace.getEntity(stElemOrType, "http://www.w3.org/2001/XMLSchema:element");				
		}else{
			oObject = oNamespace.getEntity(stElemOrType, "http://www.w3.org/2001/XMLSchema:complexType");
			if (null == oObject){
				oObject = oNamespace.getEntity(stElemOrType, "http://www.w3.org/2001/XMLSchema:simpleType");
			}
		}
		// When nothing matches, a placeholder is created in the resolved namespace and queued on
		// the extractor to be filled later. Placeholders made here are built without an extractor.
		if (null == oObject){
			if (bFlag)
				oObject = (Object)new XMLElement();
			else{
				oObject = (Object) new XMLType();
			}
			((XMLTypeInterface)oObject).setName(stElemOrType);
			((XMLTypeInterface)oObject).setNamespace(oNamespace);
			oNamespace.addEntity(oObject);
			oWSDLExtractor.addTypeToBeFound(oObject);
		}		
		return oObject;
	}
	
	/**
	 * Forms a new element with the parent entity object and the name of the part of
	 * @param stPartName the part name used for the new element.
	 * @param oObject the parent entity.
	 */
	private Object formNewElement(String stPartName, Object oObject){
		XMLElement oXMLElement = new XMLElement();
		oXMLElement.setName(stPartName);
		// The wrapping element takes this message's namespace, not the type's, and is registered
		// there only when the message has a namespace.
		oXMLElement.setNamespace(oNamespace);
		oXMLElement.setType(oObject);
		if (null != oNamespace)
			oNamespace.addEntity(oXMLElement);
		return oXMLElement;
	}
	
	/**
	 * Gets the underlying parts of this message.
	 * 
	 * @return the parts of this message.
	 */
	public ArrayList getParts(){
		// Returns null, not an empty list, when the message has no part children.
		if (alParts == null)
			return null;
		return alParts;
	}
}
