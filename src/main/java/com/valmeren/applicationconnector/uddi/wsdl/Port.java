package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Represents port definition in WSDL. Port associates location and binding.
 */

public class Port
        implements PopulatorInterface {

    
    private static  final String      TYPE     = "type";
    private static  final String  LOCATION = "location";
    private static  final String  BINDING= "binding";
    
    
    private String stName = null;
    private String           stDefinition  = null;
    private BindingInterface oBindingInterface = null;
    private Vector vLocations = null;
    private Namespace oNamespace = null;
    private WSDLExtractor      oWSDLExtractor;

    /** Default constructor 
     */
    public Port() {
        
    }
    
    /** Constructor.
     * 
     * @param oWSDLExtractor The extractor to share with the super entities.
     */
    public Port(WSDLExtractor oWSDLExtractor) {
        this.oWSDLExtractor = oWSDLExtractor;
    }
    
    /** Setter for the namespace this port belongs to.
     */
    public void setNamespace(Namespace oNamespace) {
        this.oNamespace = oNamespace;
    }

    /** Getter for the namespace this port belongs to.
     */
    public Namespace getNamespace() {
        return oNamespace;
    }
    
    /** Getter for port name.
     * 
     * @return The name of the port.
     */
    public String getName() {
        return stName;
    }

    /**
     * Getter for the WSDL type qualified name.
     * Build the type prefix name using the qualified namespace, the qualified constituent and the name.
     * 
     * @return Returns the port prefixed name.
     */
    public String getTypePrefixedName() {
    	return new StringBuffer().append("http://schemas.xmlsoap.org/wsdl/:port:").append(stName).toString();
    }
    
    /** Getter for port definition.
     * 
     * @return Return the string definition.
     */
    public String getDefinition() {
        return stDefinition;
    }

    /** Populating from a W3C DOM node is not supported; does nothing.
     */
    public void populate(Node oNode, Hashtable htNamespaces, Hashtable htPrefixAndNamespaces, String stTargetNamespace, String stDefaultNamespace) {
    }

    /** Populates the port from the given node.
     */
    public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
        // A non-positive handle means there is no node, so the port is left unpopulated and no
        // exception is raised.
        if(0 >= iNode) {
            return;
        }
        // Only one of the two tables needs to be present; the check fails only when both are null.
        if(null == htNamespaces && null == htPrefix) {
            throw new WSDLException("Client.Invalid", "Namespace not initialized ! ");
        }
        
        // Attributes are read before children, so the binding link exists before any address is
        // collected.
        populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
        populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
        // The stored definition is the serialized source node, written only after both passes
        // succeed; a thrown exception leaves it null.
        stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
    }
    
    /** Extract information from node's attributes.
     * @param iNode iNode of the tag for port.
     * @param htNamespaces Hashtable containing the list of all namespaces.
     * @param htPrefix Hashtable containing the prefixes for all namespaces.
     * @throws WSDLException 
     */
    private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
        
        if(iNode <= 0) {
            return;
        }
        
        stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");

        
        String stBindingName = com.valmeren.xml.nom.Node.getAttribute(iNode, BINDING);
        
        // An existing binding in the referenced namespace is reused; otherwise a placeholder is
        // created below.
        Object oTemp = WSDLUtil.getNamespaceConstituentIfExist(stBindingName, 
        													   "http://schemas.xmlsoap.org/wsdl/:binding", 
        													   htNamespaces, 
        													   htPrefix, 
        													   stDefaultNamespace);
        // When the binding is not yet declared, a named placeholder is registered in its namespace
        // and queued on the extractor to be filled in later.
        if(null == oTemp) {
        	Namespace oNamespace = WSDLUtil.getNamespace(stBindingName, htNamespaces, htPrefix, stDefaultNamespace);
        	if(null != oNamespace) {
        		oBindingInterface = (BindingInterface) WSDLUtil.getInstance("http://schemas.xmlsoap.org/wsdl/:binding", oWSDLExtractor);
        		// For a prefixed reference the part after the prefix becomes the name; otherwise
        		// the whole attribute value is used.
        		String stSufix = WSDLUtil.getSufix(stBindingName);
        		if(null != stSufix) {
        			oBindingInterface.setName(stSufix);
        		}
        		else {
        			oBindingInterface.setName(stBindingName);
        		}
        		oNamespace.addEntity(oBindingInterface);
        		// This dereferences the extractor, so a port built with the default constructor
        		// fails here on a forward reference.
        		oWSDLExtractor.addTypeToBeFound(oBindingInterface);
        	}
        	else {
        		// An unresolvable namespace for the binding reference is a client error.
        		throw new WSDLException("Client.Invalid", new StringBuffer().append("Type not found ! ").append(stBindingName).toString());
        	}
        }
        else {
        	oBindingInterface = (BindingInterface)oTemp;
        }
        
        // Whichever binding is used, reused or placeholder, is pointed back at this port,
        // replacing any earlier port it held.
        oBindingInterface.setPort(this);
    }
    
    /** Extract information from node's children.
     * @param iNode iNode of the tag for port.
     * @param htNamespaces Hashtable containing the list of all namespaces.
     * @param htPrefix Hashtable containing the prefixes for all namespaces.
     * @throws WSDLException  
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
            // Only soap:address children are read; every other child element is ignored.
            if("http://schemas.xmlsoap.org/wsdl/soap/:address".equals(stQualifiedTagName)) {
                
                String stLocation = com.valmeren.xml.nom.Node.getAttribute(iNode, "location");
                // Addresses without a location attribute are skipped, and the list is created only
                // for the first one kept, so it is either null or non-empty.
                if(null != stLocation) {
                    if(null == vLocations) {
                        vLocations = new Vector();
                    }
                    vLocations.add(stLocation);
                }
            }
        }
        while((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0 );
    }

    public BindingInterface getBinding() {
        return oBindingInterface;
    }
    
    /**
     * Returns null when no address was found; otherwise the first address in document order.
     */
    public String getFirstLocation() {
    	if(null == vLocations) {
    		return null;
    	}
    	return (String)vLocations.elementAt(0);
    }
}
