/*
 * Implements each Node native as a short operation on the NomStore handle table. A method resolves
 * its int handles to NomNode objects, reads or changes the node, and turns any resulting node back
 * into a handle with NomStore.handle. Helpers n and element decide whether a handle counts as a
 * node at all. Attribute work reads the parallel attrNames and attrValues lists of a node
 * directly, and the recursive attribute removal walks element children depth first.
 */
package com.valmeren.xml.nom;

/**
 * The bodies of the Node natives. Every method locks NomStore.class; handle 0 or a deleted handle
 * reads as no node, giving 0, null or the given default.
 */
final class NodeOps {
  private NodeOps() {
  }

  /**
   * Accepts any node type. element below returns null for data and comment handles, so
   * element-only operations treat those handles as no node.
   */
  private static NomNode n(int h) {
    return NomStore.node(h);
  }

  private static NomNode element(int h) {
    NomNode n = NomStore.node(h);
    return n != null && n.type == NomNode.ELEMENT ? n : null;
  }

  /** null when the name has no prefix. */
  static String getPrefix(int node) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      return n == null ? null : NomNode.prefixOf(n.name);
    }
  }

  static String getLocalName(int node) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      return n == null ? null : NomNode.localOf(n.name);
    }
  }

  /** Resolved from the xmlns attributes in scope; "" when the name is in no namespace. */
  static String getNamespaceURI(int node) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      if (n == null) {
        return null;
      }
      String uri = n.lookupNamespace(NomNode.prefixOf(n.name));
      // An unbound prefix gives "" here, so null from this method only ever means an invalid
      // handle.
      return uri == null ? "" : uri;
    }
  }

  static int getRoot(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      return n == null ? 0 : NomStore.handle(n.top());
    }
  }

  static String getDataElement(int node, String name, String defaultData) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      NomNode c = n == null ? null : n.childElement(name);
      // Gives defaultData when the handle is not an element or when the element has no child of
      // that name.
      return c == null ? defaultData : NomStore.getData(NomStore.handle(c), defaultData, false);
    }
  }

  static int getElement(int element, String name) {
    synchronized (NomStore.class) {
      NomNode n = element(element);
      // A null name gives 0 without searching.
      return n == null || name == null ? 0 : NomStore.handle(n.childElement(name));
    }
  }

  static boolean nameEquals(int element, String expression) {
    synchronized (NomStore.class) {
      NomNode n = element(element);
      if (n == null || expression == null) {
        return false;
      }
      String e = expression.trim();
      // Without '<' the expression is compared with the full name, prefix included. Otherwise it
      // is evaluated as a find expression with this element as base. The result is true when the
      // element itself is among the matches; for example, <item id="3"> checks this element's name
      // and id, because the first step tests the base.
      if (e.indexOf('<') < 0) {
        return e.equals(n.name);
      }
      return FindEngine.eval(n, e).contains(n);
    }
  }

  static void setName(int node, String name) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      if (n != null && name != null) {
        // The new name is stored as given, with no check of its form.
        n.name = name;
      }
    }
  }

  static String getName(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      // Data and comment nodes have no name; other node types return their stored name.
      return n == null || n.type == NomNode.DATA || n.type == NomNode.COMMENT ? null : n.name;
    }
  }

  static void setData(int node, String data) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      if (n != null) {
        NomStore.setData(n, data, false);
      }
    }
  }

  static void setAttribute(int node, String name, String value) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      if (n != null && name != null) {
        // A null value is stored as the empty string, so the attribute still exists afterwards.
        n.setAttr(name, value == null ? "" : value);
      }
    }
  }

  static String getAttribute(int node, String name, String defaultValue) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      String v = n == null ? null : n.getAttr(name);
      return v == null ? defaultValue : v;
    }
  }

  static int getAttributeInt(int node, String name, int defaultValue) {
    // getAttribute takes the lock; the parse runs after it is released. Surrounding whitespace is
    // trimmed, so " 42 " gives 42, while text that is not a number, or is out of int range, gives
    // defaultValue.
    String v = getAttribute(node, name, null);
    if (v == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** 0 when the attribute is gone afterwards, -1 for an invalid node. */
  static int removeAttribute(int node, String name) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      if (n == null) {
        return -1;
      }
      // Returns 0 whether or not the attribute existed.
      n.removeAttr(name);
      return 0;
    }
  }

  /**
   * Removes, in the whole tree, the attributes whose local name (name), namespace URI
   * (namespace), value and prefix (qualifier) equal the given ones; null matches anything.
   * Returns the number removed.
   */
  static int removeAttributesRecursive(int node, String name, String namespace, String value, String qualifier) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      return n == null ? 0 : removeAttributes(n, name, namespace, value, qualifier);
    }
  }

  private static int removeAttributes(NomNode n, String name, String namespace, String value, String qualifier) {
    int removed = 0;
    // Goes backwards so that removing index i does not shift the positions still to be visited.
    for (int i = n.numAttrs() - 1; i >= 0; i--) {
      String an = n.attrNames.get(i);
      // An unprefixed attribute has prefix "", so qualifier "" selects only unprefixed attributes.
      String prefix = an.indexOf(':') < 0 ? "" : NomNode.prefixOf(an);
      // The name may match the local part or the whole name. For example, "xmlns:a" is removed by
      // name "a" or by name "xmlns:a".
      if ((name == null || name.equals(NomNode.localOf(an)) || name.equals(an))
          && (value == null || value.equals(n.attrValues.get(i)))
          && (qualifier == null || qualifier.equals(prefix))
          && (namespace == null || namespace.equals(attributeNamespace(n, an)))) {
        n.attrNames.remove(i);
        n.attrValues.remove(i);
        removed++;
      }
    }
    // Recurses only into element children and adds their counts to the total.
    for (NomNode c = n.first; c != null; c = c.next) {
      if (c.type == NomNode.ELEMENT) {
        removed += removeAttributes(c, name, namespace, value, qualifier);
      }
    }
    return removed;
  }

  private static String attributeNamespace(NomNode n, String an) {
    if (an.equals("xmlns") || an.startsWith("xmlns:")) {
      // A declaration's namespace is its own value, so xmlns:p="urn:x" reports "urn:x".
      return n.getAttr(an);
    }
    if (an.indexOf(':') < 0) {
      return "";
    }
    String uri = n.lookupNamespace(NomNode.prefixOf(an));
    return uri == null ? "" : uri;
  }

  static int getNumAttributes(int node) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      return n == null ? 0 : n.numAttrs();
    }
  }

  /** Attribute positions are 1-based, in document order; other positions give null. */
  private static String attributeName(NomNode n, int index) {
    // Index 1 is the first attribute, and index numAttrs() is the last.
    if (n == null || index < 1 || index > n.numAttrs()) {
      return null;
    }
    return n.attrNames.get(index - 1);
  }

  static String getAttributeName(int node, int index) {
    synchronized (NomStore.class) {
      return attributeName(element(node), index);
    }
  }

  static String getAttributeLocalName(int node, int index) {
    synchronized (NomStore.class) {
      return NomNode.localOf(attributeName(element(node), index));
    }
  }

  static String getAttributePrefix(int node, int index) {
    synchronized (NomStore.class) {
      return NomNode.prefixOf(attributeName(element(node), index));
    }
  }

  /**
   * For a namespace declaration (xmlns or xmlns:p) the URI it declares; for p:name the URI bound
   * to p; for an unprefixed attribute "".
   */
  static String getAttributeNamespaceURI(int node, int index) {
    synchronized (NomStore.class) {
      NomNode n = element(node);
      String an = attributeName(n, index);
      return an == null ? null : attributeNamespace(n, an);
    }
  }

  static int getType(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      return n == null ? 0 : n.type;
    }
  }

  /** ELEMENTS for an element with element children, BASE otherwise. */
  static int getCompoundType(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      if (n != null) {
        // Only element children count, so an element holding only text is BASE.
        for (NomNode c = n.first; c != null; c = c.next) {
          if (c.type == NomNode.ELEMENT) {
            return CompoundType.ELEMENTS;
          }
        }
      }
      return CompoundType.BASE;
    }
  }

  /** STRING for data nodes and elements that hold data, NULL otherwise. */
  static int getDataType(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      if (n == null) {
        return DataType.NULL;
      }
      if (n.type == NomNode.DATA || (n.type == NomNode.ELEMENT && n.childData() != null)) {
        return DataType.STRING;
      }
      return DataType.NULL;
    }
  }

  /**
   * Values of which for relative. Any value not listed falls to the default case and acts as NEXT.
   */
  static final int PARENT = 0, FIRST = 1, LAST = 2, PREVIOUS = 3, NEXT = 4;

  static int relative(int node, int which) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      if (n == null) {
        return 0;
      }
      switch (which) {
      case PARENT:
        return NomStore.handle(n.parent);
      case FIRST:
        return NomStore.handle(n.first);
      case LAST:
        return NomStore.handle(n.last);
      case PREVIOUS:
        return NomStore.handle(n.prev);
      default:
        return NomStore.handle(n.next);
      }
    }
  }

  static int getNumChildren(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      int c = 0;
      // Counts every child, including data and comment nodes.
      for (NomNode k = n == null ? null : n.first; k != null; k = k.next) {
        c++;
      }
      return c;
    }
  }

  static int getNumPreviousSiblings(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      int c = 0;
      for (NomNode k = n == null ? null : n.prev; k != null; k = k.prev) {
        c++;
      }
      return c;
    }
  }

  static int getNumNextSiblings(int node) {
    synchronized (NomStore.class) {
      NomNode n = n(node);
      int c = 0;
      for (NomNode k = n == null ? null : n.next; k != null; k = k.next) {
        c++;
      }
      return c;
    }
  }

  static Document getDocument(int node) {
    // documentOf receives the raw handle; a result of 0 means no document and gives null.
    long d = NomStore.documentOf(node);
    return d == 0 ? null : new Document(d);
  }
}
