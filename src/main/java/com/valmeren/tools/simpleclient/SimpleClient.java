package com.valmeren.tools.simpleclient;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.BusException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.tools.CustomScrollBar;
import com.valmeren.tools.CustomScrollBarUI;
import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.transport.Middleware;
import com.valmeren.util.guid.Guid;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.dom.NiceDOMWriter;
import com.valmeren.xml.dom.SAXDocument;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

public class SimpleClient extends JFrame {
     /**
      * Created by each successful open and closed and set to null on Reset; Compose reads its
      * address for the reply-to header.
      */
     private Middleware middleware;
     /**
      * Built in the constructor and replaced by reconnect; used for the tree, method lookups and
      * user lookups, and handed to Middleware.getInstance.
      */
     private LDAPDirectory directory;
     /**
      * Sender component name written into composed headers. It is set by the Anonymous choice, the
      * Set field or Browse, and cleared again on Reset.
      */
     private String component = null;
     /**
      * Sending worker, created before each open attempt and linked to the middleware through
      * setMiddleware; null after Reset.
      */
     private SendThread sendThread;
     /**
      * DN of the SOAP node that owns the last composed method, taken from the tree as the method
      * leaf's grandparent; Send passes it on as the destination.
      */
     private String receiver;
     /**
      * Filled only by the logon dialog, so it stays null when the middleware was already
      * authenticated; getUser then falls back to the OS user name.
      */
     private String userName;
     /**
      * True only while a double-click is being handled, so that Compose stays silent when a folder
      * node is double-clicked instead of a method leaf.
      */
     private boolean blnDoubleClickedOnTree = false;
     private SimpleClientIconNode root;
     /**
      * Wraps scTableModel so that clicks on the table header can sort the events; public, so other
      * classes can reach it.
      */
     public SimpleClientEventsSorter tableSorter;
     private SimpleClientTableModel scTableModel;
     /**
      * The request pane uses this styled document, which lets Compose colour the body placeholder.
      */
     private StyleContext styleContext = new StyleContext();
     private DefaultStyledDocument defaultStyledDocument = new DefaultStyledDocument(styleContext);
    private JPanel jpnEventsEast;
    private JButton jbtnReset;
    private JButton jbtnClear;
    private JLabel jlblReceiveRate;
    private JLabel jlblSendRate;
    private JPanel jpnBottom;
    private JRadioButton jrbAnonymous;
    private ButtonGroup rbgCPoints;
    private JPanel jpnSMSouth;
    private JPanel jpnForWordWrapTextPane;
    private JRadioButton jrbSet;
    private JTextField jtfReceiveRate;
    private JTextField jtfNoOfMsgs;
    private JTextField jtfSet;
    private JLabel jlblDummy2ForRates;
    private JLabel jlblDummy1ForRates;
    private JScrollPane jspSoapNodes;
    private JButton jbtnBrowse;
    private JButton jbtnOpen;
    private JSplitPane jsplVertical;
    private JButton jbtnSend;
    private JButton jbtnStop;
    private JLabel jlblLogRate;
    private JPanel jpnRight;
    private JLabel jlblNoOfMessages;
    private JPanel jpnLeft;
    public JTable jtblEvents;
    private JPanel jpnTop;
    private JPanel jpnRates;
    private JTextField jtfSessionLogRate;
    private JPanel jpnConnectionPoint;
    private JButton jbtnRefresh;
    private JTree jtreeNodes;
    private JSplitPane jsplHorizontal;
    private JTextPane jtpSOAPDoc;
    private JScrollPane jspSOAPDoc;
    private JPanel jpnSelectMethod;
    private JTextField jtfSendRate;
    public JScrollPane jspEvents;
    private JButton jbtnCompose;

	/**
	 * Logs on if needed, then builds the widgets, binds the styled document and loads the tree;
	 * the order matters because jtpSOAPDoc and jtreeNodes only exist after initComponents.
	 */
	public SimpleClient() {

		if (!Middleware.isAuthenticated()) {
			LogonForm logon = new LogonForm(this, true);
			// The user name is read straight after show returns, so the dialog is expected to have
			// finished by then.
			logon.show();
			userName = logon.getUser();
			logon.dispose();
		}
		initComponents();

		jtpSOAPDoc.setDocument(defaultStyledDocument);
		// Failures while creating the directory or loading the tree are swallowed, so the window
		// still opens, showing only the root node.
		try {
			directory = new LDAPDirectory();
			loadTree();
		}
        catch (BusException busException) {}
        catch (DirectoryException directoryException) {}
		catch (NullPointerException nullPointerException) {}

		setVisible(true);
		// The tree stays disabled until a connection is opened; Open and the Enter key in the Set
		// field enable it again.
		jtreeNodes.setEnabled(false);
		jtreeNodes.grabFocus();
	}

