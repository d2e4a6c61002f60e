package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
  * This Method class implements the <b>GetRoles</b> method.
  * <p />
  * <table border="1" width="100%">
  *     <tr><td><b>Input parameter</b></td><td><b>Type</b></td><td><b>Description</b></td></td></tr>
  *     <tr><td>dn</td><td>xsd:string</td><td> The distinguished name an object. If the value is set to "", the authenticated user is returned. </td></tr>
  *     <tr><td>depth</td><td>xsd:int</td><td> The number of levels above the object that roles should be retrieved for. </td></tr>
  * </table>
  * <p />
  *
  * <b>Response:</b>
  * <PRE>
  *   &lt;SOAP-ENV:Envelope&gt;
  *    &lt;SOAP-ENV:Body&gt;
  *      &lt;tuple&gt;
  *        &lt;old&gt;
  *          &lt;user | role dn="string"&gt; {0..1}
  *            &lt;<b>role</b> id="string" /&gt; {0..unbounded}
  *          &lt;/user | role&gt;
  *        &lt;/old&gt;
  *      &lt;/tuple&gt;
  *    &lt;/SOAP-ENV:Body&gt;
  *   &lt;/SOAP-ENV:Envelope&gt;
  * </PRE>
  * @see GetLDAPMethod
  */
class GetRoles extends LDAPMethod
{
  /**
   * Handle of the tuple built in prepare. Commit hands it to the response and resets it to 0, so
   * finalize deletes it only when it was never handed over.
   */
  private int         tuple;

  /** Logger for the Cordys LDAP Connector */
  static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

  /**
   * Prepares this method for processing.
   *
   * @return          <code>true</code> if method prepared successfully.
   */
  boolean prepare()
  {
    // Get and convert the search string
    String dn = Node.getDataElement(requestInterface, "dn", "");

    // If the DN is empty, get the "authenticated user" from the transaction.
    if(dn.trim().length() == 0) {
      // An empty or whitespace-only dn falls back to the organizational user of the request's
      // access control object.
      dn = request.getRequest().getAccessControlObject().getOrganizationalUser();
    }

    // Depth
    int depth = -1;
    try
    {
      // depth stays -1 when the element is absent or not an integer. The value goes to
      // readSubRoles unchanged.
      depth = Integer.parseInt(Node.getDataElement(requestInterface, "depth", "-1"));
    }
    catch (NumberFormatException ex)
    {
      if(ldapLogger.isErrorEnabled()) {
        ldapLogger.error("NumberFormatException", ex);
      }
    }

    try
    {
      LDAPEntry entry = directory.read(dn);

      String tag = "user";
      // Role entries are tagged "role". User entries and other organizational objects are tagged
      // "user". Any other entry gets a fault before a tuple is built.
      if (LDAPUtil.containsStringValue(entry, "objectclass", "busorganizationalrole", false))
      {
        tag = "role";
      }
      else
      if (LDAPUtil.containsStringValue(entry, "objectclass", "busorganizationaluser", false) == false)
      {
        if (LDAPUtil.containsStringValue(entry, "objectclass", "busorganizationalobject", false) == true)
        {
          tag = "user";
        }
        else
        {
          response.createSOAPFault("Server.LDAPError", "'" + dn + "'" + " must be valid user name or role.");
          return false;
        }
      }

      // The tuple is created without a parent and is attached to the response only in commit.
      tuple = document.createElement("tuple");
      int old = document.createElement("old", tuple);

      int entryNode = document.createElement(tag, old);
      // The attribute carries the dn as requested, while readSubRoles gets the DN as the server
      // returns it.
      Node.setAttribute(entryNode, "dn", dn);

      // Read the sub roles up to the requested depth
      registration.getACLReader().readSubRoles(entry.getDN(), entryNode, depth);

      return true;
    }
    catch (LDAPException le)
    {
      // A missing object adds a fault. A connect error stops the processor without a fault. Every
      // other result code returns false with no fault.
      if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) // no such object found!
      {
        int detail = response.createSOAPFault("Server.LDAPError", "'" + dn + "'" + " does not exist on the LDAP server.");
        Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0009", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
        if (ldapLogger.isWarningEnabled())
        {
          ldapLogger.warn("'" + dn + "'" + " does not exist on the LDAP server.", le);
        }
      }
      else if (le.getResultCode() == LDAPException.CONNECT_ERROR)
      {
        stopProcessor();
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
    Node.appendToChildren(tuple, response.getXMLNode());
    
    if(ldapLogger.isInfoEnabled())
    	ldapLogger.info("Response from LDAP Service is ...\n"
                + Node.writeToString(response.getXMLNode(), true));

    // Cleared so that finalize does not delete the node that is now part of the response.
    tuple = 0;
    
    if(ldapLogger.isDebugEnabled())
    	ldapLogger.debug("Commit method is executed on GetRoles Method");
  }

  protected void finalize()
  {
    Node.delete(tuple);
  }

}
