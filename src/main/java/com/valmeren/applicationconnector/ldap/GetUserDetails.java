package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 * This Method class implements the <b>GetUserDetails</b> method.
 * <p />
 * <table border="1" width="100%">
 *     <tr><td><b>Input parameter</b></td><td><b>Type</b></td><td><b>Description</b></td></td></tr>
 *     <tr><td>dn</td><td>xsd:string</td><td> The distinguished name an user. If the value is set to "", the authenticated user is returned. </td></tr>
 * </table>
 * <p />
 *
 * <b>Response:</b>
 * <pre>
 *   &lt;SOAP-ENV:Envelope&gt;
 *    &lt;SOAP-ENV:Body&gt;
 *      &lt;tuple&gt;
 *        &lt;old&gt;
 *          &lt;user&gt; {0..n}
 *            &lt;authuserdn&gt;string&lt;/authuserdn&gt; {1}
 *            &lt;description&gt;string&lt;/description&gt; {0..1}
 *            &lt;<b>organization</b>&gt; {0..n}
 *             &lt;dn&gt;<b>string</b>&lt;/dn&gt; {0..n}
 *             &lt;description&gt;string&lt;/description&gt; {0..1}
 *             &lt;organizationaluser&gt; {0..n}
 *               &lt<b>dn</b>&gt;<b>string</b>&lt;/dn&gt; {0..n}
 *             &lt;/organizationaluser&gt;
 *             &lt<b>toolbar</b>&gt;<b>string</b>&lt;/toolbar&gt; {0..n}
 *             &lt<b>menu</b>&gt;<b>string</b>&lt;/menu&gt; {0..n}
 *           ......
 *           ......
 *            &lt;/organization&gt;
 *          &lt;/user&gt;
 *        &lt;/old&gt;
 *      &lt;/tuple&gt;
 *    &lt;/SOAP-ENV:Body&gt;
 *   &lt;/SOAP-ENV:Envelope&gt;
 * </pre>
 * @see GetLDAPMethod
 */
class GetUserDetails extends LDAPMethod
{
  /**
   * Parentless "dummy" holder for the tuples. Commit appends its content to the response, and
   * finalize deletes the holder.
   */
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
    String dn = Node.getDataElement(requestInterface, "dn", "");
    if (dn.trim().length() == 0) // If the DN is empty, get the "authenticated user" from the transaction.
    {
      // An empty or whitespace-only dn falls back to the organizational user in the SOAP
      // transaction's credentials.
      dn = this.request.getSOAPTransaction().getUserCredentials().getOrganizationalUser();
    }

    // Created before the try block, so finalize has a node to delete even when prepare fails.
    this.tupleParent = this.document.createElement("dummy");

