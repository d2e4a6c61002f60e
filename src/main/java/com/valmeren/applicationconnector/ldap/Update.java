package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

/**
 * The Update method: each tuple holds an old entry, a new entry or both, in the form that
 * directory/soap/Update writes. A tuple with only a new entry adds that entry, one with only an
 * old entry deletes it, and one with both modifies the entry from the old to the new values.
 */
class Update extends LDAPMethod
{
  private LDAPUpdate[] updates;

  static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

  boolean prepare()
  {
    int[] tuples = Find.match(requestInterface, "fChild<tuple>");
    if (tuples.length == 0)
    {
      fault("Server.Application", "Specify at least one tuple for the Update request.", "WCP-LDAP-5-0005", "Invalid credentials");
      return false;
    }
    updates = new LDAPUpdate[tuples.length];
    for (int i = 0; i < tuples.length; i++)
    {
      updates[i] = new LDAPUpdate(tuples[i]);
      int detail = updates[i].prepare();
      if (detail != 0)
      {
        Node.appendToChildren(tuples[i], tuples[tuples.length - 1], detail);
        return false;
      }
      transaction.addNotification(updates[i].dn);
    }
    // The tuples are echoed in the response.
    Node.appendToChildren(tuples[0], tuples[tuples.length - 1], response.getXMLNode());
    return true;
  }

  private int fault(String code, String text, String errorCode, String description)
  {
    int detail = response.createSOAPFault(code, text);
    Node.getDocument(detail).createTextElement("errorcode", errorCode, detail);
    Node.getDocument(detail).createTextElement("errordescription", description, detail);
    if (ldapLogger.isWarningEnabled())
    {
      ldapLogger.warn(text);
    }
    return detail;
  }

  void commit()
  {
    for (int i = 0; i < updates.length; i++)
    {
      updates[i].commit();
    }
  }

  /**
   * One tuple of the request.
   */
  class LDAPUpdate
  {
    private int tuple;
    private int original;
    private int proposal;
    String dn;
    LDAPConstraints constraints = new LDAPConstraints();

    LDAPUpdate(int tuple)
    {
      this.tuple = tuple;
      constraints.setTimeLimit(0);
    }

    /**
     * @return 0 when the tuple can be committed, otherwise the SOAP fault details.
     */
    int prepare()
    {
      original = Find.firstMatch(tuple, "<tuple><old><entry>");
      proposal = Find.firstMatch(tuple, "<tuple><new><entry>");
      if (original == 0 && proposal == 0)
      {
        return fault("Server.Application", "Specify an old or a new entry in each tuple.", "WCP-LDAP-5-0002", "Incorrect request protocol");
      }
      dn = Node.getAttribute(proposal != 0 ? proposal : original, "dn");
      if (dn == null || !DN.isValidDN(dn))
      {
        return fault("Server.Application", "'" + dn + "' is not a valid DN.", "WCP-LDAP-5-0005", "Invalid dn to update");
      }
      if (original != 0 && proposal != 0 && !dn.equals(Node.getAttribute(original, "dn")))
      {
        return fault("Server.Application", "The old and new entry must have the same DN; use Rename to change it.", "WCP-LDAP-5-0002", "Incorrect request protocol");
      }
      String permission = original == 0 ? "insert" : (proposal == 0 ? "delete" : "update");
      try
      {
        if (!checkAccess(dn, permission))
        {
          return fault("Client.AccessDenied", "'" + permission + "' operation not allowed on '" + dn + "'", "WCP-LDAP-5-0010", "Access denied on specified object");
        }
      }
      catch (ACLException ae)
      {
        return fault("Client.AccessDenied", "Could not check access control " + ae.toString(), "WCP-LDAP-5-0010", "Access denied on specified object");
      }
      if (original == 0)
      {
        try
        {
          directory.getConnection().read(dn);
          return fault("Server.Application", "'" + dn + "' already exists on the LDAP server.", "WCP-LDAP-5-0007", "Object already exists in LDAP");
        }
        catch (LDAPException le)
        {
          // The entry does not exist yet.
        }
        return 0;
      }
      if (!OptimisticCheck.optimisticLockCheck(original, dn, directory))
      {
        return fault("Server.Application", "'" + dn + "' has been modified on the LDAP server.", "WCP-LDAP-5-0006", "Object is changed by other user in LDAP");
      }
      return 0;
    }

    void commit()
    {
      try
      {
        if (original == 0)
        {
          LDAPEntry entry = XMLToEntry.getEntry(proposal);
          directory.getConnection().add(entry, constraints);
        }
        else if (proposal == 0)
        {
          directory.getConnection().delete(dn, constraints);
        }
        else
        {
          directory.getConnection().modify(dn, transaction.getLDAPService().getLDAPModificationSet(original, proposal), constraints);
        }
        directory.getCache().remove(dn);
        if (isLDAPFailOver())
        {
          transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
        }
      }
      catch (LDAPException le)
      {
        response.createSOAPFault("Server.Application", "commit level failed for '" + dn + "' " + le.toString());
        if (ldapLogger.isErrorEnabled())
        {
          ldapLogger.error("commit level failed for '" + dn + "' ", le);
        }
        if (LDAPException.CONNECT_ERROR == le.getResultCode())
        {
          stopProcessor();
        }
      }
    }
  }
}
