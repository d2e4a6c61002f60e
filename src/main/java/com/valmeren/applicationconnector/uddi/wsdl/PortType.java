package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Represents portType definition in WSDL. PortType defines operations and messages that surround it.
 */

public class PortType
        implements PopulatorInterface {

    private String stName = null;
    private Vector vOperations = null;
    private Hashtable htBindings = null;
    private Namespace oNamespace = null;
    private String           stDefinition  = null;
    public static final String INPUT_IS_NULL = "Input is null !";
    /**
     * Used when a portType has no name attribute.
     */
    public static final String PORT_NAME_CANNOT_BE_NULL = "Opretation name cannot be null! ";
    private WSDLExtractor      oWSDLExtractor;
    
    /** Default constructor 
     */
    public PortType() {
        
    }
    
    /** Constructor.
     * 
     * @param oWSDLExtractor The extractor to share with the super entities.
     */
    public PortType(WSDLExtractor oWSDLExtractor) {
        this.oWSDLExtractor = oWSDLExtractor;
    }
    
    /** Setter for the namespace this port type belongs to.
     */
    public void setNamespace(Namespace oNamespace) {
        this.oNamespace = oNamespace;
    }

    /** Getter for the namespace this port type belongs to.
     */
    public Namespace getNamespace() {
        return oNamespace;
    }

    /** Getter for port type name.
     * 
     * @return The name of the port type.
     */
    public String getName() {
        return stName;
    }
    
    /**
     * Getter for the WSDL type qualified name.
     * Build the type prefix name using the qualified namespace, the qualified constituent and the name.
     * 
     * @return Returns the port type prefixed name.
     */
    public String getTypePrefixedName() {
    	return new StringBuffer().append("http://schemas.xmlsoap.org/wsdl/:portType:").append(stName).toString();
    }
    
    /** Getter for port type definition.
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

    /** Populates the port type from the given node.
     */
    public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace) throws WSDLException {
        // Unlike Port and Service, a missing node here is an error rather than a silent no-op.
        if(0 >= iNode) {
            throw new WSDLException("Client.Invalid", PortType.INPUT_IS_NULL);
        }
        if(null == htNamespaces && null == htPrefix) {
            throw new WSDLException("Client.Invalid", "Namespace not initialized ! ");
        }
        
        populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
        populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
        stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
    }
    
    /** Extract information from node's attributes.
     * @param iNode iNode of the tag for portType.
     * @param htNamespaces Hashtable containing the list of all namespaces.
     * @param htPrefix Hashtable containing the prefixes for all namespaces.
     * @throws WSDLException 
     */
    private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace, String stDefaultNamespace)  
                                                                                                                                      throws WSDLException {
        
        if(iNode <= 0) {
            return;
        }
        stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");
        // A portType must carry a name; without one population stops before any operation is read.
        if(null == stName) {
            throw new WSDLException("Client.Invalid", PortType.PORT_NAME_CANNOT_BE_NULL);
        }
        
    }
    
    /** Extract information from node's children.
     * @param iNode iNode of the tag for portType.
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
        Object oPopulatorIntface = null;
        String stQualifiedTagName = null;
        do {
            stQualifiedTagName = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node.getName(iNode), stDefaultNamespace, htPrefix);
            // Only wsdl:operation children are read; each is built through the factory and
            // populated from its own node.
            if("http://schemas.xmlsoap.org/wsdl/:operation".equals(stQualifiedTagName)) {
                oPopulatorIntface = WSDLUtil.getInstance(stQualifiedTagName, oWSDLExtractor);
                if(null != oPopulatorIntface) {
                    ((PopulatorInterface)oPopulatorIntface).populate(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
                    // Operations that end up without a name are dropped, so every stored operation
                    // has a non-null name for getOperation.
                    if(null != ((PopulatorInterface)oPopulatorIntface).getName()) {
                        if(null == vOperations) {
                            vOperations = new Vector();
                        }
                        vOperations.add(oPopulatorIntface);
                    }
                } 
            }
        }
        while((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0 );
    }
    
    /** Setter for name.
     * @param stName The name to be set.
     */ 
    public void setName(String stName) {
        this.stName = stName;
    }
    
    /**
     * True only if at least one registered binding uses the SOAP over HTTP transport; false when
     * no binding was ever added.
     */
    public boolean has_SOAP_HTTP_Binding() {
        if(null != htBindings) {
            Object[] arrBindings = htBindings.values().toArray();
            
            int iCount = arrBindings.length;
            for(int i=0; i<iCount; i++) {
                if("http://schemas.xmlsoap.org/soap/http".equals(((BindingInterface)arrBindings[i]).getTransport())) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    public void addBinding(BindingInterface oBinding) {
        if(null == oBinding) {
            return;
        }
        if(null == htBindings) {
            htBindings = new Hashtable();
        }
        // Bindings are keyed by name, so adding a second binding with the same name replaces the
        // first.
        htBindings.put(oBinding.getName(), oBinding);
    }
    
    /** Used to obtain all operations declared by port type.
     * 
     * @return The enumeration containing all operations in port type.
     */
    public Enumeration getAllOperations() {
        // Returns null, not an empty enumeration, when no operation was stored.
        if(null == vOperations) {
            return null;
        }
        return vOperations.elements();
    }

    /** Used to obtain all bindings for this port type.
     * 
     * @return The collection containing all bindings in port type.
     */
    public Collection getAllBindings() {
        // Returns null, not an empty collection, until a binding has been added.
        if(null == htBindings) {
            return null;
        }
        return htBindings.values();
    }
    
    /** Used to obtain a specific operation based on its name.
     * 
     * @param stName Operation name.
     * @return The Operation instance.
     */
    public Operation getOperation(String stName) {
        // Returns the first operation whose name matches exactly, or null.
        if(null == vOperations || stName == null) {
            return null;
        }
        Object oTemp = null;
        for(Enumeration eOperations = getAllOperations(); eOperations.hasMoreElements(); ) {
            if((null != (oTemp = eOperations.nextElement())) 
                && ((PopulatorInterface)oTemp).getName().equals(stName)) {
                return (Operation)oTemp;
            }
        }
        return null;
    }
    
    /** Used to obtain a specific binding based on its name.
     * 
     * @param stName Binding name.
     * @return The binding instance.
     */
    public BindingInterface getBinding(String stName) {
        if(null != htBindings) {
            Object oTemp = null;
            oTemp = htBindings.get(stName);
            if(null != oTemp) {
                return (BindingInterface)oTemp;
            }
        }
        return null;
    }
}
