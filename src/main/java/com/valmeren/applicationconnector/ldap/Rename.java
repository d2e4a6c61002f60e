/*
 * Handles a rename request holding one or more tuples, each with an old and a new LDAP entry.
 * prepare checks every tuple in request order (DN syntax, the RDN against the naming attribute,
 * update access, that the target is free, and an optimistic-lock compare with the server),
 * collects the old entry's descendants, and stops at the first fault. commit then applies each
 * tuple: the subtree is deleted bottom-up, the new entry and the children are added under the new
 * DN, and DN values in reference attributes across the directory are rewritten. Every DN touched
 * is dropped from the directory cache and queued as a transaction notification.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.directory.soap.RDN;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.StringSorter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Request handler that turns a batch of tuples into LDAPRename workers; prepare must return true
 * before commit is called, since commit walks the array that prepare fills.
 */
class Rename extends LDAPMethod
{
  private int             original;

  private int             proposal;
  private String          dn;
  private String          newRDN;
  private String          newDN;
  private String          newParentDN;
  private boolean         deleteOldRDN = true;

  private LDAPEntry       ldapEntry;

  /**
   * One worker per request tuple, in tuple order; after a failed prepare it holds only the workers
   * built so far.
   */
  private LDAPRename[]    rename;


  /**
   * Shared by all instances; every message in this class goes through it, each guarded by its
   * level check so the text is only built when that level is on.
   */
  static CordysLogger     ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

  @Override
  boolean prepare()
  {
    // Only direct tuple children of the request count; an empty result ends with a fault before
    // any worker is created.
    int[] tuples = Find.match(requestInterface, "fChild<tuple>");

    if (tuples.length == 0)
    {
      int soapDetails = response.createSOAPFault("Server.Application", "Specify at least one tuple for the Rename request.");
      Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
      Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
      
      return false;
    }

    rename = new LDAPRename[tuples.length];

    // Workers are only prepared over a bound connection; the unbound branch answers with a fault
    // instead.
    if(directory.getConnection().isBound()){
      for (int i = 0; i < tuples.length; i++)
      {
        rename[i] = new LDAPRename(tuples[i]);
        // Returns 0 on success or the handle of a SOAP fault detail node, so a non-zero value both
        // signals failure and carries the node to attach.
        int detail = rename[i].prepare();

        if (detail != 0)
        {
          // Stops at the first failing tuple, so later tuples are never checked; the range from
          // this tuple to the last is handed with the fault detail to Node.appendToChildren.
          Node.appendToChildren(tuples[i], tuples[tuples.length - 1], detail);
          return false;
        }

        // The old DN is registered for notification during prepare, before anything is written,
        // for each tuple that passes.
        transaction.addNotification(rename[i].dn);
      }

      // Reached only when every tuple prepared cleanly; the whole tuple range is handed to the
      // response node.
      Node.appendToChildren(tuples[0], tuples[tuples.length - 1], response.getXMLNode());
      return true;
    }else {
        int soapDetails = response.createSOAPFault("Server.Application", "Specify at least one tuple for the Rename request.");
        Node.appendToChildren(tuples[0], tuples[tuples.length - 1], soapDetails);
        Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
        Node.getDocument(soapDetails).createTextElement("errordescription","Invalid credentials",soapDetails);
      
        return false;
     }
  }


  @Override
  void commit()
  {
    // Tuples are committed one after another in request order; an LDAP failure in one worker is
    // caught inside its own commit, so the loop goes on to the next.
    for (int i = 0; i < rename.length; i++)
    {
      rename[i].commit();
    }
  }

