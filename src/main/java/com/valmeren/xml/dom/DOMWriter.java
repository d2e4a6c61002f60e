package com.valmeren.xml.dom;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM node and its subtree as UTF-8 XML, without added whitespace. A Document node is
 * written with an XML declaration before its children.
 */
public class DOMWriter {
    /**
     * Encoded once, in the constructor; getBytes and toString both read these bytes.
     */
    private final byte[] bytes;

    public DOMWriter(Node node) {
        this(node, false, 0, 0);
    }

    /**
     * @param pretty Whether child elements go on lines of their own, indented.
     * @param level  The indent level of node.
     * @param indent The number of spaces per level.
     */
    DOMWriter(Node node, boolean pretty, int level, int indent) {
        StringBuilder sb = new StringBuilder();
        // A negative indent counts as 0.
        write(sb, node, node, pretty, level, Math.max(0, indent));
        bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void newLine(StringBuilder sb, int level, int indent) {
        sb.append('\n');
        // E.g. level 3 with indent 2 gives 6 spaces.
        for (int i = 0; i < level * indent; i++) {
            sb.append(' ');
        }
    }

    /**
     * Whether n has a text or CDATA child with more than whitespace; such an element is written
     * inline so its text is not changed.
     */
    private static boolean hasText(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            short t = c.getNodeType();
            if ((t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) && c.getNodeValue().trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declares the namespace of nsNode (the element or one of its attributes) on element n, unless
     * it is declared there already or, below the node written first, in scope at n's parent. A parse
     * without namespace prefixes keeps no xmlns attributes, only the namespaces of the nodes.
     */
    private static void declareNamespace(StringBuilder sb, Node n, Node nsNode, Node root, java.util.Set declared) {
        String uri = nsNode.getNamespaceURI();
        String prefix = nsNode.getPrefix();
        // Nothing is declared for an empty URI, for the xmlns attributes themselves, or for an
        // unprefixed attribute, which takes no default namespace.
        if (uri == null || uri.length() == 0 || "xmlns".equals(prefix) || "http://www.w3.org/2000/xmlns/".equals(uri)
                || (prefix == null && nsNode != n)) {
            return;
        }
        String decl = prefix == null ? "xmlns" : "xmlns:" + prefix;
        Node parent = n.getParentNode();
        if (declared.contains(decl) || n.getAttributes().getNamedItem(decl) != null
                || (n != root && parent != null && parent.getNodeType() == Node.ELEMENT_NODE && uri.equals(parent.lookupNamespaceURI(prefix)))) {
            return;
        }
        declared.add(decl);
        sb.append(' ').append(decl).append("=\"");
        escape(sb, uri, true);
        sb.append('"');
    }

    private static void write(StringBuilder sb, Node root, Node n, boolean pretty, int level, int indent) {
        if (n == null) {
            return;
        }
        switch (n.getNodeType()) {
        case Node.DOCUMENT_NODE:
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                // In pretty mode each top-level child starts on a line of its own after the
                // declaration.
                if (pretty) {
                    newLine(sb, level, indent);
                }
                write(sb, root, c, pretty, level, indent);
            }
            return;
        case Node.DOCUMENT_FRAGMENT_NODE:
        // These have no markup of their own; only their children are written.
        case Node.ENTITY_REFERENCE_NODE:
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                write(sb, root, c, pretty, level, indent);
            }
            return;
        case Node.TEXT_NODE:
            escape(sb, n.getNodeValue(), false);
            return;
        case Node.CDATA_SECTION_NODE:
            // CDATA, comments and processing instructions are written without escaping.
            sb.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
            return;
        case Node.COMMENT_NODE:
            sb.append("<!--").append(n.getNodeValue()).append("-->");
            return;
        case Node.PROCESSING_INSTRUCTION_NODE:
            sb.append("<?").append(n.getNodeName());
            if (n.getNodeValue() != null && n.getNodeValue().length() > 0) {
                sb.append(' ').append(n.getNodeValue());
            }
            sb.append("?>");
            return;
        case Node.ELEMENT_NODE:
            break;
        // Other node types, such as a document type, are not written.
        default:
            return;
        }
        sb.append('<').append(n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            sb.append(' ').append(a.getName()).append("=\"");
            escape(sb, a.getValue(), true);
            sb.append('"');
        }
        // The declarations written on this element, so the element and an attribute with the same
        // prefix give only one.
        java.util.Set declared = new java.util.HashSet();
        declareNamespace(sb, n, n, root, declared);
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            declareNamespace(sb, n, attrs.item(i), root, declared);
        }
        // Only an element with no children at all is written as an empty tag.
        if (n.getFirstChild() == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Text mixed with elements is kept as it is, since added whitespace would change it.
        boolean inline = !pretty || hasText(n);
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!inline) {
                // Whitespace-only text gives way to the indent.
                if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
                    continue;
                }
                newLine(sb, level + 1, indent);
            }
            // Passing !inline makes every child of an inline element inline too.
            write(sb, root, c, !inline, level + 1, indent);
        }
        if (!inline) {
            // The closing tag goes back to this element's own level.
            newLine(sb, level, indent);
        }
        sb.append("</").append(n.getNodeName()).append('>');
    }

    /**
     * Appends s with the markup characters escaped; in an attribute value (attr) also the quote,
     * tab and line breaks. The NOM writer escapes with it too.
     */
    public static void escape(StringBuilder sb, String s, boolean attr) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                // The quote is escaped only in attribute values, which are always written in
                // double quotes.
                sb.append(attr ? "&quot;" : "\"");
                break;
            case '\n':
            case '\r':
            case '\t':
                if (attr) {
                    // A parser turns these into spaces in an attribute value; a character
                    // reference keeps them, e.g. a tab as "&#9;".
                    sb.append("&#").append((int) c).append(';');
                } else {
                    sb.append(c);
                }
                break;
            default:
                sb.append(c);
            }
        }
    }
}
