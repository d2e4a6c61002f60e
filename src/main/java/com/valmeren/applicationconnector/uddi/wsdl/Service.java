package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Contains the definition of a service within WSDL.
 */

public class Service
        implements PopulatorInterface {

	/**
	 * Keyed by port type name; filled only by fillPortTypesFromPorts.
	 */
	private Hashtable    htPortTypes = null;
    /**
     * Keyed by port name; despite its name this is a table, and duplicate port names are rejected.
     */
    private Hashtable vPorts = null;
    private Namespace oNamespace = null;
    private String stName = null;
    private String           stDefinition  = null;
    private boolean          bPortTypeFilled = false;
    private WSDLExtractor      oWSDLExtractor;

    /** Default constructor.
     * 
     */
    public Service() {
        
    }
    
    /** Constructor.
     * 
     * @param oWSDLExtractor The extractor to share with the super entities.
     */
    public Service(WSDLExtractor oWSDLExtractor) {
        this.oWSDLExtractor = oWSDLExtractor;
    }
    
    /** Retrieves service name.
	 * 
	 * @return Service name.
	 */
	public String getName() {
	    return stName;
	}
	
	/** Setter for the namespace this service belongs to.
     */
    public void setNamespace(Namespace oNamespace) {
        this.oNamespace = oNamespace;
    }

    /** Getter for the namespace this service belongs to.
     */
    public Namespace getNamespace() {
        return oNamespace;
    }
	
	/**
     * Getter for the WSDL type qualified name.
     * Build the type prefix name using the qualified namespace, the qualified constituent and the name.
     * 
     * @return Returns the service prefixed name.
     */
    public String getTypePrefixedName() {
    	return new StringBuffer().append("http://schemas.xmlsoap.org/wsdl/:service:").append(stName).toString();
    }
    
    /** Getter for service definition.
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

    /** Populates the service from the given node.
     */
    public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
        // A non-positive handle leaves the service empty without an error.
        if(0 >= iNode) {
            return;
        }
        if(null == htNamespaces && null == htPrefix) {
            throw new WSDLException("Client.Invalid", "Namespace not initialized ! ");
        }
        populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
        populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
        stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
    }
    
    /** Extract information from node's attributes.
     * @param iNode iNode of the tag for service.
     * @param htNamespaces Hashtable containing the list of all namespaces.
     * @param htPrefix Hashtable containing the prefixes for all namespaces.
     * @throws WSDLException 
     */
    private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
        
        if(iNode <= 0) {
            return;
        }
        stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");
    }

    /** Extract information from node's children.
     * @param iNode iNode of the tag for service.
     * @param htNamespaces Hashtable containing the list of all namespaces.
     * @param htPrefix Hashtable containing the prefixes for all namespaces.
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
            if("http://schemas.xmlsoap.org/wsdl/:port".equals(stQualifiedTagName)) {
                
                oTemp = WSDLUtil.getInstance("http://schemas.xmlsoap.org/wsdl/:port", oWSDLExtractor);
                if(null != oTemp){
                	Port oPort = (Port)oTemp;
                	// The port is populated before the duplicate check, since its name is known
                	// only afterwards.
                	oPort.populate(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
                	if(null == vPorts) {
                		vPorts = new Hashtable();
                	}
                	// A port name that repeats within one service makes the whole service invalid.
                	if(vPorts.containsKey(oPort.getName())) {
                		throw new WSDLException("Client.Invalid", "Invalid Ports, Port names are duplicated");
                	}
                	vPorts.put(oPort.getName(), oTemp);
                }
            }
        }
        while((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0 );
    }
    
    void fillPortTypesFromPorts() {
    	// Runs at most once per service, and only when ports exist; later calls do nothing even if
    	// ports changed.
    	if(!bPortTypeFilled && null != vPorts) {
	    	Iterator keyIterator = vPorts.keySet().iterator();
	    	String stPortName = null;
	    	Object oTemp = null;
	    	htPortTypes = new Hashtable();
	    	while (keyIterator.hasNext()) {
	    		stPortName = (String)keyIterator.next();
	    		oTemp = vPorts.get(stPortName);
	    		// Ports without a binding, or bindings without a port type, are skipped.
	    		oTemp = ((Port)oTemp).getBinding();
	    		if(null != oTemp) {
	    			oTemp = ((BindingInterface)oTemp).getPortType();
	    		}
	    		if(null != oTemp) {
	    			// Port types are keyed by name, so several ports sharing a port type give one
	    			// entry.
	    			htPortTypes.put(((PortType)oTemp).getName(), oTemp);
	    		}
	    	}
    	}
    }
    
    /**
     * Returns the ports of the service; the collection is empty if no port was parsed.
     */
    public Collection getAllPorts() {
    	return null == vPorts ? new Hashtable().values() : vPorts.values();
    }
    
    /** Used to obtain all port types showing up in service.
     * 
     * @return The collection containing all port types showing up in service.
     */
    public Collection getAllportTypes() {
        if(null == htPortTypes) {
            return null;
        }
        return htPortTypes.values();
    }

    /** Used to obtain an individual port type.
     * 
     * @param stName The name of the type.
     * @return The port type requested.
     */
    public PortType getPortType(String stName) {
        if(null != htPortTypes) {
            Object oTemp = null;
            oTemp = htPortTypes.get(stName);
            if(null != oTemp) {
                return (PortType)oTemp;
            }
        }
        return null;
    }

}