  /**
   * Worker for one tuple: prepare checks the tuple against the server and records state, and
   * commit performs the delete-and-add rename using that state.
   */
  class LDAPRename
  {
    private int        tuple;
    private int        original;
    private int        proposal;
    private String     dn;
    private String     newRDN;
    private String     newDN;
    private LDAPEntry  ldapEntry;
    /**
     * Every descendant of the old entry, filled by findChildEntries with each parent before its
     * children; commit relies on this order for deleting and re-adding.
     */
    private Vector     leafEntries;
    /**
     * Differences between the new and old attributes, built at the end of prepare as REPLACE, ADD
     * and DELETE modifications.
     */
    Vector             modifications  = new Vector();
    LDAPConstraints    constraints    = new LDAPConstraints();
    /**
     * Entry built from the new XML in prepare; commit adds exactly this entry at the new DN.
     */
    LDAPEntry newEntry = null;

    LDAPRename(int tuple)
    {
      this.tuple = tuple;

      // In the Novell LDAP library a time limit of 0 means no client-side limit.
      constraints.setTimeLimit(0);
      leafEntries = new Vector();

    }

    int prepare()
    {
      // Find returns 0 when there is no match, which is what the next check tests.
      original = Find.firstMatch(tuple, "<tuple><old><entry>");
      proposal = Find.firstMatch(tuple, "<tuple><new><entry>");
      String proposedDN = null;

      if (original == 0 || proposal == 0)
      {
        int detail = response.createSOAPFault("Server.Application", "Please specify the old and new tuples.");
        Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0002",detail);
        Node.getDocument(detail).createTextElement("errordescription","Incorrect request protocol",detail);
        
        return detail;
      }

      dn = Node.getAttribute(original, "dn");
      proposedDN = Node.getAttribute(proposal, "dn");

      // Both the old and the new DN are checked before any server call.
      if (!DN.isValidDN(dn) || !DN.isValidDN(proposedDN))
      {
        int soapDetails = response.createSOAPFault("Server.Application", "The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");
        Node.getDocument(soapDetails).createTextElement("errorcode","WCP-LDAP-5-0005",soapDetails);
        Node.getDocument(soapDetails).createTextElement("errordescription","Invalid dn to update",soapDetails);
        return soapDetails;
      }

      newEntry = XMLToEntry.getEntry(proposal);
      DN distinguishName = DN.getDN(proposedDN);
      RDN rfcrdn = distinguishName.getRDN();
      String rfc = rfcrdn.toRFCString();
      // Example: a new DN of "cn=alice,o=x" gives the RDN string "cn=alice", index 2 and type
      // "cn"; the entry's cn value "alice" rebuilds "cn=alice" and the RDNs match. An entry
      // without that attribute yields "cn=" through the empty default, which is then checked
      // instead.
      int index = rfc.indexOf("=");

      if (index > -1)
      {
        String type = rfc.substring(0, index);
        String ldapAttribute = LDAPUtil.getStringValue(newEntry, type, "");

        ldapAttribute = type + "=" + ldapAttribute;
        if (!new RDN(ldapAttribute).equals(rfcrdn))
        {
          int soapDetails = response.createSOAPFault("Server.Application", "'" + ldapAttribute + "' and '" + rfc + "' do not match.");
          return soapDetails;
        }
      }
      else
      {
        // An RDN string without '=' cannot name an attribute, so the tuple is refused.
        int soapDetails = response.createSOAPFault("Server.Application", "DN and  CN do not match.");
        return soapDetails;
      }

      dn = Node.getAttribute(original, "dn");

      try
      {
        // Needs update rights on the old entry; a non-zero result is the fault detail to return.
        int soapDetails = readAndCheckAccess("update");
        if (soapDetails != 0)
        {
          return soapDetails;
        }
      }
      catch(ACLException ae)
      {
        int detail = response.createSOAPFault("Client.AccessDenied", "'" + dn + "' could not be accessed.");
        Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0010",detail);
        Node.getDocument(detail).createTextElement("errordescription","Access denied on specified object",detail);
        return detail;
      }

      newDN = Node.getAttribute(proposal, "dn");
      // Keeps the text before the first comma, so "cn=b,o=x" gives "cn=b"; newDN must contain a
      // comma here.
      newRDN = newDN.substring(0, newDN.indexOf(","));

      try
      {
        // A successful read means the target DN is taken; a not-found error is the normal case and
        // falls through to the catch.
        LDAPEntry ldapEntry = directory.getConnection().read(newDN);

        if (ldapEntry.getDN() != null)
        {
          String msg =  "The DN, '"+ ldapEntry.getDN()+ "', already exists on the LDAP server.";
          // The message is also written into the tuple as an error element.
          Node.getDocument(tuple).createTextElement("error", msg, tuple);

          // The proposed entry in the tuple is replaced by the entry now on the server, so the
          // caller sees what occupies the target DN.
          int newNode = Node.getParent(proposal);
          Node.delete(proposal, 0);
          EntryToXML.appendToChildren(ldapEntry, newNode);

          int soapdetails = response.createSOAPFault("Server.Application", msg);
          Node.getDocument(soapdetails).createTextElement("errorcode","WCP-LDAP-5-0007",soapdetails);
          Node.getDocument(soapdetails).createTextElement("errordescription","Object already exists in LDAP",soapdetails);
          return soapdetails;
        }
      }
      catch(LDAPException ldap)
      {
        // A lost connection stops the processor; other LDAP errors at this point are ignored and
        // preparation continues.
        if (LDAPException.CONNECT_ERROR == ldap.getResultCode())
        {
          stopProcessor();
        }
      }

      // Collects the whole subtree under the old DN before the lock check, so commit knows which
      // children to move.
      findChildEntries(dn);

      if (!optimisticLockCheck())
      {
        // ldapEntry here is the field set by optimisticLockCheck, not the local read above; it
        // stays null when that read failed, and then the tuple XML is not rewritten.
        if (ldapEntry != null)
        {
          // The old entry in the tuple is swapped for the server's current copy and the new entry
          // is rewritten from its own parsed form, letting the caller see the server state next to
          // its proposal.
          int old = Node.getParent(original);
          Node.delete(original, 0);
          LDAPEntry proposedEntry = XMLToEntry.getEntry(proposal);
          int newNode = Node.getParent(proposal);
          Node.delete(proposal, 0);
          EntryToXML.appendToChildren(ldapEntry, old);
          EntryToXML.appendToChildren(proposedEntry, newNode);
        }

        // Every false result from optimisticLockCheck has already created a fault; the detail
        // returned here is the one created next.
        String msg = "'" + dn + "' has been modified on the LDAP server.";

        int soapdetails = response.createSOAPFault("Server.Application", msg);
        Node.getDocument(soapdetails).createTextElement("errorcode","WCP-LDAP-5-0006",soapdetails);
        Node.getDocument(soapdetails).createTextElement("errordescription","Object is changed by other user in LDAP",soapdetails);
        return soapdetails;
      }

      // From here the two XML entries are compared by attribute name, ignoring case, to build the
      // modification list. Example: new {cn:[b], mail:[m2]} and old {cn:[a], mail:[m1]} give
      // REPLACE mail, ADD cn and DELETE cn, because cn is skipped when searching the other side.
      LDAPAttribute[] newAttributeValues = XMLToEntry.getAttributes(proposal);
      LDAPAttribute[] oldAttributeValues = XMLToEntry.getAttributes(original);

      for (int i = 0; i < newAttributeValues.length; i++)
      {
        String attributeName = newAttributeValues[i].getName();

        boolean foundInOld = false;
        for (int j = 0; j < oldAttributeValues.length; j++)
        {
          // An old cn is never a match, so a cn in the new entry always ends up as an ADD.
          if(oldAttributeValues[j].getName().equalsIgnoreCase("cn"))
          {
            continue;
          }

          if(oldAttributeValues[j].getName().equalsIgnoreCase(attributeName))
          {
            // A matching name with differing values becomes a REPLACE of the whole attribute;
            // equal values add nothing.
            if (!equalAttributes(newAttributeValues[i], oldAttributeValues[j]))
            {
              if (ldapLogger.isDebugEnabled())
              {
                ldapLogger.debug("The '" + attributeName + "' attribute has new values.");
              }

              LDAPModification modification;

              modification = new LDAPModification(LDAPModification.REPLACE, newAttributeValues[i]);
              modifications.addElement(modification);
            }
            else
            {
              if (ldapLogger.isDebugEnabled())
              {
                ldapLogger.debug("The '" + attributeName + "' attribute does not have new values.");
              }
            }

            foundInOld = true;
          }
        }

        // A name absent from the old entry becomes an ADD.
        if (!foundInOld)
        {
          if (ldapLogger.isDebugEnabled())
          {
            ldapLogger.debug("The '" + attributeName + "' attribute will be added.");
          }
          LDAPModification modification;

          modification = new LDAPModification(LDAPModification.ADD, newAttributeValues[i]);
          modifications.addElement(modification);
        }
      }

      for (int i = 0; i < oldAttributeValues.length; i++)
      {
        String attributeName = oldAttributeValues[i].getName();

        boolean foundInNew = false;
        for (int j = 0; j < newAttributeValues.length; j++)
        {
          // Mirror of the first loop: a new cn is never a match, so an old cn always ends up as a
          // DELETE.
          if(newAttributeValues[j].getName().equalsIgnoreCase("cn"))
          {
            continue;
          }

          if (newAttributeValues[j].getName().equalsIgnoreCase(attributeName))
          {
            foundInNew = true;
          }
        }

        // A name absent from the new entry becomes a DELETE of the old values.
        if (!foundInNew)
        {
          if (ldapLogger.isDebugEnabled())
          {
            ldapLogger.debug("The '" + attributeName + "' attribute will be deleted.");
          }
          LDAPModification modification;

          modification = new LDAPModification(LDAPModification.DELETE, oldAttributeValues[i]);
          modifications.addElement(modification);
        }
      }
      // 0 tells Rename.prepare that this tuple passed.
      return 0;
    }

