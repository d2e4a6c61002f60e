/*
 * Serves the attributes of one LDAP entry to a JTable as name/value rows. The rows live in its own
 * Vector of LDAPAttributeItem rather than in the DefaultTableModel data vector, and noOfRows is
 * kept equal to that vector's size. Rows come in through addRow and leave through removeRow,
 * removeEmptyRows or removeAll, and each of these sets the changed flag. addMouseListenerToTable
 * wires double-click and a right-click menu to showEditAttributes and to an LDAP delete; both use
 * the AttributeViewer's connection and selected entry. After a saved edit the entry is re-read,
 * the rows are cleared, and the fresh entry is handed to the viewer's showDetails.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * This <code>TableModelForLDAP</code> class defines the table model for tabular view
 */
public class TableModelForLDAP extends DefaultTableModel {
    private Object data[][];

    private String colNames[];

    /**
     * Each element is an LDAPAttributeItem; getValueAt and setValueAt cast to it without checking.
     */
    private Vector rowObjects = new Vector();

    /**
     * Row count reported to the JTable. It is kept in step with rowObjects by addRow(Vector),
     * removeRow and removeAll, since nothing else updates it.
     */
    private int noOfRows;

    /**
     * Selects the edit rule in isCellEditable: true lets every row except cn and objectclass be
     * edited, false allows only the last row's name cell.
     */
    private boolean model = false;

    /**
     * Set to true by every add and remove; nothing in this class clears it again.
     */
    private boolean changed = false;

    /**
     * Owner frame for the error dialogs in showEditAttributes, taken from the viewer before any
     * LDAP call so the catch blocks have it.
     */
    private JFrame tempEditor;

    /**
     * Passed on to each EditAttributes dialog that showEditAttributes creates.
     */
    CordysManagementConsole cmc;
    /**
     * Holds the Vector most recently built by addRow(String[]); each call replaces it.
     */
    Vector connectionPointItem;

    /**
     * The data argument is not stored, so the table starts with zero rows until addRow is called.
     */
    public TableModelForLDAP(String[] colNames, Object[][] data, boolean model, CordysManagementConsole cmc) {
        this.colNames = colNames;
        this.model = model;
	    this.cmc = cmc ;
    }

    public int getRowCount() {
        return (this.noOfRows);
    }

    public int getColumnCount() {
        return colNames.length;
    }

    /**
    * This method used to connect with the data from  the vector
    *
    */
    public Object getValueAt(int row, int col) {
        // Row -1 is what JTable.getSelectedRow returns with nothing selected, so callers passing
        // it straight through get null.
        if (this.rowObjects == null || row == -1) {
            return null;
        }
        LDAPAttributeItem attribute = (LDAPAttributeItem) this.rowObjects.elementAt(row);
        if (attribute != null) {
            // Column 0 is the attribute name; any other column index yields the value.
            if (col == 0) {
                return attribute.name;
            } else {
                return attribute.value;
            }
        }
        return null;
    }

    public Object getElementAt(int index) {
        // An index at or past the row count gives an empty string instead of an exception; a
        // negative index still reaches Vector.get and throws.
        if (index < this.noOfRows) {
            return this.rowObjects.get(index);
        }
        return "";
    }

    /**
     * Getting the field names for the tabular view
     */
    public String getColumnName(int col) {
        return colNames[col];
    }

