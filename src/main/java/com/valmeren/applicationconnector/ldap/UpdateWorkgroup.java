package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.StringSorter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provides the capability to add, modify and delete workgroup from the LDAP datastore.
 */
public class UpdateWorkgroup extends LDAPMethod
{

   private LDAPUpdate[] updates;

   static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

   /**
    * @see com.valmeren.applicationconnector.ldap.LDAPMethod#prepare()
    */
   boolean prepare()
   {
      int[] tuples = Find.match(requestInterface, "fChild<tuple>");
      if (tuples.length == 0)
      {
         int soapDetails = response.createSOAPFault("Server.Application", "Invalid Credentials for Update");
         Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
         Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials", soapDetails);
         return false;
      }
      int dummy = Node.duplicate(requestInterface);
      updates = new LDAPUpdate[tuples.length];
      if (directory.getConnection().isBound())
      {
         for (int i = 0; i < tuples.length; i++)
         {
            updates[i] = new LDAPUpdate(tuples[i]);
            int detail = updates[i].prepare();
            if (detail != 0)
            {
               Node.appendToChildren(tuples[i], tuples[tuples.length - 1], detail);
               Node.delete(dummy);
               return false;
            }
            transaction.addNotification(updates[i].dn);
         }
         Node.appendToChildren(Node.getFirstChild(dummy), Node.getLastChild(dummy), response.getXMLNode());
         Node.delete(dummy);
         return true;
      }
      else
      {
         int soapDetails = response.createSOAPFault("Server.Application", "Invalid Credentials for Update");
         Node.appendToChildren(tuples[0], tuples[tuples.length - 1], soapDetails);
         Node.delete(dummy);
         Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
         Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials", soapDetails);
         return false;
      }
   }

   /**
    * @see com.valmeren.applicationconnector.ldap.LDAPMethod#commit()
    */
   void commit()
   {
      for (int i = 0; i < updates.length; i++)
      {
         updates[i].commit();
      }
   }

   /**
    * Helper class that carries out the actual handling of a single tuple in the request. For
    * example, the individual tuples are separately checked with regard to failure while a failure
    * in one tuple however does not lead to a failure of all tuples in the same request.
    */
   class LDAPUpdate
   {
      private int original;

      private int proposal;

      private int tuple;

      int node;

      int top;

      int clazz;

      String dn;

      private LDAPEntry ldapEntry;

      private LDAPEntry folder;

      String originalDN;

      String proposedDN;

      private Vector leafEntries;

      Vector modifications = new Vector();

      LDAPUpdate(int tuple)
      {
         this.tuple = tuple;
         leafEntries = new Vector();
      }

