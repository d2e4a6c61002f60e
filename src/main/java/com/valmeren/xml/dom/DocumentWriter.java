/*
 * Serializes a DOM node and its subtree into one XML string, recursing from convert into child
 * nodes, while normalize escapes text and attribute values. A document node adds an XML
 * declaration before its children. Elements get explicit start and end tags, and entity references
 * contribute only their children. Processing instructions are written as <?target data?>. Node
 * types without a case, such as comments, add nothing.
 */
package com.valmeren.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentWriter {
	public static String convert(Node node) {
		
		// Output accumulates across the switch so that the end tag appended after it lands behind
		// the element's children.
		String xmlString = "";
		
		try {
			if (node == null) {
				// Null input yields null, not an empty string.
				return null;
			}
		
			int type = node.getNodeType();
			switch (type) {
				case Node.DOCUMENT_NODE : {
					xmlString += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
					NodeList children = node.getChildNodes();
					for (int iChild = 0; iChild < children.getLength();
							iChild++) {
						xmlString += convert(children.item(iChild));
					}
				}
			
				break;
			
				case Node.ELEMENT_NODE : {
					// Every element gets a separate end tag even when it has no content, so an
					// empty element comes out as <a></a>.
					xmlString += '<' + node.getNodeName();
				
					NamedNodeMap nodeMap = node.getAttributes();
				
					for (int i = 0; i < nodeMap.getLength(); i++) {
						Attr attr = (Attr) nodeMap.item(i);
						xmlString += ' ' + attr.getNodeName() + "=\""
								 + normalize(attr.getNodeValue()) + '"';
					}
				
					xmlString += ">";
				
					NodeList children = node.getChildNodes();
				
					if (children != null) {
						for (int iChild = 0; iChild < children.getLength();
								iChild++) {
							xmlString += convert(children.item(iChild));
						}
					}
				}
			
				break;
			
				case Node.ENTITY_REFERENCE_NODE : {
					NodeList children = node.getChildNodes();
				
					if (children != null) {
						for (int iChild = 0; iChild < children.getLength();
								iChild++) {
							xmlString += convert(children.item(iChild));
						}
					}
				}
			
				break;
			
				case Node.PROCESSING_INSTRUCTION_NODE : {
					xmlString += "<?" + node.getNodeName();
					String data = node.getNodeValue();
				
					if ((data != null) && (data.length() > 0)) {
						xmlString += ' ' + data;
					}
				
					xmlString += "?>";
				}
			
				break;
			
				case Node.TEXT_NODE : {
					xmlString += normalize(node.getNodeValue());
				}
			
				break;
			
				// CDATA content is written as escaped text, not as a CDATA section, so markup
				// inside it comes out as entities such as &lt;.
				case Node.CDATA_SECTION_NODE : {
					xmlString += normalize(node.getNodeValue());
				}
			
				break;
			}
		
			if (type == Node.ELEMENT_NODE) {
				xmlString += "</" + node.getNodeName() + ">";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return xmlString;
	}
	
	/**
	 * Escapes the five XML markup characters and writes carriage return and line feed as &#13; and
	 * &#10;, so a parser does not turn them into spaces in attribute values. An empty string is
	 * returned unchanged; null throws NullPointerException.
	 */
	protected static String normalize(String s) {
		StringBuffer str = new StringBuffer();
		
		if (s.length() <= 0) {
			return s;
		}

		int len = s.length();
		
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
		
			// Each character maps to at most one entity; for example a<b & "c" becomes a&lt;b
			// &amp; &quot;c&quot;.
			switch (ch) {
				case '<' : {
					str.append("&lt;");
				}
			
				break;
			
				case '>' : {
					str.append("&gt;");
				}
			
				break;
			
				case '&' : {
					str.append("&amp;");
				}
			
				break;
			
				case '"' : {
					str.append("&quot;");
				}
			
				break;
			
				case '\r' :
				case '\n' : {
					str.append("&#");
					str.append(Integer.toString(ch));
					str.append(';');
				}
			
				break;
			
				case '\'' : {
					str.append("&apos;");
				}
			
				break;
			
				// tabs are dropped
				case '\t' : {
				}
			
				break;
			
				default : {
					str.append(ch);
				}
			
				break;
			}
		}
		
		return (str.toString());
	}
}
