/*
 * Base DOM element, built on the Xerces namespace-aware element, that adds a factory hook for
 * typed children and helpers to find child elements and read or write their text. Each instance
 * keeps the document that created it. appendChild and insertBefore adopt nodes from other
 * documents into the owner document before attaching them.
 */
package com.valmeren.bdf;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;

public class TypesafeElement extends ElementNSImpl
{
	private static int instanceCount = 0;
	private String text;
	/**
	 * The creating document stays fixed even if this node is later adopted, so getCreatingDocument
	 * and getOwnerDocument can differ.
	 */
	private TypesafeDocument document;
	private int instance = instanceCount++;

	public String toString()
	{
		return "[Tag: " + getTagName() + ", Owner: " + getOwnerDocument() + ", Creator: " + document + ", instance " + instance + "]";
	}

	public TypesafeElement(TypesafeDocument document, String namespaceURI, String qualifiedName)
	{
		super(document, namespaceURI, qualifiedName);
		this.document = document;
	}

	public TypesafeDocument getCreatingDocument()
	{
		return document;
	}

	//Creates the typed element for a child; subclasses map their known tags.
	public TypesafeElement createTypesafeElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
	{
		return document.createTypesafeElement(namespaceURI, localName, qualifiedName, attrs);
	}

	public Node appendChild(Node newChild)
	{
		/* Nodes from another document are adopted before they are attached */
		CoreDocumentImpl otherDoc = (CoreDocumentImpl) newChild.getOwnerDocument();
		CoreDocumentImpl ourDoc = (CoreDocumentImpl) getOwnerDocument();
		// Under DOM, inserting a node owned by another document fails with WRONG_DOCUMENT_ERR, so
		// the node is adopted first; both owner documents must be Xerces CoreDocumentImpl for
		// these casts.
		if (ourDoc != otherDoc)
		{
			ourDoc.adoptNode(newChild);
		}
		return super.appendChild(newChild);
	}
	
	// Inserts newChild before refChild.
	public Node insertBefore(Node newChild, Node refChild)
	{	
		/* Nodes from another document are adopted before they are attached */
		CoreDocumentImpl otherDoc = (CoreDocumentImpl) newChild.getOwnerDocument();
		CoreDocumentImpl ourDoc = (CoreDocumentImpl) getOwnerDocument();
		if (ourDoc != otherDoc)
		{
			ourDoc.adoptNode(newChild);
		}
		
		return super.insertBefore(newChild, refChild);
	}
	
	// Returns the first child element with the given tag, or the first child element if the tag is null.
	public Element getElement(String s)
	{
		Node n = getFirstChild();
		while(n != null)
		{
			if(n instanceof Element)
			{
				Element e = (Element)n;
				// Matches the qualified tag name exactly and looks only at direct children, so a
				// different prefix makes the lookup miss.
				if(s == null || e.getTagName().equals(s))
					return e;
			}
			n = n.getNextSibling();
		}
		return null;
	}
	
	// Helper method.
	public String getDataOfNodeWithName(String nodeName, String defaultValue)
	{
		if(nodeName == null)
		{
			Node n = getFirstChild();
			while(n != null)
			{
				if(n instanceof Text)
					return ((Text)n).getData();
				n = n.getNextSibling();
			}
		}
		else
		{
			Node n1 = getFirstChild();
			while(n1 != null)
			{
				if(n1 instanceof Element)
				{
					Element e = (Element)n1;
					// A matching child with no text child is skipped and the scan goes on, so for
					// children <a/><a>5</a> and name a the result is 5.
					if(e.getTagName().equals(nodeName))
					{
						Node n2 = n1.getFirstChild();
						while(n2 != null)
						{
							if(n2 instanceof Text)
								return ((Text)n2).getData();
						
							n2 = n2.getNextSibling();
						}
					}
				}
				
				n1 = n1.getNextSibling();
			}
		}
			
		return defaultValue;
	}
	
	// Helper method.
	public TypesafeElement setDataOfNodeWithName(String nodeName, String data)
	{
		Node n1 = getFirstChild();
		while(n1 != null)
		{
			if(n1 instanceof Element)
			{
				Element e = (Element)n1;
				if(e.getTagName().equals(nodeName))
				{
					Node n2 = n1.getFirstChild();
					while(n2 != null)
					{
						if(n2 instanceof Text)
						{
							((Text)n2).setData(data);
							return (TypesafeElement) n1;
						}
					
						n2 = n2.getNextSibling();
					}
				}
			}
			
			n1 = n1.getNextSibling();
		}
		
		// No matching child with text was found, so a new one is made through this element's own
		// factory, which lets a subclass give it a typed class; local name and attributes are
		// passed as null.
		TypesafeElement e = createTypesafeElement(getNamespaceURI(), null, nodeName, null);
		Text eText = getOwnerDocument().createTextNode(data);
		e.appendChild(eText);
		return (TypesafeElement)appendChild(e);
	}
}
