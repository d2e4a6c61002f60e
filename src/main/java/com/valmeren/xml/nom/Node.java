/*
 * Static front end over integer node handles, where 0 means no node. Most methods forward to
 * NodeOps, NomStore or Document. The child scans, sibling counting, clone dispatch, creation
 * guards and string decoding do their own work here. Moves and copies go through NomStore.move or
 * NomStore.duplicateAndMove with a mode constant. The shorter overloads pass the node handle again
 * in place of the reference or parent handle.
 */
package com.valmeren.xml.nom;

public class Node {

  /**
   * Flag values passed to NomStore.write; write(int, boolean) chooses WRITE_PRETTY or WRITE_NORMAL
   * from its boolean.
   */
  public static final int WRITE_NORMAL = 0;
  public static final int WRITE_PRETTY = 1;
  public static final int WRITE_HEADER = 2;

  /**
   * The handle that stands for no node.
   */
  public static final int NULL = 0;

  /**
   * Private, so the class is used only through its static methods.
   */
  private Node() {
  }

  public static String getPrefix(int node) {
    return NodeOps.getPrefix(node);
  }

  public static String getLocalName(int node) {
    return NodeOps.getLocalName(node);
  }

  public static String getNamespaceURI(int node) {
    return NodeOps.getNamespaceURI(node);
  }

  public static int getRoot(int node) {
    return NodeOps.getRoot(node);
  }

  /**
   * Gives the same result as setDataElement, because it forwards its arguments unchanged.
   */
  public static int rewriteTextElement(int element, String name, String text) {
    return setDataElement(element, name, text);
  }

  /**
   * Differs from setCDataElement only in the false flag it passes to NomStore.setDataElement.
   */
  public static int setDataElement(int element, String name, String text) {
    return NomStore.setDataElement(element, name, text, false);
  }

  public static int setCDataElement(int element, String name, String text) {
    return NomStore.setDataElement(element, name, text, true);
  }

  /**
   * A parent of 0 returns 0 at once, so Document is never asked to create an element without a
   * parent.
   */
  public static int createElement(String name, int parent) {
    if (parent == 0) {
      return 0;
    }
    return Document.createElementNode(0L, name, parent);
  }

  /**
   * Null data is replaced by the empty string, and a zero parent returns 0 before anything is
   * created.
   */
  public static int createTextElement(String name, String data, int parent) {
    if (parent == 0) {
      return 0;
    }
    return Document.createDataElement(0L, name, data != null ? data : "", parent);
  }

  public static int createCDataElement(String name, String data, int parent) {
    if (parent == 0) {
      return 0;
    }
    // Document.createCDataNode takes the data before the name, which is the reverse of the order
    // createDataElement uses.
    return Document.createCDataNode(0L, data != null ? data : "", name, parent);
  }

  public static String getDataElement(int node, String name, String defaultData) {
    return NodeOps.getDataElement(node, name, defaultData);
  }

  public static void delete(int node, int parent) {
    NomStore.delete(node, parent);
  }

  /**
   * Passes the node as its own parent handle, the same pattern the one-argument unlink, insert,
   * add, append and duplicate overloads follow.
   */
  public static void delete(int node) {
    delete(node, node);
  }

  public static int unlink(int node, int parent) {
    return NomStore.unlink(node, parent);
  }

  public static int unlink(int node) {
    return unlink(node, node);
  }

  public static int insert(int node, int refNode, int newNode) {
    // insert, add, append and the two children variants all call NomStore.move and differ only in
    // the mode constant they pass.
    return NomStore.move(node, refNode, newNode, NomStore.INSERT);
  }

  public static int insert(int node, int newNode) {
    return insert(node, node, newNode);
  }

  public static int add(int node, int refNode, int newNode) {
    return NomStore.move(node, refNode, newNode, NomStore.ADD);
  }

  public static int add(int node, int newNode) {
    return add(node, node, newNode);
  }

  public static int append(int node, int refNode, int newNode) {
    return NomStore.move(node, refNode, newNode, NomStore.APPEND);
  }

  public static int append(int node, int newNode) {
    return append(node, node, newNode);
  }

  public static int insertInChildren(int node, int refNode, int newNode) {
    return NomStore.move(node, refNode, newNode, NomStore.INSERT_IN_CHILDREN);
  }

