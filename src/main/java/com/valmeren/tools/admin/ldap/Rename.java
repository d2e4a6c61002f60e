/*
 * Shows a modal dialog that renames the directory entry selected in a tree. setTree must run
 * before the dialog is shown. It records the selected node, its DN and its RDN, and puts only the
 * value after "=" into the text field. Each edit rebuilds newRDN by adding the original attribute
 * prefix, and OK becomes enabled once the result differs from the old RDN. OK sends the rename
 * through the viewer's connection, then rebuilds the parent node's children and reloads the tree
 * model.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * This class is a Dialog box, all operations related 
 * to Renaming a node in the Tree is done here.
 */
public class Rename extends javax.swing.JDialog implements javax.swing.event.DocumentListener
{
	private LDAPConnection ldapConnection;
    private JTree tree;
    private DefaultMutableTreeNode source;
    private LDAPTreeViewer viewer;
    /**
     * oldRDN holds the node's RDN in "name=value" form. newRDN stays null until the first document
     * event.
     */
    String oldDN,oldRDN,newRDN;
    // To check whether the value of the new rdn is changed
    boolean changed = false;
    private javax.swing.JLabel newRDNLabel;
    private javax.swing.JTextField editnewRDN;
    private javax.swing.JButton ok;
    private javax.swing.JButton cancel;

    /**
     * Creates new rename dialog
     */
    public Rename(AdminRepositoryManager parent,  boolean modal, LDAPTreeViewer viewer, javax.swing.JFrame frame)
    {
        super(frame, modal);
        this.viewer = viewer;
        ldapConnection = viewer.getConnection();
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        newRDNLabel = new javax.swing.JLabel();
        editnewRDN = new javax.swing.JTextField();
        ok = new javax.swing.JButton();
        cancel = new javax.swing.JButton();

        getContentPane().setLayout(null);

        setModal(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog(evt);
            }
        });

        newRDNLabel.setText("New Name");
        getContentPane().add(newRDNLabel);
        newRDNLabel.setBounds(10, 20, 100, 17);

        editnewRDN.getDocument().addDocumentListener(this);
        getContentPane().add(editnewRDN);
        editnewRDN.setBounds(80, 19, 240, 21);

        ok.setText("OK");
        // Stays disabled until checkNewRDN sees a value different from the old RDN.
        ok.setEnabled(false);
        ok.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                okActionPerformed();
            }
        });

        getContentPane().add(ok);
        ok.setBounds(80, 70, 70, 27);

        cancel.setText("Cancel");
        cancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cancelActionPerformed(evt);
            }
        });

        getContentPane().add(cancel);
        cancel.setBounds(170, 70, 73, 27);

        pack();
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setTitle("Rename");
        setSize(new java.awt.Dimension(350, 150));
        // The vertical offset uses 200, not the height of 150. On a 1920x1080 screen this gives x
        // 785 and y 440.
        setLocation((screenSize.width - 350) / 2, (screenSize.height - 200) / 2);
    }

    private void cancelActionPerformed(java.awt.event.ActionEvent evt)
    {
        setVisible(false);
        dispose();
    }

    // When OK button is clicked the DN is changed in the LDAP with
    // the new value entered
    private void okActionPerformed()
    {

        // If the text was never edited, newRDN is null and OK just closes the dialog.
        if(newRDN!=null)
        {
            if(changed)
            {
                if(!newRDN.equals(oldRDN))
                {
                    try
                    {
                        newRDN = newRDN.trim();
                        // The RDN is trimmed first. Everything after the first "=" is the value,
                        // so "cn= " becomes "cn=" with an empty value and is refused.
                        String newRDNValue = newRDN.substring(newRDN.indexOf('=')+1,newRDN.length());
                        if(newRDNValue.trim().equals(""))
                        {
                            // The exception is thrown here so it reaches the same catch and error
                            // dialog as a failure reported by the server.
                            throw new LDAPException("Rename is not supported with empty value", 92, "Rename is not supported with empty value");
                        }

                        // Passing true asks the server to delete the old RDN value from the
                        // entry's attributes.
                        ldapConnection.rename(oldDN,newRDN,true);
                        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
                        // The renamed entry's DN changes, so the parent's children are cleared,
                        // rebuilt through the viewer and then reloaded in the model. This requires
                        // the selected node to have a parent.
                        DefaultMutableTreeNode currentnode = (DefaultMutableTreeNode)source.getParent();
                        currentnode.removeAllChildren();
                        viewer.createTree(currentnode);
						model.reload(currentnode);
                    }
                    catch(LDAPException ex)
                    {
       		 			JOptionPane.showMessageDialog(this.getParent(), ex.toString(),"ERROR",javax.swing.JOptionPane.ERROR_MESSAGE );
                    }
               }
            }
        }
        // The dialog closes on every path, including after an error message.
        setVisible(false);
        dispose();
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt)
    {
        setVisible(false);
        dispose();
    }

    public void setTree(JTree tree)
    {
        this.tree = tree;
        if(tree != null)
        {
            // The casts require a DefaultMutableTreeNode whose user object is an LDAPNode. With no
            // selection, oldRDN stays null, and the document listeners later call
            // oldRDN.substring.
            source = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
             if(source != null)
	        {
	            LDAPNode sourceObject = (LDAPNode)source.getUserObject();
	            oldDN = sourceObject.getDN();
	            oldRDN = sourceObject.getCN();
	            // Show only the value part of the RDN for editing
	            editnewRDN.setText(oldRDN.substring(oldRDN.indexOf("=")+1));
	            editnewRDN.selectAll();
	        }
        }
    }

    // Enable OK button if the newRDN is changed
    public void checkNewRDN()
    {
        // Example: oldRDN "cn=Sales" and the text "Sales2" give newRDN "cn=Sales2", which differs,
        // so OK is enabled.
        if(!newRDN.equals(oldRDN))
        {
            changed = true;
            ok.setEnabled(true);
        }
    }

    // When insertion is made in the JTextField, the document value changes
    // and set the newRDN Value accordingly
    public void insertUpdate(DocumentEvent e)
    {
        // The prefix runs up to and including "=". If oldRDN has no "=", indexOf returns -1, the
        // prefix is empty and the text alone becomes newRDN.
        newRDN = oldRDN.substring(0,oldRDN.indexOf("=")+1)+editnewRDN.getText();
        checkNewRDN();
    }

    public void removeUpdate(DocumentEvent e)
    {
        newRDN = oldRDN.substring(0,oldRDN.indexOf("=")+1)+editnewRDN.getText();
        checkNewRDN();
    }

    public void changedUpdate(DocumentEvent e)
    {
        newRDN = oldRDN.substring(0,oldRDN.indexOf("=")+1)+editnewRDN.getText();
        checkNewRDN();
    }
}
