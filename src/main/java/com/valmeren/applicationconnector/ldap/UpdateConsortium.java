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

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class UpdateConsortium extends LDAPMethod {
    private LDAPUpdate[] updates;
    static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

    /**
     * Prepares an update request.
     *
     * @return true if all updates were prepared, false if a SOAP fault was created
     */
    boolean prepare() {

        int[] tuples = Find.match(requestInterface, "fChild<tuple>");

        if (tuples.length == 0) {
            int soapDetails = response.createSOAPFault("Server.Application",
                                                      "Specify at least one tuple for the UpdateConsortium request.");

            Node.getDocument(soapDetails).
                createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);

            Node.getDocument(soapDetails).
                createTextElement("errordescription", "Invalid credentials",
                                  soapDetails);

            return false;
        }

        int requestCopy = Node.duplicate(requestInterface);

        updates = new LDAPUpdate[tuples.length];

        if (directory.getConnection().isBound()) {
            for (int i = 0; i < tuples.length; i++) {
                updates[i] = new LDAPUpdate(tuples[i]);

                int detail = updates[i].prepare();

                if (detail != 0) {
                    Node.appendToChildren(tuples[i],
                                          tuples[tuples.length - 1], detail);
                    Node.delete(requestCopy);
                    return false;
                }

                //
                // Add the DN of the record to the list of entries that will be
                // cached after the transaction is committed, during commit.
                //
                transaction.addNotification(updates[i].dn);
            }

            //
            // Prepare the SOAP response
            //
            Node.appendToChildren(Node.getFirstChild(requestCopy),
                                  Node.getLastChild(requestCopy),
                                  response.getXMLNode());

            Node.delete(requestCopy);

            return true;
        } else {
            int soapDetails = response.createSOAPFault("Server.Application",
                                                      "Specify at least one tuple for the UpdateConsortium request.");

            Node.appendToChildren(tuples[0], tuples[tuples.length - 1],
                                  soapDetails);
            Node.delete(requestCopy);

            Node.getDocument(soapDetails).
                createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);

            Node.getDocument(soapDetails).
                createTextElement("errordescription", "Invalid credentials",
                                  soapDetails);
            return false;
        }
    }

    /**
     * Commits the update to the LDAP server.
     */
    void commit() {
        for (int i = 0; i < updates.length; i++) {
            updates[i].commit();
        }
        if (ldapLogger.isInfoEnabled()) {
            ldapLogger.info("Response from LDAP Service is ...\n" +
                            Node.writeToString(response.getXMLNode(), true));

        }
    }

    class LDAPUpdate {

        /**
         * A DOM tree node that represents the original record. Is zero if this operation creates a record.
         */
        private int original;

        /**
         * A DOM tree node that represents the proposed record. Is zero if this operation deletes a record.
         */
        private int proposal;

        /**
         * The outer "tuple" element of the update request.
         */
        private int tuple;

        int node;
        int top;
        int clazz;

        /**
         * The DN of this record.
         */
        String dn;

        /**
         * The LDAP record, read from the server, prior to modifying and after modifying it, or in case of a new object, the one being added.
         */
        private LDAPEntry ldapEntry;

        private LDAPEntry folder;

        /**
         * The DN of the original record
         */
        String originalDN;

        /**
         * The DN of the proposed record
         */
        String proposedDN;

        /**
         * Holds the DN strings of the entries that will be deleted
         * Is filled by findChildEntries()
         * Is used by commit()
         */       
        private Vector leafEntries;

        /**
         * Holds the modifications made on the LDAP tree
         */
        Vector modifications = new Vector();

        /**
         * Creates a LDAPUpdate instance
         *
         * @param tuple the outer "tuple" element of the update request (can't be null)
         */
        LDAPUpdate(int tuple) {
            this.tuple = tuple;
            leafEntries = new Vector();
        }

        /**
         * Prepares the update.
         *
         * @return A SOAP fault, or 0 if the update was successfully prepared.
         */
        int prepare() {

            //
            // Retrieve the original and the proposed record.
            //
            original = Find.firstMatch(tuple, "<tuple><old><consortium>");
            proposal = Find.firstMatch(tuple, "<tuple><new><consortium>");

            if (original == 0 && proposal == 0) {
                //
                // If this record specifies neither an original nor a proposal, then it is invalid.
                //
                int soapDetails = response.createSOAPFault("Server.Application",
                                                          "Specify at least one tuple for the UpdateConsortium request.");

                Node.getDocument(soapDetails).
                    createTextElement("errorcode", "WCP-LDAP-5-0005",
                                      soapDetails);

                Node.getDocument(soapDetails).
                    createTextElement("errordescription", "Invalid credentials",
                                      soapDetails);

                return soapDetails;
            }

            if (original == 0) {
                //
                // This is a record being added.
                //
                String consortium = Node.getDataElement(proposal, "name", "");

                dn = "cn=" + consortium + "," + "cn=consortia," +
                    directory.getDirectorySearchRoot();

                //
                // Do some validity checks
                //
                if (consortium != null && DN.isValidDN(dn)) {
                    try {
                        LDAPEntry ldapEntry =
                            directory.getConnection().read(dn);
                        if (ldapEntry.getDN() != null) {
                            String msg = "Object already exists";
                            int soapdetails = response.createSOAPFault("Server.Application",
                                    "'" + dn + "' already exists on the LDAP server.");
                            Node.getDocument(soapdetails).
                                createTextElement("errorcode", "WCP-LDAP-5-0007",
                                                  soapdetails);
                            Node.getDocument(soapdetails).
                                createTextElement("errordescription", "Object already exists in LDAP",
                                                  soapdetails);
                            return soapdetails;
                        }
                    } catch (LDAPException le) {
                        //
                        // The object does not yet exist.
                        //
                    }

                    //
                    // If there are any organization references, make sure they exist
                    //
                    int[] organizations =
                        Find.match(proposal, "fChild<organization>");
                    for (int i = 0; i < organizations.length; i++) {
                        String organization =
                            Node.getData(organizations[i]);
                        try {
                            ldapEntry =
                                directory.getConnection().read(organization);
                        } catch (LDAPException ldap) {
                            int soapDetails = response.createSOAPFault("Server.Application",
                                                                      "'" +
                                                                      organization +
                                                                      "' does not exist on the LDAP server.");
                            Node.getDocument(soapDetails).
                                createTextElement("errorcode",
                                                  "WCP-LDAP-5-0007",
                                                  soapDetails);

                            Node.getDocument(soapDetails).
                                createTextElement("errordescription",
                                                  "Object " + organization +
                                                  " does not exists in LDAP",
                                                  soapDetails);

                            return soapDetails;
                        }
                    }

                    node = Find.firstMatch(proposal, "?<consortium>");
                    Node.setAttribute(node, "dn", dn);

                    Document document = Node.getDocument(proposal);
                    top = document.createTextElement("objectclass", "top",
                                                     proposal);
                    clazz = document.createTextElement("objectclass",
                                                       "busconsortium",
                                                       proposal);

                    ldapEntry = XMLEntry.getEntry(proposal);

                    //attribute set for cn=consortium users,cn=Consortium Name
                    LDAPAttributeSet attributeSet = new LDAPAttributeSet();
                    LDAPAttribute cn =
                        new LDAPAttribute("cn", "consortium users");
                    attributeSet.add(cn);
                    String[] values = {"top", "groupOfNames"};
                    LDAPAttribute objectclass =
                        new LDAPAttribute("objectclass", values);
                    attributeSet.add(objectclass);
                    attributeSet.add(new LDAPAttribute("member",
                        new String[] { "cn=consortium users" }));
                    String folderDN =
                        "cn=consortium users," + dn;
                    folder = new LDAPEntry(folderDN, attributeSet);

                    return 0;
                } else {
                    int soapDetails = response.createSOAPFault("Server.Application",
                                                              "The DN is invalid. Either It contains special characters \'\\ / : * ? ; , \" \' & < > | # +\' or invalid format." );
                    Node.getDocument(soapDetails).
                        createTextElement("errorcode", "WCP-LDAP-5-0005",
                                          soapDetails);
                    Node.getDocument(soapDetails).
                        createTextElement("errordescription",
                                          "Invalid credentials", soapDetails);
                    return soapDetails;
                }
            }

            //
            // This record is being modified
            //
            else if (proposal != 0) {

                String orgConsortium = Node.getDataElement(original, "name", "");

                //Check whether orgConsortium is valid.If so then
                //the original DN is frame else return a SOAP fault.

                dn = "cn=" + orgConsortium + "," + "cn=consortia," +
                    directory.getDirectorySearchRoot();

                String proConsortium = Node.getDataElement(proposal ,"name", "");

                //Check whether proConsortium is valid.If so then
                //the proposed DN is frame else return a SOAP fault.

                proposedDN = "cn=" + proConsortium + "," + "cn=consortia," +
                    directory.getDirectorySearchRoot();

                //Do some validity checks
                //
                if (orgConsortium != null && proConsortium != null &&
                    DN.isValidDN(dn) &&
                    DN.isValidDN(proposedDN)) {
                    try {
                        ldapEntry = directory.getConnection().read(proposedDN);

                    } catch (LDAPException ldap) {
                        //
                        // The object does not exist.
                        //
                        int soapDetails = response.createSOAPFault("Server.Application",
                                                                   "'" + proposedDN +
                                                                   "' does not exist on the LDAP server.");
                        Node.getDocument(soapDetails).
                                      createTextElement("errorcode",
                                      "WCP-LDAP-5-0005", soapDetails);
                        Node.getDocument(soapDetails).
                                      createTextElement("errordescription",
                                      "Object does not exist", soapDetails);
                        return soapDetails;

                    }

                    //
                    // Add the DN to the proposed entry.
                    //
                    node = Find.firstMatch(proposal, "?<consortium>");
                    Node.setAttribute(node, "dn", proposedDN);

                    Document proposalDocument = Node.getDocument(proposal);
                    top = proposalDocument.createTextElement("objectclass",
                        "top", proposal);
                    clazz = proposalDocument.createTextElement("objectclass",
                        "busconsortium", proposal);

                    //
                    // Add the DN to the original entry.
                    //
                    node = Find.firstMatch(original, "?<consortium>");
                    Node.setAttribute(node, "dn", dn);

                    Document originalDocument = Node.getDocument(original);
                    top = originalDocument.createTextElement("objectclass",
                        "top", original);
                    clazz = originalDocument.createTextElement("objectclass",
                        "busconsortium", original);

                    //
                    // Convert the proposed entry to an LDAPEntry.
                    //
                    XMLEntry.getEntry(proposal);

                    //
                    // Perform an optimistic-lock check. The check reads the LDAP entry as it
                    // currently is on the LDAP server into this.ldapEntry.
                    //
                    if (!optimisticLockCheck("update")) {
                        //
                        // A change has occurred to this DN on the server.
                        // Therefore, replace the contents of these two entries
                        // with the current LDAP entry that the client wants to
                        // change. This way, the client is not required to
                        // retrieve the entry again, or manually retranslate.
                        //
                        if (this.ldapEntry != null) {
                            int old = Node.getParent(original);;
                            Node.
                                delete(original, 0);

                            LDAPEntry proposedEntry =
                                XMLEntry.getEntry(proposal);
                            int newNode = Node.getParent(proposal);
                            Node.
                                delete(proposal, 0);
                            EntryToXML.appendToChildren(this.ldapEntry, old);
                            EntryToXML.appendToChildren(proposedEntry, newNode);
                        }

                        String msg = "Optimistic lock check failed";
                        int detail = response.createSOAPFault("Server.Application",
                                                             "'" + dn +
                                                             "' has been modified on the LDAP server.");
                        Node.getDocument(detail).createTextElement("errorcode",
                            "WCP-LDAP-5-0006", detail);

                        Node.getDocument(detail).createTextElement(
                            "errordescription",
                            "Object is changed by other user in LDAP", detail);
                        return detail;
                    }
                    //
                    // If there are any organization references, make sure they
                    // exist
                    //
                    int[] organizations =
                        Find.match(proposal, "fChild<organization>");
                    for (int i = 0; i < organizations.length; i++) {
                        String organization =
                            Node.getData(organizations[i]);
                        try {
                            ldapEntry =
                                directory.getConnection().read(organization);
                        } catch (LDAPException ldap) {
                            int soapDetails = response.createSOAPFault("Server.Application",
                                                                      "'" +
                                                                      organization +
                                                                      "' does not exist on the LDAP server.");
                            Node.getDocument(soapDetails).
                                createTextElement("errorcode",
                                                  "WCP-LDAP-5-0007",
                                                  soapDetails);

                            Node.getDocument(soapDetails).
                                createTextElement("errordescription",
                                                  "Object " + organization +
                                                  " does not exists in LDAP",
                                                  soapDetails);

                            return soapDetails;
                        }
                    }

                    //
                    // Loop through all attributes of the proposed entry and compare them with the original entry.
                    // Changed attributes are replaced, attributes missing in the original are added.
                    //
                    LDAPAttribute[] newAttributeValues = XMLEntry.getAttributes(proposal);
                    LDAPAttribute[] oldAttributeValues = XMLEntry.getAttributes(original);

                    for (int newIndex = 0; newIndex < newAttributeValues.length; newIndex++) {
                        String attributeName = newAttributeValues[newIndex].getName();
                        boolean foundInOld = false;
                        for (int j = 0; j < oldAttributeValues.length; j++) {
                            if (oldAttributeValues[j].getName().
                                equalsIgnoreCase(attributeName)) {
                                if (!equalAttributes(newAttributeValues[newIndex],
                                                   oldAttributeValues[j])) {
                                    //
                                    // The contents of the attributes differ.
                                    //
                                    if (ldapLogger.isDebugEnabled()) {
                                        ldapLogger.debug("The '" + attributeName +
                                                          "' attribute has new values.");
                                    }
                                    LDAPModification modification = new
                                        LDAPModification(
                                          LDAPModification.REPLACE,
                                          newAttributeValues[newIndex]);
                                    modifications.addElement(modification);
                                } else
                                if (ldapLogger.isDebugEnabled()) {
                                    ldapLogger.debug("The '" + attributeName +
                                                      "' attribute does not have new values.");
                                }

                                foundInOld = true;
                            }
                        }

                        if (!foundInOld) {
                            if (ldapLogger.isDebugEnabled()) {
                                ldapLogger.debug("The '" + attributeName +
                                                 "' attribute will be added.");
                            }

                            LDAPModification modification = new
                                LDAPModification(
                                  LDAPModification.ADD,
                                  newAttributeValues[newIndex]);
                            modifications.addElement(modification);
                        }
                    }

                    //
                    // Loop past all attributes of the original entry, and check if they are
                    // missing from the proposed entry.
                    //
                    for (int oldIndex = 0; oldIndex < oldAttributeValues.length; oldIndex++) {
                        String attributeName = oldAttributeValues[oldIndex].getName();
                        boolean foundInNew = false;

                        for (int j = 0; j < newAttributeValues.length; j++) {
                            if (newAttributeValues[j].getName().
                                equalsIgnoreCase(attributeName)) {
                                foundInNew = true;
                            }
                        }

                        if (!foundInNew) {
                            //
                            // The attribute will be deleted.
                            // Add it to the modification list.
                            //
                            if (ldapLogger.isDebugEnabled()) {
                                ldapLogger.debug("The '" + attributeName +
                                                 "' attribute will be deleted.");
                            }

                            LDAPModification modification = new
                                LDAPModification(
                                  LDAPModification.DELETE,
                                  oldAttributeValues[oldIndex]);
                            modifications.addElement(modification);
                        }
                    }

                    return 0;
                } else {
                    int soapDetails = response.createSOAPFault("Server.Application",
                                                              "The DN is invalid. Either It contains special characters \'\\ / : * ? ; , \" \' & < > | # +\' or invalid format." );
                    Node.getDocument(soapDetails).
                        createTextElement("errorcode", "WCP-LDAP-5-0005",
                                          soapDetails);
                    Node.getDocument(soapDetails).
                        createTextElement("errordescription",
                                          "Invalid credentials", soapDetails);
                    return soapDetails;

                }
            } else {
                //
                // This record is being deleted
                //
                String consortium = Node.getDataElement(original,"name", "");

                //Check whether consortium is valid.If so then
                //the DN is frame else return a SOAP fault.

                dn = "cn=" + consortium + "," + "cn=consortia," +
                    directory.getDirectorySearchRoot();
                if (consortium != null && DN.isValidDN(dn)) {
                    if (dn != null) {
                        findChildEntries(dn);

                    }
                } else {
                    int soapDetails = response.createSOAPFault("Server.Application",
                                                              "The DN is invalid. Either It contains special characters \'\\ / : * ? ; , \" \' & < > | # +\' or invalid format." );
                    Node.getDocument(soapDetails).
                        createTextElement("errorcode", "WCP-LDAP-5-0005",
                                          soapDetails);
                    Node.getDocument(soapDetails).
                        createTextElement("errordescription",
                                          "Invalid credentials", soapDetails);
                    return soapDetails;

                }

                node = Find.firstMatch(original, "?<consortium>");
                Node.setAttribute(node, "dn", dn);

                Document document = Node.getDocument(original);
                top = document.createTextElement("objectclass", "top", original);               
                clazz = document.createTextElement("objectclass",
                                                   "busconsortium", original);
                
                //
                // Perform an optimistic-lock check. The check reads the LDAP entry as it
                // currently is on the LDAP server into this.ldapEntry.
                //
                if (!optimisticLockCheck("delete")) {
                    //
                    // A change has occurred to this DN on the server.
                    // Therefore, replace the contents of this entry with the
                    // current LDAP entry that the client wants to delete.
                    // This way, the client can see the object that it had attempted to delete, but it's now modified
                    // on the LDAP server.
                    //
                    if (this.ldapEntry != null) {
                        int old = Node.getParent(original);;
                        Node.delete(original, 0);
                        EntryToAbstractXMLFormat.appendToChildren(this.
                            ldapEntry,
                            old);
                    }

                    String msg = "Optimistic lock check failed";
                    int soapdetails = response.createSOAPFault("Server.Application",
                                                              "'" + dn +
                                                              "' has been modified on the LDAP server.");
                    Node.getDocument(soapdetails).
                                  createTextElement("errorcode",
                                                    "WCP-LDAP-5-0006",
                                                    soapdetails);

                    Node.getDocument(soapdetails).
                        createTextElement("errordescription",
                                          "Object is changed by other user in LDAP",
                                          soapdetails);
                    return soapdetails;
                }

                return 0;
            }
        }

        /**
         * Commits the update to the LDAP server.
         */
        void commit() {
            try {
                if (original == 0) {
                    //
                    // Add the new entry.
                    //
                    if (ldapLogger.isDebugEnabled()) {
                        ldapLogger.debug("'" + dn +
                                          "' is being added to the LDAP server.");
                    }

                    directory.getConnection().add(ldapEntry);
                    directory.getConnection().add(folder);

                    //Clear cache
                    directory.getCache().remove(ldapEntry.getDN());
                    directory.getCache().remove(folder.getDN()); 

                    //Add Notification
                    //
                    if (isLDAPFailOver()) {
                        transaction.addNotificationUpdate(tuple, siteID,
                            getSequenceNumber());
                    }

                } else {
                    if (proposal == 0) {
                        //
                        // Delete the entry and its children, the deepest entries first.
                        //
                        for (int i = leafEntries.size() - 1; i >= 0; i--) {
                            directory.getConnection().delete((String) leafEntries.elementAt(i));
                            directory.getCache().remove((String) leafEntries.elementAt(i));
                            deleteReferences((String) leafEntries.elementAt(i));
                            transaction.addNotification((String) leafEntries.elementAt(i));
                        }
                        //Add Notification
                        //
                        if (isLDAPFailOver()) {
                              transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
                        }


                    } else {
                        //
                        // Save the modifications
                        //
                        if (ldapLogger.isDebugEnabled()) {
                            ldapLogger.debug("Modifications to '" + dn +
                                              "' are being saved.");
                        }

                        LDAPModification[] modification = new LDAPModification[modifications.
                            size()];
                        modifications.copyInto(modification);

                        directory.getConnection().modify(dn, modification);

                        //
                        // Clear the cache entry.
                        //
                        directory.getCache().remove(dn);

                        //Add Notification
                        //
                        if (isLDAPFailOver()) {
                            transaction.addNotificationUpdate(tuple, siteID,
                                getSequenceNumber());
                        }

                        return;
                    }
                }
            } catch (LDAPException e) {
                try {
                    String fileName = EIBProperties.getInstallDir() +
                        "/PrimaryFailOverLog.txt";
                    FileOutputStream fos = new FileOutputStream(fileName, true);
                    PrintWriter writer = new PrintWriter(fos);
                    writer.println("commit level failed");
                    writer.println(Node.writeToString(tuple, true));
                    writer.println();
                    writer.println();
                    writer.close();
                } catch (IOException ioe) {}
                String msg = "Commit level failed";
                int detail = response.createSOAPFault("Server.Application",
                                                     "The object could not be updated. " +
                                                     e.toString());
                Node.getDocument(detail).createTextElement("errordescription",
                    "Commit level failed for the update", detail);
                if (ldapLogger.isErrorEnabled()) {
                    ldapLogger.error(
                            "Committing to the LDAP server failed because it could not be accessed. ",
                            e);
                }
                if (LDAPException.CONNECT_ERROR == e.getResultCode()) {
                    stopProcessor();
                }
            }
        }


        /**
         * Reads the specified DN and checks whether the operation is allowed.
         *
         * @param method The requested operation (can't be null)
         * @return A SOAP fault if access is not allowed, otherwise 0
         */
        private int readAndCheckAccess(String method) throws
            ACLException {
            try {
                LDAPEntry entry = directory.getConnection().read(dn);

                if (checkAccess(entry,method)) {
                    return 0;
                }

                int detail = response.createSOAPFault("Client.AccessDenied",
                                                     "'" + dn +
                                                     "' could not be accessed.");
                Node.
                    getDocument(detail).
                    createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
                Node.
                    getDocument(detail).
                    createTextElement("errordescription",
                                      "Access denied on specified object",
                                      detail);
                return detail;
            } catch (LDAPException le) {
                if (!checkAccess(dn, method)) {
                    int detail = response.createSOAPFault("Client.AccessDenied",
                        "'" + dn +
                        "' could not be accessed.");
                    Node.
                        getDocument(detail).
                        createTextElement("errorcode", "WCP-LDAP-5-0010",
                        detail);
                    Node.
                        getDocument(detail).
                        createTextElement("errordescription",
                        "Access denied on specified object",
                        detail);
                    return detail;
                }
                return 0;
            }
        }

        /**
         * Performs an optimistic lock check.
         *
         * @param method The access-request that is to be performed (additional info purposes, never null)
         * @return True if the lock check passed. False otherwise.
         *
         * Has a side-effect: this.ldapEntry is filled with the current LDAP entry.
         */
        private boolean optimisticLockCheck(String method) {

            //
            // Compare each attribute of the original entry with the attribute on the server.
            //
            if (ldapLogger.isDebugEnabled()) {
                ldapLogger.debug("Starting the optimistic-lock test.");
            }

            try {
                //
                // Read the object from the server. Keep it in this.ldapEntry, for later perusal.
                //
                ldapEntry = directory.getConnection().read(dn);

                //
                // Loop past all the attributes specified by the client (they reflect what the client has read by retrieving
                // this object). Check if they have been modified in the mean-time
                //
                LDAPAttribute[] clientAttributeValues = XMLEntry.getAttributes(
                    original);
                LDAPAttributeSet serverAttributeValues =
                    ldapEntry.
                    getAttributeSet();

                for (int i = 0; i < clientAttributeValues.length; i++) {
                    String attributeName =
                        clientAttributeValues[i].getName();

                    if (ldapLogger.isDebugEnabled()) {
                        ldapLogger.debug("Comparing the '" + attributeName +
                                          "' attribute.");
                    }

                    LDAPAttribute serverAttribute = serverAttributeValues.
                        getAttribute(attributeName);
                    if (serverAttribute == null) {
                        //
                        // This means that the attribute has been deleted.
                        //
                        if (ldapLogger.isWarningEnabled()) {
                            ldapLogger.warn("Optimictsic locking failed for '" +
                                            dn + "', because the '" +
                                            attributeName +
                                            "' attribute has been modifed.");
                        }

                        String msg = "Attribute '" + attributeName +
                                     "' has been deleted by other user";
                        int detail = response.createSOAPFault("Server.Application",
                                                 "'" + attributeName +
                                                 "' of '" + dn +
                                                 "' has been deleted on the LDAP server.");
                        Node.getDocument(detail).
                                      createTextElement("errorcode",
                                                        "WCP-LDAP-5-0006",
                                                        detail);
                        Node.getDocument(detail).
                            createTextElement("errordescription",
                                              "Object is changed by other user in LDAP",
                                              detail);

                        // set the error information into the tuple
                        Node.getDocument(tuple).createTextElement("error", msg,tuple);
                         
                        return false;
                    }
                    else {
                        if (!equalAttributes(clientAttributeValues[i],
                                             serverAttribute)) {
                            //
                            // The contents of the attribute differ
                            //
                            if (ldapLogger.isWarningEnabled()) {
                                ldapLogger.warn("Optimictsic locking failed for '" +
                                        dn + "', because the '" + attributeName +
                                        "' attribute has been modifed.");
                            }

                            String msg = "Attribute '" + attributeName +
                                     "' has been modified by other user";
                            int detail = response.createSOAPFault("Server.Application",
                                                     "'" + attributeName +
                                                     "' of '" + dn +
                                                     "' has been modified on the LDAP server.");
                            Node.getDocument(detail).
                                          createTextElement("errorcode",
                                                            "WCP-LDAP-5-0006",
                                                            detail);
                            Node.getDocument(detail).
                                createTextElement("errordescription",
                                                  "Object is changed by other user in LDAP",
                                                  detail);

                            // set the error information into the tuple
                            Node.getDocument(tuple).createTextElement("error", msg,tuple);

                            return false;
                        }

                    }

                }

                if (ldapLogger.isDebugEnabled()) {
                    ldapLogger.debug("'" + dn +
                                      "' has been modifed on the LDAP server.");
                }

            } catch (LDAPException le) {
                if (le.getResultCode() ==
                    LDAPException.NO_SUCH_OBJECT) {
                  //
                  // This means that the object has been deleted.
                  //
                  if (ldapLogger.isWarningEnabled()) {
                        ldapLogger.warn("Optimictsic locking failed for '" + dn +
                                        "', because it has been deleted.");
                  }

                  String msg = "Object deleted by other user";
                  int detail = response.createSOAPFault("Server.Application",
                                                   "'" + dn +
                                                   "' has been deleted on the LDAP server.");
                  Node.getDocument(detail).createTextElement("errorcode",
                      "WCP-LDAP-5-0006", detail);
                  Node.getDocument(detail).createTextElement("errordescription",
                      "Object is changed by other user in LDAP", detail);

                  // set the error information into the tuple
                  Node.getDocument(tuple).createTextElement("error", msg,tuple);

                  return false;

                } else {
                  //
                  // An LDAP exception has occurred.
                  //
                  if (ldapLogger.isWarningEnabled()) {
                      ldapLogger.warn("Optimistic locking failed for '" + dn +
                                      "', because an LDAP exception occurred.",
                                      le);
                  }

                  String msg = le.toString();
                  int detail = response.createSOAPFault("Server.Application",
                                                   msg);
                  Node.getDocument(detail).createTextElement("errorcode",
                      "WCP-LDAP-5-0006", detail);
                  Node.getDocument(detail).createTextElement("errordescription",
                      "Object is changed by other user in LDAP", detail);

                  // set the error information into the tuple
                  Node.getDocument(tuple).createTextElement("error", msg,tuple);

                  return false;
                }
            }

            return true;
        }

        /**
         * Checks whether the contents of two attributes are equal. The attribute
         * is considered to be equal if all its values are the same.
         */
        private boolean equalAttributes(LDAPAttribute newAttribute,
                                      LDAPAttribute oldAttribute) {

            if (ldapLogger.isDebugEnabled()) {
                ldapLogger.debug("Comparing '" + newAttribute + "' to '" +
                                  oldAttribute + "'");
            }

            if (newAttribute.getStringValueArray().length !=
                oldAttribute.getStringValueArray().length) {
                return false;
            }

            Enumeration newValues = StringSorter.sort(newAttribute.
                                                      getStringValues());
            Enumeration oldValues = StringSorter.sort(oldAttribute.
                                                      getStringValues());

            while (newValues.hasMoreElements()) {
                String newValue = (String) newValues.nextElement();
                String oldValue = (String) oldValues.nextElement();

                if (!newValue.equals(oldValue)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Locates all child entries of the specified parent DN, and adds them
         * to an internal list of leaf entries, that will be deleted later on.
         *
         * @param dn The DN to locate the children of
         */
        private void findChildEntries(String dn) {
            leafEntries.addElement(dn);

            // scope 1: one level below dn
            LDAPEntry[] entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", (String[]) null,
                                                 false);

            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    findChildEntries(entries[i].getDN());
                }
            }
        }

        /**
         * Retrieves the entries found by searching from the specified DN.
         *
         * @param dn The DN to search the subordinates of
         * @param scope The scope of the search.
         * @param filter Additional filter criteria to filter on
         * @param attributeNames The array of attribute names to be included in
         * the results
         * @param withValues Passed on to the directory search
         * @return An array containing the entries below the specified point
         */
        private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter,
                                          String[] attributeNames,
                                          boolean withValues) {
            Vector temp = new Vector();

            try {
                LDAPEntry[] searchResults = directory.search(dn, scope, filter,
                    attributeNames,
                    withValues);

                for (int i = 0; i < searchResults.length; i++) {
                    LDAPEntry entry = searchResults[i];
                    temp.addElement(entry);
                }
            } catch (LDAPException le) {
                //
                // Ignore LDAP exceptions.
                //
            }

            LDAPEntry[] entryArray = new LDAPEntry[temp.size()];
            temp.copyInto(entryArray);

            return entryArray;
        }

        /**
         * Deletes references to the specified DN.
         */
        void deleteReferences(String dn) {
            //
            // Search the whole subtree (scope 2) for objects that have any of the
            // attributes that may refer to other entries.
            //
            try {
                LDAPEntry[] refEntries = getLDAPEntries(directory.getDirectorySearchRoot(),LDAPConnection.SCOPE_SUB,"(|(role=*)(busmethodsets=*)(defaultcontext=*)(authenticationuser=*)(accesscontrolset=*)(organizationalobject=*)(service=*)(acl=*)(busosprocesshost=*)(busmethodreturntype=*))", (String[]) null, false);
                for (int i = 0; i < refEntries.length; i++) {                    
                    LDAPAttributeSet attributeSet = refEntries[i].getAttributeSet();
                    Iterator attributes = attributeSet.iterator();

                    // process all attributes of this entry
                    while(attributes.hasNext())
                    {
                        LDAPAttribute ldapAttribute = (LDAPAttribute)attributes.next();
                        if(LDAPUtil.containsStringValue(ldapAttribute, dn, true))
                        {
                            // if we found an attribute that needs to be updated, remove the reference from this attribute
                            ldapAttribute.removeValue(dn);
                            LDAPModification modification = new LDAPModification(LDAPModification.REPLACE, ldapAttribute);
                            directory.getConnection().modify(refEntries[i].getDN(), modification);
                            directory.getCache().remove(refEntries[i].getDN());
                            transaction.addNotification(refEntries[i].getDN());
                        }                        
                    }
                }
            } catch (LDAPException le) {
                //
                // De-referencing failed.
                //
                if (ldapLogger.isErrorEnabled()) {
                        ldapLogger.error("'" + dn + "' references could not be deleted.",
                                         le);
                }
                if (LDAPException.CONNECT_ERROR == le.getResultCode()) {
                    stopProcessor();
                }
            }
        }
    }
}
