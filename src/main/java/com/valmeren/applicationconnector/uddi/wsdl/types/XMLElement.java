package com.valmeren.applicationconnector.uddi.wsdl.types;

import com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLException;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLExtractor;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Element implementation.
 * Can receive from an already resolved <message> or <part> object
  * the element specific fields in that type of object.
 */
public class XMLElement implements XMLTypeInterface {
	
	private static final String MIN_OCCURRENCE = "minOccurs";
	private static final String MAX_OCCURRENCE = "maxOccurs";
	private static final String NILLABLE = "nillable";
	private static final String TYPE = "type";
	private static final String FORM = "form";
	private static final String REF = "ref";
	
	
	
	protected boolean bIsMessage = false;
	protected boolean bIsType = false;
	protected boolean bIsElement = true;
	protected boolean bNillable = false;	
	protected boolean bForm = false;
	protected boolean bAbstract = false;
	protected boolean bIsAttribute = false;
	protected boolean bIsGlobal = false;
	
	protected String stName = null;
	protected String stOrder = null;
	protected String stMinOccurrence = "1";
	protected String stMaxOccurrence = "1";
	protected String stBlock = null;
	protected String stFinal = null;
	protected String stID = null;	
	private   String stDefinition = null;	
	private 	String referingFrom;
	
	protected Object oJavaObject = null;
	protected Object oType = null;	
	protected XMLElement oRefElement = null;
	protected Namespace oNamespace = null;	
	private WSDLExtractor oWSDLExtractor;
	
	/**
	 * Constructs an empty element
	 */
	public XMLElement(){				
	}
	
