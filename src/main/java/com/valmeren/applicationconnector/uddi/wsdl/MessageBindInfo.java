package com.valmeren.applicationconnector.uddi.wsdl;

import com.valmeren.applicationconnector.uddi.wsdl.types.Namespace;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 *
 * <pre>
 * This class contains bindings information of the WSDL.
 * </pre>
 */
public class MessageBindInfo implements PopulatorInterface {

    /** This variable contains the body tag value */
    private static final String BODY = "body";
    /** This variable contains the use tag value */
    private static final String USE = "use";
    /** This variable contains the encodingStyle tag value */
    private static final String ENCODING_STYLE = "encodingStyle";
    /** This variable contains the namespace tag value */
    private static final String NAMESPACE = "namespace";
    /** This variable contains the parts tag value */
    private static final String PARTS = "parts";
    /** This variable contains the name of the message */
    private String stName = BODY;
    /** This variable contains the use of the message */
    private String stUse = "literal";
    /** This variable contains the encoding style of the message */
    private String stEncodingStyle = null;
    /** This variable contains the namespace of the message */
    private String stNamespace = null;
    /** This variable contains the parts of the message */
    private String stParts = null;
    /** This variable contains the definition of the message */
    private String stDefinition = null;
    /** This variable contains the operations namespace information */
    private Namespace oNamespace = null;

    /**
     * The extractor is only set by the one-argument constructor, and this class never reads it.
     */
    private WSDLExtractor oWSDLExtractor;

    /**
     * <p>
     * This is the constructor function.
     * </p>
     */
    public MessageBindInfo() {
    }

    /**
     *
     * <p>
     * This is the constructor function.
     * </p>
     *
     * @param oWSDLExtractor
     */

    public MessageBindInfo(WSDLExtractor oWSDLExtractor) {
        this.oWSDLExtractor = oWSDLExtractor;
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
     * com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface#getTypePrefixedName
     * ()
     */
    public String getTypePrefixedName() {
        return "http://schemas.xmlsoap.org/wsdl/:message:" + stName;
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
        // A non-positive handle means no node, so the defaults remain: name "body" and use
        // "literal".
        if (0 >= iNode)
            return;
        // The call fails only when both maps are null; one of them alone is enough.
        if (null == htNamespaces && null == htPrefix)
            throw new WSDLException("Client.Invalid",
                    NAMESPACE_NOT_INITIALIZED);

        populateFromAttributes(iNode, htNamespaces, htPrefix,
                stTargetNamespace, stDefaultNamespace);
        populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace,
                stDefaultNamespace);

        // The raw XML of the element is kept as its definition after parsing.
        stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
    }

    /**
     *
     * <p>
     * This function will retrieves the binding information from the given
     * attributes.
     *
     * @param iNode : node of the message binding
     */
    private void populateFromAttributes(int iNode, Hashtable htNamespaces,
            Hashtable htPrefix, String stTargetNamespace,
            String stDefaultNamespace) throws WSDLException {
        if (iNode <= 0)
            return;
        // This replaces the default "body" name, and it becomes null when the attribute is
        // missing.
        stName = com.valmeren.xml.nom.Node.getAttribute(iNode, NAME);
    }

    /**
     *
     * <p>
     * This function will retrieves the binding information from the children
     * of the message bind information.
     *
     * @param iNode
     *            Node with children of message bind information nodes
     * @param htNamespaces
     *            Hashtable with namespaces
     * @param htPrefix
     *            Hashtable with prefixes
     * @param stTargetNamespace
     *            targetnamespace
     * @param stDefaultNamespace
     *            default namespace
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

            // Tags are compared by resolved namespace plus local name, so any prefix bound to the
            // SOAP binding namespace matches.
            stQualifiedTagName = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node
                    .getName(iNode), stDefaultNamespace, htPrefix);

            if ("http://schemas.xmlsoap.org/wsdl/soap/:body"
                    .equals(stQualifiedTagName)) {

                // Every soap:body attribute is read together. A missing use attribute sets stUse
                // to null in place of the "literal" default, and a later soap:body overwrites an
                // earlier one.
                stUse = com.valmeren.xml.nom.Node.getAttribute(iNode, USE);
                stNamespace = com.valmeren.xml.nom.Node.getAttribute(iNode, NAMESPACE);
                stParts = com.valmeren.xml.nom.Node.getAttribute(iNode, PARTS);
                stEncodingStyle = com.valmeren.xml.nom.Node.getAttribute(iNode, ENCODING_STYLE);

            }
        } while ((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0);

    }

    /**
     * <p>
     * This method will returns the use of the message.
     * </p>
     *
     * @return stUse the use of the given message
     *
     */
    public String getUse() {
        return stUse;

    }

    /**
     *
     * <p>
     * This function will returns the namespace of the message.
     * </p>
     *
     * @return stNamespace the namespace of the given message
     *
     */
    public String getMessageNamespace() {
        return stNamespace;
    }

    /**
     *
     * <p>
     * This function will returns the encoding style of the message.
     * </p>
     *
     * @return stEncodingStyle the encoding of the given message
     *
     */
    public String getEncodingStyle() {
        return stEncodingStyle;
    }

}
