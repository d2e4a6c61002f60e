/*
 * Hosts the content-management screen for an LDAP directory inside a console window: a tree of
 * entries on the left, a detail panel on the right, a status field, menus and a toolbar. The
 * constructor only builds the frame and its controls. setTree must then create the LDAPTreeViewer,
 * and every menu handler reads that treeViewer for the primary connection or hands work to it.
 * LDIF import and export share one lazily built LDIFParser, and Synchronize copies to a second
 * server through its own LDAPConnection. The public runningDignostics flag lets only one
 * DiagnosticsFrame be started at a time, and closing the frame disposes it.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPException;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.DefaultMutableTreeNode;

import netscape.ldap.LDAPConnection;

/**
	The AdminRepositoryManager class is the JInternalFrame which contains the user interface of the Content Management Utility.
 */
public class AdminRepositoryManager extends javax.swing.JInternalFrame implements ActionListener
{
	// The tree object.
    LDAPTreeViewer treeViewer;
    
    // The CMC object.
    CordysManagementConsole cmc;
    /**
     * Set to true when a diagnostics frame is started and checked by every diagnostics handler
     * before it starts another. Inside this class only closeChildWindows clears it. The field is
     * public and the DiagnosticsFrame is handed this frame.
     */
    public boolean runningDignostics=false;

    // Object of the Logon Form
    LogonForm logonForm;

	// Object of the Diagnostics frame.
	DiagnosticsFrame diagnosticsFrame;

	// Object of the LDAP Connection.
	LDAPConnection connection = new LDAPConnection();

	// Object of the Remote Logon for the synchronize operation.
    RemoteLogon remoteLogon = new RemoteLogon(cmc,true);

	// The LDIF parser object.
    public LDIFParser parser = null;

	// Buttons on the toolbar.
	private JButton New;
	/**
	 * Built and wired to this listener like the other buttons, and routed to the same handler as
	 * the Rename menu item.
	 */
	private JButton save;
	private JButton delete;
	private JButton Import;
	private JButton export;

	// Diagnostics modes passed to the DiagnosticsFrame.
	public static int CHECKALL = 0;
	public static int NORMALIZE = 1;
	public static int REFERENTIAL = 2;
	public static int CYCLIC = 3;
	public static int INVALID = 4;
	public static int SCHEMA = 5;
    public static int URISCANNER = 6;

	// The JMenu Bar
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JMenu jMenu2;
	private javax.swing.JMenu jMenu3;
	private javax.swing.JMenu jMenu6;
	private javax.swing.JMenuItem jMenuItem3;
	private javax.swing.JMenuItem jMenuItem4;
	private javax.swing.JMenuItem jMenuItem5;
	private javax.swing.JMenuItem jMenuItem7;
	private javax.swing.JMenuItem jMenuItem6;
	private javax.swing.JMenuItem jMenuItem2;
	private javax.swing.JMenuItem jMenuItem11;
	private javax.swing.JMenuItem jMenuItem14;
	private javax.swing.JMenuItem jMenuItem15;
	private javax.swing.JMenuItem jMenuItem16;
	private javax.swing.JMenuItem jMenuItem17;
	private javax.swing.JMenuItem jMenuItem20;
	private javax.swing.JMenuItem jMenuItem21;
	private javax.swing.JMenuItem jMenuItemURIScanner;
	private javax.swing.JSeparator jSeparator1;

	private javax.swing.JToolBar jToolBar1;
	/**
	 * The left side holds the LDAPTreeViewer once setTree runs. The right side is a placeholder
	 * panel that Refresh replaces with a fresh empty one.
	 */
	public javax.swing.JSplitPane jSplitPane1;
	/**
	 * Read-only status line at the bottom of the frame. setTree fills it with the tree's selected
	 * item, and setTextForTextArea updates it.
	 */
	public javax.swing.JTextField jTextField1;

