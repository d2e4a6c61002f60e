/*
 * Window that hosts one run of the LDAP diagnostics. The constructor stores the connection, the
 * check type and the owning AdminRepositoryManager, then builds the window, which ends by making
 * it visible. When it is shown, componentShown picks the checker or checkers for the type. Each
 * checker gets the connection and either this frame or the right panel's table. They are queued on
 * a ToolChecker bound to the status label, and it is started. Checkers reach jSplitPane1 directly,
 * using the left component as an InformationPanel and the right one as an EventViewer. Closing the
 * window disposes it and clears arm.runningDignostics.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 *DiagnosticsFrame
 *Parent class for all the diagnosers
 */

public class DiagnosticsFrame extends JFrame implements ComponentListener {

    LDAPConnection connection;
    AdminRepositoryManager  arm;
    public  EventViewer rightPanel;
    /**
     * Compared in componentShown against the AdminRepositoryManager constants to choose what runs.
     */
    int type;


    /**
     *Creates a new Frame displaying the result of diagnosers.
     *@param connection The connection to the ldap.
     *@param type The diagniser to run.
     *@param arm The adminRepositoryManager which creates a diagFrame.
     */
    public DiagnosticsFrame(LDAPConnection connection,int type,AdminRepositoryManager arm) {
	// These fields are set before initComponents because that method makes the frame visible,
	// after which componentShown reads connection and type.
	this.connection = connection;
	this.type = type;
	this.arm = arm;

	initComponents();

    }

    /**
     * Builds and shows the frame; called from the constructor.
     */

