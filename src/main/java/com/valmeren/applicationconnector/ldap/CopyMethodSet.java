/*
 * Copies an LDAP method set entry, and the entries one level below it, to a new method set under
 * the calling user's organization. prepare validates the request dn, builds the target DN and
 * reads the source entry and its children. commit then copies the set first and each method after
 * it, each under the new set DN. Every copied entry is appended to the response as
 * tuple/old/entry, with the entry's dn set to the copy's DN. Failures are written as SOAP faults
 * on the response.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

class CopyMethodSet extends LDAPMethod {
  private LDAPConnection ldapConnection;
  private LDAPEntry entry;
  private LDAPEntry[] childEntries;
  private String newMethodsetDN;
  /**
   * Handle of a tuple being built; it is reset to 0 once attached to the response, so finalize
   * deletes only a tuple that was never attached.
   */
  private int tuple;

  static CordysLogger ldapLogger = CordysLogger
      .getCordysLogger("Cordys.Integrator.LDAP");

  boolean prepare() {
    ldapConnection = directory.getConnection();
    String methodsetDN = Node.getDataElement(requestInterface, "dn", "");
    //get the call user DN
    String userDN = request.getSOAPTransaction().getUserCredentials().getOrganizationalUser();
    // An empty or blank dn gives a protocol fault with error code WCP-5-0002, and nothing is read.
    if (methodsetDN.trim().length() == 0) {
      int detail = response.createSOAPFault("Server.LDAPError",
          "Please specify the DN of the method set.");
      Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
      Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol",
          detail);
      return false;
    }
    //get the Organization DN from call user DN
    String organizationDN = userDN.substring(userDN.indexOf(",cn=organizational users,")
        + ",cn=organizational users,".length(), userDN.length());
    // The first RDN is kept: "cn=ms,cn=method sets,o=a" gives "cn=ms", and with organization "o=b"
    // the new DN becomes "cn=ms,cn=method sets,o=b".
    String methodSetCN = methodsetDN.substring(0, methodsetDN.indexOf(","));
    newMethodsetDN = new StringBuffer().append(methodSetCN).append(",cn=method sets,").append(organizationDN).toString();
    try {
      entry = directory.read(methodsetDN);
      // get all the method set child entries using the search based on objectclass
      childEntries = getLDAPEntries(methodsetDN, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
      return true;
    } catch (DirectoryException le) {
      // A missing entry gets a fault with code WCP-5-0083; any other directory error gets a plain
      // fault with its message.
      if (le.getResultCode() != LDAPException.NO_SUCH_OBJECT) {
        response.createSOAPFault("Server.LDAPError", new StringBuffer().append("Cannot read '")
            .append(methodsetDN).append("': ").append(le.getMessage()).toString());
        return false;
      } else {
        int detail = response.createSOAPFault("Server.LDAPError",
            new StringBuffer().append("'").append(methodsetDN).append("' could not be found. Please Ensure whether correct Method Set DN is provided.").toString());
        Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0083", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)",
            detail);
      }
    }
    // Reached after the not-found fault, so prepare reports failure in both error branches.
    return false;
  }

  private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter, String[] attributeNames,
      boolean withValues) {
    try {
      return directory.search(dn, scope, filter, attributeNames, withValues);
    } catch (DirectoryException le) {
      return new LDAPEntry[0];
    }
  }

  private void copyMethodSet() {
    try {
      copyEntry(newMethodsetDN, entry);
    } catch (LDAPException ldapException) {
      // A duplicate is recognised by "already exists" in the result code text.
      if (ldapException.resultCodeToString().toLowerCase().indexOf("already exists") >= 0) {
        int detail = response.createSOAPFault("Server.LDAPError",
            new StringBuffer().append("Cannot copy. The '").append(newMethodsetDN).append("' method set already exists.").toString());
        Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0081", detail);
        Node.getDocument(detail).createTextElement("errordescription",
            "Object alreay exists in LDAP", detail);
      } else {
        response.createSOAPFault("Server.LDAPError", new StringBuffer().append("Cannot copy '")
            .append(newMethodsetDN).append("': ").append(ldapException.getMessage()).toString());
        // For failures other than duplicates the child list is emptied, so copyMethods copies
        // nothing. After a duplicate fault the children are still copied.
        childEntries = new LDAPEntry[0];
      }
    }

  }

  private void copyMethods() {
    for (int i = 0; i < childEntries.length; i++) {
      // The method's first RDN is moved under the new set DN: "cn=m1,<old set>" becomes
      // "cn=m1,<newMethodsetDN>".
      String methodCN = childEntries[i].getDN().substring(0, childEntries[i].getDN().indexOf(","));
      String methodDN = new StringBuffer().append(methodCN).append(",").append(newMethodsetDN).toString();
      try {
        copyEntry(methodDN, childEntries[i]);
      } catch (LDAPException ldapException) {
        if (ldapException.resultCodeToString().toLowerCase().indexOf("already exists") >= 0) {
          int detail = response.createSOAPFault("Server.LDAPError",
              new StringBuffer().append("Cannot copy. The method set '").append(newMethodsetDN).append("' already exists.").toString());
          Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0081", detail);
          Node.getDocument(detail).createTextElement("errordescription",
              "Object alreay exists in LDAP", detail);
        } else {
          response.createSOAPFault("Server.LDAPError", new StringBuffer().append("Cannot copy '")
              .append(methodDN).append("': ").append(ldapException.getMessage()).toString());
          // A failure other than a duplicate stops the remaining methods; a duplicate adds a fault
          // and the loop goes on.
          return;
        }
      }
    }
  }

  private void copyEntry(String dn, LDAPEntry entry) throws LDAPException {
    try {
      // The copy reuses the source entry's attribute set under the new DN.
      ldapConnection.add(new LDAPEntry(dn, entry.getAttributeSet()));
      // want to output the new created entry as a tuple
      tuple = document.createElement("tuple");
      int old = document.createElement("old", tuple);
      // convert the old entry to xml
      EntryToXML.appendToChildren(entry, old);
      int entryNode = Find.firstMatch(old, "fChild<entry>");
      // The output shows the source's attributes but carries the copy's DN.
      Node.setAttribute(entryNode, "dn", dn);
      // to output to the soap response
      Node.appendToChildren(tuple, response.getXMLNode());
      // set to zero, the tuple now belongs to the response
      tuple = 0;
    } catch (LDAPException ldapException) {
      // The tuple is only built after the add succeeds, so a failed add leaves no output for that
      // entry.
      throw ldapException;
    }
  }

  void commit() {
    // The set must be copied first, because the methods are added beneath the new set DN.
    copyMethodSet();
    copyMethods();
    if (ldapLogger.isInfoEnabled())
    	ldapLogger.info(new StringBuffer().append("Response from LDAP Service is ...\n").append(Node.writeToString(response.getXMLNode(), true)).toString());
  }

  protected void finalize() {
    // Deletes a tuple that was left unattached; tuple is 0 once it belongs to the response.
    Node.delete(tuple);
  }
}
