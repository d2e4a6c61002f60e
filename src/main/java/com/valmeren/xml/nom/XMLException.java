/*
 * Checked exception for node-store failures; Node.writeToFile declares it.
 */
package com.valmeren.xml.nom;

public class XMLException extends java.lang.Exception {
  public XMLException() {
    super();
  }
  public XMLException(String msg) {
    super(msg);
  }
  
}
