/*
 * Shows an LDAP directory as a lazily loaded Swing tree inside a panel, and drives the edit
 * actions on it. The constructor takes the connection from the logon form, fetches the schema,
 * registers icons by object class, loads the first level under the search root and wires up the
 * tree's listeners and menus. Each first expansion runs a one-level search for that node through
 * createTree, and collapse or Refresh rebuild children the same way. Delete, new entry,
 * properties, rename and save all act on the last selected tree node, whose user object is an
 * LDAPNode carrying the entry's DN.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.directory.ssl.LDAPSSL;
import com.valmeren.tools.CustomScrollBar;
import com.valmeren.tools.CustomScrollBarUI;
import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Registers itself as the tree's expansion listener so that a node's children are fetched only
 * when the node is opened.
 */
public class LDAPTreeViewer extends JPanel implements TreeExpansionListener {
   private JPanel contentPane;
   public LogonForm logonForm;

   // Construct the panel
   public LDAPTreeViewer() {
   }

   // Construct the panel and load the tree
   public LDAPTreeViewer(LogonForm logonForm, CordysManagementConsole cmc) {
      // Field initializers declared further down, such as images and jspMain, run before this
      // body, so they are already usable here.
      this.cmc = cmc;
      this.logonForm = logonForm;
      // The connection is taken over, not opened here; reconnect later reuses this same connection
      // object.
      this.ldapConnection = logonForm.getConnection();
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      try {
         // Load meta data
         loadMetaData();

         // Load the node icons
         putImages();
         // Icons must be registered before this point because the root node takes the
         // "organization" icon from the map.
         rootNode = new LDAPNode(this.logonForm.getSearchRoot(),
                                 this.logonForm.getSearchRoot(),
                                 images.get("organization"));
         root = new DefaultMutableTreeNode(rootNode);
         // Fills only the first level under the search root; deeper levels are loaded by
         // treeExpanded when a node is opened.
         createTree(root);
         statusBar.setEditable(false);
         // Copies the scroll pane's background so the read-only status field blends in with it.
         statusBar.setBackground(jspMain.getBackground());

         // Create the scroll bars
         CustomScrollBar hsbForTree = new CustomScrollBar();
         hsbForTree.setScrollBarUI(new CustomScrollBarUI());
         // Each arrow click scrolls by 10 units instead of the scroll bar's default step.
         hsbForTree.setUnitIncrement(10);
         hsbForTree.setOrientation(JScrollBar.HORIZONTAL);

         CustomScrollBar vsbForTree = new CustomScrollBar();
         vsbForTree.setScrollBarUI(new CustomScrollBarUI());
         vsbForTree.setUnitIncrement(10);
         vsbForTree.setOrientation(JScrollBar.VERTICAL);

         jspMain.setHorizontalScrollBar(hsbForTree);
         jspMain.setVerticalScrollBar(vsbForTree);

         // Populates the tree
         treeModel = new DefaultTreeModel(root);
         jtreeLDAP = new JTree(treeModel);
         jtreeLDAP.addTreeExpansionListener(this);
         jtreeLDAP.addMouseListener(new MouseClickAdapter(this, cmc));
         jtreeLDAP.setCellRenderer(new IconRenderer());

         // Contiguous selection lets a range of rows be picked, but the actions below use only the
         // last selected path component.
         jtreeLDAP.getSelectionModel()
            .setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

         // Add the tree to the scroll pane
         jspMain.getViewport().add(jtreeLDAP);

         // Create the components and other details for the ui
         jbInit();

         // Select and highlight the first node
         jtreeLDAP.setSelectionRow(0);

      } catch(Exception e) {
         // A failure during setup is only printed, which leaves the panel partly built.
         e.printStackTrace();
      }
   }

   public LDAPTreeViewer(CordysManagementConsole cmc, LogonForm logonForm) {
      // Same as the other constructor, with the arguments in the opposite order.
      this(logonForm, cmc);
   }

