package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Base interface for all JAVA representations of the WSDL elements; e.g:services, bindings and portTypes.
 */
public interface PopulatorInterface {

    /**
     * Error messages
     */
    final String NAMESPACE_NOT_INITIALIZED = "Namespace not initialized ! ";
    /**
     * The messages and the attribute name are shared by every implementing class, which refers to
     * them without any qualifier.
     */
    final String TYPE_NOT_FOUND = "Type not found ! ";
    /**
     * <code>NAME</code> the name of the node
     */
    final String NAME = "name";

    /**
     * Populates a JAVA representation of WSDL element based on the DOM structure represented by a specified
     * org.w3c.Node
     */
    public void populate(Node oNode, Hashtable htNamespaces, Hashtable htPrefixAndNamespaces, String stTargetNamespace,
            String stDefaultNamespace) throws WSDLException;

    /**
     * Populates a JAVA representation of WSDL element based on the structure represented by a specified node
     * reference
     */
    public void populate(int nParentRef, Hashtable htNamespaces, Hashtable htPrefixAndNamespaces,
            String stTargetNamespace, String stDefaultNamespace) throws WSDLException;

    /**
     * Returns the type prefixed name of the wsdl element
     */
    public String getTypePrefixedName();

    /**
     * Return the string representing this element as part of WSDL definitions chain.
     */
    public String getDefinition();

    /**
     * Returns the name of corresponding WSDL element
     */
    public String getName();

    /**
     * Return the namespace of this element
     */
    public Namespace getNamespace();

    /**
     * Sets the namespace for this object
     */
    public void setNamespace(Namespace oNamespace);

}
