/*
 * Walks a WSDL document tree, addressed through integer node handles, and builds a table of
 * Namespace objects keyed by URI, a prefix-to-URI table and a table of services keyed by name.
 * parseWSDL starts extract on the root element. extract records the element's namespace
 * declarations and form defaults, then dispatches each child. A types or schema element recurses
 * into extract, and any other tag becomes a qualified key handed to a populator, either found
 * already registered or newly built by WSDLUtil. These tables are instance fields shared by the
 * whole recursive walk and kept between calls, and once the walk ends every collected Service
 * fills its port types from its ports.
 */
package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;
import com.valmeren.xml.nom.Node;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class WSDLExtractor 
{
	
	private static final String NAME = "name";
	private static final String TARGET_NAMESPACE_NOT_SPECIFIED = "Target namespace is not specified";
	private static final String SERVICES_NOT_FOUND = "Service(s) are not found";
  /**
   * Namespace URI to Namespace object, created lazily on the first xmlns declaration or by
   * getNewNamespace.
   */
  private Hashtable namespaces = null;
  /**
   * Prefix to namespace URI, as declared by "xmlns:prefix" attributes anywhere in the walk so far.
   */
  private Hashtable prefixAndNamespaces = null;
  /**
   * Service name to Service; it stays null until a service element is populated, and parseWSDL
   * treats null as an error.
   */
  private Hashtable services = null;
  
  /**
   * Scope of the element being walked; extract saves and restores it together with
   * defaultNamespace around each nested call.
   */
  private String targetNamespace = null;
  private String defaultNamespace = null;
  private String elementFormDefault = null;
  private String attributeFormDefault = null;
  
  
  /**
   * Holds the first node handed to extract; later calls leave it unchanged.
   */
  private int rootNode = 0;
  
  /**
   * Created on first add; callPopulators removes an entry when it re-populates an already
   * registered object.
   */
  private Vector typesToBeFound = null;
  
  public WSDLExtractor(){}
  
  /**
   * Nulls are ignored, and duplicates are kept because Vector.add always appends.
   */
  public void addTypeToBeFound(Object object)
  {
  	if(null != object)
  	{
  		if(null == typesToBeFound)
  			typesToBeFound = new Vector();
  		typesToBeFound.add(object);
  	}
  }
  
  /**
   * Vector.remove drops only the first equal entry, and nothing happens before any add.
   */
  public void removeFrmTypesToBeFound(Object object)
  {
  	if(null != typesToBeFound)
  	{
  		typesToBeFound.remove(object);
  	}
  }
  
  public Hashtable getServices()
  {
  	return services;
  }
  
  /**
   * Handles of zero or below mean "no node" throughout this class, so they are rejected before
   * walking.
   */
  public void parseWSDL(int wsdlNode) throws WSDLException
  {
  	
  	if(wsdlNode <= 0)
  		throw new WSDLException("Cleint.Invalid", "Invalid WSDL");
  	
  	extract(wsdlNode);
  	
  	if(null != services)
  	{
  		Collection col = services.values();
  		int length = col.size();
  		// The values are copied to an array, and this local hides the services field for the loop.
  		Object [] services = col.toArray();
  		for(int ii = 0; ii < length; ++ii)
  			((Service)services[ii]).fillPortTypesFromPorts();
  	}
  	else
  		throw new WSDLException("Client.Invalid", SERVICES_NOT_FOUND);
  }
  
   /**
    * This function is used to extract the schemas and information contained in a WSDL node
    * @param node of a WSDL
    * @return Hashtable of Namespace Objects. ( all namespaces which are defined in the wsdl document)
    * @throws WSDLException
    */
  private Hashtable extract(int node) throws WSDLException
	{
  	// Saved so that a nested schema's targetNamespace or default xmlns applies only inside it. For
  	// example, definitions with target A and a schema with target B use B while the schema is
  	// walked and A again afterwards. The form defaults are not restored.
  	String tempTargetNamespace = targetNamespace;
  	String tempDefaultNamespace = defaultNamespace;
  	
  	if(rootNode == 0)
  		rootNode = node;
  	
  	processAttributes(node);
  	processChildren(node);
  	
  	targetNamespace = tempTargetNamespace;
  	defaultNamespace = tempDefaultNamespace;
  	return namespaces;
	}
  
  private void processAttributes(int node) throws WSDLException
  {
  	if(node <= 0)
  		return;
  	Namespace theNamespace = null;
  	int length = Node.getNumAttributes(node);
  	// Attribute indices run from 1 to the count inclusive.
  	for(int ii = 1; ii <= length; ++ii)
  	{
  		String key = Node.getAttributeName(node, ii);
  		String value = Node.getAttribute(node, Node.getAttributeName(node, ii));
  		String sufix = null;
  		
  		if(WSDLUtil.TARGET_NAMESPACE.equals(key))
      	targetNamespace = value;
      
      else if(WSDLUtil.ELEMENT_FORM_DEFAULT.equals(key))
      	elementFormDefault = value;
      
      else if(WSDLUtil.ATTRIBUTE_FORM_DEFAULT.equals(key))
      	attributeFormDefault = value;
      
      else
      {
      	// For "xmlns:tns" this gives "tns". For a bare "xmlns" it gives null, which registers the
      	// namespace without a prefix mapping.
      	sufix = com.valmeren.applicationconnector.uddi.wsdl.WSDLUtil.getSufix(key);
      	if((WSDLUtil.XMLNS.equals(key) || (key.startsWith(WSDLUtil.XMLNS +  WSDLUtil.SEMICOLON))))
        {
      		if(null == namespaces)
      			namespaces = new Hashtable();
      		theNamespace = getNewNamespace(value, sufix);
      		// Only the unprefixed declaration changes the default namespace used to qualify
      		// unprefixed tags.
      		if(WSDLUtil.XMLNS.equals(key))
      				defaultNamespace = value;
        }
      }
  	}
  	
  	// Both a target namespace and at least one xmlns declaration must have been seen, on this
  	// element or an enclosing one, or the walk fails. The form defaults, possibly carried over
  	// from earlier elements, are stored on the target namespace's entry.
  	if(null != targetNamespace && null != namespaces)
  	{
  		Object object = namespaces.get(targetNamespace);
	  		if(null == object)
	  			theNamespace = getNewNamespace(targetNamespace, null);
	  		else
	  			theNamespace = (Namespace) object;
	  		
  		theNamespace.setElementFormDefault(elementFormDefault);
      theNamespace.setAttributeFormDefault(attributeFormDefault);
  	}
  	else
  		throw new WSDLException("Client.Invalid", TARGET_NAMESPACE_NOT_SPECIFIED);
  }
  
  private void processChildren(int node) throws WSDLException
  {
  	if(node <= 0)
  		return;
  	
  	node = Node.getFirstChild(node);
  	
  	if(node <= 0)
  		return;
  	
  	do
  	{
  		// Turns a tag into "namespaceURI:local". For example, "wsdl:types" with wsdl mapped to the
  		// WSDL namespace yields Q_TYPES, and an unprefixed tag takes the current default
  		// namespace.
  		String key = WSDLUtil.getNamespaceQualifiedTag(Node.getName(node), defaultNamespace, prefixAndNamespaces);
  		
  		if((WSDLUtil.Q_TYPES.equals(key)))
  		{
  			typesExtractor(node);
  		}
  		else
  		{
  			this.callPopulators(node, key);
  		}
  	} while((node = Node.getNextSibling(node))> 0);
  }
  
  private void typesExtractor(int node) throws WSDLException
  {
  	if(node <= 0)
  		return;
  	// Extracts from every child of types, so each sibling schema under the same types element
  	// is walked.
  	for(int child = Node.getFirstChild(node); child > 0; child = Node.getNextSibling(child))
  		extract(child);
  }
  
  private void callPopulators(int node, String key) throws WSDLException
  {
  	Object object = null;
  	try
  	{
  		// A schema recurses so its own targetNamespace, xmlns and form defaults apply to its
  		// children.
  		if((WSDLUtil.Q_SCHEMA.equals(key)))
  			extract(node);
  		else
  		{
  			String name = Node.getAttribute(node, WSDLUtil.NAME);
    		// Looks for an object already registered under this name and key in the namespace the
    		// name's prefix resolves to.
    		object = WSDLUtil.getNamespaceConstituentIfExist(name, key, namespaces, prefixAndNamespaces, targetNamespace);
    		if(null == object)
    		{
    			// A null result means the key has no class mapping or construction failed, and the
    			// element is skipped.
    			object = WSDLUtil.getInstance(key, this);
    			if(null != object)
    			{
    				Object obj = namespaces.get(targetNamespace);
    				((PopulatorInterface)object).setNamespace((Namespace)obj);
    				((PopulatorInterface)object).populate(node, namespaces, prefixAndNamespaces, targetNamespace, defaultNamespace);
    				// The populator still runs when the target namespace has no entry, but it is
    				// then not registered anywhere.
    				if(null != obj)
    					((Namespace)obj).addEntity(object);
    			}
  			}
    		else
    		{
    			((PopulatorInterface)object).populate(node, namespaces, prefixAndNamespaces, targetNamespace, defaultNamespace);
    			removeFrmTypesToBeFound(object);
    		}
    		if(WSDLUtil.Q_SERVICE.equals(key))
    			addService((Service)object);
  		}
  	}
  	catch(Exception e)
  	{
  		// Any failure, including a bad cast, is re-thrown with only its message.
  		throw new WSDLException("Client.Invalid", e.getMessage());
  	}
  	
  }
  
  /**
   * Returns the existing entry for a known URI, but still records the prefix. For example, xmlns:a
   * and xmlns:b for the same URI map both a and b to it, while the Namespace keeps prefix a.
   */
  private Namespace getNewNamespace(String namespace, String prefix)
  {
  	Object value = null;
  	if(null == namespaces)
			namespaces = new Hashtable();
  	value = namespaces.get(namespace);
  	if(null != prefix)
  	{
  		if(null == prefixAndNamespaces)
  			prefixAndNamespaces = new Hashtable();
  		prefixAndNamespaces.put(prefix, namespace);
  	}
  	if(null != value)
  		return (Namespace)value;
  	value = new Namespace();
  	((Namespace)value).setName(namespace);
  	((Namespace)value).setPrefix(prefix);
  	namespaces.put(namespace, value);
  	return (Namespace)value;
  }
  
  /**
   * Replaces any entry for the same URI, and a namespace without a prefix becomes the default
   * namespace.
   */
  private void putNamespaceAndPrefix(Namespace namespace)
  {
  	if(null == namespaces)
  		namespaces = new Hashtable();
  	String theNamespace = namespace.getName();
  	namespaces.put(theNamespace, namespace);
  	if(null != namespace.getPrefix())
  	{
  		if(null == prefixAndNamespaces)
  			prefixAndNamespaces = new Hashtable();
  		prefixAndNamespaces.put(namespace.getPrefix(), theNamespace);
  	}
  	else
  		defaultNamespace = theNamespace; 
  }
  
  /**
   * Services are keyed by name, so a later service with the same name replaces the earlier one.
   */
  private void addService(Service service)
  {
  	if(null != service)
  	{
  		if(null == services)
  			services = new Hashtable();
  		services.put(service.getName(), service);
  	}
  }
}
