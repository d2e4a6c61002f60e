package com.valmeren.xml.nom;

/**
 * Static helpers that run xpath-like searches over native node handles. Results are ints, and the
 * shown code treats a 0 handle as "no node".
 */
public class Find {
  private Find() {
  }

  /**
   * Finds the first match of a xpath-like expression within a node.
   *
   * @param base int
   *        The node you are searching within.
   * @param expression String
   *        The xpath-like expression.
   * @return int
   *        The first node that matches the expression.
   */
  public static int first(int base, String expression) {
    return FindOps.first(base, expression);
  }
  
  /**
   * Finds the first match of a xpath-like expression within a list of nodes.
   *
   * @param oList int
   *        The list of nodes you are searching within.
   * @param iContext int
   *        The context node.
   * @param expression String
   *        The xpath-like expression.
   * @return int
   *        The first node that matches the expression.
   */
  public static int firstInList(int oList, int iContext, String expression) {
    return FindOps.firstInList(oList, expression);
  }

  /**
   * Finds the first match of a xpath-like expression within a node.
   * The original xpath-like expression is modified so that it always
   * starts searching from the base node.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return int
   *        The first node that matches the expression.
   */
  public static int firstMatch(int base, String name) {
    return FindOps.first(base, name);
  }
  
  /**
   * Finds the first match of a xpath-like expression within a node.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return String
   *        The data of the first node that matches the expression.
   */
  public static String firstData(int base, String name, String defaultData) {
    // There is no match check here: a 0 from firstMatch goes straight to Node.getData along with
    // defaultData.
    return Node.getData(firstMatch(base, name), defaultData);
  }

  /**
   * Finds the first match of a xpath-like expression within a node.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return String
   *        The data of the first node that matches the expression.
   */
  public static String firstDataWithDefault(int base, String name, String defaultData) {
    // This is the same as firstData except that it calls Node.getDataWithDefault, so the two can
    // differ in how the default is applied.
    return Node.getDataWithDefault(firstMatch(base, name), defaultData);
  }

  /**
   * Finds the first match of a xpath-like expression within a node and then
   * returns the first element that belongs to that node.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return int
   *        The first element of the first node that matches the expression.
   */
  public static int firstElement(int base, String name) {
    // When the match has no element among its children, getFirstElement walks past every child and
    // returns 0.
    return Node.getFirstElement(firstMatch(base, name));
  }

  /**
   * Finds all nodes that match the given expression and then returns
   * their data in an array.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return String[]
   *        All the data of the nodes that matched the expression
   */
  public static String[] data(int base, String name) {
    // The array has exactly one entry per slot that match returns, and that includes any trailing
    // 0 slots.
    int[] nodes = match(base, name);
    String[] data = new String[nodes.length];
    for (int i = 0; i < nodes.length; ++i) {
      // The one-argument getData passes null as the default data.
      data[i] = Node.getData(nodes[i]);
    }
    return data;
  }

  /**
   * Finds all siblings that match the given expression and then returns
   * their first elements in an array.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return int[]
   *        All the first elments of the nodes that matched the expression
   */
  public static int[] firstElements(int base, String name) {
    // There is one entry per slot of match's array. A node without an element child gives 0 in its
    // slot.
    int[] nodes = match(base, name);
    int[] elements = new int[nodes.length];
    for (int i = 0; i < nodes.length; ++i) {
      elements[i] = Node.getFirstElement(nodes[i]);
    }
    return elements;
  }

  /**
   * Finds the first match of a xpath-like expression within a list of nodes.
   * The original xpath-like expression is modified so that it always
   * starts searching from the base node.
   *
   * @param oList int
   *        The list of nodes you are searching within.
   * @param iContext int
   *        The context node.
   * @param name String
   *        The xpath-like expression.
   * @return int
   *        The first node that matches the expression.
   */
  public static int firstMatchInList(int oList, int iContext, String name) {
    return FindOps.firstInList(oList, name);
  }

