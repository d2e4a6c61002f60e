/*
 * Checks that the access-control entries in the directory point at entries that exist. The
 * constructor takes the event viewer and information panel from the two sides of the frame's split
 * pane, and takes the table model from the viewer. diagnoseACLIntegrity then gathers every entry
 * of object class busaccesscontrolset below the search root and reads the DN held in each one's
 * acl and service attributes. Each problem adds a row to that diagnostics table, and a closing row
 * marks the end of the run.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;

public class ACLIntegrityChecker {
    /**
     * All searches and reads of the check go through this one connection.
     */
    private LDAPConnection connection;

    private TableModelForDiagnostics model;
    private JTable table;
    private JLabel label;
    /**
     * Scratch row that each report step fills before adding it to the model; no method reads it
     * later.
     */
    private String[] row;
    private DiagnosticsFrame frame;
    private EventViewer panel;
    InformationPanel lpanel;

    public ACLIntegrityChecker(LDAPConnection connection, DiagnosticsFrame frame) {
        this.connection = connection;

        // The cast needs the split pane's right side to be an EventViewer and its left side an
        // InformationPanel, or construction fails with a ClassCastException.
        this.panel = (EventViewer) frame.jSplitPane1.getRightComponent();
        lpanel = (InformationPanel) frame.jSplitPane1.getLeftComponent();
        this.table = this.panel.getTable();

        lpanel.fillTextArea("Referential Integrity :\n");
        lpanel.fillTextArea(
                "Referential Integrity is a set of rules based on Cordys LDAP Schema .It checks whether the relationship between entries and attributes is valid .\n");

        this.model = (TableModelForDiagnostics) this.table.getModel();
    }

    /**
     * A missing target gives two rows: an Exception row from checkEntry and then an Information
     * row here naming the control entry's DN.
     */
    public void diagnoseACLIntegrity() {
        lpanel.setLabelColor("Referential Integrity", Color.red);
        LDAPEntry[] objetctEntries = this.getBusAccessControls();

        for (int i = 0; i < objetctEntries.length; i++) {
            // An entry without the attribute gets the empty default, which is then passed to the
            // read like any other DN.
            if (!this.checkEntry(LDAPUtil.getStringValue(objetctEntries[i], "acl", ""))) {
                row = new String[] { "Information", "Referential Integrity",
                        "ACL attribute value does not exist for " + objetctEntries[i].getDN() };
                this.model.addRow(row);
            }

            if (!this.checkEntry(LDAPUtil.getStringValue(objetctEntries[i], "service", ""))) {
                row = new String[] { "Information", "Referential Integrity",
                        "Service attribute value does not exist for " + objetctEntries[i].getDN() };
                this.model.addRow(row);

            }

        }

        // This row is added even when the search failed and found no entries.
        row = new String[] { "Information", "Referential Integrity", "Check for ACL integrity is completed" };
        this.model.addRow(row);
    }

    private LDAPEntry[] getBusAccessControls() {
        Vector temp = new Vector();
        LDAPSearchResults searchResults;
        LDAPEntry entry;

        try {
            // A null attribute list with types-only false asks for every attribute with its
            // values, so acl and service come back with each entry.
            searchResults = connection.search(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "objectclass=busaccesscontrolset", null,
                    false);
            while (searchResults.hasMore()) {
                entry = searchResults.next();
                temp.addElement(entry);
            }
        } catch (LDAPException le) {
            // a failed search yields the entries collected so far
        }

        // The Vector is copied into an array so the caller gets a fixed-size array, which is empty
        // if nothing matched.
        LDAPEntry[] entryArray = new LDAPEntry[temp.size()];
        temp.copyInto(entryArray);
        return entryArray;
    }

    /**
     * A successful read counts as proof that the DN exists. Any failure returns false, but only
     * NO_SUCH_OBJECT and BUSY add a row of their own.
     */
    private boolean checkEntry(String dn) {
        try {
            this.connection.read(dn);
            return true;
        } catch (LDAPException le) {
            if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
                row = new String[] { "Exception", "Referential Integrity",
                        "Unable to locate the entry  in ACL Integrity" + dn };
                this.model.addRow(row);
                this.table.updateUI();

                return false;
            } else if (le.getResultCode() == LDAPException.BUSY) {
                row = new String[] { "Warning", "Referential Integrity", "LDAP Server is busy" };
                this.model.addRow(row);
                this.table.updateUI();

            }
            // Result codes other than the two above reach this line without adding a row; the
            // caller still reports the entry as missing.
            return false;
        }
    }
}
