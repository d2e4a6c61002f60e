/*
 * Shows live or saved trace events for one directory organization in a filterable table or text
 * view. The constructor finds the user's organizations in LDAP and fills the combo box with them.
 * Choosing an organization starts a subscriber thread that feeds event(). Choosing the file entry
 * reads saved LogEvent XML through the same event() path. Every event registers its category,
 * component and computer in the three checked filter lists, and it is kept only while all three of
 * its values are ticked. A 10 ms Swing timer repaints the filter lists and the status bar when the
 * repaintFilters and repaintEventServiceStatus flags are raised.
 */
package com.valmeren.tools.elv;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.tools.CustomScrollBar;
import com.valmeren.tools.CustomScrollBarUI;
import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.transport.Middleware;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.dom.NiceDOMWriter;
import com.valmeren.xml.dom.SAXDocument;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.xml.sax.InputSource;

public class EventLogViewerForm extends JInternalFrame {
	/**
	 * strOrg holds the first RDN value of the chosen organization, or the path of the loaded file.
	 * FilterType names the filter list clicked last ("CATEGORY", "COMPONENT" or "COMPUTER"), and
	 * removeELLI uses it to decide which events to drop.
	 */
	String strOrg = "", FilterType = "";
	private JComboBox jcomOrganizations;
	private JFileChooser LogFile;
	private boolean organization;
	boolean isFromFile = false;
	
	public String strOrganizations[];

	private String userName = null;
	/**
	 * Runs parallel to the combo entries: index 0 is the header, then organization DNs, then
	 * "Choose from file...". Combo indices can therefore be used directly on this vector.
	 */
	private Vector tempVector;
	private String selectedOrganization;
	CordysManagementConsole cmc;

	private ELLItemModel elliModel;

	private JTextArea jtaEvents;
	private Timer timerRepaintEvent;

	/**
	 * Keys of the saved filter settings. Each value has the form name#on|name#off, read by
	 * initializeCheckedListBox and written by saveElvProperty.
	 */
	static final String PROPERTY_CATEGORIES = "bus.elv.categories";
	static final String PROPERTY_COMPONENTS = "bus.elv.components";
	static final String PROPERTY_COMPUTERS = "bus.elv.computers";
	/**
	 * A single XML document shared by createLogFIle and loadFromFile. Both load into it before
	 * building or reading nodes.
	 */
	static Document document = new Document();

	private Vector vectorComputers = new Vector(10, 2);
	private Vector vectorComponents = new Vector(10, 4);
	private Vector vectorCategories = new Vector(10, 5);

	/**
	 * Holds every event that passed the filters when it arrived. The table and text views are
	 * rebuilt from this vector, and removeELLI replaces it with a filtered copy.
	 */
	private Vector vectorEvents = new Vector(20, 10);
	/**
	 * Every item form opened by a double click. The filter click handlers refresh each of them.
	 */
	private Vector vectorELIForms = new Vector(10, 5);

	/**
	 * Set when a new filter value is added. The repaint timer clears it and redraws the three
	 * lists on the Swing event thread.
	 */
	private boolean repaintFilters = true;
	
	public boolean repaintEventServiceStatus = true;

	/**
	 * While hold is true, new events are still stored but only counted in pendingEvents. holdItem
	 * is the last item added when the hold started.
	 */
	private boolean hold = false;
	/**
	 * Model row of the last double-clicked event, reused when open item forms are refreshed.
	 */
	private int indexForDblClick = 0;
	private int pendingEvents = 0;

	/**
	 * A null value makes the status bar read UNAVAILABLE.
	 */
	public String eventServiceName = null;

	private String strSelectedOrganization;
	private EventLogListItem holdItem = null;
	private EventLogListItem lastAddedItem = null;
	private EventLogSubcriberThread eventLogSubcriberThread = null;
	private EventLogItemForm elif = null;
	private JScrollPane jspComponents;
	private JButton jbtnClear;
	private JScrollPane jspComputers;
	private JList jlstCategories;
	private JList jlstComponents;
	private JList jlstComputers;
	private JCheckBox jcbViewDetails;
	private JPanel jpnRight;
	private JButton jbtnHold;
	private JButton jbtnSave;
	private JPanel jpnLeft;
	public JTable jtblEvents;
	private JScrollPane jspTable;
	private JTextField jtfStatusBar;
	private JScrollPane jspCategories;
	private JSplitPane jsplCentre;
	private JPanel jTopPanel;
	private JToolBar jToolBar1;
	private JPanel jComboPanel;

