/*
 * Builds an internal frame with four tabs for editing the installation's SecurityProperties.xml
 * through the SecurityProperties helper, plus a per-user grant and deny policy stored through
 * SecurityPolicy. The DoS, Blacklist and Others tabs copy file values into table models and
 * checkboxes. Edits stay in memory while a dirty flag per tab records them, and each tab's Save
 * writes them back. The DoS and Blacklist saves first compare the file's last-modified time with
 * the one recorded at load, and offer a reload when the two differ. The SecurityPolicy tab lists
 * authenticated users found by an LDAP search, rebuilds a tree from the chosen user's stored grant
 * and deny nodes, and on Save turns the tree into XML that is parsed into new nodes. Blacklist and
 * Others load on their first visit, and shared focus fields send double-click edits to the
 * blacklist table that last gained focus.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.tools.admin.ldap.LDAPNode;
import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.SecurityProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class SecurityPropertiesGUI extends JInternalFrame{
    /**
     * edit, editSecurity and adduser hold the most recently created dialog. Each add or edit
     * handler makes a new one, shows it, and then reads its flag and text fields to decide whether
     * to change a table.
     */
    EditProperties edit ;
    EditSecurity editSecurity;
    ListUsers adduser;
    public JFrame frame ;
    CordysManagementConsole cmc;
    
    /**
     * focus and focusTable are set as a pair: a table model and the JTable showing it. The
     * constructor starts them on the users table, and each blacklist focus handler moves them to
     * its own table. editBlacklistData and editSingleColumnData act on whichever pair was set
     * last, so both fields must change together.
     */
    DefaultSecurityModel focus;
    JTable focusTable;
    /**
     * Dirty flags, one per tab. Checkbox clicks, adds, deletes and confirmed edits set them. Each
     * Save handler writes only while its flag is set and clears it once the write completes.
     * isPolicyTreeChanged is also cleared whenever loadUserTree rebuilds the tree.
     */
    boolean isDosChanged =false;
    boolean isBlacklistChanged =false;
    boolean isOtherChanged =false;
    boolean isPolicyTreeChanged =false;
    
    LDAPDirectory directory;
    LogonForm logonForm;
    /**
     * DNs of authenticated users collected by displayAuthenticatedUsers. The field stays null when
     * the LDAP search fails, and the constructor then gives the user combo an empty list.
     */
    private String [] strOrganizations;
    private javax.swing.JScrollPane userScrollPane;
    private javax.swing.JToolBar jToolBar2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel blacklistFactorsPanel;
    private javax.swing.JToolBar jToolBar3;
    private javax.swing.JTable blacklistFactorsTable;
    private javax.swing.JTable userTable;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JTable blacklistPropertiesTable;
    private javax.swing.JButton dosSaveButton;
    private javax.swing.JPanel IPlPanel;
    private javax.swing.JButton outSaveButton;
    private javax.swing.JCheckBox outCheckbox;
    private javax.swing.JScrollPane blacklistFactorsScrollPane;
    private javax.swing.JPanel blacklistStaticPanel;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane blacklistPropertiesScrollPane;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JLabel outLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JButton blacklistDeleteButton;
    private javax.swing.JTable IPTable;
    private javax.swing.JScrollPane IPScrollPane;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel blacklistPropertiesPanel;
    private javax.swing.JButton dosAddButton;
    private javax.swing.JCheckBox blacklistCheckbox;
    private javax.swing.JButton blacklistAddButton;
    private javax.swing.JButton blacklistSaveButton;
    private javax.swing.JButton dosDeleteButton;
    private javax.swing.JCheckBox dosCheckbox;
    private javax.swing.JPanel userPane;
    private javax.swing.JTable jTable1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JPanel dosCheckboxPanel;
    private javax.swing.JPanel blackCheckboxPanel;
    /**
     * Parser shared by every save of the policy tree. makeNodeFromTree loads each generated XML
     * string into it, and the int handle it returns is what SecurityPolicy receives.
     */
    private Document document = new Document();

    private javax.swing.JPanel userToolbarPanel;
    private javax.swing.JToolBar userToolbar;
    private javax.swing.JButton userAddButton;
    private javax.swing.JButton userDeleteButton;
    private javax.swing.JPanel IPToolbarPanel;
    private javax.swing.JToolBar IPToolbar;
    private javax.swing.JButton IPAddButton;
    private javax.swing.JButton IPDeleteButton;
    private javax.swing.JPanel propertiesToolbarPanel;
    private javax.swing.JToolBar propertiesToolbar;
    private javax.swing.JButton propertiesAddButton;
    private javax.swing.JButton propertiesDeleteButton;
    private javax.swing.JPanel factorsToolbarPanel;
    private javax.swing.JToolBar factorsToolbar;
    private javax.swing.JButton factorsAddButton;
    private javax.swing.JButton factorsDeleteButton;
    private javax.swing.JPanel factorsSouthPanel;
    
	private javax.swing.JPanel outGridPanel1;
    private javax.swing.JPanel guaranteedUserPanel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel guaranteedLabel;
    private javax.swing.JCheckBox guaranteedCheckbox;

    private javax.swing.JPanel sandboxUserPanel;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JLabel sandboxLabel;
    private javax.swing.JCheckBox sandboxCheckbox;

    private javax.swing.JSplitPane jsplVertical;
    
    private JTree SecurityPolicyTree;

    private javax.swing.JPanel policyTopPanel;
    private javax.swing.JScrollPane policyjScrollPane1;
    private javax.swing.JPanel policyjPanel3;
    private javax.swing.JLabel policyuserLabel;
    private javax.swing.JButton policySaveButton;
    private javax.swing.JButton policyMethodsetAddButton;
    private javax.swing.JButton policyMethodAddButton;
    private javax.swing.JButton policySoapprocessorAddButton;
    private javax.swing.JButton policyDeleteButton;
    private javax.swing.JComboBox policyUserCombobox;
    private javax.swing.JToolBar jToolBar4;
    /**
     * Root of the policy tree, labelled "Security Policy". loadUserTree replaces its children, and
     * treeSelectionChanged matches this label to disable all policy buttons when the root is
     * selected.
     */
    private CheckNode root;
    /**
     * Markers for the first visit to the SecurityPolicy, Blacklist and Others tabs. tabChanged
     * checks them so that each tab reads its data only once; the DoS tab is read in the
     * constructor instead.
     */
    private boolean isTreeLoaded;
    private boolean isBlacklistLoaded;
    private boolean isOtherLoaded;
    private javax.swing.JPanel securityPolicyPanel;

    /**
     * model backs the two-column DoS table. userModel and IPModel back the one-column tables of
     * blocked user names and blocked IP addresses.
     */
    DefaultSecurityModel model, userModel,  IPModel;
    
    DefaultSecurityModel blacklistPropertiesModel;
    DefaultSecurityModel blacklistFactorsModel;
       /**
        * Scratch row used by every handler that appends to a table. A fresh array is created for
        * each row before addRow.
        */
       Object[] tableData ;
    /**
     * Last-modified time of SecurityProperties.xml, recorded by the most recent display or save.
     * The DoS and blacklist saves write only while the file's current time still equals it. They
     * return without doing anything while it is zero or less, which is what File.lastModified
     * gives for a missing file.
     */
    long date;
     
    /**
     * Scratch copies of the name and value most recently read from a dialog. Several handlers
     * overwrite them, so they carry no meaning between events.
     */
    String Name = "", Value = "";
    
    /**
     * SecurityPropertiesGUI constructor.
     *
     * @param cmc the CMC.
     * @param logonForm the logon form providing the LDAP connection.
     */
    public SecurityPropertiesGUI(CordysManagementConsole cmc, LogonForm logonForm) throws DirectoryException {
        // The JInternalFrame arguments make the frame closable but not resizable, maximizable or
        // iconifiable. The frame icon is loaded as a resource located next to the console class.
        super("Security Properties", false, true, false, false);
        this.cmc = cmc;
        setFrameIcon((new ImageIcon(loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole").getResource("acs.gif"))));

        // When the file is missing, the constructor shows an error, disposes the frame and returns
        // before initComponents runs, so none of the tabs, tables or models are ever created.
        if(!(new File(getSecurityPath()).exists())) {
            JOptionPane.showMessageDialog(frame, "Security Properties File not exist.", "ERROR", JOptionPane.ERROR_MESSAGE);
            this.dispose();
            return;
        }
        
        // The order matters. logonForm must be set before displayAuthenticatedUsers uses its
        // connection. The combo must exist with its items before initComponents places it and adds
        // its listener. The models created inside initComponents must exist before focus is set
        // and the DoS rows are loaded.
        this.logonForm = logonForm;
        displayAuthenticatedUsers();
        // Building the combo from the DN array before any listener is attached means no action
        // event fires while it is filled.
        policyUserCombobox  = new JComboBox(strOrganizations != null ? strOrganizations : new String[0]);
        initComponents();
        focus = userModel;
        focusTable = userTable;
        displayDoSProperties();
       

    }
    
    /**
     * Builds the tabs in the order DoS (index 0), Blacklist (1), SecurityPolicy (2) and Others
     * (3); tabChanged relies on these indexes. setDefaultFont runs first so that the UIManager
     * fonts it sets are already in place when every component below is created.
     */
    private void initComponents() {
        setDefaultFont();
        jTabbedPane1 = new JTabbedPane();
        jsplVertical = new JSplitPane();
        jPanel1 = new JPanel();
        jToolBar1 = new JToolBar();
        dosAddButton = new JButton();
        dosSaveButton = new JButton();
        dosDeleteButton = new JButton();
        jPanel2 = new JPanel();
        dosCheckbox = new JCheckBox();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jPanel3 = new JPanel();
        jToolBar2 = new JToolBar();
        outSaveButton = new JButton();
        jPanel4 = new JPanel();
        jPanel6 = new JPanel();
        outLabel = new JLabel();
        outCheckbox = new JCheckBox();

        jPanel5 = new JPanel();
        jToolBar3 = new JToolBar();
        jToolBar4 = new JToolBar();
        blacklistAddButton = new JButton();
        blacklistSaveButton = new JButton();
        blacklistDeleteButton = new JButton();
        mainPanel = new JPanel();
        blacklistCheckbox = new JCheckBox();
        jPanel7 = new JPanel();
        jPanel8 = new JPanel();
        blacklistStaticPanel = new JPanel();
        userPane = new JPanel();
        userScrollPane = new JScrollPane();
        userTable = new JTable();
        IPlPanel = new JPanel();
        IPScrollPane = new JScrollPane();
        IPTable = new JTable();
        blacklistPropertiesPanel = new JPanel();
        blacklistPropertiesScrollPane = new JScrollPane();
        blacklistPropertiesTable = new JTable();
        blacklistFactorsPanel = new JPanel();
        blacklistFactorsScrollPane = new JScrollPane();
        blacklistFactorsTable = new JTable();
        dosCheckboxPanel = new JPanel();
        blackCheckboxPanel = new JPanel();

        userToolbarPanel = new JPanel();
        userToolbar = new JToolBar();
        userAddButton = new JButton();
        userDeleteButton = new JButton();
        IPToolbarPanel = new JPanel();
        IPToolbar = new JToolBar();
        IPAddButton = new JButton();
        IPDeleteButton = new JButton();
        propertiesToolbarPanel = new JPanel();
        propertiesToolbar = new JToolBar();
        propertiesAddButton = new JButton();
        propertiesDeleteButton = new JButton();
        factorsToolbarPanel = new JPanel();
        factorsToolbar = new JToolBar();
        factorsAddButton = new JButton();
        factorsDeleteButton = new JButton();
        factorsSouthPanel=new JPanel();
        
        outGridPanel1=new JPanel();
        
        guaranteedUserPanel =new JPanel();
        jSeparator1= new JSeparator();
        guaranteedLabel=new JLabel();
        guaranteedCheckbox=new JCheckBox();

        sandboxUserPanel =new JPanel();
        jSeparator2= new JSeparator();
        sandboxLabel=new JLabel();
        sandboxCheckbox= new JCheckBox();
        root = new CheckNode("Security Policy");
        securityPolicyPanel = new javax.swing.JPanel();
        policyTopPanel=new JPanel();
        policyuserLabel=new JLabel();
        policyjPanel3=new JPanel();
        policySaveButton = new javax.swing.JButton();
        policyMethodsetAddButton = new javax.swing.JButton();
        policyMethodAddButton = new javax.swing.JButton();
        policySoapprocessorAddButton = new javax.swing.JButton();
        policyDeleteButton = new javax.swing.JButton();
        policyjScrollPane1= new JScrollPane();
        SecurityPolicyTree=new JTree(root);
        
        
        
        // When the frame closes, the console's Security Properties button colour is reset; the
        // other frame callbacks do nothing.
        addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameClosed(javax.swing.event.InternalFrameEvent ie) {
                cmc.setForegroundColor(cmc.securityPropertiesButton, false);
            }
            public void internalFrameOpened (javax.swing.event.InternalFrameEvent ie) {}
            public void internalFrameClosing (javax.swing.event.InternalFrameEvent ie) {}
            public void internalFrameIconified(javax.swing.event.InternalFrameEvent ie) {}
            public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent ie) {}
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent ie) {}
            public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent ie) {}
        });

        jTabbedPane1.setFont(new java.awt.Font("Dialog", 0, 12));
        // Every tab switch goes through tabChanged, which performs the lazy first-visit loads.
        jTabbedPane1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tabChanged(evt);
            }
        });

        jToolBar1.setFloatable(false);

        jPanel1.setLayout(new java.awt.BorderLayout());

        dosAddButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU new.gif")));
        dosAddButton.setToolTipText("Add Property");
        dosAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dosAddButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(dosAddButton);

        dosSaveButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU save.gif")));
        dosSaveButton.setToolTipText("Save Property");
        dosSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dosSaveButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(dosSaveButton);

        dosDeleteButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU delete.gif")));
        dosDeleteButton.setToolTipText("Delete Property");
        dosDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dosDeleteButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(dosDeleteButton);

        // Turns on rollover only when the VM version is above 1.3. The version is read from the
        // first three characters, so "1.4.2" gives 1.4. If those characters do not parse, the
        // leading feature number is used instead.
        if(isRolloverSupported()) {
            jToolBar1.setRollover(true);
        }

        jPanel1.add(jToolBar1, BorderLayout.NORTH);

        jPanel2.setLayout(new java.awt.BorderLayout());

        dosCheckbox.setSelected(true);
        dosCheckbox.setText("Enable DoS Attack prevention");
        dosCheckboxPanel.setLayout( new java.awt.BorderLayout());
		
        dosCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dosCheckboxClicked(evt);
            }
        });
		dosCheckboxPanel.add(dosCheckbox, java.awt.BorderLayout.CENTER);
        jPanel2.add(dosCheckboxPanel, java.awt.BorderLayout.NORTH);

        // The DoS table has Name and Value columns, and a double-click opens editData for the
        // selected row. Its selection and reordering settings match those of the blacklist tables.
        model = new DefaultSecurityModel();
        String [] columnNames = {"Name","Value"};      
        model.setColumnIdentifiers(columnNames);
              
        jTable1.setModel(model);
        jTable1.setBackground(new java.awt.Color(212, 208, 200));
        jTable1.getTableHeader().setReorderingAllowed(false);
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
 
        jTable1.addMouseListener(new MouseListener() {
                    public void mouseClicked(MouseEvent e) {
                        if(e.getClickCount() == 2) {
                            editData();
                        } 
                    }
                    public void mousePressed(MouseEvent e) {}
                    public void mouseReleased(MouseEvent e) {}
                    public void mouseEntered(MouseEvent e) {}
                    public void mouseExited(MouseEvent e) {}
        });
        
        
        jScrollPane1.setViewportView(jTable1);

        jPanel2.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);
        jTabbedPane1.addTab("DoS attack ", jPanel1);
        /************************ blacklist *****************/
        jPanel5.setLayout(new java.awt.BorderLayout());
        jToolBar3.setFloatable(false);
        if(isRolloverSupported()) {
        	jToolBar3.setRollover(true);
        }
        
        
        blacklistSaveButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU save.gif")));
        blacklistSaveButton.setToolTipText("Save Property");
        blacklistSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blacklistSaveButtonActionPerformed(evt);
               }
        });  
        jToolBar3.add(blacklistSaveButton);

      
        jPanel5.add(jToolBar3, java.awt.BorderLayout.NORTH);
        mainPanel.setLayout(new java.awt.BorderLayout());
             
        blacklistCheckbox.setSelected(true);
        blacklistCheckbox.setText("Enable blacklist");
        
        blacklistCheckbox.addActionListener( new java.awt.event.ActionListener() {
        	public void actionPerformed( java.awt.event.ActionEvent evt) {
		    	blacklistCheckboxClicked(evt);
		    }
		});
		
        
        

        blackCheckboxPanel.setLayout( new java.awt.BorderLayout());

 		blackCheckboxPanel.add(blacklistCheckbox, java.awt.BorderLayout.WEST);
 		mainPanel.add(blackCheckboxPanel, java.awt.BorderLayout.NORTH);
 		
        

        // Blacklist tab layout. A vertical split puts the users and IP tables side by side on top,
        // in a one-row grid with 10-pixel gaps. Below it, the factors and properties tables are
        // stacked in a one-column grid with 5-pixel gaps. The divider starts 200 pixels from the
        // top.
        jPanel7.setLayout(new java.awt.GridLayout( 0, 1, 0,5));
        jsplVertical.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        jsplVertical.setDividerLocation(200);
        jsplVertical.setDividerSize(8); 
        jsplVertical.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jsplVertical.setOneTouchExpandable(true);
 
        blacklistStaticPanel.setLayout( new java.awt.GridLayout(1, 0, 10, 0));
        userPane.setLayout(new java.awt.BorderLayout());
        
             
        userModel = new DefaultSecurityModel();
        String []userNames = {"User Name"};
        userModel.setColumnIdentifiers(userNames);
		userTable.setModel(userModel);
		userTable.setBackground(new java.awt.Color(212, 208, 200));
		userTable.getTableHeader().setReorderingAllowed(false);
		userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// A double-click edits through editSingleColumnData, which writes into focusTable. The
		// focus listener added below makes this table focusTable when it gains focus.
		userTable.addMouseListener(new MouseListener() {
                    public void mouseClicked(MouseEvent e) {
                        if( e.getClickCount() == 2) {
                            editSingleColumnData();
                        }            	
                    }
                    public void mousePressed(MouseEvent e) {}
                    public void mouseReleased(MouseEvent e) {}
                    public void mouseEntered(MouseEvent e) {}
                    public void mouseExited(MouseEvent e) {}
            });
               
        userTable.setPreferredScrollableViewportSize(new Dimension( 320,100));

        // Gaining focus makes this table the active blacklist table: only its delete button stays
        // enabled and only it allows row selection.
        userTable.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				userTableFocusGained(evt);
			}
		});
        

        userScrollPane.setViewportView(userTable);
       
        userAddButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU new.gif")));
        userAddButton.setToolTipText("Add user to blacklist");
        userAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                userAddButtonActionPerformed(evt);
             }
        });
        userToolbar.add(userAddButton);
        userToolbar.setFloatable(false);
        if(isRolloverSupported()) {
                userToolbar.setRollover(true);
        }
        userDeleteButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU delete.gif")));
        userDeleteButton.setToolTipText("Delete user from blacklist");
        userDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                userDeleteButtonActionPerformed(evt);
            }
        });
        userToolbar.add(userDeleteButton);
        userToolbarPanel.setLayout(new BorderLayout());
        userToolbarPanel.add(userToolbar, java.awt.BorderLayout.EAST);
        JLabel blockedusers = new JLabel("Blocked Users");
        userToolbarPanel.add(blockedusers, java.awt.BorderLayout.WEST);
        
        userPane.add( userToolbarPanel, BorderLayout.NORTH);
        userPane.add( userScrollPane, BorderLayout.CENTER);
        userPane.add(new JPanel(),BorderLayout.SOUTH);
        
        blacklistStaticPanel.add(userPane);
               
        IPlPanel.setLayout(new java.awt.BorderLayout());
        IPModel = new DefaultSecurityModel();
        String []IPAddress = {"IP Address"};
        IPModel.setColumnIdentifiers(IPAddress);
		IPTable.setModel(IPModel);
		IPTable.getTableHeader().setReorderingAllowed(false);
		IPTable.setBackground(new java.awt.Color(212, 208, 200));
		IPTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Same double-click and focus wiring as the users table, so single-column edits here go
		// through the shared focus pair.
		IPTable.addMouseListener(new MouseListener() {
                    public void mouseClicked(MouseEvent e) {
                        if( e.getClickCount() == 2) {
                            editSingleColumnData();
                        }            	
                    }
                    public void mousePressed(MouseEvent e) {}
                    public void mouseReleased(MouseEvent e) {}
                    public void mouseEntered(MouseEvent e) {}
                    public void mouseExited(MouseEvent e) {}
            });
		IPScrollPane.setViewportView(IPTable) ;
		
        IPTable.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				IPTableFocusGained(evt);
			}
		});

		IPTable.setPreferredScrollableViewportSize(new Dimension( 320,100));
		
        IPAddButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU new.gif")));
        IPAddButton.setToolTipText("Add IP address to blacklist");
        IPAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IPAddButtonActionPerformed(evt);
                }
        });
        IPToolbar.add(IPAddButton);
        IPToolbar.setFloatable(false);
        if(isRolloverSupported()) {
                IPToolbar.setRollover(true);
        }
        IPDeleteButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU delete.gif")));
        IPDeleteButton.setToolTipText("Delete IP from blacklist");
        IPDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IPDeleteButtonActionPerformed(evt);
                }
            });
        IPToolbar.add(IPDeleteButton);
        IPToolbarPanel.setLayout(new BorderLayout());
        IPToolbarPanel.add(IPToolbar, java.awt.BorderLayout.EAST);
        JLabel blockedIP = new JLabel("Blocked IP");
        IPToolbarPanel.add(blockedIP, java.awt.BorderLayout.WEST);
        IPlPanel.add(IPToolbarPanel, BorderLayout.NORTH);
        IPlPanel.add(IPScrollPane, BorderLayout.CENTER);
       
        IPlPanel.add(new JPanel(),BorderLayout.SOUTH);
        
        blacklistStaticPanel.add(IPlPanel);
        jsplVertical.setLeftComponent(blacklistStaticPanel);

        blacklistFactorsModel = new DefaultSecurityModel();
        String [] factors  = {"Name" ,"Value"};
        blacklistFactorsModel.setColumnIdentifiers(factors);
        blacklistFactorsTable.getTableHeader().setReorderingAllowed(false);
        blacklistFactorsTable.setModel(blacklistFactorsModel);
        blacklistFactorsTable.setBackground(new java.awt.Color(212, 208, 200));
        blacklistFactorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The factors and properties tables share editBlacklistData. It edits whichever of them
        // last became focusTable through the focus listeners.
        blacklistFactorsTable.addMouseListener(new MouseListener() {
                    public void mouseClicked(MouseEvent e) {
                        if(e.getClickCount() == 2) {
                            editBlacklistData();
                        }
                    }
                    public void mousePressed(MouseEvent e) {}
                    public void mouseReleased(MouseEvent e) {}
                    public void mouseEntered(MouseEvent e) {}
                    public void mouseExited(MouseEvent e) {}
        });

		blacklistFactorsTable.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				blacklistFactorsTableFocusGained(evt);
			}
		});

        blacklistFactorsScrollPane.setViewportView(blacklistFactorsTable);
		blacklistFactorsTable.setPreferredScrollableViewportSize(new Dimension( 600,100));
        factorsAddButton.setIcon(new javax.swing.ImageIcon (loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU new.gif")));
        factorsAddButton.setToolTipText("Add Property");
        factorsAddButton.addActionListener(new java.awt.event.ActionListener() {
           
        	public void actionPerformed(java.awt.event.ActionEvent evt) {
                factorsAddButtonActionPerformed(evt);
            }
        });
        factorsToolbar.add(factorsAddButton);
        factorsToolbar.setFloatable(false);
        if(isRolloverSupported()) {
                factorsToolbar.setRollover(true);
        }
        factorsDeleteButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU delete.gif")));
        factorsDeleteButton.setToolTipText("Delete Property");
        factorsDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                factorsDeleteButtonActionPerformed(evt);
                }
        });
        
        factorsToolbar.add(factorsDeleteButton);
        blacklistFactorsPanel.setLayout(new BorderLayout());
        factorsToolbarPanel.setLayout(new BorderLayout());
        factorsToolbarPanel.add(factorsToolbar, java.awt.BorderLayout.EAST);
        JLabel blacklistFactors = new JLabel("Blacklist Factors");
        factorsToolbarPanel.add(blacklistFactors, java.awt.BorderLayout.WEST);
        
        blacklistFactorsPanel.add(factorsToolbarPanel, BorderLayout.NORTH );
        blacklistFactorsPanel.add(blacklistFactorsScrollPane,BorderLayout.CENTER );
        blacklistFactorsPanel.add(factorsSouthPanel, BorderLayout.SOUTH);
        
        jPanel7.add(blacklistFactorsPanel);

        blacklistPropertiesModel = new DefaultSecurityModel();
        
        String [] properties = {"Name", "Value"};
        
        blacklistPropertiesModel.setColumnIdentifiers(properties);
        blacklistPropertiesTable.setModel(blacklistPropertiesModel);
        blacklistFactorsTable.getTableHeader().setReorderingAllowed(false);
        
        blacklistPropertiesTable.setBackground(new java.awt.Color(212, 208, 200));
        blacklistPropertiesTable.getTableHeader().setReorderingAllowed(false);
        blacklistPropertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        blacklistPropertiesTable.addMouseListener(new MouseListener() {
                    public void mouseClicked(MouseEvent e) {
                        if(e.getClickCount() == 2) {
                            editBlacklistData();
                        } 
                    }
                    public void mousePressed(MouseEvent e) {}
                    public void mouseReleased(MouseEvent e) {}
                    public void mouseEntered(MouseEvent e) {}
                    public void mouseExited(MouseEvent e) {}
        });
        blacklistPropertiesTable.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				blacklistPropertiesTableFocusGained(evt);
			}
		});
        
        blacklistPropertiesScrollPane.setViewportView(blacklistPropertiesTable);
		blacklistPropertiesTable.setPreferredScrollableViewportSize(new Dimension( 600,100));
        propertiesAddButton.setIcon(new javax.swing.ImageIcon (loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU new.gif")));

        propertiesAddButton.setToolTipText("Add Property");
        propertiesAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                propertiesAddButtonActionPerformed(evt);
            }
        });
        propertiesToolbar.add(propertiesAddButton);
        propertiesToolbar.setFloatable(false);
        if(isRolloverSupported()) {
                propertiesToolbar.setRollover(true);
        }

        propertiesDeleteButton.setIcon(new javax.swing.ImageIcon (loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU delete.gif")));

        propertiesDeleteButton.setToolTipText("Delete Property");
        propertiesDeleteButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                propertiesDeleteButtonActionPerformed(evt);
                }
        });
        propertiesToolbar.add(propertiesDeleteButton);
        blacklistPropertiesPanel.setLayout(new BorderLayout());
        propertiesToolbarPanel.setLayout(new BorderLayout());
        propertiesToolbarPanel.add(propertiesToolbar, java.awt.BorderLayout.EAST);
        JLabel blacklistProperties = new JLabel("Blacklist Properties");
        propertiesToolbarPanel.add(blacklistProperties, java.awt.BorderLayout.WEST);
        blacklistPropertiesPanel.add(propertiesToolbarPanel, BorderLayout.NORTH);
        blacklistPropertiesPanel.add(blacklistPropertiesScrollPane, BorderLayout.CENTER);
       
        blacklistPropertiesPanel.add(new JPanel(),BorderLayout.SOUTH);

        jPanel7.add(blacklistPropertiesPanel);
         
        jsplVertical.setRightComponent(jPanel7);
        
        mainPanel.add(jsplVertical, java.awt.BorderLayout.CENTER );
        jPanel5.add(mainPanel, java.awt.BorderLayout.CENTER );
        jTabbedPane1.addTab("Blacklist", jPanel5);

        /************************ Others *****************/
        jPanel3.setLayout(new java.awt.BorderLayout());
        jToolBar2.setFloatable(false);

        if(isRolloverSupported()) {
            jToolBar2.setRollover(true);
        }

        outSaveButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU save.gif")));

        outSaveButton.setToolTipText("Save Property");
        outSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outSaveButtonActionPerformed(evt);
            }
        });
        jToolBar2.add(outSaveButton);

        jPanel3.add(jToolBar2, java.awt.BorderLayout.NORTH);

        // A four-row grid holding the outgoing-traffic, guaranteed-context and sandbox panels.
        // With only three panels added, the fourth row stays empty.
        jPanel4.setLayout(new java.awt.GridLayout(4,0));

        outGridPanel1.setLayout(new java.awt.BorderLayout());
        
        outCheckbox.setText("Enable strip outgoing traffic");

        outCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outCheckboxClicked(evt);
            }
        });
        
        
        
        

        outLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        outLabel.setHorizontalAlignment(SwingConstants.LEFT);
        outLabel.setText("<html><body>The headers of SOAP responses contain information about the senders and recipients. <p>These details can be misused to send malicious requests or DoS attacks.<p>In order to prevent this, 'Enable strip outgoing traffic' option must be selected. <p></body></html>");

        outGridPanel1.add(outLabel, java.awt.BorderLayout.CENTER);
        outGridPanel1.add(outCheckbox,BorderLayout.SOUTH);

        outGridPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 20, 1, 1));
        jPanel4.add(outGridPanel1);
       ///////////////////// Guaranteed//////////////////////
        
        guaranteedUserPanel.setLayout(new java.awt.BorderLayout());
        
        guaranteedUserPanel.add(jSeparator1,BorderLayout.NORTH);
        guaranteedCheckbox.setText("Enable guaranteed user context");
        guaranteedCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                guaranteedCheckboxClicked(evt);
            }
        });
        guaranteedUserPanel.add(guaranteedCheckbox, BorderLayout.SOUTH);
        
        guaranteedLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        guaranteedLabel.setHorizontalAlignment(SwingConstants.LEFT);
        guaranteedLabel.setText("<html><body> <p></p> <p>Request - Response communication between SOAP Processors is carried out in SYSTEM context</p><p>because of which there is a scope to extract unauthorised information or disrupt the system behaviour.</p><p>In order to avoid this scenario, the user-context should  be maintained until the request is processed.</p><p>To enable this feature 'Enable guaranteed user context' option must be selected. </p></body></html>");

        guaranteedUserPanel.add(guaranteedLabel, java.awt.BorderLayout.CENTER);

        guaranteedUserPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 20, 1, 1));
        jPanel4.add(guaranteedUserPanel);
        ///////////////////// Sandbox//////////////////////
        
        sandboxUserPanel.setLayout(new java.awt.BorderLayout());
        
        sandboxUserPanel.add(jSeparator2,BorderLayout.NORTH);
        sandboxCheckbox.setText("Enable sandbox feature");
        sandboxCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sandboxCheckboxClicked(evt);
            }
        });
        sandboxUserPanel.add(sandboxCheckbox, BorderLayout.SOUTH);
        
        sandboxLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        sandboxLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sandboxLabel.setText("<html><body> <p></p><p>Gateway forwards requests to the SOAP Processor based on the Method Set and namespace</p><p> details contained in the request,but without verifying the user permissions for the same.</p><p>Through the sand box feature, the requisite permissions for the user are verified at the Gateway and only then,</p><p> the request is routed to the respective SOAP Processor. </p><p>To enable this feature, 'enable sandbox feature' option must be selected.</p></body></html>");
        sandboxUserPanel.add(sandboxLabel, java.awt.BorderLayout.CENTER);
        sandboxUserPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 20, 1, 1));
        jPanel4.add(sandboxUserPanel);

        jPanel3.add(jPanel4, java.awt.BorderLayout.CENTER);
        // Security policy tab
        securityPolicyPanel.setLayout(new BorderLayout());
        policyjPanel3.setLayout(new BorderLayout());
        policyTopPanel.setLayout(new BorderLayout());
        // The combo already holds the user DNs read in the constructor. Its action listener loads
        // the selected user's tree, and tabChanged triggers the first load by selecting index 0.
        policyTopPanel.add(policyUserCombobox, java.awt.BorderLayout.CENTER);
        policyUserCombobox.addActionListener(new java.awt.event.ActionListener() {
       
        	public void actionPerformed(java.awt.event.ActionEvent evt) {
                 policyUserComboboxActionPerformed(evt);
            }
        });
        policyuserLabel.setText("Select Authenticated user  ");
        policyTopPanel.add(policyuserLabel, java.awt.BorderLayout.WEST);
        jToolBar4.setFloatable(false);
        policyjPanel3.add(policyTopPanel, BorderLayout.NORTH);

        policySaveButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU save.gif")));
        policySaveButton.setToolTipText("Save Policy");
        policySaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                policySaveButtonActionPerformed(evt);
            }
        });
        

        // All three add buttons and the delete button start disabled. treeSelectionChanged enables
        // them according to the kind of node that is selected.
        policyMethodsetAddButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI").getResource("methodSet.gif")));
        policyMethodsetAddButton.setToolTipText("Add Methodset");
        policyMethodsetAddButton.setEnabled(false);
        policyMethodsetAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                policyMethodsetAddButtonActionPerformed(evt);
            }
        });

     
        policyMethodAddButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI").getResource("method.gif")));
        policyMethodAddButton.setToolTipText("Add Method");
        policyMethodAddButton.setEnabled(false);
        policyMethodAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                policyMethodAddButtonActionPerformed(evt);
            }
        });

        policySoapprocessorAddButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI").getResource("soapNode.gif")));
        policySoapprocessorAddButton.setToolTipText("Add Soap service");
        policySoapprocessorAddButton.setEnabled(false);
        policySoapprocessorAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                policySoapprocessorAddButtonActionPerformed(evt);
            }
        });


        policyDeleteButton.setIcon(new javax.swing.ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("CCMU delete.gif")));
        policyDeleteButton.setToolTipText("Delete");
        policyDeleteButton.setEnabled(false);
        policyDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                policyDeleteButtonActionPerformed(evt);
            }
        });
        jToolBar4.add(policySaveButton);
        jToolBar4.add(policyMethodsetAddButton);
        jToolBar4.add(policyMethodAddButton);
        jToolBar4.add(policySoapprocessorAddButton);
        jToolBar4.add(policyDeleteButton);
        if(isRolloverSupported()) {
            jToolBar4.setRollover(true);
    }
        securityPolicyPanel.add(jToolBar4, java.awt.BorderLayout.NORTH);
        // Before a user is chosen, root has no children, so only the root row is shown.
        SecurityPolicyTree.expandRow(0);
        SecurityPolicyTree.putClientProperty("JTree.lineStyle", "Angled");
        SecurityPolicyTree.setCellRenderer(new SimpleTreeCellRenderer());
        policyjScrollPane1.setViewportView(SecurityPolicyTree);
        policyjPanel3.add(policyjScrollPane1, java.awt.BorderLayout.CENTER);
        securityPolicyPanel.add(policyjPanel3, BorderLayout.CENTER);
    
    jTabbedPane1.addTab("SecurityPolicy", securityPolicyPanel);
        
        jTabbedPane1.addTab("Others", jPanel3);

        
        getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);

        // Each selection change re-evaluates which policy buttons apply to the selected node.
        SecurityPolicyTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
          	  treeSelectionChanged();
            }
        });
        pack();

        // setMaximum can throw PropertyVetoException. It is ignored, and the frame then keeps the
        // size that pack gave it.
        try {
            setMaximum(true);
        } catch(Exception e) {}
    }


    /**
     * Adds the dialog's name and value as a new DoS row even when the name is already in the
     * table; a duplicate only triggers a notice. On save both rows are written in table order, so
     * with rows a=1 then a=2 the write of a=2 comes last. Any exception shows an error and
     * disposes the whole frame.
     */
    private void dosAddButtonActionPerformed(ActionEvent evt) {
        try {
            edit = new EditProperties(cmc,true);
            edit.flag = false;
            edit.show();
            if( edit.flag){
                Name = edit.nameTF.getText();
                boolean alreadyExists = false;
                for( int i =0; i<=model.getRowCount()-1; i++){
                    String propertyName =(String)model.getValueAt(i,0);
                    if(propertyName.equals(Name)){
                        alreadyExists =true;
                    }
                }
                Value = edit.valueTF.getText();
                tableData = new Object[2];
                tableData[0] = Name;
                tableData[1] = Value;
                model.addRow(tableData);
                isDosChanged = true;
                if(alreadyExists){
                
                JOptionPane.showMessageDialog(frame, "Property " + Name +" already exists. If saved the previous value will be overwritten", "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }catch(Exception e){
            
            JOptionPane.showMessageDialog(frame, "Error while adding properties", "ERROR", JOptionPane.ERROR_MESSAGE);
            this.dispose();
        }

    }

   
    /**
     * Passes the user names already in the table to ListUsers, then adds each returned name that
     * is not yet present; the inner scan stops at the first match. The dirty flag is set only when
     * a row is really added, so picking only existing users leaves Save with nothing to do.
     */
    private void userAddButtonActionPerformed(ActionEvent evt){
        try
            {
                String []selectedUsers = new String [userModel.getRowCount()];
                for(int j=0; j< userModel.getRowCount(); j++){
                    selectedUsers[j] = (String) userModel.getValueAt(j,0);
                } 

                adduser = new ListUsers(cmc, true, logonForm.getConnection(),selectedUsers);
                adduser.setTitle("Add User");
                
                adduser.show();
                 if(adduser.flag){
                     for(int j=0; j< adduser.users.length; j++){
                        Name = adduser.users[j];
                        boolean alreadyExists = false;
                        for( int i =0; i<=userModel.getRowCount()-1; i++){
                                String propertyName =(String)userModel.getValueAt(i,0);
                                if(propertyName.equals(Name)){
                                    alreadyExists =true;
                                    break;
                                }
                            }
                        if(!alreadyExists){
                                tableData = new Object[1];
                                tableData[0] = Name;
                                userModel.addRow(tableData);
                                isBlacklistChanged = true;
                        }
                     }
                 }
                
            } catch(Exception e) {
                JOptionPane.showMessageDialog(frame, "Error while adding properties", "ERROR", JOptionPane.ERROR_MESSAGE);
                this.dispose();
            }
        }

    /**
     * Deletes the selected blocked user after confirmation. If the answer is No, the name read
     * before the dialog is written back into the same cell, so the row keeps its value. The file
     * changes only when Save runs.
     */
    private void userDeleteButtonActionPerformed(ActionEvent evt) {
        int row = userTable.getSelectedRow();
        int col = 1;
        String sName = "";
        if(row == -1) {
                JOptionPane.showMessageDialog(frame, "Select a row to delete", "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {

                sName = (String)userTable.getValueAt(row,0);
                int option = javax.swing.JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this property? ","Confirmation",javax.swing.JOptionPane.YES_NO_OPTION);

                if (option == javax.swing.JOptionPane.YES_OPTION)
                    {
                        try {
                            userModel.removeRow(row);
                            isBlacklistChanged = true;
                        } catch(Exception e) {
                            JOptionPane.showMessageDialog(frame, "Error while deleting.", "ERROR", JOptionPane.ERROR_MESSAGE);
                        }
                }else{
                    userTable.setValueAt(sName, row, 0);
                    
                }
            }
        }

    /**
     * Same confirm-and-remove flow as the user delete, applied to the IP table. A No answer
     * restores the address that was read before the dialog.
     */
    private void IPDeleteButtonActionPerformed(ActionEvent evt) {
        int row = IPTable.getSelectedRow();
        int col = 1;
        String sName = "";
        if(row == -1) {
                JOptionPane.showMessageDialog(frame, "Select a row to delete", "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {

                sName = (String)IPTable.getValueAt(row,0);
                int option = javax.swing.JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this property? ","Confirmation",javax.swing.JOptionPane.YES_NO_OPTION);

                if (option == javax.swing.JOptionPane.YES_OPTION)
                    {
                        try {
                            IPModel.removeRow(row);
                            isBlacklistChanged = true;
                        } catch(Exception e) {
                            JOptionPane.showMessageDialog(frame, "Error while deleting.", "ERROR", JOptionPane.ERROR_MESSAGE);
                        }
                }else{
                    IPTable.setValueAt(sName, row, 0);
                    
            
                }
            }

    }

    /**
     * Adds one IP address through EditSecurity, with its label changed to "IP Address". Unlike the
     * DoS and blacklist property adds, an address that is already listed is dropped silently and
     * the dirty flag stays unchanged.
     */
    private void IPAddButtonActionPerformed(ActionEvent evt){
        try
            {
                editSecurity = new EditSecurity(cmc,true);
                editSecurity.setTitle("Add IP");
                editSecurity.jLabel1.setText("IP Address");
                
                editSecurity.show();
                 if(editSecurity.flag){
                        Name = editSecurity.nameTF.getText();
                        boolean alreadyExists = false;
                        for( int i =0; i<=IPModel.getRowCount()-1; i++){
                            String propertyName =(String)IPModel.getValueAt(i,0);
                                if(propertyName.equals(Name)){
                                alreadyExists =true;      
                            }
                        }
                        if(!alreadyExists){
                                 tableData = new Object[1];
                                 tableData[0] = Name;
                                 IPModel.addRow(tableData);
                                 isBlacklistChanged = true;
                        }
                    
                        
                 }
                
            } catch(Exception e) {
                JOptionPane.showMessageDialog(frame, "Error while adding properties", "ERROR", JOptionPane.ERROR_MESSAGE);
                this.dispose();
            }
    }
    
    /**
     * Removes the selected blacklist property after confirmation, writing both cells back when the
     * answer is No. On save, a name missing from every blacklist table is deleted from the file.
     */
    private void propertiesDeleteButtonActionPerformed(ActionEvent evt) {
        
        int row = blacklistPropertiesTable.getSelectedRow();
        int col = 1;
        String sName = "";
        String sValue = "";
        if(row == -1) {
                JOptionPane.showMessageDialog(frame, "Select a row to delete", "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {

                sName = (String)blacklistPropertiesTable.getValueAt(row,0);
                sValue = (String)blacklistPropertiesTable.getValueAt(row,1);
                int option = javax.swing.JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this property? ","Confirmation",javax.swing.JOptionPane.YES_NO_OPTION);

                if (option == javax.swing.JOptionPane.YES_OPTION)
                    {
                        try {
                        blacklistPropertiesModel.removeRow(row);
                        isBlacklistChanged = true;
                        } catch(Exception e) {
                            JOptionPane.showMessageDialog(frame, "Error while deleting.", "ERROR", JOptionPane.ERROR_MESSAGE);
                        }
                }else{
                    blacklistPropertiesTable.setValueAt(sName, row, 0);
                    blacklistPropertiesTable.setValueAt(sValue, row, 1);
                    
            
                }
            }

    }

    /**
     * Adds a name/value row to the blacklist properties table, allowing duplicates with a notice,
     * as the DoS add does. Where a row appears after a save depends on its name, not on the table
     * it was added to: adding bus.blacklist.factor.x here shows it under factors once
     * displayBlacklistProperties reloads.
     */
    private void propertiesAddButtonActionPerformed(ActionEvent evt) {
        
        try{
            edit = new EditProperties(cmc,true);
            edit.setTitle("Add Blacklist Properties");
            edit.show();
            if( edit.flag){
                Name = edit.nameTF.getText();
                boolean alreadyExists = false;
                for( int i =0; i<=blacklistPropertiesModel.getRowCount()-1; i++){
                    String propertyName =(String)blacklistPropertiesModel.getValueAt(i,0);
                    if(propertyName.equals(Name)){
                        alreadyExists =true;
                    }
                }
                Value = edit.valueTF.getText();
                tableData = new Object[2];
                tableData[0] = Name;
                tableData[1] = Value;
                blacklistPropertiesModel.addRow(tableData);
                isBlacklistChanged = true;
                if(alreadyExists){
                
                JOptionPane.showMessageDialog(frame, "Property " + Name +" already exists. If saved the previous value will be overwritten", "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }catch(Exception e){
            
            JOptionPane.showMessageDialog(frame, "Error while adding properties", "ERROR", JOptionPane.ERROR_MESSAGE);
            this.dispose();
        }
        
   }
   /**
    * Confirm-and-remove for the factors table, with the same restore of both cells on No.
    */
   private void factorsDeleteButtonActionPerformed(ActionEvent evt) {
        
       int row = blacklistFactorsTable.getSelectedRow();
        int col = 1;
        String sName = "";
        String sValue = "";
        if(row == -1) {
                JOptionPane.showMessageDialog(frame, "Select a row to delete", "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {

                sName = (String)blacklistFactorsTable.getValueAt(row,0);
                sValue = (String)blacklistFactorsTable.getValueAt(row,1);
                int option = javax.swing.JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this property? ","Confirmation",javax.swing.JOptionPane.YES_NO_OPTION);
 
                    if (option == javax.swing.JOptionPane.YES_OPTION)
                    {
                        try {
                            blacklistFactorsModel.removeRow(row);
                            isBlacklistChanged = true;
                        } catch(Exception e) {
                            JOptionPane.showMessageDialog(frame, "Error while deleting.", "ERROR", JOptionPane.ERROR_MESSAGE);
                        }
                }else{
                    blacklistFactorsTable.setValueAt(sName, row, 0);
                    blacklistFactorsTable.setValueAt(sValue, row, 1);
                    
            
                    }
            }

    }

    /**
     * Adds a row to the factors table. A name that does not start with bus.blacklist.factor is
     * saved like any other blacklist property, and after the reload it appears in the properties
     * table instead.
     */
    private void factorsAddButtonActionPerformed(ActionEvent evt) {
        
        try{
            edit = new EditProperties(cmc, true);
            edit.setTitle("Add Blacklist Factors");
            edit.show();
            if( edit.flag){
                Name = edit.nameTF.getText();
                boolean alreadyExists = false;
                for( int i =0; i<=blacklistFactorsModel.getRowCount()-1; i++){
                    String propertyName =(String)blacklistFactorsModel.getValueAt(i,0);
                    if(propertyName.equals(Name)){
                        alreadyExists =true;
                    }
                }
                Value = edit.valueTF.getText();
                tableData = new Object[2];
                tableData[0] = Name;
                tableData[1] = Value;
                blacklistFactorsModel.addRow(tableData);
                isBlacklistChanged = true;
                if(alreadyExists){
                
                JOptionPane.showMessageDialog(frame, "Property " + Name +" already exists. If saved the previous value will be overwritten", "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }catch(Exception e){
            
            JOptionPane.showMessageDialog(frame, "Error while adding properties", "ERROR", JOptionPane.ERROR_MESSAGE);
            this.dispose();
        }
       
    }

    /**
     * Save writes nothing unless an add, delete, edit or checkbox click has set isDosChanged.
     */
    private void dosSaveButtonActionPerformed(ActionEvent evt) {
        if(isDosChanged)
            saveProperties();
    }

   
    /**
     * Removes the selected DoS row after confirmation. The property leaves the file only when
     * saveProperties deletes every dos name that is absent from the table.
     */
    private void dosDeleteButtonActionPerformed(ActionEvent evt) {
        int row = jTable1.getSelectedRow();
        int col = 1;
        String sName = "";
        String sValue = "";
        if(row == -1) {
                JOptionPane.showMessageDialog(frame, "Select a row to delete", "Information", JOptionPane.INFORMATION_MESSAGE);
        } else {

                sName = (String)jTable1.getValueAt(row,0);
                sValue = (String)jTable1.getValueAt(row,1);
                 int option = javax.swing.JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this property? ","Confirmation",javax.swing.JOptionPane.YES_NO_OPTION);

                if (option == javax.swing.JOptionPane.YES_OPTION)
                    {
                        try {
                            model.removeRow(row);
                            isDosChanged = true;
                        } catch(Exception e) {
                            JOptionPane.showMessageDialog(frame, "Error while deleting.", "ERROR", JOptionPane.ERROR_MESSAGE);
                        }
                    
                    }else{
                        jTable1.setValueAt(sName, row, 0);
                        jTable1.setValueAt(sValue, row, 1);
                    }
                }

    }
    
    /**
     * Writes the three Others checkboxes as "true" or "false", each into its own section, and
     * falls back to addProperty whenever setProperty returns false. It then records the file's new
     * modification time and clears the tab's dirty flag.
     */
    private void outSaveButtonActionPerformed(ActionEvent evt){
    	if(isOtherChanged){
	        if(!SecurityProperties.setProperty("outgoingtraffic", "com.gateway.header.strip", ""+outCheckbox.isSelected())){
	            SecurityProperties.addProperty("outgoingtraffic", "com.gateway.header.strip", ""+outCheckbox.isSelected()); 
	        }
	        if(!SecurityProperties.setProperty("guaranteedusercontext", "com.valmeren.security.usercontext", ""+guaranteedCheckbox.isSelected())){
	            SecurityProperties.addProperty("guaranteedusercontext", "com.valmeren.security.usercontext", ""+guaranteedCheckbox.isSelected());	        	
	        }
	        if(!SecurityProperties.setProperty("sandbox", "bus.security.sandbox", ""+sandboxCheckbox.isSelected())){
	            SecurityProperties.addProperty("sandbox", "bus.security.sandbox", ""+sandboxCheckbox.isSelected()); 
	        }
	  
	        date = new File(getSecurityPath()).lastModified();
	        isOtherChanged = false;
	        JOptionPane.showMessageDialog(frame, "Saved successfully", "Information", JOptionPane.INFORMATION_MESSAGE);
    	}
        

    }
    
    private void blacklistSaveButtonActionPerformed(ActionEvent evt) {
        if(isBlacklistChanged)
            saveBlacklistProperties();
    }

    /**
     * Makes the users table the active blacklist table: only it allows row selection and only its
     * delete button is enabled, while the other three tables and buttons are switched off. It also
     * points focus and focusTable at this table so that double-click edits reach it.
     */
    private void userTableFocusGained(java.awt.event.FocusEvent evt) {
        userTable.setRowSelectionAllowed(true);
        IPTable.setRowSelectionAllowed(false);
        blacklistFactorsTable.setRowSelectionAllowed(false);
        blacklistPropertiesTable.setRowSelectionAllowed(false);
        userDeleteButton.setEnabled(true);
		IPDeleteButton.setEnabled(false);
		propertiesDeleteButton.setEnabled(false);
		factorsDeleteButton.setEnabled(false);
		focus=userModel;
		focusTable = userTable;
        	
    }

    /**
     * Same switching as userTableFocusGained, this time for the IP table and its delete button.
     */
    private void IPTableFocusGained(java.awt.event.FocusEvent evt) {
		IPTable.setRowSelectionAllowed(true);
		userTable.setRowSelectionAllowed(false);
		blacklistFactorsTable.setRowSelectionAllowed(false);
		blacklistPropertiesTable.setRowSelectionAllowed(false);
        userDeleteButton.setEnabled(false);
		IPDeleteButton.setEnabled(true);
		propertiesDeleteButton.setEnabled(false);
		factorsDeleteButton.setEnabled(false);
		focus=IPModel;        	
		focusTable = IPTable;
	}

	/**
	 * Same switching for the blacklist properties table. editBlacklistData then reads both of its
	 * columns through focusTable.
	 */
	private void blacklistPropertiesTableFocusGained(java.awt.event.FocusEvent evt) {
		blacklistPropertiesTable.setRowSelectionAllowed(true);
		IPTable.setRowSelectionAllowed(false);
		userTable.setRowSelectionAllowed(false);
		blacklistFactorsTable.setRowSelectionAllowed(false);
        userDeleteButton.setEnabled(false);
		IPDeleteButton.setEnabled(false);
		propertiesDeleteButton.setEnabled(true);
		factorsDeleteButton.setEnabled(false);
		focus= blacklistPropertiesModel;
		focusTable = blacklistPropertiesTable;

	}

	/**
	 * Same switching for the factors table, the other two-column table that editBlacklistData can
	 * edit.
	 */
	private void blacklistFactorsTableFocusGained(java.awt.event.FocusEvent evt) {
		blacklistFactorsTable.setRowSelectionAllowed(true);
		IPTable.setRowSelectionAllowed(false);
		userTable.setRowSelectionAllowed(false);
		blacklistPropertiesTable.setRowSelectionAllowed(false);
		userDeleteButton.setEnabled(false);
		IPDeleteButton.setEnabled(false);
		propertiesDeleteButton.setEnabled(false);
		factorsDeleteButton.setEnabled(true);
		focus=blacklistFactorsModel;		
		focusTable = blacklistFactorsTable;
	}

    /**
     * Reloads the DoS tab from the file. Rows are removed from the last index down, so each index
     * passed to removeRow is still valid. new Boolean(String) is true only for "true" in any
     * letter case, so a missing enable value shows the checkbox unchecked. Names starting with
     * security.dos.enable stay out of the table because the checkbox shows them. On error, a
     * message appears and any rows already added remain.
     */
    public void displayDoSProperties(){
        try{
            
        
            for(int i= model.getRowCount() -1; i>=0; i--){
                model.removeRow(i);
             }
            dosCheckbox.setSelected(new Boolean (SecurityProperties.getProperty("dos", "security.dos.enable")).booleanValue());
            String[] Name = SecurityProperties.getPropertiesNames("dos");
                
            for( int i=0; Name !=null && i < Name.length; i++){
                String Value = SecurityProperties.getProperty("dos", Name[i]);
                if( Name[i].indexOf("security.dos.enable") == 0){
                
                }else{
                    tableData = new Object[2];
                    tableData[0] = Name[i];
                    tableData[1] = Value;
                    model.addRow(tableData);
                }
            }
            
            // Records the file time that the next saveProperties compares against.
            date = new File(getSecurityPath()).lastModified();
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame, "Error while displaying properties", "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }        

    /**
     * Clears all four blacklist tables bottom-up, then refills them from the blacklist section.
     * Single-valued names are split between the factors and properties tables, and the
     * multi-valued user and IP keys fill their own tables.
     */
    public void displayBlacklistProperties(){
        try{
             
            for(int i= blacklistFactorsModel.getRowCount() -1; i>=0; i--)
                blacklistFactorsModel.removeRow(i);
            
            for(int i= blacklistPropertiesModel.getRowCount() -1; i>=0; i--)
                blacklistPropertiesModel.removeRow(i);

            for(int i= IPModel.getRowCount() -1; i>=0; i--)
                IPModel.removeRow(i);
            for(int i= userModel.getRowCount() -1; i>=0; i--)
                userModel.removeRow(i);
            
            blacklistCheckbox.setSelected(new Boolean( SecurityProperties.getProperty("blacklist","bus.security.blacklist")).booleanValue());
            String []blacklistProperties = SecurityProperties.getPropertiesNames("blacklist");
            for(int i=0; blacklistProperties!= null &&  i < blacklistProperties.length; i++){
                String Value = SecurityProperties.getProperty("blacklist",blacklistProperties[i]);
                tableData = new Object[2];
                tableData[0] = blacklistProperties[i];
                tableData[1] = Value;
                // indexOf(...) == 0 is a prefix test. bus.blacklist.factor.count goes to the
                // factors table. Names starting with the user, IP or enable keys are skipped,
                // because the user list, IP list and checkbox show them. Everything else goes to
                // the properties table. The prefix test also catches longer names such as
                // bus.blacklist.ipx, which are then shown nowhere.
                if(blacklistProperties[i].indexOf("bus.blacklist.factor") == 0){
                    blacklistFactorsModel.addRow(tableData);
                }else if(blacklistProperties[i].indexOf("bus.blacklist.user") == 0 || blacklistProperties[i].indexOf("bus.blacklist.ip") == 0 || blacklistProperties[i].indexOf("bus.security.blacklist") == 0){ 
                }else{
                    
                    blacklistPropertiesModel.addRow(tableData);
                }
            }
            // Blocked users and blocked IPs are multi-valued properties read with
            // getPropertyValues, and each value becomes one row.
            String []blockedUsers = SecurityProperties.getPropertyValues("blacklist","bus.blacklist.user");
            for(int i=0; blockedUsers != null && i < blockedUsers.length; i++){
                   tableData = new Object[1];
                   tableData[0] = blockedUsers[i];
                   userModel.addRow(tableData);
            }
            String []blockedIP = SecurityProperties.getPropertyValues("blacklist","bus.blacklist.ip");
            for(int i=0; blockedIP != null && i < blockedIP.length; i++){
                   tableData = new Object[1];
                   tableData[0] = blockedIP[i];
                   IPModel.addRow(tableData);
            }

            // Recording the time and setting isBlacklistLoaded keeps tabChanged from reloading on
            // later visits. A save reloads explicitly instead.
            date = new File(getSecurityPath()).lastModified();
            isBlacklistLoaded = true;
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame, "Error while displaying properties", "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }
     /**
      * Sets the three Others checkboxes from their sections, using the same "true"-only parsing as
      * the DoS flag, and records the file time.
      */
     public void displayOtherProperties(){
        try{
             outCheckbox.setSelected(new Boolean( SecurityProperties.getProperty("outgoingtraffic","com.gateway.header.strip")).booleanValue());
             
			 guaranteedCheckbox.setSelected(new Boolean(SecurityProperties.getProperty("guaranteedusercontext", "com.valmeren.security.usercontext")).booleanValue());
			 sandboxCheckbox.setSelected(new Boolean(SecurityProperties.getProperty("sandbox", "bus.security.sandbox")).booleanValue());
			 
             date = new File(getSecurityPath()).lastModified();
             isOtherLoaded = true;
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame, "Error while displaying properties", "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }    
   /**
    * Writes the DoS tab back to the file. It stores the enable flag and every table row, deletes
    * dos properties that are no longer listed, then reloads the tab from the file. If the file
    * changed after it was loaded, nothing is written and the user is offered a reload.
    */
   public void saveProperties(){
    
        try{
            String securityPath = getSecurityPath();
            if(date <=0){
                return;
            }
            long latestModified = (new File(securityPath)).lastModified();
            // Optimistic check: an equal modification time is taken to mean that no other process
            // has written the file since the last load or save.
            if(latestModified == date){
                 SecurityProperties.getPropertiesNames("dos");
                 if(!SecurityProperties.setProperty("dos", "security.dos.enable", ""+dosCheckbox.isSelected())){
                    SecurityProperties.addProperty("dos", "security.dos.enable", ""+dosCheckbox.isSelected()); 
                }
                 // The array has one extra slot so that the enable key, which is never a table
                 // row, counts as kept. For example, three rows give four entries.
                 String []modelProperties = new String [model.getRowCount() + 1];
                 int modelcount;
                 for(modelcount=0; modelcount <= model.getRowCount() -1 ; modelcount++){
                    String property = (String)model.getValueAt(modelcount, 0);
                    modelProperties[modelcount] = property;
                    String Value = (String)model.getValueAt(modelcount, 1);
                    if(!SecurityProperties.setProperty("dos", property, Value))
                        SecurityProperties.addProperty("dos", property, Value);
                 }
                 modelProperties[modelcount++] = "security.dos.enable"; 
                 // Any dos property in the file whose name is neither a table row nor the enable
                 // key is deleted. This is how rows that were removed or renamed disappear:
                 // renaming a to b writes b and then deletes a.
                 String []newProperties = SecurityProperties.getPropertiesNames("dos");
                 for( int i =0; newProperties!= null && i < newProperties.length; i++){
                    if(!isExist( modelProperties,newProperties[i]))
                        SecurityProperties.deleteProperty("dos",newProperties[i]);
                 }
                // The reload shows the file's contents after the writes. The time is read again
                // afterwards because those writes changed the file.
                displayDoSProperties();
    
                isDosChanged = false;
                date = new File(securityPath).lastModified();
                JOptionPane.showMessageDialog(frame, "Saved successfully", "Information", JOptionPane.INFORMATION_MESSAGE);
            }else{
                // When the times differ, No keeps the in-memory edits and leaves isDosChanged set,
                // so the next Save runs the same check again.
                int option = JOptionPane.showConfirmDialog(this, "Properties file has been modified by another process do you want to reload? ","Warning",JOptionPane.YES_NO_OPTION);
                if(option == JOptionPane.YES_OPTION){
                    displayDoSProperties();
                }
          }
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame, "Error While Saving.", "ERROR", JOptionPane.ERROR_MESSAGE);
        }

    }
    /**
     * Linear, exact-match search. Each array passed here is filled to its full length before the
     * call.
     */
    private boolean isExist( String []properties, String property){
        for( int i=0; i <properties.length; i++){
            if(properties[i].equals(property)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checkbox clicks only mark their tab as dirty; the checkbox values are read when Save runs.
     */
    private void dosCheckboxClicked(ActionEvent evt){
        isDosChanged = true;
    }
    private void blacklistCheckboxClicked(ActionEvent evt){
        isBlacklistChanged =true;
    }
    private void outCheckboxClicked(ActionEvent evt){
        isOtherChanged =true;
    }
    
    private void guaranteedCheckboxClicked(ActionEvent evt){
    	isOtherChanged =true;
    }
    
    private void sandboxCheckboxClicked(ActionEvent evt){
    	isOtherChanged =true;
    }

    /**
     * Writes the Blacklist tab back to the file: the enable flag, each properties and factors row,
     * and the user and IP lists as multi-valued properties. It then deletes any blacklist name not
     * accounted for, and reloads. A stale file time leads to the reload prompt instead, as in
     * saveProperties.
     */
    public void saveBlacklistProperties(){
       try{
            String securityPath = getSecurityPath();
            if(date <=0){
                return;
            }
            long latestModified = (new File(securityPath)).lastModified();
            if(latestModified == date){
                 String []blacklistModelProperties ;
                 SecurityProperties.getPropertiesNames("blacklist");
                 if(!SecurityProperties.setProperty("blacklist", "bus.security.blacklist", ""+blacklistCheckbox.isSelected())){
                    SecurityProperties.addProperty("blacklist", "bus.security.blacklist", ""+blacklistCheckbox.isSelected()); 
                }
                int count=0;
                // One slot per properties or factors row, plus three for the user list key, the IP
                // list key and the enable key. For example, 2 properties and 1 factor give 6
                // slots, and count reaches exactly 6.
                int blacklistPropertiesCount = blacklistFactorsModel.getRowCount() + blacklistPropertiesModel.getRowCount()+3;
                blacklistModelProperties = new String[blacklistPropertiesCount];
                int i=0;
                
                for( i=0; i <= blacklistPropertiesModel.getRowCount() -1; i++){
                    String property = (String)blacklistPropertiesModel.getValueAt(i,0);
                    String Value = (String)blacklistPropertiesModel.getValueAt(i,1);
                    blacklistModelProperties[count++] = property;
                    if(!SecurityProperties.setProperty("blacklist",property,Value))
                        SecurityProperties.addProperty("blacklist",property,Value);
                  
                }
                for ( i=0; i<=blacklistFactorsModel.getRowCount() - 1; i++){
                    String property = (String)blacklistFactorsModel.getValueAt(i,0);
                    String Value = (String)blacklistFactorsModel.getValueAt(i,1);
                    blacklistModelProperties[count++] = property;
                    if(!SecurityProperties.setProperty("blacklist",property, Value))
                        SecurityProperties.addProperty("blacklist",property, Value);
                }
                String []users = new String[userModel.getRowCount()];
                for(i=0; i <= userModel.getRowCount()-1; i++){
                     users[i] = (String)userModel.getValueAt(i,0);
                }

                // The user and IP tables are written as whole arrays under one key each, so a
                // removed row simply drops out of the stored list. An empty table stores an empty
                // array.
                SecurityProperties.setProperty("blacklist","bus.blacklist.user", users);
                blacklistModelProperties[count++] = "bus.blacklist.user";
                
                 String []IP = new String[IPModel.getRowCount()];
                for( i=0; i <= IPModel.getRowCount()-1; i++){
                    
                    IP[i] = (String)IPModel.getValueAt(i,0);
                   
                }

                SecurityProperties.setProperty("blacklist","bus.blacklist.ip", IP);
                blacklistModelProperties[count++] = "bus.blacklist.ip";
                blacklistModelProperties[count++] = "bus.security.blacklist"; 
                // Names absent from every table and from the three fixed keys are deleted. A
                // factor renamed in place therefore loses its old name from the file.
                String []newProperties = SecurityProperties.getPropertiesNames("blacklist");
                for( i =0; i< newProperties.length; i++){
                   
                    if(!(isExist( blacklistModelProperties,newProperties[i])))
                        SecurityProperties.deleteProperty("blacklist",newProperties[i]);
                        
                 }
                 
                // The flag is cleared and the time recorded before the reload, and
                // displayBlacklistProperties then records the time again.
                isBlacklistChanged = false;
                date = (new File(securityPath)).lastModified();
                displayBlacklistProperties();
                JOptionPane.showMessageDialog(frame, "Saved successfully", "Information", JOptionPane.INFORMATION_MESSAGE);
            }else{
                int option = JOptionPane.showConfirmDialog(this, "Properties file has been modified by another process do you want to reload? ","Warning",JOptionPane.YES_NO_OPTION);
                if(option == JOptionPane.YES_OPTION)
                    displayBlacklistProperties();
          }
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame, "Error While Saving.", "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }
    private String []getSubProperties(String []Properties, String subproperty){ 
        String []subProperties = new String[Properties.length];
        int i =0;
        int j =0;
        for( i=0,j=0; i < Properties.length; i++){
            if((Properties[i].indexOf(subproperty)) == 0){
                subProperties[j++] = Properties[i];
            }
        }        
        subProperties[j]= null;
        return subProperties;
    }
    /**
     * Built from the install directory: /opt/app gives /opt/app/SecurityProperties.xml, with the
     * platform's separator in between.
     */
    public String getSecurityPath(){
        return EIBProperties.getInstallDir()+File.separator+"SecurityProperties.xml";
    }
        /**
         * Opens EditProperties filled with the selected DoS row and, when confirmed, writes both
         * columns back and marks the tab dirty. A renamed row is not checked against the other
         * names. At save, the old name is deleted from the file because it no longer appears in
         * the table.
         */
        public void editData(){
            if(jTable1.getRowCount() == 0){
                return;
            }
            int row = jTable1.getSelectedRow();
            int col = 1;
            String name = (String)jTable1.getValueAt(row, 0);
            String value = (String)jTable1.getValueAt(row, 1);
            edit = new EditProperties(cmc,true); 
            edit.flag = false;
            edit.nameTF.setText(name);
            edit.valueTF.setText(value);
            edit.setTitle("Edit Property");
            edit.show();
            if( edit.flag){
                Name = edit.nameTF.getText();
                Value = edit.valueTF.getText();
                jTable1.setValueAt(Name, row, 0);
                jTable1.setValueAt(Value, row, 1);
                isDosChanged = true;
            }

    }
     
      /**
       * Edits both columns of the row selected in focusTable. Only the factors and properties
       * tables call this, through double-clicks, and their focus listeners make them focusTable. A
       * confirmed edit marks the Blacklist tab dirty.
       */
      private void editBlacklistData(){
      
           if(focusTable.getRowCount() == 0){
                return;
            }
            
            
            int row =focusTable.getSelectedRow();
            int col = 1;
           
            String name = (String)focusTable.getValueAt(row, 0);
            String value = (String)focusTable.getValueAt(row,1);
            edit = new EditProperties(cmc,true); 
            
            edit.nameTF.setText(name);
            edit.valueTF.setText(value);
            edit.setTitle("Edit Property");
            edit.show();
            if( edit.flag){
                Name = edit.nameTF.getText();
                Value = edit.valueTF.getText();
                focusTable.setValueAt(Name, row, 0);
                focusTable.setValueAt(Value, row, 1);
                isBlacklistChanged = true;
            }
    }
    
    /**
     * Edits the single cell of a users or IP row through EditSecurity and rejects any name already
     * present in focus. The scan includes the row being edited, so confirming an unchanged name
     * also gets "Value already exists" and changes nothing.
     */
    private void editSingleColumnData(){
        if(focusTable.getRowCount() == 0){
            return;
        }
        int row =focusTable.getSelectedRow();
        int col = 1;
          
        String name = (String)focusTable.getValueAt(row, 0);
        editSecurity = new EditSecurity(cmc,true); 
            
        editSecurity.nameTF.setText(name);
        editSecurity.setTitle("Edit Property");
        editSecurity.show();
         if(editSecurity.flag){
             boolean alreadyExists = false;
            for( int i =0; i<=focus.getRowCount()-1; i++){
                String propertyName =(String)focus.getValueAt(i,0);
                if(propertyName.equals(editSecurity.nameTF.getText())){
                    alreadyExists =true;
                }
                
            }
            if(alreadyExists){
                JOptionPane.showMessageDialog(frame,"Value already exists." , "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Name = editSecurity.nameTF.getText();
            focusTable.setValueAt(Name, row, 0);
             isBlacklistChanged = true;
         }
    }

    /**
     * Puts one font into the UIManager defaults for each listed component type. These defaults are
     * shared by the application, so components created later outside this frame pick them up too.
     * Setting both TabbedPane shadow colours to the tab background hides the tabs' shadow lines.
     */
    public void setDefaultFont()
	{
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

		UIManager.put("TabbedPane.darkShadow", UIManager.get("TabbedPane.background"));
		UIManager.put("TabbedPane.shadow", UIManager.get("TabbedPane.background"));
	}
	
	/**
	 * Overrides the frame's getFont. Every call returns a new plain 12-point font named by
	 * EIBProperties, whatever font has been set on the frame.
	 */
	public Font getFont()
	{
		String fontName = EIBProperties.getFontName();
		return new java.awt.Font(fontName, 0, 12);
	}

/**
 * Saves the selected user's policy only when the tree has changed. Grant is child 0 of root and
 * Deny is child 1, as loadUserTree builds them. Each is turned into XML by makeNodeFromTree and
 * stored through SecurityPolicy. A zero handle from either means its XML failed to parse, and then
 * neither is stored. After storing, the tree is rebuilt from the stored policy, which also clears
 * the dirty flag.
 */
private void policySaveButtonActionPerformed(ActionEvent evt) {
	if(isPolicyTreeChanged){
    try{
       SecurityPolicy sp=new SecurityPolicy();
        String user =(String)policyUserCombobox.getSelectedItem();
        
       
        DefaultTreeModel treeModel=(DefaultTreeModel)SecurityPolicyTree.getModel();
        Object rootnode = treeModel.getRoot();
        Object grantnode = treeModel.getChild(rootnode, 0);
        treeModel.getChild(grantnode, 0);
        Object denynode = treeModel.getChild(rootnode, 1);
        treeModel.getChild(denynode, 0);
        int grantSoapNode = makeNodeFromTree(user,grantnode); 
        int denySoapNode = makeNodeFromTree(user,denynode);
        if(grantSoapNode == 0 || denySoapNode == 0){
            JOptionPane.showMessageDialog(frame, "Error While Saving.", "ERROR", JOptionPane.ERROR_MESSAGE);
            return;
        }
        sp.setUserGrantNode(user, grantSoapNode);
        sp.setUserDenyNode(user, denySoapNode);
        JOptionPane.showMessageDialog(frame, "Saved successfully", "Information", JOptionPane.INFORMATION_MESSAGE);
        loadUserTree(user);
        }catch(Exception e){
            JOptionPane.showMessageDialog(frame, "Error While Saving.", "ERROR", JOptionPane.ERROR_MESSAGE);
        } 
	}
  }

/**
 * Hands the selected node to ListMethodSets. treeSelectionChanged enables this button when a Grant
 * or Deny "Method Sets" node is selected. When the dialog sets flag, the tree is redrawn and
 * marked as changed.
 */
private void policyMethodsetAddButtonActionPerformed(ActionEvent evt) {
    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) (SecurityPolicyTree.getLastSelectedPathComponent());
   
    ListMethodSets listMethodsets = new ListMethodSets(cmc,true, logonForm.getConnection(),selectedNode);
    
    listMethodsets.setTitle("Add Method Sets");
    listMethodsets.show();
   
        if(listMethodsets.flag){
        
        SecurityPolicyTree.updateUI();
            isPolicyTreeChanged = true;
        }
}

/**
 * Hands the selected node to ListMethod. This button is enabled when a method-set node, a child of
 * "Method Sets", is selected. A successful dialog redraws the tree and marks it as changed.
 */
private void policyMethodAddButtonActionPerformed(ActionEvent evt) {
    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) (SecurityPolicyTree.getLastSelectedPathComponent());
   
    ListMethod listMethod = new ListMethod(cmc,true, logonForm.getConnection(),selectedNode);
    
    listMethod.setTitle("Add Method Sets");
    listMethod.show();
   
        if(listMethod.flag){
        
        SecurityPolicyTree.updateUI();
            isPolicyTreeChanged =true;
            
        }
}

/**
 * Hands the selected node to ListSOAPServices. This button is enabled when a Grant or Deny "Soap
 * Services" node is selected. A successful dialog redraws the tree and marks it as changed.
 */
private void policySoapprocessorAddButtonActionPerformed(ActionEvent evt) {
    new JFrame();
    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) (SecurityPolicyTree.getLastSelectedPathComponent());
    
    ListSOAPServices adduser = new ListSOAPServices(cmc,true, logonForm.getConnection(),selectedNode);
    
    adduser.setTitle("Add Soap Services");
    adduser.show();
   
        if(adduser.flag){
        
        SecurityPolicyTree.updateUI();
            isPolicyTreeChanged =true;
        }
        
    
}

/**
 * Removes the selected node through the tree model, so the tree is notified. treeSelectionChanged
 * enables this button only for service, method-set and method nodes. The button is disabled
 * afterwards because the removed node can no longer be selected.
 */
private void policyDeleteButtonActionPerformed(ActionEvent evt) {
    DefaultTreeModel model = (DefaultTreeModel)SecurityPolicyTree.getModel();
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)SecurityPolicyTree.getSelectionPath().getLastPathComponent();
    model.removeNodeFromParent(node);
    SecurityPolicyTree.updateUI();
    policyDeleteButton.setEnabled(false);
    isPolicyTreeChanged =true;
}
/**
 * Turns one Grant or Deny branch into an <object> element for the user. It expects "Soap Services"
 * at child 0 and "Method Sets" at child 1. Each service node's text becomes a dn attribute, and
 * each method set's text is placed inside its start tag. A set labelled namespace = "ns" with
 * method m becomes <methodset namespace = "ns"><method>m</method></methodset>.
 */
private int makeNodeFromTree(String userName,Object node){
   
    String user =(String)policyUserCombobox.getSelectedItem();
    DefaultTreeModel model = (DefaultTreeModel)SecurityPolicyTree.getModel();
    Object grantSoapService = model.getChild(node, 0);
    Object grantMethodSet = model.getChild(node, 1);
    String soapxml = "";
    String methodsetxml = "";
    for(int i = 0; i < model.getChildCount(grantSoapService); i++) {
            Object soapService = model.getChild(grantSoapService, i);
            soapxml = soapxml +"<service dn =\"" +soapService.toString()+"\"/>";
    }
    for(int i = 0; i < model.getChildCount(grantMethodSet); i++) {
        Object methodset = model.getChild(grantMethodSet, i);
        methodsetxml = methodsetxml + "<methodset "+methodset.toString()+">";
            for(int j=0;j<model.getChildCount(methodset);j++){
                Object method = model.getChild(methodset,j);
                methodsetxml = methodsetxml + "<method>"+method.toString()+"</method>";
            }
        methodsetxml = methodsetxml + "</methodset>";
    }

	// For user cn=u with one service cn=s and no method sets, this gives <object dn
	// ="cn=u"><service dn ="cn=s"/></object>.
	String xmlTree = "<object dn =\""+userName+"\">"+soapxml+methodsetxml+"</object>";
    
	
	byte[] xmlBytes = null;
	try{
				
		// Returns the parsed node's handle; an XMLException becomes 0, which
		// policySaveButtonActionPerformed treats as a failure.
		int xmlNode = document.load(xmlTree.getBytes());
		return xmlNode;
				
	}catch(XMLException xe){
            return 0;
	}
}

private void exitForm(java.awt.event.WindowEvent evt) {
    System.exit(0);
}

/**
 * Runs a subtree LDAP search under the directory search root for entries of object class
 * busauthenticationuser, and stores their DNs in result order. On failure it shows an error and
 * leaves strOrganizations null.
 */
private void displayAuthenticatedUsers(){
    try{
        LDAPConnection connection = logonForm.getConnection();
        String searchRoot = LDAPNode.getDirectorySearchRoot();
        LDAPSearchResults res = connection.search(searchRoot, LDAPConnection.SCOPE_SUB, "(objectclass=busauthenticationuser)", null, false);
        
        Vector organizations = new Vector();
        while(res.hasMore()) {
            String temp = res.next().getDN();
            organizations.addElement(temp);
        }
        int i=0;
        strOrganizations = new String[organizations.size()];
        while(i < organizations.size()) {
            String organization = (String)organizations.elementAt(i);
            strOrganizations[i++] = organization;
        }
	}catch(LDAPException le) {
		JOptionPane.showMessageDialog(frame, "LDAP Exception", "ERROR", JOptionPane.ERROR_MESSAGE);
	}catch(Exception e){
            JOptionPane.showMessageDialog(frame, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
	}
}

/**
 * Loads the newly selected user's tree. Any exception is ignored here, and loadUserTree reports
 * its own errors.
 */
private void policyUserComboboxActionPerformed(ActionEvent evt) {
    policyUserCombobox=(JComboBox)evt.getSource();
    try{
        String user =(String)policyUserCombobox.getSelectedItem();
        loadUserTree(user);
     }catch(Exception e){
            
        }
}
 /**
  * Rebuilds the policy tree for one user DN. Root gets Grant Permission and Deny children, each
  * with "Soap Services" and "Method Sets" in that order, which is the layout makeNodeFromTree and
  * the save handler expect. It then fills these from the handles SecurityPolicy returns for the
  * user, expands every row and clears the dirty flag.
  */
 private void loadUserTree(String userDN){
        try{
            root.removeAllChildren();
            CheckNode grantUserNode = new CheckNode("Grant Permission");
            CheckNode denyUserNode = new CheckNode("Deny");
            root.add(grantUserNode);
            root.add(denyUserNode);
            CheckNode grantSoapServiceNode = new CheckNode("Soap Services");
            grantUserNode.add(grantSoapServiceNode);
            
            CheckNode grantMethodSetsNode = new CheckNode("Method Sets");
            
            grantUserNode.add(grantMethodSetsNode);
            CheckNode denySoapServiceNode = new CheckNode("Soap Services");
            denyUserNode.add(denySoapServiceNode);
            CheckNode denyMethodSetsNode = new CheckNode("Method Sets");
            denyUserNode.add(denyMethodSetsNode);
            
             
            SecurityPolicy sp = new SecurityPolicy();
            int denyNode = sp.getUserDenyNode(userDN);
            int grantNode = sp.getUserGrantNode(userDN);
            
            
            // Find.match returns an array of node handles for the service and methodset elements
            // under each stored node, and each handle becomes one tree node.
            int []grantMethodsets = Find.match(grantNode, "?<methodset>");
            int []grantUserSoapService = Find.match(grantNode, "?<service>");
            int []denyUserSoapService = Find.match(denyNode, "?<service>");
            
            for(int i=0; i < grantUserSoapService.length; i++) {
                String serviceDN = Node.getAttribute(grantUserSoapService[i], "dn");
                CheckNode serviceNodes = new CheckNode(serviceDN);
                serviceNodes.setIconName("bussoapnode");
                grantSoapServiceNode.add(serviceNodes);
            }
            for(int i=0; i < denyUserSoapService.length; i++) {
                String serviceDN = Node.getAttribute(denyUserSoapService[i], "dn");
                CheckNode serviceNodes = new CheckNode(serviceDN);
                serviceNodes.setIconName("bussoapnode");
                denySoapServiceNode.add(serviceNodes);
            }
           
            for(int i=0; i < grantMethodsets.length; i++) {
                String namespace = Node.getAttribute(grantMethodsets[i], "namespace");
                // The label namespace = "<ns>" is what makeNodeFromTree copies back into the
                // methodset start tag, so a method set survives a save and reload unchanged.
                CheckNode methodSetsNodes = new CheckNode("namespace = \""+namespace+"\"");
                methodSetsNodes.setIconName("busmethodset");
                grantMethodSetsNode.add(methodSetsNodes);
                int []methods = Find.match(grantMethodsets[i], "?<method>");
                
                for(int j=0; j < methods.length; j++){
                    String method = Node.getData(methods[j]);
                    CheckNode methodsNodes = new CheckNode(method);
                    methodsNodes.setIconName("busmethod");
                    methodSetsNodes.add(methodsNodes);
                
                }
                
            }
            int []denyMethodsets = Find.match(denyNode, "?<methodset>");
            for(int i=0; i < denyMethodsets.length; i++) {
                String namespace = Node.getAttribute(denyMethodsets[i], "namespace");
                CheckNode methodSetsNodes = new CheckNode("namespace = \""+namespace+"\"");
                methodSetsNodes.setIconName("busmethodset");
                denyMethodSetsNode.add(methodSetsNodes);
                int []methods = Find.match(denyMethodsets[i], "?<method>");
                
                for(int j=0; j < methods.length; j++){
                    String method = Node.getData(methods[j]);
                    CheckNode methodsNodes = new CheckNode(method);
                    methodsNodes.setIconName("busmethod");
                    methodSetsNodes.add(methodsNodes);
                
                }
                
            }
            // Icon names given with setIconName are keys into the table from makeIcons. updateUI
            // then redraws the tree with the new structure.
            SecurityPolicyTree.putClientProperty("JTree.icons", makeIcons());
            SecurityPolicyTree.updateUI();
            // getRowCount is read again on each pass because expanding a row adds its visible
            // children. That lets the loop reach and expand every nested level in one sweep.
            int rowCount=0;
            while(rowCount<SecurityPolicyTree.getRowCount()){
                
                SecurityPolicyTree.expandRow(rowCount);
                rowCount++;
            }
            isPolicyTreeChanged =false;
            
            }catch(Exception e){
        JOptionPane.showMessageDialog(frame, "Error While Displaying.", "ERROR", JOptionPane.ERROR_MESSAGE);
                     
        }
   }
/**
 * Enables the policy buttons that suit the selected node, judged from its own label and the labels
 * of its parent and grandparent. Root and Grant/Deny: none. A Grant/Deny "Soap Services": add
 * service. A service: delete. A Grant/Deny "Method Sets": add method set. A method set: add method
 * and delete. A method, whose grandparent is "Method Sets": delete. A cleared selection leaves the
 * buttons as they were.
 */
private void treeSelectionChanged(){    
    String nodeName="";
    String parentName ="";
	String grantParentName="";
    DefaultMutableTreeNode node =(DefaultMutableTreeNode)SecurityPolicyTree.getLastSelectedPathComponent();
   if(node==null){
      return;
   }
   // The cast to String works because each node in this tree is created from a String label.
   nodeName=(String)node.getUserObject();
   DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
	DefaultMutableTreeNode grantParent =null;
   if (parent != null) {                    
	   grantParent = (DefaultMutableTreeNode)parent.getParent();
   }
    if( ("Security Policy").equals(nodeName)){
        policyMethodsetAddButton.setEnabled(false);
        policyMethodAddButton.setEnabled(false);
        policySoapprocessorAddButton.setEnabled(false);
        policyDeleteButton.setEnabled(false);
    
    }else if( parent != null && (parent.getUserObject()).equals("Security Policy")){
        policyMethodsetAddButton.setEnabled(false);
        policyMethodAddButton.setEnabled(false);
        policySoapprocessorAddButton.setEnabled(false);
        policyDeleteButton.setEnabled(false);
    
    }else if( parent != null && ((parent.getUserObject()).equals("Grant Permission") || (parent.getUserObject()).equals("Deny")) && nodeName.equals("Soap Services")){
       policyMethodsetAddButton.setEnabled(false);
       policyMethodAddButton.setEnabled(false);
       policySoapprocessorAddButton.setEnabled(true);
       policyDeleteButton.setEnabled(false);
    }
    else if( parent != null && (parent.getUserObject()).equals("Soap Services")){
       policyMethodsetAddButton.setEnabled(false);
       policyMethodAddButton.setEnabled(false);
       policySoapprocessorAddButton.setEnabled(false);
       policyDeleteButton.setEnabled(true);
    
    }else if( parent != null && ((parent.getUserObject()).equals("Grant Permission")|| (parent.getUserObject()).equals("Deny")) && nodeName.equals("Method Sets")){
      
        policyMethodsetAddButton.setEnabled(true);
        policyMethodAddButton.setEnabled(false);
        policySoapprocessorAddButton.setEnabled(false);
        policyDeleteButton.setEnabled(false);
    }else if( parent != null && (parent.getUserObject()).equals("Method Sets")  ){
	
        policyMethodsetAddButton.setEnabled(false);
        policyMethodAddButton.setEnabled(true);
        policySoapprocessorAddButton.setEnabled(false);
        policyDeleteButton.setEnabled(true);
	}else if( grantParent != null && (grantParent.getUserObject()).equals("Method Sets")  ){
		policyMethodsetAddButton.setEnabled(false);
        policyMethodAddButton.setEnabled(false);
        policySoapprocessorAddButton.setEnabled(false);
        policyDeleteButton.setEnabled(true);
	}
    
   
}

 /**
  * Maps the three icon names used by loadUserTree to images loaded next to this class. An
  * exception stops the filling and returns whatever entries were already added.
  */
 private Hashtable makeIcons(){
        Hashtable icons = new Hashtable();
        try{
            icons.put("bussoapnode",new ImageIcon(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI").getResource("soapNode.gif"))));
            icons.put("busmethod",new ImageIcon(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI").getResource("method.gif"))));
            icons.put("busmethodset",new ImageIcon(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI").getResource("methodSet.gif"))));
      
        }catch(Exception ex){}
            
    return icons;
    }
/**
 * Indexes follow the addTab order: 1 is Blacklist, 2 is SecurityPolicy, 3 is Others, and tab 0 was
 * loaded in the constructor. Selecting combo index 0 fires the combo's action listener, which
 * loads that user's tree.
 */
public void tabChanged(ChangeEvent evt) {
    JTabbedPane pane = (JTabbedPane)evt.getSource();
        
    int sel = pane.getSelectedIndex();
    // isTreeLoaded is set after the first user is selected, so later visits keep the current user
    // and tree.
    if(!isTreeLoaded && sel==2){
        policyUserCombobox.setSelectedIndex(0);
        isTreeLoaded = true;
    }else if(!isBlacklistLoaded && sel == 1) {
            displayBlacklistProperties();
    } else if(!isOtherLoaded && sel == 3) {
            displayOtherProperties();
    }
}
/**
 * The first branch compares the leading three characters as a float: "1.4.2" gives 1.4, which is
 * above 1.3, while "1.3.1" gives 1.3, which is not. A string such as "9+181" makes "9+1", which
 * does not parse, so the digits before the first non-digit are taken, and 9 is above 1.
 */
private static boolean isRolloverSupported(){
    String version = System.getProperty("java.vm.version");
    try{
        return new Float (version.substring(0,3)).compareTo(new Float( "1.3")) > 0;
    }catch(NumberFormatException e){
        int end = 0;
        while(end < version.length() && Character.isDigit(version.charAt(end))) end++;
        return end > 0 && Integer.parseInt(version.substring(0,end)) > 1;
    }
}
/**
 * Resolves classes that are only used to find image resources. A missing class becomes
 * NoClassDefFoundError, an Error that the catch (Exception) blocks in the handlers do not
 * intercept.
 */
static Class loadClass(String className){
              try{
                  return Class.forName(className);
              
              }catch (ClassNotFoundException e){
                  throw new NoClassDefFoundError(e.getMessage());
              }
          
}

}
