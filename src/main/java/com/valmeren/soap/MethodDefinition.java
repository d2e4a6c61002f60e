/*
 * Holds a web service method's LDAP entry, DN, name, namespace, response tag name, type, package
 * DN and an integer handle to an implementation XML node. clone duplicates that node so each copy
 * has its own handle, and finalize deletes the handle of the object being collected.
 */
package com.valmeren.soap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/** Object created from the directory objects describing a web service.
 */

public class MethodDefinition implements Cloneable {

  private LDAPEntry methodEntry;
  private String type;
  private int implementation;
  private DN methodDN = null;
  private String packageDN = null;
  private String methodName = null;
  private String namespaceName = null;
  private String responseTagName = null;

  MethodDefinition(String methodName, LDAPEntry methodEntry, LDAPEntry methodSetEntry, int implementation, String type, String packageDN) {
    this.methodEntry = methodEntry;
    this.implementation = implementation;
    this.type = type;
    this.methodDN = DN.getDN(methodEntry.getDN());
    this.methodName = methodName;
    // For example, method "GetOrders" gives "GetOrdersResponse"; BodyBlock uses this to name the
    // response element.
    this.responseTagName = methodName + "Response";
    // Taken from the method set entry's labeleduri attribute, null when absent.
    this.namespaceName = LDAPUtil.getStringValue(methodSetEntry, "labeleduri", null);
	this.packageDN = packageDN;
  }

  public LDAPEntry getEntry() {
    return methodEntry;
  }

  public int getImplementation() {
    return implementation;
  }

  public String getType() {
    return type;
  }

  protected void finalize() {
    Node.delete(implementation);
  }

  public DN getMethodDN()
  {
    return methodDN;
  }
  
  /** Gets the package DN of this method set
   */
  public String getPackageDN()
  {
	  return packageDN;
  }

  public String getMethodName()
  {
    return methodName;
  }

  public String getNamespace()
  {
    return namespaceName;
  }

  public String getResponseTagName()
  {
    return responseTagName;
  }

  /**
   * super.clone shares the LDAP entry and DN with the original; only the implementation node is
   * duplicated, so finalize on either object deletes only its own node.
   */
  public Object clone() {
    MethodDefinition md = null;

    try {
      md = (MethodDefinition) super.clone();
      md.implementation = Node.duplicate(implementation);
    } catch (Exception ex) {}

    return md;
  }
}
