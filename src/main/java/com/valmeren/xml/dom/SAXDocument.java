/*
 * Builds a Xerces DOM document from a SAX parse: the parser feeds events to the inner handler,
 * which creates elements, attributes, text and CDATA nodes on this document itself. The handler
 * keeps the element being filled in current, stepping down on each start tag and back up on each
 * end tag. Namespace prefix mappings seen while parsing go into a table shared by every load on
 * the instance, read through getNamespaceForPrefix and getPrefixes.
 */
package com.valmeren.xml.dom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class SAXDocument extends DocumentImpl {
	/**
	 * Maps each declared prefix to its namespace URI, with the default namespace under the empty
	 * prefix; a prefix declared again keeps only its last URI.
	 */
	private Hashtable prefixes = new Hashtable();
	
	public SAXDocument() {
		
	}
	
	public SAXDocument(byte[] xml) throws SAXException, IOException {
		this(new ByteArrayInputStream(xml));
	}
	
	public SAXDocument(String str) throws SAXException, IOException {
		// InputSource takes this string as a system identifier, a URI to read from, not as XML
		// text.
		this(new InputSource(str));
	}
	
	public SAXDocument(InputStream stream) throws SAXException, IOException {
		this(new InputSource(stream));
	}
	
	public SAXDocument(InputSource stream) throws SAXException, IOException {
		load(stream);
	}
	
	/**
	 * No lexical handler is registered here, so startCDATA never fires and CDATA content arrives
	 * as ordinary text nodes.
	 */
	public void load(InputSource stream) throws SAXException, IOException {
		XMLContentHandler handler       = new XMLContentHandler();
		SAXParser         parser = new SAXParser();

		disableExternalEntities(parser);
		parser.setContentHandler(handler);
		parser.parse(stream);
	}

	public void load(InputSource stream, boolean namespacePrefixes) throws SAXException, IOException {
		XMLContentHandler handler       = new XMLContentHandler();
		SAXParser         parser = new SAXParser();
		
		disableExternalEntities(parser);
		if (namespacePrefixes) {
			parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		}
		
		parser.setContentHandler(handler);
		// Registering the handler for lexical events lets startCDATA and endCDATA build
		// CDATASection nodes; comment, DTD and entity events reach empty methods.
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
		parser.parse(stream);		
	}
	
	// External entities and external DTDs are not resolved while parsing
	private static void disableExternalEntities(SAXParser parser) throws SAXException {
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	public String getNamespaceForPrefix(String prefix) {
		return (String)prefixes.get(prefix);
	}
	
	public Enumeration getPrefixes() {
		return prefixes.keys();
	}
	
	class XMLContentHandler extends DefaultHandler implements LexicalHandler {
		private Node current;
		private boolean inCDATA;
		
		public void startDocument() {
			
		}
		
		public void startPrefixMapping(String prefix, String uri) {
			prefixes.put(prefix, uri);
		}
		
		public void endDocument() {
			
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			// The first start tag finds no current element, so it becomes the document's root
			// child.
			if (current == null) {
				current = createElementNS(namespaceURI, qName);
				appendChild(current);
			} else {
				current = current.appendChild(createElementNS(namespaceURI, qName));
			}
		
			int numAttributes = atts.getLength();

			for (int i = 0; i < numAttributes; i++) {
				String attribNamespaceURI = atts.getURI(i);
				String attribQName        = atts.getQName(i);
				String attribValue        = atts.getValue(i);

				// An empty URI means the attribute has no namespace, so the plain setAttribute is
				// used.
				if (!attribNamespaceURI.equals("")) {
					((Element)current).setAttributeNS(attribNamespaceURI, attribQName, attribValue);
				} else {
					((Element)current).setAttribute(attribQName, attribValue);
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) {
			Node parent = current.getParentNode();
			
			// Current never moves up to the document, so after the root closes it still points at
			// the root element.
			if (parent == null || parent == SAXDocument.this) {
				// do nothing
				
			} else {
				current = parent;
				
			}
		}

		/**
		 * The third argument is a length, not an end index; one text run may arrive in several
		 * calls, each making its own text node, while inside CDATA the chunks join the one
		 * section.
		 */
		public void characters(char buffer[], int start, int end) {
			if (inCDATA) {
				((CDATASection)current.getLastChild()).appendData(new String(buffer, start, end));
			} else {
				current.appendChild(createTextNode(new String(buffer, start, end)));
			}
		}
		
		public void endCDATA() throws SAXException {
			inCDATA = false;
		}
		public void endDTD() throws SAXException {}
		public void startCDATA() throws SAXException {
			// An empty section is added first so that characters can append to it as the last
			// child of current.
			current.appendChild(createCDATASection(""));
			inCDATA = true;
		}
		public void comment(char[] ch, int start, int length) throws SAXException {}
		public void endEntity(String name) throws SAXException {}
		public void startEntity(String name) throws SAXException {}
		public void startDTD(String name, String publicId, String systemId) throws SAXException {}
		
	}
}
