package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Holds WSDL information about the SOAP binding.
 */

public class SoapBinding
  implements BindingInterface {

  private static final String TYPE = "type";

  private static final String TRANSPORT = "transport";
  
  private static final String STYLE = "style";
  
  private static final String SOAP_ACTION = "soapAction";
  
  private String stName = null;
  public static final String TRANSPORT_NOT_SUPPORTED = " Transport not supported ! ";
  
  private String           stDefinition  = null;
  private String stTransport = null;
  /**
   * Defaults to document style; a soap:binding element without a style attribute sets this to
   * null.
   */
  private String stStyle = "document";
  private Namespace oNamespace = null;
  
  private Port oPort = null;
  private PortType oPortType = null;
  private Vector vOperationBindInfos = null;
  
  private WSDLExtractor      oWSDLExtractor;
  
  /** Setter for the namespace this binding belongs to.
   */
  public void setNamespace(Namespace oNamespace) {
      this.oNamespace = oNamespace;
  }

  /**
   * Default constructor.
   *
   */
  public SoapBinding() {
    
  }
  
  /** Constructor.
   * 
   * @param oWSDLExtractor The extractor to share with the super entities.
   */
  public SoapBinding(WSDLExtractor oWSDLExtractor) {
      this.oWSDLExtractor = oWSDLExtractor;
  }
  
  /** Getter for the namespace this binding belongs to.
   */
  public Namespace getNamespace() {
      return oNamespace;
  }

  public void setPort(Port oPort) {
      this.oPort = oPort;
  }
  
  public Port getPort() {
      return oPort;
  }
  
  public String getStyle() {
      return stStyle;
  }
  
  /**
   * Retrieves binding name.
   * 
   * @return Binding name.
   */
  public String getName() {
      return stName;
  }
  
  /**
   * Getter for the WSDL type qualified name.
   * Build the type prefix name using the qualified namespace, the qualified constituent and the name.
   * 
   * @return Returns the binding prefixed name.
   */
  public String getTypePrefixedName() {
  	return new StringBuffer().append("http://schemas.xmlsoap.org/wsdl/:binding:").append(stName).toString();
  }
  
  /**
   * @see com.valmeren.applicationconnector.uddi.wsdl.BindingInterface#getDefinition()
   */
  public String getDefinition() {
      return stDefinition;
  }

  /**
   * @see com.valmeren.applicationconnector.uddi.wsdl.BindingInterface#setName(java.lang.String)
   */
  public void setName(String stName) {
      this.stName = stName;
  }
  
  /**
   * @see com.valmeren.applicationconnector.uddi.wsdl.BindingInterface#setPortType(com.valmeren.applicationconnector.uddi.wsdl.PortType)
   */
  public void setPortType(PortType oPortType) {
      // A null argument is ignored; otherwise the link goes both ways, because the port type also
      // records this binding.
      if(null != oPortType) {
          this.oPortType = oPortType;
          oPortType.addBinding(this);
      }
  }

  /**
   * @see com.valmeren.applicationconnector.uddi.wsdl.BindingInterface#getPortType()
   */
  public PortType getPortType() {
      return oPortType;
  }
  
  /**
   * @return The string representing the type of transport IE "http://schemas.xmlsoap.org/soap/http".
   * @see com.valmeren.applicationconnector.uddi.wsdl.BindingInterface#getTransport()
   */
  public String getTransport() {
      return stTransport;
  }
  
  /**
   * Provide the Uri for operation that is defined by this binding.
   *  
   * @param operationName The name of the operation to get the action URI of.
   * @return The string representing the action URI.
   */
  public String getActionURI(String operationName) {
      // Throws a NullPointerException when no operation with that name is bound.
      OperationBindInfo oTemp = getOperationBindInfo(operationName);
      return oTemp.getActionURI();
  }

    public OperationBindInfo getOperationBindInfo(String operationName) {
        if(null == vOperationBindInfos) {
            return null;
        }
        Enumeration eOperations = vOperationBindInfos.elements();
        OperationBindInfo oOperationBindInfo;
        // Returns the first bind info whose name equals the argument, or null after scanning them
        // all.
        do {
            if(!eOperations.hasMoreElements()) {
                return null;
            }
            oOperationBindInfo = (OperationBindInfo)eOperations.nextElement();
        }
        while(!(oOperationBindInfo).getName().equals(operationName));
        
        return oOperationBindInfo;
    }
    
    /**
    * Provide the Uri for operation that is defined by this binding.
    *
    * @param operationName The name of the operation to get the action Uri of.
    * @param operationInput The name of the operation's input.
    *
    * @return The string representing the action Uri.
    */
    public String getActionURI(String operationName, String operationInput) {
      // Throws a NullPointerException when no match is found by name and input.
      OperationBindInfo oTemp = getOperationBindInfo(operationName, operationInput);
      return oTemp.getActionURI();
    }
    
    public OperationBindInfo getOperationBindInfo(String operationName, String operationInput) {
        if(null == vOperationBindInfos) {
            return null;
        }
        Enumeration eOperations = vOperationBindInfos.elements();
        while(eOperations.hasMoreElements()) {
            OperationBindInfo oOperationBindInfo = (OperationBindInfo)eOperations.nextElement();
            if((oOperationBindInfo).getName().equals(operationName)) {
                // When an operation has an input name it must equal the argument; an operation
                // with no input name matches only a null argument.
                if(oOperationBindInfo.getInputName() != null) {
                    if(oOperationBindInfo.getInputName().equals(operationInput)) {
                        return oOperationBindInfo;
                    }
                }
                else if (operationInput == null){
                    return oOperationBindInfo;
                }
            }
        }
        return null;
    }

    /**
     * Operations with no style of their own inherit the binding style; this must run after the
     * children are read so the soap:binding style is known.
     */
    private void setOperationStyle() {
    	if(null == vOperationBindInfos) {
    		return;
    	}
    	Enumeration eOperations = vOperationBindInfos.elements();
    	while(eOperations.hasMoreElements() ) {
    		OperationBindInfo oOperationBindInfo = (OperationBindInfo)eOperations.nextElement();
    		if(null == oOperationBindInfo.getStyle()) {
    			oOperationBindInfo.setStyle(stStyle);
    		}
    	}
    }
    
    /**
     * Populating from a W3C DOM node is not supported; does nothing.
     */
    public void populate(Node oNode, Hashtable htNamespaces, Hashtable htPrefixAndNamespaces, String stTargetNamespace, String stDefaultNamespace) {
      
    }

    /**
     * Populates the binding from the given node.
     */
  public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
    if(0 >= iNode) {
          return;
      }
      if(null == htNamespaces && null == htPrefix) {
          throw new WSDLException("Client.Invalid", "Namespace not initialized ! ");
      }
      
      populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
      populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
      // Style inheritance needs both the binding style and the operation list, so it runs after
      // both passes.
      setOperationStyle();
      stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
  }

  /** Extract information from node's attributes.
   * 
   * @param iNode iNode of the tag for binding.
   * @param htNamespaces Hashtable containing the list of all namespaces.
   * @param htPrefix Hashtable containing the prefixes for all namespaces.
   * @throws WSDLException - if port type isn't found
   */
  private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
    if(iNode <= 0) {
        return;
    }
    stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");
    Object oTemp = null;
    String stSufix = null;

    String stPortTypeName = com.valmeren.xml.nom.Node.getAttribute(iNode, TYPE);
    oTemp = WSDLUtil.getNamespaceConstituentIfExist(stPortTypeName, 
    												"http://schemas.xmlsoap.org/wsdl/:portType",
    												htNamespaces, 
    												htPrefix,
    												stDefaultNamespace);
    // An undeclared port type becomes a named placeholder in its namespace, queued on the
    // extractor so it can be filled in later.
    if(null == oTemp) {
    	Namespace oNamespace = WSDLUtil.getNamespace(stPortTypeName, htNamespaces, htPrefix, stDefaultNamespace);
    	if(null != oNamespace) {
        	oPortType = new PortType();
        	stSufix = WSDLUtil.getSufix(stPortTypeName);
    		if(null != stSufix) {
    			oPortType.setName(stSufix);
    		}
    		else {
    			oPortType.setName(stPortTypeName);
    		}
    		oNamespace.addEntity(oPortType);
    		oWSDLExtractor.addTypeToBeFound(oPortType);
        }
    	else {
    		// This error is raised without a fault code, unlike the other errors in these classes.
    		throw new WSDLException(new StringBuffer().append("Type not found ! ").append(stPortTypeName).toString());
    	}
    }
    else {
    	oPortType = (PortType)oTemp;
    }

    // Registers this binding with its port type whether the port type was found or newly created.
    oPortType.addBinding(this);
    
  }

  /** Extract information from node's children.
   * 
   * @param iNode iNode of the tag for binding.
   * @param htNamespaces Hashtable containing the list of all namespaces.
   * @param htPrefix Hashtable containing the prefixes for all namespaces.
   * @throws WSDLException - if transport isn't recognized
   */
  private void populateFromChildren(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
    if(0 >= iNode) {
        return ;
    }
    
    iNode = com.valmeren.xml.nom.Node.getFirstChild(iNode);
    if(iNode<=0) {
        return;
    }
    Object oTemp = null;
    String stQualifiedTagName = null;
    do {
        stQualifiedTagName = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node.getName(iNode), stDefaultNamespace, htPrefix);
        if("http://schemas.xmlsoap.org/wsdl/soap/:binding".equals(stQualifiedTagName)) {
            stTransport = com.valmeren.xml.nom.Node.getAttribute(iNode, TRANSPORT);
            // Only SOAP over HTTP is accepted; surrounding whitespace is ignored, and a missing
            // transport attribute is allowed.
            if(null != stTransport && !"http://schemas.xmlsoap.org/soap/http".equals(stTransport.trim())) {
                throw new WSDLException("Client.Invalid", new StringBuffer().append(stTransport).append(" ").append(SoapBinding.TRANSPORT_NOT_SUPPORTED).toString());
            }
            stStyle = com.valmeren.xml.nom.Node.getAttribute(iNode, STYLE);
        }
        else if("http://schemas.xmlsoap.org/wsdl/:operation".equals(stQualifiedTagName)) {
            // Binding operations are created through the factory key bindingOperation, not the
            // portType operation type.
            oTemp = WSDLUtil.getInstance("bindingOperation", oWSDLExtractor);
            if(null != oTemp) {
                ((OperationBindInfo)oTemp).populate(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
            	if(null == vOperationBindInfos) {
                    vOperationBindInfos = new Vector();
                }
                ((OperationBindInfo)oTemp).setBinding(this);
                vOperationBindInfos.add(oTemp);
            }
        }
    }
    while((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0 );
  }
}