    /**
     * Checks the operation against the entry as read from the server, and falls back to a check by
     * DN string alone if the read fails. Returns 0 when allowed, otherwise a fault detail handle;
     * ACLException is left to the caller.
     */
    private int readAndCheckAccess(String method) throws ACLException
    {
      try
      {
        if (checkAccess(directory.getConnection().read(dn), method))
        {
          return 0;
        }

        int detail = response.createSOAPFault("Client.AccessDenied", "'" + method + "' operation not allowed on '" + dn + "'");
        Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0010",detail);
        Node.getDocument(detail).createTextElement("errordescription","Access denied on specified object",detail);
        
        return detail;
      }
      catch(LDAPException le)
      {
        // A lost connection stops the processor, but the DN-based check still runs afterwards.
        if (LDAPException.CONNECT_ERROR == le.getResultCode())
        {
          stopProcessor();
        }

        if (!checkAccess(dn, method))
        {
          int detail = response.createSOAPFault("Client.AccessDenied", "'" + method+ "' operation not allowed on '" + dn + "'");
          Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0010",detail);
          Node.getDocument(detail).createTextElement("errordescription","Access denied on specified object",detail);
          return detail;
        }
      }
      return 0;
    }

    /**
     * Reads the current entry into the ldapEntry field and compares each attribute of the client's
     * old entry with the server's. Returns false on the first missing or differing attribute or on
     * any read error, creating a fault each time; attributes present only on the server are not
     * checked.
     */
    private boolean optimisticLockCheck()
    {
      if (ldapLogger.isDebugEnabled())
        ldapLogger.debug("Starting the optimistic-lock check.");

      try
      {
        // This field is later used by commit to restore the entry and to rewrite child DNs.
        ldapEntry = directory.getConnection().read(dn);
        LDAPAttribute[] clientAttributeValues = XMLToEntry.getAttributes(original);
        LDAPAttributeSet serverAttributeValues = ldapEntry.getAttributeSet();

        String attributeName;

        for (int i = 0; i < clientAttributeValues.length; i++)
        {
          attributeName = clientAttributeValues[i].getName();
          if (ldapLogger.isDebugEnabled())
            ldapLogger.debug("Comparing the '" + attributeName + "' attribute.");

          // Looked up by the client's attribute name; null means the server no longer has that
          // attribute.
          LDAPAttribute serverAttribute = serverAttributeValues.getAttribute(attributeName);
          if (serverAttribute == null)
          {

            if (ldapLogger.isWarningEnabled())
            {
              ldapLogger.warn("Optimistic locking failed for '" + dn + "', because the '" + attributeName + "' attribute has been modified.");
            }

            int detail = response.createSOAPFault("Server.Application", "'" + attributeName + "' of '" + dn + "' has been deleted on the LDAP server.");
            Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
            Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);

            return false;
          }
          else if (!equalAttributes(clientAttributeValues[i], serverAttribute))
          {
            if (ldapLogger.isWarningEnabled())
            {
              ldapLogger.warn("Optimistic locking failed for '" + dn + "', because the '" + attributeName + "' attribute has been modified.");
            }

            int detail = response.createSOAPFault("Server.Application", "'" + attributeName + "' of '" + dn + "' has been modified on the LDAP server.");
            Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
            Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);

            return false;
          }
        }

