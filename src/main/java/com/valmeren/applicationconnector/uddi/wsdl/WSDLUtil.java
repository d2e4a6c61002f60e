/*
 * Holds the tag, attribute and namespace constants for the WSDL walk, plus static helpers that
 * split prefixed names, resolve prefixes and build populator objects. Qualified keys join a
 * namespace URI and a local name with ':', as in the Q_ constants. htDefaultClassTagAssociator
 * maps those keys to class names that getInstance loads by reflection. The resolution helpers take
 * the extractor's URI-to-Namespace and prefix-to-URI tables as arguments, so the only static state
 * is that class map and the logger.
 */
package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 *
 * <p>Constants and helper functions used while processing a wsdl document.</p>
 */
public class WSDLUtil 
{
  // All standard wsdl schemas, namespace and suffix
  public static final String W3C_SHEMA_NAMESAPCE = "http://www.w3.org/2001/XMLSchema";
  public static final String WSDL_SCHEMA_NAMESAPCE = "http://schemas.xmlsoap.org/wsdl/";
  public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
  public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
  
  /**
   * Despite its name this is the ':' character that separates a prefix from a local name, and
   * appending it to a String adds the character itself.
   */
  public static final char SEMICOLON = ':';
  public static final String STD_COMPLEX_TYPE = "complexType";
  
  public static final String STD_ELEMENT = "element";
  public static final String STD_ATTRIBUTE = "attribute";
  public static final String STD_SIMPLE_TYPE = "simpleType";
  
  public static final String STD_MESSAGE = "message";
  public static final String STD_PART = "part";
  
  public static final String STD_PORT = "port";
  public static final String STD_SERVICE = "service";
  public static final String STD_PORTTYPE = "portType";
  public static final String STD_BINDING = "binding";
  
  public static final String STD_SEQUENCE = "sequence";
	public static final String STD_CHOICE = "choice";
	public static final String STD_ALL = "all";
	
	public static final String UNBOUNDED = "unbounded";
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
  public static final String STD_OPERATION = "operation";
	
	public static final String TARGET_NAMESPACE = "targetNamespace";
  public static final String XMLNS = "xmlns";
  public static final String DEFAULT_NAMESPACE = "defaultNamespace";
  public static final String NAME = "name";
  public static final String ELEMENT_FORM_DEFAULT = "elementFormDefault";
  public static final String ATTRIBUTE_FORM_DEFAULT = "attributeFormDefault";
  public static final String QUALIFIED = "qualified";
  public static final String BINDING_OPERATION = "bindingOperation";
  public static final String BINDING_MESSAGE = "bindingMessage";
  public static final String ANGLE_BRACK = "<";
  public static final String CLOSING_ANGLE_BRACK = ">";
  public static final String SLASH = "/";
  public static final String DOCUMENT = "document";
  public static final String RPC = "rpc";
  
  
  //Transport
  public static final String SOAP_HTTP_URI = "http://schemas.xmlsoap.org/soap/http";
  
  public static final String QUOTES = "\"";
  public static final String CANNOT_RESOLVE_NAMESPACE = "Cannot Resolve Namespace for : ";
  
  
  // Standard Tags
  public static final String Q_TYPES = "http://schemas.xmlsoap.org/wsdl/:types";
  public static final String Q_INPUT = "http://schemas.xmlsoap.org/wsdl/:input";
  public static final String Q_OUTPUT = "http://schemas.xmlsoap.org/wsdl/:output";
  public static final String Q_FAULT = "http://schemas.xmlsoap.org/wsdl/:fault";
  public static final String Q_PORT_TYPE = "http://schemas.xmlsoap.org/wsdl/:portType";
  public static final String Q_OPERATION = "http://schemas.xmlsoap.org/wsdl/:operation";
  
  public static final String Q_SOAP_BODY = "http://schemas.xmlsoap.org/wsdl/soap/:body";
  public static final String Q_SOAP_HEADER = "http://schemas.xmlsoap.org/wsdl/soap/:header";
  public static final String Q_SOAP_ADDRESS = "http://schemas.xmlsoap.org/wsdl/soap/:address";
  public static final String Q_PORT = "http://schemas.xmlsoap.org/wsdl/:port";
  public static final String Q_SERVICE = "http://schemas.xmlsoap.org/wsdl/:service";
  public static final String Q_SEQUENCE = "http://www.w3.org/2001/XMLSchema:sequence";
	public static final String Q_CHOICE = "http://www.w3.org/2001/XMLSchema:choice";
	public static final String Q_ALL = "http://www.w3.org/2001/XMLSchema:all";
  public static final String Q_SOAP_BINDING = "http://schemas.xmlsoap.org/wsdl/soap/:binding";
  public static final String Q_SOAP_OPERATION = "http://schemas.xmlsoap.org/wsdl/soap/:operation";
  
  public static final String Q_BINDING = "http://schemas.xmlsoap.org/wsdl/:binding";
  