	/**
	 * Constructs an empty element.
	 * 
	 * @param oWSDLExtractor instance of the wsdl extractor that owns this object.
	 */
	public XMLElement(WSDLExtractor oWSDLExtractor){
		this.oWSDLExtractor = oWSDLExtractor;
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
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#isElement()
	 */
	public boolean isElement(){
		return bIsElement;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#isMessage()
	 */
	public boolean isMessage(){
		return bIsMessage;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#isType()
	 */
	public boolean isType(){
		return bIsType;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getTypePrefixedName()
	 */
	public String getTypePrefixedName(){
		return "http://www.w3.org/2001/XMLSchema:element:" + stName;
	}
	
	/**
	 * Sets the XML definition of this object.
	 * 
	 * @param stDefinition the definition to set.
	 */
	void setDefinition(String stDefinition){
		this.stDefinition =  stDefinition;
	}
	
	/**
	 * Says if this element is an attribute or part of a normal sequence.
	 * 
	 * @return whether this element is an attribute or not.
	 */
	public boolean isAttribute(){
		return bIsAttribute;
	}
	
	/**
	 * Sets to true wheather this element is an attribute or not, normal sequence.
	 * 
	 * @param bIsAttribute wheather this element should be an attribute or not, 
	 * that is part of a normal sequence.
	 */
	public void setIsAttribute(boolean bIsAttribute){
		this.bIsAttribute = bIsAttribute;
	}
	
	/**
	 * Sets the <i>minOccur</i> attribute for this element
	 * 
	 * @param stMinOcc the <i>minOccur</i> value.
	 */
	private void setMinOccures(String stMinOcc){
		if (null != stMinOcc){
			stMinOccurrence = stMinOcc;
		}
	}
	
	/**
	 * Sets the <i>maxOccur</i> attribute for this element
	 * 
	 * @param stMaxOcc the <i>maxOccur</i> value.
	 */
	private void setMaxOccures(String stMaxOcc){
		if (null != stMaxOcc){
			stMaxOccurrence = stMaxOcc;
		}
	}
		
	/**
	 * Sets the <i>ref</i> attribute for this element
	 * 
	 * @param stRef the <i>ref</i> value.
	 */
	void setRef(String stRef){
	}
	
	/**
	 * Sets the <i>nillable</i> attribute for this element
	 * 
	 * @param nillable the <i>nillable</i> value.
	 */
	void setNillable(String nillable){
		if("true".equalsIgnoreCase(nillable)){
			bNillable = true;
		}else{
			bNillable = false;
		}
	}
	
	/**
	 * Sets the <i>form</i> attribute for this element
	 * 
	 * @param stQualifiedOrNot the <i>form</i> value.
	 */
	private void setForm(String stQualifiedOrNot){
		if(null != stQualifiedOrNot){
			if("qualified".equals(stQualifiedOrNot)){
				bForm = true;
			}else{
				bForm = false;
			}
		}else{
			// Without a form attribute the namespace's elementFormDefault applies. This reads
			// oNamespace, so populateFromAttributes must set the namespace before calling this
			// method.
			bForm = oNamespace.getElementFormDefault();
		}
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getDefinition()
	 */
	public String getDefinition(){
		return stDefinition;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#setName(java.lang.String)
	 */
	public void setName(String stName){
		// The raw name, which may carry a prefix, is kept in referingFrom. Only the local part is
		// stored as the name, and the whole string is used when it has no suffix.
		referingFrom = stName;
		this.stName = WSDLUtil.getSufix(stName);
		if (null == this.stName)
			this.stName = stName;
	}
	
	/**
	 * Sets the namespace of this element.
	 * @param oNamespace the namespace of this element.
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#setNamespace()
	 */
	public void setNamespace(Namespace oNamespace){
		this.oNamespace = oNamespace;
	}
	
	/**
	 * Sets the minimal occurences of this element.
	 * 
	 * @param stMinOccurrence the minimal of this element.
	 */
	public void setMinOccurrence(String stMinOccurrence){
		this.stMinOccurrence = stMinOccurrence;
	}
	
	/**
	 * Gets the minimal occurences of this element.
	 * 
	 * @return the minimal occurences of this element.
	 */
	public String getMinOccurrece(){
		return stMinOccurrence;
	}
	
	/**
	 * Sets the maximal occurences of this element.
	 * 
	 * @param stMaxOccurrence the maximal occurences of this element.
	 */
	public void setMaxOccurrence(String stMaxOccurrence){
		this.stMaxOccurrence = stMaxOccurrence;
	}
	
	/**
	 * Gets the maximal occurences of this element.
	 * @return the maximal occurences of this element.
	 */
	public String getMaxOccurrece(){
		return stMaxOccurrence;
	}
		
	/**
	 * Sets the type of this element
	 * 
	 * @param oType the type to set
	 */
	public void setType(Object oType){
		this.oType =  oType;
	}
	
	/**
	 * Gets the type of this element.
	 * 
	 * @return the oType
	 */
	public Object getType(){
		return oType;
	}
	
	/**
	 * Says wheater this element is qualified or not. That is wheater the element should
	 * be prefixed with namespace when declared in instances or not.
	 * 
	 * @return wheater this element is qualified or not
	 */
	public boolean isQualified(){
		return bForm;
	}
	
	/**
	 * Given a list of namespaces this method generates an empty instance of this XMLElement
	 * The namespaces in <i>envNamespaces</i> are the list of final namespaces which we have to use into
	 * the document. <br>
	 * <b>Important:</b>this method could append namespace to the list, that should be added to the 
	 * root node in the document. 
	 * 
	 * @param envNamespaces the namespaces to be used.
	 * @return a string representation of this element instance.
	 */
	public String getEmptyInstance(Vector envNamespaces){
		String stInstance = "";		
		// An element with no resolved type produces an empty string, so the caller's output gains
		// nothing for it.
		if ( null != oType){
			// This cast assumes oType is always an XMLType. Both the type lookup and the
			// inline-child path store such objects here.
			if (((XMLType)oType).IsComplex()){
				stInstance = stInstance + ((XMLType)oType).getEmptyInstance(stName, envNamespaces);
			}else{
				// Built-in schema types always use the literal "xsd" prefix and are never added to
				// envNamespaces. Any other type namespace is appended so the caller can declare
				// its prefix on the root. The same namespace may be appended more than once.
				if( "http://www.w3.org/2001/XMLSchema".equals(((XMLType)oType).getNamespace().getName())){
					stInstance = stInstance + "<" + stName + " type=\"" + "xsd" + ":" + ((XMLType)oType).getName() + "\"";
				}else{					
					envNamespaces.add(((XMLType)oType).getNamespace());
					stInstance = stInstance + "<" + stName + " type=\"" + ((XMLType)oType).getNamespace().getPrefix() + ":" + ((XMLType)oType).getName() + "\"";
				}
				stInstance = stInstance + "/>\n";
			}
		}
		return stInstance;
	}
	
	/**
	 * Given a list of namespaces this method generates an empty xml document of this XMLElement
	 * The namespaces in <i>envNamespaces</i> are the list of final namespaces which we have to use into
	 * the document. <br>
	 * <b>Important:</b>this method could append namespace to the list, that should be added to the 
	 * root node in the document. 
	 * 
	 * @param envNamespaces the namespaces to be used.
	 * @return a string representation of this XMLElement document.
	 */
	public String getDocEmptyInstance(Vector envNamespaces){
		
		String stInstance = "";		
		
		if ( null != oType){			
			if (((XMLType)oType).IsComplex()){
				stInstance = stInstance + ((XMLType)oType).getDocEmptyInstance(stName, envNamespaces);
			}else{
				// In the document form a simple type produces a bare empty tag with no type
				// attribute.
				stInstance = stInstance + "<"+stName+"/>\n";
			}
		}
		
		return stInstance;
		
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getEmptyInstance(java.util.Vector, boolean)
	 */
	public String getEmptyInstance(Vector envNamespaces, boolean iFlag){
		String stInstance = "";
		if ( null != oType){
			if (((XMLType)oType).IsComplex()){
				stInstance = stInstance + ((XMLType)oType).getEmptyInstance(stName, envNamespaces, stMinOccurrence, stMaxOccurrence);
			}else{
				if( "http://www.w3.org/2001/XMLSchema".equals(((XMLType)oType).getNamespace().getName())){
					stInstance = stInstance + "<" + stName + " type=\"" + "xsd" + ":" + ((XMLType)oType).getName() + "\"";
				}else{					
					envNamespaces.add(((XMLType)oType).getNamespace());
					stInstance = stInstance + "<" + stName + " type=\"" + ((XMLType)oType).getNamespace().getPrefix() + ":" + ((XMLType)oType).getName() + "\"";
				}
				// Occurrence attributes are written only when the bounds differ from the default
				// pair 1..1. For example, minOccurs "0" with maxOccurs "1" gives minOccurs="0"
				// maxOccurs="1". The comparison is on the strings, so "01" counts as non-default.
				if ("1".equals(stMinOccurrence) && "1".equals(stMaxOccurrence)){
					stInstance = stInstance + "/>\n";
				}else{
					stInstance = stInstance + " minOccurs=\"" + stMinOccurrence + "\"" + " maxOccurs=\"" + stMaxOccurrence + "\" " + "/>\n";
				}
			}
		}
		return stInstance;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#getDocEmptyInstance(java.util.Vector, boolean)
	 */
	public String getDocEmptyInstance(Vector envNamespaces, boolean iFlag){		
		String stInstance = "";		
		if ( null != oType){			
			if (((XMLType)oType).IsComplex()){
				stInstance = stInstance + ((XMLType)oType).getDocEmptyInstance(stName, envNamespaces, stMinOccurrence, stMaxOccurrence);
			}else{
				stInstance = stInstance + "<"+stName;
				if ("1".equals(stMinOccurrence) && "1".equals(stMaxOccurrence)){
					stInstance = stInstance + "/>\n";
				}else{
					stInstance = stInstance + " minOccurs=\"" + stMinOccurrence + "\"" + " maxOccurs=\"" + stMaxOccurrence + "\" " + "/>\n";
				}
			}
		}
		return stInstance;
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#populate(int, Hashtable, Hashtable, java.lang.String, java.lang.String)
	 */
	public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException{
		// Attributes are read before children, so an inline complexType or simpleType child
		// replaces any type set from a type attribute. The definition text is captured last, from
		// the original node.
		populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
		populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
		stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);			
	}
	
	/**
	 * @see com.valmeren.applicationconnector.uddi.wsdl.types.XMLTypeInterface#populate(org.w3c.dom.Node, java.util.Hashtable, java.util.Hashtable, java.lang.String, java.lang.String)
	 */
	public void populate(org.w3c.dom.Node oNode, Hashtable htNamespaces,
			Hashtable htPrefix, String stTargetNamespace,
			String stDefaultNamespace) {
	}
	
	/**
	 * Extracts the values of an xml element from its attribute.
	 * 
	 * @param iNode the node to extract information from.
	 * @param htNamespaces all namespaces defined in the wsdl document.
	 * @param htPrefix all prefixes defined in the wsdl document.
	 * @param stTargetNamespace the current target namespace in the wsdl document.
	 * @param stDefaultNamespace the default namespace in the wsdl document.
	 * @throws WSDLException
	 */
	private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace)throws WSDLException{
		if (iNode <= 0)
			return;
		String stTemp = null;
		Object oTempObject = null;
		// The namespace is taken from the target namespace before setForm runs, because setForm
		// may read its elementFormDefault.
		oTempObject = htNamespaces.get(stTargetNamespace);
		if (null != oTempObject)
			oNamespace = (Namespace)oTempObject;
		// The name is assigned directly rather than through setName, so any prefix is kept and
		// referingFrom is left unchanged.
		stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");
		// A null attribute leaves the current bound, which defaults to "1".
		setMinOccures(com.valmeren.xml.nom.Node.getAttribute(iNode, MIN_OCCURRENCE));
		setMaxOccures(com.valmeren.xml.nom.Node.getAttribute(iNode, MAX_OCCURRENCE));
		// Any value other than "true", ignoring case, including a missing attribute, makes the
		// element non-nillable.
		setNillable(com.valmeren.xml.nom.Node.getAttribute(iNode, NILLABLE));
		setForm(com.valmeren.xml.nom.Node.getAttribute(iNode, FORM));		
		setRef(com.valmeren.xml.nom.Node.getAttribute(iNode, REF));
		stTemp = com.valmeren.xml.nom.Node.getAttribute(iNode, TYPE);
		if ( null != stTemp){
			oType = getTypeObject(stTemp, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
		}
	}
	
	/**
	 * Extracts an inline complex or simple type declared as the first child of the element.
	 * 
	 * @param iNode the node to extract information from.
	 * @param htNamespaces all namespaces defined in the wsdl document.
	 * @param htPrefix all prefixes defined in the wsdl document.
	 * @param stTargetNamespace the current target namespace in the wsdl document.
	 * @param stDefaultNamespace the default namespace in the wsdl document.
	 * @throws WSDLException
	 */
	private void populateFromChildren(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace)throws WSDLException{
		String stTagname = null;
		Object oObject = null;
		// Only the first child is examined. An annotation or any other element placed before the
		// inline type means the type is not picked up.
		iNode = com.valmeren.xml.nom.Node.getFirstChild(iNode);
		if (iNode <= 0)
			return;
		stTagname = com.valmeren.xml.nom.Node.getName(iNode);
		stTagname = WSDLUtil.getNamespaceQualifiedTag(stTagname, stDefaultNamespace, htPrefix);
		if (null != stTagname && ("http://www.w3.org/2001/XMLSchema:complexType".equals(stTagname) || "http://www.w3.org/2001/XMLSchema:simpleType".equals(stTagname))){
			// Both complexType and simpleType children are created through the complexType key, so
			// inline simple types are modelled by the same class.
			oObject = WSDLUtil.getInstance("http://www.w3.org/2001/XMLSchema:complexType", oWSDLExtractor);
			if (null != oObject){
				((PopulatorInterface)oObject).populate(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
				oType = oObject;
				// An anonymous inline type is kept only as this element's type. A named one is
				// also registered in the target namespace, which must exist in htNamespaces.
				if (null != ((XMLTypeInterface)oObject).getName()){
					((Namespace)htNamespaces.get(stTargetNamespace)).addEntity(oObject); 
				}
			}
		}
	}
	
	/**
	 * Searches by name of type in all registered objects. If a type is not found for that name 
	 * a new XMLType object is created in the namespace resolved from the type name, added to
	 * that namespace and registered at the extractor as a type still to be found.
	 *  
	 * @param stTypeName the name of the type to be searched for.
	 * @param htNamespaces al the registered namespaces.
	 * @param htPrefix all the registered prefixes.
	 * @param stTargetNamespace the target namespace of the current wsdl document.
	 * @param stDefaultNamespace the default namespace of the current wsdl document.
	 * @return the found or newly created type object.
	 */
	private Object getTypeObject(String stTypeName, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace ){		
		// Complex types are searched before simple types, so when both share a name the complex
		// one wins.
		Object oObject = WSDLUtil.getNamespaceConstituentIfExist(stTypeName, "http://www.w3.org/2001/XMLSchema:complexType", htNamespaces, htPrefix, stDefaultNamespace);
		if (null == oObject){
			oObject = WSDLUtil.getNamespaceConstituentIfExist(stTypeName, "http://www.w3.org/2001/XMLSchema:simpleType", htNamespaces, htPrefix, stDefaultNamespace);
		}	
		String stTemp = null;
		
		if (null == oObject){
				//probably the object is somewhere that has not yet been resolved. Instanciate
				//a new one, since we do not have write acces to other definitions and we can at least
				//resolve their location and initialize the object.
				
			Namespace oNamespace = WSDLUtil.getNamespace(stTypeName, htNamespaces, htPrefix, stDefaultNamespace);
			// The unresolved type is created as a placeholder, registered in its namespace, and
			// queued on the extractor so a later pass can fill it. This needs an extractor from
			// the constructor, and a namespace that can be resolved from the prefix.
			oObject = (Object)new XMLType(oWSDLExtractor);
			stTemp = WSDLUtil.getSufix(stTypeName);
			if (null == stTemp){
				((XMLType)oObject).setName(stTypeName);
			}
			else{
				((XMLType)oObject).setName(stTemp);
			}
			((XMLType)oObject).setNamespace(oNamespace);
			oNamespace.addEntity(oObject);
			oWSDLExtractor.addTypeToBeFound(oObject);
		}
		
		return oObject;
	}

}
