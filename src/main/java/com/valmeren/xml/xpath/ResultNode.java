package com.valmeren.xml.xpath;

import com.valmeren.xml.xpath.exception.IllegalOperationException;

/**
 * Provides wrapper methods for the native result node object. 
 *
 */
public class ResultNode
{

  /**
   * Every native call here takes a handle to a native result node. The public wrappers only pass
   * handles that are greater than 0.
   */
  private static int getNomNode(long iRes) {
    return XPathSupport.item(iRes).node;
  }
  private static int getType(long iRes) {
    return XPathSupport.item(iRes).type;
  }
  private static String getResultNodeName(long iRes) {
    XPathSupport.ResultItem it = XPathSupport.item(iRes);
    return it.attribute != null ? it.attribute : com.valmeren.xml.nom.Node.getName(it.node);
  }
  private static void setAttributeValue(long iRes, String sValue) {
    XPathSupport.ResultItem it = XPathSupport.item(iRes);
    if (it.attribute != null) {
      com.valmeren.xml.nom.Node.setAttribute(it.node, it.attribute, sValue);
    } else {
      com.valmeren.xml.nom.Node.setData(it.node, sValue);
    }
  }
  private static String getAttributeValue(long iRes) {
    return XPathSupport.value(XPathSupport.item(iRes));
  }
  /**
   * Constant to identify the Result Node Type
   */
  public static int ATTRIBUTE = 15;

  /**
   * Constructor.
   */
  private ResultNode()
  {
  }

  /**
   * Returns the stringValue of the native ResultNode.
   * The value of the node is represented differently -
   * If the Result Node is a data node, then the value of the Node is its data.
   * If the Node is an element node, then value returned by this function is the user defined data.
   * @param iRes The handle to the C level JResultNode wrapped as long 
   * @return String - The value.
   */
  public static String getStringValue(long iRes)
  {
    // Handles of 0 or below throw IllegalOperationException. No throws clause is declared, so that
    // exception is unchecked.
    if(iRes > 0)
      return getAttributeValue(iRes);
    else
      throw new IllegalOperationException("Invalid ResultNode handle.");
  }//end getStringValue.

  /**
   * Checks if the ResultNode is of type Attribute.
   * @param iRes The handle to the C level JResultNode object wrapped as long
   * @return boolean
   */
  public static boolean isAttribute(long iRes)
  {
    if(iRes > 0) {
      // This compares with the ATTRIBUTE field as it is at call time. The field is not final.
      return (getType(iRes) == ATTRIBUTE);
    }
    else {
      throw new IllegalOperationException("Invalid ResultNode handle.");
    }
  }//end isAttribute().
  
  /**
   * Convenience method to compare the type of the resultNode with ELEMENT.
   * @param iRes long
   * @return boolean
   */
  public static boolean isElement(long iRes)
  {
    // This uses the same element type code that Node.getFirstElement tests for.
    if(iRes > 0) {
      // 8 is the element node type
      return (getType(iRes) == 8);
    }
    else {
      throw new IllegalOperationException("Invalid ResultNode handle.");
    }
  }//end isElement().

  /**
   * Returns the NomNode that this Node points to.
   * @param iResultNode The handle to the C level JResultNode object wrapped as long
   * @return int
   */
  public static int getElementNode(long iResultNode)
  {
    // The handle check is the same as in the other accessors, so a handle of 0 or below never
    // reaches getNomNode.
    if(iResultNode > 0) {
      return getNomNode(iResultNode);
    }
    else {
      throw new IllegalOperationException("Invalid ResultNode handle.");
    }
  }//end getElementNode().
  /**
   * Convenience method to get the name of the ResultNode,
   * If this result node is of type attribute () returns 
   * "Attribute:Name" otherwise its the name of the element.
   * @param iRes The handle to the C level JExpression object wrapped as long
   * @return String 
   */
  public static String getName(long iRes)
  {
    // Handles of 0 or below are rejected before the native call.
    if(iRes > 0)
      return getResultNodeName(iRes);
    else
      throw new IllegalOperationException("Invalid ResultNode handle.");
  }//end getName().
}
