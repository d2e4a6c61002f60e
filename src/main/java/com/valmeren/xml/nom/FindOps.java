package com.valmeren.xml.nom;

import java.util.ArrayList;
import java.util.List;

/**
 * The bodies of the Find natives, over FindEngine and the NomStore handle table.
 */
final class FindOps {
  private FindOps() {
  }

  static int first(int base, String expression) {
    // The lock is held across evaluation and handle lookup so the tree cannot change in between.
    synchronized (NomStore.class) {
      List<NomNode> r = FindEngine.eval(NomStore.node(base), expression);
      return r.isEmpty() ? 0 : NomStore.handle(r.get(0));
    }
  }

  /** The nodes of the run starting at oList that, taken as base, match the expression. */
  private static List<NomNode> inList(int oList, String expression) {
    List<NomNode> all = new ArrayList<NomNode>();
    // Walks oList and its following siblings through next.
    for (NomNode n = NomStore.node(oList); n != null; n = n.next) {
      for (NomNode m : FindEngine.eval(n, expression)) {
        // A node matched from two members of the run is kept once, at its first position.
        if (!all.contains(m)) {
          all.add(m);
        }
      }
    }
    return all;
  }

  static int firstInList(int oList, String expression) {
    synchronized (NomStore.class) {
      List<NomNode> r = inList(oList, expression);
      return r.isEmpty() ? 0 : NomStore.handle(r.get(0));
    }
  }

  /**
   * A temporary parentless element in the base's document with one child per match, named n0,
   * n1, ..., whose data is the matched handle; 0 when nothing matches.
   */
  private static int tree(NomNode base, List<NomNode> r) {
    if (r.isEmpty()) {
      return 0;
    }
    int list = NomStore.createElement(base.doc.handle, "matches", 0);
    for (int i = 0; i < r.size(); i++) {
      // The data is the match's handle as decimal text, e.g. handle 42 as the first match gives n0
      // with "42".
      NomStore.createDataElement(0L, "n" + i, String.valueOf(NomStore.handle(r.get(i))), list, false);
    }
    return list;
  }

  static int matchAll(int base, String name) {
    synchronized (NomStore.class) {
      NomNode b = NomStore.node(base);
      return tree(b, FindEngine.eval(b, name));
    }
  }

  static int matchInList(int oList, String name) {
    synchronized (NomStore.class) {
      return tree(NomStore.node(oList), inList(oList, name));
    }
  }

  static int listCompare(int left, int right) {
    synchronized (NomStore.class) {
      // 0 for equal trees, 1 otherwise.
      return FindEngine.same(NomStore.node(left), NomStore.node(right)) ? 0 : 1;
    }
  }

  private static int fill(List<NomNode> r, int maxNodes, int[] nodeList) {
    // Copies at most maxNodes and at most the array length; a null array takes none. Returns the
    // number copied.
    int n = Math.min(r.size(), Math.min(maxNodes, nodeList == null ? 0 : nodeList.length));
    for (int i = 0; i < n; i++) {
      nodeList[i] = NomStore.handle(r.get(i));
    }
    return n;
  }

  static int nodes(int base, String name, int maxNodes, int[] nodeList) {
    synchronized (NomStore.class) {
      return fill(FindEngine.eval(NomStore.node(base), name), maxNodes, nodeList);
    }
  }

  /** Matches among base and its following siblings, each taken as base in turn. */
  static int setOfSiblingNodes(int base, String name, int maxNodes, int[] nodeList) {
    synchronized (NomStore.class) {
      return fill(inList(base, name), maxNodes, nodeList);
    }
  }
}
