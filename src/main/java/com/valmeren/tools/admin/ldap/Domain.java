/*
 * Builds a desktop frame for synchronizing operating-system domain users with
 * busauthenticationuser entries in an LDAP directory. setToTable fills three views in order: the
 * context combo from organization entries, the left table from PDCUsers entries whose IDs no
 * earlier LDAP search reported, and the right table from authentication users whose osidentity
 * matches no PDC ID. getLDAPEntries runs every search and, as a side effect, records each
 * osidentity it sees in ldapusers, which addToPDCTable relies on. Import adds one entry per
 * checked left row under cn=authenticated users beneath root, Remove deletes the entry matching
 * each checked right row, and either can append lines to a log file. The Select All boxes and the
 * per-cell check boxes keep each table's first column and its header box in step.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class Domain extends JInternalFrame {

    private JPanel jPanel6;
    private JPanel jPanel5;
    private JPanel jPanel4;
    private JPanel jPanel2;
    private JTable jTable1;
    private  JComboBox jComboBox1;
    private JButton jButton3;
    private JPanel jPanel3;
    private JTable jTable2;
    private JButton jButton4;
    private JCheckBox jCheckBox1;
    private JTextField jTextField1;
    private JButton jButton5;
    private JCheckBox checkList1;
    private JCheckBox checkList2;
    private JLabel jLabel2;
    /**
     * Set by addToPDCTable and read by addToLDAPTable, so the PDC table has to be filled before
     * the LDAP table.
     */
    private PDCUsers pdcusers;

    /**
     * Column 0 of both tables holds a Boolean check flag; the Import, Remove and Select All
     * handlers cast it to Boolean, so every row added must put a Boolean there.
     */
    final String[] columnNames = {" ", "User name", "User id"};
    final String[] columnNames2 = {" ", "Auth.User name", "Auth.User ID", "Default org"};

    /**
     * Collects every osidentity value returned by any getLDAPEntries call, duplicates included;
     * addToPDCTable uses it to hide PDC users that already exist in LDAP, and enableDomain empties
     * it before reloading.
     */
    private Vector ldapusers = new Vector(10, 10);

    private DefaultModel model1;
    private DefaultModel model2;

    private LDAPConnection connection;
    /**
     * Row buffers for the two tables; each is replaced by a new array before every row is built.
     */
    private Object[] pdcList = new Object[3];
    private Object[] ldapList = new Object[4];

    /**
     * Base DN for every search here and the parent of the cn=authenticated users container that
     * new entries go into.
     */
    private String root;

    public Domain(CordysManagementConsole cmc, JInternalFrame parent, boolean modal,
                  LDAPConnection ldapConn, String rootPath) {
        // Title, then resizable false, closable true, maximizable false and iconifiable false.
        super("User Synchronization", false, true, false, false);
        this.cmc = cmc;
        this.connection = ldapConn;
        this.root = rootPath;
        setFrameIcon(new ImageIcon(CordysManagementConsole.class.getResource("sync-users.gif")));
        initComponents();
    }

    private void initComponents() {
        // Runs first so the UIManager font defaults are in place before any component below is
        // created.
        setDefaultFont();
        pathSeparator = File.separator ;
        fontName = EIBProperties.getFontName();
        model1 = new DefaultModel();
        model2 = new DefaultModel();
        model1.setColumnIdentifiers(columnNames);
        model2.setColumnIdentifiers(columnNames2);
        jPanel2 = new JPanel();
        jTable1 = new JTable(model1);
        jComboBox1 = new JComboBox();
        jButton3 = new JButton();
        jPanel3 = new JPanel();
        jTable2 = new JTable(model2);
        jButton4 = new JButton();
        jCheckBox1 = new JCheckBox();
        jTextField1 = new JTextField();
        jButton5 = new JButton();
        checkList1 = new JCheckBox();
        checkList2 = new JCheckBox();
        jLabel2 = new JLabel();
        jCheckBox1.setSelected(false);
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        jPanel6 = new JPanel();

        jPanel2.setLayout(new BorderLayout(10, 10));
        jPanel2.setBorder(new TitledBorder(new EtchedBorder(), "Unassigned PDC Users", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, new java.awt.Font(fontName, 0, 12) ));

        jTable1.setBorder(new EtchedBorder());
         JCheckBox cellBox1 = new JCheckBox();
        cellBox1.setHorizontalAlignment(JCheckBox.CENTER);

        cellBox1.addItemListener(
                new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cellBox1ItemPerformed(evt);
            }
        });

        cellBox1.addActionListener(
                new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cellBox1ActionPerformed(evt);
            }
        });
        jTable1.setCellSelectionEnabled(false);

        // The first column is edited through a check box whose item and action events keep the
        // Select All box in step with the rows.
        jTable1.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cellBox1));
        jTable1.getColumnModel().getColumn(0).setMaxWidth(5);
        jTable1.getColumnModel().getColumn(1).setPreferredWidth(90);
        jTable1.getColumnModel().getColumn(2).setPreferredWidth(10);

        JCheckBox cellBox2 = new JCheckBox();

         cellBox2.setHorizontalAlignment(JCheckBox.CENTER);
        cellBox2.addItemListener(
                new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cellBox2ItemPerformed(evt);
            }
        });

        cellBox2.addActionListener(
                new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cellBox2ActionPerformed(evt);
            }
        });

        jTable2.setCellSelectionEnabled(false);

        jTable2.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cellBox2));
        jTable2.getColumnModel().getColumn(0).setMaxWidth(5);
        jTable2.getColumnModel().getColumn(1).setPreferredWidth(40);
        jTable2.getColumnModel().getColumn(2).setPreferredWidth(10);
        jTable2.getColumnModel().getColumn(3).setPreferredWidth(40);

        JScrollPane scrollPane1 = new JScrollPane(jTable1);
        JScrollPane scrollPane2 = new JScrollPane(jTable2);
        jPanel2.add(scrollPane1, BorderLayout.CENTER);

        scrollPane1.setBounds(30,40,380,260);
        checkList1.setBounds(30,17,100,20);
        checkList1.setText("Select All");
        jPanel2.add(checkList1,BorderLayout.NORTH);
        checkList1.addItemListener( new ItemListener()
        {
         public void itemStateChanged(ItemEvent evt)
         {
            checkList1ItemPerformed(evt);
         }
        });

        jComboBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        jLabel2 = new JLabel("Default Context",null,JLabel.CENTER);
        jLabel2.setBounds(30,315,120,20);
        jPanel5.setLayout(new BorderLayout(15,10));
        jPanel5.add(jLabel2,BorderLayout.NORTH);
        jPanel5.add(jComboBox1,BorderLayout.CENTER);
        jPanel2.add(jPanel5,BorderLayout.SOUTH);
        jComboBox1.setBounds(30,332,280,20);

        jButton3.setText("Import");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel5.add(jButton3, BorderLayout.WEST);
        jButton3.setBounds(30,380,71,26);

        jPanel3.setLayout(new BorderLayout(10, 10));
        jPanel3.setBorder(new TitledBorder(new EtchedBorder(), "Non-PDC user entries in LDAP", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,new java.awt.Font(fontName, 0, 12)));

        jTable2.setBorder(new EtchedBorder());

        jPanel3.add(scrollPane2, BorderLayout.CENTER);
        scrollPane2.setSize(300,260);
        checkList2.setSize(20,100);
        checkList2.setText("Select All");
        jPanel3.add(checkList2,BorderLayout.NORTH);
        checkList2.addItemListener( new ItemListener()
        {
         public void itemStateChanged(ItemEvent evt)
         {
            checkList2ItemPerformed(evt);
         }
        });

        jPanel4.setLayout(new BorderLayout(10, 10));
        jButton4.setText("Remove");
        jPanel4.setSize(40,100);
        new JLabel("");
        jPanel4.add(jButton4, BorderLayout.WEST);
        jButton4.setSize(20,150);
        jPanel3.add(jPanel4, BorderLayout.SOUTH);

        jPanel6.setLayout(new BoxLayout(jPanel6, BoxLayout.X_AXIS));
        jCheckBox1.setText("Maintain Log File     ");
        jCheckBox1.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent evt) { jCheckBox1ItemPerformed(evt); }
        });
        jPanel6.add(jCheckBox1);
        jTextField1.setMaximumSize(new java.awt.Dimension(360, 20));
        // Default log path is the install directory, then WCP, then syncusers.log, joined with the
        // platform separator.
        jTextField1.setText(EIBProperties.getInstallDir()+pathSeparator+"WCP"+pathSeparator+"syncusers.log");
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });
        jPanel6.add(jTextField1);

        jButton5.setText("Change");
        jButton5.setMaximumSize(new java.awt.Dimension(80, 30));
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jPanel6.add(jButton5);
        // The log path field and Change button stay disabled until the Maintain Log File box is
        // checked, which jCheckBox1ItemPerformed handles.
        jTextField1.setEnabled(false);
        jButton5.setEnabled(false);
        // Loads the combo and both tables through LDAP searches on the given connection while the
        // frame is still being built.
        setToTable();
        JPanel jPanel7 = new JPanel();
        jPanel7.setLayout(new GridLayout(1,2,30,0));
        jPanel7.add(jPanel2);
        jPanel7.add(jPanel3);

        JPanel jEmptyPanel = new JPanel();
        getContentPane().setLayout(new BorderLayout(20,20));
        getContentPane().add(jEmptyPanel,BorderLayout.NORTH);
        getContentPane().add(jPanel7,BorderLayout.CENTER);
        getContentPane().add(jPanel6,BorderLayout.SOUTH);
        getContentPane().setVisible(true);
        // Only the closed event does anything: it tells the console to call setForegroundColor
        // with false for its sync-users button.
        this.addInternalFrameListener(new InternalFrameListener() {
        public void internalFrameClosing(InternalFrameEvent e) {
        }
        public void internalFrameClosed(InternalFrameEvent e) {
            cmc.setForegroundColor(cmc.SyncUsersButton,false);
        }
        public void internalFrameOpened(InternalFrameEvent e) {
        }
        public void internalFrameIconified(InternalFrameEvent e) {
        }
        public void internalFrameDeiconified(InternalFrameEvent e) {
        }
        public void internalFrameActivated(InternalFrameEvent e) {
        }
        public void internalFrameDeactivated(InternalFrameEvent e) {
        }
    });

    // setMaximum can throw a PropertyVetoException; the frame then just keeps its normal size.
    try{
        setMaximum(true);
    }catch(Exception e){}
    }

    /**
     * Fills the combo and both tables, then disables Import or Remove when its table ended up
     * empty; clearForm(true) is what enables them again before a reload.
     */
    private void setToTable() {
        setOrganizations();
        // addToPDCTable must run before addToLDAPTable because it creates pdcusers; an exception
        // in either is swallowed and skips whatever follows it.
        try {
            addToPDCTable();
            addToLDAPTable();
        } catch (Exception e) {
        }
        if (model1.getRowCount() == 0) {
            jButton3.setEnabled(false);
        }
        if (model2.getRowCount() == 0) {
            jButton4.setEnabled(false);
        }
    }

    private void jTextField1ActionPerformed(ActionEvent evt) {
    }

    private void jComboBox1ActionPerformed(ActionEvent evt) {
        jComboBox1.setToolTipText((String) jComboBox1.getSelectedItem());
    }

    /**
     * Imports checked left-table users: for each one it adds an authentication-user entry to LDAP,
     * logs success or failure, and afterwards removes only the rows that were imported.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        String description = "";
        String osidentity = "";
        String defaultOrganization ="";
        Vector delRows = new Vector(10);
        FileOutputStream fos = null;
        PrintWriter writer = null;
        // The log file is opened in append mode; if it can't be opened, an error dialog is shown
        // and nothing is imported.
        if (jCheckBox1.isSelected()) {
            try {
                fos = new FileOutputStream(jTextField1.getText(), true);
                writer = new PrintWriter(fos);
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this, "Log File Name is Invalid.", "ERROR", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        boolean addDomainFlag = false;
        // Nothing is asked or done unless at least one row is checked.
        for (int i = 0; i < model1.getRowCount(); i++) {
            Boolean bol = (Boolean) model1.getValueAt(i, 0);
            if (bol) {
                addDomainFlag = true;
                break;
            }
        }
        if (addDomainFlag) {
            int option = JOptionPane.showConfirmDialog(this, "Are you sure you want to add selected domain users to LDAP?", "Confirmation", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                setCursor(new java.awt.Cursor(Cursor.WAIT_CURSOR));
                String item = (String)jComboBox1.getSelectedItem();
                try{
                    // Combo items read name(DN), so the text between the first "(" and the last
                    // ")" is taken; "sales(o=sales,o=root)" yields "o=sales,o=root". With no
                    // selection the exception is ignored and the context stays empty.
                    defaultOrganization = item.substring(item.indexOf("(")+ 1, item.lastIndexOf(")"));
                }catch(Exception e){}
                DefaultModel model = (DefaultModel)jTable1.getModel();
                for (int i = 0; i < model.getRowCount(); i++) {

                    Boolean bol = (Boolean) model.getValueAt(i, 0);
                    if (bol) {
                        description = (String) model.getValueAt(i, 1);
                        osidentity = (String) model.getValueAt(i, 2);
                        // An empty user name falls back to the ID, so the description attribute is
                        // never set to an empty value.
                        if (description.equals("")) {
                            description = osidentity;
                        }
                        try {
                            createAuthenticationUser(osidentity, description, osidentity,defaultOrganization);
                            // The new entry's DN is cn=<osidentity>,cn=authenticated users,<root>,
                            // so an ID already present there makes add throw and the row is logged
                            // as not imported.
                            connection.add(createAuthenticationUser(osidentity, description, osidentity,defaultOrganization));
                            if (writer != null) {
                                // Characters 4 to 19 of Date.toString() are the month, day and
                                // time, without weekday, zone or year.
                                writer.print(new java.util.Date().toString().substring(4, 19));
                                writer.print("\t\tInformation");
                                writer.print("\t\t user "+osidentity+" imported into LDAP");
                                writer.println();
                            }
                            // Only rows whose add succeeded are recorded, so failed users stay in
                            // the table and can be tried again.
                            delRows.addElement(new Integer(i));
                        } catch (LDAPException ldap) {
                            if (writer != null) {
                                writer.print(new java.util.Date().toString().substring(4, 19));
                                writer.print("\t\tException");
                                writer.print("\t\t  user "+osidentity+" is not imported in to LDAP "+ldap.toString());
                                writer.println();
                            }
                        }
                    }
                }
                // Indices were recorded in ascending order and each earlier removal shifts later
                // rows up one, so i is subtracted; recorded rows 1, 3, 4 are removed at 1, 2 and
                // 2.
                for (int i = 0; i < delRows.size(); i++) {
                    model.removeRow(((Integer) delRows.elementAt(i)).intValue() - i);

                }
                jTable1.updateUI();
                if (delRows.size() > 0) {
                    JOptionPane.showMessageDialog(this, delRows.size() + " domain user(s) imported to LDAP", "Information", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, "No domain users imported to LDAP", "ERROR", JOptionPane.ERROR_MESSAGE);
                }
            }
            if (writer != null) {
                writer.close();
            }
            // Import is disabled once every PDC user has been moved out of the left table.
            if (model1.getRowCount() == 0) {
                jButton3.setEnabled(false);
            }
            setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Removes checked right-table users: it looks up each user's entry by osidentity, deletes it,
     * logs the result and then drops the deleted rows from the table.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {
        Vector delRows = new Vector(10);
        FileOutputStream fos = null;
        PrintWriter writer = null;
        // Unlike Import, a log file that can't be opened is ignored and the removal goes ahead
        // without logging.
        if (jCheckBox1.isSelected()) {
            try {
                fos = new FileOutputStream(jTextField1.getText(), true);
                writer = new PrintWriter(fos);
            } catch (IOException ioe) {
            }
        }
        boolean removeDomainUsers = false;
        for (int i = 0; i < model2.getRowCount(); i++) {
            boolean selected = ((Boolean)model2.getValueAt(i, 0)).booleanValue();
            if (selected) {
                removeDomainUsers = true;
                break;
            }
        }
        if (removeDomainUsers) {
            int option = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete authenticated users from LDAP?", "Confirmation", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                setCursor(new java.awt.Cursor(Cursor.WAIT_CURSOR));
                String item = (String) jComboBox1.getSelectedItem();
                DefaultModel model = (DefaultModel) jTable2.getModel();
                for (int i = 0; i < model.getRowCount(); i++) {
                    Boolean bol = (Boolean) model.getValueAt(i, 0);
                    if (bol) {
                        String osidentity = (String) model.getValueAt(i, 2);
                        try {
                            // The ID is escaped before it is placed in the filter, so characters
                            // such as "*" or "(" in it match literally instead of changing the
                            // filter.
                            LDAPEntry[] users = getLDAPEntries(root, LDAPConnection.SCOPE_SUB, "(&(objectclass=busauthenticationuser)(osidentity=" + getEscapedFilter(osidentity) + "))", false);
                            // Only the first matching entry is deleted, even if several
                            // authentication users share the same osidentity.
                            connection.delete(users[0].getDN());
                            if (writer != null) {
                                writer.print(new java.util.Date().toString().substring(4, 19));
                                writer.print("\t\tInformation");
                                writer.print("\t\t " + osidentity + " user deleted  from LDAP Server");
                                writer.println();
                            }
                            delRows.addElement(new Integer(i));
                        } catch (LDAPException ldap) {
                            if (writer != null) {
                                writer.print(new java.util.Date().toString().substring(4, 19));
                                writer.print("\t\tException");
                                writer.print("\t\t " + osidentity + " user in not deleted from LDAP " + ldap.toString());
                                writer.println();
                            }

                        }
                    }
                }
                // Same index correction as in Import: each earlier removal shifts later rows up
                // one.
                for (int i = 0; i < delRows.size(); i++) {
                    model.removeRow(((Integer) delRows.elementAt(i)).intValue() - i);
                    jTable2.updateUI();
                }
                if (delRows.size() > 0) {
                    JOptionPane.showMessageDialog(this, delRows.size() + " authenticated users are deleted from LDAP", "Inforamation", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, "No users are deleted from LDAP", "ERROR", JOptionPane.ERROR_MESSAGE);
                }

            }
            if (writer != null) {
                writer.close();
            }
            // Remove is disabled once the right table is empty.
            if (model2.getRowCount() == 0) {
                jButton4.setEnabled(false);
            }
            setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));

        }
    }
    /**
     * Escapes the LDAP filter special characters backslash, "*", "(" and ")" as \5c, \2a, \28 and
     * \29; for example a(b)* becomes a\28b\29\2a.
     */
    private String getEscapedFilter(String filter){
        // backslash first, so the escapes added afterwards are not escaped again
        String sEscapedFilter = filter.replace("\\", "\\5c").replace("*", "\\2a");
        int index=-1;
        // Each pass replaces one "(" with text containing none, so the loop ends once none are
        // left; a start index of -1 is treated as 0 by indexOf.
        while((index = sEscapedFilter.indexOf("(",index)) >= 0){
                sEscapedFilter =  sEscapedFilter.substring(0,index) + "\\28" + sEscapedFilter.substring(index + 1);
        }

        index=-1;
        // Same replacement for ")", done after the "(" pass; neither pass adds a parenthesis, so
        // the two don't interfere.
        while((index = sEscapedFilter.indexOf(")",index)) >= 0){

            sEscapedFilter =  sEscapedFilter.substring(0,index) + "\\29" + sEscapedFilter.substring(index + 1);
        }
        return sEscapedFilter;
    }

    private void jButton5ActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        int option = fileChooser.showDialog(this, "Choose File");
        if (option == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            jTextField1.setText(file.getPath());
        }
    }

    /**
     * Lists authentication users in LDAP that have no matching PDC user: an entry is shown only if
     * none of its osidentity values is among the PDC user IDs.
     */
    private void addToLDAPTable() {
        boolean flag = false;
        java.util.Vector idvector = pdcusers.getUserIDVector();
        // This search also adds every returned osidentity to ldapusers.
        LDAPEntry authenticatedusers[] = getLDAPEntries(root, LDAPConnection.SCOPE_SUB, "(&(objectclass=busauthenticationuser))", false);
        String[] idvalues = null;
        for (int i = 0; i < authenticatedusers.length; i++) {
            idvalues = LDAPUtil.getStringValues(authenticatedusers[i],"osidentity");
            for (int j = 0; j < idvalues.length; j++) {
                // One match among an entry's osidentity values is enough to treat it as a PDC user
                // and leave it out.
                if (idvector.contains(idvalues[j])) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                ldapList = new Object[4];
                ldapList[0] = new Boolean(false);
                ldapList[1] = LDAPUtil.getStringValue(authenticatedusers[i], "description", "");
                ldapList[2] = LDAPUtil.getStringValue(authenticatedusers[i], "osidentity", "");
                ldapList[3] = LDAPUtil.getStringValue(authenticatedusers[i], "defaultcontext", "");
                // Entries without an osidentity are never shown, since Remove looks users up by
                // that value.
                if(!ldapList[2].equals(""))
                {
                    model2.addRow(ldapList);
                }
            }
            // Reset for every entry, so a match on one entry doesn't hide the next.
            flag = false;
        }
    }

    private void exitForm(WindowEvent evt) {
        this.dispose();
    }

    /**
     * Checks or clears column 0 of every left-table row to match the Select All box.
     */
    public void checkList1ItemPerformed(ItemEvent event)
    {
      if (event.getStateChange() == ItemEvent.SELECTED)
      {
         DefaultModel model = (DefaultModel) jTable1.getModel();
         for (int i = 0; i < model.getRowCount(); i++) {
          model.setValueAt(new Boolean(true), i, 0);
         }
      }

      else if (event.getStateChange() == ItemEvent.DESELECTED)
      {
        DefaultModel model1 = (DefaultModel) jTable1.getModel();
         for (int i = 0; i < model1.getRowCount(); i++) {
          model1.setValueAt(new Boolean(false), i, 0);
         }
      }
    }


    public void checkList2ItemPerformed(ItemEvent event)
    {
      if (event.getStateChange() == ItemEvent.SELECTED)
      {
        DefaultModel model=(DefaultModel)jTable2.getModel();
        for(int i=0;i < model.getRowCount();i++){
          model.setValueAt(new Boolean(true),i,0);
        }
      }

      else if (event.getStateChange() == ItemEvent.DESELECTED)
      {
        DefaultModel model=(DefaultModel)jTable2.getModel();
        for(int i=0;i < model.getRowCount();i++){
          model.setValueAt(new Boolean(false),i,0);
        }

      }
    }

    /**
     * When one left-table cell is unchecked, this turns off Select All without losing the other
     * rows' state. The column is copied first because clearing checkList1 fires
     * checkList1ItemPerformed, which unchecks every row; the copy is then written back, so only
     * the clicked row stays cleared.
     */
    public void cellBox1ItemPerformed(ItemEvent event){

        Vector state=new Vector();

        if ( event.getStateChange() == ItemEvent.DESELECTED ){

          DefaultModel model = (DefaultModel) jTable1.getModel();
          for (int i = 0; i < model.getRowCount(); i++) {
            Boolean bol = (Boolean) model.getValueAt(i, 0);
            state.addElement(bol);
          }

          checkList1.setSelected(false);
          for (int i = 0; i < state.size(); i++) {

            model.setValueAt((Boolean) state.elementAt(i), i, 0);

          }

        }

      }
    /**
     * Checks Select All when every left-table row is checked; an empty table also counts as all
     * checked.
     */
    public void cellBox1ActionPerformed(ActionEvent evt)
    {
        boolean selAll=true;
        for (int i = 0 ;i < model1.getRowCount() ;i++) {
        boolean selected= ((Boolean)model1.getValueAt(i, 0)).booleanValue();

        if (!selected ){
            selAll=false;

        }
    }
    if(selAll){
            checkList1.setSelected(true);

    }
    }
    /**
     * Same as cellBox1ActionPerformed for the right table and checkList2.
     */
    public void cellBox2ActionPerformed(ActionEvent evt)
    {
        boolean selAll=true;
        for (int i = 0 ;i < model2.getRowCount() ;i++) {


        boolean selected= ((Boolean)model2.getValueAt(i, 0)).booleanValue();

        if (!selected ){
            selAll=false;

        }
    }
    if(selAll){
            checkList2.setSelected(true);

    }

    }


    /**
     * Same save, clear Select All and restore sequence as cellBox1ItemPerformed, applied to the
     * right table and checkList2.
     */
    public void cellBox2ItemPerformed(ItemEvent event)
    {
        Vector state=new Vector();
        if ( event.getStateChange() == ItemEvent.DESELECTED ){

          DefaultModel model = (DefaultModel) jTable2.getModel();
          for (int i = 0; i < model.getRowCount(); i++) {
            Boolean bol = (Boolean) model.getValueAt(i, 0);
            state.addElement(bol);
          }

          checkList2.setSelected(false);

          for (int i = 0; i < state.size(); i++) {

            model.setValueAt((Boolean) state.elementAt(i), i, 0);

          }
        }

        // On selection the column is read and written back with the same values, so the row flags
        // don't change.
        if(event.getStateChange() == ItemEvent.SELECTED){
        DefaultModel model = (DefaultModel) jTable2.getModel();
          for (int i = 0; i < model.getRowCount(); i++) {
            Boolean bol = (Boolean) model.getValueAt(i, 0);
            state.addElement(bol);
          }

          for (int i = 0; i < state.size(); i++) {

            model.setValueAt((Boolean) state.elementAt(i), i, 0);

          }
         }
    }


    /**
     * Enables the log path field and Change button only while Maintain Log File is checked.
     */
    public void jCheckBox1ItemPerformed(ItemEvent event)
    {
      if (event.getStateChange() == ItemEvent.DESELECTED)
      {
         jTextField1.setEditable(false);
         jTextField1.setEnabled (false);
         jButton5.setEnabled(false);
      }
      else if (event.getStateChange() == ItemEvent.SELECTED)
      {
        jTextField1.setEditable(true);
        jTextField1.setEnabled (true);
         jButton5.setEnabled(true);
      }
    }

    public static void main(String[] args) throws Exception  {
    }

    /**
     * Fills the left table with PDC users that aren't in LDAP yet.
     */
    private void addToPDCTable() {
        // The returned entries aren't used; the search runs so that every osidentity already
        // stored under root is in ldapusers before the check below.
        getLDAPEntries(root, LDAPConnection.SCOPE_SUB, "(objectclass=busauthenticationuser)", false);
        pdcusers = new PDCUsers();
        Enumeration descriptions = pdcusers.getUsersDescription();
        Enumeration ids = pdcusers.getUserIDs();
        // Descriptions and IDs are consumed in step, pairing them by position, and the loop stops
        // when the shorter enumeration runs out.
        while (descriptions.hasMoreElements() && ids.hasMoreElements()) {
            pdcList = new Object[3];
            pdcList[0] = new Boolean(false);
            pdcList[1] = (String) descriptions.nextElement();
            pdcList[2] = (String) ids.nextElement();
            // A PDC ID that any earlier search reported as an osidentity, including IDs left over
            // from earlier searches, is skipped.
            if (!ldapusers.contains(pdcList[2])) {
                model1.addRow(pdcList);
            }
        }

    }

    /**
     * Adds one combo item per organization or organizational unit entry under root, written as the
     * o value followed by the DN in parentheses, which Import parses back out.
     */
    private void setOrganizations() {
        LDAPEntry[] organizations = getLDAPEntries(root, LDAPConnection.SCOPE_SUB, "(|(objectclass=organization)(objectclass=organizational unit))", false);
        for (int i = 0; i < organizations.length; i++) {
            jComboBox1.addItem(LDAPUtil.getStringValue(organizations[i], "o", "") + "(" + organizations[i].getDN() + ")");
        }
    }

    /**
     * Runs a search on the shared connection and returns the entries as an array; every osidentity
     * found is also added to ldapusers.
     */
    private LDAPEntry[] getLDAPEntries(String root, int scope, String filter, boolean returnValues) {
        LDAPEntry[] entryArray;
        Vector temp = new Vector();
        try {
            LDAPSearchConstraints constraints = new LDAPSearchConstraints();
            // Caps one search at 2000 entries.
            constraints.setMaxResults(2000);
            // A null attribute list asks for all attributes, and the boolean is passed as the
            // types-only flag, so the false that every caller here passes returns the attribute
            // values too.
            LDAPSearchResults searchResults = connection.search(root, scope,
                                                                filter, null,
                                                                returnValues, constraints);
            while (searchResults.hasMore()) {
                LDAPEntry entry = searchResults.next();
                temp.addElement(entry);
                // every osidentity found is remembered so PDC users already in LDAP can be skipped
                String[] osidenties = LDAPUtil.getStringValues(entry,"osidentity");
                for (int i = 0; i < osidenties.length; i++) {
                    ldapusers.addElement(osidenties[i]);
                }
            }
        } catch (LDAPException le) {
        }
        entryArray = new LDAPEntry[temp.size()];
        temp.copyInto(entryArray);
        return entryArray;
    }

    /**
     * Builds an entry of classes top and busauthenticationuser with cn, description,
     * defaultcontext and osidentity set, whose DN is cn=<cn>,cn=authenticated users,<root>; with
     * cn user1 that is cn=user1,cn=authenticated users,<root>.
     */
    private LDAPEntry createAuthenticationUser(String cn, String description, String osidentiy,String context) {
        LDAPAttributeSet attributes = new LDAPAttributeSet();
        attributes.add(new LDAPAttribute("objectclass", new String[]{"top",
                                         "busauthenticationuser"}));
        attributes.add(new LDAPAttribute("cn", cn));
        attributes.add(new LDAPAttribute("description", description));
        attributes.add(new LDAPAttribute("defaultcontext", context));
        attributes.add(new LDAPAttribute("osidentity", osidentiy));
        return new LDAPEntry("cn=" + cn + ",cn=authenticated users," + root,
                             attributes);
    }

    /**
     * Empties and disables the form and blanks the log path, leaving connection and root
     * unchanged.
     */
    public void disableDomain() {
        clearForm(false);
        jCheckBox1.setSelected(false);
        jTextField1.setEnabled(false);
        jTextField1.setText("");

    }

    /**
     * Switches to a new connection and root, re-enables and empties the form, resets the log path
     * to its default, then reloads everything through setToTable.
     */
    public void enableDomain(JInternalFrame parent, boolean modal,
                             LDAPConnection ldapConn,String rootPath) {
        this.connection = ldapConn;
        this.root = rootPath;
        clearForm(true);
        jCheckBox1.setSelected(false);
        jTextField1.setText(EIBProperties.getInstallDir()+pathSeparator+"WCP"+pathSeparator+"syncusers.log");
        // Old identities must be dropped first, or users of the previous directory would still
        // hide PDC users in the reloaded left table.
        ldapusers.removeAllElements();
        setToTable();
    }

    /**
     * Clears the PDC and LDAP user tables and enables or disables the form controls.
     * @param Enabled true to enable the controls, false to disable them
     */
    public void clearForm(boolean Enabled) {
        jCheckBox1.setEnabled(Enabled);
        jComboBox1.removeAllItems();
        jComboBox1.setEnabled(Enabled);
        model1.removeAllRows();
        model2.removeAllRows();
        jButton3.setEnabled(Enabled);
        jButton4.setEnabled(Enabled);
        jCheckBox1.setEnabled(Enabled);
        jButton5.setEnabled(Enabled);
        checkList1.setEnabled(Enabled);
        checkList2.setEnabled(Enabled);
        jLabel2.setEnabled(Enabled);
        DefaultModel model=(DefaultModel)jTable1.getModel();
         // Rows are removed from the last index down so the indices still to be removed stay
         // valid.
         for(int i=model.getRowCount()-1;i>=0;i--){
           model.removeRow(i);
        }
        DefaultModel model2=(DefaultModel)jTable2.getModel();
         for(int i=model2.getRowCount()-1;i>=0;i--){
           model2.removeRow(i);
        }
    }
    /**
     * Set by the constructor and used by the frame-closed listener.
     */
    CordysManagementConsole cmc;
    /**
     * Filled with File.separator by initComponents and used to build the default log path.
     */
    String pathSeparator ="";

    /**
 * Sets the Default Fonts of the GUI Components
 */

