package com.valmeren.tools.admin.cmc;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.DirectorySearchResults;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.InternalFrameEvent;

/**
 * This class shows SyncUp in a client friendly manner
 */
public class SyncUpAdministrator extends JInternalFrame
{
  private CordysManagementConsole m_cmc;
  private LDAPDirectory m_directory;
  
  /**
   * The SyncUp instance to use
   */
  private SyncUp m_syncUp = null;
  
  /**
   * The information label
   */
  private static String s_label = null;
  
  /** Creates new form */
  public SyncUpAdministrator(CordysManagementConsole cmc, String server, int port, String user, String password)
  {
    super("Syncup Administration", false, true, false, false);
        
    m_cmc = cmc;

    // Set the frame icon
    setFrameIcon( new ImageIcon( CordysManagementConsole.class.getResource("local-loop-configuration.gif")));
    
    // Init the GUI
    initComponents();
    
    // Connect to the SyncUp instance to display
    try
    {
      // Clears the "Connecting" text set in initComponents; if anything below throws, the catch
      // block fills it with the error.
      errorLabel.setText("");
      
      try 
      {
        m_directory = new LDAPDirectory(server, port, user, password);
      } 
      catch (DirectoryException de) 
      {
        // If the credentials are rejected, the error is passed on so the catch block below shows
        // it instead of looking up SyncUp through another directory.
        throw de;
      }
      
      // OK. Initialize the syncup.
      m_syncUp = initializeSyncup();
      // Kept from the first frame only when null; see the note on the assignment below.
      if ( s_label == null)
      {
        // The label is static and only set once, so every later administrator frame shows the
        // server name of the first one opened, even when connected elsewhere.
        s_label = "    State SyncUp is connected  to machine '"+server+"'.";
      }
      infoLabel.setText(s_label);
                                 
      // Get the state registry
      int srRoot = m_syncUp.getStateRegistry().getRoot();
      try 
      {
        // Set the state registry information
        resizePanelAndSetContent(srRoot);
      } 
      finally 
      {
        // The state registry root is a native node handle; it is deleted here even when rendering
        // throws, so a failed display does not leak the node.
        Node.delete(srRoot);
      }
    }
    catch(Exception ex)
    {
      infoLabel.setText("    Failed to connect to State SyncUp! Is State SyncUp enabled? Is the monitor up and running?");
      errorLabel.setText("    Error: "+ex.toString());
      xmlContents.setText("-- contents could not be retrieved --");
    }
    
    // Position the scroller for the state registry information at the top
    xmlContents.setCaretPosition(0);
  }

