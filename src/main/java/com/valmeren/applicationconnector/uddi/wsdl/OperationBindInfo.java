package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 *
 * <pre>
 * This class contains the information of the binds of the WSDL
 * 
 * </pre>
 */
public class OperationBindInfo implements PopulatorInterface {
    /** This constant contains the name of the soap action */
    private static final String SOAP_ACTION = "soapAction";
    /** This constant contains the name of the style */
    private static final String STYLE = "style";
    /** This variable contains the name of the operation */
    private String stName = null;
    /** This variable contains the name of the soap action of the operation */
    private String stSoapAction = null;
    /** This variable contains the name of the style of the operation */
    private String stStyle = null;
    /** This variable contains the definition of the operation */
    private String stDefinition = null;
    /**
     * This variable contains the name of the input message of the operation
     */
    private String stInputName = null;
    /** This variable contains the Binding of the operation */
    private BindingInterface oBinding = null;
    /** This variable contains the input message of the operation */
    private MessageBindInfo oInputMessageBindInfo = null;
    /** This variable contains the output message of the operation */
    private MessageBindInfo oOutputMessageBindInfo = null;
    /** This variable contains the falt message of the operation */
    private MessageBindInfo oFaultMessageBindInfo = null;
    /** This variable contains the name space of the operation */
    private Namespace oNamespace = null;

    /**
     * The extractor is passed on to the factory that creates MessageBindInfo objects for the
     * input, output and fault elements.
     */
    private WSDLExtractor oWSDLExtractor;

    /**
     * <p>
     * This is the constructor function
     * </p>
     */
    public OperationBindInfo() {
    }

    /**
     *
     * <p>
     * This is the constructor function
     * </p>
     *
     * @param oWSDLExtractor
     */
    public OperationBindInfo(WSDLExtractor oWSDLExtractor) {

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
        // The key uses the SOAP binding namespace, so it never collides with the portType
        // operation key of the same name.
        return "http://schemas.xmlsoap.org/wsdl/soap/:operation:"
                + stName;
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
        // A missing node is skipped quietly and leaves every field null.
        if (0 >= iNode)
            return;
        if (null == htNamespaces && null == htPrefix)
            throw new WSDLException("Client.Invalid",
                    NAMESPACE_NOT_INITIALIZED);

        // Retrieves attributes values for the operation node
        populateFromAttributes(iNode, htNamespaces, htPrefix,
                stTargetNamespace, stDefaultNamespace);
        populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace,
                stDefaultNamespace);

        stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
    }

    /**
     *
     * <p>
     * This method will retrieves the operation name for the specified node.
     * </p>
     *
     * @param iNode The operation element.
     */
    private void populateFromAttributes(int iNode, Hashtable htNamespaces,
            Hashtable htPrefix, String stTargetNamespace,
            String stDefaultNamespace) throws WSDLException {
        if (iNode <= 0)
            return;
        stName = com.valmeren.xml.nom.Node.getAttribute(iNode, NAME);
    }

    /**
     *
     * <p>
     * This function will retrieves the soap action, style and message bind
     * information from the children of the operation.
     *
     * @param iNode
     *            The operation element.
     */
    private void populateFromChildren(int iNode, Hashtable htNamespaces,
            Hashtable htPrefix, String stTargetNamespace,
            String stDefaultNamespace) throws WSDLException {
        if (0 >= iNode)
            return;
        iNode = com.valmeren.xml.nom.Node.getFirstChild(iNode);
        if (iNode <= 0)
            return;
        Object oTemp = null;
        String stQualifiedTagName = null;

        do {
            stQualifiedTagName = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node
                    .getName(iNode), stDefaultNamespace, htPrefix);

            // The soapAction and style come from the soap:operation child, and stay null when that
            // child is absent.
            if ("http://schemas.xmlsoap.org/wsdl/soap/:operation"
                    .equals(stQualifiedTagName)) {
                stSoapAction = com.valmeren.xml.nom.Node.getAttribute(iNode, SOAP_ACTION);
                stStyle = com.valmeren.xml.nom.Node.getAttribute(iNode, STYLE);
            }
            else if ("http://schemas.xmlsoap.org/wsdl/:input"
                    .equals(stQualifiedTagName)) {
                // The input name is kept to match this binding to the right overloaded portType
                // operation.
                stInputName = com.valmeren.xml.nom.Node.getAttribute(iNode, NAME);

                oInputMessageBindInfo = getMessageBindInfoObj(iNode,
                        htNamespaces, htPrefix, stTargetNamespace,
                        stDefaultNamespace);
            }
            else if ("http://schemas.xmlsoap.org/wsdl/:output"
                    .equals(stQualifiedTagName)) {
                oOutputMessageBindInfo = getMessageBindInfoObj(iNode,
                        htNamespaces, htPrefix, stTargetNamespace,
                        stDefaultNamespace);
            }
            else if ("http://schemas.xmlsoap.org/wsdl/:fault"
                    .equals(stQualifiedTagName)) {
                oFaultMessageBindInfo = getMessageBindInfoObj(iNode,
                        htNamespaces, htPrefix, stTargetNamespace,
                        stDefaultNamespace);
            }
        } while ((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0);
    }

    /**
     *
     * <p>
     * This function will returs the messages of operation.
     *
     * @param iNode : Node with attributes.
     * @return oTemp the message bind info of the operation
     */
    private MessageBindInfo getMessageBindInfoObj(int iNode,
            Hashtable htNamespaces, Hashtable htPrefix,
            String stTargetNamespace, String stDefaultNamespace)
            throws WSDLException {
        // The instance comes from a factory keyed by "bindingMessage", and it may be null, in
        // which case this message has no bind info.
        Object oTemp = WSDLUtil.getInstance("bindingMessage",
                oWSDLExtractor);

        if (null != oTemp) {
            ((MessageBindInfo)oTemp).populate(iNode, htNamespaces, htPrefix,
                    stTargetNamespace, stDefaultNamespace);
            // The populated object is always returned, even when populate found no soap:body and
            // kept its defaults.
            return (MessageBindInfo)oTemp;
        }
        return null;
    }

    /**
     *
     * <p>
     * This function will returns the style of the operation.
     *
     * @return stStyle of the operation.
     */
    public String getStyle() {
        return stStyle;
    }

    /**
     *
     * <p>
     * This function will set the style of the operation
     *
     * @param stStyle : sets the style of the operation
     */
    void setStyle(String stStyle) {
        this.stStyle = stStyle;
    }

    /**
     *
     * <p>
     * This function will sets the binding information.
     *
     * @param oBinding: sets the binding information.
     */

    public void setBinding(BindingInterface oBinding) {
        this.oBinding = oBinding;
    }

    /**
     *
     * <p>
     * This function will returns the soap action.
     *
     * @return stSoapAction the soap action value for the operation.
     */
    public String getActionURI() {
        return stSoapAction;
    }

    /**
     *
     * <p>
     * This function will returns the input Bind information.
     *
     * @return oInputMessageBindInfo the input of the operation
     */
    public MessageBindInfo getInputBindInfo() {
        return oInputMessageBindInfo;
    }

    /**
     *
     * <p>
     * This function will returns the output Bind information.
     *
     * @return oOutputMessageBindInfo the output of the operation
     */
    public MessageBindInfo getOutputBindInfo() {
        return oOutputMessageBindInfo;
    }

    /**
     *
     * <p>
     * This function will returns the fault Bind information.
     *
     * @return oFaultMessageBindInfo the fault of the operation
     */
    public MessageBindInfo getFaultBindInfo() {
        return oFaultMessageBindInfo;
    }

    /**
     *
     * <p>
     * This function will returns the name of the input bind info.
     *
     * @return stInputName
     */
    public String getInputName() {
        return stInputName;
    }
}
