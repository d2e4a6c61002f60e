package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;
import com.valmeren.applicationconnector.uddi.wsdl.types.XMLMessageType;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 *
 * <pre>
 * This class contains the operation information of wsdl.
 * </pre>
 */
public class Operation implements PopulatorInterface {
    /** This variable contains the name of the operation */
    private String stName = null;
    /** This variable contains the input of the operation */
    private XMLMessageType oInput = null;
    /** This variable contains the output of the operation */
    private XMLMessageType oOutput = null;
    /** This variable contains the fault of the operation */
    private XMLMessageType oFault = null;
    /** This variable contains the operations namespace information */
    private Namespace oNamespace = null;
    /** This variable contains the definition of the wsdl operation tag */
    private String stDefinition = null;
    /** Contains the input name of the operation */
    private String stInputName = null;
    /** <code>OPERATION_NAME_CANNOT_BE_NULL</code> message used when the operation name is null */
    private static final String OPERATION_NAME_CANNOT_BE_NULL = "Operation name cannot be null ! ";
    /** <code>INPUT_IS_NULL</code> message used when the operation node is missing */
    private static final String INPUT_IS_NULL = "Input is null !";
    /**
     * This is only set by the one-argument constructor. Without it, creating a new message type
     * fails.
     */
    private WSDLExtractor oWSDLExtractor;

    /**
     * <p>
     * This is the constructer function
     * </p>
     */

    public Operation() {

    }

