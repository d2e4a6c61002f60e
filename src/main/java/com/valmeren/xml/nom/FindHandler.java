package com.valmeren.xml.nom;

/**
 * Callback of Find.match(int, String, FindHandler): called once for every matching node, in
 * document order.
 */
public interface FindHandler {
  /**
   * node is the handle of the matching node.
   */
  void found(int node);
}