   public LDAPTreeViewer(AdminRepositoryManager manager, CordysManagementConsole cmc,
                         LogonForm logonForm) {
      this(logonForm, cmc);
      // manager and the split pane are set only after the delegated constructor returns, so any
      // code run during construction sees both as null.
      this.manager = manager;
      this.jSplitPane1 = manager.getSplitPane(); // Get the parent container
   }

   private void loadMetaData() {
      // The schema loads at most once per instance; a later call keeps the existing one.
      if(schema == null) {
         try {
            schema = new OpenLDAPSchema();
            // Without a connection, the schema object is kept but is not fetched.
            if(ldapConnection != null) {
               schema.fetchSchema(ldapConnection);
            }
         } catch(Exception le) {
            le.printStackTrace();
         }
      }
   }

   private void putImages() {
      // Each icon is resolved relative to this class's package through Class.getResource. Its key
      // is the object class name that createTree matches against an entry's objectclass values.
      images.put("default", new ImageIcon(Toolkit.getDefaultToolkit()
                                          .createImage((ldapTreeViewerClass == null
                                                        ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                        : ldapTreeViewerClass).getResource("foldericon.png"))));
      images.put("busauthenticationuser", new ImageIcon(Toolkit.getDefaultToolkit()
                                                        .createImage((ldapTreeViewerClass == null
                                                                      ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                                      : ldapTreeViewerClass).getResource("authenticatedUser.gif"))));
      images.put("busconnectionpoint", new ImageIcon(Toolkit.getDefaultToolkit()
                                                     .createImage((ldapTreeViewerClass == null
                                                                   ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                                   : ldapTreeViewerClass).getResource("connectionPoint.gif"))));
      images.put("busmethod", new ImageIcon(Toolkit.getDefaultToolkit()
                                            .createImage((ldapTreeViewerClass == null
                                                          ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                          : ldapTreeViewerClass).getResource("method.gif"))));
      // busmethod and busmethodtype share the same image.
      images.put("busmethodtype", new ImageIcon(Toolkit.getDefaultToolkit()
                                                .createImage((ldapTreeViewerClass == null
                                                              ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                              : ldapTreeViewerClass).getResource("method.gif"))));
      images.put("busmethodset", new ImageIcon(Toolkit.getDefaultToolkit()
                                               .createImage((ldapTreeViewerClass == null
                                                             ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                             : ldapTreeViewerClass).getResource("methodSet.gif"))));
      images.put("organization", new ImageIcon(Toolkit.getDefaultToolkit()
                                               .createImage((ldapTreeViewerClass == null
                                                             ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                             : ldapTreeViewerClass).getResource("organization.gif"))));
      images.put("busorganizationalrole", new ImageIcon(Toolkit.getDefaultToolkit()
                                                        .createImage((ldapTreeViewerClass == null
                                                                      ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                                      : ldapTreeViewerClass).getResource("organizationalRole.gif"))));
      images.put("busorganizationaluser", new ImageIcon(Toolkit.getDefaultToolkit()
                                                        .createImage((ldapTreeViewerClass == null
                                                                      ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                                      : ldapTreeViewerClass).getResource("organizationalUser.gif"))));
      images.put("bussoapnode", new ImageIcon(Toolkit.getDefaultToolkit()
                                              .createImage((ldapTreeViewerClass == null
                                                            ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                            : ldapTreeViewerClass).getResource("soapNode.gif"))));
      images.put("bussoapprocessor", new ImageIcon(Toolkit.getDefaultToolkit()
                                                   .createImage((ldapTreeViewerClass == null
                                                                 ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                                 : ldapTreeViewerClass).getResource("soapProcessor.gif"))));
      // Hashtable lookup is case sensitive, so this mixed-case key matches only an objectclass
      // value spelled exactly this way.
      images.put("groupOfNames", new ImageIcon(Toolkit.getDefaultToolkit()
                                               .createImage((ldapTreeViewerClass == null
                                                             ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                             : ldapTreeViewerClass).getResource("softwarePackages.gif"))));
      images.put("busaccesscontrolset", new ImageIcon(Toolkit.getDefaultToolkit()
                                                      .createImage((ldapTreeViewerClass == null
                                                                    ? (ldapTreeViewerClass = classForName("com.valmeren.tools.admin.ldap.LDAPTreeViewer")) 
                                                                    : ldapTreeViewerClass).getResource("acs.gif"))));
   }

