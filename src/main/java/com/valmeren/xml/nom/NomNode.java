package com.valmeren.xml.nom;

import java.util.ArrayList;

/**
 * One node of a NOM tree: an element, a data node (text or CDATA), a comment or a processing
 * instruction. Attributes keep their document order. A node without a parent may still have
 * siblings: such a parentless run is how NOM moves several nodes as one. All access goes through
 * NomStore, under its lock.
 */
final class NomNode {
    static final int ELEMENT = 8;
    static final int DATA = 16;
    static final int COMMENT = 32;
    static final int PI = 64;

    final int type;
    String name;
    String value;
    boolean cdata;
    NomDocument doc;
    NomNode parent, first, last, prev, next;
    /**
     * Parallel lists: the value at index i belongs to the name at index i, and both stay null
     * until the first attribute is set.
     */
    ArrayList<String> attrNames;
    ArrayList<String> attrValues;
    /**
     * Zero until NomStore.handle registers the node; zero never names a node.
     */
    int handle;
    String allocationTrace;

    NomNode(NomDocument doc, int type, String name, String value) {
        this.doc = doc;
        this.type = type;
        this.name = name;
        this.value = value;
    }

    /**
     * Exact match on the qualified name as written, so "a:x" and "x" differ. Returns -1 when there
     * are no attributes or n is null.
     */
    int attrIndex(String n) {
        if (attrNames == null || n == null) {
            return -1;
        }
        for (int i = 0; i < attrNames.size(); i++) {
            if (attrNames.get(i).equals(n)) {
                return i;
            }
        }
        return -1;
    }

    String getAttr(String n) {
        int i = attrIndex(n);
        return i < 0 ? null : attrValues.get(i);
    }

    void setAttr(String n, String v) {
        // An existing name keeps its position and only its value changes, so document order
        // survives updates.
        int i = attrIndex(n);
        if (i >= 0) {
            attrValues.set(i, v);
            return;
        }
        if (attrNames == null) {
            attrNames = new ArrayList<String>(4);
            attrValues = new ArrayList<String>(4);
        }
        attrNames.add(n);
        attrValues.add(v);
    }

    boolean removeAttr(String n) {
        int i = attrIndex(n);
        if (i < 0) {
            return false;
        }
        attrNames.remove(i);
        attrValues.remove(i);
        return true;
    }

    int numAttrs() {
        return attrNames == null ? 0 : attrNames.size();
    }

    /** Concatenated text of the direct data children, or null when there is none. */
    String childData() {
        // Only direct children count: for "a", <b>x</b>, "c" the result is "ac". A data child with
        // a null value adds nothing.
        StringBuilder sb = null;
        for (NomNode c = first; c != null; c = c.next) {
            if (c.type == DATA) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(c.value == null ? "" : c.value);
            }
        }
        return sb == null ? null : sb.toString();
    }

    NomNode childElement(String n) {
        for (NomNode c = first; c != null; c = c.next) {
            if (c.type == ELEMENT && c.name.equals(n)) {
                return c;
            }
        }
        return null;
    }

    NomNode top() {
        NomNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /**
     * Also true when n is this node.
     */
    boolean isAncestorOrSelfOf(NomNode n) {
        for (NomNode p = n; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    static String prefixOf(String qname) {
        if (qname == null) {
            return null;
        }
        // Splits at the first colon: "p:q" gives prefix "p" and local "q", while "q" gives prefix
        // null and local "q".
        int i = qname.indexOf(':');
        return i < 0 ? null : qname.substring(0, i);
    }

    static String localOf(String qname) {
        if (qname == null) {
            return null;
        }
        int i = qname.indexOf(':');
        return i < 0 ? qname : qname.substring(i + 1);
    }

    /** The namespace URI bound to a prefix ("" for the default namespace) here, or null. */
    String lookupNamespace(String prefix) {
        // The xml prefix is bound without any declaration, so it is answered before the search.
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        String attr = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
        // Walks from this node to the top. The nearest declaring element wins, and non-element
        // nodes are skipped.
        for (NomNode p = this; p != null; p = p.parent) {
            if (p.type == ELEMENT) {
                String v = p.getAttr(attr);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