  /** 
    * Init the component
    * This method is called from within the constructor to
    * initialize the form.
    */
  private void initComponents() 
  {
    infoPanel = new JPanel();
    xmlPanel = new JPanel();
    AnchorLayout xmlPanelLayout = new AnchorLayout();
    xmlPanel.setLayout(xmlPanelLayout);
    buttonPanel = new JPanel();
    errorLabel = new JLabel();
    xmlContents = new JTextArea();
    xmlScroller = new JScrollPane();
    closeButton = new JButton();
    refreshButton = new JButton();
    xmlLabel = new JLabel();
    getContentPane().setLayout(new java.awt.BorderLayout(10, 10));

    addInternalFrameListener(new javax.swing.event.InternalFrameListener()
    {
      public void internalFrameClosed(InternalFrameEvent ie)
      {
        // Set the SyncUp icon to black again
        m_cmc.setForegroundColor(m_cmc.syncupButton, false);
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
    infoPanel.setLayout(new java.awt.BorderLayout(10, 10));

    infoPanel.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(153, 153, 153)));
    errorLabel.setFont(new java.awt.Font("Dialog", 0, 12));
    errorLabel.setText("    Connecting to State SyncUp");
    infoPanel.add(errorLabel, "Center");
    errorLabel.setBounds(40,40,500,32);
    errorLabel.setPreferredSize(new java.awt.Dimension(386,17));
    infoLabel = new JLabel();
    infoPanel.add(infoLabel, "North");
    infoLabel.setFont(new java.awt.Font("Dialog", 0, 12));
    infoLabel.setBounds(40,30,500,16);
    infoLabel.setPreferredSize(new java.awt.Dimension(662,16));
    infoLabel.setText("    Connecting to State SyncUp");
    getContentPane().add(infoPanel, "North");
    infoPanel.setPreferredSize(new java.awt.Dimension(664, 70));
    xmlLabel.setFont(new java.awt.Font("Dialog", 0, 12));
    xmlLabel.setText("Contents of the State SyncUp: ");
    xmlPanel.add(xmlLabel, new AnchorConstraint(3, 141, 77, 36, 1, 2, 0, 1));
    xmlLabel.setPreferredSize(new java.awt.Dimension(500, 12));
    xmlContents.setFont(new java.awt.Font("Dialog", 0, 12));
    xmlContents.setBounds(40,39,1,1);
    // Placeholder lines give the text area a scrollable height before the real contents replace
    // it.
    xmlContents.setText("Hello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\nHello\n");
    xmlContents.setEditable(false);
    xmlContents.setCaretPosition(0);
    xmlScroller.getViewport().add(xmlContents);
    xmlContents.setPreferredSize(new java.awt.Dimension(665, 908));
    // Keeps a vertical scroll bar always shown and a horizontal one never shown.
    xmlScroller.setVerticalScrollBarPolicy(22);
    xmlScroller.setHorizontalScrollBarPolicy(32);
    xmlPanel.add(xmlScroller, new AnchorConstraint(26, 969, 953, 26, 2, 1, 1, 1));
    xmlScroller.setPreferredSize(new java.awt.Dimension(626, 127));
    getContentPane().add(xmlPanel, "Center");
    xmlPanel.setPreferredSize(new java.awt.Dimension(388, 16));
    closeButton.setFont(new java.awt.Font("Dialog", 1, 13));
    closeButton.setText("Close");
    closeButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        closeButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(closeButton, new AnchorConstraint(144, 478, 881, 300, 1, 1, 1, 1));
    closeButton.setPreferredSize(new java.awt.Dimension(69, 28));
    refreshButton.setFont(new java.awt.Font("Dialog", 1, 13));
    refreshButton.setText("Refresh");
    refreshButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        refreshButtonActionPerformed(evt);
      }
    });
    buttonPanel.add(refreshButton, new AnchorConstraint(144, 702, 881, 490, 1, 1, 1, 1));
    refreshButton.setPreferredSize(new java.awt.Dimension(82, 28));
    buttonPanel.setPreferredSize(new java.awt.Dimension(664, 51));
    getContentPane().add(buttonPanel, "South");
    // Packing first lays out the preferred sizes; the bounds set afterwards then override the
    // packed size.
    pack();
    try
    {
      // setMaximum can be vetoed by a listener; the empty catch means the bounds below are skipped
      // in that case but the frame still opens.
      setMaximum(true);
      setBounds(0,0,674,335);
      setPreferredSize(new java.awt.Dimension(398,237));
      getContentPane().setSize(370,194);
      setPreferredSize(new java.awt.Dimension(674,335));
    }
    catch (Exception ex)
    {
    }
  }

  private void closeButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    doDefaultCloseAction();
  }
  
  /**
   * A new state registry is to be set. Resize
   * the panel and set the content.
   */
  private void resizePanelAndSetContent(int srRoot)
  {
    // Written with pretty-printing so each element is on its own line, which the row and column
    // sizing below relies on.
    String stateRegistryContent = Node.writeToString(srRoot , true);
		
    // If we have some content, expand the panel.
    if (stateRegistryContent != null && stateRegistryContent.length() > 0)
    {
    	// Starts at 10, not 0, so the text area always gets at least ten rows more than the
    	// newline count; content with 3 newlines gets 13 rows.
    	int numNewLines = 10;          
      int nextIndex   = -1;
      int previousIndex  = -1;
            
      // The minimum length
      int lineLength     = 10;
      
      // Get the number of new lines so that we can make the
      // amount of rows the same.
      while ((nextIndex = stateRegistryContent.indexOf('\n', previousIndex + 1)) != -1)
      {
        // Update the line length if required
        if ((nextIndex - previousIndex) > lineLength)
        {
          // Difference between consecutive newline positions, so it counts the newline itself;
          // lines "ab\ncdefghijklm\n" give widths 3 and 11, and the column count becomes 11. Only
          // lines longer than the minimum of 10 change it, and text after the last newline is
          // never measured.
          lineLength = (nextIndex - previousIndex);
        }
            
        previousIndex = nextIndex;
        ++numNewLines;
      } 
              
      // Resize the text area
      xmlContents.setRows(numNewLines);
      xmlContents.setColumns(lineLength);
                    
      // Set the text.
      xmlContents.setText(stateRegistryContent);
    }
  }

  /** Do syncup refresh.
    */
  private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    // A failed connection in the constructor leaves m_syncUp null; Refresh then retries it, and
    // the check below skips reading the registry if the retry also fails.
    if(m_syncUp == null)
    {
      errorLabel.setText("");
      infoLabel.setText("    Connecting to syncup information, residing inside the local monitor.");
        
      // Model is not initialized during first run; try to initialize it now
      try 
      {
        m_syncUp = initializeSyncup();
        infoLabel.setText("    Connected to syncup information, residing inside the local monitor.");
      } 
      catch(Exception ex) 
      {
        infoLabel.setText("    Failed to connect to local syncup instance! Is the monitor up and running?");
        errorLabel.setText("    Error: "+ex.toString());
        xmlContents.setText("-- contents could not be retrieved --");
      }
    }
    
    // Checked again rather than using an else, so a connection made by the retry above is shown in
    // the same click.
    if(m_syncUp != null)
    {
      // Get the state registry
      int srRoot = m_syncUp.getStateRegistry().getRoot();
      
      try 
      {
        // Set the state registry information
        resizePanelAndSetContent(srRoot);
      } 
      finally 
      {
        // Same ownership rule as in the constructor: the node from getRoot() is released after
        // each refresh, whether or not rendering succeeded.
        Node.delete(srRoot);
      }
    }
      
    // Position the scroller for the state registry information at the top
    xmlContents.setCaretPosition(0);
  }
	
 /** Returns the name of the local host.
   * @return The name of the local host.
   */
  private String getLocalHostName() throws UnknownHostException 
  {
    InetAddress localhost = InetAddress.getLocalHost();
  
    // Only the part before the first dot is kept, so "host.example.org" becomes "host"; a name
    // starting with a dot (index 0) is returned unchanged.
    int firstDot = localhost.getHostName().indexOf('.');
    if (firstDot > 0) 
    {
      return localhost.getHostName().substring(0, firstDot);
    }
    return localhost.getHostName();
  }
  
  /**
   * Returns the remote SyncUp instance for the directory.
   * 
   * @return The SyncUp instance to be used.
   * @throws DirectoryException In case the directory configuration could not be retrieved.
   */
  private SyncUp initializeSyncup() throws DirectoryException, SyncUpException
  {
    return SyncUp.getRemoteSyncUp(m_directory);
  }
 
  /**
   * Returns the monitor name that applies for this instance of the 
   * SyncUp administrator.
   * 
   * @return The monitor name, or null if no monitor entry was found.
   * @throws DirectoryException In case the local host name could not be retrieved.
   */
  private String getMonitorName() throws DirectoryException
  {
    String computerName = null; 
    
    try 
    {
      computerName = getLocalHostName();
    } 
    catch (UnknownHostException ex) 
    {
       // Turns the host lookup failure into a DirectoryException so callers deal with a single
       // exception type.
       throw new DirectoryException("Failed to retrieve local host name", DirectoryException.Server_Implementation_Failure, ex);
    }
    
    String monitorName = null;
    // The search filter is built from the short host name, matching an entry named monitor@
    // followed by that name.
    DirectorySearchResults res = m_directory.searchResults(m_directory.getDirectorySearchRoot(), 2,  "cn=monitor@"+computerName, null, false);
    if (res.hasMoreElements()) 
    {
      // Only the first match is used; with no match the method returns null.
      monitorName = res.next().getDN();
    }
    
    return monitorName;
  }
    
  /////////////////////////////////////////////////////////////////////
  // Private data
  /////////////////////////////////////////////////////////////////////
  // Variables declaration
  private JLabel infoLabel;
  private JLabel errorLabel;
  private JButton closeButton;
  private JButton refreshButton;
  private JPanel infoPanel;
  private JPanel xmlPanel;
  private JPanel buttonPanel;
  private JLabel xmlLabel;
  private JTextArea xmlContents;
  private JScrollPane xmlScroller;
  // End of variables declaration
}
