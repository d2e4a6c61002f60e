/*
 * Shows an LDAP entry's attributes in a two-column table that can be edited, and writes changes
 * back to the directory. showDetails adds a row to the table for each attribute value, then calls
 * setAttributes. setAttributes fills the combo that edits the Attribute column with the schema's
 * required and optional attribute names for the entry's object classes. Picking a name in the
 * combo adds an empty row for it, and save replaces one attribute on the server. The model field
 * is only set by showDetails, so itemStateChanged and save depend on it having run first.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class AttributeViewer extends JPanel implements ItemListener {
    private LDAPConnection connection;
    private JScrollPane scrollpane;
    private JTable table;
    private JComboBox combo;
    private TableModelForLDAP model;
    private Vector attributes;
    private LDAPEntry selectedEntry;
    private LDAPTreeViewer treeViewer;
    CordysManagementConsole cmc;

    public AttributeViewer(LDAPTreeViewer treeViewer, CordysManagementConsole cmc) {
        this.treeViewer = treeViewer;
        this.connection = treeViewer.getConnection();
        setLayout(new BorderLayout());
        this.cmc = cmc;
        // The table starts with a single blank row before any entry is shown.
        Object[][] rows = { { "", "" } };
        String[] columnNames = { "Attribute", "Value" };
        // This local model is only handed to the table; the model field is filled later from
        // table.getModel().
        TableModelForLDAP model = new TableModelForLDAP(columnNames, rows, false, this.cmc);
        combo = new JComboBox();
        combo.addItemListener(this);
        table = new JTable(model);
        // Cells in the Attribute column are edited by picking a name from the combo that
        // setAttributes fills.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(combo));

        table.setBackground(new Color(212, 208, 200));

        table.getTableHeader().setReorderingAllowed(false);
        // The model's mouse listener gets this viewer, which gives it access to getConnection,
        // getSelectedEntry, save and getParentFrame.
        model.addMouseListenerToTable(table, this);

        this.scrollpane = new JScrollPane(this.table);
        this.add(this.scrollpane);
        this.setSize(400, 400);
    }

    /**
     * Shows the attributes of the entry selected in the tree viewer.
     */
    public void showDetails(LDAPEntry entry) {
        this.selectedEntry = entry;
        this.model = (TableModelForLDAP) this.table.getModel();

        LDAPAttributeSet attributeSet = entry.getAttributeSet();
        Iterator ldapAttributes = attributeSet.iterator();
        this.attributes = new Vector();

        // An attribute with several values gives one row per value, so a two-valued mail attribute
        // adds two rows named mail.
        while (ldapAttributes.hasNext()) {
            LDAPAttribute attribute = (LDAPAttribute) ldapAttributes.next();
            this.attributes.addElement(attribute.getName());
            String[] values = LDAPUtil.getStringValues(entry, attribute.getName());
            for (int j = 0; j < values.length; j++) {
                String[] row = { attribute.getName(), values[j] };
                this.model.addRow(row);
            }
        }
        // A trailing blank row gives the user a place to enter a new attribute.
        this.model.addRow(new String[] { "", "" });
        TableColumn tableColumnAttr = this.table.getColumn("Attribute");
        TableColumn tableColumnVal = this.table.getColumn("Value");
        tableColumnAttr.setCellRenderer(new TableCellRenderer(this.table));
        tableColumnVal.setCellRenderer(new TableCellRenderer(this.table));
        this.setAttributes(entry);
        this.table.updateUI();
    }

    /**
     * Fills the attribute combo with the required and optional attributes of the entry's object classes.
     * 
     * @param entry
     *            The entry whose object classes are looked up in the schema
     */
    public void setAttributes(LDAPEntry entry) {
        String[] classes = LDAPUtil.getStringValues(entry, "objectclass");
        Schema schema = this.treeViewer.getSchema();

        // With no schema loaded the combo keeps whatever items it already had.
        if (schema != null) {
            for (int i = 0; i < classes.length; i++) {
                LDAPObjectClass ocs = schema.getObjectClass(classes[i]);
                Enumeration req = ocs.getRequiredAttributeNames();
                while (req.hasMoreElements()) {
                    Object attr = req.nextElement();
                    // hasValue keeps each name in the combo once, even when several object classes
                    // list it. The match is case-sensitive, so names that differ only in case are
                    // both added.
                    if (!hasValue(attr.toString())) {
                        this.combo.addItem(attr.toString());
                    }
                }
                Enumeration opt = ocs.getOptionalAttributeNames();
                while (opt.hasMoreElements()) {
                    Object attr = opt.nextElement();
                    if (!hasValue(attr.toString())) {
                        this.combo.addItem(attr.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the selectedEntry.
     * 
     * @return LDAPEntry
     */
    public LDAPEntry getSelectedEntry() {
        return this.selectedEntry;
    }

    /* Method to check whether attribute is already in the Combo */
    public boolean hasValue(String item) {
        // Looks only at the combo's items; the table rows play no part.
        for (int i = 0; i < this.combo.getItemCount(); i++) {
            String name = (String) this.combo.getItemAt(i);
            if (item.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to handle event changes for items.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        boolean hasValue = false;

        // The combo is the only component this viewer registers with, but the source is still
        // checked before its state is read.
        if (this.combo == (JComboBox) itemEvent.getSource()) {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                String item = (String) this.combo.getSelectedItem();
                String name = null;
                // A name is added only when no row already holds it, compared case-insensitively;
                // picking "Description" while a row "description" exists adds nothing.
                for (int i = 0; i < this.model.getRowCount(); i++) {
                    name = (String) this.table.getValueAt(i, 0);
                    if (name.equalsIgnoreCase(item)) {
                        hasValue = true;
                    }
                }
                if (!hasValue) {
                    // The new row's value starts empty so the user can type it into the Value
                    // cell.
                    this.model.addRow(new String[] { item, "" });
                    this.table.updateUI();
                }
            }
        }
    }

    /**
     * Returns the parent frame of the tree viewer.
     * 
     * @return JFrame
     */
    public JFrame getParentFrame() {
        return this.treeViewer.getParentFrame();
    }

    /**
     * Returns the connection.
     * 
     * @return LDAPConnection
     */
    public LDAPConnection getConnection() {
        return this.connection;
    }

    /**
     * This method is to save entry data
     */
    public void save(String dn) {
        JTable t = this.table;
        LDAPModification[] modificationSet = null;
        LDAPAttribute attribute = null;

        try {
            TableModelForLDAP models = (TableModelForLDAP) t.getModel();
            // Only the attribute of the selected row is written, with all its rows; with no row
            // selected, getSelectedRow is -1 and the model lookup fails outside this catch.
            if (models.isChanged()) {
                // Example: rows (mail, a), (mail, b), (cn, x) with row 0 selected give name mail
                // and an attribute holding a and b, while cn is left untouched.
                String name = (String) models.getValueAt(t.getSelectedRow(), 0);
                attribute = new LDAPAttribute(name);
                for (int i = 0; i < models.getRowCount(); i++) {
                    if (name.equalsIgnoreCase((String) models.getValueAt(i, 0))) {
                        attribute.addValue((String) models.getValueAt(i, 1));
                    }
                }
                modificationSet = new LDAPModification[1];
                // REPLACE sets the attribute to all values shown for it in the table.
                modificationSet[0] = new LDAPModification(LDAPModification.REPLACE, attribute);
                // If the model reports no change, no request goes to the server.
                this.connection.modify(dn, modificationSet);
            }
        } catch (LDAPException ldapException) {
            // A failed modify is shown as a dialog with the server's result-code text, and the
            // table keeps the edited values.
            JOptionPane.showMessageDialog(this.treeViewer.getParentFrame(), ldapException.resultCodeToString(), "ERROR",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
