package com.valmeren.xml.nom;

/**
 * Static wrappers over native node handles. The Java-side helpers return 0 for a 0 parent or node
 * rather than calling native code.
 */
public class Node {

  /**
   * Flag values for writeBytes and writeToFile.
   */
  public static final int WRITE_NORMAL = 0;
  public static final int WRITE_PRETTY = 1;
  public static final int WRITE_HEADER = 2;

  private Node() {
  }

  public static native String getPrefix(int node);

  public static native String getLocalName(int node);

  public static native String getNamespaceURI(int node);

  public static native int getRoot(int node);

  /**
   * This is only an alias of setDataElement and keeps the same arguments and result.
   */
  public static int rewriteTextElement(int element, String name, String text) {
    return setDataElement(element, name, text);
  }

  public static native int setDataElement(int element, String name, String text);

  public static native int setCDataElement(int element, String name, String text);

  public static int createElement(String name, int parent) {
    // A 0 parent returns 0 without creating anything, so these helpers never create a node without
    // a parent.
    if (parent == 0) {
      return 0;
    }
    return Document.createElementNode(0L, name, parent);
  }

  public static int createTextElement(String name, String data, int parent) {
    if (parent == 0) {
      return 0;
    }
    // A null data value is sent to the native layer as the empty string.
    return Document.createDataElement(0L, name, data != null ? data : "", parent);
  }

  public static int createCDataElement(String name, String data, int parent) {
    if (parent == 0) {
      return 0;
    }
    // createCDataNode takes the data before the name, which is the reverse of createDataElement.
    return Document.createCDataNode(0L, data != null ? data : "", name, parent);
  }

  public static native String getDataElement(int node, String name, String defaultData);

  public static native void delete(int node, int parent);

  /**
   * The one-argument overloads of delete, unlink, insert, add, append and appendToChildren pass
   * the node again as the second argument.
   */
  public static void delete(int node) {
    delete(node, node);
  }

  public static native int unlink(int node, int parent);

  public static int unlink(int node) {
    return unlink(node, node);
  }

  public static native int insert(int node, int refNode, int newNode);

  public static int insert(int node, int newNode) {
    return insert(node, node, newNode);
  }

  public static native int add(int node, int refNode, int newNode);

  public static int add(int node, int newNode) {
    return add(node, node, newNode);
  }

  public static native int append(int node, int refNode, int newNode);

  public static int append(int node, int newNode) {
    return append(node, node, newNode);
  }

  public static native int insertInChildren(int node, int refNode, int newNode);

  public static native int appendToChildren(int node, int refNode, int newNode);
  
  public static int appendToChildren(int node, int newNode) {
    return appendToChildren(node, node, newNode);
  }

  /**
   * A 0 node returns 0. With descendants true the node is copied through duplicate, otherwise only
   * the element is copied through duplicateElement.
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

  public static native int duplicate(int node, int refNode);

  public static native int duplicateElement(int node);

  public static int duplicate(int node) {
    return duplicate(node, node);
  }

  public static native int duplicateAndInsert(int node, int refNode, int newNode);

  public static native int duplicateAndAdd(int node, int refNode, int newNode);

  public static native int duplicateAndAppend(int node, int refNode, int newNode);

  public static native int duplicateAndInsertInChildren(int node, int refNode, int newNode);

  public static native int duplicateAndAppendToChildren(int node, int refNode, int newNode);

  public static native void setName(int node, String name);

  public static native String getName(int node);

  public static native void setData(int node, String data);

  public static native String getData(int node, String defaultData);

  public static native String getDataWithDefault(int node, String defaultData);

  public static String getData(int node) {
    return getData(node, null);
  }

  /**
   * This loop stops at any handle that is not positive, which is stricter than the != 0 test in
   * getFirstDataNode. With no data child it returns defaultData.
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

  public static native void setAttribute(int node, String name, String value);

  public static native String getAttribute(int node, String name);

  public static native int removeAttribute(int node, String name);

  public static native int removeAttributesRecursive(int node, String name, String namespace,
      String value, String qualifier);

  public static native int getNumAttributes(int node);

  public static native String getAttributeName(int node, int index);

  public static native String getAttributeLocalName(int node, int index);

  public static native String getAttributePrefix(int node, int index);

  public static native String getAttributeNamespaceURI(int node, int index);

  public static native int getType(int node);

  public static native int getCompoundType(int node);

  public static native int getDataType(int node);

  public static native int getParent(int node);

  public static native int getFirstChild(int node);

  public static native int getLastChild(int node);

  public static native int getPreviousSibling(int node);

  public static native int getNextSibling(int node);

  public static native int getNumChildren(int node);

  public static native int getNumSiblings(int node);

  public static native int getNumPreviousSiblings(int node);

  public static native int getNumNextSiblings(int node);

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
   * A null byte array gives the empty string. If UTF-8 decoding throws, the bytes are decoded with
   * the platform default charset instead.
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

  private static native byte[] writeBytes(int node, int maxSize, int flags);

  public static final native void writeToFile(int node, int maxSize, String filename, int flags)
      throws XMLException;

  /**
   * Only direct children are searched. The result is 0 when there is no child or no element child.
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
   * Only direct children are searched. The result is 0 when no child has the data node type.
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

  public static native String getAttribute(int node, String attribute, String defaultValue);

  public static native int getAttributeInt(int node, String attribute, int defaultValue);
  
  public static native int getElement(int element, String name);
  
  public static native boolean nameEquals(int element, String expression);
  
  public static native Document getDocument(int node);
  
  private static native long getDocId(int node);

  /**
   * These are package-private native hooks for tracking where nodes were allocated.
   */
  static native void setTrackAllocationStackTraces(boolean track);
  static native void printAllocationRegistration();
  static native String getAllocationStackTraceXML(int node);
}