    /**
     *
     * <p>
     * This is the constructer function
     *
     * @param oWSDLExtractor
     */
    public Operation(WSDLExtractor oWSDLExtractor) {
        this.oWSDLExtractor = oWSDLExtractor;

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#setNamespace
     * (com.valmeren.applicationconnector.uddi.wsdl.types.Namespace)
     */
    public void setNamespace(Namespace oNamespace) {
        this.oNamespace = oNamespace;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#getNamespace
     * ()
     */
    public Namespace getNamespace() {
        return oNamespace;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#getName()
     */
    public String getName() {
        return stName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#getTypePrefixedName
     * ()
     */
    public String getTypePrefixedName() {
        return "http://schemas.xmlsoap.org/wsdl/:operation:" + stName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#getDefinition
     * ()
     */
    public String getDefinition() {
        return stDefinition;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#populate(org
     * .w3c.dom.Node, java.util.Hashtable, java.util.Hashtable, java.lang.String,
     * java.lang.String)
     */
    public void populate(Node oNode, Hashtable htNamespaces,
            Hashtable htPrefixAndNamespaces, String stTargetNamespace,
            String stDefaultNamespace) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#populate(int,
     * java.util.Hashtable, java.util.Hashtable, java.lang.String,
     * java.lang.String)
     */
    public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix,
            String stTargetNamespace, String stDefaultNamespace)
            throws WSDLException {
        // Unlike the binding classes, an operation with no node is an error and not silently
        // skipped.
        if (0 >= iNode)
            throw new WSDLException("Client.Invalid", INPUT_IS_NULL);
        // The call fails only when both the namespace map and the prefix map are null.
        if (null == htNamespaces && null == htPrefix)
            throw new WSDLException("Client.Invalid",
                    NAMESPACE_NOT_INITIALIZED);

        // Retrieves atributes from operation node
        populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace);
        // retrieves input, output and fault messages from child elements
        populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace,
                stDefaultNamespace);

        // The serialized operation element is kept as the definition.
        stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
    }

    /**
     *
     * <p>
     * This function will retrieves the operation name.
     *
     * @param iNode: name attributes of the operation
     */
    private void populateFromAttributes(int iNode, Hashtable htNamespaces,
            Hashtable htPrefix, String stTargetNamespace) {
        if (iNode <= 0)
            return;
        stName = com.valmeren.xml.nom.Node.getAttribute(iNode, NAME);
    }

    /**
     *
     * <p>
     * This function will retrieves the operation child information from the
     * children of the operation.
     *
     * @param iNode
     *            : Node information of operation with input and message request
     *            /response
     */
    private void populateFromChildren(int iNode, Hashtable htNamespaces,
            Hashtable htPrefix, String stTargetNamespace,
            String stDefaultNamespace) throws WSDLException {
        if (0 >= iNode)
            return;
        iNode = com.valmeren.xml.nom.Node.getFirstChild(iNode);
        if (iNode <= 0)
            return;

        String stQualifiedTagName = null;
        do {

            stQualifiedTagName = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node
                    .getName(iNode), stDefaultNamespace, htPrefix);

            // Only input, output and fault children are read. A later element of the same kind
            // replaces an earlier one.
            if ("http://schemas.xmlsoap.org/wsdl/:input"
                    .equals(stQualifiedTagName)) {

                // The input name is kept so that overloaded operations can be told apart when
                // matched against binding operations.
                stInputName = com.valmeren.xml.nom.Node.getAttribute(iNode, NAME);

                oInput = getMessageFromNamespace(iNode, htNamespaces, htPrefix,
                        stTargetNamespace, stDefaultNamespace);

            }

            else if ("http://schemas.xmlsoap.org/wsdl/:output"
                    .equals(stQualifiedTagName)) {
                oOutput = getMessageFromNamespace(iNode, htNamespaces, htPrefix,
                        stTargetNamespace, stDefaultNamespace);

            }

            else if ("http://schemas.xmlsoap.org/wsdl/:fault"
                    .equals(stQualifiedTagName)) {

                oFault = getMessageFromNamespace(iNode, htNamespaces, htPrefix,
                        stTargetNamespace, stDefaultNamespace);

            }

        } while ((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0);

    }

    /**
     *
     * <p>
     * This function will retrieves the message type referenced by the input,
     * output and fault elements in the operation.
     *
     * @param iNode
     *            Node of the input, output or fault element
     * @param htNamespaces
     *            Hashtable with namespaces
     * @param htPrefix
     *            Hashtable with prefixes
     * @param stTargetNamespace
     *            targetnamespace
     * @param stDefaultNamespace
     *            default namespace
     */
    private XMLMessageType getMessageFromNamespace(int iNode,
            Hashtable htNamespaces, Hashtable htPrefix,
            String stTargetNamespace, String stDefaultNamespace) {
        Object oTemp = null;

        String stSufix = null;
        Object oNamespace = null;

        String stMessageName = WSDLUtil.getWSDLAttributeValue(
                "message", iNode, htNamespaces,
                htPrefix, stDefaultNamespace);

        // An input, output or fault element without a message attribute leaves that message type
        // null.
        if (null == stMessageName)
            return null;
        // If the XMLMessageType was already added we return a reference to it.
        // Otherwise, we create a new XMLMessageType instance and add it to the
        // target namespace
        oTemp = WSDLUtil.getNamespaceConstituentIfExist(stMessageName,
                "http://schemas.xmlsoap.org/wsdl/:message", htNamespaces,
                htPrefix, stDefaultNamespace);
        // An existing message type is reused so that every reference points to one shared
        // instance.
        if (null != oTemp)
            return (XMLMessageType)oTemp;
        // The suffix is the local part of a prefixed QName, so "tns:Req" becomes "Req". Unprefixed
        // names are used as they are.
        stSufix = WSDLUtil.getSufix(stMessageName);
        // A new message type is always placed in the target namespace, even when the QName prefix
        // points to another namespace. htNamespaces must be non-null and must hold that namespace
        // here.
        oNamespace = htNamespaces.get(stTargetNamespace);
        XMLMessageType oXMLMessageType = new XMLMessageType();
        if (null != stSufix)
            oXMLMessageType.setName(stSufix);
        else
            oXMLMessageType.setName(stMessageName);

        ((Namespace)oNamespace).addEntity(oXMLMessageType);
        oXMLMessageType.setNamespace((Namespace)oNamespace);
        // A new message type is only a placeholder, so it is registered with the extractor to be
        // resolved later.
        oWSDLExtractor.addTypeToBeFound(oXMLMessageType);
        return oXMLMessageType;
    }

    /**
     * <p>
     * This method sets the operation name /p
     *
     * @param stName
     *            : Operation name
     *
     */
    public void setName(String stName) throws WSDLException {
        // A null name is refused, but the populate path sets the name directly and can leave it
        // null.
        if (null == stName)
            throw new WSDLException(OPERATION_NAME_CANNOT_BE_NULL);
        this.stName = stName;
    }

    /**
     *
     * <p>
     * This function will set the input xml message type.
     *
     * @param oInput
     *            The xml message type
     *
     */
    void setInputMessageType(XMLMessageType oInput) {
        this.oInput = oInput;
    }

    /**
     *
     * <p>
     * This function will returns the input xml message type.
     *
     * @return oInput The xml message type which can be requested.
     *
     */
    public XMLMessageType getInputMessageType() {
        return oInput;
    }

    /**
     *
     * <p>
     * This function will set the xml message type of output.
     *
     * @param oOutput
     *            The xml message type
     *
     */
    void setOutputMessageType(XMLMessageType oOutput) {
        this.oOutput = oOutput;
    }

    /**
     *
     * <p>
     * This function will returns the output xml message type.
     *
     * @return oOutput The xml message type which response will receive.
     *
     */
    public XMLMessageType getOutputMessageType() {
        return oOutput;
    }

    /**
     *
     * <p>
     * This function will set the fault xml message type.
     *
     * @param oFault
     *            The xml message type
     *
     */
    void setFaultMessageType(XMLMessageType oFault) {
        this.oFault = oFault;
    }

    /**
     *
     * <p>
     * This function will returns the fault xml message type.
     *
     * @return oFault The xml message type which will be send when fault occured in
     *         the invocation.
     *
     */
    public XMLMessageType getFaultMessageType() {
        return oFault;
    }

    /**
     *
     * <p>
     * This function will returns the input name
     *
     * @return stInputName The input name
     *
     */
    public String getInputName() {
        return stInputName;
    }

}