  /**
   * Finds all siblings that match the given expression and then returns
   * them in an array.
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return int[]
   *        All the nodes that matched the expression
   */
  public static int[] match(int base, String name) {
    // matchAll builds a temporary tree with one child per match, and each child's data holds a
    // matched node handle as text. A 0 means no tree was built, so nothing needs deleting.
    int result = matchAll(base, name);
    if (result == 0) {
      return new int[0];
    }
    // find the worst-case scenario for the size of the int array to be returned
    int lastChild = Node.getLastChild(result);
    try {
      // the following will give us back an integer between 0 and x-1 where there are x matches in
      // total
      int maxIdx = Integer.parseInt(Node.getName(lastChild).substring(1));
      // This relies on the tree having at most maxIdx + 1 children. Slots not reached by the loop
      // stay 0.
      int[] ret = new int[maxIdx + 1];
      
      int child = Node.getFirstChild(result);
      int index = 0;
      while (child != 0) {
        // A child without data reads as "0" and so stores handle 0. Non-numeric data throws
        // NumberFormatException, which is caught below.
        ret[index] = Integer.parseInt(Node.getDataWithDefault(child, "0"));
        child = Node.getNextSibling(child);
        ++index;
      }

      return ret;
    } catch (NumberFormatException nfe) {
      // An unparsable name or data value throws away every match, not just the bad one.
      return new int[0];
    } finally {
      // The temporary tree is deleted on every path. The handles have already been copied into ret
      // as plain ints, so the returned array still holds them.
      Node.delete(result, result);
    }
  }  

  /**
   * Finds all siblings that match the given expression and returns them in a
   * temporary tree
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @return int
   *        A temporary branch that contains all the nodes that were in the
   *        original tree and matched the expression.
   */
  private static int matchAll(int base, String name) {
    return FindOps.matchAll(base, name);
  }
  
  /**
     * Finds all siblings that match the given expression and returns them in a
     * temporary tree
     *
     * @param oList int
     *        The list of nodes you are searching within.
     * @param iContext int
     *        The context node.
     * @param name String
     *        The xpath-like expression.
     * @return int
     *        A temporary branch that contains all the nodes that were in the
     *        original tree and matched the expression.
     */
  public static int matchInList(int oList, int iContext, String name) {
    return FindOps.matchInList(oList, name);
  }
  
  public static int listCompare(int oList, int oList2, int iLeft, int iRight, int iEndLeft, int iEndRight) {
    return FindOps.listCompare(iLeft, iRight);
  }
  
  /**
   * Finds all siblings that match the given expression and returns them in a
   * temporary tree
   *
   * @param base int
   *        The SLATE Node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @param maxNodes int
   *        Max number of nodes to match
   * @param nodeList int[]
   *        An array to fill with the matching SLATE Nodes (must be of size
   *        maxNodes)
   * @return int
   *        The number of matched Nodes.
   */
  public static int nodes(int base, String name, int maxNodes, int[] nodeList) {
    return FindOps.nodes(base, name, maxNodes, nodeList);
  }

  /**
   * Finds the sibiling nodes that match the given expression and returns them in a
   * temporary tree
   *
   * @param base int
   *        The SLATE Node you are searching within.
   * @param sName String
   *        The xpath-like expression.
   * @param maxNodes int
   *        Max number of nodes to match
   * @param nodeList int[]
   *        An array to fill with the matching SLATE Nodes (must be of size
   *        maxNodes)
   * @return int
   *        The number of matched Nodes.
   */
  public static int setOfSiblingNodes(int base, String sName, int maxNodes, int[] nodeList) {
    return FindOps.setOfSiblingNodes(base, sName, maxNodes, nodeList);
  }
  

  /**
   * Checks the given SLATE Node.
   *
   * @param base int
   *        The SLATE Node to check.
   * @return boolean
   *        The result of the native check.
   */
  public static boolean node(int base) {
    return NomStore.node(base) != null;
  }

  /**
   * Finds all siblings that match the given expression
   *
   * @param base int
   *        The node you are searching within.
   * @param name String
   *        The xpath-like expression.
   * @param fh FindHandler
   *        A callback that gets called on every match.
   */
  public static void match(int base, String name, FindHandler fh) {
    int[] nodes = match(base, name);
    for (int i = 0; i < nodes.length; i++) {
      fh.found(nodes[i]);
    }
  }

}