	/**
	   Creates a new AdminRepositoryManager object.
	   @param cmc A reference to the main tool.
	   @param logonForm The LDAP connection information.
	 */
    public AdminRepositoryManager(CordysManagementConsole cmc, LogonForm logonForm)
    {
        // The boolean arguments make the frame closable only; it is not resizable, maximizable or
        // iconifiable by the user, though initComponents still maximizes it in code.
        super("Content Management", false,true,false,false);
        this.setTitle("Content Management ( LDAP Server: "+logonForm.getServer()+")");
    	this.cmc = cmc;
		this.logonForm=logonForm;
     	// The class object is looked up once and cached in the static field. Class.getResource
     	// resolves the relative name "CCMU.gif" against the package of that console class, not
     	// this one.
     	this.setFrameIcon(new ImageIcon(
				(cordysManagementConsoleClass != null ? 
					cordysManagementConsoleClass : (cordysManagementConsoleClass = 
						loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole"))
					)
					.getResource("CCMU.gif")));
        initComponents();
    }
    
    private void initComponents()
	{
		// Must run before any component is created, because components read their fonts from the
		// UIManager defaults when they are built.
		setDefaultFont();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu2 = new javax.swing.JMenu();
        jMenu3 = new javax.swing.JMenu();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenuItem4 = new javax.swing.JMenuItem();
        jMenuItem5 = new javax.swing.JMenuItem();
        jMenuItem7 = new javax.swing.JMenuItem();
        jMenuItem6 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenu6 = new javax.swing.JMenu();
        jMenuItem11 = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        jMenuItem14 = new javax.swing.JMenuItem();
        jMenuItem15 = new javax.swing.JMenuItem();
        jMenuItem16 = new javax.swing.JMenuItem();
        jMenuItem17 = new javax.swing.JMenuItem();
        jMenuItem20 = new javax.swing.JMenuItem();
        jMenuItem21 = new javax.swing.JMenuItem();
        jMenuItemURIScanner = new javax.swing.JMenuItem();
        jSplitPane1 = new javax.swing.JSplitPane();
        jToolBar1 = new javax.swing.JToolBar();
        jTextField1      = new JTextField();

       	// After the frame closes, any running diagnostics frame is disposed and the flag is reset,
       	// and the console is told to update its button.
       	addInternalFrameListener(new InternalFrameListener()
		{
			public void internalFrameClosed(InternalFrameEvent ie)
			{
				closeChildWindows();
				cmc.setForegroundColor(cmc.ccmuButton,false);
			}

			public void internalFrameOpened(InternalFrameEvent ie){}

			public void internalFrameClosing(InternalFrameEvent ie){}

			public void internalFrameIconified(InternalFrameEvent ie){}

			public void internalFrameDeiconified(InternalFrameEvent ie){}

			public void internalFrameActivated(InternalFrameEvent ie){}

			public void internalFrameDeactivated(InternalFrameEvent ie){}
		}
		);

        // The Content menu ends up holding Export, Import, Synchronize and Refresh, in that order.
        jMenu3.setText("Content");
        jMenu3.add(jMenuItem4);
        jMenuItem4.setText("Export");
        jMenuItem4.addActionListener(new java.awt.event.ActionListener()
        	{
				public void actionPerformed(java.awt.event.ActionEvent evt)
                {
					jMenuItem4ActionPerformed(evt);
				}
		}
        	);

        jMenuItem3.setText("Import");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem3ActionPerformed(evt);
				}
			}
		);
        jMenu3.add(jMenuItem3);

        jMenuItem21.setText("Synchronize");
		jMenuItem21.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem21ActionPerformed(evt);
				}
			}
		);
		jMenu3.add(jMenuItem21);
        jMenu2.setText("Edit");
        jMenuItem5.setText("New Entry");
        jMenuItem5.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem5ActionPerformed(evt);
				}
			}
		);
        jMenu2.add(jMenuItem5);
        jMenuItem7.setText("Rename");
        jMenuItem7.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem7ActionPerformed(evt);
				}
			}
		);

        jMenu2.add(jMenuItem7);

        jMenuItem6.setText("Delete Entry");
        jMenuItem6.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem6ActionPerformed(evt);
				}
			}
		);

        jMenu2.add(jMenuItem6);

        // Menus are added in the order Edit, Content, Diagnostics, so Edit appears first even
        // though Content was filled first.
        jMenuBar1.add(jMenu2);
        jMenuItem2.setText("Refresh");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener()
			{
        		public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem2ActionPerformed(evt);
        		}
        	}
		);

        jMenu3.add(jMenuItem2);
        jMenuBar1.add(jMenu3);
        jMenu6.setText("Diagnostics");
        jMenuItem11.setText("Check All");
        jMenuItem11.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem11ActionPerformed(evt);
				}
        	}
        );

        jMenu6.add(jMenuItem11);
        jMenu6.add(jSeparator1);
        jMenuItem14.setText("Normalization");
        jMenuItem14.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem14ActionPerformed(evt);
				}
			}
		);

        jMenu6.add(jMenuItem14);

        jMenuItem15.setText("Referential Integrity");
        jMenuItem15.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem15ActionPerformed(evt);
				}
        	}
        );

        jMenu6.add(jMenuItem15);

        jMenuItem16.setText("Cyclic References");
        jMenuItem16.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					jMenuItem16ActionPerformed(evt);
				}
			}
		);

        jMenu6.add(jMenuItem16);

        jMenuItem17.setText("Invalid Entries");
        jMenuItem17.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jMenuItem17ActionPerformed(evt);
			}
        }
        );

        jMenu6.add(jMenuItem17);

        jMenuItem20.setText("Repair Schema");
		// Nothing in this class enables the Repair Schema item, and disableCCMU/enableCCMU switch
		// whole menus, not this item.
		jMenuItem20.setEnabled(false);
        jMenuItem20.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt) 
				{
					jMenuItem20ActionPerformed(evt);
				}
         	}
 		);

		jMenu6.add(jMenuItem20);

        jMenuItemURIScanner.setText("URI Scanner");
	    jMenuItemURIScanner.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMenuItemURIScannerActionPerformed(evt);
			}
		});
		jMenu6.add(jMenuItemURIScanner);

		jMenuBar1.add(jMenu6);

		// The tree pane starts 130 pixels wide with a 4-pixel divider. Both sides start as empty
		// panels, and setTree replaces the left one.
		jSplitPane1.setDividerLocation(130);
        jSplitPane1.setDividerSize(4);
        jSplitPane1.setLeftComponent(new JPanel());
        jSplitPane1.setRightComponent(new JPanel());

		getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        jToolBar1.setFloatable(false);
        jToolBar1.setBorderPainted(false);
        // Only the leading numeric part of the first three characters of the VM version is compared as a number. For example,
        // "1.4.2" gives 1.4, which is above 1.3, so rollover is turned on; "1.3.1" gives 1.3 and
        // leaves it off.
        Float f = new Float(System.getProperty("java.vm.version").substring(0,3).replaceAll("[^0-9.].*", ""));
        if(f.compareTo(new Float("1.3"))>0){
                jToolBar1.setRollover(true);
        }

        // Toolbar icons are resolved relative to this class's own package, with its class object
        // cached in a static field in the same way as the frame icon.
        New = new JButton(new ImageIcon(
				(adminRepositoryManagerClass != null ? 
						adminRepositoryManagerClass : (adminRepositoryManagerClass = 
							loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager"))
						)
						.getResource("CCMU new.gif")));

		New.setToolTipText("New");
        New.setMargin(new Insets(2,5,2,5));
        New.addActionListener(this);
        jToolBar1.add(New);

        save = new JButton(new ImageIcon(
				(adminRepositoryManagerClass != null ? 
						adminRepositoryManagerClass : (adminRepositoryManagerClass = 
							loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager"))
						)
						.getResource("CCMU save.gif")));
        save.setToolTipText("Save");
        save.setMargin(new Insets(2,5,2,5));
        save.addActionListener(this);

        delete = new JButton(new ImageIcon(
				(adminRepositoryManagerClass != null ? 
						adminRepositoryManagerClass : (adminRepositoryManagerClass = 
							loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager"))
						)
						.getResource("CCMU delete.gif")));
        delete.setToolTipText("Delete");
        delete.setMargin(new Insets(2,5,2,5));
        delete.addActionListener(this);
        jToolBar1.add(delete);

        export = new JButton(new ImageIcon(
				(adminRepositoryManagerClass != null ? 
						adminRepositoryManagerClass : (adminRepositoryManagerClass = 
							loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager"))
						)
						.getResource("CCMU export.gif")));
        export.setToolTipText("Export");
        export.setMargin(new Insets(2,5,2,5));
        export.addActionListener(this);
        jToolBar1.add(export);

        Import = new JButton(new ImageIcon(
				(adminRepositoryManagerClass != null ? 
						adminRepositoryManagerClass : (adminRepositoryManagerClass = 
							loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager"))
						)
						.getResource("CCMU import.gif")));
        Import.setToolTipText("Import");
        Import.setMargin(new Insets(2,5,2,5));
        Import.addActionListener(this);
        jToolBar1.add(Import);

        getContentPane().add(jToolBar1, java.awt.BorderLayout.NORTH);

        // Painted with the frame background and not editable, so it reads as a status bar and not
        // an input field.
        jTextField1.setEditable(false);
        jTextField1.setBackground(this.getBackground());
        jTextField1.setBorder(new EtchedBorder());
        getContentPane().add(jTextField1, java.awt.BorderLayout.SOUTH);

        this.setJMenuBar(jMenuBar1);
        // pack sizes the frame first. setMaximum can throw a PropertyVetoException, which is
        // ignored so that construction still finishes at the packed size.
        pack();
        try
        {
            setMaximum(true);
        }
        catch(Exception e){}
    }

	private void jMenuItem16ActionPerformed(java.awt.event.ActionEvent evt)
 	{
		// Each diagnostics handler follows the same pattern: refuse while one is running,
		// otherwise ask for confirmation and start a DiagnosticsFrame on the primary connection
		// with its own mode constant. Here the mode is CYCLIC.
		if(runningDignostics){
			JOptionPane.showMessageDialog(null,"Another Diagnostic tool is running already!","Warning",JOptionPane.INFORMATION_MESSAGE);

		}else{
			int n=JOptionPane.showConfirmDialog(this,"You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?","Information",JOptionPane.YES_NO_OPTION);
			if(n==0){
				// showConfirmDialog returns 0 only for Yes. No, or closing the dialog (-1), starts
				// nothing and leaves the flag false.
				diagnosticsFrame = new	DiagnosticsFrame(this.treeViewer.getConnection(),CYCLIC,this);
				runningDignostics = true;
			}
		}
	}


	private void jMenuItem17ActionPerformed(java.awt.event.ActionEvent evt)
	{
		if(!runningDignostics){
			int n=JOptionPane.showConfirmDialog(this,"You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?","Information",JOptionPane.YES_NO_OPTION);
			if(n==0){
				diagnosticsFrame = new	DiagnosticsFrame(this.treeViewer.getConnection(),INVALID,this);
				runningDignostics = true;
			}
		}else{
			JOptionPane.showMessageDialog(null,"Another Diagnostic tool is running already!","Already running",JOptionPane.INFORMATION_MESSAGE);
		}
	}


	/**
	   Initialize the tree.
	   @param logonForm The  LDAP connection information.
	 */
	public void setTree(LogonForm logonForm){
 		// This is where treeViewer is first assigned, so the menu and toolbar handlers, which
 		// dereference it, depend on this having been called.
 		treeViewer = new LDAPTreeViewer(this, cmc,logonForm);
 		// Dropped so that the next import or export builds a parser on the new tree's connection
 		// and not on one from an earlier logon.
 		parser = null;
		jSplitPane1.setLeftComponent(treeViewer);
 		jTextField1.setText(treeViewer.getSelectedItem());
		treeViewer.jtreeLDAP.requestFocus();
		// Stored so that enableCCMU builds its title from the server of the most recent logon.
		this.logonForm = logonForm;
	}

	/**
	   Disables the menu items on the Content Management frame.
	 */
	public void disableCCMU(){
		// Disables the three menus as a whole and all five toolbar buttons, hides both split-pane
		// sides and clears the status line and server title. enableCCMU reverses each step except
		// the status text.
		jMenu2.setEnabled(false);
		jMenu3.setEnabled(false);
		jMenu6.setEnabled(false);
		New.setEnabled(false);
		save.setEnabled(false);
		delete.setEnabled(false);
		Import.setEnabled(false);
		export.setEnabled(false);
		// Hides whichever components are in the split pane at this moment. A component put there
		// later, such as by Refresh, is not hidden.
		jSplitPane1.getRightComponent().setVisible(false);
		jSplitPane1.getLeftComponent().setVisible(false);
		jTextField1.setText(null);
		this.setTitle("Content Management");
	}

	/**
	   Enables the menu items on the Content Management frame.
	 */
	public void enableCCMU(){
		jMenu2.setEnabled(true);
		jMenu3.setEnabled(true);
		jMenu6.setEnabled(true);
		New.setEnabled(true);
		save.setEnabled(true);
		delete.setEnabled(true);
		Import.setEnabled(true);
		export.setEnabled(true);
		jSplitPane1.getRightComponent().setVisible(true);
		jSplitPane1.getLeftComponent().setVisible(true);
		// Rebuilds the title from logonForm, so the server shown is the one last passed to the
		// constructor or setTree.
		this.setTitle("Content Management ( LDAP Server: "+logonForm.getServer()+")");
	}


	private void jMenuItem20ActionPerformed(java.awt.event.ActionEvent evt)
	{
	 	// Same guard and confirmation as the other diagnostics handlers, with mode SCHEMA.
	 	if(!runningDignostics){
			int n=JOptionPane.showConfirmDialog(this,"You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?","Information",JOptionPane.YES_NO_OPTION);
			if(n==0){
				diagnosticsFrame = new	DiagnosticsFrame(this.treeViewer.getConnection(),SCHEMA,this);
				runningDignostics = true;
			}
		}else{
			JOptionPane.showMessageDialog(null,"Another Diagnostic tool is running already!","Already running",JOptionPane.INFORMATION_MESSAGE);

		}
	}

    private void jMenuItemURIScannerActionPerformed(java.awt.event.ActionEvent evt) {
		// Same guard and confirmation as the other diagnostics handlers, with mode URISCANNER.
		if (!runningDignostics) {
            int n = JOptionPane.showConfirmDialog(this,
                    "You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?",
                    "Information", JOptionPane.YES_NO_OPTION);
            if (n == 0) {
                diagnosticsFrame = new DiagnosticsFrame(this.treeViewer.getConnection(), URISCANNER, this);
                runningDignostics = true;
            }
        } else {
            JOptionPane.showMessageDialog(null, "Another Diagnostic tool is running already!", "Already running", JOptionPane.INFORMATION_MESSAGE);

        }
	}


	private void jMenuItem15ActionPerformed(java.awt.event.ActionEvent evt)
	{
        // Same guard and confirmation as the other diagnostics handlers, with mode REFERENTIAL.
        if(!runningDignostics){
			int n=JOptionPane.showConfirmDialog(this,"You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?","Information",JOptionPane.YES_NO_OPTION);
			if(n==0){
				diagnosticsFrame = new	DiagnosticsFrame(this.treeViewer.getConnection(),REFERENTIAL,this);
				runningDignostics = true;
			}
		}else{
			JOptionPane.showMessageDialog(null,"Another Diagnostic tool is running already!","Already running",JOptionPane.INFORMATION_MESSAGE);
		}
	}


	private void jMenuItem14ActionPerformed(java.awt.event.ActionEvent evt)
	{

		// Same guard and confirmation as the other diagnostics handlers, with mode NORMALIZE.
		if(!runningDignostics){
			int n=JOptionPane.showConfirmDialog(this,"You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?","Information",JOptionPane.YES_NO_OPTION);
			if(n==0){
				diagnosticsFrame = new	DiagnosticsFrame(this.treeViewer.getConnection(),NORMALIZE,this);
				runningDignostics = true;
			}
		}else{
			JOptionPane.showMessageDialog(null,"Another Diagnostic tool is running already!","Already running",JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void jMenuItem4ActionPerformed(java.awt.event.ActionEvent evt)
 	{
     	// Export works on the entry last selected in the tree. With nothing selected, only the
     	// error dialog at the end is shown.
     	DefaultMutableTreeNode selNode =
					(DefaultMutableTreeNode)treeViewer.jtreeLDAP.getLastSelectedPathComponent();

		if(selNode != null) {
			LDIFFilter filter = new LDIFFilter();
			if(parser == null) parser = new LDIFParser(treeViewer.getConnection());
			JFileChooser fileChooser = new JFileChooser();

 			// Repeats the file dialog until a file is written, the user cancels, or an exception
 			// ends it. Answering No to the overwrite question falls through and shows the dialog
 			// again.
 			while(true)
 			{
                fileChooser.setFileFilter(new LDIFFilter());
                fileChooser.setMultiSelectionEnabled (false);
                int result = fileChooser.showDialog(this, "Export");
                if(result == JFileChooser.APPROVE_OPTION)
                {
                	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try
                    {
		                File file = fileChooser.getSelectedFile();
                		String name = file.getName();
                		String str;
                		// An extension is added only when the name has no dot: "backup" becomes
                		// "backup.ldif", while "backup.txt" is used as it is.
                		if(name.indexOf('.')== -1 ) {
                			str = ".ldif";
                		}else {
                			str = "";
                		}
                		File file2 = new File(file.getPath()+str);
                		if(!file2.exists()){
                			callFileChooser(file2,selNode);
		 		 	 		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		 		 			break;
						}else{
                            	// Only Yes (0) overwrites. Any other answer restores the cursor
                            	// below and loops back to the chooser.
                            	int n = JOptionPane.showConfirmDialog(null,"File already exists, do you want to replace? ","Warning",JOptionPane.YES_NO_OPTION);
                            	if(n == 0)
                            	{
									callFileChooser(file2,selNode);
									this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		 		 					break;
                        		}
                        }
                    }
                    catch(Exception e)
                    {
                    	// Any exception while checking or writing the file is shown to the user
                    	// and ends the loop, after the cursor is reset.
                    	JOptionPane.showMessageDialog(null, e.toString(),"ERROR", JOptionPane.ERROR_MESSAGE);
                    	e.printStackTrace();
                        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        break;
                    }
                    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
				else if(result == JFileChooser.CANCEL_OPTION){
					// Cancel leaves the loop. Other return values of showDialog are not handled by
					// either branch, so they loop back to the dialog.
					fileChooser.hide();
					break;
      	 		}
     	     }
		}
		else{
			 JOptionPane.showMessageDialog(this, "Entry not selected\nPlease select an entry",
											"ERROR", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	  	Exports the LDIF of the selected node to the given file.
	  	@param newFile The file to which the information is exported.
	  	@param selectedNode The node for which the information is to be listed.
	 */
	public void callFileChooser(File newFile, DefaultMutableTreeNode selectedNode)
	{
    	try
		{
                // Opens the target file for writing, which truncates an existing one, and passes
                // the selected node's DN to the shared parser. The parser must already exist, as
                // the Export handler makes sure it does.
                if(newFile!= null)
                {
					FileOutputStream fos = new FileOutputStream(newFile);
                    PrintWriter p = new PrintWriter(fos);
                    LDAPNode userObj = (LDAPNode)selectedNode.getUserObject();

                    // The LDIF text goes through a UTF-8 writer wrapped around the same file
                    // stream. Errors in this step are caught below and shown, not rethrown to the
                    // Export loop.
                    parser.exportLDIf(new PrintWriter(new OutputStreamWriter(fos, "UTF-8")), userObj.getDN(), 2);
                }
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(null,e.toString(),"ERROR",JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

	private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt){

		// The parser is created lazily on first import or export and is then shared. setTree drops
		// it, so it always uses the connection of the current tree.
		if (parser==null) parser = new LDIFParser(treeViewer.getConnection());
		JFileChooser filechooser = new JFileChooser();
		filechooser.setFileFilter(new LDIFFilter());
		filechooser.setMultiSelectionEnabled (false);
		int result = filechooser.showDialog(this, "Import");
		if(result == JFileChooser.APPROVE_OPTION)
		{
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				File file = filechooser.getSelectedFile();
				if(file!= null){
					// The check is only on the ending "ldif", with no dot needed: "data.ldif" and
					// "myldif" are kept, while "data.txt" becomes "data.txt.ldif".
					if(!file.getName().endsWith("ldif")){
						file = new File(file.getAbsolutePath().concat(".ldif"));
					}
					FileInputStream fis = new FileInputStream(file);
					// I/O errors show their text and LDAP errors show their result-code text. In
					// either case the cursor is reset after the try.
					parser.importLDIF(fis);
				}

			} catch (IOException e){JOptionPane.showMessageDialog(this,e.toString() ,"ERROR", JOptionPane.ERROR_MESSAGE);}
			catch (LDAPException e){JOptionPane.showMessageDialog(this,e.resultCodeToString() ,"ERROR", JOptionPane.ERROR_MESSAGE);}

			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	private void jMenuItem21ActionPerformed(java.awt.event.ActionEvent evt){

		// Proceeds only if the remote logon form reports a connection and the secondary
		// LDAPConnection authenticated.
		boolean proceed = getConnected();
 		if (proceed){

			// The warning names the remote server and the subtree under the fixed cn prefix and
			// the remote search root, since the contents there are replaced.
			String message = "This operation will delete the contents of \'" + remoteLogon.getServer() +
									"\' under \'cn=cordys," +  remoteLogon.getSearchRoot() + "\'.\n" +
									" Are you sure you want to continue?";
    	 	int confirm = JOptionPane.showConfirmDialog(this,message, "Confirm Delete",
										JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if(confirm == 0){
				Synchronize sync = new  Synchronize(cmc);
				// Copies from the primary tree connection to the secondary connection, scoped by
				// the search root entered in the remote logon form.
				sync.synchronizeLDAP(treeViewer.getConnection(),connection,remoteLogon.getSearchRoot());
			}
		}

	}

   	/**
		   Shows the remote logon form and connects to the secondary LDAP server.
		   @return TRUE if connected, FALSE otherwise.
	 */
	private boolean getConnected()
    {
        // Reads the static RemoteLogon.isConnected after show returns. If it is false, the method
        // returns false and nothing is connected.
        remoteLogon.show();
		if(RemoteLogon.isConnected)
		{
			boolean result = true;
			try{
				String server = remoteLogon.getServer();
	    		int port= remoteLogon.getPort();
				// Server names are compared without regard to case, together with the port. For
				// example, "LDAPHOST":389 against "ldaphost":389 counts as the same server and is
				// refused.
				if(server.equalsIgnoreCase(treeViewer.getConnection().getHost()) &&
															port == treeViewer.getConnection().getPort())
				{
					String str= "Both primary and secondary ldap servers are same.";
 					JOptionPane.showMessageDialog(this, str,"ERROR", JOptionPane.ERROR_MESSAGE);
					// Re-shows the logon form by calling itself again. Each refused attempt adds a
					// stack level until the user gives different server details or no longer
					// reports a connection.
					return getConnected();
				}
				String user = remoteLogon.getUser();
    	    	String pwd  = remoteLogon.getPassword();
        		// Connects and authenticates the shared secondary connection that Synchronize then
        		// uses.
        		connection.connect(server,port);
				connection.authenticate(user,pwd);
				result = true;
				}
			catch(netscape.ldap.LDAPException e){
				String str;
				str = "Could not connect to secondary LDAP.";
				JOptionPane.showMessageDialog(this, str,"ERROR", JOptionPane.ERROR_MESSAGE);
				// Any netscape LDAP failure during connect or authenticate shows a generic message
				// and retries the logon through the same recursion.
				return getConnected();
			}
		return result;
        }
		return false;
    }

    private void jMenuItem7ActionPerformed(java.awt.event.ActionEvent evt)
    {
		// Edit actions are handed to the tree viewer, which works on its own current selection.
		treeViewer.rename();
    }

    private void jMenuItem6ActionPerformed(java.awt.event.ActionEvent evt)
    {
    	// Passes the menu event straight to the tree viewer's own delete handler.
    	treeViewer.jMenuItemDelete_actionPerformed(evt);
    }


	private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt)
		{
		treeViewer.jMenuItemRefresh_actionPerformed(evt);
		// After the tree refreshes, the right pane is replaced by an empty panel, so details of an
		// entry that may no longer exist are not left on screen.
		jSplitPane1.setRightComponent(new JPanel());
		}

	private void jMenuItem11ActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Same guard and confirmation as the other diagnostics handlers, with mode CHECKALL.
		if(!runningDignostics){
			int n=JOptionPane.showConfirmDialog(this,"You are advised to stop all SOAP Processors before running the diagnostics utility.\nDo you want to start the diagnosis?","Information",JOptionPane.YES_NO_OPTION);
			if(n==0){
				diagnosticsFrame = new	DiagnosticsFrame(this.treeViewer.getConnection(),CHECKALL,this);
				runningDignostics = true;
			}
		}else{
			JOptionPane.showMessageDialog(null,"Another Diagnostic tool is running already!","Already running",JOptionPane.INFORMATION_MESSAGE);
		}
	}


	private void jMenuItem5ActionPerformed(java.awt.event.ActionEvent evt){
		treeViewer.jMenuItemStartNew_actionPerformed(evt);
	}


	private void exitForm(java.awt.event.WindowEvent evt)
	{
	}


	/**
	 * A null string is ignored, so the status line keeps its previous text.
	 */
	public void setTextForTextArea(String str){
		if(str!=null)
		jTextField1.setText(str);
	}

	public JSplitPane getSplitPane(){
		return jSplitPane1;
	}

	/**
	   Closes the opened diagnostics window(s).Closes the window of the DiagnosticsFrame object if running diagnostics.
	 */
	public void closeChildWindows(){
		// Disposes the frame only when the flag is set, then clears the flag so a new diagnostics
		// run can start.
		if(runningDignostics) {
			diagnosticsFrame.dispose();
			runningDignostics=false;
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Only the toolbar buttons register this frame as their listener, so the source is always
		// one of them. Each button reuses the matching menu handler: New to New Entry, save to
		// Rename, delete to Delete Entry, Import to Import, export to Export.
		if(New==(JButton)e.getSource())
			jMenuItem5ActionPerformed(e);
		else if(save==(JButton)e.getSource())
			jMenuItem7ActionPerformed(e);
		else if(delete==(JButton)e.getSource())
			jMenuItem6ActionPerformed(e);
		else if(Import==(JButton)e.getSource())
			jMenuItem3ActionPerformed(e);
		else if(export==(JButton)e.getSource())
			jMenuItem4ActionPerformed(e);
	}

	/**
	 * Overrides the component font getter. Each call builds a new plain 12-point font whose name
	 * comes from EIBProperties.
	 */
	public Font getFont()
	{
		String fontName = EIBProperties.getFontName();
		Font defaultFont= new Font(fontName,Font.PLAIN,12);
		return defaultFont;
	}

	/**
 		   Sets the default font for the whole GUI of this tool.
	 */
	public void setDefaultFont()
	{
		// UIManager defaults are shared by the whole application. Every Swing component created
		// afterwards with these keys, in any window, picks up this font, not only the components
		// of this frame.
		UIManager.put("TextField.font",getFont());
		UIManager.put("TextArea.font",getFont());
		UIManager.put("ScrollPane.font",getFont());
		UIManager.put("Panel.font",getFont());
		UIManager.put("Label.font",getFont());
		UIManager.put("List.font",getFont());
		UIManager.put("CheckBox.font",getFont());
		UIManager.put("Tree.font",getFont());
		UIManager.put("OptionPane.font",getFont());
		UIManager.put("OptionPane.messageFont",getFont());
		UIManager.put("TableHeader.font",getFont());
		UIManager.put("MenuBar.font",getFont());
		UIManager.put("Button.font",getFont());
		UIManager.put("InternalFrame.titleFont",getFont());
		UIManager.put("MenuItem.font",getFont());
		UIManager.put("ToolTip.font",getFont());
		UIManager.put("Table.font",getFont());
		UIManager.put("ComboBox.font",getFont());
		UIManager.put("ToolBar.font",getFont());
		UIManager.put("SplitPane.font",getFont());
		UIManager.put("Viewport.font",getFont());
		UIManager.put("Menu.font",getFont());
		UIManager.put("InternalFrame.font",getFont());
		UIManager.put("MenuBar.font",getFont());
		UIManager.put("PasswordField.font",getFont());
		UIManager.put("TextPane.font",getFont());
	}

    static Class cordysManagementConsoleClass;
    static Class adminRepositoryManagerClass;

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
     * icon expressions that cache class objects need no try/catch.
     */
    static Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