    /**
     * Builds the layout: a vertical split with the connection panel, method tree and request pane
     * on top and the events table below. Each listener forwards to one of the handler methods
     * further down.
     */
    private void initComponents() {
        rbgCPoints = new ButtonGroup();
        jsplVertical = new JSplitPane();
        jpnTop = new JPanel();
        jsplHorizontal = new JSplitPane();
        jpnLeft = new JPanel();
        jpnConnectionPoint = new JPanel();
        jrbAnonymous = new JRadioButton();
        jrbSet = new JRadioButton();
        jbtnOpen = new JButton();
        jbtnBrowse = new JButton();
        jtfSet = new JTextField();
        jpnSelectMethod = new JPanel();
        jspSoapNodes = new JScrollPane();
        root = new SimpleClientIconNode("Soap Nodes");
        jtreeNodes = new JTree(root);
        jpnSMSouth = new JPanel();
        jbtnRefresh = new JButton();
        jbtnCompose = new JButton();
        jpnRight = new JPanel();
        jspSOAPDoc = new JScrollPane();
        jpnForWordWrapTextPane = new JPanel();
        jtpSOAPDoc = new JTextPane();
        jpnRates = new JPanel();
        jlblNoOfMessages = new JLabel();
        jbtnSend = new JButton();
        jbtnStop = new JButton();
        jtfNoOfMsgs = new JTextField();
        jlblLogRate = new JLabel();
        jlblSendRate = new JLabel();
        jlblReceiveRate = new JLabel();
        jtfSessionLogRate = new JTextField();
        jtfSendRate = new JTextField();
        jtfReceiveRate = new JTextField();
        jbtnReset = new JButton();
        jlblDummy1ForRates = new JLabel();
        jlblDummy2ForRates = new JLabel();
        jpnBottom = new JPanel();
        jspEvents = new JScrollPane();
        // The four column names fix the column indexes that are sized further down: 0 Time, 1
        // Thread, 2 Type, 3 Message.
        scTableModel = new SimpleClientTableModel(new String[]{"Time", "Thread", "Type", "Message"});
        tableSorter = new SimpleClientEventsSorter(scTableModel);
        tableSorter.setModel(scTableModel);
        jtblEvents = new JTable(tableSorter);
        jpnEventsEast = new JPanel();
        jbtnClear = new JButton();

        setTitle("Cordys Simple Client");
        // The window icon is loaded as a class resource from the same package as this class.
        setIconImage(Toolkit.getDefaultToolkit().createImage(SimpleClient.class.getResource("simpleclient.gif")));
        setName("");
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        jsplVertical.setBorder(null);
        jsplVertical.setDividerLocation(400);
        jsplVertical.setDividerSize(8);
        jsplVertical.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jsplVertical.setOneTouchExpandable(true);
        jpnTop.setLayout(new BorderLayout());

        jsplHorizontal.setDividerLocation(301);
        jpnLeft.setLayout(new BorderLayout());

        jpnConnectionPoint.setLayout(new GridBagLayout());
        jpnConnectionPoint.setBorder(new TitledBorder(new EtchedBorder(), "  Connection  ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12)));
        jpnConnectionPoint.setMinimumSize(new Dimension(300, 100));
        jrbAnonymous.setText("Use Anonymous");
        rbgCPoints.add(jrbAnonymous);

        jrbAnonymous.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jrbAnonymousActionPerformed(evt);
            }
        });

        // Connection grid: row 0 holds the Anonymous radio across columns 0 and 1, row 1 holds the
        // Set radio in column 0 and the text field in column 1, and the Open and Browse buttons
        // fill column 2 to the end of their rows.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(4, 5, 4, 5);
        jpnConnectionPoint.add(jrbAnonymous, gridBagConstraints1);

        jrbSet.setText("Set");
        rbgCPoints.add(jrbSet);

        jrbSet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jrbSetActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(4, 5, 4, 5);
        jpnConnectionPoint.add(jrbSet, gridBagConstraints1);

        jbtnOpen.setText("Open");

        // Open stays disabled until one of the radio buttons is chosen, so a connection mode is
        // always picked before opening.
        jbtnOpen.setEnabled(false);
        jbtnOpen.setMargin(new Insets(0, 14, 0, 14));
        jbtnOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnOpenActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(4, 5, 3, 5);
        jpnConnectionPoint.add(jbtnOpen, gridBagConstraints1);

        jbtnBrowse.setText("Browse");

        jbtnBrowse.setEnabled(false);
        jbtnBrowse.setMargin(new Insets(0, 14, 0, 14));
        jbtnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnBrowseActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(3, 5, 3, 5);
        jpnConnectionPoint.add(jbtnBrowse, gridBagConstraints1);

        // The field becomes editable only after Set is chosen; pressing Enter in it opens a
        // connection directly.
        jtfSet.setColumns(12);
        jtfSet.setEditable(false);
        jtfSet.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jtfSetKeyPressed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(4, 5, 4, 5);
        jpnConnectionPoint.add(jtfSet, gridBagConstraints1);

        jpnLeft.add(jpnConnectionPoint, BorderLayout.NORTH);