        if (ldapLogger.isDebugEnabled())
        {
          ldapLogger.debug("'" + dn + "' has not been modified on the LDAP server.");
        }

        return true;
      }
      catch (LDAPException le)
      {
        // A vanished entry is reported as modified; any other LDAP error also returns false, with
        // the exception text as the fault message.
        if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT)
        {
          if (ldapLogger.isWarningEnabled())
          {
            ldapLogger.warn("Optimistic locking failed for '" + dn + "', because it has been deleted.", le);
          }

          int detail = response.createSOAPFault("Server.Application", "'" + dn + "' has been modified on the LDAP server.");
          Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
          Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);

          return false;
        }
        else
        {
          if (ldapLogger.isWarningEnabled())
          {
            ldapLogger.warn("Optimistic locking failed for '" + dn + "', because an LDAP exception occurred. ", le);
          }

          int detail = response.createSOAPFault("Server.Application", le.toString());
          Node.getDocument(detail).createTextElement("errorcode","WCP-LDAP-5-0006",detail);
          Node.getDocument(detail).createTextElement("errordescription","Object is changed by other user in LDAP",detail);

          return false;
        }
      }
    }

    /**
     * Order-insensitive comparison: the value counts must match, then both value lists are sorted
     * and compared pairwise with case-sensitive equals. Example: [b, a] and [a, b] are equal,
     * while [a] and [A] are not.
     */
    private boolean equalAttributes(LDAPAttribute newAttribute, LDAPAttribute oldAttribute)
    {
      if (ldapLogger.isDebugEnabled())
      {
        ldapLogger.debug("Comparing '" + newAttribute + "' to '" + oldAttribute + "'");
      }

      if (newAttribute.getStringValueArray().length != oldAttribute.getStringValueArray().length)
      {
        return false;
      }

      Enumeration newValues = StringSorter.sort(newAttribute.getStringValues());
      Enumeration oldValues = StringSorter.sort(oldAttribute.getStringValues());
      String newValue;
      String oldValue;
      while (newValues.hasMoreElements())
      {
        newValue = (String) newValues.nextElement();
        // The count check above makes both enumerations the same length, so they advance together.
        oldValue = (String) oldValues.nextElement();

        if (!newValue.equals(oldValue))
        {
          return false;
        }
      }

      return true;
    }

    /**
     * Order of work: descendants are deleted from last to first, then the entry itself; the new
     * entry is added, references to the old DN are rewritten, and the descendants are re-added
     * under the new DN. An LDAPException is written to a failover file and answered with a fault
     * rather than rethrown.
     */
    void commit()
    {
      try
      {

        if (ldapLogger.isDebugEnabled())
        {
          ldapLogger.debug("Renaming '" + dn + "'");
        }
        LDAPEntry delEntry;

        // leafEntries lists parents before children, so walking it backwards deletes each child
        // before its parent, as LDAP only deletes leaf entries.
        for (int i = leafEntries.size() - 1; i >= 0; i--)
        {
          delEntry = (LDAPEntry) leafEntries.elementAt(i);
          directory.getConnection().delete(delEntry.getDN());
          // Each deleted DN is dropped from the cache and queued for notification.
          directory.getCache().remove(delEntry.getDN());
          transaction.addNotification(delEntry.getDN());
        }

        // The rename is done as delete then add, not as an LDAP modify-DN. If the add fails, the
        // old entry (as read by the lock check) and its children are added back before the fault
        // is answered.
        directory.getConnection().delete(dn);
        directory.getCache().remove(dn);
        transaction.addNotification(dn);

        try
        {
          directory.getConnection().add(this.newEntry);
        }
        catch (LDAPException addFailed)
        {
          // Restoring goes in forward order so each parent exists before its children are added
          // back; rethrowing sends control to the outer catch.
          directory.getConnection().add(ldapEntry);
          for (int i = 0; i < leafEntries.size(); i++)
          {
            directory.getConnection().add((LDAPEntry) leafEntries.elementAt(i));
          }
          throw addFailed;
        }
        directory.getCache().remove(this.newEntry.getDN());
        transaction.addNotification(this.newEntry.getDN());

        if (ldapLogger.isDebugEnabled())
        {
          ldapLogger.debug("Saving modifications to '" + newDN + "'");
        }

        // The new location is the new DN of this tuple, so a move to a different parent is
        // applied to the children as well.
        String parent  = this.newDN;
        String oldDN, newDN;
        LDAPEntry addEntry;

        // References to the main entry are rewritten before the children are re-added.
        renameReferences(dn, this.newDN);

        for (int i = 0; i < leafEntries.size(); i++)
        {
          addEntry = (LDAPEntry) leafEntries.elementAt(i);
          oldDN = addEntry.getDN();
          // Example: a child "cn=c1,cn=a,o=x" under an entry read as "cn=a,o=x" gives index 6 and
          // the prefix "cn=c1,"; with the new DN "cn=b,o=x" the child becomes "cn=c1,cn=b,o=x".
          int index = addEntry.getDN().lastIndexOf(ldapEntry.getDN());
          String newStr = addEntry.getDN().substring(0,index);
          addEntry.getAttributeSet();
          addEntry = new LDAPEntry(newStr + parent, addEntry.getAttributeSet());
          // Forward order adds parents before their children; each child keeps its attribute set
          // unchanged.
          directory.getConnection().add(addEntry);
          directory.getCache().remove(addEntry.getDN());
          transaction.addNotification(addEntry.getDN());
          newDN = addEntry.getDN();
          // Each child's own references are rewritten as well.
          renameReferences(oldDN,newDN);
        }

        // On failover setups the tuple is also recorded with the site ID and sequence number.
        if (isLDAPFailOver())
        {
            transaction.addNotificationUpdate(tuple, LDAPMethod.siteID, LDAPMethod.getSequenceNumber());
        }
      }
      catch (LDAPException le)
      {
        try
        {
          // The failover log is opened for appending, so earlier records are kept.
          String fileName = EIBProperties.getInstallDir() + "/PrimaryFailOverLog.txt";

          FileOutputStream fos = new FileOutputStream(fileName, true);
          PrintWriter writer = new PrintWriter(fos);
          writer.println("commit level failed");
          writer.println(Node.writeToString(tuple, true));
          writer.println();
          writer.println();
          writer.close();
        }
        catch(IOException ioe)
        {
        //Do nothing
        }

        // Created whether or not the log write worked, since IO errors are ignored above; the
        // fault text carries the tuple XML and the exception.
        response.createSOAPFault("Server.Application", "commit level failed for " + Node.writeToString(tuple, true) + " " + le.toString());
        if (ldapLogger.isWarningEnabled())
        {
          ldapLogger.warn("Committing to the LDAP server failed because it could not be accessed.", le);
        }
      }

      if (ldapLogger.isInfoEnabled())
      {
        // Logs the full response at info level after commit, whether it succeeded or not.
        ldapLogger.info("Response from LDAP Service is ...\n" + Node.writeToString(response.getXMLNode(), true));
      }
    }
    
   /*This method searches the LDAP server and returns
    * the entries matching to the search.
    * */
    private LDAPEntry[] getLDAPEntries(String dn,
          int scope,
          String filter,
          String[] attributeNames,
          boolean withValues) throws DirectoryException
    {
    	// The arguments are passed through unchanged, and DirectoryException goes to the caller.
    	LDAPEntry[] entries = directory.search(dn, scope, filter, attributeNames, withValues);
    	return entries;
    }
    
    /*This method replaces references to the renamed object
     * in all entries that refer to it.
     * @param oldDN the old Dn of the object
     * @param newDN the new Dn of the object
     * */
    void renameReferences(String oldDN,String newDN)
    {
      try
      {
        // Searches the whole tree under the directory search root for entries that have any of the
        // listed reference attributes; null asks for all attributes so that every one can be
        // checked.
        LDAPEntry[] refEntries = getLDAPEntries(directory.getDirectorySearchRoot(),
                                               LDAPConnection.SCOPE_SUB,
                                                   "(|(role=*)(busmethodsets=*)(defaultcontext=*)(authenticationuser=*)(accesscontrolset=*)(organizationalobject=*)(service=*)(acl=*)(busosprocesshost=*)(busmethodreturntype=*))",
                                                null, // all attributes
                                                false);

        for (int i = 0; i < refEntries.length; i++)
        {
          LDAPAttributeSet attributeSet = refEntries[i].getAttributeSet();

          Iterator attributes = attributeSet.iterator();

          while (attributes.hasNext())
          {
            LDAPAttribute ldapAttribute = (LDAPAttribute) attributes.next();

            // Only attributes holding oldDN are changed: the value is swapped for newDN, or just
            // removed when newDN is null, and the whole attribute is written back with REPLACE.
            if (LDAPUtil.containsStringValue(ldapAttribute, oldDN, true))
            {
              ldapAttribute.removeValue(oldDN);

              if (newDN != null)
                ldapAttribute.addValue(newDN);

              LDAPModification modification = new LDAPModification(LDAPModification.REPLACE, ldapAttribute);
              // One modify per matching attribute, so an entry with two referring attributes gets
              // two modifies.
              directory.getConnection().modify(refEntries[i].getDN(), modification);
              directory.getCache().remove(refEntries[i].getDN());
              transaction.addNotification(refEntries[i].getDN());
            }
          }
        }
      }
      catch (LDAPException le)
      {
        // An LDAP error here is logged and ends the scan but is not passed back, so commit
        // continues.
        if (ldapLogger.isErrorEnabled())
        {
          ldapLogger.error("The LDAP server could not save the modifications to '" + newDN + "' references.", le);
        }
      }
    }

    /**
     * Depth-first walk: each direct child is appended and then its own children, giving the
     * parent-before-child order commit needs. Example: a with children b (holding c) and d yields
     * b, c, d.
     */
    private void findChildEntries(String dn)
    {
      try{

      LDAPEntry[] entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null,false);


        if (entries != null)
        {
          for (int i = 0; i < entries.length; i++)
          {
            // The recursion ends at entries whose one-level search returns no entries or null.
            leafEntries.addElement(entries[i]);
            findChildEntries(entries[i].getDN());
          }
        }
      }catch (DirectoryException de){/* Children that cannot be searched are skipped. */ }
    }
  }
}
