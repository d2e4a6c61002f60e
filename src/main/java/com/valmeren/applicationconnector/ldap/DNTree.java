package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.security.ac.ACLException;
import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.security.ac.AccessControlRequest;
import com.valmeren.security.ac.Registration;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

import java.util.Vector;

/**
 * A DNTree represents an LDAP entry to the ApplicationConnector API. The DN is parsed into the
 * object hierarchy that ApplicationConnector needs. That hierarchy is requested for the access
 * control decision that needs to be taken.
 */
class DNTree {
  // the registration object from the call to getRegistration()
  private Registration registration;

  // the request to be send to the access control layer
  private AccessControlRequest accessControlRequest;

  // the accessControlObject that is the root of all checks
  private AccessControlObject accessControlObject;

  // the entry we're working on
  private LDAPEntry entry;

  // the dn of the entry we're working on
  private String dn;

  // the method we try to evaluate for this
  private String method;

  // a document in which we create elements
  private Document document;

  // a vector of "Leaf" objects, these represent the entries
  private Vector leafs = new Vector();

  // the cordys root dn
  private String cordysRoot;

  /*
   * Builds the access control request for an entry: its dn path and its objectclasses.
   */
  DNTree(String cordysRoot, LDAPEntry entry, String method, Registration registration,
      AccessControlObject accessControlObject) {
    // Both a dn tree and an objectclass tree are built, and every leaf of both must be open for
    // hasAccess to return true.
    this.cordysRoot = cordysRoot;
    this.registration = registration;

    this.entry = entry;
    this.dn = entry.getDN();
    this.method = method;

    accessControlRequest = registration.createAccessControlRequest();
    this.accessControlObject = accessControlObject;

    accessControlRequest.setMethod(method);

    document = Node.getDocument(accessControlRequest.getRootObject());

    createDNTree();
    createObjectClassTree();
  }

  /*
   * Builds the access control request for a single dn with one method.
   */
  DNTree(String cordysRoot,String dn, String method, Registration registration,
      AccessControlObject accessControlObject) {
    // Without an entry there is no objectclass tree, so only the dn leaf is checked.
    this.cordysRoot = cordysRoot;
    this.registration = registration;
    this.dn = dn;
    this.method = method;

    accessControlRequest = registration.createAccessControlRequest();
    this.accessControlObject = accessControlObject;
    accessControlRequest.setMethod(method);

    document = Node.getDocument(accessControlRequest.getRootObject());

    createDNTree();
  }

  /*
   * Transform the dn of an  object in an object tree
   */
  private void createDNTree() {
    String id;

    //access control is performed relative to the cordys root, so the cordys root part
    //of the dn is replaced by 'dc=$root$'.
    int index = dn.lastIndexOf(cordysRoot);
    // Everything from the last match of cordysRoot onward is replaced, e.g. "cn=a,o=org,cn=root"
    // with root "cn=root" becomes "cn=a,o=org,dc=$root$".
    if(index>-1){
    	dn = new StringBuffer().append(dn.substring(0,index)).append("dc=$root$").toString();
    }
    // get the root to which all children will be added
    int root = accessControlRequest.getRootObject();
    // add the root of the DN as a child of this object
    int current = accessControlRequest.addObject("dn", root);

    // Every family member except the last is nested as an object under "dn", and the last becomes
    // the leaf that carries the method.
    DN[] family = DN.getDN(dn).getFamily();

    for (int i = 0; i < family.length - 1; i++) {
      id = family[i].getRDN().toString();
      // An RDN containing $root$ is cut so it starts at "$root$", e.g. "dc=$root$" becomes
      // "$root$".
      if(id.indexOf("$root$")>-1){
    	  current = accessControlRequest.addObject(id.substring(id.lastIndexOf("$root$"),id.length()), current);
      }else{
    	  current = accessControlRequest.addObject(id, current);
      }
    }

    leafs.addElement(new Leaf(family[family.length - 1].getRDN().toString(), method, current));
  }

  /*
   * Transform the objectclass(s) of an object into some kind of a profile. This profile
   * (objectclass tree) is added to the request so access control can be performed on these
   * objectclasses of the current entry.
   */
  private void createObjectClassTree() {
    int root = accessControlRequest.getRootObject();
    int current = accessControlRequest.addObject("objectclass", root);

    String[] objectclasses = LDAPUtil.getStringValues(entry, "objectclass");
    for (int i = 0; i < objectclasses.length; i++)
      // add each objectclass as a leaf to the objectclass object in the root
      leafs.addElement(new Leaf(objectclasses[i], method, current));
  }

  /**
   * Submits the call to the registration object for evaluation
   * 
   * @return true if no one of the leafs returned "blocked"
   */
  boolean hasAccess() throws ACLException {
    // After evaluation, access is refused only when a leaf's method node has acl "blocked"; a
    // missing acl counts as open.
    registration.evaluate(accessControlObject, accessControlRequest);

    int numLeafs = leafs.size();
    for (int i = 0; i < numLeafs; i++) {
      Leaf leaf = (Leaf) leafs.elementAt(i);

      // The loop stops at the first blocked leaf.
      if (!leaf.isMethodOpen(method))
        return false;
    }
    return true;
  }

  /*
   * Represents an object node that has no children. e.g. the string that will be used to perform
   * access control decision on
   */
  private class Leaf {
    private int objectNode;

    Leaf(String objectId, String methodName, int parent) {
      objectNode = accessControlRequest.addObject(objectId, parent);

      addMethod(methodName);
    }

    /*
     * Add a method to the list of methods for this leaf.
     */
    void addMethod(String methodName) {
      // A null method name adds no method node to the leaf.
      if (methodName != null) {
        int methodNode = getMethodNode(methodName);

        // An existing node for the same method name is reused, so repeated calls leave a single
        // element.
        if (methodNode == 0) {
          methodNode = document.createElement("method", objectNode);
          Node.setAttribute(methodNode, "id", methodName);
        }
      }
    }

    /*
     * find the &lt;method... part corresponding to the method in this entry
     * @return 0 if no such node exists, other wise the node handle of the &lt;method .. node
     */
    private int getMethodNode(String methodName) {
      return Find.firstMatch(objectNode, new StringBuffer().append("fChild<method id=\"").append(methodName).append("\">").toString());
    }

    /*
     * Determine if a method is open: open unless its acl is "blocked".
     */
    boolean isMethodOpen(String methodName) {
      return !"blocked".equals(Node.getAttribute(getMethodNode(methodName), "acl"));
    }

    /*
     * determine if the object is open (acl != blocked) in other words this does NOT check whether
     * a method is open.
     */
    boolean isOpen() {
      return !"blocked".equals(Node.getAttribute(objectNode, "acl"));
    }

  }
}
