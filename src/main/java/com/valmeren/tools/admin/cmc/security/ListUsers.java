/*
 * Shows a modal dialog for picking user DNs from LDAP. It first reads the DNs of organizations
 * directly under the directory search root into a combo box. Choosing an organization refills the
 * table with every busorganizationaluser entry below it, and pre-checks each one whose DN appears
 * in the selectedUsers array passed in. Selecting a range of rows checks column 0 for those rows.
 * On Add the checked DNs are copied into users and flag is set true before the dialog closes. The
 * order of steps in the constructor matters: display must fill strOrganizations before the combo
 * box is built and before initComponents selects its first entry.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.tools.admin.ldap.LDAPNode;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListUsers extends JDialog
{

    /**
     * Read by the caller after the modal show returns; it is true only after an Add with at least
     * one checked row.
     */
    public boolean flag = false;
    /**
     * Filled by display; it is never null once display has run, at worst an empty array.
     */
    private String[] strOrganizations;
    /**
     * DNs to pre-check; they are compared with String.equals, so a DN that differs only in case or
     * spacing stays unchecked.
     */
    private String [] selectedUsers;
    /**
     * Parent of the message boxes; unless a caller assigns it, it is null and JOptionPane places
     * them on a default frame.
     */
    public javax.swing.JFrame frame;
    /**
     * The result read by the caller; it is set only on a successful Add, and holds checked DNs in
     * table row order.
     */
    public String[] users;
    private javax.swing.JPanel checkboxPanel;
    private javax.swing.JTable userTable;
    private javax.swing.JButton OKButton;
    private javax.swing.JPanel topPanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel selectPanel;
    private javax.swing.JButton CancelButton;
    private javax.swing.JPanel jPanel1;

/**
 * Backs userTable; every row is added with a Boolean in column 0, which the counting and copying
 * code casts without a check.
 */
