/*
 * Builds a Swing main window whose left column of buttons opens one administration tool at a time
 * as an internal frame in a desktop pane on the right, with a toolbar above holding connect,
 * disconnect, about and help. Each tool handler asks which button belongs to the selected frame,
 * turns that button black, disposes every open frame, then adds, sizes and shows the new tool and
 * turns its button blue. Most tools share one logon form, kept in a field and reused until a
 * disconnect or a failed logon clears it. Success is read from the class-wide
 * LogonForm.isConnected flag after show() returns. The connect and disconnect handlers dispatch on
 * the type of the selected frame to detach or reattach the tool that is open.
 */
package com.valmeren.tools.admin.cmc;

import com.valmeren.license.form.LicConfig;
import com.valmeren.tools.admin.cmc.security.SecurityPropertiesGUI;
import com.valmeren.tools.admin.ldap.AdminRepositoryManager;
import com.valmeren.tools.admin.ldap.Domain;
import com.valmeren.tools.admin.ldap.LDAPNode;
import com.valmeren.tools.admin.ldap.LDAPTreeViewer;
import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.tools.elv.EventLogViewer;
import com.valmeren.tools.elv.EventLogViewerForm;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.version.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

/**
 * The frame owns the tool fields below. Each opening path disposes all existing frames before
 * adding its own, so after a tool opens, its frame is the only one this class has added to the
 * desktop pane.
 */
public class CordysManagementConsole extends JFrame {
	
	/**
	 * Shared by every tool that needs a logon, except SyncUp. When it is null, the next tool click
	 * prompts for a new logon. It is set to null by a disconnect and after any failed logon.
	 */
	private LogonForm logonForm;
	/**
	 * Logon form used only by the SyncUp tool. It is replaced on each SyncUp click and set to null
	 * when that logon fails.
	 */
	private LogonForm syncupLogonForm;
	/**
	 * These fields hold the latest instance of each tool that was opened. The connect and
	 * disconnect handlers call into them when the matching frame is the selected one.
	 */
	BusAdministrator admin;
	LicConfig lic;
	AdminRepositoryManager ccmu;
	LDAPTreeViewer treeViewer;
	Domain dom;
	EventLogViewerForm elvf;
	WCPProperties wcp;
	SecurityPropertiesGUI sp;  
	CordysSnapShot snapShot;
	
	public JButton disConnect;
	public JButton licConfigButton;
	private JPanel jLeftPanelForButtons;
	private JScrollPane jScrollPaneForButtonsPanel;
	public JButton connect;
	public JButton SyncUsersButton;
	public JButton ccmuButton;
	private JSplitPane jSplitPaneForCMC;
	private JToolBar wcpToolBar;
	private JDesktopPane jDesktopPaneContainerForTools;
	JButton wcpPropertiesButton;
	public JButton securityPropertiesButton;
	JButton snapShotButton;
	JButton networkConfButton;
	JButton syncupButton;

	private JLabel jLabelAdministrativeUtilities;
	public JButton EVButton;
	JButton busAdminButton;
	private JButton help;
	private JButton about;
	private JToolBar conToolBar;
	private JToolBar helpToolbar;
	private JLabel jLabelCordysSite;
	JDialog dialog;
	
	/** Creates new form CordysManagementConsole */
	public CordysManagementConsole() {
		initComponents();
		// The window icon is loaded as a resource from this class's own package.
		setIconImage( Toolkit.getDefaultToolkit().createImage((CordysManagementConsole.class).getResource("cmc.gif")));	
	}
	