  public static int appendToChildren(int node, int refNode, int newNode) {
    return NomStore.move(node, refNode, newNode, NomStore.APPEND_TO_CHILDREN);
  }
  
  public static int appendToChildren(int node, int newNode) {
    return appendToChildren(node, node, newNode);
  }

  /**
   * A zero node returns 0 without calling the store; with descendants set the node goes through
   * duplicate, otherwise through duplicateElement.
   */
  public static int clone(int node, boolean descendants) {
    if (node == 0) {
      return 0;
    }
    if (descendants) {
      return duplicate(node, node);
    }
    return duplicateElement(node);
  }

  public static int duplicate(int node, int refNode) {
    return NomStore.duplicate(node, refNode);
  }

  public static int duplicateElement(int node) {
    return NomStore.duplicateElement(node);
  }

  public static int duplicate(int node) {
    return duplicate(node, node);
  }

  /**
   * These mirror the move methods above, with the same mode constants, but call
   * NomStore.duplicateAndMove instead.
   */
  public static int duplicateAndInsert(int node, int refNode, int newNode) {
    return NomStore.duplicateAndMove(node, refNode, newNode, NomStore.INSERT);
  }

  public static int duplicateAndAdd(int node, int refNode, int newNode) {
    return NomStore.duplicateAndMove(node, refNode, newNode, NomStore.ADD);
  }

  public static int duplicateAndAppend(int node, int refNode, int newNode) {
    return NomStore.duplicateAndMove(node, refNode, newNode, NomStore.APPEND);
  }

  public static int duplicateAndInsertInChildren(int node, int refNode, int newNode) {
    return NomStore.duplicateAndMove(node, refNode, newNode, NomStore.INSERT_IN_CHILDREN);
  }

  public static int duplicateAndAppendToChildren(int node, int refNode, int newNode) {
    return NomStore.duplicateAndMove(node, refNode, newNode, NomStore.APPEND_TO_CHILDREN);
  }

  public static void setName(int node, String name) {
    NodeOps.setName(node, name);
  }

  public static String getName(int node) {
    return NodeOps.getName(node);
  }

  public static void setData(int node, String data) {
    NodeOps.setData(node, data);
  }

  /**
   * getData and getDataWithDefault differ only in the last flag passed to NomStore.getData; the
   * one-argument getData passes null as the default.
   */
  public static String getData(int node, String defaultData) {
    return NomStore.getData(node, defaultData, false);
  }

  public static String getDataWithDefault(int node, String defaultData) {
    return NomStore.getData(node, defaultData, true);
  }

  public static String getData(int node) {
    return getData(node, null);
  }

  /**
   * Walks the children in order and returns the data of the first child of type 16, or defaultData
   * when the loop runs out; the walk stops as soon as a sibling handle is not positive.
   */
  public static String getDataOfFirstDataChild(int node, String defaultData) {
    int children = Node.getFirstChild(node);
    while (children > 0) {
      // 16 is the data node type
      if (Node.getType(children) == 16) {
        return Node.getData(children, defaultData);
      }
      children = Node.getNextSibling(children);
    }
    return defaultData;
  }

  public static void setAttribute(int node, String name, String value) {
    NodeOps.setAttribute(node, name, value);
  }

  public static String getAttribute(int node, String name) {
    // Passes null as the default value to NodeOps.getAttribute; the three-argument overload lets
    // the caller choose another default.
    return NodeOps.getAttribute(node, name, null);
  }

  public static int removeAttribute(int node, String name) {
    return NodeOps.removeAttribute(node, name);
  }

  public static int removeAttributesRecursive(int node, String name, String namespace,
      String value, String qualifier) {
    return NodeOps.removeAttributesRecursive(node, name, namespace, value, qualifier);
  }

  public static int getNumAttributes(int node) {
    return NodeOps.getNumAttributes(node);
  }

  public static String getAttributeName(int node, int index) {
    return NodeOps.getAttributeName(node, index);
  }

  public static String getAttributeLocalName(int node, int index) {
    return NodeOps.getAttributeLocalName(node, index);
  }

  public static String getAttributePrefix(int node, int index) {
    return NodeOps.getAttributePrefix(node, index);
  }

  public static String getAttributeNamespaceURI(int node, int index) {
    return NodeOps.getAttributeNamespaceURI(node, index);
  }

  public static int getType(int node) {
    return NodeOps.getType(node);
  }