public void setDefaultFont()
{
		// UIManager defaults apply to the whole look and feel, so components created anywhere
		// afterwards pick up this font, not only those in this frame.
		UIManager.put("TextField.font", getFont());
		UIManager.put("TextArea.font", getFont());
		UIManager.put("ScrollPane.font", getFont());
		UIManager.put("Panel.font", getFont());
		UIManager.put("Label.font", getFont());
		UIManager.put("List.font", getFont());
		UIManager.put("CheckBox.font", getFont());
		UIManager.put("Tree.font", getFont());
		UIManager.put("OptionPane.font", getFont());
		UIManager.put("TableHeader.font", getFont());
		UIManager.put("MenuBar.font", getFont());
		UIManager.put("Button.font", getFont());
		UIManager.put("InternalFrame.titleFont", getFont());
		UIManager.put("MenuItem.font", getFont());
		UIManager.put("ToolTip.font", getFont());
		UIManager.put("Table.font", getFont());
		UIManager.put("ComboBox.font", getFont());
		UIManager.put("ToolBar.font", getFont());
		UIManager.put("SplitPane.font", getFont());
		UIManager.put("Viewport.font", getFont());
		UIManager.put("Menu.font", getFont());
		UIManager.put("InternalFrame.font", getFont());
		UIManager.put("MenuBar.font", getFont());
		UIManager.put("PasswordField.font", getFont());
		UIManager.put("TextPane.font", getFont());
	}


/**
 * @return Returns the font for the GUI Components
 */
public java.awt.Font getFont()
{
	// Overrides the component font with a new plain 12-point font named by EIBProperties on every
	// call, so a changed setting takes effect on the next call.
	String fontName = EIBProperties.getFontName();
	return new java.awt.Font(fontName,0,12);
}
/**
 * Assigned from EIBProperties in initComponents and used for the titled panel borders.
 */
public  String fontName ="";



}