	private void initComponents() {
		
		jSplitPaneForCMC = new JSplitPane();
		jScrollPaneForButtonsPanel = new JScrollPane();
		jLeftPanelForButtons = new JPanel();
		licConfigButton = new JButton();
		busAdminButton = new JButton();
		SyncUsersButton = new JButton();
		ccmuButton = new JButton();
		EVButton = new JButton();
		wcpPropertiesButton = new JButton();
		snapShotButton = new JButton();
		securityPropertiesButton = new JButton();
		networkConfButton = new JButton();
		syncupButton = new JButton();
		jDesktopPaneContainerForTools = new JDesktopPane();

		wcpToolBar = new JToolBar();
		jLabelAdministrativeUtilities = new JLabel();
		connect = new JButton();
		disConnect = new JButton();

		// Modal dialog created once here and refilled by the about handler each time that handler
		// runs.
		dialog = new JDialog(this,true);
		help = new JButton();
		about= new JButton();
		conToolBar = new JToolBar();

		helpToolbar = new JToolBar();
		// SwingConstants.HORIZONTAL has the value 0, the same as BoxLayout.X_AXIS, so the toolbar
		// buttons sit in a row.
		conToolBar.setLayout(new BoxLayout(conToolBar,SwingConstants.HORIZONTAL));
		conToolBar.setFloatable(false);
		helpToolbar.setLayout(new BoxLayout(helpToolbar,SwingConstants.HORIZONTAL));
		helpToolbar.setFloatable(false);
		
		setTitle("Cordys Management Console");
		// Closing the window ends the JVM through exitForm, instead of the JFrame default of only
		// hiding the frame.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);

			}
		});

		jDesktopPaneContainerForTools.setBackground(new Color(214, 211, 206));
		jDesktopPaneContainerForTools.setBorder(new EtchedBorder());
		jSplitPaneForCMC.setBorder(null);
		// The left button column starts 190 pixels wide, and one-touch arrows let the user
		// collapse either side.
		jSplitPaneForCMC.setDividerLocation(190);
		jSplitPaneForCMC.setDividerSize(6);
		jSplitPaneForCMC.setOneTouchExpandable(true);
		
		jScrollPaneForButtonsPanel.setAutoscrolls(true);
		jLeftPanelForButtons.setBorder(new EtchedBorder());
		// With 18 rows by 1 column, the ten tool buttons fill the first ten rows and each row gets
		// one eighteenth of the panel height.
		jLeftPanelForButtons.setLayout(new GridLayout(18, 1));
		
		jLeftPanelForButtons.setBorder(null);
		jLeftPanelForButtons.setAutoscrolls(true);
		
		EVButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("ELV.gif")));
		EVButton.setText(" Event Viewer");
		EVButton.setToolTipText("Event Viewer");
		EVButton.setRolloverEnabled(true);
		EVButton.setOpaque(true);
		EVButton.setHorizontalAlignment(SwingConstants.LEFT);

		// Each button forwards to a private handler named after it. The handler does the logon,
		// frame swap and button coloring.
		EVButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				EVButtonActionPerformed(evt);
			}
		});
		jLeftPanelForButtons.add(EVButton);
		
		busAdminButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("SPM.gif")));
		busAdminButton.setText("Monitor SOAP Processors");
		busAdminButton.setToolTipText("Monitor SOAP Processors");

		busAdminButton.setHorizontalAlignment(SwingConstants.LEFT);
		busAdminButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				busAdminButtonActionPerformed(evt);

			}
		});
		// for Rollover if your java vm is greate then 1.3 
		Float float1;
		try {
			float1 = new Float(System.getProperty("java.vm.version").substring(0,3));
		} catch (NumberFormatException nfe) {
			float1 = new Float(System.getProperty("java.specification.version"));
		}
		// Only the first three characters of the VM version are compared as a float, so "1.4.2"
		// reads as 1.4 and turns rollover on, while "1.3.1" reads as 1.3 and leaves it off. When
		// those characters are not a number, such as "17+" or "9-e", the specification version
		// ("17", "9") is compared instead. A version string shorter than three characters throws
		// here and stops the frame from being built.
		if(float1.compareTo(new Float("1.3"))>0) {
			helpToolbar.setRollover(true);
			conToolBar.setRollover(true);
			wcpToolBar.setRollover(true);
		}
		jLeftPanelForButtons.add(busAdminButton);
		
		ccmuButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("CCMU.gif")));
		ccmuButton.setText("Content Management");
		ccmuButton.setToolTipText("Content Management");
		ccmuButton.setHorizontalAlignment(SwingConstants.LEFT);
		ccmuButton.setAlignmentY(Component.TOP_ALIGNMENT);

		ccmuButton.setPreferredSize(new Dimension(175,27));
		ccmuButton.setSelected(true);
		ccmuButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ccmuButtonActionPerformed(evt);
			}
		});
		jLeftPanelForButtons.add(ccmuButton);
		SyncUsersButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("sync-users.gif")));
		SyncUsersButton.setText("User Synchronization");
		SyncUsersButton.setToolTipText("User Synchronization");
		SyncUsersButton.setHorizontalAlignment(SwingConstants.LEFT);
		SyncUsersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SyncUsersButtonActionPerformed(evt);
			}
		});
		jLeftPanelForButtons.add(SyncUsersButton);
		
		licConfigButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("license-cofiguration.gif")));
		licConfigButton.setText("License Configuration");
		licConfigButton.setToolTipText("License Configuration");
		licConfigButton.setHorizontalAlignment(SwingConstants.LEFT);
		licConfigButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				licConfigButtonActionPerformed(evt);

			}
		});
		jLeftPanelForButtons.add(licConfigButton);
		
		wcpPropertiesButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("wcp-properties.gif")));
		wcpPropertiesButton.setText("BCP Properties");
		wcpPropertiesButton.setToolTipText("BCP Properties");
		wcpPropertiesButton.setHorizontalAlignment(SwingConstants.LEFT);
		wcpPropertiesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				wcpPropertiesButtonActionPerformed(evt);
			}
		});
		jLeftPanelForButtons.add(wcpPropertiesButton);
		
		securityPropertiesButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("acs.gif")));
		securityPropertiesButton.setText("Security Properties");
		securityPropertiesButton.setToolTipText("Security Properties");
		securityPropertiesButton.setHorizontalAlignment(SwingConstants.LEFT);
		securityPropertiesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				securityPropertiesButtonActionPerformed(evt);
			}
		});
		jLeftPanelForButtons.add(securityPropertiesButton);
		
		snapShotButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("snap shot.gif")));
		snapShotButton.setText("Cordys Snapshot");
		snapShotButton.setToolTipText("Cordys SnapShot");
		snapShotButton.setHorizontalAlignment(SwingConstants.LEFT);
		snapShotButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				snapShotButtonActionPerformed(evt);

			}
		});
		jLeftPanelForButtons.add(snapShotButton);
		
		networkConfButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("local-loop-configuration.gif")));
		networkConfButton.setText("Network Configuration");
		networkConfButton.setToolTipText("Network Configuration");
		networkConfButton.setHorizontalAlignment(SwingConstants.LEFT);
		networkConfButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				networkConfButtonActionPerformed(evt);

			}
		});
		jLeftPanelForButtons.add(networkConfButton);

		syncupButton.setIcon(new ImageIcon((CordysManagementConsole.class).getResource("local-loop-configuration.gif")));
		syncupButton.setText(" State SyncUp ");
		syncupButton.setToolTipText("State SyncUp Contents");
		syncupButton.setHorizontalAlignment(SwingConstants.LEFT);
		syncupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				syncupButtonActionPerformed(evt);

			}
		});
		jLeftPanelForButtons.add(syncupButton);

		
		// The button panel sits inside a scroll pane, so the column can scroll when the window is
		// shorter than the buttons need.
		jScrollPaneForButtonsPanel.setViewportView(jLeftPanelForButtons);
		
		jSplitPaneForCMC.setLeftComponent(jScrollPaneForButtonsPanel);
		jSplitPaneForCMC.setRightComponent(jDesktopPaneContainerForTools);
		
		getContentPane().add(jSplitPaneForCMC, BorderLayout.CENTER);
		wcpToolBar.setLayout(new BorderLayout());
		wcpToolBar.setFloatable(false);
		wcpToolBar.setMinimumSize(new Dimension(40, 4));
		jLabelAdministrativeUtilities.setText(" Administrative Utilities                ");
		wcpToolBar.add(jLabelAdministrativeUtilities, BorderLayout.WEST);

		// about, help, connect and disConnect are built again here with icons. These new instances
		// are the ones that get listeners and are added to the toolbars.
		about= new JButton(new ImageIcon((CordysManagementConsole.class).getResource("about.gif")));
		about.setToolTipText("About");
		about.setMargin(new Insets(2,5,2,5));
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				aboutActionPerformed(evt);
			}
		});
		
		help= new JButton(new ImageIcon((CordysManagementConsole.class).getResource("help.gif")));
		help.setToolTipText("Help");
		help.setMargin(new Insets(2,5,2,5));
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				helpActionPerformed(evt);
			}
		});
		
		// Both connection icons are loaded relative to AdminRepositoryManager's package, not this
		// class's package.
		connect= new JButton(new ImageIcon((AdminRepositoryManager.class).getResource("CCMU connect.gif")));
		connect.setToolTipText("Connect");
		connect.setEnabled(true);
		connect.setMargin(new Insets(2,5,2,5));
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				connectActionPerformed(evt);
			}
		});
		conToolBar.add(connect);
		
		disConnect= new JButton(new ImageIcon((AdminRepositoryManager.class).getResource("CCMU d-connect.gif")));
		disConnect.setToolTipText("Disconnect");
		// Disconnect starts disabled because no logon exists yet.
		disConnect.setEnabled(false);
		disConnect.setMargin(new Insets(2,5,2,5));
		disConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				disConnectActionPerformed(evt);
			}
		});
		conToolBar.add(disConnect);
		
		helpToolbar.add(about);
		helpToolbar.add(help);
		wcpToolBar.add(conToolBar, BorderLayout.CENTER);
		wcpToolBar.add(helpToolbar, BorderLayout.EAST);
		getContentPane().add(wcpToolBar, BorderLayout.NORTH);
		// pack() lays out the components at their preferred sizes. The setSize calls below then
		// override the frame size.
		pack();
		
		// size and center the frame according to the screen width
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Only these exact screen widths get their own margin; any other width uses the 50-pixel
		// margin. Half the margin is used as the offset on each axis. For example, a 1024x768
		// screen gives a 974x668 frame at (25, 50), and a 1280x1024 screen gives a 1080x824 frame
		// at (100, 100).
		switch(screenSize.width) {
			case 640 :setSize(new Dimension(screenSize.width-50,screenSize.height-50));
				setLocation((screenSize.width-(screenSize.width-50))/2,(screenSize.height-(screenSize.height-50))/2);
			   	break;
			case 800 :setSize(new Dimension(screenSize.width-50,screenSize.height-50));
				setLocation((screenSize.width-(screenSize.width-50))/2,(screenSize.height-(screenSize.height-50))/2);
			   	break;
			case 1024 :setSize(new Dimension(screenSize.width-50,screenSize.height-100));
				setLocation((screenSize.width-(screenSize.width-50))/2,(screenSize.height-(screenSize.height-100))/2);
				break;
			case 1152 :setSize(new Dimension(screenSize.width-200,screenSize.height-200));
				setLocation((screenSize.width-(screenSize.width-200))/2,(screenSize.height-(screenSize.height-200))/2);
			   	break;
			case 1280 :setSize(new Dimension(screenSize.width-200,screenSize.height-200));
				setLocation((screenSize.width-(screenSize.width-200))/2,(screenSize.height-(screenSize.height-200))/2);
			   	break;
			case 1400 :setSize(new Dimension(screenSize.width-250,screenSize.height-250));
				setLocation((screenSize.width-(screenSize.width-250))/2,(screenSize.height-(screenSize.height-250))/2);
			   	break;
			case 1600 :setSize(new Dimension(screenSize.width-250,screenSize.height-250));
				setLocation((screenSize.width-(screenSize.width-250))/2,(screenSize.height-(screenSize.height-250))/2);
			   	break;
			default :setSize(new Dimension(screenSize.width-50,screenSize.height-50));
				setLocation((screenSize.width-(screenSize.width-50))/2,(screenSize.height-(screenSize.height-50))/2);
			   	break;

		}
		
	}

	/**
	 * Detaches the tool in the selected frame and forgets the shared logon, so the next tool click
	 * prompts again. The buttons are flipped first, so they end the same way in every branch. The
	 * else branch handles tools with no case here, or no selection, through disconnect(). That
	 * call disables both buttons, and connect is then re-enabled.
	 */
	private void disConnectActionPerformed(ActionEvent evt) {
		Object o = jDesktopPaneContainerForTools.getSelectedFrame();
		this.connect.setEnabled(true);
		this.disConnect.setEnabled(false);
		// Each branch turns its tool's button black and calls that tool's own disconnect method
		// through the matching field.
		if(o instanceof AdminRepositoryManager) {
			((AdminRepositoryManager)o).closeChildWindows();
			treeViewer.disconnect();
			setForegroundColor(ccmuButton,false);
			ccmu.disableCCMU();
			logonForm =null;
		} else if(o instanceof Domain) {
			setForegroundColor(SyncUsersButton,false);
			dom.disableDomain();
			logonForm =null;
		} else if(o instanceof LicConfig) {
			setForegroundColor(licConfigButton,false);
			lic.disConnectLICConfig();
			logonForm =null;
		} else if(o instanceof BusAdministrator) {
			setForegroundColor(busAdminButton,false);
			admin.disConnectBusAdmin();
			logonForm =null;
		} else if(o instanceof CordysSnapShot) {
			setForegroundColor(snapShotButton,false);
			snapShot.closeSnapshot();
			logonForm =null;
		} else {
			this.disconnect();
			this.connect.setEnabled(true);
		}
	}

	/**
	 * Always shows a new logon form, replacing the shared one. On success it reattaches the open
	 * tool to the new connection. The tool's button is turned black and then blue again around the
	 * reattach. If no branch matches, only the connection buttons change.
	 */
	private void connectActionPerformed(ActionEvent evt) {
		logonForm= new LogonForm(this,true);
		logonForm.show();
		// isConnected is a static flag on LogonForm, read here after show() returns.
		if(LogonForm.isConnected) {
			this.disConnect.setEnabled(true);
			this.connect.setEnabled(false);
			Object o = jDesktopPaneContainerForTools.getSelectedFrame();

			if(o instanceof AdminRepositoryManager) {
					setForegroundColor(ccmuButton,false);
				ccmu.setTree(logonForm);
				ccmu.enableCCMU();
				setForegroundColor(ccmuButton,true);
			} else if(o instanceof LicConfig) {
					setForegroundColor(licConfigButton,false);
				lic.connectLICConfig(logonForm.getConnection(),logonForm);
					setForegroundColor(licConfigButton,true);
			} else if(o instanceof Domain) {
				try {
					setForegroundColor(SyncUsersButton,false);
					// Exceptions from enabling the domain are dropped, and the button still turns
					// blue.
					dom.enableDomain(null,false, logonForm.getConnection(),LDAPNode.getDirectorySearchRoot());
				} catch(Exception exp) {
				}
				setForegroundColor(SyncUsersButton,true);
			} else if(o instanceof BusAdministrator) {
				setForegroundColor(busAdminButton,false);
				admin.connectBusAdmin(this,logonForm.getConnection(),logonForm);
				setForegroundColor(busAdminButton,true);
			} else if(o instanceof CordysSnapShot) {
				setForegroundColor(snapShotButton,false);
				// The snapshot and network configuration tools are rebuilt as new frames rather
				// than reconnected.
				openSnapshot();
				setForegroundColor(snapShotButton,true);
			}else if(o instanceof NetworkConfigurator) {
				setForegroundColor(networkConfButton,false);
				showNetworkConfiguration();
				setForegroundColor(networkConfButton,true);
			}
		} //if condition for successful connection with Logon form
	}

	/**
	 * Opens the event log viewer without a logon, so both connection buttons are disabled while it
	 * is shown.
	 */
	private void EVButtonActionPerformed(ActionEvent evt) {
		try {
			elvf = new EventLogViewerForm(this);
			if(elvf!=null) {
				this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				new EventLogViewer(elvf);
				
				// The selected frame must be read before clearAllFrames disposes it; otherwise its
				// button could not be turned back to black.
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				// Clearing runs before the add; otherwise the new tool frame would be disposed
				// along with the rest.
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(elvf);
				// Sizes the frame to fill the desktop pane. getParent() returns the pane only
				// after the add above.
				elvf.setSize(elvf.getParent().getSize());
				elvf.show();
				setForegroundColor(EVButton,true);
				this.disConnect.setEnabled(false);
				this.connect.setEnabled(false);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}catch(NullPointerException ne){
			ne.printStackTrace();
		}
	}

	/**
	 * Reuses the shared logon form if one exists, in which case isConnected still holds the result
	 * of the earlier logon; otherwise it prompts. The flag is read again after the tree viewer is
	 * built, and the repository frame opens only if the flag is still set.
	 */
	private void ccmuButtonActionPerformed(ActionEvent evt) {
		if(logonForm==null){
			logonForm = new LogonForm(this,true);
			logonForm.show();
		}
		if(LogonForm.isConnected) {
			treeViewer = new LDAPTreeViewer(this,logonForm);
			if(LogonForm.isConnected) {
				this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				ccmu = new AdminRepositoryManager(this,logonForm);
				ccmu.setTree(logonForm);
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(ccmu);
				ccmu.setSize(ccmu.getParent().getSize());
				ccmu.show();
				setForegroundColor(ccmuButton,true);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				this.disConnect.setEnabled(true);
				this.connect.setEnabled(false);
			}
		} else {
			// A failed logon drops the form so the next click prompts again.
			logonForm =null;
		}
	}

	private void SyncUsersButtonActionPerformed(ActionEvent evt) {
		if(logonForm==null){
			logonForm = new LogonForm(this,true);
			logonForm.show();
		}
		if(LogonForm.isConnected) {
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				// The Domain frame receives the connection and the directory search root from
				// LDAPNode. If building or showing it throws, the trace is printed and no frame is
				// added.
				dom = new Domain(this,null,false,logonForm.getConnection(),LDAPNode.getDirectorySearchRoot());
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(dom);
				dom.setSize(dom.getParent().getSize());
				dom.show();
				setForegroundColor(SyncUsersButton,true);
				this.disConnect.setEnabled(true);
				this.connect.setEnabled(false);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception domaine) {
				domaine.printStackTrace();
			}
		} else {
			logonForm =null;
		}
	}

	private void busAdminButtonActionPerformed(ActionEvent evt) {
		if(logonForm==null){
			logonForm = new LogonForm(this,true);
			logonForm.show();
		}
		if(LogonForm.isConnected) {
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				admin= null;
				// Follows the same open sequence as the other tools, with the bus administrator
				// frame built from the shared connection.
				admin = new BusAdministrator(this,logonForm.getConnection(),logonForm);
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(admin);
				admin.setSize(admin.getParent().getSize());
				admin.show();
				setForegroundColor(busAdminButton,true);
				this.disConnect.setEnabled(true);
				this.connect.setEnabled(false);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception buse) {
				buse.printStackTrace();
			}
		} else {
			logonForm =null;
		}
	}
	
	/**
	 * After the frame is released, each element listed by ComputerWatcher.getInstances() is cast
	 * to Thread and interrupted.
	 */
	public void dispose() {
		super.dispose();
		Enumeration er = ComputerWatcher.getInstances();
		while(er.hasMoreElements()) {
			((Thread)er.nextElement()).interrupt(); 
		}
	} 
	
	/**
	 * Uses the same logon pattern as the other tools. Exceptions while building the license frame
	 * are dropped without a message.
	 */
	private void licConfigButtonActionPerformed(ActionEvent evt) {
		if(logonForm==null){
			logonForm = new LogonForm(this,true);
			logonForm.show();
		}
		if(LogonForm.isConnected) {
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				lic = null;
				lic = new LicConfig(this,logonForm.getConnection(),logonForm);
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(lic);
				lic.setSize(lic.getParent().getSize());
				lic.show();
				this.disConnect.setEnabled(true);
				this.connect.setEnabled(false);
				setForegroundColor(licConfigButton,true);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception lice) {
			}
		} else {
			logonForm =null;
		}
	}

	/**
	 * Needs no logon, and both connection buttons are disabled while this frame is open.
	 */
	private void wcpPropertiesButtonActionPerformed(ActionEvent evt) {
	 
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				wcp = new WCPProperties(this);
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(wcp);
				wcp.setSize(wcp.getParent().getSize());
				wcp.show();
				setForegroundColor(wcpPropertiesButton,true);
				this.disConnect.setEnabled(false);
				this.connect.setEnabled(false);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception wcpe) {
			}
		 
	}

	/**
	 * The whole body runs inside a try whose exceptions are dropped. Once the security frame is
	 * open, connect and disconnect are both disabled, unlike for the repository and domain tools.
	 */
	private void securityPropertiesButtonActionPerformed(ActionEvent evt) 
	
	{ try{ 
		if(logonForm==null){
			logonForm = new LogonForm(this,true);
			logonForm.show();
		}
		if(LogonForm.isConnected) {
			sp = new SecurityPropertiesGUI(this,logonForm);
			// The flag is read again after SecurityPropertiesGUI is built, and the frame is shown
			// only if it is still set.
			if(LogonForm.isConnected) {
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				JButton b = setNormalState(jDesktopPaneContainerForTools);
				setForegroundColor(b,false);
				clearAllFrames(jDesktopPaneContainerForTools);
				jDesktopPaneContainerForTools.add(sp);
				sp.setSize(sp.getParent().getSize());
				sp.show();
				 
				setForegroundColor(securityPropertiesButton,true);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				this.disConnect.setEnabled(false);
				this.connect.setEnabled(false);
			}
		} else {
			logonForm =null;
		}	
	 }   catch (Exception wcpe) {
			 }
	 }

	/**
	 * The snapshot opens only after a successful logon. On failure the logon form is dropped, as
	 * in the other tool handlers.
	 */
	private void snapShotButtonActionPerformed(ActionEvent evt) {
		if(logonForm==null){
			logonForm = new LogonForm(this,true);
			logonForm.show();
		}
		if(LogonForm.isConnected) {
			openSnapshot();
		} else {
			logonForm =null;
		}
	}


	/**
	 * Opens the network configuration directly, with no logon check.
	 */
	private void networkConfButtonActionPerformed(ActionEvent evt) {
		showNetworkConfiguration();
	}

	private void syncupButtonActionPerformed(ActionEvent evt) {
		showSyncupAdministration();
	}

	/**
	 * Reads the connection from logonForm, so that field must be non-null. It is called after a
	 * successful logon, from the snapshot button and from connect. It leaves the connection
	 * buttons as they were.
	 */
	private void openSnapshot() {
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			snapShot = new CordysSnapShot(this,logonForm.getConnection());
			JButton b = setNormalState(jDesktopPaneContainerForTools);
			setForegroundColor(b,false);
			clearAllFrames(jDesktopPaneContainerForTools);
			jDesktopPaneContainerForTools.add(snapShot);
			snapShot.setSize(snapShot.getParent().getSize());
			snapShot.show();
			setForegroundColor(snapShotButton,true);
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Public and needs no logon. It is also reached from connect when the network frame is
	 * selected. The connection buttons are left unchanged.
	 */
	public void showNetworkConfiguration() {
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		NetworkConfigurator nc = new NetworkConfigurator(this);
		JButton b = setNormalState(jDesktopPaneContainerForTools);
		setForegroundColor(b,false);
		clearAllFrames(jDesktopPaneContainerForTools);
		jDesktopPaneContainerForTools.add(nc);
		nc.setSize(nc.getParent().getSize());
		nc.show();
		setForegroundColor(networkConfButton,true);
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * SyncUp keeps its own logon form, separate from the one shared by the other tools. In every
	 * branch a modal logon is shown.
	 */
	private void showSyncupAdministration() {
		if (!SyncUp.isEnabled() && syncupLogonForm == null) {
			syncupLogonForm = new LogonForm(this, true);
			syncupLogonForm.show();
		} else if (syncupLogonForm == null) {
			syncupLogonForm = new LogonForm(this, true);
			syncupLogonForm.show();
		} else {
			syncupLogonForm = new LogonForm(this, true);
			syncupLogonForm.show();
		}
		// Reads the same class-wide flag as the shared logon, here set by the SyncUp logon form
		// that just ran.
		if (LogonForm.isConnected) {
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// SyncUp receives the server, port, user and password read from its logon form, rather
			// than a connection object.
			SyncUpAdministrator syncUp = new SyncUpAdministrator(this, syncupLogonForm.getServer(), syncupLogonForm.getPort(), syncupLogonForm.getUser(), syncupLogonForm.getPassword());		
			JButton b = setNormalState(jDesktopPaneContainerForTools);
			setForegroundColor(b, false);
			clearAllFrames(jDesktopPaneContainerForTools);
			jDesktopPaneContainerForTools.add(syncUp);
			syncUp.setSize(syncUp.getParent().getSize());
			syncUp.show();
			this.connect.setEnabled(false);
			this.disConnect.setEnabled(false);
			setForegroundColor(syncupButton, true);
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else {
			syncupLogonForm = null;
		}
	} 

	
	/**
	 * Fills the reused modal dialog with labels placed at absolute bounds, because the content
	 * panel has a null layout.
	 */
	private void aboutActionPerformed(ActionEvent evt) {
		JPanel contentPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton("OK");
		jLabelCordysSite = new JLabel();
		dialog.setSize(400,150);
		dialog.setTitle("Cordys Management Console");
		dialog.getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(null);

		JLabel wcpLabel1 = new JLabel(Version.getString());
		wcpLabel1.setBounds(10,15,300,20);
		JLabel wcpLabel2 = new JLabel("\u00a9 2004 Northwind Labs Ltd. All rights reserved.");
		wcpLabel2.setBounds(10,35,400,20);
		JLabel wcpLabel3 = new JLabel("Website:");
		wcpLabel3.setBounds(10,55,58,20);
		
		jLabelCordysSite.setText("<html><a href='http://www.vendor.example'>www.vendor.example</a></html>");
		jLabelCordysSite.setForeground(Color.blue);
		jLabelCordysSite.setBounds(65,55,150,20);
		addMouseListenerToLabel(jLabelCordysSite);
				
		contentPanel.add(wcpLabel1);
		contentPanel.add(wcpLabel2);
		contentPanel.add(wcpLabel3);
		contentPanel.add(jLabelCordysSite);
		okButton.setSize(10,5);
		okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					okActionPerformed(evt,dialog);	
					
				}
			});
		buttonPanel.add(okButton);
		dialog.getContentPane().add(contentPanel,BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel,BorderLayout.SOUTH);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// The offset is taken as if the dialog were 150 wide. For example, on a 1024x768 screen
		// the 400x150 dialog's top-left corner lands at (437, 309).
		dialog.setLocation((screenSize.width-150)/2,(screenSize.height-150)/2);
		dialog.setResizable(false);
		dialog.requestFocus();
		okButton.requestFocus();
		// Escape hides and disposes the dialog, just as OK does through okActionPerformed.
		dialog.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				if(ke.getKeyCode()==KeyEvent.VK_ESCAPE) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			}
		});
		// Because the dialog is modal, this call blocks until OK or Escape closes it.
		dialog.setVisible(true);
	}
	
	/**
	 * Builds the help page path under the install directory and launches it with a command chosen
	 * by OS name. Windows uses hh.exe, Linux passes a file URL to a browser command, and any other
	 * OS does nothing. If the launch throws, Windows shows the exception message and Linux shows a
	 * fixed message.
	 */
	private void helpActionPerformed(ActionEvent evt) {
		String fs = File.separator;
		String path ="";
		String os = System.getProperty("os.name");
		// For example, on Linux the path is <install>/Web/wcp/documentation/wcp/cmc.htm.
		path = EIBProperties.getInstallDir() + fs + "Web" + fs + "wcp" + fs + "documentation"+ fs + "wcp"+ fs + "cmc.htm";
		
		if(os.toLowerCase().startsWith("windows")) { 
			try {
				Runtime.getRuntime().exec("hh.exe " + path);
			} catch (Exception es) {
				JOptionPane.showMessageDialog(this,es.getMessage(),"Information",JOptionPane.INFORMATION_MESSAGE);	
			}
		} else if(os.toLowerCase().startsWith("linux")) {
			try {
				Runtime.getRuntime().exec("mozilla file://" + path);
			} catch (Exception es) {
					JOptionPane.showMessageDialog(this,"Documentation file missing.","Information",JOptionPane.INFORMATION_MESSAGE);
			}
		}
	} 


	/**
	 * Disposes every internal frame in the pane, selected or not. Before disposing the event log
	 * viewer form, it calls closeEventViewer through the elvf field, which holds the viewer opened
	 * last.
	 */
	private void clearAllFrames(JDesktopPane jdp) {
		JInternalFrame[] FrameArray = jdp.getAllFrames();
		for(int i=0;i<FrameArray.length;i++) {
			if(FrameArray[i] instanceof EventLogViewerForm) {
				elvf.closeEventViewer();
			}
			FrameArray[i].dispose();
		}
	}

	/**
	 * Maps the selected frame in the tools pane to its button, so the caller can turn that button
	 * black. Any frame type not listed, such as the event log viewer or SyncUp, and an empty
	 * selection fall through to EVButton.
	 */
	private JButton setNormalState(JDesktopPane jdp) {
		JInternalFrame comp = jDesktopPaneContainerForTools.getSelectedFrame();
		if(comp instanceof Domain) {
			return SyncUsersButton;
		}
		if(comp instanceof LicConfig) {
			return licConfigButton;
		}
		if(comp instanceof AdminRepositoryManager) {
			return ccmuButton;
		}
		if(comp instanceof BusAdministrator) {
			return busAdminButton;
		}
		if(comp instanceof WCPProperties) {
			return wcpPropertiesButton;
		}
		if(comp instanceof SecurityPropertiesGUI) {
			return securityPropertiesButton;
		}
		if(comp instanceof CordysSnapShot) {
			return snapShotButton;
		}
		if(comp instanceof NetworkConfigurator) {
			return networkConfButton;
		}

		return EVButton;

	} 

	/**
	 * Blue marks the button of the tool that is open, and black is used for every other button.
	 */
	public void setForegroundColor(JButton jb,boolean check) {
		if(check) {
			jb.setForeground(new Color(0,0,255));
		} else {
			jb.setForeground(new Color(0,0,0));
		}
	}

	
	/**
	 * Disables both connection buttons and drops the shared logon form. The disconnect handler
	 * re-enables connect right afterwards.
	 */
	public void disconnect() {
		this.connect.setEnabled(false);
		this.disConnect.setEnabled(false);
		logonForm = null;
	}

	
	/**
	 * Ends the whole JVM with status 0.
	 */
	private void exitForm(WindowEvent evt) {
		System.exit(0);
	}

	// Opens the website in a browser when the label is clicked.
	public void addMouseListenerToLabel(JLabel jl) {
		// Both final variables point to the same label, so the anonymous listener can reach it.
		final JLabel jlm = jl;
		final JLabel jLabelCordysSite = jl;
		jlm.addMouseListener(new MouseAdapter() {
			// A press opens the site with a shell command on Windows or a browser command on
			// Linux. Other systems, and any launch error, do nothing.
			public void mousePressed(MouseEvent at1){
				try {
					String os = System.getProperty("os.name");
					if(os.toLowerCase().startsWith("windows")) {
						Runtime.getRuntime().exec("cmd /c start http://www.vendor.example");
					} else if(os.toLowerCase().startsWith("linux")) {
						Runtime.getRuntime().exec("mozilla http://www.vendor.example");
					}
				} catch (Exception onc) {
				}
			}			
			// Shows a hand cursor while the pointer is over the label, and restores the default
			// cursor when it leaves.
			public void mouseEntered(MouseEvent at1){ 
				jLabelCordysSite.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			
			public void mouseExited(MouseEvent at1) {
				jLabelCordysSite.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
	}
	/**
	 * Disposes the dialog that is passed in; the about handler passes its own dialog field.
	 */
	public void okActionPerformed(ActionEvent evt,JDialog dialog) {
		dialog.dispose();
	}
	
	/**
	 * Returns null after a disconnect, after a failed logon, or before any logon.
	 */
	public LogonForm getLogonForm() {
		return this.logonForm;
	}
	
	/**
	 * Puts the same font into each listed UIManager key. Through the Swing defaults mechanism,
	 * this affects components whose UI is installed after the call, not components already built.
	 */
	public void setFontDefaults() {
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
			UIManager.put("RadioButton.font", getFont());
	}
	
	/**
	 * Overrides Component.getFont to return a new plain 11-point font, named by EIBProperties, on
	 * every call.
	 */
	public Font getFont() {
		return new Font(EIBProperties.getFontName(),Font.PLAIN,11);
	}
	
	/**
	 * The routing property and the system look and feel are set before the frame is built, so its
	 * components are created under that look and feel. Any failure there is ignored, and the frame
	 * opens anyway.
	 */
	public static void main(String args[]) {
		try {
			EIBProperties.getProperties().put("com.valmeren.transport.middleware.routing",com.valmeren.transport.routing.ClassicRouting.class.getName());
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			//ignore
		}
		new CordysManagementConsole().show();
	}
}
