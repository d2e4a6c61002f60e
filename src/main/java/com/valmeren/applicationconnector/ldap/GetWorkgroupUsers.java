package com.valmeren.applicationconnector.ldap;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Arrays;

/**
 * Used to get all the members of the used workGroup. 
 * @see GetLDAPMethod
 */
class GetWorkgroupUsers extends LDAPMethod
{
  private int tupleParent;

  /** Logger for the Cordys LDAP Connector */
  static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

  /**
   * Prepares this method for processing.
   *
   * @return true if method prepared successfully.
   */
  boolean prepare()
  {
    String consortium = Node.getDataElement(requestInterface, "consortium", "");
    String workgroup = Node.getDataElement(requestInterface, "workgroup", "");
    String sort = Node.getDataElement(requestInterface, "sort", "");
    // For example, workgroup w1, consortium c1 and root o=r give cn=workgroup
    // users,cn=w1,cn=c1,cn=consortia,o=r.
    String dn = "cn=workgroup users,cn=" + workgroup + ",cn=" + consortium + ",cn=consortia," + directory.getDirectorySearchRoot();
    
    // Created before the try block, so finalize has a node to delete even when the search fails.
    this.tupleParent = this.document.createElement("dummy");
    try
    {
      // get the consortia user entries of the workgroup
      String filter = "(objectclass=busconsortiauser)";
      LDAPEntry[] workgroupUsers = directory.search(dn, LDAPConnection.SCOPE_SUB, filter, null, false);
      // Any sort value other than ascending or descending, in any case, keeps the server's order.
      if (sort.equalsIgnoreCase("ascending")) {
        Arrays.sort(workgroupUsers, new LDAPCompareAttrNames("cn", true));
      } else if (sort.equalsIgnoreCase("descending")) {
        Arrays.sort(workgroupUsers, new LDAPCompareAttrNames("cn", false));
      }
      for (int i = 0; i < workgroupUsers.length; i++) {
        LDAPEntry users = workgroupUsers[i];
        int tuple = this.document.createElement("tuple", this.tupleParent);
        int old = this.document.createElement("old", tuple);
        int usersNode = this.document.createElement("workgroupusers", old);
        // Each tuple holds the entry's attributes plus the requested workgroup and consortium
        // names.
        EntryToAbstractXMLFormat.appendToChildren(users, usersNode);
        this.document.createTextElement("workgroup", workgroup, usersNode);
        this.document.createTextElement("consortium", consortium, usersNode);
      }
      return true;
    }
    catch (LDAPException le)
    {
      // A connect error stops the processor and still adds a fault. A missing base DN returns
      // false with no fault.
      if (le.getResultCode() == LDAPException.CONNECT_ERROR) {
        this.stopProcessor();
      }
      if (le.getResultCode() != LDAPException.NO_SUCH_OBJECT)
      {
        int detail = this.response.createSOAPFault("Server.LDAPError", le.toString());
        Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0083", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
      }
    }
      // Reached only after an exception, because the try block returns true on success.
      return false;
  
  }

  /**
   * This method commits the changes made to document to the repository. Since no
   * actual operation was performed on the repository, there is nothing to commit.
   */
  void commit()
  {
    Node.appendToChildren(Node.getFirstChild(this.tupleParent), 0, this.response.getXMLNode());
    if(ldapLogger.isInfoEnabled())
        ldapLogger.info("Response from LDAP Service is ...\n"
                + Node.writeToString(this.response.getXMLNode(), true));
  }

  protected void finalize()
  {
    Node.delete(this.tupleParent);
  }

}