   /**
    * Disconnect from the Ldap server, only destroy the object
    */
   public void disconnect() {
      try {
         // Drops only this viewer's reference to the connection; nothing is sent to the server
         // here.
         ldapConnection = null;
      } catch(Exception exception) {
         JOptionPane.showMessageDialog(frame, exception.toString(), "Error",
                                       JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Creates the tree by modelling the information into a tree
    * @param root Root node.
    */
   public void createTree(DefaultMutableTreeNode root) {
      try {
         // Populates the children for the Root node
         String criteria = ((LDAPNode) root.getUserObject()).getDN();
         LDAPSearchConstraints constraints = new LDAPSearchConstraints();
         // Caps each one-level search at 2000 entries.
         constraints.setMaxResults(2000);

         // A null attribute list asks for all user attributes, and false asks for their values as
         // well as their names; only objectclass and the DN are used below.
         LDAPSearchResults ldapResults = ldapConnection.search(criteria, LDAPConnection.SCOPE_ONE,
                                                               "objectclass=*", null, false,
                                                               constraints);
         // Anything found
         while(ldapResults.hasMore()) {
            LDAPEntry entry = ldapResults.next();
            LDAPAttribute attributeCN = entry.getAttribute("objectclass");
            String[] cn = attributeCN.getStringValueArray();
            // Example: objectclass values {"top", "busmethod"} pick the "busmethod" icon. An entry
            // with a single class, or with a second class that has no registered icon, gets the
            // folder icon below.
            ImageIcon icon = null;

            // Pick the icon by object class
            if(cn.length > 1) {
               // The second object class is relevant
               icon = images.get(cn[1]);
            }

            // Try to get the default icon
            if(icon == null) {
               icon = images.get("default");
            }

            // Get the first RDN of the entry
            String temp;
            int firstComma;
            temp = entry.getDN();
            // The label is the text before the first comma, so "cn=admin,o=system" becomes
            // "cn=admin". The full DN is still stored in the node for later operations.
            firstComma = temp.indexOf(",");
            temp = temp.substring(0,
                                  firstComma);
            // Create a node for the found entry
            DefaultableTreeNode subRoot = new DefaultableTreeNode(new LDAPNode(temp, entry.getDN(),
                                                                               icon));
            // Children are appended in the order the search returns them; no sorting is done.
            root.add(subRoot);
         }
      } catch(Exception e) {
         // A failed search is printed and keeps whatever children were already added.
         e.printStackTrace();
      }
   }

   //Component initialization
   private void jbInit() throws Exception {
      // BorderLayout puts the scroll pane in the center. The panel starts at 400x300, with a
      // minimum of 220x300.
      this.setLayout(borderLayout1);
      this.setSize(new Dimension(400,
                                 300));
      this.setMinimumSize(new Dimension(220,
                                        300));
      statusBar.setText(" ");
      jMenuFile.setText("File");
      jMenuFileClose.setText("Close");
      // Each menu handler delegates to a named method, so the same action can also be called
      // directly.
      jMenuFileClose.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            jMenuFileClose_actionPerformed(e);
         }
      });
      jMenuview.setText("View");
      jMenuHelpProperties.setText("Properties");
      jMenuHelpProperties.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            jMenuHelpProperties_actionPerformed(e);
         }
      });
      jMenuItemDelete.setText("Delete");
      jMenuItemDelete.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            jMenuItemDelete_actionPerformed(e);
         }
      });

      jMenuNew.setText("New");
      jMenuItemStartNew.setToolTipText("");
      jMenuItemStartNew.setText("Start New Entry Wizard"); // NOI18N
      jMenuItemStartNew.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            jMenuItemStartNew_actionPerformed(e);
         }
      });
      jMenuItemRefresh.setText("Refresh"); // NOI18N
      jMenuItemRefresh.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            jMenuItemRefresh_actionPerformed(e);
         }
      });
      // File holds New, Delete and Close in that order, and View holds Properties and Refresh.
      jMenuFile.add(jMenuNew);
      jMenuFile.add(jMenuItemDelete); 
      jMenuFile.add(jMenuFileClose); 
      jMenuview.add(jMenuHelpProperties); 
      jMenuview.add(jMenuItemRefresh);
      jMenuBarMenu.add(jMenuFile);
      jMenuBarMenu.add(jMenuview);
      add(jspMain, BorderLayout.CENTER);
      // The wizard item sits under the New submenu.
      jMenuNew.add(jMenuItemStartNew);
   }

   private JMenuBar jMenuBarMenu = new JMenuBar();
   private JMenu jMenuFile = new JMenu();
   private JMenuItem jMenuFileClose = new JMenuItem();
   private JMenu jMenuview = new JMenu();
   private JMenuItem jMenuHelpProperties = new JMenuItem();
   private BorderLayout borderLayout1 = new BorderLayout();
   private JScrollPane jspMain = new JScrollPane();
   /**
    * Root of the model; Refresh clears and refills it in place instead of replacing it.
    */
   private DefaultMutableTreeNode root;
   private DefaultTreeModel treeModel;
   public JTree jtreeLDAP;
   private Schema schema;
   JTextField statusBar = new JTextField();
   /**
    * Set only by the manager constructor; save reads the attribute view from its right side.
    */
   JSplitPane jSplitPane1;
   LDAPNode rootNode;
   public CordysManagementConsole cmc;
   AdminRepositoryManager manager;
   /**
    * Icons keyed by object class name, filled once by putImages and read by createTree and the
    * new-entry action.
    */
   private Hashtable<String, ImageIcon> images = new Hashtable<String, ImageIcon>();

   private JMenuItem jMenuItemDelete = new JMenuItem();
   private JMenu jMenuNew = new JMenu();
   private JMenuItem jMenuItemStartNew = new JMenuItem();
   private JMenuItem jMenuItemRefresh = new JMenuItem();
   /**
    * Hidden frame used as the owner of error dialogs.
    */
   private JFrame frame = new JFrame();
   private LDAPConnection ldapConnection;
   /**
    * When true, reconnect constructs an LDAPSSL for the server and port before it connects.
    */
   private boolean ldaps = EIBProperties.getBoolean("bus.ldap.processor.ssl");
   private String keystore = EIBProperties.getProperty("bus.ldap.processor.keystore","");
   //File | Close
   public void jMenuFileClose_actionPerformed(ActionEvent e) {
      // Ends the whole JVM, not just this panel.
      System.exit(0);
   }

   //View | Properties
   public void jMenuHelpProperties_actionPerformed(ActionEvent e) {
      // Acts on the last node of the selection path and passes the current connection, so the
      // properties view reads the entry from the server.
      DefaultMutableTreeNode source = (DefaultMutableTreeNode) jtreeLDAP.getLastSelectedPathComponent();
      LDAPNode userObject = (LDAPNode) (source.getUserObject());
      userObject.showProperties(ldapConnection, userObject.getDN(),manager);
   }

   //Overridden so we can exit when window is closed
   protected void processWindowEvent(WindowEvent e) {
      if(e.getID() == WindowEvent.WINDOW_CLOSING) {
         // A window-closing event takes the same path as File | Close.
         jMenuFileClose_actionPerformed(null);
      }
   }

   public LDAPConnection getConnection() {
      return ldapConnection;
   }

   public Schema getSchema() {
      return schema;
   }

   public JFrame getParentFrame() {
      // The console itself serves as the owner frame for dialogs opened from this tree.
      return cmc;
   }

   public void rename() {
      // Open the rename dialog for the selected node
      DefaultMutableTreeNode source = (DefaultMutableTreeNode) jtreeLDAP.getLastSelectedPathComponent();
      if(source != null) {
         // The dialog gets the tree so it can work from the same selection.
         Rename rename = new Rename(manager, true, this, cmc);
         rename.setTree(jtreeLDAP);
         rename.setVisible(true);
      }
   }

   void jMenuItemDelete_actionPerformed(ActionEvent actionEvent) {
      // Updates the current tree
      DefaultMutableTreeNode source = (DefaultMutableTreeNode) jtreeLDAP.getLastSelectedPathComponent();

      if(source != null) {
         // Saved before removal so that the row above can be selected afterwards; deleting the
         // node on row 5 selects row 4.
         int row = jtreeLDAP.getMaxSelectionRow();
         LDAPNode userObject = (LDAPNode) (source.getUserObject());

         // The tree changes only when the LDAP delete reports success, so after a failed delete
         // the node stays shown.
         if(userObject.delete(ldapConnection, userObject.getDN(), manager)) {
            treeModel.removeNodeFromParent(source);
            jtreeLDAP.getSelectionModel().resetRowSelection();
            treeModel.reload(source.getParent());
            jtreeLDAP.setSelectionRow(row - 1);
         }
      }
   }

   void reconnect() {

      try {
          // Ends an open session first, so connect starts fresh on the same connection object.
          if(ldapConnection.isConnected()){
              ldapConnection.disconnect();
          }
          if(ldaps){
           new LDAPSSL(logonForm.getServer(),logonForm.getPort());
          }
          ldapConnection.connect(logonForm.getServer(), logonForm.getPort());
          byte[] pwdBytes=null;
          try {
            // The password is sent as UTF-8 bytes; the fallback uses the platform's default
            // charset.
            pwdBytes = logonForm.getPassword().getBytes("UTF-8");
        } catch (UnsupportedEncodingException usee) {
              // Fall back to the platform default encoding
            pwdBytes = logonForm.getPassword().getBytes();             
        }
          // Binds with LDAP version 3 as the logon form's user.
          ldapConnection.bind(LDAPConnection.LDAP_V3, logonForm.getUser(), pwdBytes);
      } catch(LDAPException ldapException) {
         String msg = "";

         // A connection failure gets an explanatory prefix; any other result code shows only the
         // exception text.
         if(ldapException.getResultCode() == LDAPException.CONNECT_ERROR) {
            msg = " Could not reconnect to the LDAP Server.\n"+ldapException.toString();
         } else {
            msg = ldapException.toString();
         }
         JOptionPane.showMessageDialog(frame, msg, "Error", JOptionPane.ERROR_MESSAGE);
         // Disable any menu options in CCMUTree only
         manager.disableCCMU();
         // Disable MainUI menu option and enable connect option
         cmc.disConnect.setEnabled(false);
         // After a failed reconnect, the console disables Disconnect and offers Connect again.
         cmc.connect.setEnabled(true);
      }
   }

   void jMenuItemRefresh_actionPerformed(ActionEvent e) {
      // Reconnect and rebuild the tree
      reconnect();
      // Children are cleared before the refill, so the refreshed first level replaces the old
      // entries instead of repeating them.
      root.removeAllChildren();
      createTree(root);
      // A full reload is needed because the structure under root has changed.
      treeModel.reload();
      jtreeLDAP.setSelectionRow(0);
   }

   void jMenuItemStartNew_actionPerformed(ActionEvent e) {
      DefaultMutableTreeNode source = (DefaultMutableTreeNode) jtreeLDAP.getLastSelectedPathComponent();
      if(source != null) {                  // There is a selected node
         try {
            LDAPNode userObject = (LDAPNode) (source.getUserObject());
            // The wizard starts under the selected entry's DN. When it returns a result, the new
            // DN is at index 0 and the icon key at index 1.
            String[] temp = new LDAPWizard(cmc).start(ldapConnection, userObject.getDN(), schema,
                                                      "");

            // Reset newEntryResult
            NewEntryForm.result = 0;
            // A null or empty result means no entry was created, and the tree is left as it is.
            if(temp != null && temp.length > 0) {
               new LDAPNode(temp[0].substring(0,
                                              temp[0].indexOf(",")),
                            temp[0], images.get(temp[1]));

               // A child is added here only when the node is expanded; a collapsed node gets the
               // entry from the server the next time it is expanded.
               if(jtreeLDAP.isExpanded(jtreeLDAP.getAnchorSelectionPath())) {
                  DefaultMutableTreeNode defaultNode = new DefaultMutableTreeNode(new
                                                                                  LDAPNode(temp[0].substring(0,
                                                                                                             temp[0].indexOf(",")),
                                                                                           temp[0],
                                                                                           images.get(temp[1])),
                                                                                  true);

                  source.add(defaultNode);      // Add the new entry under the selected node
               }

               // Reloading the selected node's subtree makes any added child visible.
               treeModel.reload(source);
               jtreeLDAP.setSelectionPath(jtreeLDAP.getAnchorSelectionPath());
            }
         } catch(NullPointerException ne) {
            // A NullPointerException is reported to the user only when NewEntryForm has set result
            // to 1 to signal a failed create, and the flag is then cleared.
            if(NewEntryForm.result == 1) {
               JOptionPane.showMessageDialog(manager, "Unable to create new entry in LDAP ",
                                             "Error", JOptionPane.ERROR_MESSAGE);
               NewEntryForm.result = 0;
            }
         }
      }
   }

   public void treeExpanded(TreeExpansionEvent treeExpansionEvent) {

   try{
         // Selecting the expanded path first makes the lookup below return the node that is being
         // expanded.
         jtreeLDAP.setSelectionPath(treeExpansionEvent.getPath());

         DefaultableTreeNode source = (DefaultableTreeNode) jtreeLDAP.getLastSelectedPathComponent();

          // The isLoaded flag limits the search to the first expansion of each node.
          if(source!= null && !source.getIsLoaded()) {
         createTree(source);
         source.setIsLoaded(true);
         // Notifies the model so the new children are painted under the node.
         treeModel.reload(source);
       }

      }catch(Exception ignored){}
   }



   public void treeCollapsed(TreeExpansionEvent treeExpansionEvent) {

   try{
    DefaultableTreeNode source = (DefaultableTreeNode) treeExpansionEvent.getPath().getLastPathComponent();
    if(source!= null)
    {
        // Collapsing always fetches the children again while leaving isLoaded set, so the next
        // expand shows fresh entries without loading twice. This uses the collapsed node.
        source.removeAllChildren();
        createTree(source);
        // The reload makes the refetched children appear when the node is opened again.
        treeModel.reload(source);
     }

   }catch(Exception ignore){}

  }

  public void save(){
  try{
    DefaultMutableTreeNode source = (DefaultMutableTreeNode) jtreeLDAP.getLastSelectedPathComponent();
    if(source!= null)
     {
            LDAPNode userObject = (LDAPNode) (source.getUserObject());
            // The attribute view in the right pane saves its edits against the selected entry's
            // DN.
            AttributeViewer frame = (AttributeViewer)jSplitPane1.getRightComponent();
            frame.save(userObject.getDN());
     }
  }catch(Exception e){
      // Any failure is printed, and nothing else happens.
      e.printStackTrace();
  }

}

   public String getSelectedItem(){
      // Callers get an empty string, never null, when there is no tree or no selection.
      String selectedItem="";
      if(jtreeLDAP != null){
         DefaultMutableTreeNode source = (DefaultMutableTreeNode) jtreeLDAP.getLastSelectedPathComponent();
         if(source != null)
         {
                LDAPNode userObject = (LDAPNode) (source.getUserObject());
                selectedItem = userObject.getDN();
         }
      }
      return selectedItem;
   }

   /**
    * Cached Class object for this viewer, set on its first use in putImages.
    */
   static Class ldapTreeViewerClass;

   static Class classForName(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         // Turns the checked ClassNotFoundException into an unchecked error, so the lookup can sit
         // inside the icon expressions without a try block.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
