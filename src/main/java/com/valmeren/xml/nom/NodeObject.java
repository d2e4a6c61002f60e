/*
 * Holds one node handle and deletes that node on finalization unless stopTracking has cleared it
 * first.
 */
package com.valmeren.xml.nom;

public class NodeObject {
  private int node;

  public NodeObject(int node) {
    this.node = node;
  }

  public int getNode() {
    return this.node;
  }

  public int stopTracking() {
    int node = this.node;
    this.node = 0;
    return node;
  }

  protected void finalize() {
    Node.delete(this.node, this.node);
  }
}
