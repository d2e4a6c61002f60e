package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/**
 * This Method class implements the <code>GetToolbar</code> method.
 * The method requires an object as input and returns the toolbars
 * for the user at that object.
 * <p />
 * <table border="1" width="100%">
 *     <tr><td><b>Input parameter</b></td><td><b>Type</b></td><td><b>Description</b></td></td></tr>
 *     <tr><td>dn</td><td>xsd:string</td><td>The distinguished name of an object</td></tr>
 * </table>
 * <p />
 *
 * <b>Response:</b>
 * <PRE>
 *   &lt;SOAP-ENV:Envelope&gt;
 *    &lt;SOAP-ENV:Body&gt;
 *      &lt;tuple&gt;
 *        &lt;old&gt;
 *          &lt;user | role&gt; {0..1}
 *            &lt;description&gt;string&lt;/description&gt; {0..1}
 *            &lt;<b>toolbar</b>&gt;string&lt;/toolbar&gt; {0..unbounded}
 *            &lt;<b>role</be>&gt;
 *              &lt;description&gt;string&lt;/description&gt; {0..1}
 *              &lt;<b>toolbar</b>&gt;string&lt;/toolbar&gt; {0..unbounded}
 *              &lt;<b>role id="string"</be>&gt; {0..unbounded}
 *                ...
 *              &lt;/role&gt;
 *            &lt;/role&gt;
 *          &lt;/user | role&gt;
 *        &lt;/old&gt;
 *      &lt;/tuple&gt;
 *    &lt;/SOAP-ENV:Body&gt;
 *   &lt;/SOAP-ENV:Envelope&gt;
 *   </PRE>
 *  @see GetLDAPMethod
 */
class GetToolbar extends LDAPMethod
{
  private int tuple;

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

    // If the DN is empty, get the "authenticated user" from the transaction.
    if(dn.trim().length() == 0) {
      dn = this.request.getSOAPTransaction().getUserCredentials().getOrganizationalUser();
    }

    int depth = -1;
    try
    {
      depth = Integer.parseInt(Node.getDataElement(requestInterface, "depth", "-1"));
    }
    catch (NumberFormatException ex) {}

    LDAPEntry entry = null;
    try
    {
      entry = directory.read(dn);

      String tag = "user";
      if (LDAPUtil.containsStringValue(entry, "objectclass", "busorganizationalrole", false)) {
        tag = "role";
      }

      this.tuple = this.document.createElement("tuple");
      int old = this.document.createElement("old", this.tuple);

      int entryNode = this.document.createElement(tag, old);
      Node.setAttribute(entryNode, "dn", dn);

      readToolbar(entry.getDN(), entryNode, depth);
      return true;
    }
    catch (DirectoryException de)
    {
      int detail;
      if (de.getLDAPResultCode() == 32) // no such object found!
      {
        detail = this.response.createSOAPFault("Server.LDAPError", "'" + dn + "'" + " does not exist on the LDAP server.");
        Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
      }
      else
      {
        if (de.getLDAPResultCode() == 91)
        {
          stopProcessor();
        }
        detail = this.response.createSOAPFault("Server.LDAPError", de.toString());
        Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
      }
      return false;
    }
  }

  /**
   * This method commits the changes made to document to the repository. Since no
   * actual operation was performed on the repository, there is nothing to commit.
   */
  void commit()
  {
    Node.appendToChildren(this.tuple, this.response.getXMLNode());
    if(ldapLogger.isInfoEnabled())
        ldapLogger.info("Response from LDAP Service is ...\n"
                + Node.writeToString(this.response.getXMLNode(), true));
    this.tuple = 0;
  }

  protected void finalize()
  {
    Node.delete(this.tuple);
  }

  /**
   * For the dn given the associated toolbars are read and
   * appended to the object.
   */
  private void readToolbar(String dn, int resultNode, int depth)
  {
    Document document = Node.getDocument(resultNode);
    try {
      LDAPEntry entry = directory.read(dn);
      try {
        if (!checkAccess(entry, "read"))
          return;
      } catch (ACLException ae) {
        if(ldapLogger.isWarningEnabled())
          ldapLogger.warn("'" + dn + "'" + " could not be accessed. ", ae);
        int detail = this.response.createSOAPFault("Client.AccessDenied", "'" + dn + "'" + " could not be accessed. " + ae.toString());
        Node.createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
        Node.createTextElement("errordescription", "Access denied on specified object", detail);
        return;
      }

      document.createTextElement("description", LDAPUtil.getStringValue(entry, "description", ""), resultNode);

      String[] toolbars = LDAPUtil.getStringValues(entry, "toolbar");
      int i;
      for (i = 0; i < toolbars.length; i++)
      {
        document.createTextElement("toolbar", toolbars[i], resultNode);
      }
      
      // Get the roles and read their toolbars recursively
      String[] roles = LDAPUtil.getStringValues(entry, "role");

      for (i = 0; i < roles.length; i++)
      {
        int roleNode = document.createElement("role", resultNode);
        Node.setAttribute(roleNode, "id", roles[i]);

        if (depth != 0 && notCircular(resultNode, roles[i], false))
        {
          readToolbar(roles[i], roleNode, depth - 1);
        }
      }
    } catch (DirectoryException le) {
      if (le.getLDAPResultCode() == 32) // No such object found...
        return;
      if(ldapLogger.isWarningEnabled())
        ldapLogger.warn("Directory Exception", le);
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

}