private DefaultDisplayModel model2;

     public ListUsers( Frame parent, boolean modal, LDAPConnection connection,String[] selectedUsers)
     {
          super( parent, modal );
          // Must be set before display, which searches with this connection.
          this.connection = connection;
          this.selectedUsers = selectedUsers;
          setResizable( false );

          // Runs before the combo box exists, because the JComboBox constructor below needs the
          // organization array.
          display();

          // An empty array gives an empty combo box, and initComponents then selects nothing.
          jcomOrganizations = new javax.swing.JComboBox( strOrganizations );
          initComponents();
          // Runs the organization search a second time; the combo box already holds its items, so
          // the new result only replaces strOrganizations.
          display();
     }

     private void initComponents()
     {
        topPanel = new javax.swing.JPanel();
        mainPanel = new javax.swing.JPanel();
        selectPanel = new javax.swing.JPanel();
        checkboxPanel = new javax.swing.JPanel();
        userTable = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        OKButton = new javax.swing.JButton();
        CancelButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();


        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog(evt);
            }
        }
        );

        mainPanel.setLayout(new java.awt.BorderLayout());
        checkboxPanel.setLayout(new java.awt.BorderLayout());

        mainPanel.add(checkboxPanel, java.awt.BorderLayout.NORTH);

        String[] columnNames={" ","User DN" };
        model2 = new DefaultDisplayModel();
        model2.setColumnIdentifiers(columnNames);
        userTable.setModel(model2);

        // Cell selection is turned off so a click selects whole rows, which the row listener below
        // relies on.
        userTable.setCellSelectionEnabled( false );


        // Column 0 holds only the check box, so it is capped at 5 pixels.
        userTable.getColumnModel().
                getColumn( 0 ).
                setMaxWidth( 5 ) ;

        userTable.setSelectionModel(new DefaultListSelectionModel());
        // Only one contiguous range of rows can be selected, matching the listener's loop from the
        // minimum to the maximum index.
        userTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        ListSelectionModel rowSM = userTable.getSelectionModel();

        // Marks every row in the selected range as checked; for example, selecting rows 2 to 4
        // sets column 0 true in rows 2, 3 and 4. It never sets a value false.
        rowSM.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    boolean isAdjusting;
                    //Ignore extra messages.
                    if (isAdjusting = e.getValueIsAdjusting()) return;
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if (lsm.isSelectionEmpty()) {
                    } else {
                        int minIndex = lsm.getMinSelectionIndex();
                        int maxIndex = lsm.getMaxSelectionIndex();
                        for (int i = minIndex; i <= maxIndex; i++) {
                            Object o = new Boolean(true);
                            userTable.setValueAt(o, i, 0);
                        }
                    }
                }
        });

         // Requests a width of 40 for the DN column.
         userTable.getColumnModel().
                getColumn( 1 ).
                setPreferredWidth( 40 );

        jScrollPane1.setViewportView(userTable);

        mainPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        OKButton.setText("Add");
        OKButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKButtonClicked(evt);
            }
        }
        );

        jPanel1.add(OKButton);

        CancelButton.setText("Cancel");
        CancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CancelButtonClicked(evt);
            }
        }
        );

        jPanel1.add(CancelButton);

        mainPanel.add(jPanel1, java.awt.BorderLayout.SOUTH);

        topPanel.setLayout(new java.awt.BorderLayout());

         selectPanel.add(new JLabel("Select Organization"));
         selectPanel.add(jcomOrganizations);

        topPanel.add(selectPanel, java.awt.BorderLayout.NORTH);

        jcomOrganizations.addActionListener( new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        jcomOrganizationsActionPerformed(evt);
                    }
        });

        // Selecting index 0 fires the listener added above, which fills the table with the first
        // organization's users. With no organizations, nothing is selected and the table stays empty.
        if (jcomOrganizations.getItemCount() > 0)
            jcomOrganizations.setSelectedIndex( 0 );

        topPanel.add(mainPanel, java.awt.BorderLayout.CENTER);

        getContentPane().add(topPanel, java.awt.BorderLayout.CENTER);

        // pack sizes the dialog from its contents, and setSize then replaces that size with a
        // fixed 400 by 350.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(new Dimension(400, 350));
        // Uses the same offset as the services dialog; a 1280x1024 screen puts the corner at (515,
        // 387).
        setLocation((screenSize.width-250)/2, (screenSize.height-250)/2);

    }

    private void CancelButtonClicked(java.awt.event.ActionEvent evt)
    {

                     dispose();
                     flag = false;
    }


    /**
     * Two passes over the table: the first counts checked rows so that the result array can be
     * sized exactly, and the second fills it in row order.
     */
    private void OKButtonClicked(java.awt.event.ActionEvent evt)
    {


                     int count = -1;
                     count = getNumSelectedRows(model2);

                     if (count > 0)
                     {
                         flag = true;
                         String[] description = new String[count];
                         int j = 0;
                         // After this loop j equals count, because both passes use the same
                         // Boolean test on each row.
                         for(int i=0; i < model2.getRowCount();i++)
                         {
                             Boolean bol = (Boolean)model2.getValueAt(i,0);
                             if (bol.booleanValue())
                                 description[j++] = (String)model2.getValueAt(i,1);
                         }
                         users = new String[count];
                         // The array created on the line above is replaced at once by description,
                         // so users refers to the filled array.
                         users = description;
                         dispose();
                     }
                     else
                     {
                        // Nothing is closed and flag keeps its earlier value, so the user can
                        // check rows and press Add again.
                        JOptionPane.showMessageDialog(frame,"Selection is empty", "Information", JOptionPane.INFORMATION_MESSAGE );
                     }
    }

    /**
     * Counts rows whose column 0 is true by looping over model2, whatever model is passed in; the
     * one call passes model2.
     */
    private int getNumSelectedRows(DefaultDisplayModel model)
    {
            int count = 0;
            for(int i=0; i < model2.getRowCount();i++)
            {
                Boolean bol = (Boolean)model2.getValueAt(i,0);
                if (bol.booleanValue())
                    count ++;
            }
            return count;
    }


    private void closeDialog( java.awt.event.WindowEvent evt )
    {
                      // Hiding and then disposing releases the caller's modal show; flag is false
                      // for the caller afterwards.
                      setVisible( false );
                      dispose();
                      flag = false;
    }

    /**
     * Collects the DNs of organizations directly under the search root. On a directory error a
     * message is shown, and strOrganizations is left as it was, or empty if it was never filled.
     */
    private void display()
    {


                     // The same search root that the organization search in the services dialog
                     // uses.
                     String root = LDAPNode.getDirectorySearchRoot();

                     try
                     {
                         // SCOPE_ONE limits results to organizations directly under the root, not
                         // ones nested deeper.
                         LDAPSearchResults organizationResults = connection.search( root,
                                                                                                                                                                LDAPConnection.SCOPE_ONE,
                                                                                                                                                                "objectclass=organization",
                                                                                                                                                                null,
                                                                                                                                                                false);
                         Vector organizations = new Vector();
                         while( organizationResults.hasMore() )
                         {

                              LDAPEntry org = organizationResults.next();
                              org.getAttribute("objectclass");
                              String temp = org.getDN();
                              organizations.addElement(temp);

                          }

                         // The size comes from the Vector, so the copy loop below fills every
                         // slot.
                         strOrganizations = new String[organizations.size()];


                         int i = 0;
                         for (; i < organizations.size(); ) {

                            String organization = (String) organizations.elementAt(i);
                            strOrganizations[i++] = organization;

                         }
                     }
                     catch( LDAPException le )
                     {
                        JOptionPane.showMessageDialog(frame, "Could not read organizations: " + le.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
                     }
                     catch( Exception e )
                     {

                     }
                     if (strOrganizations == null)
                         strOrganizations = new String[0];

    }

/**
 * Also runs when initComponents selects index 0, which is how the table gets its first contents.
 */
private void jcomOrganizationsActionPerformed(ActionEvent evt)
    {

                    // The event source is the same combo box that the listener was added to.
                    jcomOrganizations = (JComboBox) evt.getSource();

                    try
                    {

                        String organization = ( String )jcomOrganizations.getSelectedItem();
                        // Rows are removed from the last to the first so that each removal leaves
                        // the indexes still to be visited unchanged.
                        for (int i = (model2.getRowCount() - 1); i >= 0; --i) {
                          model2.removeRow(i);
                        }


                        // SCOPE_SUB finds users at any depth below the chosen organization.
                        LDAPSearchResults curOrgUsers = connection.search( organization,
                                                                                   LDAPConnection.SCOPE_SUB,
                                                                                   "(objectclass=busorganizationaluser)",
                                                                                   null,
                                                                                   false);

                        // If an LDAP error occurs partway, the loop stops and the rows already
                        // added stay in the table.
                        while( curOrgUsers.hasMore() )
                        {

                              LDAPEntry orgUser = curOrgUsers.next();
                              // Each row is a Boolean checked flag followed by the DN, matching
                              // the column order " " and "User DN".
                              ldapList = new Object[2];
                              ldapList[0] = new Boolean(false);
                              ldapList[1] = orgUser.getDN();

                              // The scan stops at the first match; duplicates in selectedUsers
                              // have no further effect.
                              for (int i = 0; i < selectedUsers.length; ++i) {

                                if (orgUser.getDN().equals(selectedUsers[i])) {

                                    ldapList[0] = new Boolean(true);
                                    break;

                                }

                              }

                              if( model2 != null ) {
                              //use add row
                                  model2.addRow(ldapList);
                              }

                          }
                    }
                    catch( LDAPException le )
                    {

                    }
                    catch( Exception e )
                    {

                    }
    }


    public static void main (String args[])
    {

    }


    /**
     * Scratch row buffer; a new two-element array replaces it for each user.
     */
    private Object[] ldapList = new Object[4];
    private LDAPConnection connection;
    private Vector  ldapusers = new Vector(10,10);
    private LDAPConnection ldapConnection;
    /**
     * Created in the constructor, before initComponents lays it out.
     */
    private javax.swing.JComboBox jcomOrganizations;
    private javax.swing.JScrollPane jScrollPane1;

}
