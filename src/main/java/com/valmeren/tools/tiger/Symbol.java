package com.valmeren.tools.tiger;

import com.valmeren.xml.dom.SAXDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Internal form of an XSD element declaration, holding its name, type, namespace and cardinality
 * for code generation.
 */
public class Symbol
{
// -- a symbol is the internal representation of a node in a
// -- schema. It basically hold all the information required to construct the code

    private Element symbolDefinition;
    private Element typeDefinition;
    private Element	typeRestriction;
    private String  interfaceName;
    private String  raw;
    private String  namespaceURI;
    private String 	typeLocal;
    private String  typeName;
    private String 	typePrefix;
    private char	cardinality;

    /**
     * Read-only flag of this symbol.
     */
    private boolean	readOnly;

    /**
     * Is this symbol a primitive type? 
     * True for symbols whose type is an XML Schema type or a simple type,
     * false for complex types and other named types.
     */
    private boolean	isPrimitive	=	true;

    /**
     * This method is used to represent an XSD symbol
     * in a string.  Mainly used for debugging purposes.
     *
     * @return A string that encodes the xsd symbol.
     */
    public String toString()
    {
        String tmp;

        tmp = "Symbol <"+raw+">: xsd-type="+typeName+" card="+cardinality+" isPrimitive="+isPrimitive;

        return tmp;
    }

    /**
     * This constructor creates a symbol from the given element.  The
     * latter is assumed to be a reference to an element in an XSD.
     *
     * @param element The XSD element.
     * @exception GeneratorException Is thrown in case the XSD symbol is incomplete.
     */
    public Symbol(Element element) throws GeneratorException
    {
        symbolDefinition = element;

        int	localPos = -1;

        raw = element.getAttribute("name");

        if (raw.length()  == 0)
            throw new GeneratorException("Missing name on element");

        interfaceName = element.getAttribute("interface");
        if (interfaceName.length() == 0)
            interfaceName = raw;

        // set cardinality
        String	minOccurs = element.getAttribute("minOccurs");
        String maxOccurs = element.getAttribute("maxOccurs");
        if (minOccurs == null || minOccurs.length() == 0)
            minOccurs = "1";
        if (maxOccurs == null || maxOccurs.length() == 0)
            maxOccurs = "1";

        // Defaults to '1'; only the exact pairs 0/unbounded ('*'), 1/unbounded ('+') and 0/1 ('?')
        // change it, so minOccurs="2" stays '1'.
        cardinality = '1';

        if ( minOccurs.equals("0") && maxOccurs.equals("unbounded") )
            cardinality = '*';
        if ( minOccurs.equals("1") && maxOccurs.equals("unbounded") )
            cardinality = '+';
        if ( minOccurs.equals("0") && maxOccurs.equals("1") )
            cardinality = '?';

        typeName = element.getAttribute("type");

        // if the type attribute is not set, the type is determined from the child definition;
        // otherwise only types of the XML Schema namespace are primitive
        if (typeName == null || "".equals(typeName))
        {
            determineType();
        }
        else
        {
            // A named type with the literal "xsd:" prefix is primitive; one with another prefix
            // bound to the XML Schema namespace is found primitive below, once the namespace is known.
            if (typeName.startsWith("xsd:"))
            {
                isPrimitive = true;
            }
            else
            {
                isPrimitive	= false;
            }
        }
        // This is a reference comparison, so an equal but distinct empty string still enters the
        // branch; indexOf on "" returns -1 anyway.
        if ( typeName != "" )
        {
            localPos	= typeName.indexOf(':');
        }
        // For "tns:Order", prefix is "tns" and local name "Order"; without a colon the prefix is
        // "".
        if (localPos != -1)
        {
            typePrefix	= typeName.substring(0,localPos);
            typeLocal	= typeName.substring(localPos+1);
        }
        else
        {
            typePrefix	= "";
            typeLocal	= typeName;
        }

        // Must run after typePrefix is set, because getTargetNamespace reads it.
        namespaceURI = getTargetNamespace();
        if (typeDefinition == null && "http://www.w3.org/2001/XMLSchema".equals(namespaceURI))
            isPrimitive = true;
    }

    /**
     * This method determines the type of the symbols and how it
     * is defined in the XSD.
     *
     * @exception GeneratorException Is thrown in case an error occurs analyzing the symbols.
     */
    private void determineType() throws GeneratorException
    {
        // Skips text and comment nodes to reach the first child element, which defines an
        // anonymous type.
        Node	child	=	symbolDefinition.getFirstChild();
        // If there is a child that is an element, then it's either a complexType or simpleType
        if (child !=	null)
        {
            while  (child != null && !(child instanceof Element))
            {
                child = child.getNextSibling();
            }
            typeDefinition	= (Element)child;
            if (typeDefinition != null)
            {
                if (typeDefinition.getLocalName().equals("simpleType"))
                {
                    setSimpleType();
                }
                else if (typeDefinition.getLocalName().equals("complexType"))
                {
                    isPrimitive = false;
                    // An anonymous complex type takes the enclosing element's name as its type
                    // name.
                    typeName        =       ((Element) typeDefinition.getParentNode()).getAttribute("name");
                }
            }
        }
        else
        {
            // if no child element is defined, then it might point to another type that
            // holds the type-definition, and that type has the same name as this symbol
            typeName	= symbolDefinition.getAttribute("name");
        }
    }