	/** Creates new form EventLogViewerForm */
	public EventLogViewerForm(CordysManagementConsole cmc) {
		// The order matters: listOrganizations must fill strOrganizations before the combo box is
		// built, and initComponents places that combo box, so it runs last.
		this.cmc = cmc;
		setFrameIcon(new ImageIcon(
				(cordysManagementConsoleClass == null ? (cordysManagementConsoleClass = loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole"))
						: cordysManagementConsoleClass).getResource("ELV.gif")));
		userName = System.getProperty("user.name");
		// Without an authenticated session, a logon form is shown and the loop spins until it
		// reports a user. That name then replaces the OS user name.
		if (!Middleware.isAuthenticated()) {
			LogonForm logon = new LogonForm(new JFrame(), true);
			logon.show();
			while ((userName = logon.getUser()) == null)
				;
			logon.dispose();
		}
		tempVector = new Vector();
		listOrganizations();
		jcomOrganizations = new JComboBox(strOrganizations);
		initComponents();
		setTitle("Event Viewer");
	}

	/**
	 * Two paths. The file entry loads a log first and stops the live subscriber only if the load
	 * succeeded; otherwise the combo box falls back to the header. Any other value is an
	 * organization DN: all events and filters are reset, the saved filters are reloaded, and a new
	 * subscriber thread plus repaint timer are started.
	 */
	public void showEvents(String selectedOrganization) {
		this.selectedOrganization = selectedOrganization;
		strSelectedOrganization = selectedOrganization;
		if (selectedOrganization.equals("Choose from file...")) {
			isFromFile = true;
			if (loadFromFile()) {

				// Hold and Clear are disabled because a loaded file receives no further events.
				if (eventLogSubcriberThread != null
						&& eventLogSubcriberThread.isAlive()) {
					eventLogSubcriberThread.stopSubscriberThread();
				}
				show();
				jtblEvents.clearSelection();
				jbtnHold.setEnabled(false);
				jbtnClear.setEnabled(false);
			} else {
				jcomOrganizations.setSelectedIndex(0);
			}
		} else {
			isFromFile = false;
			// The text between the first "=" and the first "," is kept. For example
			// "o=sales,cn=root" gives "sales". The DN must contain both characters.
			strOrg = selectedOrganization.substring(selectedOrganization.indexOf("=") + 1, selectedOrganization.indexOf(","));
			try {
				vectorComputers.clear();
				vectorComponents.clear();
				vectorCategories.clear();
				vectorEvents.clear();
				clearAllItems();
				initializeCheckedListBox(vectorComputers, null,
						PROPERTY_COMPUTERS);
				initializeCheckedListBox(vectorComponents, null,
						PROPERTY_COMPONENTS);
				initializeCheckedListBox(vectorCategories, null,
						PROPERTY_CATEGORIES);

				// Any running subscriber is stopped before the new one starts, so that events from
				// two organizations are never mixed.
				if (eventLogSubcriberThread != null
						&& eventLogSubcriberThread.isAlive()) {
					eventLogSubcriberThread.stopSubscriberThread();
				}

				eventLogSubcriberThread = new EventLogSubcriberThread(this);
				eventLogSubcriberThread.start();

				// The timer fires every 10 ms on the Swing thread and applies the repaint flags
				// set while events arrive.
				timerRepaintEvent = new Timer(10, new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						timerRepaintActionPerformed(evt);
					}
				});
				timerRepaintEvent.start();
				jbtnHold.setEnabled(true);
				jbtnClear.setEnabled(true);
				jtblEvents.clearSelection();
				setTitle("Event Viewer");
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Builds the layout: filter lists on the left of a split pane, the events table on the right,
	 * toolbar and combo box on top, status bar at the bottom. setDefaultFont runs first so that
	 * the UIManager fonts apply to every component created after it.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		setDefaultFont();
		jsplCentre = new JSplitPane();
		jpnLeft = new JPanel();
		jspComputers = new JScrollPane();
		jlstComputers = new JList();
		jspComponents = new JScrollPane();
		jlstComponents = new JList();
		jspCategories = new JScrollPane();
		jlstCategories = new JList();
		jpnRight = new JPanel();
		jspTable = new JScrollPane();
		jtaEvents = new JTextArea();
		jcbViewDetails = new JCheckBox();
		jbtnHold = new JButton();
		jbtnSave = new JButton();
		jbtnClear = new JButton();
		jtfStatusBar = new JTextField();
		jTopPanel = new JPanel();
		jToolBar1 = new JToolBar();
		jToolBar1.setLayout(new FlowLayout());
		jToolBar1.setFloatable(false);
		// The first three characters of java.vm.version are read as a number, for example "1.4.2"
		// gives 1.4. Rollover is only turned on above 1.3. A version whose first three characters
		// are not a number is taken as a later runtime, so rollover is turned on too.
		try {
			if (new Float(System.getProperty("java.vm.version").substring(0, 3)).compareTo(new Float("1.3")) > 0) {
				jToolBar1.setRollover(true);
			}
		} catch (NumberFormatException nfe) {
			jToolBar1.setRollover(true);
		}
		jComboPanel = new JPanel();

		jTopPanel.setLayout(new BorderLayout());

		jsplCentre.setBorder(new EtchedBorder());
		jsplCentre.setDividerLocation(200);
		jsplCentre.setDividerSize(6);
		jsplCentre.setOneTouchExpandable(true);
		jpnLeft.setLayout(new BoxLayout(jpnLeft, BoxLayout.Y_AXIS));

		jpnLeft.setBorder(new TitledBorder(new EtchedBorder(), "Filters",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12)));
		CustomScrollBar hsbForComputers = new CustomScrollBar();
		hsbForComputers.setScrollBarUI(new CustomScrollBarUI());
		hsbForComputers.setUnitIncrement(10);
		hsbForComputers.setOrientation(JScrollBar.HORIZONTAL);
		CustomScrollBar vsbForComputers = new CustomScrollBar();
		vsbForComputers.setScrollBarUI(new CustomScrollBarUI());
		vsbForComputers.setUnitIncrement(10);
		vsbForComputers.setOrientation(JScrollBar.VERTICAL);
		jspComputers.setBorder(new TitledBorder(new EtchedBorder(), "Computers",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,  new Font("Dialog", Font.PLAIN, 12)));
		jspComputers.setPreferredSize(new Dimension(200, 43));
		jspComputers.setHorizontalScrollBar(hsbForComputers);
		jspComputers.setVerticalScrollBar(vsbForComputers);
		// Fixed cell heights let locationToIndex map a click to a row without measuring each cell,
		// as the click handlers rely on.
		jlstComputers.setFixedCellHeight(18);
		jlstComputers.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jlstComputersMouseClicked(evt);
			}
		});

		jspComputers.setViewportView(jlstComputers);

		jpnLeft.add(jspComputers);

		CustomScrollBar hsbForComponents = new CustomScrollBar();
		hsbForComponents.setScrollBarUI(new CustomScrollBarUI());
		hsbForComponents.setUnitIncrement(10);
		hsbForComponents.setOrientation(JScrollBar.HORIZONTAL);
		CustomScrollBar vsbForComponents = new CustomScrollBar();
		vsbForComponents.setScrollBarUI(new CustomScrollBarUI());
		vsbForComponents.setUnitIncrement(10);
		vsbForComponents.setOrientation(JScrollBar.VERTICAL);

		jspComponents.setBorder(new TitledBorder(new EtchedBorder(), "Components",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,  new Font("Dialog", Font.PLAIN, 12)));
		jspComponents.setPreferredSize(new Dimension(200, 43));
		jspComponents.setHorizontalScrollBar(hsbForComponents);
		jspComponents.setVerticalScrollBar(vsbForComponents);
		jlstComponents.setFixedCellHeight(18);
		jlstComponents.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jlstComponentsMouseClicked(evt);
			}
		});

		jspComponents.setViewportView(jlstComponents);

		jpnLeft.add(jspComponents);

		CustomScrollBar hsbForCategories = new CustomScrollBar();
		hsbForCategories.setScrollBarUI(new CustomScrollBarUI());
		hsbForCategories.setUnitIncrement(10);
		hsbForCategories.setOrientation(JScrollBar.HORIZONTAL);
		CustomScrollBar vsbForCategories = new CustomScrollBar();
		vsbForCategories.setScrollBarUI(new CustomScrollBarUI());
		vsbForCategories.setUnitIncrement(10);
		vsbForCategories.setOrientation(JScrollBar.VERTICAL);

		jspCategories.setBorder(new TitledBorder(new EtchedBorder(), "Categories",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,  new Font("Dialog", Font.PLAIN, 12)));
		jspCategories.setPreferredSize(new Dimension(200, 43));
		jspCategories.setHorizontalScrollBar(hsbForCategories);
		jspCategories.setVerticalScrollBar(vsbForCategories);
		jlstCategories.setFixedCellHeight(18);
		jlstCategories.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jlstCategoriesMouseClicked(evt);
			}
		});

		jspCategories.setViewportView(jlstCategories);
		// The column titles must match the strings passed to getColumn below, which looks columns
		// up by header value.
		elliModel = new ELLItemModel(new String[] { "Trace Level",
				"Category", "Time", "Thread", "Computer", "Component",
				"Message" });

		jtblEvents = new JTable();
		jtblEvents.setModel(elliModel);
		// Columns cannot be reordered, so view and model column indices stay equal, as TableCell
		// assumes when it reads the model with a view column.
		jtblEvents.getTableHeader().setReorderingAllowed(false);
		elliModel.addMouseListenerToHeaderInTable(jtblEvents);
		jtblEvents.addMouseListener(new ListEventsMouseListener(this));
		TableColumn traceColumn = jtblEvents.getColumn("Trace Level");
		traceColumn.setMinWidth(0);
		traceColumn.setMaxWidth(150);
		traceColumn.setPreferredWidth(70);
		// Only the trace level column gets the icon renderer. The other columns use the table
		// defaults.
		traceColumn.setCellRenderer(new TableCell(jtblEvents));
		jpnLeft.add(jspCategories);

		jsplCentre.setLeftComponent(jpnLeft);

		jpnRight.setLayout(new BorderLayout());


 		CustomScrollBar hsbForEvents = new CustomScrollBar();
		hsbForEvents.setScrollBarUI(new CustomScrollBarUI());
		hsbForEvents.setUnitIncrement(10);
		hsbForEvents.setOrientation(JScrollBar.HORIZONTAL);
		CustomScrollBar vsbForEvents = new CustomScrollBar();
		vsbForEvents.setScrollBarUI(new CustomScrollBarUI());
		vsbForEvents.setUnitIncrement(10);
		vsbForEvents.setOrientation(JScrollBar.VERTICAL);

		jspTable.setBorder(new TitledBorder(new EtchedBorder(), "  Events  ",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,  new Font("Dialog", Font.PLAIN, 12)));
		jspTable.setHorizontalScrollBar(hsbForEvents);
		jspTable.setVerticalScrollBar(vsbForEvents);
		jtblEvents.setShowHorizontalLines(false);
		jtblEvents.setShowVerticalLines(false);
		jtblEvents.getTableHeader().setFont(new Font("Dialog", Font.PLAIN, 11));
		jtblEvents.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jtaEvents.setFont(new Font("Dialog", java.awt.Font.PLAIN, 11));
		jtblEvents
				.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_NEXT_COLUMN);
		jspTable.setViewportView(jtblEvents);

		jpnRight.add(jspTable, BorderLayout.CENTER);

		// The table view starts selected. Unticking it swaps the viewport to the plain text area.
		jcbViewDetails.setSelected(true);
		jcbViewDetails.setText("View Details");
		jcbViewDetails.setToolTipText("Details in List");
		

		jcbViewDetails.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jcbViewDetailsActionPerformed(evt);
			}
		});

		jcomOrganizations.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jcomOrganizationsActionPerformed(evt);
			}
		});
		jComboPanel.add(jcomOrganizations);
		jTopPanel.add(jComboPanel, BorderLayout.WEST);
		
		jbtnHold.setText("Hold");
		jbtnHold.setToolTipText("Hold Events");
		jbtnHold.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbtnHoldActionPerformed(evt);
			}
		});
		jToolBar1.add(jbtnHold);
		
		jbtnClear.setText("Clear");
		jbtnClear.setToolTipText("Clear Events");
		jbtnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbtnClearActionPerformed(evt);
			}
		});
		jToolBar1.add(jbtnClear);
		
		jbtnSave.setText("Save");
		jbtnSave.setToolTipText("Save Events");
		jbtnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbtnSaveActionPerformed(evt);
			}
		});
		jToolBar1.add(jbtnSave);

		jsplCentre.setRightComponent(jpnRight);

		getContentPane().add(jsplCentre, java.awt.BorderLayout.CENTER);

		jtfStatusBar.setBackground(jbtnClear.getBackground());
		jtfStatusBar.setEditable(false);
		jtfStatusBar.setBorder(new EtchedBorder());
		getContentPane().add(jtfStatusBar, java.awt.BorderLayout.SOUTH);

		jTopPanel.add(jcbViewDetails, java.awt.BorderLayout.EAST);
		jTopPanel.add(jToolBar1, BorderLayout.CENTER);

		getContentPane().add(jTopPanel, java.awt.BorderLayout.NORTH);

		// Closing the frame resets the console button colour and stops the subscriber thread. The
		// other frame events are ignored.
		addInternalFrameListener(new InternalFrameListener() {
			public void internalFrameClosed(InternalFrameEvent ie) {
				cmc.setForegroundColor(cmc.EVButton, false);
				closeEventViewer();
			}

			public void internalFrameActivated(InternalFrameEvent ie) {
			}

			public void internalFrameOpened(InternalFrameEvent ie) {
			}

			public void internalFrameClosing(InternalFrameEvent ie) {

			}

			public void internalFrameDeactivated(InternalFrameEvent ie) {

			}

			public void internalFrameDeiconified(InternalFrameEvent ie) {

			}

			public void internalFrameIconified(InternalFrameEvent ie) {

			}
		});

		setClosable(true);
		pack();
		try {
			// setMaximum can throw PropertyVetoException. A veto just leaves the packed size.
			setMaximum(true);
		} catch (Exception e) {
		}

	}//GEN-END:initComponents

	/**
	 * Index 0 is the header entry. Selecting it stops the live feed and clears the status without
	 * clearing the events already shown. Any other index is mapped through tempVector to its DN or
	 * to the file entry.
	 */
	private void jcomOrganizationsActionPerformed(ActionEvent evt) {
		jcomOrganizations = (JComboBox) evt.getSource();
		if (jcomOrganizations.getSelectedIndex() != 0) {
			String organization = (String) tempVector.elementAt(jcomOrganizations.getSelectedIndex());
			selectedOrganization = organization;
			showEvents(organization);
		} else {
			isFromFile = false;
			if (eventLogSubcriberThread != null
					&& eventLogSubcriberThread.isAlive()) {
				eventLogSubcriberThread.stopSubscriberThread();
			}
			jbtnHold.setEnabled(true);
			jbtnClear.setEnabled(true);
			jtfStatusBar.setText("");
		}
	}
	/**
	 * Both branches rebuild the view from vectorEvents and then put either the table or the text
	 * area into the scroll pane's viewport.
	 */
	private void jcbViewDetailsActionPerformed(ActionEvent evt) {
		if (jcbViewDetails.isSelected()) {
			updateView(true);
			jspTable.getViewport().add(jtblEvents);
		} else {
			jtaEvents.setText("");
			updateView(true);
			jspTable.getViewport().add(jtaEvents);
			jspTable.revalidate();
			jtaEvents.repaint();
		}

	}
	/**
	 * The button toggles between holding and releasing. setHold also changes its label.
	 */
	private void jbtnHoldActionPerformed(ActionEvent evt) {
		setHold(!hold);
	}
	/**
	 * Toggles the clicked category filter and repaints only its cell. It then runs one pass with
	 * the new state: if the filter was unticked, that pass removes the events now out of view
	 * through removeELLI. A full rebuild of the current view follows. Clicking an empty list gives
	 * index -1, and the ArrayIndexOutOfBoundsException it causes is swallowed.
	 */
	private void jlstCategoriesMouseClicked(MouseEvent evt) {
		try {
			FilterType = "CATEGORY";
			Point point = evt.getPoint();
			int index = jlstCategories.locationToIndex(point);
			EventLogFilter elFilter = (EventLogFilter) jlstCategories.getModel().getElementAt(index);

			elFilter.setSelected(!elFilter.isSelected());
			Rectangle rect = jlstCategories.getCellBounds(index, index);
			jlstCategories.repaint(rect);

			jtaEvents.setText("");
			if (elFilter.isSelected())
				updateView(elFilter.isSelected());
			else
				updateView(elFilter.isSelected());
			// check viewDetatils is selected on not and repaint
			// accordingly
			if (jcbViewDetails.isSelected()) {
				updateView(true);
				jspTable.getViewport().add(jtblEvents);
			} else {
				jtaEvents.setText("");
				updateView(true);
				jspTable.getViewport().add(jtaEvents);
				jspTable.revalidate();
				jtaEvents.repaint();
			}

			// Each open item form is revalidated against the row last double-clicked.
			int noOfELIForms = vectorELIForms.size();
			if (noOfELIForms > 0) {
				for (int i = 0; i < noOfELIForms; i++) {
					((EventLogItemForm) vectorELIForms.elementAt(i)).validateView(indexForDblClick, (EventLogListItem) elliModel.getElementAt(indexForDblClick));
				}
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
		} catch (ClassCastException cce) {
		}
	}
	/**
	 * Works like the category handler, but FilterType COMPONENT makes removeELLI drop the events
	 * whose component matches.
	 */
	private void jlstComponentsMouseClicked(MouseEvent evt) {
		try {
			FilterType = "COMPONENT";
			Point point = evt.getPoint();
			int index = jlstComponents.locationToIndex(point);
			EventLogFilter elFilter = (EventLogFilter) jlstComponents.getModel().getElementAt(index);

			elFilter.setSelected(!elFilter.isSelected());
			Rectangle rect = jlstComponents.getCellBounds(index, index);
			jlstComponents.repaint(rect);

			jtaEvents.setText("");
			if (elFilter.isSelected())
				updateView(elFilter.isSelected());
			else
				updateView(elFilter.isSelected());

			// check viewDetatils is selected on not and repaint
			// accordingly
			if (jcbViewDetails.isSelected()) {
				updateView(true);
				jspTable.getViewport().add(jtblEvents);
			} else {

				jtaEvents.setText("");
				updateView(true);
				jspTable.getViewport().add(jtaEvents);
				jspTable.revalidate();
				jtaEvents.repaint();
			}
			int noOfELIForms = vectorELIForms.size();
			if (noOfELIForms > 0) {
				for (int i = 0; i < noOfELIForms; i++) {
					((EventLogItemForm) vectorELIForms.elementAt(i)).validateView(indexForDblClick, (EventLogListItem) elliModel.getElementAt(indexForDblClick));
				}
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
		} catch (ClassCastException cce) {
		}
	}
	/**
	 * Works like the category handler, but for the computer list. Unticked computers remove their
	 * events through removeELLI.
	 */
	private void jlstComputersMouseClicked(MouseEvent evt) {
		try {
			FilterType = "COMPUTER";
			Point point = evt.getPoint();
			int index = jlstComputers.locationToIndex(point);
			EventLogFilter elFilter = (EventLogFilter) jlstComputers.getModel().getElementAt(index);

			elFilter.setSelected(!elFilter.isSelected());
			Rectangle rect = jlstComputers.getCellBounds(index, index);
			jlstComputers.repaint(rect);

			jtaEvents.setText("");
			if (elFilter.isSelected())
				updateView(elFilter.isSelected());
			else
				updateView(elFilter.isSelected());

			// check viewDetatils is selected on not and repaint
			// accordingly
			if (jcbViewDetails.isSelected()) {
				updateView(true);
				jspTable.getViewport().add(jtblEvents);
			} else {
				jtaEvents.setText("");
				updateView(true);
				jspTable.getViewport().add(jtaEvents);
				jspTable.revalidate();
				jtaEvents.repaint();
			}
			int noOfELIForms = vectorELIForms.size();
			if (noOfELIForms > 0) {
				for (int i = 0; i < noOfELIForms; i++) {
					((EventLogItemForm) vectorELIForms.elementAt(i)).validateView(indexForDblClick, (EventLogListItem) elliModel.getElementAt(indexForDblClick));
				}
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
		} catch (ClassCastException cce) {
		}
	}
	private void jbtnClearActionPerformed(ActionEvent evt) {
		clearAllItems();
	}

	/**
	 * Releases the hold as well. Because pendingEvents is zeroed first, releasing it does not
	 * trigger a rebuild.
	 */
	private void clearAllItems() {
		jtblEvents.clearSelection();
		jtaEvents.setText("");
		elliModel.removeAllItems();
		vectorEvents.removeAllElements();
		holdItem = null;
		lastAddedItem = null;
		pendingEvents = 0;
		setHold(false);
	}

	/** Exit the Application */
	private void exitForm(WindowEvent evt) {
		saveElvProperty(vectorCategories, PROPERTY_CATEGORIES);
		saveElvProperty(vectorComponents, PROPERTY_COMPONENTS);
		saveElvProperty(vectorComputers, PROPERTY_COMPUTERS);
		try {
			eventLogSubcriberThread.stopSubscriberThread();
			eventLogSubcriberThread = null;
		} catch (Exception ee) {
		}
		dispose();
	}

	private void showStatusUp() {
		jtfStatusBar.setText(new StringBuffer().append("EventService: ")
				.append(eventServiceName).toString());
	}
	/**
	 * statusDown
	 */
	public void showStatusDown() {
		jtfStatusBar.setText("EventService: UNAVAILABLE");
	}
	/**
	 * @param v
	 *            a vector used to create checkedlistbox.
	 */
	public boolean initializeCheckedListBox(Vector v, String filterName,
			String property) {
		// With filterName null, loads the saved filters of property and returns false. Each
		// |-separated token needs both parts. For example "A#on|B#off" gives A enabled and B
		// disabled, and a token "C" without "#" is skipped. Otherwise, filterName is looked up
		// through EventLogFilter equality: an unknown value is appended as enabled and the list
		// repaint is flagged, a known value keeps its stored state. The method returns whether
		// that filter is enabled.
		if (filterName == null) { // initialize
			if (property != null) {
				String filters = EIBProperties.getProperty(property);
				if (filters != null) {
					StringTokenizer st = new StringTokenizer(filters, "|");
					while (st.hasMoreTokens()) {
						String filter = st.nextToken();
						StringTokenizer st2 = new StringTokenizer(filter, "#");
						filterName = "dummydesc";
						if (st2.hasMoreTokens()) {
							filterName = st2.nextToken();
							if (st2.hasMoreTokens()) {
								String enabled = st2.nextToken();
								boolean filterEnabled = enabled != null
										&& enabled.equals("on");
								EventLogFilter eventLogFilter = new EventLogFilter(
										filterName, filterEnabled);
								if (v.indexOf(eventLogFilter) == -1
										&& filterName
												.indexOf(selectedOrganization) >= 0) {
									v.addElement(eventLogFilter);
								}
								if (v.indexOf(eventLogFilter) == -1)
									v.addElement(eventLogFilter);
							}
						}
					}
				}
			}
			// The initialize path always returns false, so its result is not a filter decision.
			repaintAllCheckedListBoxes();
			return false;
		}

		EventLogFilter eventLogFilter = new EventLogFilter(filterName, true);
		int i = v.indexOf(eventLogFilter);
		if (i == -1) {
			v.addElement(eventLogFilter); // new filter added
			repaintFilters = true;
		} else {
			eventLogFilter = (EventLogFilter) v.elementAt(i);
		}
		repaintAllCheckedListBoxes();
		return eventLogFilter.filterEnabled;
	}

	/**
	 * Removes every selected filter from v and marks it disabled, then repaints the list and
	 * reselects near the first removed position.
	 */
	public void deleteFromCheckedListBox(JList clb, Vector v) {
		int[] selected = clb.getSelectedIndices();
		int firstSelected = 0;
		if (selected.length > 0) {
			firstSelected = selected[0];
		}
		for (int i = 0; i < selected.length; i++) {
			EventLogFilter elf = (EventLogFilter) clb.getModel().getElementAt(
					selected[i]);
			elf.filterEnabled = false;
			int vi = v.indexOf(elf);
			if (vi != -1)
				v.removeElementAt(vi);
		}
		repaintCheckedListBox(clb, v);
		if (firstSelected >= clb.getComponentCount())
			firstSelected = clb.getComponentCount() - 1;
		if (clb.getComponentCount() > firstSelected)
			clb.setSelectedIndex(firstSelected);
	}

	private void repaintAllCheckedListBoxes() {
		repaintCheckedListBox(jlstCategories, vectorCategories);
		repaintCheckedListBox(jlstComponents, vectorComponents);
		repaintCheckedListBox(jlstComputers, vectorComputers);
	}
	/**
	 * Copies the vector into an array for setListData. The list then shows a snapshot, so later
	 * changes to v need another repaint.
	 */
	public void repaintCheckedListBox(JList clb, Vector v) {
		EventLogFilter[] elf = new EventLogFilter[v.size()];
		for (int i = 0; i < v.size(); i++) {
			elf[i] = (EventLogFilter) v.get(i);
		}
		clb.setListData(elf);
		clb.setCellRenderer(new CheckListCellRenderer());
	}

	/**
	 * Entry point for each event, both from the subscriber and from loadFromFile. The epoch
	 * millisecond date is formatted to the second. An item that passes all filters is stored and
	 * shown, or only counted while held. A trace level that is not an integer throws inside the
	 * try, and that event is silently dropped.
	 */
	public void event(String strtracelevel, String category, String message,
			String computer, String pid, String connectors, String thread,
			long date) {

		try {
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String dateStr = df.format(new Date(date));

			EventLogListItem li = new EventLogListItem(new Integer(strtracelevel), category, message, computer, connectors, thread, dateStr);

			// The assignment stores the filter result on the item itself. Later rebuilds compare
			// it with a fresh check to find items that just left the view.
			if (li.inView = checkAllFilters(li)) {
				vectorEvents.addElement(li);
				lastAddedItem = li;
				updateView(li);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the name of the first XML element in the message, or null.
	 */
	public static String findFirstXmlTag(String message) {
		// An XML declaration is skipped by looking for the next "<". The tag is then cut at the
		// first whitespace. For example "sent <?xml ...?><order id=1>..." gives "order". Returns
		// null when there is no "<" or no closing ">".
		int startIndex = message.indexOf("<");
		if (startIndex != -1) {
			// could be <?xml version="1.0" encoding="ISO-8859-1"? >
			if (message.substring(startIndex + 1, startIndex + 2).equals("?")) {
				startIndex = message.indexOf("<", startIndex + 2);
			}
			int endIndex = message.indexOf(">", startIndex);
			if (endIndex != -1) {
				String tag = message.substring(startIndex + 1, endIndex);
				int length = tag.length();
				for (int i = 0; i < length; i++) {
					if (Character.isWhitespace(tag.charAt(i))) {
						tag = tag.substring(0, i);
						break;
					}
				}
				return tag;
			}
		}
		return null;
	}
	/**
	 * Pretty-prints the XML part of the message, leaving the rest as is.
	 */
	public static String formatXmlMessage(String message) {
		// The XML part runs from the first "<tag" to the last "</tag>". For example "ok
		// <mail><to>x</to></mail> done" keeps "ok " and " done" around an indented version of the
		// mail element. Any parse or encoding failure leaves the message unchanged.
		String tag = findFirstXmlTag(message); // e.g. sendmail
		int indexXmlTag;
		if (tag != null && (indexXmlTag = message.indexOf("<" + tag)) != -1) {
			String endTag = "</" + tag + ">"; // e.g. </sendmail>
			int indexEndXmlTag = message.lastIndexOf(endTag);
			if (indexEndXmlTag != -1) {
				try {
					byte bytes[] = message.substring(indexXmlTag,
							indexEndXmlTag + endTag.length()).getBytes();
					SAXDocument saxDoc = new SAXDocument();
					saxDoc.load(new InputSource(new ByteArrayInputStream(bytes)));
					// The pretty-printed bytes are decoded as UTF-8 before being spliced back
					// between the untouched prefix and suffix.
					byte[] niceBytes = (new NiceDOMWriter(saxDoc.getDocumentElement(), 0, 8)).getBytes();

					String niceString = new String(niceBytes, "UTF-8")
							.toString();
					message = message.substring(0, indexXmlTag) + niceString + message.substring(indexEndXmlTag + endTag.length());
				} catch (Exception e) {

				}
			}
		}
		return message;
	}

	/**
	 * Writes only the filters that are disabled and whose names contain neither separator, each as
	 * name#off joined by "|". For example disabled A and B plus enabled C give "A#off|B#off". If
	 * none qualify, null is saved. Save failures are ignored.
	 */
	public void saveElvProperty(Vector v, String property) {
		if (property == null || v == null)
			return;
		StringBuffer value = new StringBuffer();
		Enumeration e = v.elements();
		boolean first = true;

		while (e.hasMoreElements()) {
			EventLogFilter elf = (EventLogFilter) e.nextElement();
			String item = elf.filterName;
			if (!elf.filterEnabled && item.indexOf("#") == -1
					&& item.indexOf("|") == -1) {
				if (first)
					first = false;
				else
					value.append("|");
				value.append(item + "#" + (elf.filterEnabled ? "on" : "off"));
			}
		}
		try {
			if (!first) {
				EIBProperties.saveProperty(property, value.toString());
			} else {
				EIBProperties.saveProperty(property, null);
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * Runs on the Swing thread. Each flag is cleared before its repaint, so a flag raised again
	 * during the repaint is caught on the next tick.
	 */
	private void timerRepaintActionPerformed(ActionEvent ae) {
		if (repaintFilters) {
			repaintFilters = false;
			repaintAllCheckedListBoxes();
		}
		if (repaintEventServiceStatus) {
			repaintEventServiceStatus = false;
			if (eventServiceName != null) {
				showStatusUp();
			} else {
				showStatusDown();
			}
		}
	}

	/**
	 * Checks category, then component, then computer, skipping null or empty values. Each check
	 * also registers an unseen value as an enabled filter. Evaluation stops at the first disabled
	 * value, so the later values of that event are not registered on that call.
	 */
	public boolean checkAllFilters(EventLogListItem li) {
		boolean go = true;
		if (go && li.category != null && li.category.length() > 0)
			go = initializeCheckedListBox(vectorCategories, li.category, PROPERTY_CATEGORIES);
		if (go && li.component != null && li.component.length() > 0)
			go = initializeCheckedListBox(vectorComponents, li.component, PROPERTY_COMPONENTS);
		if (go && li.computer != null && li.computer.length() > 0)
			go = initializeCheckedListBox(vectorComputers, li.computer, PROPERTY_COMPUTERS);
		return go;
	}

	/**
	 * Only a real change of state acts. Starting a hold resets the counter and notes the last
	 * item. Releasing it rebuilds the view if any events arrived in the meantime.
	 */
	public void setHold(boolean pblnHold) {
		if (hold != pblnHold) {
			hold = pblnHold;
			if (pblnHold) {
				pendingEvents = 0;
				holdItem = lastAddedItem;
				jbtnHold.setText("Continue");
			} else {
				updatePendingEvents();
				jbtnHold.setText("Hold");
			}
		}
	}

	/**
	 * A full rebuild suffices because held events were already added to vectorEvents by event().
	 */
	void updatePendingEvents() {
		if (pendingEvents != 0) {
			updateView(true);
			pendingEvents = 0;
		}
	}

	/**
	 * For example, three events arriving during a hold set the button to "Show Pending: 3" without
	 * touching the table.
	 */
	void updateView(EventLogListItem pelListItem) {
		if (pelListItem != null) {
			if (hold) {
				pendingEvents++;
				jbtnHold.setText("Show Pending: " + pendingEvents);
			} else if (jcbViewDetails.isSelected()) {
				updateListViewEvents(pelListItem);
			}else {
				updateEditEvents(pelListItem);
			}
		}
	}

	/**
	 * true rebuilds the active view from scratch, false only removes the items that no longer pass
	 * the filters.
	 */
	void updateView(boolean pblnAddItem) {
		if (jcbViewDetails.isSelected())
			updateListViewEvents(pblnAddItem);
		else 
			updateEditEvents(pblnAddItem);
	}

	/**
	 * Re-runs the filters on every stored event. Items that just dropped out go through
	 * removeELLI, and every other item is appended again as text. The parameter is not read.
	 */
	public void updateEditEvents(boolean addItems) {
		Cursor oldCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		Enumeration e = vectorEvents.elements();
		while (e.hasMoreElements()) {
			EventLogListItem li = (EventLogListItem) e.nextElement();
			boolean wasInView = li.inView;
			li.inView = checkAllFilters(li);
			if (!li.inView && wasInView) {
				removeELLI(li);
			} else 
				updateEditEvents(li);
		}
		setCursor(oldCursor);
	}

	/**
	 * Builds one text entry: date, category, ":", a tab, the thread in parentheses and the
	 * pretty-printed message. The category is padded with seven spaces and cut to 8 characters if
	 * it contains "I", else to 7, then trimmed. For example "INFORMATION" gives "INFORMAT" and
	 * "DEBUG" gives "DEBUG".
	 */
	void updateEditEvents(EventLogListItem li) {
		if (li.inView) {
			String message = formatXmlMessage(li.message);
			String dateStr = li.date + " ";
			String threadStr = ((li.thread != null) ? "(" + li.thread + "): "
					: "");
			int substrsize = (li.category.indexOf("I") == -1) ? 7 : 8;
			String catStr = (li.category + "       ").substring(0, substrsize).trim();
			String newmess = dateStr + " " + catStr + ":\t" + threadStr + message +"\r\n";
			
			jtaEvents.append("\n\n" +newmess);
			
		}
	}

	void updateListViewEvents(EventLogListItem pelListItem) {

		if (pelListItem.inView)
			elliModel.addItem(pelListItem);
	}

	/**
	 * Hides the table while it works so that rows are not repainted one by one. With addItems
	 * true, the model is cleared and refilled with every item that passes the filters. With false,
	 * only items that just left the view are removed: live data goes through removeELLI, which
	 * also prunes vectorEvents, while file data is removed from the model only. The table is shown
	 * again only if the details view is selected.
	 */
	public void updateListViewEvents(boolean addItems) {
     	Cursor oldCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		jspTable.setVisible(false);
		jtblEvents.setVisible(false);
		if (addItems) {
			elliModel.removeAllItems();
		}

		Vector tmpVectorEvents = vectorEvents;
		Enumeration e = tmpVectorEvents.elements();

		EventLogListItem li = null;
		EventLogListItem lastAdded = null;
		while (e.hasMoreElements()) {
			li = (EventLogListItem) e.nextElement();
			boolean wasInView = li.inView;
			li.inView = checkAllFilters(li);
			if (addItems) {
				if (li.inView) {
					elliModel.addItem(li);
					lastAdded = li;
				}
			} else if (!li.inView && wasInView) {
					if(!isFromFile)
						removeELLI(li);
					else
						elliModel.removeItem(li);
			}
		}
		jspTable.setVisible(jcbViewDetails.isSelected());
		jtblEvents.setVisible(jcbViewDetails.isSelected());
		setCursor(oldCursor);
	}
	/**
	 * Rebuilds vectorEvents and elliModel without the events that share the
	 * deselected filter value of srcItem.
	 */

	public void removeELLI(EventLogListItem srcItem) {
		// Keeps only the events whose field, chosen by FilterType, differs from srcItem's. For
		// example, with COMPUTER and srcItem on hostA, every hostA event leaves both the model and
		// vectorEvents. If FilterType is none of the three values, nothing is kept and both are
		// emptied. vectorEvents is then replaced by the new vector.
		Vector v = new Vector();
		elliModel.removeAllItems();
		for (int i = 0; i < vectorEvents.size(); i++) {
			EventLogListItem currentItem = (EventLogListItem) vectorEvents.get(i);
			if ((FilterType == "COMPUTER") && !(currentItem.computer.equals(srcItem.computer))) {
				elliModel.addItem((EventLogListItem) vectorEvents.get(i));
				v.addElement(vectorEvents.get(i));
			}
			if ((FilterType == "COMPONENT") && !(currentItem.component.equals(srcItem.component))) {
				elliModel.addItem((EventLogListItem) vectorEvents.get(i));
				v.addElement(vectorEvents.get(i));			
			}
			if ((FilterType == "CATEGORY") && !(currentItem.category.equals(srcItem.category))) {
				elliModel.addItem((EventLogListItem) vectorEvents.get(i));
				v.addElement(vectorEvents.get(i));
			}
		}
		vectorEvents.clear();
		vectorEvents = v;
	}

	/**
	 * Saves the selected events of jtblEvents, or all of them after
	 * confirmation, into a log file.
	 */

	public void jbtnSaveActionPerformed(ActionEvent evt) {
		// Save returns 1 on success, 0 on error and 2 when the user cancels the chooser, which
		// shows no message.
		try {
			if (jtblEvents.getRowCount() == 0)
				return;

			Vector selectedRows = new Vector();
			int saved = 0;
			int saveOpiton;
			int j = 0;
			// The selected rows are compacted into the front of rows, with j counting them. Only
			// the first j entries are used.
			int rows[] = jtblEvents.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				if (jtblEvents.isRowSelected(rows[i])) {
					rows[j++] = rows[i];
				}
			}

			// Without a selection, the user must confirm before the whole model is saved.
			if (rows.length != 0) {
				for (int i = 0; i < j; i++) {
					selectedRows.add(elliModel.getItemAtRow(rows[i]));
				}
				saved = saveEvents(selectedRows);
			} else {
				saveOpiton = JOptionPane.showConfirmDialog(this, "No events are selected. Do you want to save all events?", "Warning", JOptionPane.YES_NO_OPTION);
				if (saveOpiton != JOptionPane.YES_OPTION)
					return;
				selectedRows = elliModel.getData();
				saved = saveEvents(selectedRows);
			}

			if (saved == 1)
				JOptionPane.showMessageDialog(this, "Saved successfully", "Information", JOptionPane.INFORMATION_MESSAGE);
			if (saved == 0)
				JOptionPane.showMessageDialog(this, "Error while saving", "Error", JOptionPane.ERROR_MESSAGE);

			jtblEvents.clearSelection();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Error while saving", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Repeats the save dialog until a file is written or the dialog is cancelled. Declining to
	 * replace an existing file opens the chooser again. The return codes are read by
	 * jbtnSaveActionPerformed.
	 */
	public int saveEvents(Vector v){
		try{
			while (true) {
				LogFile = new JFileChooser();
				LogFile.setCurrentDirectory(new File("."));
				if (LogFile.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					try {
						File file = LogFile.getSelectedFile();
						if (file.exists() == false) {
							try {
								createLogFIle(v, file);
								return 1;
							} catch (Exception e) {
								return 0;
							}
						} else {
							int option = JOptionPane.showConfirmDialog(null, "File already exists, do you want to replace? ", "Warning", JOptionPane.YES_NO_OPTION);
							// OK_OPTION and YES_OPTION share the same value, so a Yes answer
							// passes this test.
							if (option == JOptionPane.OK_OPTION) {
								try {
									createLogFIle(v, file);
									return 1;
								} catch (Exception e) {
									e.printStackTrace();
									return 0;
								}
							}
						}
					} catch (Exception e) {
						return 0;
					} 
				} else
					return 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** 
	 * Writes the events to the file as LogEvent XML elements.
	 */
	public void createLogFIle(Vector v, File file) throws Exception{
		// Each event becomes a LogEvent element with tracelevel, category, message, host, a
		// connector holding the component, thread and date. The elements are concatenated without
		// a root, which is why loadFromFile wraps the file in a dummy element before parsing.
		try {
			file.createNewFile();
			// Loading a fresh dummy element puts the shared document into a known state before new
			// nodes are created in it.
			int dummy = document.createElement("dummy");
			document.load(Node.writeToString(dummy, true).getBytes());
			int logEventNode = 0, connectorNode = 0;
			StringBuffer sb = new StringBuffer();

			Vector tmpVectorEvents = v;
			Enumeration e = tmpVectorEvents.elements();
			EventLogListItem elli;

			while (e.hasMoreElements()) {
				elli = (EventLogListItem) e.nextElement();
				logEventNode = document.createElement("LogEvent");
				document.createTextElement("tracelevel", elli.tracelevel.toString(), logEventNode);
				document.createTextElement("category", elli.category, logEventNode);
				document.createTextElement("message", elli.message, logEventNode);
				document.createTextElement("host", elli.computer, logEventNode);
				connectorNode = document.createElement("connector", logEventNode);
				document.createTextElement("component", elli.component, connectorNode);
				document.createTextElement("thread", elli.thread, logEventNode);

				Date d;
				// The date string is parsed back to epoch milliseconds with the same pattern
				// event() uses to format it, so sub-second precision is lost. A date that cannot
				// be parsed is written as "0".
				try {
					DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					String strDate = elli.longDate.trim();
					d = df.parse(strDate);
					document.createTextElement("date", String.valueOf(d.getTime()), logEventNode);
				} catch (Exception p) {
					document.createTextElement("date", "0", logEventNode);
				}
				sb.append(Node.writeToString(logEventNode, true));
			}
			String stringToSave = new String(sb);

			FileWriter fw = new FileWriter(file);
			fw.write(stringToSave, 0, stringToSave.length());
			fw.close();
		} catch (IOException e) {
			// An I/O failure tells the user and is rethrown, so saveEvents returns 0.
			JOptionPane.showMessageDialog(this, "Incorrect File Name " + file.getName(), "Error", JOptionPane.ERROR_MESSAGE);
			throw e;
		}catch(Exception e){    
			e.printStackTrace();
			throw e;
		}
	} 
	
	public void closeEventViewer(){
		if (eventLogSubcriberThread != null
				&& eventLogSubcriberThread.isAlive())
			eventLogSubcriberThread.stopSubscriberThread();
	}

	/**
	 * Resets all events and filters, reloads the saved filters, then reads the chosen file whole
	 * into a byte array sized by its length. Returns true only if the file parsed and its first
	 * element is a LogEvent. A cancelled chooser, malformed XML, an oversized file or a non-log
	 * file returns false, which makes showEvents reset the combo box.
	 */
	private boolean loadFromFile() {
		isFromFile = true;
		LogFile = new JFileChooser();
		LogFile.setCurrentDirectory(new File("."));
		if (LogFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				vectorComputers.clear();
				vectorComponents.clear();
				vectorCategories.clear();
				vectorEvents.clear();
				clearAllItems();
				initializeCheckedListBox(vectorComputers, null, PROPERTY_COMPUTERS);
				initializeCheckedListBox(vectorComponents, null, PROPERTY_COMPONENTS);
				initializeCheckedListBox(vectorCategories, null, PROPERTY_CATEGORIES);
				File ChoosenLogFile = LogFile.getSelectedFile();
				strOrg = ChoosenLogFile.toString();
				long len = ChoosenLogFile.length();
				byte[] cont = new byte[(int) len];
				FileInputStream fis = new FileInputStream(ChoosenLogFile);
				int logDocumentNode = 0, logNode[], ConnectorNode[], j;
				String strTraceLevel, strCategory, strMessage, strComputer, strPid,
				strThread, strDate, strComponent;

				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				fis.read(cont);
				fis.close();

				String logDataString = "", dummyString = "";
				try{
					logDataString = new String(cont);
					// A saved log holds several root-level LogEvent elements, so it is wrapped in
					// one element to form a single well-formed document.
					dummyString = "<dummy>"+ logDataString +"</dummy>";
				}catch (OutOfMemoryError e) {
					JOptionPane.showMessageDialog(this, "File is too big.", "File Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
		
				try {
				 logDocumentNode = document.load(dummyString.getBytes("UTF-8"));
				}catch (XMLException xmle) {
					JOptionPane.showMessageDialog(this, "Document is not Well Formed ", "Document Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
		
				if (logDocumentNode == 0) {
					return true;
				}
		
				logNode = Find.match(logDocumentNode, "?<LogEvent>");

				if(logNode.length == 0){
					JOptionPane.showMessageDialog(new JFrame(), "Not a valid file", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

				// Even when LogEvent elements are found, the file is accepted only if the first
				// child of the wrapper is one.
				if ("LogEvent".equals(Node.getLocalName(Node.getFirstChild(logDocumentNode)))) {
					for (int i = 0; i < logNode.length; i++) {
						strTraceLevel = Node.getDataElement(logNode[i], "tracelevel", null);
						strCategory = Node.getDataElement(logNode[i], "category", null);
						strMessage = Node.getDataElement(logNode[i], "message", null);
						strComputer = Node.getDataElement(logNode[i], "host", null);
						strPid = Node.getDataElement(logNode[i], "pid", null);
						strThread = Node.getDataElement(logNode[i], "thread", null);
						strDate = Node.getDataElement(logNode[i], "date", null);

						ConnectorNode = Find.match(logNode[i], "?<connector>");
						strComponent = "";

						// Each connector's data is appended after a space. For example two
						// connectors "a" and "b" give " a b", which is passed to event() as the
						// component.
						if (ConnectorNode.length != 0) {
							for (j = 0; j < ConnectorNode.length; j++) {
								strComponent = strComponent + " "+ Node.getData(ConnectorNode[j]);
							}
						}
						event(strTraceLevel, strCategory, strMessage,
							strComputer, strPid, strComponent, strThread,
							new Long(strDate).longValue());
						jtfStatusBar.setText("Event File:  " + strOrg);
					}
		
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return true;
				} else 
					JOptionPane.showMessageDialog(new JFrame(), "Not a valid file", "Error", JOptionPane.ERROR_MESSAGE);
					return false;
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(new JFrame(), "File not found", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(new JFrame(), e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}finally{ 
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
		return false;
	}

	/**
	 * Lets the next double click create a new item form instead of reusing the old one.
	 */
	public void closeLogItemForm() {
		elif = null;
	}

	public String getSelectedOrganization() {
		return strSelectedOrganization;
	}

	/**
	 * Collects all organization and organizational-unit DNs except the search root. It then finds
	 * the org users linked to an authentication user whose osidentity is the OS login name. An
	 * organization is offered if some such user DN contains its DN after the first character; for
	 * example "cn=user1,o=sales,cn=root" contains "o=sales,cn=root" at index 9. The display array
	 * then gets the header, one label per organization and the file entry, kept parallel to
	 * tempVector.
	 */
	private void listOrganizations() {
		Vector organizations = new Vector();
		Vector orgUsers = new Vector();
		try {
			LDAPDirectory directory = new LDAPDirectory();
			String os_User = System.getProperty("user.name");
			LDAPEntry[] resOrganizations = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "(|(objectclass=organization)(objectclass=organizationalunit))", null, false);
			for (int i = 0; i < resOrganizations.length; i++) {
				String strDN = resOrganizations[i].getDN();
				if (!(directory.getDirectorySearchRoot().equalsIgnoreCase(strDN))) {
					organizations.addElement(strDN);
				}
			}
			LDAPEntry[] resAuthUsers = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "&(objectclass=busauthenticationuser)(osidentity=" + os_User + ")", null, false);
			for (int i = 0; i < resAuthUsers.length; i++) {
				String strDN = resAuthUsers[i].getDN();
				LDAPEntry[] resOrgUsers = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "&(objectclass=busorganizationaluser)(authenticationuser=" + strDN + ")", null, false);
				for (int j = 0; j < resOrgUsers.length; j++) {
					orgUsers.add(resOrgUsers[j].getDN());
				}
			}
	
			tempVector.add(new String("   --Select Organization--   "));
			for (int i = 0; i < orgUsers.size(); i++) {
				String curUserDN = ((String) orgUsers.elementAt(i));
				for (int j = 0; j < organizations.size(); j++) {
					String curOrganizationDN = ((String) organizations.elementAt(j));
					if (curUserDN.indexOf(curOrganizationDN) > 0 && !tempVector.contains(curOrganizationDN))
						tempVector.add(curOrganizationDN);
				}
			}
			if (tempVector.size() <= 0) {
				javax.swing.JOptionPane.showMessageDialog(new JFrame(),
						"Not authenticated Bus-Organizational-User of any Organization", "Access Denied", JOptionPane.ERROR_MESSAGE);
				setVisible(false);
			}

			int tmpOrganizationsCount = tempVector.size();
			// For example, two organizations give a tempVector of size 3 and an array of length 4,
			// whose last slot is the file entry. That entry is also appended to tempVector so the
			// indices stay aligned.
			strOrganizations = new String[tmpOrganizationsCount + 1];
			strOrganizations[0] = "   --Select Organization--   ";
			for (int i = 1; i < tempVector.size(); i++) {			
				String curDN = ((String) tempVector.elementAt(i));
				LDAPEntry ldapEntry = directory.read(curDN);
				String strLongName = LDAPUtil.getStringValue(ldapEntry, "description", "");
				// The label is "description (value)" when a description exists, otherwise just the
				// first RDN value. The comparison tests identity with the empty default.
				if (strLongName != "") {
					strOrganizations[i] = strLongName + " (" + curDN.substring(curDN.indexOf("=") + 1, curDN.indexOf(",")) + ")";

				} else {
					strOrganizations[i] = curDN.substring(curDN.indexOf("=") + 1, curDN.indexOf(","));
				}
			}
			strOrganizations[tmpOrganizationsCount] = "Choose from file...";
			tempVector.add(new String("Choose from file..."));    
		} catch (DirectoryException directoryException) {
			// If the directory cannot be reached, only the header and the file entry are offered,
			// so saved logs can still be viewed.
			strOrganizations = new String[2];
			tempVector.add("   --Select Organization--   ");
			strOrganizations[0] = "   --Select Organization--   ";
			tempVector.add("Choose from file...");
			strOrganizations[1] = "Choose from file...";
			javax.swing.JOptionPane.showMessageDialog(new JFrame(),"Cannot connect to LDAP Server " + EIBProperties.getLDAPServer(),"Error", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
		}
	}
	
	
	/**
	 * Writes into the global UIManager defaults. Components created afterwards anywhere in the
	 * application pick up this font, not only the components of this frame.
	 */
	public void setDefaultFont(){
		UIManager.put("TextField.font",getFont());
		UIManager.put("TextArea.font",getFont());
		UIManager.put("ScrollPane.font",getFont());
		UIManager.put("Panel.font",getFont());
		UIManager.put("Label.font",getFont());
		UIManager.put("List.font",getFont());
		UIManager.put("CheckBox.font",getFont());
		UIManager.put("Tree.font",getFont());
		UIManager.put("OptionPane.font",getFont());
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
	
	/**
	 * Overrides Component.getFont, so the frame itself and setDefaultFont both use a new 12 point
	 * plain font named by EIBProperties on every call.
	 */
	public Font getFont(){
		String fontName=EIBProperties.getFontName() ;
		return new Font(fontName,Font.PLAIN,12);
	}
	
	/**
	 * Converts a missing class into an error. The static Class fields below are filled lazily
	 * through this method and then used to load icon resources.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}
	/**
	 * Renders the trace level column as the number plus an icon. It reads the value from the model
	 * at the same row and column, which matches the view because columns cannot be reordered.
	 */
	class TableCell extends DefaultTableCellRenderer {
		public JTable table;
		public TableCell(JTable table) {
			this.table = table;
		}

		public Component getTableCellRendererComponent(JTable tables, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = new JLabel(((Integer) table.getModel().getValueAt(row, column)).intValue() +"");
			label.setForeground(Color.black);
			label.setOpaque(true);
		
			// The selection colours are applied by hand because a new JLabel is returned instead
			// of the renderer itself.
			if (isSelected) {
				label.setBackground(tables.getSelectionBackground());
				label.setForeground(tables.getSelectionForeground());
			} else {
				label.setBackground(tables.getBackground());
				label.setForeground(tables.getForeground());
			}
			ELLItemModel model = (ELLItemModel) table.getModel();
			Integer level = (Integer) tables.getValueAt(row, column);

			if (level != null) {
				// The level indexes iconArray directly, so it must lie between 0 and 6. For
				// example level 4 selects the fifth file.
				label.setIcon(new ImageIcon((eventLogViewerFormClass == null
						? (eventLogViewerFormClass = loadClass("com.valmeren.tools.elv.EventLogViewerForm")) 
								: eventLogViewerFormClass).getResource(iconArray[level.intValue()])));
			}
			return label;
		}
	}
	
	/**
	 * Icon files in trace level order, looked up as resources next to this class.
	 */
	private String[] iconArray = {
		      "unknown.gif",
		      "debug.gif",
		      "audit.gif",
		      "info.gif",
		      "warning.gif",
		      "error.gif",
		      "critical.gif"};
	
	static Class cordysManagementConsoleClass;
	static Class eventLogViewerFormClass;

	/**
	 * A double click opens the item form for the clicked row. Only one form is created until
	 * closeLogItemForm clears elif; later double clicks move that form to the new row and show it
	 * again.
	 */
	class ListEventsMouseListener extends MouseAdapter {
		EventLogViewerForm elvForm;
		ListEventsMouseListener(EventLogViewerForm form) {
			elvForm = form;
		}

		public void mouseClicked(MouseEvent evt) {

			if (evt.getClickCount() == 2) {
				try {
					ELLItemModel elliModel = (ELLItemModel) jtblEvents.getModel();
					indexForDblClick = jtblEvents.rowAtPoint(evt.getPoint());
					EventLogListItem event = (EventLogListItem) elliModel.getElementAt(indexForDblClick);
					if (elif == null) {
						boolean oldHoldStatus = hold;
						// Each new form is also recorded in vectorELIForms so that the filter
						// handlers can revalidate it.
						elif = new EventLogItemForm(jtblEvents, indexForDblClick, oldHoldStatus, elvForm, event);
						vectorELIForms.add(elif);
					} else {
						elif.validateView(indexForDblClick, event);
						elif.show();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * One check box instance is reused for every cell. It is ticked from the filter's selected
	 * state and labelled with its toString text.
	 */
	class CheckListCellRenderer extends JCheckBox implements ListCellRenderer {

		public CheckListCellRenderer() {

			setBackground(UIManager.getColor("List.textBackground"));
			setForeground(UIManager.getColor("List.textForeground"));
		}

		/**
		 * The list selection and focus arguments are ignored, so a cell shows only the filter
		 * state and not the list selection.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {

			setEnabled(list.isEnabled());
			setSelected(((EventLogFilter) value).isSelected());
			setFont(list.getFont());
			setText(value.toString());

			return this;
		}
	}
}