    private void initComponents() {
        jPanel1 = new JPanel();
        jSplitPane1 = new JSplitPane();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        // class$ caches the Class in a static field on first use, and the icon comes from a
        // resource located next to that class.
        setIconImage(Toolkit.getDefaultToolkit().createImage((class$com$valmeren$tools$admin$cmc$CordysManagementConsole == null ? (class$com$valmeren$tools$admin$cmc$CordysManagementConsole = class$("com.valmeren.tools.admin.cmc.CordysManagementConsole")) : class$com$valmeren$tools$admin$cmc$CordysManagementConsole).getResource("CCMU.gif")));

        setResizable(false);
        // Closing routes through exitForm, so the frame is disposed and the manager's flag is
        // reset together.
        addWindowListener(new WindowAdapter() {
                              public void windowClosing(WindowEvent evt) {
                                  exitForm(evt);
                              }
                          });

        jPanel1.setLayout(new BorderLayout());

        // Registering the frame as its own listener is what makes componentShown start the checks.
        addComponentListener(this);

        // A divider location of 175 matches the left panel's minimum width of 175.
        jSplitPane1.setDividerLocation(175);
        jSplitPane1.setDividerSize(8);
        // CyclicReference and the other checkers cast the left component to InformationPanel, so
        // it must stay of that type.
        InformationPanel leftPanel = new InformationPanel();
        leftPanel.setMinimumSize(new Dimension(175, 550));
        jSplitPane1.setLeftComponent(leftPanel);

        // Checkers cast the right component to EventViewer and write their result rows into its
        // table.
        rightPanel = new EventViewer(this);
        jSplitPane1.setRightComponent(rightPanel);

        jPanel1.add(jSplitPane1, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        jLabel2.setToolTipText("");
        jLabel2.setForeground(Color.black);
        jLabel2.setIconTextGap(10);
        jLabel2.setText("Checking System");
        jLabel2.setIcon(new ImageIcon((class$com$valmeren$tools$admin$ldap$DiagnosticsFrame == null ? (class$com$valmeren$tools$admin$ldap$DiagnosticsFrame = class$("com.valmeren.tools.admin.ldap.DiagnosticsFrame")) : class$com$valmeren$tools$admin$ldap$DiagnosticsFrame).getResource("CCMU running.gif")));
        jLabel2.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        jPanel2.add(jLabel2);

        getContentPane().add(jPanel2, BorderLayout.NORTH);

        // The explicit size set next replaces the packed size.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(new Dimension(750, 550));
        // Centres the 750 by 550 window. For example, on a 1920 by 1080 screen it is placed at
        // (585, 265).
        setLocation((screenSize.width-750)/2,(screenSize.height-550)/2);
        // Kept last so that both panels exist before componentShown hands them to the checkers.
        setVisible(true);
    }

    private void exitForm(WindowEvent evt) {
        dispose();
	// In the code shown, this flag is cleared only here, so it is reset only when the window is
	// closed through its close action.
	arm.runningDignostics = false;
    }

    /**
     * Replaces the status text and shows a modal error dialog built from the exception's string
     * form, with the frame's title as the dialog title.
     */
    private void reportFailure(Exception e) {
        jLabel2.setText("Check failed");
        JOptionPane.showMessageDialog(this, "The check could not be run: " + e, getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The checks start when the window is first shown, after setVisible in initComponents, so each
     * checker can find the panels it writes to. Exactly one branch matches the type, and every
     * exception is reported to the user.
     */
    public void componentShown(ComponentEvent componentEvent) {


        // This outer try also catches failures from the branches that have no try of their own:
        // normalize, cyclic, schema and URI scanner.
        try {
            if (type == AdminRepositoryManager.NORMALIZE) {
                setTitle("Normalization (LDAP Server : "+connection.getHost()+")");
                Normalization norm = new Normalization(connection,this);
                // Each branch follows the same pattern: create one ToolChecker on the status
                // label, give it the checker or checkers with setObject, and call start once at
                // the end.
                ToolChecker toolChecker = new ToolChecker(jLabel2);
                toolChecker.setObject(norm);
                toolChecker.start();
            }
            if (type == AdminRepositoryManager.CYCLIC) {
                setTitle("Cyclic References (LDAP Server : "+connection.getHost()+")");
                CyclicReference cRef = new CyclicReference(connection,this);
                ToolChecker toolChecker = new ToolChecker(jLabel2);
                toolChecker.setObject(cRef);
                toolChecker.start();
            }
            if (type == AdminRepositoryManager.REFERENTIAL) {
                setTitle("Referential Integrity Checker (LDAP Server : "+connection.getHost()+")");
                try {
                    // Several checkers are queued on one ToolChecker. Some receive the frame, and
                    // others receive only the right panel's table.
                    ToolChecker toolChecker = new ToolChecker(jLabel2);
                    ACLIntegrityChecker acl= new ACLIntegrityChecker(connection, this);
                    toolChecker.setObject(acl);
                    ProcessorIntegrityChecker pic = new ProcessorIntegrityChecker(connection, rightPanel.getTable());
                    toolChecker.setObject(pic);
                    SoapNodeIntegrity sni = new SoapNodeIntegrity(connection, rightPanel.getTable());
                    toolChecker.setObject(sni);
                    RoleMenuIntegrityChecker rmc = new RoleMenuIntegrityChecker(connection, rightPanel.getTable());
                    toolChecker.setObject(rmc);
                    UserRoleIntegrity uro=new UserRoleIntegrity(connection,this);
                    toolChecker.setObject(uro);
                    toolChecker.start();
                } catch (Exception e) {
                    reportFailure(e);

                }
            }
            if (type == AdminRepositoryManager.INVALID) {
                setTitle("Invalid Entries (LDAP Server : "+connection.getHost()+")");
                try {
                    InValidEntries ive = new InValidEntries(connection,this);
                    ToolChecker toolChecker = new ToolChecker(jLabel2);
		              toolChecker.setObject(ive);
                    toolChecker.start();

                } catch (Exception ie) {
                    reportFailure(ie);
                }

            }
            if (type == AdminRepositoryManager.SCHEMA) {
                setTitle("Repair Schema (LDAP Server : "+connection.getHost()+")");
                SchemaRepair sr = new SchemaRepair(connection,this);
                ToolChecker toolChecker = new ToolChecker(jLabel2);
                toolChecker.setObject(sr);
                toolChecker.start();
            }
            if (type == AdminRepositoryManager.URISCANNER) {
                setTitle("URI Scanner (LDAP Server : "+connection.getHost()+")");
                ConnectionPointDiagnizer cpDiagnizer = new ConnectionPointDiagnizer(connection,this);
                ToolChecker toolChecker = new ToolChecker(jLabel2);
                toolChecker.setObject(cpDiagnizer);
                toolChecker.start();
            }
            // Runs every check in the order queued. Before each group, the label for that group in
            // the left panel turns blue and a separator line is written. The CyclicReference
            // constructor already writes its heading when the object is created, so its heading
            // and separator appear before any check has run.
            if (type == AdminRepositoryManager.CHECKALL) {
                setTitle("Check All (LDAP Server : "+connection.getHost()+")");
                try {
                    ToolChecker toolChecker = new ToolChecker(jLabel2);
                    Normalization norm = new Normalization(connection,this);
                    toolChecker.setObject(norm);
                    norm.lpanel.setLabelColor("Normalization",Color.blue);
                    norm.lpanel.fillTextArea("\n...............................................\n\n");
                    ACLIntegrityChecker acl= new ACLIntegrityChecker(connection, this);
                    toolChecker.setObject(acl);
                    acl.lpanel.setLabelColor("Referential Integrity",Color.blue);
                    acl.lpanel.fillTextArea("\n...............................................\n\n");
                    ProcessorIntegrityChecker pic = new ProcessorIntegrityChecker(connection, rightPanel.getTable());
                    toolChecker.setObject(pic);
                    SoapNodeIntegrity sni = new SoapNodeIntegrity(connection, rightPanel.getTable());
                    toolChecker.setObject(sni);
                    RoleMenuIntegrityChecker rmc = new RoleMenuIntegrityChecker(connection, rightPanel.getTable());
                    toolChecker.setObject(rmc);
                    UserRoleIntegrity uro=new UserRoleIntegrity(connection,this);
                    toolChecker.setObject(uro);
                    CyclicReference cRef = new CyclicReference(connection,this);
                   toolChecker.setObject(cRef);
                    // diagnoseCyclicRefernce later turns this same label red while it runs and
                    // green when it finishes.
                    cRef.lpanel.setLabelColor("CyclicReferences",Color.blue);
                    cRef.lpanel.fillTextArea("\n...............................................\n\n");
                    InValidEntries ive = new InValidEntries(connection,this);
                    toolChecker.setObject(ive);
                    ive.lpanel.setLabelColor("Invalid Entries",Color.blue);
                    ive.lpanel.fillTextArea("\n...............................................\n\n");
                    SchemaRepair sr = new SchemaRepair(connection,this);
                    toolChecker.setObject(sr);
                    sr.lpanel.setLabelColor("Repair Schema",Color.blue);
                    sr.lpanel.fillTextArea("\n...............................................\n\n");
                    ConnectionPointDiagnizer cpDiagnizer = new ConnectionPointDiagnizer(connection,this);
                    toolChecker.setObject(cpDiagnizer);
                   // Queued last, so no separator is written after it.
                   cpDiagnizer.lpanel.setLabelColor("URI Scanner",Color.blue);
                    toolChecker.start();


                } catch (Exception e) {
                    reportFailure(e);
                }
            }
        } catch (Exception pe) {
            reportFailure(pe);
        }
    }

    private JPanel jPanel1;
    /**
     * Public because checkers read its left and right components directly.
     */
    public JSplitPane jSplitPane1;
    private JPanel jPanel2;
    /**
     * Public, and it is the label each ToolChecker is built on.
     */
    public JLabel jLabel2;
    /**
     * Filled lazily by class$ and then reused instead of looking up the class again.
     */
    static Class class$com$valmeren$tools$admin$cmc$CordysManagementConsole;
    static Class class$com$valmeren$tools$admin$ldap$DiagnosticsFrame;
    /**
     * Empty bodies required by ComponentListener; only componentShown does any work.
     */
    public void componentMoved(ComponentEvent componentEvent) {	}
    public void componentResized(ComponentEvent componentEvent) {	}
    public void componentHidden(ComponentEvent componentEvent) {	}
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class fails as an
     * error rather than a checked exception.
     */
    static Class class$(String x0) {
        try {

            return Class.forName(x0);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }
}
