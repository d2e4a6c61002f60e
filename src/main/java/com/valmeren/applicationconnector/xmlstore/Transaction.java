/*
 * Works out the folders an XML store uses for one SOAP transaction, from the caller's directory
 * name, and batches the store operations it handles. The constructor derives a shared collection
 * root, an organization root and a user root by walking the user's DN. process builds a method
 * object per request body, queues it and prepares it. commit then commits each queued method in
 * queue order, while abort does nothing.
 */
package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.novell.ldap.util.DN;
import com.novell.ldap.util.RDN;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

class Transaction implements ApplicationTransaction
{
  private static final String COLLECTION_FOLDER_NAME = "collection";
  private Vector transactionalObjects;
  private String isvRoot;
  private String organizationalRoot;
  private String userRoot;
  private XMLStore xmlstore;
  private String collectionSubPath = (COLLECTION_FOLDER_NAME + File.separator);
  private String organization;
  private String user;
  static CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");

  Transaction(XMLStore xmlstore, SOAPTransaction soapTransaction)
  {
    this.isvRoot = (xmlstore.getRoot() + this.collectionSubPath);
    this.xmlstore = xmlstore;
    this.user = soapTransaction.getUserCredentials().getName();
    DN dn = new DN(this.user);
    // Two getParent calls drop the two lowest RDNs of the user's DN before the walk toward the
    // search root.
    dn = dn.getParent();
    dn = dn.getParent();
    DN directoryRoot = new DN(xmlstore.getProcessor().getDirectory().getDirectorySearchRoot());

    // Build the organizational path from the organization's RDNs up to the directory search root
    String subPath = "";
    while (!dn.equals(directoryRoot))
    {
      // Ends the walk if the DN runs out of RDNs without ever equalling the search root.
      if (dn.countRDNs() <= 0) {
        break;
      }

      RDN rdn = (RDN)dn.getRDNs().firstElement();
      // Each RDN becomes its type plus its value with the first letter upper-cased, prepended so
      // the path reads top-down; o=acme gives "oAcme" plus a separator. An empty value makes
      // charAt(0) throw.
      subPath = rdn.getType() + Character.toUpperCase(rdn.getValue().charAt(0)) + rdn.getValue().substring(1) + File.separator + subPath;
      // Overwritten each pass, so it keeps the RDN found last, the one just below the search root.
      this.organization = (rdn.getType() + Character.toUpperCase(rdn.getValue().charAt(0)) + rdn.getValue().substring(1));
      dn = dn.getParent();
    }

    this.organizationalRoot = (xmlstore.getRoot() + subPath + this.collectionSubPath);

    dn = new DN(this.user);
    RDN rdn = (RDN)dn.getRDNs().firstElement();
    // The user's own RDN names the user folder, so cn=admin gives "cnAdmin" plus a separator.
    String userSubPath = rdn.getType() + Character.toUpperCase(rdn.getValue().charAt(0)) + rdn.getValue().substring(1) + File.separator;

    this.user = dn.toString();
    this.userRoot = (xmlstore.getRoot() + subPath + userSubPath + this.collectionSubPath);

    if (xmlstoreLogger.isDebugEnabled())
    {
      xmlstoreLogger.debug("Created XMLStore transaction for organizational root " + this.organizationalRoot + " and user root " + this.userRoot);
    }
  }

  private void add(XMLStoreMethod method)
  {
    if (this.transactionalObjects == null) {
      this.transactionalObjects = new Vector(10);
    }
    this.transactionalObjects.addElement(method);
  }

  String getISVRoot()
  {
    return this.isvRoot;
  }

  String getOrganizationalRoot() {
    return this.organizationalRoot;
  }

  String getUserRoot() {
    return this.userRoot;
  }

  String getOrganization()
  {
    return this.organization;
  }

  String getUser()
  {
    return this.user;
  }

  public void abort()
  {
  }

  public void commit()
  {
    // No request was processed, so there is nothing to commit.
    if (this.transactionalObjects == null) {
      return;
    }

    Enumeration enumeration = this.transactionalObjects.elements();
    while (enumeration.hasMoreElements())
    {
      XMLStoreMethod method = (XMLStoreMethod)enumeration.nextElement();
      method.commit();
    }
  }

  public boolean canProcess(String namespace)
  {
    return "XMLStore".equals(namespace);
  }

  public boolean process(BodyBlock request, BodyBlock response)
  {
    XMLStoreMethod method = XMLStoreMethod.createMethod(this, request, response);

    // A null method means the request was not handled, and it is not queued.
    if (method == null) {
      return false;
    }
    // Queued before prepare runs, so commit also reaches methods whose prepare returned false.
    add(method);
    return method.prepare();
  }

  XMLStore getXMLStore() {
    return this.xmlstore;
  }
}