  public static final String Q_SCHEMA = "http://www.w3.org/2001/XMLSchema:schema";
  public static final String Q_SIMPLE_TYPE = "http://www.w3.org/2001/XMLSchema:simpleType";
  public static final String Q_COMPLEX_TYPE = "http://www.w3.org/2001/XMLSchema:complexType";
  public static final String Q_ELEMENT = "http://www.w3.org/2001/XMLSchema:element";
  public static final String Q_ATTRIBUTE = "http://www.w3.org/2001/XMLSchema:attribute";
  public static final String Q_MESSAGE = "http://schemas.xmlsoap.org/wsdl/:message";
  public static final String Q_PART = "http://schemas.xmlsoap.org/wsdl/:part";
  
  // All Standard classes
  public static final String COMPLEX_TYPE_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.types.XMLType";
  public static final String BINDING_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.SoapBinding";
  public static final String SIMPLE_TYPE_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.types.PrimitiveType";
  public static final String ELEMENT_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.types.XMLElement";
  public static final String MESSAGE_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.types.XMLMessageType";
  public static final String PORTTYPE_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.PortType";
  public static final String OPERATION_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.Operation";
  public static final String PORT_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.Port";
  public static final String SERVICE_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.Service";
  
  public static final String OPERATION_BINDINFO_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.OperationBindInfo";
  public static final String MESSAGE_BINDINFO_CLASS = "com.valmeren.applicationconnector.uddi.wsdl.MessageBindInfo";
  
  
  /**
   * Qualified tag to populator class name; a tag missing here makes getInstance return null, so
   * the extractor skips that element.
   */
  public static Hashtable htDefaultClassTagAssociator = null;
  
  static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
  
  static 
  {
    htDefaultClassTagAssociator = new Hashtable();
    htDefaultClassTagAssociator.put(WSDLUtil.Q_SIMPLE_TYPE, WSDLUtil.SIMPLE_TYPE_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_COMPLEX_TYPE, WSDLUtil.COMPLEX_TYPE_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_ELEMENT, WSDLUtil.ELEMENT_CLASS);
    // Attributes are built by the same class as elements.
    htDefaultClassTagAssociator.put(WSDLUtil.Q_ATTRIBUTE, WSDLUtil.ELEMENT_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_MESSAGE,WSDLUtil.MESSAGE_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_OPERATION,WSDLUtil.OPERATION_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_PORT_TYPE, WSDLUtil.PORTTYPE_CLASS);
    // These two keys are plain words rather than "namespace:local" keys, so they match only when a
    // caller passes that exact key.
    htDefaultClassTagAssociator.put(WSDLUtil.BINDING_OPERATION, WSDLUtil.OPERATION_BINDINFO_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.BINDING_MESSAGE, WSDLUtil.MESSAGE_BINDINFO_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_PORT, WSDLUtil.PORT_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_SERVICE, WSDLUtil.SERVICE_CLASS);
    htDefaultClassTagAssociator.put(WSDLUtil.Q_BINDING, WSDLUtil.BINDING_CLASS);
  }
  
  /**
   * Returns the text after the last ':', for example "tns:Order" gives "Order". A name with no ':'
   * or only a leading one gives null rather than the whole name, which callers read as
   * "unprefixed".
   */
  public static String getSufix(String str)
  {
    String sufix = null;
    if(null != str)
    {
      int index = str.lastIndexOf(WSDLUtil.SEMICOLON);
      if(index > 0)
        sufix = str.substring(index + 1);
    }
    return sufix;
  }
  
  /**
   * This function is used to get the prefix from Qualified  name. qualified name is of the
   * format prefix:tagName
   * @param str This is a Qualified name
   */
  public static String getPrefix(String str)
  {
    String sufix = null;
    if(null != str)
    {
      // Splitting at the last ':' means "a:b:c" gives "a:b".
      int index = str.lastIndexOf(WSDLUtil.SEMICOLON);
      if(index > 0)
        sufix = str.substring(0, index);
    }
    return sufix;
  }
  
  /**
   * Resolves the namespace of a possibly prefixed name. The prefix is looked up in
   * prefixAndNamespaces, and defaultNamespace is used when there is no prefix or it is unmapped.
   * For example, "tns:Order" with tns mapped to U returns the entry for U, and null comes back
   * when nothing matches.
   */
  public static Namespace getNamespace(String qualifiedName, Hashtable namespaces, Hashtable prefixAndNamespaces, String defaultNamespace)
  {
  	if(null != qualifiedName && null != namespaces)
    {
    	String namespace = defaultNamespace;
    	Object obj = null;
      String prefix = WSDLUtil.getPrefix(qualifiedName);
      if(null != prefix && null != prefixAndNamespaces && null != (obj = prefixAndNamespaces.get(prefix)))
          namespace = (String)obj;
      if(null != namespace )
      		obj = namespaces.get(namespace);
    if(null != obj )
      {
      	return (Namespace) obj;
      }
    }
    return null;
  }
  