    /**
     * Set the type information, so that we know whether we're dealing with a primitive
     * type.
     *
     * @exception GeneratorException Is thrown in case of error.
     */
    private void setSimpleType() throws GeneratorException
    {
        isPrimitive = true;

        // When several restriction children exist, the last one wins.
        for (Node child = typeDefinition.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                Element	element	= (Element)child;

                if (element.getLocalName().equals("restriction"))
                {
                    typeRestriction	= element;
                    typeName = typeRestriction.getAttribute("base");
                }
            }
        }
    }

    /**
     * This method finds the correct namespace from the symbol structure definition (XSD)
     *
     * @return The namespace of this symbol.
     */
    private String getTargetNamespace()
    {
        String	attributeToSearch;
        // An unprefixed type resolves to the nearest enclosing targetNamespace; a prefixed one
        // first asks the SAXDocument for the prefix binding, then falls back to the nearest
        // xmlns:prefix declaration.
        if (typePrefix.equals(""))
        {
            attributeToSearch	= "targetNamespace";
        }
        else
        {
            Document xDoc = symbolDefinition.getOwnerDocument();
            if (xDoc instanceof SAXDocument) {
                SAXDocument doc = (SAXDocument)symbolDefinition.getOwnerDocument();
                String	ns	=	doc.getNamespaceForPrefix(typePrefix);
                if (ns != null)
                {
                    return ns;
                }
            }
            attributeToSearch	= "xmlns:"+typePrefix;
        }
        // Walks up through element ancestors only and stops at the document node; returns "" when
        // nothing is found.
        for (Node item = symbolDefinition.getParentNode(); item != null && item instanceof Element; item = ((Element)item).getParentNode())
        {
            String	targetNs	= ((Element)item).getAttribute(attributeToSearch);
            if (targetNs.length() > 0)
            {
                return targetNs;
            }
        }
        return "";
    }

    /**
     * Returns the interface name of this symbol.
     *
     * @return The interface name of the symbol.
     */
    public String getInterfaceName()
    {
        return interfaceName;
    }

    /**
     * Returns the parameter name used for this symbol.
     *
     * @return The parameter name used for this symbol.
     */
    public String getTagName()
    {
        return raw;
    }

    /**
     * Returns the namespace of this symbol.
     *
     * @return The namespace of this symbol.
     */
    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    /**
     * Returns the local name of the symbol's type.
     *
     * @return The local name of the symbol's type.
     */
    public String getTypeLocalName()
    {
        return typeLocal;
    }

    /**
     * Returns the namespace prefix.
     *
     * @return The namespace prefix.
     */
    public String getTypePrefix()
    {
        return typePrefix;
    }

    /**
     * Returns the symbol's type.
     *
     * @return The symbol's type.
     */
    public String getType()
    {
        return typeName;
    }

    /**
     * Determines whether this symbol is an element or not.
     *
     * @return always true.
     */
    public boolean isElement()
    {
        return true;
    }

    /**
     * Returns the cardinality of this symbol.
     * @return The symbol cardinality.
     */
    public char getCardinality()
    {
        return cardinality;
    }

    /**
     * This method sets the cardinality of the symbol.
     * 
     * @param cardinality The cardinality of the symbol.
     */
    public void setCardinality(char cardinality)
    {
        this.cardinality = cardinality;
    }

    /**
     * Returns whether this symbol is a vector element.
     * @return true is the element is a vector.
     */
    public boolean isVector()
    {
        return (cardinality == '*' || cardinality == '+');
    }

    /**
     * Returns whether this symbol is a reference to an element.
     * @return true if the tiger relation attribute is "association", false otherwise.
     */
    public boolean isReference()
    {
        // getAttributeNS returns "" when the attribute is absent, so missing relation means not a
        // reference.
        String	relation = symbolDefinition.getAttributeNS("http://schemas.cordys.com/1.0/tiger", "relation");

        return (relation.equalsIgnoreCase("association"));
    }

    /**
     * This function checks if this symbol is read-only or not.
     * 
     * @return true if this symbol is read-only, false otherwise.
     */
    public boolean isReadOnly()
    {
        // Never set in this class, so it stays false.
        return readOnly;
    }

    /**
     * Defines whether this symbol is a primitive type.
     *
     * @return true if this symbol is primitive, false otherwise.
     */
    public boolean isPrimitive()
    {
        return isPrimitive;
    }
}