      /**
       * This method triggers the preparation of the update. As part of this preparation, some sanity
       * checks are made to verify the request.
       *
       * @return 0 if the tuple is prepared, otherwise the SOAP fault detail node.
       */
      int prepare()
      {
         original = Find.firstMatch(tuple, "<tuple><old><workgroup>");
         proposal = Find.firstMatch(tuple, "<tuple><new><workgroup>");
         if (original == 0 && proposal == 0)
         {
            int soapDetails = response.createSOAPFault("Server.Application", "Invalid Credentials for Update");
            Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
            Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials", soapDetails);
            return soapDetails;
         }
         if (original == 0) // insert new workgroup
         {
            // construct the entry dn from the workgroup name and the consortium
            String workgroup = Node.getDataElement(proposal, "name", "");
            String consortium = Node.getDataElement(proposal, "consortium", "");
            dn = new StringBuffer().append("cn=").append(workgroup).append(",cn=").append(consortium).append(",")
               .append("cn=consortia,").append(directory.getDirectorySearchRoot()).toString();
            if (workgroup == null || !DN.isValidDN(dn))
            {
               int soapDetails = response
                  .createSOAPFault(
                     "Server.Application",
                     "The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");
               Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
               Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials", soapDetails);
               return soapDetails;
            }
            // check whether the object exists previously or not
            try
            {
               LDAPEntry ldapEntry = directory.getConnection().read(dn);
               if (ldapEntry.getDN() != null)
               {
                  String msg = "Object already exists";
                  int soapdetails = response.createSOAPFault("Server.Application", msg);
                  Node.getDocument(soapdetails).createTextElement("errorcode", "WCP-LDAP-5-0007", soapdetails);
                  Node.getDocument(soapdetails).createTextElement("errordescription",
                     "Object already exists in LDAP", soapdetails);
                  return soapdetails;
               }
            }
            catch (LDAPException le)
            {
               // ignore
            }
            // append the dn attribute...
            node = Find.firstMatch(proposal, "?<workgroup>");
            Node.setAttribute(node, "dn", dn);
            int consortiumNode = Find.firstMatch(proposal, "?<consortium>");
            Node.delete(consortiumNode);
            Document document = Node.getDocument(proposal);
            top = document.createTextElement("objectclass", "top", proposal);
            clazz = document.createTextElement("objectclass", "busworkgroup", proposal);
            ldapEntry = XMLEntry.getEntry(proposal);
            // folder entry below the workgroup
            LDAPAttributeSet attributeSet = new LDAPAttributeSet();
            LDAPAttribute cn = new LDAPAttribute("cn", "workgroup users");
            attributeSet.add(cn);
            String[] values = {"top","groupOfNames"};
            LDAPAttribute objectclass = new LDAPAttribute("objectclass",values);
            attributeSet.add(objectclass);
            attributeSet.add(new LDAPAttribute("member", new String[]{"cn=workgroup users"}));
            String folderDN = new StringBuffer().append("cn=workgroup users,").append(dn).toString();
            folder = new LDAPEntry(folderDN, attributeSet);
         }
         else
         {
            if (proposal != 0) // modify existing workgroup
            {
               // calculate the DN of the original entry and of the proposed entry
               String orgWorkgorup = Node.getDataElement(original, "name", "");
               String orgConsortium = Node.getDataElement(original, "consortium", "");
               dn = new StringBuffer().append("cn=").append(orgWorkgorup).append(",cn=").append(orgConsortium)
                  .append(",").append("cn=consortia,").append(directory.getDirectorySearchRoot()).toString();
               String proWorkgroup = Node.getDataElement(proposal, "name", "");
               String proConsortium = Node.getDataElement(proposal, "consortium", "");
               proposedDN = new StringBuffer().append("cn=").append(proWorkgroup).append(",cn=").append(proConsortium)
                  .append(",").append("cn=consortia,").append(directory.getDirectorySearchRoot()).toString();
               if (orgWorkgorup == null || proWorkgroup == null || orgConsortium == null || proConsortium == null
                  || !DN.isValidDN(dn) || !DN.isValidDN(proposedDN))
               {
                  int soapDetails = response
                     .createSOAPFault(
                        "Server.Application",
                        "The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");
                  Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
                  Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials",
                     soapDetails);
                  return soapDetails;
               }
               try
               {
                  ldapEntry = directory.getConnection().read(proposedDN);
               }
               catch (LDAPException ldap)
               {
                  int soapDetails = response.createSOAPFault("Server.Application", "Object deleted by  other user.");
                  Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
                  Node.getDocument(soapDetails)
                     .createTextElement("errordescription", "Object does not exist", soapDetails);
                  return soapDetails;
               }
               int conNode = Find.firstMatch(proposal, "?<consortium>");
               Node.delete(conNode);
               int wgNode = Find.firstMatch(original, "?<consortium>");
               Node.delete(wgNode);
               node = Find.firstMatch(proposal, "?<workgroup>");
               Node.setAttribute(node, "dn", proposedDN);
               Document doc = Node.getDocument(proposal);
               top = doc.createTextElement("objectclass", "top", proposal);
               clazz = doc.createTextElement("objectclass", "busworkgroup", proposal);
               node = Find.firstMatch(original, "?<workgroup>");
               Node.setAttribute(node, "dn", dn);
               Document originalDoc = Node.getDocument(original);
               top = originalDoc.createTextElement("objectclass", "top", original);
               clazz = originalDoc.createTextElement("objectclass", "busworkgroup", original);
               XMLEntry.getEntry(proposal);
               // check whether the object sent by user and object
               // existing in LDAP are same or not.
               if (!optimisticLockCheck("update"))
               {
                  if (ldapEntry != null) // be sure to send the correct object back
                  {
                     int old = Node.getParent(original);
                     Node.delete(original, 0);
                     LDAPEntry proposedEntry = XMLEntry.getEntry(proposal);
                     int newNode = Node.getParent(proposal);
                     Node.delete(proposal, 0);
                     EntryToXML.appendToChildren(ldapEntry, old);
                     EntryToXML.appendToChildren(proposedEntry, newNode);
                  }
                  String msg = "Optimistic lock check failed";
                  int detail = response.createSOAPFault("Server.Application", msg);
                  Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
                  Node.getDocument(detail).createTextElement("errordescription",
                     "Object is changed by other user in LDAP", detail);
                  return detail;
               }
               int[] organizations = Find.match(proposal, "fChild<organization>");
               for (int i = 0; i < organizations.length; i++)
               {
                  String organization = Node.getData(organizations[i]);
                  try
                  {
                     ldapEntry = directory.getConnection().read(organization);
                  }
                  catch (LDAPException ldap)
                  {
                     int soapDetails = response.createSOAPFault("Server.Application", new StringBuffer()
                        .append("Object ").append(organization).append(" does not exist.").toString());
                     Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0007", soapDetails);
                     Node.getDocument(soapDetails).createTextElement("errordescription", new StringBuffer()
                        .append("Object ").append(organization).append(" does not exists in LDAP").toString(),
                        soapDetails);
                     return soapDetails;
                  }
               }
               LDAPAttribute[] newAttributeValues = XMLEntry.getAttributes(proposal);
               LDAPAttribute[] oldAttributeValues = XMLEntry.getAttributes(original);
               // determine what attributes have to be added or
               // modified
               for (int i = 0; i < newAttributeValues.length; i++)
               {
                  String attributeName = newAttributeValues[i].getName();
                  boolean foundInOld = false;
                  // try to find the attribute in the old entry
                  for (int j = 0; j < oldAttributeValues.length; j++)
                  {
                     if (oldAttributeValues[j].getName().equalsIgnoreCase(attributeName))
                     {
                        // we found the attribute in the old entry,
                        // compare the values if they are
                        // equal
                        if (!equalAttributes(newAttributeValues[i], oldAttributeValues[j]))
                        {
                           if (ldapLogger.isDebugEnabled())
                           {
                              ldapLogger.debug(new StringBuffer().append("Attribute ").append(attributeName).append(
                                 " has new values").toString());
                           }
                           LDAPModification modification = new LDAPModification(LDAPModification.REPLACE,
                              newAttributeValues[i]);
                           modifications.addElement(modification);
                        }
                        else
                           // no modification necessary
                        {
                           if (ldapLogger.isDebugEnabled())
                           {
                              ldapLogger
                                 .debug(new StringBuffer().append("Attribute ").append(attributeName).append(
                                    " does not have new values").toString());
                           }
                        }
                        foundInOld = true;
                     }
                  }
                  // we did not find the attribute in the old entry,
                  // add it
                  if (!foundInOld)
                  {
                     LDAPModification modification = new LDAPModification(LDAPModification.ADD, newAttributeValues[i]);
                     modifications.addElement(modification);
                  }
               }
               // determine what attributes to delete from
               // the old entry
               for (int i = 0; i < oldAttributeValues.length; i++)
               {
                  String attributeName = oldAttributeValues[i].getName();
                  boolean foundInNew = false;
                  // try to find the attribute in the new entry
                  for (int j = 0; j < newAttributeValues.length; j++)
                  {
                     if (newAttributeValues[j].getName().equalsIgnoreCase(attributeName))
                     {
                        // we found the attribute in the new entry,
                        // nothing to do
                        foundInNew = true;
                     }
                  }
                  // we did not find the attribute in the new
                  // entry,
                  // delete it
                  if (!foundInNew)
                  {
                     if (ldapLogger.isDebugEnabled())
                     {
                        ldapLogger.debug(new StringBuffer().append("Attribute ").append(attributeName).append(
                           " will be deleted").toString());
                     }
                     LDAPModification modification = new LDAPModification(LDAPModification.DELETE,
                        oldAttributeValues[i]);
                     modifications.addElement(modification);
                  }
               }
            }
            else
            // delete workgroup
            {
               String workgroup = Node.getDataElement(original, "name", "");
               String consortium = Node.getDataElement(original, "consortium", "");
               dn = new StringBuffer().append("cn=").append(workgroup).append(",cn=").append(consortium).append(",")
                  .append("cn=consortia,").append(directory.getDirectorySearchRoot()).toString();
               if (workgroup == null || !DN.isValidDN(dn))
               {
                  int soapDetails = response
                     .createSOAPFault(
                        "Server.Application",
                        "The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");
                  Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
                  Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials",
                     soapDetails);
                  return soapDetails;
               }
               if (dn != null)
               {
                  findChildEntries(dn);
               }
               node = Find.firstMatch(original, "?<consortium>");
               Node.setAttribute(node, "dn", dn);
               int consortiumNode = Find.firstMatch(original, "?<consortium>");
               Node.delete(consortiumNode);
               Document document = Node.getDocument(original);
               top = document.createTextElement("objectclass", "top", original);
               clazz = document.createTextElement("objectclass", "busworkgroup", original);
               if (!optimisticLockCheck("delete"))
               {
                  if (ldapEntry != null) // be sure to send the correct object back
                  {
                     int old = Node.getParent(original);
                     Node.delete(original, 0);
                     EntryToAbstractXMLFormat.appendToChildren(ldapEntry, old);
                  }
                  String msg = "Optimistic lock check failed";
                  int soapdetails = response.createSOAPFault("Server.Application", msg);
                  Node.getDocument(soapdetails).createTextElement("errorcode", "WCP-LDAP-5-0006", soapdetails);
                  Node.getDocument(soapdetails).createTextElement("errordescription",
                     "Object is changed by other user in LDAP", soapdetails);
                  return soapdetails;
               }
            }
         }
         return Node.NULL;
      }

      /**
       * This method actually commits the update. Depending on the tuple the workgroup is inserted,
       * deleted together with its child entries and references, or modified. A failure is reported
       * as a SOAP fault in the response.
       */
      void commit()
      {
         try
         {
            if (original == 0) // insert new workgroup
            {
               if (ldapLogger.isDebugEnabled())
               {
                  ldapLogger.debug(new StringBuffer().append("Committing insertion of LDAP object ").append(dn)
                     .toString());
               }
               directory.getConnection().add(ldapEntry);
               directory.getConnection().add(folder);
               directory.getCache().remove(ldapEntry.getDN());
               directory.getCache().remove(folder.getDN());
               if (isLDAPFailOver())
               {
                  transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
               }
            }
            else if (proposal == 0)
            {
               for (int i = leafEntries.size() - 1; i >= 0; i--)
               {
                  directory.getConnection().delete((String) leafEntries.elementAt(i));
                  directory.getCache().remove((String) leafEntries.elementAt(i));
                  deleteReferences((String) leafEntries.elementAt(i));
               }
               if (isLDAPFailOver())
               {
                  transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
               }
            }
            else
            // update workgroup
            {
               if (ldapLogger.isDebugEnabled())
               {
                  ldapLogger.debug(new StringBuffer().append("Committing modification of LDAP object ").append(dn)
                     .toString());
               }
               LDAPModification[] modification = new LDAPModification[modifications.size()];
               modifications.copyInto(modification);
               directory.getConnection().modify(dn, modification);
               directory.getCache().remove(dn);
               if (isLDAPFailOver())
               {
                  transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
               }
            }
         }
         catch (LDAPException e)
         {
            try
            {
               String fileName = new StringBuffer().append(EIBProperties.getInstallDir())
                  .append("/PrimaryFailOverLog.txt").toString();
               FileOutputStream fos = new FileOutputStream(fileName, true);
               PrintWriter writer = new PrintWriter(fos);
               writer.println("commit level failed");
               writer.println(Node.writeToString(tuple, true));
               writer.println();
               writer.println();
               writer.close();
            }
            catch (IOException ioe)
            {
               // ignore
            }
            String msg = "Commit level failed";
            int detail = response.createSOAPFault("Server.Application", msg);
            Node.getDocument(detail).createTextElement("errordescription", "Commit level failed for the update",
               detail);
            if (ldapLogger.isErrorEnabled())
            {
               ldapLogger.error("Commit level failed for the update", e);
            }
            if (LDAPException.CONNECT_ERROR == e.getResultCode())
            {
               // stop the processing, we lost the connection to the server.
               stopProcessor();
            }
         }

         if (ldapLogger.isInfoEnabled())
         {
            ldapLogger.info(new StringBuffer().append("Response from LDAP Service is ...\n").append(
               Node.writeToString(response.getXMLNode(), true)).toString());
         }
      }

      /**
       * Tries to read the object from the LDAP tree after which the access rights to that object
       * are calculated. If the object cannot be read, the access is checked based on the DN.
       *
       * @param method
       *          The method for which access is checked (<code>read</code>,<code>add</code>,
       *          <code>delete</code>).
       * @return 0 if access to the object is granted, otherwise the SOAP error node representing
       *         the SOAP fault with the access denied message.
       * @throws ACLException
       *           In case the access rights cannot be calculated.
       */
      private int readAndCheckAccess(String method)
         throws ACLException
      {
         try
         {
            LDAPEntry testEntry = directory.getConnection().read(dn);
            if (checkAccess(testEntry, method))
            {
               return 0;
            }
            else
            {
               int detail = response.createSOAPFault("Client.AccessDenied", new StringBuffer().append(
                  "Not allowed to ").append(method).append(" object with name ").append(dn).toString());
               Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
               Node.getDocument(detail).createTextElement("errordescription", "Access denied on specified object",
                  detail);
               return detail;
            }
         }
         catch (LDAPException le)
         {
            if (!checkAccess(dn, method)) // check based on dn instead
            {
               int detail = response.createSOAPFault("Client.AccessDenied", new StringBuffer().append(
                  "Not allowed to ").append(method).append(" object with name ").append(dn).toString());
               Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
               Node.getDocument(detail).createTextElement("errordescription", "Access denied on specified object",
                  detail);
               return detail;
            }
            else
            {
               return 0;
            }
         }
      }

      /**
       * Compares the object from LDAP with the current XML request containing details of the object
       * to check whether the object was changed between the time the user got the object and the
       * time that the LDAP update is performed. This comparison is done between all values of
       * attributes that are present in the update request. If they match, the method returns with
       * success. If there is a change, a SOAP fault is created and false is returned.
       *
       * @param method
       *          The method for which to check the lock.
       * @return True if the values of the possible attributes in the update request match with the
       *         current values of the object in Directory.
       */
      private boolean optimisticLockCheck(String method)
      {
         if (ldapLogger.isDebugEnabled())
         {
            ldapLogger.debug("Entering optimistic lock check");
         }
         try
         {
            ldapEntry = directory.getConnection().read(dn);
            LDAPAttribute[] clientAttributeValues = XMLEntry.getAttributes(original);
            LDAPAttributeSet serverAttributeValues = ldapEntry.getAttributeSet();

            for (int i = 0; i < clientAttributeValues.length; i++)
            {
               String attributeName = clientAttributeValues[i].getName();

               if (ldapLogger.isDebugEnabled())
               {
                  ldapLogger.debug(new StringBuffer().append("Comparing attribute ").append(attributeName)
                     .toString());
               }

               // check if the attribute still exists on the server
               LDAPAttribute serverAttribute = serverAttributeValues.getAttribute(attributeName);
               if (serverAttribute == null)
               {
                  if (ldapLogger.isWarningEnabled())
                  {
                     ldapLogger.warn(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(
                        " failed, because attribute ").append(attributeName).append(
                        " has been modified by other user").toString());
                  }
                  String msg = new StringBuffer().append("Attribute '").append(attributeName).append(
                     "' has been deleted by other user").toString();
                  int detail = response.createSOAPFault("Server.Application", msg);
                  Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
                  Node.getDocument(detail).createTextElement("errordescription",
                     "Object is changed by other user in LDAP", detail);
                  Node.getDocument(tuple).createTextElement("error", msg, tuple);
                  return false;
               }
               // check if they are the same
               if (!equalAttributes(clientAttributeValues[i], serverAttribute))
               {
                  if (ldapLogger.isDebugEnabled())
                  {
                     ldapLogger.debug(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(
                        " failed, because attribute ").append(attributeName).append(
                        " has been modified by other user").toString());
                  }
                  String msg = new StringBuffer().append("Attribute '").append(attributeName).append(
                     "' has been modified by other user").toString();
                  int detail = response.createSOAPFault("Server.Application", msg);
                  Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
                  Node.getDocument(detail).createTextElement("errordescription",
                     "Object is changed by other user in LDAP", detail);
                  Node.getDocument(tuple).createTextElement("error", msg, tuple);
                  return false;
               }
            }

            if (ldapLogger.isDebugEnabled())
            {
               ldapLogger.debug("Object has not been modified in LDAP server");
            }

            return true;
         }
         catch (LDAPException le)
         {
            if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT)
            {
               if (ldapLogger.isErrorEnabled())
               {
                  ldapLogger.error(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(
                     " failed, because object has been deleted by other user").toString(), le);
               }
               String msg = "Object deleted by other user";
               int detail = response.createSOAPFault("Server.Application", msg);
               Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
               Node.getDocument(detail).createTextElement("errordescription",
                  "Object is changed by other user in LDAP", detail);
               Node.getDocument(tuple).createTextElement("error", msg, tuple);
               return false;
            }
            else
            {
               if (ldapLogger.isErrorEnabled())
               {
                  ldapLogger.error(new StringBuffer().append("Optimistic lock for entry ").append(dn).append(
                     " failed because of LDAP exception").toString(), le);
               }
               String msg = le.toString();
               int detail = response.createSOAPFault("Server.Application", msg);
               Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
               Node.getDocument(detail).createTextElement("errordescription",
                  "Object is changed by other user in LDAP", detail);
               Node.getDocument(tuple).createTextElement("error", msg, tuple);
               return false;
            }
         }
      }

      /**
       * This methods compares two attributes by comparing their sorted string values. The attribute
       * names are not compared.
       *
       * @param newAttribute
       *          The attribute as received in the update request.
       * @param oldAttribute
       *          The attribute to compare against.
       * @return True if it can be concluded that both attributes are identical.
       */
      private boolean equalAttributes(LDAPAttribute newAttribute, LDAPAttribute oldAttribute)
      {
         if (ldapLogger.isDebugEnabled())
         {
            ldapLogger.debug(new StringBuffer().append("Comparing attribute ").append(newAttribute).append(
               " to attribute ").append(oldAttribute).toString());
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
            oldValue = (String) oldValues.nextElement();
            if (!newValue.equals(oldValue))
            {
               return false;
            }
         }

         return true;
      }

      // /////////////////////////////////////////////////////////////////////
      // delete immediate references

      /**
       * Collects the given DN and, recursively, all entries below it in the list of entries to
       * delete.
       */
      private void findChildEntries(String dn)
      {
         LDAPEntry[] entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
         if (entries.length > 0)
         {
            leafEntries.addElement(dn);
            entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
            for (int i = 0; i < entries.length; i++)
            {
               findChildEntries(entries[i].getDN());
            }
         }
         else
         {
            leafEntries.addElement(dn);
         }
      }

      /**
       * Removes the given DN from the roles, method sets, contexts etc. that reference it, after the
       * object itself has been deleted.
       *
       * @param dn
       *          The object DN for which all references should be removed.
       */
      void deleteReferences(String dn)
      {
         LDAPEntry[] refEntries;
         try
         {
            refEntries = getLDAPEntries(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB,
               "(|(role=*)(busmethodsets=*)(defaultcontext=*)(authenticationuser=*)(accesscontrolset=*)"
                  + "(organizationalobject=*)(service=*)(acl=*)(busosprocesshost=*)(busmethodreturntype=*))", null,
               false);
            for (int i = 0; i < refEntries.length; i++)
            {
               LDAPAttributeSet attributeSet = refEntries[i].getAttributeSet();
               for (Iterator attributes = attributeSet.iterator(); attributes.hasNext();)
               {
                  LDAPAttribute ldapAttribute = (LDAPAttribute) attributes.next();
                  if (LDAPUtil.containsStringValue(ldapAttribute, dn, true))
                  {
                     ldapAttribute.removeValue(dn);
                     LDAPModification modification = new LDAPModification(LDAPModification.REPLACE, ldapAttribute);
                     directory.getConnection().modify(refEntries[i].getDN(), modification);
                     directory.getCache().remove(refEntries[i].getDN());
                     transaction.addNotification(refEntries[i].getDN());
                  }
               }
            }
         }
         catch (LDAPException le)
         {
            if (ldapLogger.isErrorEnabled())
            {
               ldapLogger.error("LDAP Commit failed in Delete References", le);
            }
            if (LDAPException.CONNECT_ERROR == le.getResultCode())
            {
               stopProcessor();
            }

         }
      }

      // end delete immediate references
      // //////////////////////////////////////////////////////////////////////

      // helper methods to get ldapentries
      /**
       * Returns the LDAP entries matching the filter. A failing search yields the entries found so
       * far.
       *
       * @param dn
       *          focus on this LDAP entry
       * @param scope
       *          the scope of the search, for example: <em>ONE</em> or <em>SUB</em>. Also see
       *          {@link LDAPConnection#SCOPE_SUB}, {@link LDAPConnection#SCOPE_ONE},
       *          {@link LDAPConnection#SCOPE_BASE}
       * @param filter
       *          The filter used for the search. For example: <em>(cn=joe)</em>
       * @param attributeNames
       *          the names of the attribute to return, <code>NULL</code> for all
       * @param withValues
       *          the boolean flag passed on to the search
       * @return an array with all the LDAP entries matching this filter.
       * @see LDAPConnection#SCOPE_SUB
       * @see LDAPConnection#SCOPE_ONE
       * @see LDAPConnection#SCOPE_BASE
       */

      private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter, String[] attributeNames,
         boolean withValues)
      {
         Vector temp = new Vector();
         try
         {
            LDAPSearchResults searchResults = directory.getConnection().search(dn, scope, filter, attributeNames,
               withValues);

            while (searchResults.hasMore())
            {
               LDAPEntry entry = searchResults.next();
               temp.addElement(entry);
            }
         }
         catch (LDAPException le)
         {
         }
         LDAPEntry[] entryArray = new LDAPEntry[temp.size()];
         temp.copyInto(entryArray);
         return entryArray;
      }
      // end get ldap entries

   }

}