  /**
   * Builds a populator for a qualified tag in two steps. newInstance needs a public no-argument
   * constructor, and the object it makes only supplies the class for the second step. A
   * constructor taking the WSDLExtractor then creates the returned object. If either constructor
   * is missing, or any other step fails, a warning is logged and null is returned.
   */
  public static Object getInstance(String streamingTag, WSDLExtractor wsdlExtractor)
  {
  	try
  	{
	  	Object obj = htDefaultClassTagAssociator.get(streamingTag);
	  	if(null == obj)
	  		return null;
	  	Class delegationH = Class.forName((String) obj);
	    obj = delegationH.newInstance();
	    Constructor constructor = obj.getClass().getConstructor(new Class[]{WSDLExtractor.class});
	    obj = constructor.newInstance(new Object[]{wsdlExtractor});
	    return obj;
  	}
  	catch(Exception e)
  	{
  		if(uddiLogger.isWarningEnabled())
        uddiLogger.warn(e.toString(),e);
  	}
  	return null;
  }
  
  public static String getWSDLAttributeValue(String str, int node, Hashtable namespaces, Hashtable prefix, String defaultNamespace)
  {
  	// The attribute is first read under the given name exactly as written.
  	String value = Node.getAttribute(node, str);
  	Object obj = null;
  	if(null == value && !WSDLUtil.WSDL_SCHEMA_NAMESAPCE.equals(defaultNamespace))
  	{
  		// The fallback needs the WSDL namespace in the table, since a missing entry makes
  		// getPrefix throw NullPointerException. It builds the name from that namespace's prefix,
  		// ':' and "message", then uses the value found there as the prefix of a second lookup.
  		obj = Node.getAttribute(node,((Namespace) namespaces.get((Object) WSDLUtil.WSDL_SCHEMA_NAMESAPCE)).getPrefix() + WSDLUtil.SEMICOLON + WSDLUtil.STD_MESSAGE);
  		if(null != obj)
  			value = Node.getAttribute(node, (String)obj + WSDLUtil.SEMICOLON + WSDLUtil.STD_MESSAGE);
  	}			
  	return value;
  }
  /**
   * Rewrites a tag as "namespaceURI:local". An unprefixed tag takes defaultNamespace, and a mapped
   * prefix is replaced by its URI, so "wsdl:types" and a bare "types" under a WSDL default both
   * give Q_TYPES. A tag with an unknown prefix, or an unprefixed tag with no default namespace,
   * comes back unchanged.
   */
  public static String getNamespaceQualifiedTag(String str, String defaultNamespace, Hashtable prefixAndNamespaces) throws WSDLException
  {
    if(null == str)
      return str;
    String prefix = getPrefix(str);
    String namespace = null;
    if(null == prefix)
        namespace = defaultNamespace;
    else if(null != prefixAndNamespaces)
    {
      Object obj = prefixAndNamespaces.get(prefix);
      if(null != obj)
      {
          namespace = (String) obj;
          str = WSDLUtil.getSufix(str);
      }
    }
    if(null != namespace)
      str = namespace + WSDLUtil.SEMICOLON + str;
    return str;
  }
  
  /**
   * Finds an already registered entity by name and qualified key. callPopulators passes its target
   * namespace as defaultNamespace, so unprefixed names resolve against the target namespace.
   */
  public static Object getNamespaceConstituentIfExist(String name, String key, 
  		Hashtable namespaces, Hashtable prefixAndNamespaces, String defaultNamespace)
  {
  	String prefix = null;
  	Object obj = null;
  	try
  	{
  		if(null != name)
  		{
  			prefix = getPrefix(name);
  			if(null != prefix)
  				obj = prefixAndNamespaces.get(prefix);
  			else
  				obj = defaultNamespace;
  			// Hashtable.get(null) throws NullPointerException, for example for an unmapped prefix.
  			// The catch below logs it as a warning instead of throwing.
  			obj = namespaces.get(obj);
  			if(null != obj)
  				obj = ((Namespace) obj).getEntity(name, key);
  		}
  	}
  	catch(Exception ex)
    {
      if(uddiLogger.isWarningEnabled())
        uddiLogger.warn("getNamespaceConstituentIfExist" + ex.toString(),ex);
    }
  	return obj;
  }

	/**
	 * Converts an occurrence bound to an int, where "unbounded" gives Integer.MAX_VALUE and "3"
	 * gives 3. A null or non-numeric value makes parseInt throw, which becomes a WSDLException, so
	 * an absent attribute is an error here rather than a default.
	 */
	public static int getOccurrenceInNumber(String strOccurence) throws WSDLException
	{
		try
		{
			if(WSDLUtil.UNBOUNDED.equals(strOccurence))
				return Integer.MAX_VALUE;
			return Integer.parseInt(strOccurence);
		}
		catch(Exception e)
		{
			throw new WSDLException("Client.Invalid", "Invalid Value");
		}
	}
}
