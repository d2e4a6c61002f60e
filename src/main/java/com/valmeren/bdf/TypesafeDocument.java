package com.valmeren.bdf;

import java.util.Enumeration;

/**
 * A TypesafeDocument is an XML {@link org.w3c.dom.Document DOM2 Document} 
 * that can contain its own {@link org.w3c.dom.Element Element} implementations.
 * These Elements need to be registered when the class is loaded using the static
 * method provided. TypesafeDocuments can hold dynamic references called 
 * {@link com.valmeren.bdf.Link Links} to other XML nodes in the same or another
 * XML document.
 */
public class TypesafeDocument
    extends org.apache.xerces.dom.DocumentImpl
{ 
    /**
     * Static and shared by all documents, as namespace URI to (name to class). Being a Hashtable,
     * a null namespace or name throws NullPointerException.
     */
    private static java.util.Dictionary registeredNamespaces = new java.util.Hashtable();
    /**
     * A lookup creates an empty table for an unknown namespace. Even a failed getRegisteredClass
     * therefore adds the namespace to getRegisteredNamespaces.
     */
    private static java.util.Dictionary getNamespaceTable(String namespaceUri)
    {
        java.util.Dictionary namespaceTable = (java.util.Dictionary)registeredNamespaces.get(namespaceUri);
        if(namespaceTable == null)
        {
            namespaceTable = new java.util.Hashtable();
            registeredNamespaces.put(namespaceUri, namespaceTable);
        }
        return namespaceTable;
    }
    /**
     * Retrieve all namespaces that have typesafe classes registered.
     * @return An enumeration of types of strings
     */
    public static java.util.Enumeration getRegisteredNamespaces()
    {
        return registeredNamespaces.keys();                
    }
    /**
     * Register a certain java-class to be used to represent elements of
     * a certain XML local name within a namespace. When the name
     * is found in the lookup-table, an attempt is made to execute the constructor
     * of Class(TypesafeDocument typeSafeDocument, String namespaceUri, String name).
     * The registration of the application must take place before the document
     * is loaded, built, created, anything. The case for classes is important.
     * @param namespaceUri The namespace of the XML local name
     * @param localName The XML local name
     * @param implementor The class that represents the implementation of this local name
     * @return The class that represented the local name previously, or null if none existed
     */
    public static Class putRegisteredClass(String namespaceUri, String localName, Class implementor)
    {
        java.util.Dictionary namespaceTable = getNamespaceTable(namespaceUri);
        // Returns the class registered before, or null.
        return (Class)namespaceTable.put(localName, implementor);
    }
    /**
     * Retrieve the class that represents a certain local name (element)
     * within a namespace.
     * @param namespaceUri The namespace of the XML local name
     * @param localName The XML local name
     * @return The class that represents the implementation
     */
    public static Class getRegisteredClass(String namespaceUri, String localName)
    {
        java.util.Dictionary namespaceTable = getNamespaceTable(namespaceUri);
        return (Class)namespaceTable.get(localName);
    }
    /**
     * Removes the class that represents a certain local name (element)
     * within a namespace.
     * @param namespaceUri The namespace of the XML local name
     * @param localName The XML local name
     * @return The class that used to represent the implementation
     */
    public static Class removeRegisteredClass(String namespaceUri, String localName)
    {
        java.util.Dictionary namespaceTable = getNamespaceTable(namespaceUri);
        return (Class)namespaceTable.remove(localName);
    }
    
    /**
     * Links for this document only, keyed by identifier.
     */
    private java.util.Dictionary links = new java.util.Hashtable();
    /**
     * Creates a new typesafe document that is not attached to a parser
     * and contains no content.<br>
     * An arbitrary identifier is automatically generated for the document.
     * If <code>setName()</code> is not called to specify a new name, the name
     * shall have the format: <code>TSD-n</code>, where the n represents the 
     * number of TSD (Typesafe Document) objects that where created before.
     */
    public TypesafeDocument()
    {
        // The first document is named TSD-0, the next TSD-1, and so on across all instances.
        setName("TSD-"+(instanceCount++));
    }
    private static int instanceCount = 0;
    private String name;

    /**
     * Sets a name for the typesafe document. The name is a non-unique
     * identifier which may be used to indicate to a user the origin of
     * a typesafe document. It has no functional use.
     * @param name The name of this document
     */
    public void setName(String name)
    {
        this.name = name;
    }
    /**
     * Retrieves the name that is assigned to the document, or null.
     * <br><b>EXTREMELY IMPORTANT:</b> do not base any functional decision
     * on the name of a document. It is an notifying the user who originated
     * the document.
     * @return The name of the document
     */
    public String getName()
    {
        return name;
    }
    /**
     * Is equal to {@link #getName()} and can be used to identify 
     * a particular document in debug output.
     * @return The name of the document
     */
    public String toString()
    {
        return name;
    }
    /**
     * Load a byte array of XML contents into this TypesafeDocument and 
     * create the object model as requested.
     * @param xml The bytes that represent the XML document
     * @throws org.xml.sax.SAXException The SAX parser failed parsing the sequence of characters
     * @throws java.io.IOException Failed reading XML input
     */
    public void load(byte [] xml)
        throws org.xml.sax.SAXException, java.io.IOException
    {
        load(new org.xml.sax.InputSource(new java.io.ByteArrayInputStream(xml)));
    }
    /**
     * Load an XML document by {@link org.xml.sax.InputSource InputSource} into
     * this TypesafeDocument and create the object model as requested. 
     * The correct implementors from the registry are used for each XML node loaded. Furthermore,
     * the order of the XML document is preserved.
     * @param xml The XML inputsource to use
     * @throws org.xml.sax.SAXException The SAX parser failed parsing the sequence of characters
     * @throws java.io.IOException Failed reading XML input
     */
    public void load(org.xml.sax.InputSource xml)
        throws org.xml.sax.SAXException, java.io.IOException
    {
        XMLContentHandler handler = new XMLContentHandler();
        org.apache.xerces.parsers.SAXParser parser = new org.apache.xerces.parsers.SAXParser();
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External entities and external DTDs are never fetched while parsing.
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setContentHandler(handler);
        parser.parse(xml);
    }
    /**
     * Use this method to obtain a reference to a certain link. A link's identifying
     * String can only be used once per document: asking for the same identifier
     * again returns the same link.
     * @see #createLink()
     * @param identifying The identifying string of the link.
     * @param createIfNotExists Specifies if a new link must be created if not found
     * @return The link with the specified identifier, or null if not found and not created
     */
    public Link getLink(String identifying, boolean createIfNotExists)
    {
        // The same identifier always returns the same Link within this document.
        Link link = (Link)links.get(identifying);
        if(link==null && createIfNotExists)
        {
            link = new Link(identifying);
            links.put(identifying, link);
        }
        return link;
    }
    /**
     * Creates a link with an auto-generated identifier. The identifying String
     * representing the link will be equal to a String representation of a 
     * number that is not yet used as identifier.<br>
     * Use this link for internal runtime operations only, such as relinking or
     * adding dynamic links and finding sets etc.
     * @see #getLink(String, boolean)
     * @return The link with an autogenerated identifier
     */
    public Link createLink()
    {
        // Starts at the link count and moves up past identifiers already taken. With links "0",
        // "1" and "5", size 3 gives "3"; if "3" existed, "4" would be tried next.
        int generator = links.size();
        while(links.get(""+generator) != null) generator++;
        
        return getLink(""+generator, true);
    }
    /**
     * Retrieve all links in the TypesafeDocument, that is all links that were
     * created through {@link #getLink(String, boolean) getLink} or {@link #createLink()}.
     * @return All links in the tree.
     */
    public Enumeration getLinks()
    {
        return links.elements();
    }
    /**
     * Creates an element that is typesafe to the best of its knowledge.
     * This means: if a derived class was registered for the name
     * (That is, if putRegisteredClass(namespaceUri, raw, typesafeElementDerivedClass)
     * has been called) and this class can be instantiated, an instance of the derived
     * class will be returned. If not, a general purpose TypesafeElement is 
     * constructed.
     * @see TypesafeElement
     * @param namespaceUri The URI of the namespace
     * @param raw The qualified name of the XML element
     */
    public org.w3c.dom.Element createElementNS(String namespaceUri, String raw)
    {
        // With no local name, only the qualified name is looked up. A class registered under the
        // bare local name is not found for a prefixed name.
        return createTypesafeElement(namespaceUri, null, raw, null);
    }
    /**
     * Creates an element that is typesafe to the best of its knowledge.
     * This means: if a derived class was registered for the local name or
     * the qualified name (That is, if putRegisteredClass(namespaceUri, localName, typesafeElementDerivedClass)
     * has been called) and this class can be instantiated, an instance of the derived
     * class will be returned. If not, a general purpose TypesafeElement is 
     * constructed.
     * @see TypesafeElement
     * @param namespaceUri The URI of the namespace
     * @param localName The local name of the XML element, or null
     * @param name The qualified name of the XML element
     * @param attrs The attributes (see SAX) for the element, or null if not required
     */
    public TypesafeElement createTypesafeElement(String namespaceUri, String localName, String name, org.xml.sax.Attributes attrs)
    {
        Class clazz = null;
        // The local name is tried first, then the qualified name.
        if(localName != null) clazz = getRegisteredClass(namespaceUri, localName);
        
        if(clazz == null) clazz = getRegisteredClass(namespaceUri, name);
        if(clazz != null)
        {
            try
            {
                // Class objects are resolved once and cached. The constructor must take
                // (TypesafeDocument, String, String).
                Class [] argumentTypes = {
                    typesafeDocumentClass == null ? typesafeDocumentClass = classForName("com.valmeren.bdf.TypesafeDocument") : typesafeDocumentClass, 
                        stringClass == null ? stringClass = classForName("java.lang.String") : stringClass, 
                        stringClass == null ? stringClass = classForName("java.lang.String") : stringClass
                        };
                // The element gets the qualified name, not the local name; attrs are not passed
                // on.
                Object [] argumentInstances = {this, namespaceUri, name};
                java.lang.reflect.Constructor constructor = clazz.getConstructor(argumentTypes);
                // Any failure, such as a missing constructor, a constructor exception or a class
                // that is no TypesafeElement, falls back to a plain TypesafeElement.
                return (TypesafeElement)constructor.newInstance(argumentInstances);
            }
            catch(Exception e)
            {
                //failed to construct derived class
            }
        }
        return new TypesafeElement(this, namespaceUri, name);
    }
    static Class typesafeDocumentClass;
    static Class stringClass;
    static Class classForName(String clazz)
    {
        // A missing core class is reported as NoClassDefFoundError.
        try { return Class.forName(clazz);} catch(ClassNotFoundException e)
        { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
    }
    /**
     * Builds the tree from SAX events; current is the innermost open element.
     */
    class XMLContentHandler 
        extends org.xml.sax.helpers.DefaultHandler
    {
        private org.w3c.dom.Node root = TypesafeDocument.this;
        private TypesafeElement current;

        public void startElement(String uri, String localName, String name, org.xml.sax.Attributes attrs)
        {
            if(current!=null)
            {
                // Nested elements are created through the enclosing element.
                TypesafeElement child = current.createTypesafeElement(uri, localName, name, attrs);
                current = (TypesafeElement)current.appendChild(child);
            }
            else
            {
                // The first element becomes the document element.
                current = createTypesafeElement(uri, localName, name, attrs);
                appendChild(current);
            }
            int numAttributes = attrs.getLength();
            for(int i=0; i<numAttributes; i++)
            {
                String attribute = attrs.getQName(i);
                String value = attrs.getValue(i);
                
                // Attributes are set by qualified name after the element exists.
                current.setAttribute(attribute, value);
            }
        }
        public void endElement(String uri, String localName, String name)
        {
            org.w3c.dom.Node parentNode = current.getParentNode();
            // At the root's end tag, current stays on the root element, because its parent is the
            // document.
            if(parentNode != this.root) current = (TypesafeElement)parentNode;
        }
        public void characters(char[] ch, int start, int length)
        {
            // SAX may deliver one text run in several calls, each becoming its own text node.
            // Whitespace between elements is kept as text too.
            current.appendChild(createTextNode(new String(ch, start, length)));
        }
    }
}