    try
    {
      LDAPEntry organizationalUser = directory.read(dn);
      String authenticationUser = LDAPUtil.getStringValue(organizationalUser, "authenticationuser", "");

      LDAPEntry authenticationUserEntry = directory.read(authenticationUser);

      String searchRoot = directory.getDirectorySearchRoot();
      // The value is escaped so that characters in the DN cannot change the filter's structure.
      String filter = "(&(objectclass=busorganizationaluser)(authenticationuser=" + getEscapedFilter(authenticationUser) + "))";
      // This finds every organizational user of the same authentication user under the whole
      // search root, not just the requested dn. Each one yields one organization element.
      LDAPEntry[] organizationalUsers = directory.search(searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false);
      int tuple = this.document.createElement("tuple", this.tupleParent);
      int old = this.document.createElement("old", tuple);

      int userNode = this.document.createElement("user", old);
      this.document.createTextElement("authuserdn", authenticationUserEntry.getDN(), userNode);
      this.document.createTextElement("description", LDAPUtil.getStringValue(authenticationUserEntry, "description", ""), userNode);

      String defaultcontext = LDAPUtil.getStringValue(authenticationUserEntry, "defaultcontext", "");
      for (int i = 0; i < organizationalUsers.length; i++)
      {
        LDAPEntry orgUserEntry = organizationalUsers[i];
        String userDN = orgUserEntry.getDN();

        // The organization is two levels above the organizational user. For example,
        // cn=u1,cn=organizational users,o=org1,cn=root gives o=org1,cn=root.
        String organizationDN = DN.getDN(userDN).getParent().getParent().toRFCString();
        LDAPEntry organizationEntry = directory.read(organizationDN);

        int organizationNode = this.document.createElement("organization", userNode);
        // This is a case-insensitive string match. DNs that differ only in spacing are not marked
        // as default.
        if (defaultcontext.equalsIgnoreCase(organizationDN)) // This one is the default context
        {
          Node.setAttribute(organizationNode, "default", "true");
        }
        this.document.createTextElement("dn", organizationEntry.getDN(), organizationNode);
        // The description falls back from description to o to ou, and to an empty string when none
        // is set.
        String description = LDAPUtil.getStringValue(organizationEntry, "description", LDAPUtil.getStringValue(organizationEntry, "o", LDAPUtil.getStringValue(organizationEntry, "ou", "")));
        this.document.createTextElement("description", description, organizationNode);

        int organizationaluser = this.document.createElement("organizationaluser", organizationNode);
        this.document.createTextElement("dn", orgUserEntry.getDN(), organizationaluser);

        // Toolbars, menus and roles are read only for requests in this namespace. Other namespaces
        // get organizations without them.
        String namespaceURI = Node.getNamespaceURI(requestInterface);
        // Depth
        if (namespaceURI.equals("http://schemas.cordys.com/1.1/ldap"))
        {
          int depth = -2;
          if(depth==-2)
          {
            // getDepth yields -1 for an absent or non-numeric depth, which never reaches 0 by
            // decrement.
            depth= getDepth(requestInterface);
          }
          // The organizational user's toolbars, menus and roles are written under the organization
          // element, not under a separate user element.
          readToolbar(orgUserEntry.getDN(), organizationNode, depth);
        }
      }
      return true;
    }
    catch (LDAPException le)
    {
      int detail;
      // A missing object and a connect error each get their own handling. Every other result code
      // gets a generic fault carrying the exception message.
      if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) // no such object found!
      {
        detail = this.response.createSOAPFault("Server.LDAPError", "'" + dn + "'" + " does not exist on the LDAP server.");
        Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
        return false;
      }
      else if (le.getResultCode() == LDAPException.CONNECT_ERROR)
      {
        this.stopProcessor();
        return false;
      }
      else
      {
        detail = this.response.createSOAPFault("Server.LDAPError", le.getMessage());
        Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0008", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unknown error", detail);
        return false;
      }
    }
  }

  /**
   * This method commits the changes made to document to the repository. Since no
   * actual operation was performed on the repository, there is nothing to commit.
   */
  void commit()
  {
    // The tuples built under the dummy holder are appended to the response.
    Node.appendToChildren(Node.getFirstChild(this.tupleParent), 0, this.response.getXMLNode());
    if(ldapLogger.isInfoEnabled())
        ldapLogger.info("Response from LDAP Service is ...\n"
                + Node.writeToString(this.response.getXMLNode(), true));
  }

  protected void finalize()
  {
    Node.delete(this.tupleParent);
  }

  /**
   * For the dn given the associated toolbars are read and
   * appended to the object.
   */
  private void readToolbar(String dn, int resultNode, int depth)
  {
    Document document = Node.getDocument(resultNode);
    try
    {
      LDAPEntry entry = directory.read(dn);
      int i;

      // All toolbars are written before all menus, and both come before the role elements.
      String[] toolbars = LDAPUtil.getStringValues(entry, "toolbar");
      for (i = 0; i < toolbars.length; i++) {
        document.createTextElement("toolbar", toolbars[i], resultNode);
      }

      String[] menus = LDAPUtil.getStringValues(entry, "menu");
      for (i = 0; i < menus.length; i++) {
        document.createTextElement("menu", menus[i], resultNode);
      }

      String[] roles = LDAPUtil.getStringValues(entry, "role");
      for (i = 0; i < roles.length; i++)
      {
        int roleNode = document.createElement("role", resultNode);
        Node.setAttribute(roleNode, "id", roles[i]);

        try
        {
          // Each role entry is read separately. A role that cannot be read has its node removed,
          // so only readable roles appear.
          LDAPEntry roleEntry = directory.read(roles[i]);
          // The description element is added only when the role has one. No empty element is
          // written.
          String roleDescription = LDAPUtil.getStringValue(roleEntry, "description", null);
          if (roleDescription != null)
          {
            document.createTextElement("description", roleDescription, roleNode);
          }

          // depth 0 lists roles with descriptions but does not descend. Case-insensitive id
          // matching against the ancestors stops circular role chains.
          if (depth != 0 && notCircular(resultNode, roles[i], false))
          {
            readToolbar(roles[i], roleNode, depth - 1);
          }
        }
        catch (DirectoryException le)
        {
          // delete this node.
          Node.delete(roleNode);
        }
      }
    }
    catch (DirectoryException le)
    {
      // When the entry itself is missing, the node is left as it is, with no error element.
      if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) // No such object found...
      {
        return;
      }
      document.createTextElement("error", le.toString(), resultNode);
    }
  }

  /**
   * Returns true if neither the node nor any of its ancestors has the given id.
   * <p />
   * This function is used to avoid a viscous recursion to happen because of circular
   * relations in LDAP.
   *
   * @param node              Node to investigate for circular reference.
   * @param id                id to look for in the parents or itself.
   * @param caseSensitive     Specifies whether the id matching is case sensitive or not.
   * @return                  <code>True</code> if no circular reference.
   */
  private boolean notCircular(int node, String id, boolean caseSensitive)
  {
    // 0 means the walk has gone past the topmost ancestor without a match.
    if (node == 0) {
      return true;
    }
    if (caseSensitive) {
      if (Node.getAttribute(node, "id", "").equals(id)) {
        return false;
      }
    } else {
      if (Node.getAttribute(node, "id", "").toLowerCase().equals(id.toLowerCase())) {
        return false;
      }
    }
    return notCircular(Node.getParent(node), id, caseSensitive);
  }
  /**
   * Gets the depth SOAP parameter.
   * <p />
   * Returns the depth parameter, which is -1 if incorrect.
   *
   * @param requestInterface  Interface to get the variable from.
   * @return                  The depth parameter specified, -1 if not specified.
   */
  private int getDepth(int requestInterface)
  {
    // An absent element parses as -1. A non-numeric value is also mapped to -1.
    int depth;
    try
    {
      depth = Integer.parseInt(Node.getDataElement(requestInterface, "depth", "-1"));
    }
    catch (NumberFormatException ex)
    {
      depth = -1;
    }
    return depth;
  }
}