    /**
     * Getting the column Class
     */
    public Class getColumnClass(int col) {
        // The String class is loaded once into the static stringClass and reused, so every column
        // reports String.
        return (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"));
    }

    /**
    * This method used to determine whether the particular cell is editable or not
    *
    */
    public boolean isCellEditable(int row, int col) {
        // Worked example: with model false and 4 rows, only cell (3,0) is editable. With model
        // true, a row named "CN" is locked because the comparison ignores case, while both cells
        // of every other row are editable.
        if (!model) {
            if (row == getRowCount() - 1 && col == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            String name = (String) getValueAt(row, 0);
            if (!(name.equalsIgnoreCase("cn") || name.equalsIgnoreCase("objectclass"))) {
                return true;
            }
        }
        return false;
    }

    /**
    * This method used to change the data  in the table
    *
    */
    public void setValueAt(Object value, int row, int col) {
        // Row or column -1 is ignored. Values are cast to String, so any other type throws
        // ClassCastException.
        if (row == -1 || col == -1) {
            return;
        }
        LDAPAttributeItem attribute = (LDAPAttributeItem) this.rowObjects.elementAt(row);
        if (col == 0) {
            attribute.name = (String) value;
        } else {
            attribute.value = (String) value;
        }
    }

    /**
    * This method is used to add mouse listeners to the tabular view
    *
    *  @param table the tabular view container object
    *  @param attributeViewer the right panel of the tabular view
    */
    public void addMouseListenerToTable(final JTable table, final AttributeViewer attributeViewer) {
        //  create Mouse  Listener to move  the data into the Editor
        final JTable tableView = table;
        final AttributeViewer frameView = attributeViewer;
        MouseAdapter listMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int selectedRow = tableView.getSelectedRow();
                // A double-click on any row but the last opens the edit dialog; the last row is
                // excluded.
                if ((e.getClickCount() == 2) && (selectedRow != (tableView.getRowCount() - 1))) {
                    showEditAttributes(tableView, frameView);
                }
            }

            public void mouseReleased(MouseEvent mouseEvent) {
                // With Shift, Ctrl or Alt held, no menu is shown.
                if (mouseEvent.isShiftDown() || mouseEvent.isControlDown() || mouseEvent.isAltDown()) {
                    return;
                }
                // AWT sets the meta flag for the right mouse button, so this branch handles
                // right-clicks.
                if (mouseEvent.isMetaDown()) {
                    //  Show the Edit and Delete Options for Right clik of mouse
                    int selectedRow = tableView.rowAtPoint(new Point(mouseEvent.getX(), mouseEvent.getY()));
                    // The row under the pointer is selected first because the Delete and Edit
                    // actions both read tableView.getSelectedRow.
                    tableView.changeSelection(selectedRow, 1, false, false);
                    // This runs after the selection change, so clicking empty space or the last
                    // row moves the selection but shows no menu.
                    if ((selectedRow == -1) || (selectedRow == (tableView.getRowCount() - 1))) {
                        return;
                    }
                    JPopupMenu popupMenu = new JPopupMenu("Edit");
                    JMenuItem jMenuItemDelete = new JMenuItem("Delete");
                    jMenuItemDelete.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            try {
                                String value = (String) tableView.getValueAt(tableView.getSelectedRow(), 1);
                                // A row with an empty value is removed from the table only, with
                                // no call to the server.
                                if (value.equals("")) {
                                    removeRow(tableView.getSelectedRow());
                                    tableView.updateUI();
                                } else {
                                    String attName = (String) getValueAt(tableView.getSelectedRow(), 0);
                                    // This name check is case-sensitive, unlike the one in
                                    // isCellEditable, and also blocks o and ou.
                                    if (attName.equals("cn") || attName.equals("objectclass") ||
                                        attName.equals("o") || attName.equals("ou")) {
                                        JOptionPane.showMessageDialog(frameView.getParentFrame(),
                                                                      "LDAP doesn't support required attributes deletion",
                                                                      "ERROR", JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    int i = JOptionPane.showConfirmDialog(frameView.getParentFrame(),
                                                                          "Delete " + attName + " ?", "Confirm",
                                                                          JOptionPane.YES_NO_OPTION);
                                    if (i == JOptionPane.YES_OPTION) {
                                        LDAPModification[] modificationSet = new LDAPModification[1];
                                        // DELETE carries both the name and the value, so only that
                                        // one value of a multi-valued attribute is removed from
                                        // the entry.
                                        modificationSet[0] = new LDAPModification(LDAPModification.DELETE,
                                                                                  new LDAPAttribute((String) getValueAt(tableView.
                                                getSelectedRow(), 0),
                                                (String) getValueAt(tableView.getSelectedRow(), 1)));
                                        LDAPConnection connection = frameView.getConnection();
                                        LDAPEntry ldapEntry = frameView.getSelectedEntry();
                                        // Without a connection or a selected entry, nothing is
                                        // sent and the row stays.
                                        if ((connection == null) || (ldapEntry == null)) {
                                            return;
                                        }
                                        // The server is modified before the row is removed, so if
                                        // modify throws, the row stays and the catch shows the
                                        // error.
                                        connection.modify(ldapEntry.getDN(), modificationSet);
                                        removeRow(tableView.getSelectedRow());
                                        tableView.updateUI();
                                    }
                                }
                            } catch (LDAPException le) {
                                JOptionPane.showMessageDialog(frameView.getParentFrame(), le.toString(), "ERROR",
                                                              JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    JMenuItem jMenuItemEdit = new JMenuItem("Edit");
                    jMenuItemEdit.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            showEditAttributes(tableView, frameView);
                        }
                    });
                    popupMenu.add(jMenuItemDelete);
                    popupMenu.add(jMenuItemEdit);
                    popupMenu.show(tableView, mouseEvent.getX(), mouseEvent.getY());
                }
            }
        };
        tableView.addMouseListener(listMouseListener);
    }

    /**
    * This method is used to show the editable features
    *  @param tableView  The tabular view object
    *  @param  rightFrame the right panel of the tabular view
    */
    public void showEditAttributes(JTable tableView, AttributeViewer rightFrame) {

        try {
            // Captured before the LDAP work so the catch blocks below have a dialog owner.
            this.tempEditor = rightFrame.getParentFrame();
            LDAPConnection connection = rightFrame.getConnection();
            final EditAttributes editAttributes = new EditAttributes(cmc, true);
            editAttributes.jButton1.setText("Save");
            String selectedName = (String) tableView.getValueAt(tableView.getSelectedRow(), 0);
            editAttributes.setTextAreaEnable(selectedName);
            // Every row whose name matches the selected one, ignoring case, adds its trimmed value
            // as one line and blank values are skipped. Example: rows mail=a and mail=b fill the
            // text area with "a\nb\n".
            for (int i = 0; i < tableView.getRowCount(); i++) {
                String name = (String) tableView.getValueAt(i, 0);
                if (name.equalsIgnoreCase(selectedName)) {
                    String atrValues = (String) tableView.getValueAt(i, 1);
                    atrValues = atrValues.trim();
                    if (!atrValues.equals("")) {
                        editAttributes.setTextForTextArea(atrValues.trim() + "\n");
                    }
                }
            }
            editAttributes.setLabelText("Values for " + (String) tableView.getValueAt(tableView.getSelectedRow(), 0) +
                                        " attribute");
            editAttributes.setModal(true);
            // The dialog is modal, so this call blocks until it closes and the code below sees its
            // final state.
            editAttributes.setVisible(true);

            if (editAttributes.flag) {
                // Without a connection nothing is saved and the rows are not refreshed.
                if (connection == null) {
                    return;
                }
                editAttributes.jTextArea1.getText();
                LDAPEntry ldapEntry = rightFrame.getSelectedEntry();
                // REPLACE is sent only when the text changed and an entry is selected; it replaces
                // every value of the attribute with the text area's current items.
                if (editAttributes.isDocumentChanged() && ldapEntry != null) {
                    LDAPModification[] modificationSet = new LDAPModification[1];
                    modificationSet[0] = new LDAPModification(LDAPModification.REPLACE,
                                                              new LDAPAttribute((String) getValueAt(tableView.
                            getSelectedRow(), 0), editAttributes.getCurrentItemsTextArea()));
                    connection.modify(ldapEntry.getDN(), modificationSet);
                }
                // The entry is re-read whether or not a change was sent, then the rows are cleared
                // so the viewer's showDetails can show the server's current state.
                LDAPEntry LDAPEntry = connection.read(ldapEntry.getDN());
                removeAll();
                tableView.updateUI();
                rightFrame.showDetails(LDAPEntry);
            }
        } catch (LDAPException le) {
            // Result code OTHER gets a fixed message; every other LDAP error shows the exception
            // text.
            if (le.getResultCode() == LDAPException.OTHER) {
                JOptionPane.showMessageDialog(tempEditor, "Un willing to perform this operation in LDAP Server",
                                              "ERROR", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(tempEditor, le.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
            }

        } catch (Exception exception) {

        }
    }

    /**
    * This method is used to add the data into the table
    *
    * @param values The array of objects
    */
    public void addRow(String[] values) {
        if (values == null) {
            return;
        }
		  // Copies the array into a new Vector. Only its first two elements are used by
		  // addRow(Vector), and fewer than two throws.
		  connectionPointItem = new Vector() ;
		  for(int i = 0 ; i<values.length ; i++) {
			  connectionPointItem.add(values[i]) ;
		  }
        addRow(connectionPointItem);
        this.changed = true;
    }

    /**
    * This method is used to add data into the table
    *
    *@param row The vector holding the attribute name and value
    */
    public void addRow(Vector row) {
        // Overrides DefaultTableModel.addRow(Vector): element 0 becomes the name and element 1 the
        // value, both cast to String, and the row is appended at the end.
        if (row == null) {
            return;
        }
        this.rowObjects.add(new LDAPAttributeItem((String) row.elementAt(0), (String) row.elementAt(1)));
        this.noOfRows++;
        this.changed = true;
    }

    /**
    * This method is used to remove the data
    * @param index The index value
    */
    public void removeRow(int index) {
        // Vector.remove throws for an out-of-range index; the count is then resynced from the
        // vector's size.
        this.rowObjects.remove(index);
        this.noOfRows = this.rowObjects.size();
        this.changed = true;
    }

    /**
    * This method is used to remove the empty attributes
    *
    */
    public void removeEmptyRows() {
        // The bound is re-evaluated each pass and shrinks as rows go, and the last two rows are
        // never examined. Example: 5 rows with rows 1 and 2 empty; removing row 1 and stepping
        // back puts old row 2 at index 1, which is removed next; the count is then 3, the bound is
        // 1, and the loop stops.
        for (int i = 0; i < getRowCount() - 2; i++) {
            String value = (String) getValueAt(i, 0);
            // Emptiness is tested on the name column, not the value.
            if (value.equals("")) {
                removeRow(i);
                // the next row has moved into this index
                i--;
            }
        }
    }

    /**
    * This method is used to remove all attributes
    *
    */
    public void removeAll() {
        // A fresh empty Vector replaces the old one, so noOfRows becomes 0.
        this.rowObjects = null;
        this.rowObjects = new Vector();
        this.noOfRows = this.rowObjects.size();
        this.changed = true;
    }

    /**
    * This method returns true when there is a change in row objects
    * @return If  the rowObjects is modifed then data change is equals to true otherwise it returns the  changed value as false
    */
    public boolean isChanged() {
        return changed;
    }

    // Used for caching
    static Class stringClass; // "java.lang.String"

    static Class loadClass(String name) {
        try {
            // The checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError,
            // so callers need no try block.
            return Class.forName(name);
        } catch (ClassNotFoundException ctnf) {
            throw new NoClassDefFoundError(ctnf.getMessage());
        }
    }
}