  public static int getCompoundType(int node) {
    return NodeOps.getCompoundType(node);
  }

  public static int getDataType(int node) {
    return NodeOps.getDataType(node);
  }

  public static int getParent(int node) {
    return NodeOps.relative(node, NodeOps.PARENT);
  }

  public static int getFirstChild(int node) {
    return NodeOps.relative(node, NodeOps.FIRST);
  }

  public static int getLastChild(int node) {
    return NodeOps.relative(node, NodeOps.LAST);
  }

  public static int getPreviousSibling(int node) {
    return NodeOps.relative(node, NodeOps.PREVIOUS);
  }

  public static int getNextSibling(int node) {
    return NodeOps.relative(node, NodeOps.NEXT);
  }

  public static int getNumChildren(int node) {
    return NodeOps.getNumChildren(node);
  }

  public static int getNumSiblings(int node) {
    // Sum of the previous and next sibling counts; for example, 2 previous and 2 next give 4.
    return getNumPreviousSiblings(node) + getNumNextSiblings(node);
  }

  public static int getNumPreviousSiblings(int node) {
    return NodeOps.getNumPreviousSiblings(node);
  }

  public static int getNumNextSiblings(int node) {
    return NodeOps.getNumNextSiblings(node);
  }

  public static byte[] write(int node, int maxSize, int flags) {
    return writeBytes(node, maxSize, flags);
  }

  public static byte[] write(int node, boolean pretty) {
    if (pretty) {
      return write(node, node, WRITE_PRETTY);
    } else {
      return write(node, node, WRITE_NORMAL);
    } 
  }

  /**
   * A null byte array becomes the empty string; otherwise the bytes are decoded as UTF-8, and if
   * that decoding throws, they are decoded again with the platform default charset.
   */
  public static String writeToString(int node, boolean pretty) {
    byte[] writeBytes = write(node, pretty);
    try {
      if (writeBytes == null) {
        return "";
      } else {
        return new String(writeBytes, "UTF-8");
      } 
    } catch (Exception uee) {
      if (writeBytes != null) {
        return new String(writeBytes);
      } else {
        return "";
      } 
    } 
  }

  private static byte[] writeBytes(int node, int maxSize, int flags) {
    return NomStore.write(node, maxSize, flags);
  }

  public static final void writeToFile(int node, int maxSize, String filename, int flags)
      throws XMLException {
    NomStore.writeToFile(node, maxSize, filename, flags);
  }

  /**
   * Scans the children in order and returns the first one of type 8, or 0 when none matches or the
   * node has no children.
   */
  public static int getFirstElement(int node) {
    int child = getFirstChild(node);
    while (child != 0) {
      // 8 is the element node type
      if (getType(child) == 8) {
        return child;
      }
      child = getNextSibling(child);
    }
    return 0;
  }

  /**
   * Same scan as getFirstElement but for type 16; unlike getDataOfFirstDataChild it returns the
   * handle, and 0 when nothing matches.
   */
  public static int getFirstDataNode(int node) {
    int child = getFirstChild(node);
    while (child != 0) {
      // 16 is the data node type
      if (getType(child) == 16) {
        return child;
      }
      child = getNextSibling(child);
    }
    return 0;
  }

  public static String getAttribute(int node, String attribute, String defaultValue) {
    return NodeOps.getAttribute(node, attribute, defaultValue);
  }

  public static int getAttributeInt(int node, String attribute, int defaultValue) {
    return NodeOps.getAttributeInt(node, attribute, defaultValue);
  }
  
  public static int getElement(int element, String name) {
    return NodeOps.getElement(element, name);
  }
  
  public static boolean nameEquals(int element, String expression) {
    return NodeOps.nameEquals(element, expression);
  }
  
  public static Document getDocument(int node) {
    return NodeOps.getDocument(node);
  }
  
  private static long getDocId(int node) {
    return NomStore.documentOf(node);
  }

  /**
   * These are package-private hooks for tracking where nodes were allocated.
   */
  static void setTrackAllocationStackTraces(boolean track) {
    // Writes NomStore's static field directly, so the setting is shared by every caller until it
    // is changed again.
    NomStore.s_trackAllocations = track;
  }
  static void printAllocationRegistration() {
    NomStore.printAllocations();
  }
  static String getAllocationStackTraceXML(int node) {
    return NomStore.allocationTrace(node);
  }
}