        jpnSelectMethod.setLayout(new BorderLayout());
        jpnSelectMethod.setBorder(new TitledBorder(new EtchedBorder(), "  Select Method  ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12)));
        // Every scroll pane in the window gets the custom scroll bars with a 10 pixel unit step;
        // the same setup repeats for the request pane and the events table.
        CustomScrollBar hsbForTree = new CustomScrollBar();
        hsbForTree.setScrollBarUI(new CustomScrollBarUI());
        hsbForTree.setUnitIncrement(10);
        hsbForTree.setOrientation(Adjustable.HORIZONTAL);
        CustomScrollBar vsbForTree = new CustomScrollBar();
        vsbForTree.setScrollBarUI(new CustomScrollBarUI());
        vsbForTree.setUnitIncrement(10);
        vsbForTree.setOrientation(Adjustable.VERTICAL);
        jspSoapNodes.setHorizontalScrollBar(hsbForTree);
        jspSoapNodes.setVerticalScrollBar(vsbForTree);
        // Registering the tree lets its renderer supply tooltips; the renderer also draws the
        // per-node icons named by setIconName.
        ToolTipManager.sharedInstance().registerComponent(jtreeNodes);
        jtreeNodes.setCellRenderer(new SimpleClientIconNodeRenderer());
        root.setIconName("soapNode");
        TreeSelectionModel selectionModel = jtreeNodes.getSelectionModel();
        selectionModel = jtreeNodes.getSelectionModel();
        // Single selection ensures getLastSelectedPathComponent in Compose refers to exactly the
        // one node the user picked.
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        jtreeNodes.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jtreeNodesMouseClicked(evt);
            }
        });

        jspSoapNodes.setViewportView(jtreeNodes);

        jpnSelectMethod.add(jspSoapNodes, BorderLayout.CENTER);

        jpnSMSouth.setLayout(new GridBagLayout());

        jbtnRefresh.setText("Refresh");

        jbtnRefresh.setEnabled(false);
        jbtnRefresh.setMargin(new Insets(0, 14, 0, 14));
        jbtnRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnRefreshActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(7, 5, 5, 5);
        jpnSMSouth.add(jbtnRefresh, gridBagConstraints1);

        jbtnCompose.setText("Compose");

        jbtnCompose.setEnabled(false);
        jbtnCompose.setMargin(new Insets(0, 14, 0, 14));
        jbtnCompose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnComposeActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets = new Insets(7, 5, 5, 5);
        jpnSMSouth.add(jbtnCompose, gridBagConstraints1);

        jpnSelectMethod.add(jpnSMSouth, BorderLayout.SOUTH);

        jpnLeft.add(jpnSelectMethod, BorderLayout.CENTER);

        jsplHorizontal.setLeftComponent(jpnLeft);

        jpnRight.setLayout(new BorderLayout());
        jpnRight.setBorder(new TitledBorder(new EtchedBorder(), "  SOAP Request  ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12)));
        CustomScrollBar hsbForSoapDoc = new CustomScrollBar();
        hsbForSoapDoc.setScrollBarUI(new CustomScrollBarUI());
        hsbForSoapDoc.setUnitIncrement(10);
        hsbForSoapDoc.setOrientation(Adjustable.HORIZONTAL);
        CustomScrollBar vsbForSoapDoc = new CustomScrollBar();
        vsbForSoapDoc.setScrollBarUI(new CustomScrollBarUI());
        vsbForSoapDoc.setUnitIncrement(10);
        vsbForSoapDoc.setOrientation(Adjustable.VERTICAL);
        jspSOAPDoc.setHorizontalScrollBar(hsbForSoapDoc);
        jspSOAPDoc.setVerticalScrollBar(vsbForSoapDoc);

        // The text pane sits inside a plain BorderLayout panel, which is not Scrollable, so the
        // viewport gives it its preferred width and long lines scroll horizontally instead of
        // wrapping.
        jpnForWordWrapTextPane.setLayout(new BorderLayout());

        jpnForWordWrapTextPane.add(jtpSOAPDoc, BorderLayout.CENTER);

        jspSOAPDoc.setViewportView(jpnForWordWrapTextPane);

        jpnRight.add(jspSOAPDoc, BorderLayout.CENTER);

        // Rates grid: row 0 holds the message count label, the count field, Send and Stop; row 1
        // holds the rate labels; row 2 holds the three rate fields and Reset. The blank labels in
        // column 1 act as spacers.
        jpnRates.setLayout(new GridBagLayout());
        jlblNoOfMessages.setText("No. of Messages");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 3, 5, 5);
        jpnRates.add(jlblNoOfMessages, gridBagConstraints1);
        jbtnSend.setText("Send");

        jbtnSend.setEnabled(false);
        jbtnSend.setMargin(new Insets(0, 14, 0, 14));
        jbtnSend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnSendActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 5, 5, 5);
        jpnRates.add(jbtnSend, gridBagConstraints1);

        jbtnStop.setText("Stop");

        jbtnStop.setEnabled(false);
        jbtnStop.setMargin(new Insets(0, 14, 0, 14));
        jbtnStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnStopActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 5, 5, 5);
        jpnRates.add(jbtnStop, gridBagConstraints1);

        jtfNoOfMsgs.setColumns(8);
        // The message count and all three rates start at 1, which is the smallest value
        // validateFields accepts.
        jtfNoOfMsgs.setText("1");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 3, 5, 5);
        jpnRates.add(jtfNoOfMsgs, gridBagConstraints1);
        jlblLogRate.setText("Log Rate    ");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 2, 0, 2);
        jpnRates.add(jlblLogRate, gridBagConstraints1);
        jlblSendRate.setText("Send Rate   ");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 2, 0, 2);
        jpnRates.add(jlblSendRate, gridBagConstraints1);
        jlblReceiveRate.setText("Receive Rate");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 5, 0, 2);
        jpnRates.add(jlblReceiveRate, gridBagConstraints1);
        jtfSessionLogRate.setColumns(8);
        jtfSessionLogRate.setText("1");
        // Leaving a rate field stores its value at once, so a rate change takes effect without
        // pressing Send.
        jtfSessionLogRate.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jtfSessionLogRateFocusLost(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 2, 5, 2);
        jpnRates.add(jtfSessionLogRate, gridBagConstraints1);
        jtfSendRate.setColumns(8);
        jtfSendRate.setText("1");
        jtfSendRate.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jtfSendRateFocusLost(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 2, 5, 2);
        jpnRates.add(jtfSendRate, gridBagConstraints1);
        jtfReceiveRate.setColumns(8);
        jtfReceiveRate.setText("1");
        jtfReceiveRate.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jtfReceiveRateFocusLost(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 2);
        jpnRates.add(jtfReceiveRate, gridBagConstraints1);
        jbtnReset.setText("Reset");

        jbtnReset.setMargin(new Insets(0, 14, 0, 14));
        jbtnReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnResetActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 4;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 2);
        jpnRates.add(jbtnReset, gridBagConstraints1);
        jlblDummy1ForRates.setText("    ");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 2, 0, 2);
        jpnRates.add(jlblDummy1ForRates, gridBagConstraints1);
        jlblDummy2ForRates.setText("    ");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 2, 5, 2);
        jpnRates.add(jlblDummy2ForRates, gridBagConstraints1);

        jpnRight.add(jpnRates, BorderLayout.SOUTH);

        jsplHorizontal.setRightComponent(jpnRight);

        jpnTop.add(jsplHorizontal, BorderLayout.CENTER);

        jsplVertical.setLeftComponent(jpnTop);

        jpnBottom.setLayout(new BorderLayout());
        jpnBottom.setBorder(new TitledBorder(new EtchedBorder(), "  Events  ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12)));
        CustomScrollBar hsbForTable = new CustomScrollBar();
        hsbForTable.setScrollBarUI(new CustomScrollBarUI());
        hsbForTable.setUnitIncrement(10);
        hsbForTable.setOrientation(Adjustable.HORIZONTAL);
        CustomScrollBar vsbForTable = new CustomScrollBar();
        vsbForTable.setScrollBarUI(new CustomScrollBarUI());
        vsbForTable.setUnitIncrement(10);
        vsbForTable.setOrientation(Adjustable.VERTICAL);
        jspEvents.setHorizontalScrollBar(hsbForTable);
        jspEvents.setVerticalScrollBar(vsbForTable);
        jtblEvents.setModel(scTableModel);
        jtblEvents.setShowHorizontalLines(false);
        jtblEvents.setShowVerticalLines(false);
        jtblEvents.getTableHeader().setFont(new Font("Dialog", Font.PLAIN, 11));
        jtblEvents.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The model installs its own row mouse handling, and the sorter listens to header clicks
        // to reorder rows.
        scTableModel.addMouseListenerToTable(this, jtblEvents);
        tableSorter.addMouseListenerToHeaderInTable(jtblEvents);
        jtblEvents.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // Columns 0 to 2 are capped at 120 pixels with a preferred width of 90, which leaves the
        // remaining width to the Message column.
        jtblEvents.getColumnModel().getColumn(0).setMaxWidth(120);
        jtblEvents.getColumnModel().getColumn(0).setPreferredWidth(90);
        jtblEvents.getColumnModel().getColumn(1).setMaxWidth(120);
        jtblEvents.getColumnModel().getColumn(1).setPreferredWidth(90);
        jtblEvents.getColumnModel().getColumn(2).setMaxWidth(120);
        jtblEvents.getColumnModel().getColumn(2).setPreferredWidth(90);
        jspEvents.setViewportView(jtblEvents);

        jpnBottom.add(jspEvents, BorderLayout.CENTER);

        jpnEventsEast.setLayout(new GridBagLayout());

        jbtnClear.setText("Clear");

        jbtnClear.setMargin(new Insets(0, 14, 0, 14));
        jbtnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbtnClearActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(0, 8, 0, 5);
        jpnEventsEast.add(jbtnClear, gridBagConstraints1);

        jpnBottom.add(jpnEventsEast, BorderLayout.EAST);

        jsplVertical.setRightComponent(jpnBottom);

        getContentPane().add(jsplVertical, java.awt.BorderLayout.CENTER);

        // pack lays out the children first; the frame is then forced to 750x550 and centred, so on
        // a 1024x768 screen its top-left corner lands at (137, 109).
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(new Dimension(750, 550));
        setLocation((screenSize.width - 750) / 2, (screenSize.height - 550) / 2);
    }

    /**
     * Copies a positive receive rate into logRates[0]; text that is not a number, or that is zero
     * or less, leaves the previous value in place. Index 1 holds the send rate and index 2 the
     * session log rate.
     */
    private void jtfReceiveRateFocusLost(FocusEvent evt) {
        try {
            int receiveRate = Integer.parseInt(jtfReceiveRate.getText());
            if(receiveRate > 0) BusEvent.logRates[0] = receiveRate;
        }
        catch(NumberFormatException nfException) {}
    }

    private void jtfSendRateFocusLost(FocusEvent evt) {
        try {
            int sendRate = Integer.parseInt(jtfSendRate.getText());
            if(sendRate > 0) BusEvent.logRates[1] = sendRate;
        }
        catch(NumberFormatException nfException) {}
    }

    private void jtfSessionLogRateFocusLost(FocusEvent evt) {
        try {
            int logRate = Integer.parseInt(jtfSessionLogRate.getText());
            if(logRate > 0) BusEvent.logRates[2] = logRate;
        }
        catch(NumberFormatException nfException) {}

    }

    /**
     * Each resize moves the divider back to 75% of the height, so a divider the user dragged is
     * reset by the next resize.
     */
    private void formComponentResized(ComponentEvent evt) {
        jsplVertical.setDividerLocation(0.75);
    }

    private void jtreeNodesMouseClicked(MouseEvent evt) {
        // Only double-clicks on an enabled tree compose a request, which means a connection must
        // already be open.
        if(evt.getClickCount() == 2 && jtreeNodes.isEnabled() != false) {
            blnDoubleClickedOnTree = true;
            // Compose is called with a null event, which it never reads; the flag is reset right
            // afterwards so that button presses report non-method selections again.
            jbtnComposeActionPerformed(null);
            blnDoubleClickedOnTree = false;
        }
    }

    private void jbtnClearActionPerformed(ActionEvent evt) {
        // Empties the events table; updateUI then makes the table drop its old rows on screen, and
        // a null-pointer failure during that refresh is ignored.
        scTableModel.deleteAllRows();
    try {
        jtblEvents.updateUI();}
    catch(NullPointerException npe) {}
    }

    /**
     * Enter in the Set field opens a connection in the same way as the Open button. Unlike that
     * path, it leaves the Open button's label and the Refresh button unchanged.
     */
    private void jtfSetKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
            component = jtfSet.getText();
            // The SendThread is created first because Middleware.getInstance takes it as an
            // argument; setMiddleware then links the thread back to the middleware before open is
            // called.
            sendThread = new SendThread(this);
            if(component != null && !component.equals("")) {
                try {
                    middleware = Middleware.getInstance(component, sendThread, directory);
                    sendThread.setMiddleware(middleware);
                    middleware.open();
                }
                catch(DirectoryException directoryException) {
                    // On failure a message is shown and the method returns, so the controls keep
                    // their pre-connection state and the user can try another name.
                    JOptionPane.showMessageDialog(this, "Failed to open connection. Try another one.\n" + directoryException);
                    return;
                }
                catch(ExceptionGroup exceptionGroup) {
                    JOptionPane.showMessageDialog(this, "Failed to open connection. Try another one.\n" + exceptionGroup);
                    return;
                }
                // Locks the connection choice and enables the compose, send and tree controls now
                // that the middleware is open.
                jrbAnonymous.setEnabled(false);
                jrbSet.setEnabled(false);
                jtfSet.setCaretPosition(1);
                jtfSet.setEditable(false);
                jbtnBrowse.setEnabled(false);
                jbtnCompose.setEnabled(true);
                jbtnSend.setEnabled(true);
                jbtnStop.setEnabled(true);
                jtreeNodes.setEnabled(true);
                jspSoapNodes.grabFocus();
            }
            else {
                // An empty field opens nothing and only shows this message.
                JOptionPane.showMessageDialog(this, "Select any Service or Choose to to open as Anonymous Client", "Choose a Service", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Validates the count and rate fields, which also stores the rates, then checks that the
     * request parses as XML before handing it to the SendThread.
     */
    private void jbtnSendActionPerformed(ActionEvent evt) {
        if(!validateFields()) return;
    try {
        // The trimmed text is encoded as UTF-8; the same byte array is both parsed and queued, so
        // what is checked is exactly what gets sent.
        byte[] soapRequest = jtpSOAPDoc.getText().trim().getBytes("UTF-8");
        Document doc = new Document();
        // The parsed document is only used to reject malformed XML and is thrown away afterwards.
        doc.load(soapRequest);
        int noOfMsgsToSend = Integer.parseInt(jtfNoOfMsgs.getText());
        // Queues the request for the current receiver, to be sent noOfMsgsToSend times; Send is
        // only enabled after an open has created sendThread.
        sendThread.put(soapRequest, receiver, noOfMsgsToSend);
    }
        catch(XMLException xmlException) {
        JOptionPane.showMessageDialog(this, "Invalid SOAP request.\n" + xmlException.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
        catch(NumberFormatException nfe) {
        JOptionPane.showMessageDialog(this, "Specify a valid number of Messages to Send", "Invalid Number of Messages", JOptionPane.ERROR_MESSAGE);
    }
    catch(Exception parseError) {
              JOptionPane.showMessageDialog(this, parseError.toString(), "Parse Error", JOptionPane.ERROR_MESSAGE);
    }
    }

    /**
     * Stop and Reset both do nothing when no connection has been opened yet.
     */
    private void jbtnStopActionPerformed(ActionEvent evt) {
        if(sendThread != null)
            sendThread.stopSending();
    }

    private void jbtnResetActionPerformed(ActionEvent evt) {
        if(sendThread != null) {
            sendThread.resetCounters();
        }
    }

    /**
     * Builds a request template for the selected tree node. Nothing happens when no node is
     * selected; a method leaf produces an envelope; a folder node only produces an error message,
     * and only when Compose was pressed rather than double-clicked.
     */
    private void jbtnComposeActionPerformed(ActionEvent evt) {

        DefaultMutableTreeNode curNode = (DefaultMutableTreeNode)jtreeNodes.getLastSelectedPathComponent();
        if (curNode == null) {
            return;
        }

        else if(curNode.isLeaf()) {
            try {
                String strMethod = curNode.toString();
                // The leaf's text is looked up in the directory, and the entry must carry the
                // busmethod object class before anything is built.
                LDAPEntry checkEntry = directory.getEntry(strMethod);
                if(LDAPUtil.containsStringValue(checkEntry, "objectclass", "busmethod", false) == false) {
                    JOptionPane.showMessageDialog(this, "Selected Node is not a Bus Method", "Invalid Method", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The tree path runs root, SOAP node, method set, method, so going up two parents
                // from the leaf gives the SOAP node DN, which becomes the receiver.
                receiver = curNode.getParent().getParent().toString();
                String strMethodSet = curNode.getParent().toString();
                LDAPEntry checkLDAPEntry = directory.getEntry(strMethodSet);
                // The method set's labeleduri becomes the body element's namespace; when the
                // attribute is absent the namespace is an empty string.
                String strLabelURI = LDAPUtil.getStringValue(checkLDAPEntry, "labeleduri", "");

                // The header names this client as sender, with the middleware address as reply-to
                // and a user resolved from the receiver's organization. A fresh GUID is used as
                // msg-id, so every Compose produces a new message id.
                String strSoapMessage = "<SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>" +
                        "<SOAP:Header>" +
                        "<header>" +
                        "<sender>" +
                        "<component>"+component+"</component>"+
                        "<reply-to>"+middleware.getAddress()+"</reply-to>" +
                        "<user>" + getUser(receiver) + "</user>"+
                        "</sender>"+
                        "<receiver>"+
                        "<component>"+receiver+"</component>" +
                        "</receiver>"+
                        "<msg-id>" + Guid.createGuid() + "</msg-id>" +
                        "</header>"+
                        "</SOAP:Header>"+
                        "<SOAP:Body>";

                // The body holds one element named after the method, with a placeholder text the
                // user is expected to overwrite.
                strSoapMessage += "<"+strMethod+" xmlns=\""+strLabelURI+"\">\n\tType Body Here\n        "+"</"+strMethod+">";
                strSoapMessage+="</SOAP:Body>"+"</SOAP:Envelope>";

                try {
                    // The string is passed through a SAX parse and NiceDOMWriter so that the pane
                    // shows indented XML instead of the single-line string built above.
                    SAXDocument saxDocument = new SAXDocument(strSoapMessage.getBytes("UTF-8"));
                    NiceDOMWriter domWriter = new NiceDOMWriter(saxDocument);
                    byte[] response = domWriter.getBytes();
                    jtpSOAPDoc.setText((new String(response,"UTF-8")).trim());
                    MutableAttributeSet simpleAttrSet = new SimpleAttributeSet();
                    StyleConstants.setForeground(simpleAttrSet, Color.red);
                    StyleConstants.setFontSize(simpleAttrSet, 11);
                    StyleConstants.setFontFamily(simpleAttrSet, EIBProperties.getFontName());
                    // Locates the placeholder in the formatted text, colours its paragraph red at
                    // size 11 in the configured font, and moves the caret there so typing starts
                    // at the body.
                    int startPos = new String(jtpSOAPDoc.getText().getBytes(), "UTF-8").indexOf("Type Body Here");
                    jtpSOAPDoc.getStyledDocument().setParagraphAttributes(startPos, 10, simpleAttrSet, false);
                    jtpSOAPDoc.setCaretPosition(startPos);
                }
                catch(Exception saxException) {
                    JOptionPane.showMessageDialog(this, "SAXException", saxException.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
            catch(DirectoryException directoryException)
            {
                JOptionPane.showMessageDialog(this, "DirectoryException", directoryException.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
            catch(NullPointerException npe) {
                JOptionPane.showMessageDialog(this, "Please reload the services from the LDAP", "LDAP Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        else if(!(curNode.isLeaf()) && blnDoubleClickedOnTree == false)  {
            JOptionPane.showMessageDialog(this, "Selected Node is not a Bus Method", "Invalid Method", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Replaces the directory connection and rebuilds the whole tree. Null-pointer failures are
     * ignored and other failures are printed, but a DirectoryException inside loadTree still ends
     * the program.
     */
    private void jbtnRefreshActionPerformed(ActionEvent evt) {
    try {
        reconnect();
        loadTree();
        jtreeNodes.updateUI();
    }
    catch(NullPointerException npe)  {}
    catch (Exception ex) {
        ex.printStackTrace();
    }
    }

    private void jbtnBrowseActionPerformed(ActionEvent evt) {
        // The dialog's chosen component is read once show returns; when it is null, the field and
        // buttons are left untouched.
        ListServices soapProcessorList = new ListServices(this, true);
        soapProcessorList.show();
        component = soapProcessorList.getComponent();
        if(component != null) {
            jtfSet.setText(component);
            jtfSet.setCaretPosition(0);
            // Filling the field enables Open and moves focus to it, so Enter can open the chosen
            // service right away.
            jtfSet.setEnabled(true);
            jbtnOpen.setEnabled(true);
            jbtnOpen.grabFocus();
        }
    }

    /**
     * The button acts as a toggle: labelled Open it connects and relabels itself Reset, and
     * labelled Reset it tears the connection down and restores the start-up state.
     */
    private void jbtnOpenActionPerformed(ActionEvent evt) {
        if(jbtnOpen.getText() == "Open") {
            // Anonymous always uses a fixed component name; Set requires a non-empty field and
            // otherwise stops with an error.
            if(jrbAnonymous.isSelected()) component = "Anonymous Simple Client";
            if(jrbSet.isSelected()) {
                if((jtfSet.getText()).equals("")) {
                    JOptionPane.showMessageDialog(this, "Select a service to Open", "Invalid Connection", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                else component = jtfSet.getText();
            }
        try {
            sendThread = new SendThread(this);
            middleware = Middleware.getInstance(component, sendThread, directory);
            sendThread.setMiddleware(middleware);
            middleware.open();
        }
            catch(DirectoryException directoryException) {
            JOptionPane.showMessageDialog(this, "Failed to open connection. Try another one.\n" + directoryException);
            return;
        }
            catch(ExceptionGroup exceptionGroup) {
            JOptionPane.showMessageDialog(this, "Failed to open connection. Try another one.\n" + exceptionGroup);
            return;
        }
        catch(NullPointerException npe) {}
        jbtnOpen.setText("Reset");
        jrbAnonymous.setEnabled(false);
        jrbSet.setEnabled(false);
        jbtnBrowse.setEnabled(false);
        jtfSet.setText("");
        jtfSet.setEnabled(false);
        jtreeNodes.setEnabled(true);
        // Expanding row 0 shows the SOAP nodes under the root once the tree is enabled.
        jtreeNodes.expandRow(0);
        jbtnCompose.setEnabled(true);
        jbtnRefresh.setEnabled(true);
        jbtnSend.setEnabled(true);
        jbtnStop.setEnabled(true);
        }
        else if(jbtnOpen.getText() == "Reset") {
        try {
            // Reset closes the middleware before stopping the send thread and nulls both, so Stop
            // and Reset counters do nothing until the next open.
            jbtnOpen.setText("Open");
            if(middleware != null)
            {
                middleware.close();
                middleware = null;
            }
            if(sendThread != null)
            {
                sendThread.stopSendThread();
                sendThread = null;
            }
            component = null;
            jtfSet.setText("");
            jtpSOAPDoc.setText("");
            jtfNoOfMsgs.setText("1");
            // Reloads the tree through the Refresh handler, which also replaces the directory
            // connection, before collapsing it back to the root.
            jbtnRefreshActionPerformed(null);
            jtreeNodes.collapseRow(0);
            jrbAnonymous.setEnabled(true);
            // Restores the start-up choice with Anonymous selected and clears the events table at
            // the end.
            jrbAnonymous.setSelected(true);
            jrbSet.setEnabled(true);
            jrbSet.setSelected(false);
            jbtnBrowse.setEnabled(false);
            jtfSet.setEditable(false);
            jtreeNodes.setEnabled(false);
            jbtnCompose.setEnabled(false);
            jbtnRefresh.setEnabled(false);
            jbtnSend.setEnabled(false);
            jbtnStop.setEnabled(false);
            jbtnClearActionPerformed(null);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        }
    }
    /**
     * Choosing Set enables Browse and editing; Open is enabled only when the field already holds
     * text.
     */
    private void jrbSetActionPerformed(ActionEvent evt) {
        jtfSet.grabFocus();
        jbtnBrowse.setEnabled(true);
        jtfSet.setEditable(true);
        if(jtfSet.getText().compareTo("") != 0) jbtnOpen.setEnabled(true);
        else if(jtfSet.getText().compareTo("") == 0) jbtnOpen.setEnabled(false);
    }

    /**
     * Anonymous needs no name, so Open is enabled at once and takes the focus.
     */
    private void jrbAnonymousActionPerformed(ActionEvent evt) {
        jbtnBrowse.setEnabled(false);
        jtfSet.setEditable(false);
        jbtnOpen.setEnabled(true);
        jbtnOpen.grabFocus();
    }

    /**
     * Closing the window ends the whole JVM directly.
     */
    private void exitForm(WindowEvent evt) {
        System.exit(0);
    }

    /**
     * Applies the system look and feel and a shared font to every common component type before the
     * frame is built, so each widget picks them up at creation time.
     */
    public static void main(String[] args) {

        try {
            // If the system look and feel cannot be applied, the default one stays in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex) {}

        UIManager.put("SplitPane.border","");
        UIManager.put("SplitPaneDivider.border","");
        UIManager.put("List.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("Label.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("Button.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("MenuItem.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("OptionPane.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("RadioButton.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("Table.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("TableHeader.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("ToolTip.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("Tree.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("TextArea.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("TextField.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("TextPane.font", SimpleClient.getUnicodeSupportedFont());
        UIManager.put("TitledBorder.font", SimpleClient.getUnicodeSupportedFont());

        new SimpleClient();
    }

    /**
     * Rebuilds the tree on three levels from the directory: every bussoapnode entry under the
     * search root, its busmethodsets values, and the busmethod entries under each set. The three
     * error strings track the current position so that a failure can name the entry being
     * processed.
     */
    private void loadTree() throws BusException, DirectoryException {
        String strErrSoapNode = "";
        String strErrMethodSet = "";
        String strErrMethod = "";
    try {
        LDAPEntry res1[];
        // search scope 2: whole subtree
        LDAPEntry res[] = directory.search(directory.getDirectorySearchRoot(),
            LDAPConnection.SCOPE_SUB, "(objectclass=bussoapnode)", null, false);
        // Old children are removed first, so repeated loads replace the tree instead of appending
        // to it.
        root.removeAllChildren();
        for (int k = 0; k < res.length; k++){
            strErrSoapNode = "busSoapNode  : "+res[k].getDN();
            strErrMethodSet = "";
            strErrMethod = "";
            String strSoapDN = res[k].getDN();
            // SOAP node and method set nodes are labelled with their DNs, which Compose later
            // reads back through getParent; method leaves are labelled with the first cn value.
            SimpleClientIconNode soapNode = new SimpleClientIconNode(strSoapDN);
            soapNode.setIconName("bussoapnode");
            root.add(soapNode);

            String[] methodsets = LDAPUtil.getStringValues(res[k], "busmethodsets");
            int noOfMethodSets = methodsets.length;
            for(int i = 0;i < noOfMethodSets;i++) {
                SimpleClientIconNode methods = new SimpleClientIconNode(methodsets[i]);
                methods.setIconName("busmethodset");
                soapNode.add(methods);
                // Clearing strErrMethod for each set keeps an error message from naming a method
                // of the previous set.
                strErrMethodSet = "busMethodSet : "+methodsets[i];
                strErrMethod = "";
                LDAPEntry entryMethod = directory.getEntry(methodsets[i]);
                res1 = directory.search( entryMethod.getDN(),
                    LDAPConnection.SCOPE_SUB, "objectclass=busmethod", null, false );
                for (int j = 0; j < res1.length; j++) {
                    LDAPAttribute attr = res1[j].getAttribute("cn");
                    String[] values = attr.getStringValueArray();
                    SimpleClientIconNode leaf = new SimpleClientIconNode(values[0]);
                    leaf.setIconName("busmethod");
                    strErrMethod = "busMethod    : "+entryMethod.getDN();
                    methods.add(leaf);
                }
            }
        }
        // The icon map's keys match the names passed to setIconName on each node.
        jtreeNodes.putClientProperty("JTree.icons", makeIcons());
        jspSoapNodes.getViewport().add(jtreeNodes);
    }
    catch(DirectoryException npe) {
        // With no position recorded the message is the exception plus a status hint. Otherwise it
        // lists the SOAP node and, when set, the method set and method, for example a failure in a
        // SOAP node's second set names that node and that set. The program then exits.
        String strErrorMsg = npe.toString()+"\nCheck LDAP Processor Status";
        if(strErrSoapNode != "")
            strErrorMsg = "Check for Invalid LDAP Entries\n"+strErrSoapNode;
        if(strErrMethodSet != "")
            strErrorMsg += "\n"+strErrMethodSet;
        if(strErrMethod != "")
            strErrorMsg += "\n"+strErrMethod;
        JOptionPane.showMessageDialog(this,strErrorMsg,"Invalid LDAP",JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }
    }

    /**
     * Maps the three node kinds to their images; the root's soapNode name has no entry here. A
     * loading failure is printed and whatever entries were added so far are returned.
     */
    private Hashtable makeIcons() {
        Hashtable icons = new Hashtable();
        try {
            icons.put("bussoapnode", new ImageIcon(Toolkit.getDefaultToolkit().createImage(SimpleClient.class.getResource("soapNode.gif"))));

            icons.put("busmethod", new ImageIcon(Toolkit.getDefaultToolkit().createImage(SimpleClient.class.getResource("method.gif"))));

            icons.put("busmethodset", new ImageIcon(Toolkit.getDefaultToolkit().createImage(SimpleClient.class.getResource("methodSet.gif"))));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return icons;
    }

    /**
     * Resolves the user written into the header. When the SOAP node DN yields an organization, the
     * OS login name replaces a missing or blank name and an organizational user DN is preferred if
     * one matches; otherwise the plain name is returned, which may be null.
     */
    private String getUser(String soapNode){

        String organizationDN = this.getOrganizationDN(soapNode);
        if (organizationDN != ""){
            if ((userName== null) || (userName.trim().length() == 0)){
                userName = System.getProperty("user.name");
            }
            String orgUserDN = getOrganizationalUser(organizationDN, userName);
            if (orgUserDN == "") return userName;
                else return orgUserDN;
        }
        return userName;
    }

    /**
     * Returns everything after the second comma of the DN. For example, "cn=a,cn=b,o=c,o=d" gives
     * "o=c,o=d", while a DN with no comma or with only one comma gives an empty string.
     */
    private String getOrganizationDN(String soapNodeDN ){
        String orgDN="";
        int indexOf2Coma = soapNodeDN.indexOf(",", soapNodeDN.indexOf(",") +1 );
        if (indexOf2Coma > 0){
            orgDN = soapNodeDN.substring(indexOf2Coma+1);
        }
        return orgDN;
    }

    /**
     * Searches for organizational users under the organization and for authentication users under
     * the search root. For each organizational user's authenticationuser values it finds the
     * authentication entry with the same DN (ignoring case) and checks whether one of its
     * osidentity values equals the given identity (ignoring case). The first organizational user
     * with a match is returned; no match, a directory error or a missing attribute all yield an
     * empty string.
     */
    private String getOrganizationalUser(final String porganizationDN, final String posIdentity ){
        boolean found = false;
    try {
        LDAPEntry[] curOrgUsers
            = directory.search(porganizationDN, LDAPConnection.SCOPE_SUB, "(objectclass=busorganizationaluser)", null, false);

        LDAPEntry[] authUserResults
            = directory.search(directory.getDirectorySearchRoot(),
                                       LDAPConnection.SCOPE_SUB, "(objectclass=busauthenticationuser)", null, false);
        String orgUserDN = null;
        String authUser = null;
        String[] osIdentities = null;
        LDAPAttribute attrAuthUser = null;
        String[] authUsers = null;
        for (int i = 0; i < curOrgUsers.length; i++){
            orgUserDN = curOrgUsers[i].getDN();
            attrAuthUser = curOrgUsers[i].getAttribute("authenticationuser");

            // Organizational users without an authenticationuser attribute are skipped.
            if (attrAuthUser == null) continue;
                authUsers = attrAuthUser.getStringValueArray();

            for (int index = 0; index < authUsers.length; index++) {
                authUser = authUsers[index];
                for (int j = 0; j < authUserResults.length; j++){
                    if (authUser.equalsIgnoreCase(authUserResults[j].getDN())){

                        // An authentication entry without osidentity raises a null-pointer failure
                        // here, which the handler below turns into an empty result.
                        osIdentities = authUserResults[j].getAttribute("osidentity").getStringValueArray();

                        for (int count = 0; count < osIdentities.length; count++){
                            if (posIdentity.equalsIgnoreCase(osIdentities[count])) {
                                found = true;
                                break;
                            }
                        }
                        // Only the first authentication entry whose DN matches is checked; the
                        // loop stops there whether or not an identity matched.
                        break;
                    }

                }
                if (found) return  orgUserDN;
            }
        }
        }
    catch(DirectoryException directoryException) {
        return "";
    }
    catch(NullPointerException npe) {
        return "";
    }
    return "";
    }
    /**
     * Size 11 plain in the configured font name; main applies it to every common component and
     * Compose uses the same family for the placeholder.
     */
    static Font getUnicodeSupportedFont() {
        return new Font(EIBProperties.getFontName(), Font.PLAIN, 11);
    }

    /**
     * Checks the count first, then the log, send and receive rates, storing each rate into
     * logRates as soon as it passes. A later failure therefore keeps the earlier ones, so log "5"
     * with send "0" stores 5 in logRates[2] and then reports the send rate.
     */
    private boolean validateFields() {
    try {
        if(Integer.parseInt(jtfNoOfMsgs.getText()) <= 0) {
            JOptionPane.showMessageDialog(this, "No Of Messages should be > 0", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        int logRate = Integer.parseInt(jtfSessionLogRate.getText());
        if(logRate <= 0) {
            JOptionPane.showMessageDialog(this, "Session Log Rate should be > 0", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else BusEvent.logRates[2] = logRate;
        int sendRate = Integer.parseInt(jtfSendRate.getText());
        if(sendRate <= 0) {
            JOptionPane.showMessageDialog(this, "Send Rate should be > 0", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else BusEvent.logRates[1] = sendRate;
        int receiveRate = Integer.parseInt(jtfReceiveRate.getText());
        if(receiveRate <= 0) {
            JOptionPane.showMessageDialog(this, "Receive Rate should be > 0", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else BusEvent.logRates[0] = receiveRate;
    }
        catch(NumberFormatException nfException){
        JOptionPane.showMessageDialog(this, "Not a valid number or number out of range", "Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }
        return true;
    }

    /**
     * Replaces the directory connection with a new one; failures propagate to the caller.
     */
    private void reconnect() throws Exception
    {
        directory = null;
        directory = new LDAPDirectory();
    }
}
