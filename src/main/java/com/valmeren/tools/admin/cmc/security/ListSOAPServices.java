/*
 * Shows a modal dialog with a check tree of SOAP service entries found in LDAP, and on Add copies
 * the checked services into a tree node the caller passes in. The constructor builds the widgets
 * first, then loadTree searches for organizations directly under the directory search root and for
 * all bussoapnode entries below each one. The resulting tree is root, then "Soap Services", then
 * organization, then service. loadTree also creates the CheckTreeManager, whose selection model
 * OKButtonClicked reads before traverse and walk append checked level-three leaves to policyNode.
 * After the modal dialog returns, the caller reads flag: it is true only when Add found a
 * non-empty selection, and Cancel or closing the window set it false.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.tools.admin.ldap.LDAPNode;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ListSOAPServices extends JDialog
{
    /**
     * Read by the caller once a modal show returns; set true only in the successful branch of
     * OKButtonClicked.
     */
    public boolean flag = false;
    /**
     * Refreshed from checkTreeManager on each Add click; walk reads it, so it must be assigned
     * before traverse runs.
     */
    private CheckTreeSelectionModel selectionModel;
    /**
     * The caller's node that receives the checked services; it is shared with the caller, so
     * whatever the caller displays changes too.
     */
    private DefaultMutableTreeNode policyNode;
    /**
     * Stays null until loadTree has finished both searches; OKButtonClicked treats null as an
     * empty selection.
     */
    private CheckTreeManager checkTreeManager;
    private JTree SecurityPolicyTree;
    private JScrollPane jScrollPane1;
    private JPanel jPanel3;
    private JButton saveButton;
    private LDAPDirectory directory;
    /**
     * Row 0 of the tree; loadTree clears its children before rebuilding, so a reload does not
     * duplicate branches.
     */
    private CheckNode root;
    public JPanel securityPolicyPanel;
    /**
     * The caller's open LDAP connection, used for every search in loadTree.
     */
    private LDAPConnection connection;
    private JButton OKButton;
    private JButton CancelButton;


    /**
     * nodeToAdd is changed in place: checked services are appended to it as CheckNode children.
     * Failures while building the tree are reported here, and the dialog can still open with an
     * empty tree.
     */
    public ListSOAPServices( Frame parent, boolean modal, LDAPConnection connection, DefaultMutableTreeNode nodeToAdd)
    {          super( parent, modal );
                       // Must be set before loadTree, which copies this field into a local and
                       // searches with it.
                       this.connection = connection;
                       policyNode = nodeToAdd;
                       try
                       {
                           // initComponents must come first because loadTree fills root and sets
                           // properties on SecurityPolicyTree, and both are created there.
                           initComponents();
                           loadTree();
                       }
                       catch( BusException busException )
                       {
                           // loadTree handles its own search errors; anything that still arrives
                           // here is shown in an error box, and construction finishes so the
                           // dialog can still be shown.
                           JOptionPane.showMessageDialog(this, busException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
                       }
                       catch( DirectoryException directoryException )
                       {
                           JOptionPane.showMessageDialog(this, directoryException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
                       }
                       catch( NullPointerException nullPointerException )
                       {
                           JOptionPane.showMessageDialog(this, nullPointerException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
                       }
    }


    private void initComponents()
    {
                        securityPolicyPanel = new javax.swing.JPanel();

                        jPanel3 = new javax.swing.JPanel();
                        saveButton = new javax.swing.JButton();
                        jScrollPane1 = new javax.swing.JScrollPane();
                        root = new CheckNode( "Security Policy" );
                        // The JTree(TreeNode) constructor wraps root in a DefaultTreeModel, which
                        // traverse relies on when it casts getModel().
                        SecurityPolicyTree = new JTree( root );
                        OKButton = new javax.swing.JButton();
                        CancelButton = new javax.swing.JButton();

                        // Closing the window goes through exitForm so that flag ends up false, the
                        // same as Cancel.
                        addWindowListener( new java.awt.event.WindowAdapter()
                        {
                                    public void windowClosing( java.awt.event.WindowEvent evt )
                                    {
                                                exitForm( evt );
                                    }

                        }

                        );

                        // The button labelled Add is the one handled by OKButtonClicked.
                        OKButton.setText("Add");
                        OKButton.addActionListener(new java.awt.event.ActionListener()
                        {
                            public void actionPerformed(java.awt.event.ActionEvent evt)
                            {
                                OKButtonClicked(evt);
                            }
                        }
                        );

                        jPanel3.add(OKButton);

                        CancelButton.setText("Cancel");
                        CancelButton.addActionListener(new java.awt.event.ActionListener()
                        {
                            public void actionPerformed(java.awt.event.ActionEvent evt)
                            {
                                CancelButtonClicked(evt);
                            }
                        }
                        );

                        jPanel3.add(CancelButton);

                        getContentPane().add(jPanel3, BorderLayout.SOUTH);


                        jScrollPane1.setViewportView(SecurityPolicyTree);

                        securityPolicyPanel.add(jScrollPane1, BorderLayout.CENTER);



                        // A Swing component has only one parent, so this add moves the scroll pane
                        // out of securityPolicyPanel and the tree appears in the centre of the
                        // dialog.
                        getContentPane().add(jScrollPane1, BorderLayout.CENTER);

                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        setSize(new Dimension(450, 450));
                        // The offset subtracts 250 from the screen size while the dialog is 450
                        // wide and tall; on a 1280x1024 screen the top-left corner lands at (515,
                        // 387).
                        setLocation((screenSize.width-250)/2, (screenSize.height-250)/2);


    }

    private void exitForm(java.awt.event.WindowEvent evt)
    {
                        // Disposing a modal dialog releases the caller's blocked show call; flag
                        // is set just after, before control returns to the caller.
                        dispose();
                        flag = false;
    }

    private void CancelButtonClicked(java.awt.event.ActionEvent evt)
    {
                        dispose();
                        flag = false;
    }

    /**
     * Handles Add: it copies the checked services into policyNode, then closes the dialog only if
     * the root row is fully or partially checked.
     */
    private void OKButtonClicked(java.awt.event.ActionEvent evt)
    {
        // A new, never-shown frame serves only as the parent of the message box.
        JFrame frame = new JFrame();
        // A null manager means loadTree failed before the tree was finished, so nothing can have
        // been checked.
        if( checkTreeManager == null )
        {
            JOptionPane.showMessageDialog(frame,"Selection is empty", "Information", JOptionPane.INFORMATION_MESSAGE );
            flag = false;
            return;
        }
        // walk reads selectionModel, so it has to be fetched before traverse is called.
        selectionModel = checkTreeManager.getSelectionModel();
        traverse();

        selectionModel = checkTreeManager.getSelectionModel();
        // Row 0 is the root node; the selection counts as empty only when the root is neither
        // partially nor fully selected in the check model.
        if( !selectionModel.isPartiallySelected(SecurityPolicyTree.getPathForRow(0))
            && !selectionModel.isPathSelected(SecurityPolicyTree.getPathForRow(0) ,true ) )
        {
            JOptionPane.showMessageDialog(frame,"Selection is empty", "Information", JOptionPane.INFORMATION_MESSAGE );
            flag = false;
        }
        else
        {
            // flag is set before dispose so the caller sees true as soon as its show call returns.
            flag = true;
            dispose();
        }
    }

    /**
     * Rebuilds the tree from LDAP: one node per organization under the search root, each holding
     * one leaf per service entry found anywhere beneath it.
     */
    private void loadTree() throws com.valmeren.exception.BusException, com.valmeren.directory.soap.DirectoryException

    {
                     LDAPConnection connection = this.connection;
                     String searchRoot = LDAPNode.getDirectorySearchRoot();

                          root.removeAllChildren();

                          // Fixed level-one node; with the root at level 0, organizations sit at
                          // level 2 and services at level 3, which is the level walk checks.
                          CheckNode soapServiceNode =  new CheckNode("Soap Services");
                          root.add(soapServiceNode);

        try
        {
            // SCOPE_ONE returns only direct children of the search root, null asks for all
            // attributes, and false requests values as well as attribute names.
            LDAPSearchResults organizationResults = connection.search( searchRoot,
                                LDAPConnection.SCOPE_ONE,
                                "objectclass=organization",
                                null,
                                false);

            while( organizationResults.hasMore() )
            {

                        // The organization's DN is used both as the node label and as the base of
                        // the service search.
                        String organization = organizationResults.next().getDN();

                        CheckNode orgNode = new CheckNode(organization);

                        // SCOPE_SUB finds service entries at any depth below the organization, but
                        // each one is added as a direct child, so every service is at level 3.
                        LDAPSearchResults res = connection.search( organization,
                                                LDAPConnection.SCOPE_SUB,
                                                "(objectclass=bussoapnode)",
                                                null,
                                                false );


                        // Icon names must match the keys that makeIcons puts in its map.
                        orgNode.setIconName("organization");
                        soapServiceNode.add(orgNode);

                        while( res.hasMore() )
                        {

                            // The service's full DN is the label, and walk later compares these
                            // labels when it checks for duplicates.
                            CheckNode resDN =  new CheckNode(res.next().getDN());
                            resDN.setIconName("bussoapnode");
                            orgNode.add(resDN);

                        }

            }

                        // Expanding row 0 opens the root so the "Soap Services" branch is visible
                        // when the dialog opens.
                        SecurityPolicyTree.expandRow(0);

                        // Stores the icon map on the tree under the "JTree.icons" client property,
                        // keyed by the names passed to setIconName.
                        SecurityPolicyTree.putClientProperty( "JTree.icons", makeIcons());
                        // The check manager is created only after a successful load. If the search
                        // fails, checkTreeManager stays null and a later Add click reports an
                        // empty selection.
                        checkTreeManager = new CheckTreeManager( SecurityPolicyTree );
        }
        catch (DirectoryException npe){
                String strErrorMsg;
                // DirectoryException is caught here when a search raises it; the message adds a
                // hint to check the LDAP processor.
                strErrorMsg=npe.toString() + "\nCheck LDAP Processor Status";
                JOptionPane.showMessageDialog(this, strErrorMsg,
                                                "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
        }
        catch(NullPointerException ne)
        {

        }
        catch( LDAPException le )
        {
                // LDAPException can come from the searches or from reading results with hasMore
                // and next; the tree keeps whatever was added before the error.
                JOptionPane.showMessageDialog(this, le.toString() + "\nCheck LDAP Processor Status",
                                                "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
        }
        catch( Exception e )
        {

        }


    }

  /**
   * Cache for the class whose package holds the icon images; it is filled on first use in
   * makeIcons.
   */
  static Class securityPropertiesGUIClass;



    /**
     * Loads two images as class-path resources relative to SecurityPropertiesGUI; on error the
     * trace is printed and the map is returned with whatever entries were added.
     */
    private Hashtable makeIcons()
    {
                Hashtable icons = new Hashtable();

                try
                {

                    // The conditional looks up the class only when the cache is still null and
                    // then reuses it for the second image.
                    icons.put("bussoapnode",  new ImageIcon(Toolkit.getDefaultToolkit().createImage((securityPropertiesGUIClass == null ? (securityPropertiesGUIClass = class$("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI")) : securityPropertiesGUIClass).getResource("soapNode.gif"))));
                    icons.put("organization",  new ImageIcon(Toolkit.getDefaultToolkit().createImage((securityPropertiesGUIClass == null ? (securityPropertiesGUIClass = class$("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI")) : securityPropertiesGUIClass).getResource("organization.gif"))));

                }
                catch( Exception ex)
                {
                    ex.printStackTrace();
                }
                return icons;
    }

    /**
     * Starts the walk at the model's root, so every checked service in the whole tree is
     * considered.
     */
    private void traverse() {
    JTree tree = SecurityPolicyTree;
    DefaultTreeModel model = (DefaultTreeModel)tree.getModel();

    if (model != null) {
      model.getRoot();
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
      walk(model,  rootNode);
    } else {
      JOptionPane.showMessageDialog(this, "Tree is empty", "Invalid LDAP", JOptionPane.ERROR_MESSAGE );
    }
  }


  /**
   * Depth-first walk over the tree. Only bussoapnode leaves (three levels below the root) take
   * part, and only those fully selected in
   * selectionModel. A leaf is added to policyNode unless a direct child with the same label is
   * already there, so repeated adds do not duplicate entries.
   */
  private void walk(DefaultTreeModel model, DefaultMutableTreeNode node) {
    // Asks the model for the child count so that the loop and model.getChild use the same indexes.
    int childCount = model.getChildCount(node);
    CheckNode parent = null;
    DefaultMutableTreeNode child;
    boolean alreadyExist = false;
    boolean childExist = false;
    for(int i=0; i < childCount; i++) {
      child = (DefaultMutableTreeNode)model.getChild(node, i);
      // An organization with no services is also a leaf, but it sits at level 2, so the level test
      // skips it.
      if(model.isLeaf(child)) {
        // The selection model works on full paths from the root, so one is built for each leaf.
        TreePath path = new TreePath(model.getPathToRoot(child));
        if (child.getLevel() == 3 && selectionModel.isPathSelected(path,true))
        {
            alreadyExist = false;
            for(int k=0;k < policyNode.getChildCount();k++) {
                // The match is by label alone, so any existing child of policyNode with the same
                // text blocks the add, whatever its type or origin.
                if( (child.toString()).equals(policyNode.getChildAt(k).toString()) ) {
                    alreadyExist = true;
                    parent = (CheckNode)(policyNode.getChildAt(k));
                    break;
                }
            }
            if( !alreadyExist)
            {
                // A new node is made rather than moving child, so the dialog's own tree keeps its
                // structure while the walk is iterating over it.
                CheckNode childNode = new CheckNode(child.toString());
                childNode.setIconName("bussoapnode");
                policyNode.add(childNode);
            }
        }
      } else {
        // Non-leaf children are visited recursively, so the walk reaches all levels.
        walk(model, child);
      }
    }
  }

    public static void main(String args[])
    {
                // Not Implemented
    }

    /**
     * Resolves a class by name and rethrows ClassNotFoundException as the unchecked
     * NoClassDefFoundError, so callers need no try block.
     */
    static Class class$( String x1 )
    {
        try
        {
                return Class.forName( x1 );
        }
        catch( ClassNotFoundException e )
        {
                throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
