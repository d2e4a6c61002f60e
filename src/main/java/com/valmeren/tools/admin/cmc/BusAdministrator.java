/*
 * An internal frame of the management console that lists SOAP processor entries from an LDAP
 * directory in a sortable table, with a status icon for each row. The constructor calls jbInit,
 * which builds the status bar and table and then calls open. open binds to the server named in the
 * logon form, retrying until it succeeds or the user cancels, then fetches the schema, reads the
 * directory root and opens a bus Connector. Finally it calls refresh, which resets the shared
 * WorkerProcessItem and ComputerWatcher state and adds one row per processor entry.
 * disConnectBusAdmin empties and hides the table, and connectBusAdmin runs jbInit again with new
 * connection objects.
 */
package com.valmeren.tools.admin.cmc;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.tools.admin.ldap.SchemaChecker;
import com.valmeren.transport.Middleware;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchResults;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class BusAdministrator extends JInternalFrame {
    CordysManagementConsole cmc;
    LogonForm logonForm;
    /**
     * open() replaces this with a fresh LDAPConnection, so the connection passed to the
     * constructor or to connectBusAdmin is only kept until open() runs.
     */
    private LDAPConnection connection;             // The connection to the directory service.
    private LDAPSchema schema;                     // The schema of the directory service.
    private SchemaChecker schemaChecker;           // The schema checker object.
    private boolean connected;                     // Flag to remember if we are connected
    private LDAPEntry rootEntry;                   // The root of the directory
    private String domainDescription;              // Contains the domain description
    private Connector connector;
    public static final String BUS_CONNECTION_NAME = "Bus Administrator";
    JPanel contentPane;
    String userName = null;
    /**
     * Static, so every BusAdministrator frame shares and writes to the same status field.
     */
    static JTextField labelStatusBar = new  JTextField();
    BorderLayout layoutForContentPane = new BorderLayout();
    JPanel WorkerProcess = new JPanel();
    BorderLayout layoutForWorkerProcess = new BorderLayout();
    MouseListener ml;
    /**
     * The column order matters: TableCell reads the status from index 2.
     */
    String colNames[] = {"Name", "Computer", "Status","Process-ID", "StartUp Type", "Logging","SOAPDocs","Last Request(ms)"};
    WorkerProcessModel workerprocessmodel = new WorkerProcessModel(colNames);
	/**
	 * The table is first built on the sorter, but jbInit later sets workerprocessmodel directly as
	 * the table model and sorter.setModel points the sorter at the same model.
	 */
	TableSorter sorter = new TableSorter(workerprocessmodel);
    JTable tableWorkerprocess = new JTable(sorter);
    JScrollPane scrollPaneWorkerprocesses = new JScrollPane(tableWorkerprocess);
    static long  oldRefreshInterval;
  /**
   * When the middleware is not authenticated, the constructor shows the logon form and takes the
   * user it returns, which is null when the form is cancelled.
   */
  public BusAdministrator(CordysManagementConsole cmc, LDAPConnection connection, LogonForm logonForm) {
    // The JInternalFrame flags are resizable=false, closable=true, maximizable=false and
    // iconifiable=false.
    super("Monitor SOAP Processors", false, true, false, false); //assign the title for internal frame here.
    this.connection=connection;
    this.cmc=cmc;
    this.logonForm=logonForm;
    setFrameIcon(new ImageIcon(CordysManagementConsole.class.getResource("SPM.gif")));
    // The operating-system login name is the default; when the middleware is not authenticated,
    // the modal logon form's user replaces it.
    userName = System.getProperty("user.name");
    if(!Middleware.isAuthenticated()) {
      LogonForm logon = new LogonForm(new JFrame() , true);
      logon.show();
      userName = logon.getUser();
      logon.dispose();
    }
    try  {
      jbInit();
    } catch (Exception e) {
       e.printStackTrace();
    }
  }

  /**
   * setDefaultFont runs first so the UIManager font defaults are already in place for the
   * components and dialogs created below and in open().
   */
  private void jbInit() throws Exception {
    setDefaultFont();
    setTitle("Monitor SOAP Processors ( LDAP Server: " + logonForm.getServer() +")");
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(layoutForContentPane);
    labelStatusBar.setText(" ");
    labelStatusBar.setBackground(getBackground());
    labelStatusBar.setEditable(false);
    WorkerProcess.setLayout(layoutForWorkerProcess);
    contentPane.add(labelStatusBar, BorderLayout.SOUTH);
    contentPane.add(scrollPaneWorkerprocesses, BorderLayout. CENTER);
    tableWorkerprocess.setModel(workerprocessmodel);
    tableWorkerprocess.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    tableWorkerprocess.getColumnModel().getColumn(0).setWidth(300);

    TableColumn traceColumn = tableWorkerprocess.getColumn("Name");
    traceColumn.setMinWidth(0);
    traceColumn.setMaxWidth(350);
    traceColumn.setPreferredWidth(70);
    // Only the Name column gets the icon renderer; the other columns keep the default rendering.
    traceColumn.setCellRenderer(new TableCell(tableWorkerprocess));
    // Any failure in open, including a cancelled logon, is only printed, so the frame is still
    // built with whatever rows were loaded.
    try {
            open();
            workerprocessmodel.addMouseListenerToTable(tableWorkerprocess);
    } catch(Exception e) {
      e.printStackTrace();
    }
    tableWorkerprocess.setShowGrid(false);
    tableWorkerprocess.setShowHorizontalLines(false);
    sorter.setModel(workerprocessmodel);
    workerprocessmodel.addMouseListenerToHeaderInTable(tableWorkerprocess);
			
    // Only the closed event acts: it tells the console to reset the colour of its bus
    // administrator button.
    addInternalFrameListener(new InternalFrameListener()
        {
          public void internalFrameClosed(InternalFrameEvent ie)
          {
            cmc.setForegroundColor(cmc.busAdminButton,false);
          }

          public void internalFrameOpened(InternalFrameEvent ie)
          {

          }

          public void internalFrameClosing(InternalFrameEvent ie)
          {
          }

          public void internalFrameIconified(InternalFrameEvent ie)
          {
          }

          public void internalFrameDeiconified(InternalFrameEvent ie)
          {
          }

          public void internalFrameActivated(InternalFrameEvent ie)
          {
          }

          public void internalFrameDeactivated(InternalFrameEvent ie)
          {
          }
        });
        try
        {
          // setMaximum can throw PropertyVetoException; it is ignored, and the frame keeps its
          // normal size.
          this.setMaximum(true);
        }
        catch (Exception e)
        {
        }


  }

   /**
    * Connection attempts repeat until a bind succeeds; a failing server or bad credentials show
    * the error and the logon form again before the next attempt, and cancelling that form ends
    * the attempts.
    */
   private void open()
    {
        // Each call starts with a new connection, schema and checker, so a repeated jbInit does
        // not reuse state from an earlier open.
        connection = new LDAPConnection();
        schema = new LDAPSchema();
        schemaChecker = new SchemaChecker();
        connected = false;

                // The loop ends only when connectToLDAP sets connected, or when it throws
                // IllegalStateException after the logon form is cancelled; that exception leaves
                // open() and is caught in jbInit.
                while (!connected)
                connectToLDAP();
        checkSchema();
        if (schemaChecker.isComplete())
        {
        }


        loadDirectoryRoot();
            connectToBus();
        // An entry without a description, or with a blank one, falls back to its DN; for example,
        // a root "o=sales" with no description gives "o=sales".
        domainDescription = LDAPUtil.getStringValue(rootEntry, "description", "").trim();
        if (domainDescription.length() == 0)
            domainDescription = rootEntry.getDN();

        refresh();
    }

    /**
     * The connector is looked up by the fixed name "Bus Administrator"; if this fails, an error is
     * shown and the frame is disposed.
     */
    private void connectToBus()
    {
        try
        {
            connector = Connector.getInstance(BUS_CONNECTION_NAME);
            connector.open();
        }
        catch (Exception e)
        {
                        JOptionPane.showMessageDialog(this, "Error:\n" + e, "Cannot create client on Bus", JOptionPane.ERROR_MESSAGE);
            dispose();
        }
    }

    public void disConnectBusAdmin()
    {
        WorkerProcessModel workerprocessmodel = (WorkerProcessModel)tableWorkerprocess.getModel();
		    // Rows are removed from the last to the first, so removing one row never shifts the
		    // index of a row that is still to be removed.
		    for (int i = workerprocessmodel.getRowCount() - 1; i >= 0; i--)
        {
            workerprocessmodel.deleteRow(i);
        }
        this.setTitle("Monitor SOAP Processors");
        tableWorkerprocess.setVisible(false);
	  }

    /**
     * The new objects are stored before jbInit runs, because jbInit and open read logonForm and
     * connection; the table is shown again after it has been reloaded.
     */
    public void connectBusAdmin(CordysManagementConsole cmc,LDAPConnection connection,LogonForm logonForm)
    {
        try
        {
          this.cmc=cmc;
          this.connection=connection;
          this.logonForm=logonForm;
          jbInit();
          tableWorkerprocess.setVisible(true);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

    }

        /**
         * ComputerWatcher holds static state, so it is cleared whenever this frame is disposed,
         * including disposals on error paths.
         */
        public void dispose() {
                ComputerWatcher.clearAll();
                super.dispose();
        }

    private void connectToLDAP()
    {
        int port;
        String LDAPServer = "";

        try
        {
            LDAPServer = logonForm.getServer();
            // A server name equal to the local short host name (case ignored) is swapped for the
            // loopback address when bus.socket.localloop is true; for example, the host
            // "node1.example.org" gives "node1", and the server "NODE1" then matches.
            if (LDAPServer.equalsIgnoreCase(getLocalHostName()) && EIBProperties.getBoolean("bus.socket.localloop"))
                LDAPServer = "127.0.0.1";
            port = logonForm.getPort();
            connection.connect(LDAPServer, port);				
            connection.bind(LDAPConnection.LDAP_V3, logonForm.getUser(), logonForm.getPassword().getBytes());
            connected = true;
        }
        catch (LDAPException le)
        {
            JOptionPane.showMessageDialog(this, "" + le, "Cannot connect to " + LDAPServer, JOptionPane.ERROR_MESSAGE);
            // The logon form is shown again so the next pass of the loop in open() uses the
            // corrected server, port or credentials; if the form is cancelled, the retrying stops
            // with an exception.
            logonForm.show();
            if (!LogonForm.isConnected)
                throw new IllegalStateException("Logon cancelled: " + le);
            if (le.getResultCode() == LDAPException.INVALID_CREDENTIALS ||
                le.getResultCode() == LDAPException.NO_SUCH_OBJECT ||
                le.getResultCode() == LDAPException.UNAVAILABLE)
            {
            }
        }
    }

    /**
     * Returns the host name up to its first dot; a name that starts with a dot (index 0) is
     * returned whole, and an unknown host gives an empty string.
     */
    private String getLocalHostName()
    {
        try
        {
            InetAddress localhost = InetAddress.getLocalHost();
            int firstDot = localhost.getHostName().indexOf('.');
            if (firstDot > 0)
                return localhost.getHostName().substring(0, firstDot);
            else
                return localhost.getHostName();
        }
        catch (UnknownHostException uhe)
        {
            return "";
        }
    }

    private void checkSchema()
    {
        try
        {
                        // The schema is fetched from the DN that the server reports for it; if
                        // this fails, an error is shown and the frame is disposed.
                        schema = connection.fetchSchema(connection.getSchemaDN());
        }
        catch (LDAPException le)
        {
                    JOptionPane.showMessageDialog(this, "" + le, "Cannot load directory schema", JOptionPane.ERROR_MESSAGE);
                    dispose();
        }

        if (schemaChecker.isComplete())
        {
            return; // It is complete, so nothing left to do.
        }

        String message;
        if (schemaChecker.isWrong())
            message = "EIB Schema for LDAP is invalid. Correct it?";
        else
            message = "EIB Schema for LDAP is missing. Install it?";

        // Choosing Cancel here ends the whole process with exit code -1, not just this frame.
        int res = JOptionPane.showConfirmDialog(this, message, "Information", JOptionPane.YES_NO_CANCEL_OPTION);
        if (res == JOptionPane.CANCEL_OPTION)
            System.exit(-1);

      if (res == JOptionPane.YES_OPTION)
      {
                try
            {
            JOptionPane.showMessageDialog(this, "Your EIB Schema has been installed succesfully", "Information", JOptionPane.INFORMATION_MESSAGE);
          }
          catch (Exception le)
          {
                JOptionPane.showMessageDialog(this, "Failed to repair schema. LDAP error is:\n" + le, "Schema repair error", JOptionPane.ERROR_MESSAGE);
                    dispose();
            }
        }
    }

    private void loadDirectoryRoot()
    {
        // When ldap.root is not set, the root becomes "o=" plus the host name after its first dot;
        // "node1.example.org" gives "o=example.org". A name with no dot makes indexOf return -1,
        // so the whole name is used.
        String rootDescription = EIBProperties.getProperty("ldap.root");
            boolean takenFromNetwork = false;
        if (rootDescription==null || rootDescription.length()==0)
        {
                try
                {
                        rootDescription = "o="+java.net.InetAddress.getLocalHost().getHostName().substring(java.net.InetAddress.getLocalHost().getHostName().indexOf(".")+1);
                        takenFromNetwork = true;
                }
                catch (java.net.UnknownHostException uhe)
                {
                        JOptionPane.showMessageDialog(this, "Cannot find a valid directory root to display", "Error", JOptionPane.ERROR_MESSAGE);
                }

        }

        try
        {
                        rootEntry = connection.read(rootDescription);
        }
        catch (LDAPException le)
        {
                if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT)
                {
                        String msg = "The domain "+rootDescription+" (which is specified in the EIB properties) does not exist in the Directory Service.\nCannot administer it.";
                        if (takenFromNetwork)
                        {
                                // substring(2) drops the leading "o=" so that the message shows
                                // only the network domain name.
                                msg = "The network domain '"+rootDescription.substring(2, rootDescription.length())+"' does not have a corresponding LDAP domain in the Directory Service.\nCannot administer it.";
                        }

                        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
                        dispose();
                }
                else
                {
                        JOptionPane.showMessageDialog(this, "" + le, "Cannot read root entry " + rootDescription, JOptionPane.ERROR_MESSAGE);
                                dispose();
                }
            }
    }

    /**
     * The static item cache is cleared before ComputerWatcher is set up again with this
     * connection, root and table, so items from an earlier load are not reused.
     */
    private void refresh()
    {
        WorkerProcessItem.instances.clear();
        ComputerWatcher.initialize(connection, rootEntry.getDN(), connector, tableWorkerprocess);
        activateSystemView();
    }

    private void activateSystemView()
    {
        try
        {
            // The search covers the whole subtree under the root. For each processor entry, it
            // looks up the watcher for the entry's computer attribute (an empty string when that
            // attribute is missing) and adds the item as a row; if an LDAP error occurs, the rows
            // added before it remain.
            LDAPSearchResults res = connection.search(rootEntry.getDN(), LDAPConnection.SCOPE_SUB,
                "objectclass=bussoapprocessor",
                null, false);
                        while (res.hasMore())
                        {
                LDAPEntry entry = res.next();
                String computer = LDAPUtil.getStringValue(entry, "computer", "");
                ComputerWatcher.getInstance(computer);
				
                WorkerProcessItem item = WorkerProcessItem.getInstance(connection, rootEntry.getDN(), entry.getDN());
                workerprocessmodel.addRow(item);
            }
        }
        catch (LDAPException le)
        {
            JOptionPane.showMessageDialog(this, "Error:\n" + le);
        }
    }

   /**
    * Points the UIManager font keys at the configured font; only components whose UI is installed
    * after this call pick the font up.
    */
   public void setDefaultFont() {
    UIManager.put("TextField.font", this.getFont());
    UIManager.put("TextArea.font", this.getFont());
    UIManager.put("ScrollPane.font", this.getFont());
    UIManager.put("Panel.font", this.getFont());
    UIManager.put("Label.font", this.getFont());
    UIManager.put("List.font", this.getFont());
    UIManager.put("CheckBox.font", this.getFont());
    UIManager.put("Tree.font", this.getFont());
    UIManager.put("OptionPane.font", this.getFont());
    UIManager.put("TableHeader.font", this.getFont());
    UIManager.put("MenuBar.font", this.getFont());
    UIManager.put("Button.font", this.getFont());
    UIManager.put("InternalFrame.titleFont", this.getFont());
    UIManager.put("MenuItem.font", this.getFont());
    UIManager.put("ToolTip.font", this.getFont());
    UIManager.put("Table.font", this.getFont());
    UIManager.put("ComboBox.font", this.getFont());
    UIManager.put("ToolBar.font", this.getFont());
    UIManager.put("SplitPane.font", this.getFont());
    UIManager.put("Viewport.font", this.getFont());
    UIManager.put("Menu.font", this.getFont());
    UIManager.put("InternalFrame.font", this.getFont());
    UIManager.put("MenuBar.font", this.getFont());
    UIManager.put("PasswordField.font", this.getFont());
    UIManager.put("TextPane.font", this.getFont());


    }

    /**
     * Builds a new plain 11-point font from the configured name on every call, so setDefaultFont
     * and this frame report the same font.
     */
    public Font getFont() {
      return new Font (EIBProperties.getFontName(), Font.PLAIN, 11);
    }

/**
 * Renders a cell as a label that shows the cell's text with an icon chosen from the status in
 * column 2. A null status gives the plain processor icon, and the three error statuses give the
 * error icon. Started and Starting each have their own icon, and Stopped or any other value gives
 * the stopped icon. The colours follow the selection state of the table being painted.
 */
class TableCell extends DefaultTableCellRenderer
{	
    public JTable table;

    public TableCell(JTable t){
      table = t;
    } 
    public Component getTableCellRendererComponent(JTable tables,
               Object value,
               boolean isSelected,
               boolean hasFocus,
               int row,
               int column)
    {
      String status = ( (String) (table.getModel()).getValueAt(row,2));
      String IconName="soapprocessorstopped.gif";
      if (status == null) {
        IconName ="soapprocessor.gif";
      }
      else if (status.equals("Configuration Error") || status.equals("Connection Error") || status.equals("Unknown Error"))
      {
        IconName ="soapprocessorerror.gif";
      }
      else if (status.equals("Stopped"))
      {
        IconName ="soapprocessorstopped.gif";
      }
      else if (status.equals("Started"))
      {
        IconName ="soapprocessorstarted.gif";
      }
      else if (status.equals("Starting"))
      {
        IconName ="soapprocessorstarting.gif";
      }
      else
      {
        IconName ="soapprocessorstopped.gif";
      }
      JLabel label = new JLabel((String)(table.getModel()).getValueAt(row, column));
      label.setForeground(Color.black);
      label.setOpaque(true);
      if(isSelected){	
        label.setBackground(tables.getSelectionBackground());
        label.setForeground(tables.getSelectionForeground());
      } else {
        label.setBackground(tables.getBackground());
        label.setForeground(tables.getForeground());
      }     
      label.setIcon(new ImageIcon(BusAdministrator.class.getResource(IconName)));
      return label;
   }
}
}
