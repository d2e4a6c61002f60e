/*
 * Presents an internal-frame form for viewing and editing the license configuration kept in the
 * directory, and for registering this machine with a license master. On open and on reconnect, the
 * logon form supplies the directory details. The stored license is then read into paired fields,
 * each holding a working value and a snapshot, and the widgets are filled from them. Widget
 * listeners copy edits back into the working fields. Save compares them with the snapshot,
 * validates the key, writes the license, registers or unregisters with the old and new master
 * hosts, then reloads so the snapshot matches what was stored.
 */
package com.valmeren.license.form;

import com.valmeren.directory.DirectoryException;
import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.license.LicStore;
import com.valmeren.license.Monitor;
import com.valmeren.license.soap.Connection;
import com.valmeren.license.soap.GetRemoteWebServerType;
import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.tools.admin.ldap.AdminRepositoryManager;
import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class LicConfig extends javax.swing.JInternalFrame {
  private LDAPConnection directory;
  LogonForm logonForm;
  CordysManagementConsole cmc;

  /**
   * Each setting has a working value, changed by the widget listeners, and a ...Save snapshot
   * taken by loadForm. isLicDataUpdated compares the two, and registerUnRegisterMachine reads the
   * snapshot as the previous state.
   */
  private String m_customer, m_customerSave;
  private String m_instance, m_instanceSave;
  private boolean m_standAlone, m_standAloneSave;
  private boolean m_isMaster, m_isMasterSave;
  private String m_licenseOrgHost, m_licenseOrgHostSave;
  private String m_masterHost, m_masterHostSave;
  private String m_masterLicenseOrgHost, m_masterLicenseOrgHostSave;
  private boolean m_isAutoUpdate, m_isAutoUpdateSave;
  private String m_key, m_keySave;
  /**
   * Copied from the logon form by getLDAPData. They are used to store the license and to read it
   * back in createContributorNode, and m_ldapHost also goes into the key base built in
   * getKeyExpireDays.
   */
  private String m_ldapHost;
  private int m_ldapPort;
  private String m_ldapUser;
  private String m_ldapPassword;

  private javax.swing.JLabel jLabelCustomerName;
  private javax.swing.JButton jButtonSave;
  private javax.swing.JPanel jPanelConfiguration;
  private javax.swing.JLabel jLabelInstallType;
  private javax.swing.JComboBox jComboBoxType;
  private javax.swing.JTextField jTextFieldCustomerName;
  private javax.swing.JLabel jLabelMasterMachine;
  private javax.swing.JTextField jTextFieldMasterMachine;
  private javax.swing.JTextField jTextFieldInstanceName;
  private javax.swing.JLabel jLabelExpires;
  private javax.swing.JTextArea jTextAreaKey;
  private javax.swing.JLabel jLabelInstanceName;
  private javax.swing.JLabel jLabelKey;
  private javax.swing.JToolBar jToolBar;
  private javax.swing.JCheckBox jCheckBoxIsAutoUpdate;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JPanel jPanel1;


  public LicConfig(CordysManagementConsole _cmc, LDAPConnection _directory,LogonForm _logonForm) {
    // These arguments make the frame closable but not resizable, maximizable or iconifiable;
    // initComponents later replaces the title.
    super("LIC Configuration", false, true, false, false);

    directory = _directory;
    logonForm=_logonForm;
    cmc=_cmc;
    setFrameIcon(new javax.swing.ImageIcon(CordysManagementConsole.class.getResource("license-cofiguration.gif")));
    // Both component steps must run before loadForm, because loading writes straight into the
    // widgets and selects a combo index that exists only once formatComponents has added both
    // items.
    initComponents();
    formatComponents();

    if (!getLDAPData())
      this.exitForm(null);

    loadForm();
  }


  /**
   * Copies the logon form's server, port, user and password. The server is replaced by the
   * loopback address when it equals this machine's short host name, ignoring case, and the
   * bus.socket.localloop property is true.
   */
  private boolean getLDAPData() {
    m_ldapHost = logonForm.getServer();
    if (m_ldapHost.equalsIgnoreCase(getLocalHostName())
        && EIBProperties.getBoolean("bus.socket.localloop"))
      m_ldapHost = "127.0.0.1";
    m_ldapPort = logonForm.getPort();
    m_ldapUser = logonForm.getUser();
    m_ldapPassword = logonForm.getPassword();
    return true;
  }
  
  /**
   * Returns the local host name up to its first dot, so "host1.lan" gives "host1". A name with no
   * dot, or one whose first character is a dot, comes back whole, and an unresolvable local host
   * gives "". Because only the short form is returned, a logon server given as a fully qualified
   * name never matches in getLDAPData.
   */
  private String getLocalHostName() {
    try {
      InetAddress localhost = InetAddress.getLocalHost();
      int firstDot = localhost.getHostName().indexOf('.');
      if (firstDot > 0)
        return localhost.getHostName().substring(0, firstDot);
      else
        return localhost.getHostName();
    } catch (UnknownHostException uhe) {
      return "";
    }
  }

  /**
   * Loads the stored license, shows it, then copies every working field into its ...Save twin. The
   * snapshot is what Save later diffs against, so it must be taken after loading, including after
   * getKeyExpireDays may have turned auto-update off. A throwable from loading or display skips
   * the snapshot step and shows an error dialog.
   */
  public void loadForm() {
    try {
      loadLicenseData();
      showDataOnForm();
      m_customerSave = m_customer;
      m_instanceSave = m_instance;
      m_standAloneSave = m_standAlone;
      m_isMasterSave = m_isMaster;
      m_licenseOrgHostSave = m_licenseOrgHost;
      m_masterHostSave = m_masterHost;
      m_masterLicenseOrgHostSave = m_masterLicenseOrgHost;
      m_keySave = m_key;
      m_isAutoUpdateSave = m_isAutoUpdate;
    } catch (Throwable t) {
      handleError(t, "Loading Form failed.");
    }
  }


  /**
   * Reads the stored license data into the fields, using defaults when none
   * is available.
   */

  private void loadLicenseData() {
    // li stays null when loading throws, so after the error dialog the defaults below apply and
    // the "no license information" warning appears as well.
    LicInfo li = null;

    try {
      li = LicStore.load(logonForm.getConnection());
    } catch (Throwable t) {
      handleError(t, "Loading License Configuration failed.");
    }

    // Defaults are a standalone, non-master install with auto-update on and every text empty.
    if (li == null) {
      m_customer = "";

      m_instance = "";

      m_standAlone = true;
      m_isMaster = false;
      m_masterHost = "";
      m_licenseOrgHost = "";
      m_masterLicenseOrgHost = "";
      m_key = "";
      m_isAutoUpdate = true;

      JOptionPane.showMessageDialog(this, "There is no license information available.",
                                    "Load License Configuration",
                                    JOptionPane.WARNING_MESSAGE);
    } else {

      String value = LicHelper.getElementFromKeyBase(li.getLicenseBase(), "customer");

      m_customer = value == null ? "" : value;
      value = LicHelper.getElementFromKeyBase(li.getLicenseBase(), "instance");
      m_instance = value == null ? "" : value;
      // The type element decides both flags: "standalone" sets m_standAlone, "master" sets
      // m_isMaster, and any other value or none leaves both false, which the form shows as the
      // Multiple choice.
      String licType = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(), "type");
      m_standAlone = "standalone".equals(licType);
      m_isMaster = "master".equals(licType);

      value = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(), "masterws");

      m_masterHost = (value == null ? "" : value);

      // Both org-host fields are filled from the same licorgws element; saveLicUpdates picks one
      // of them according to m_standAlone.
      value = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(), "licorgws");
      m_masterLicenseOrgHost = value == null ? "" : value;

      value = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(), "licorgws");
      m_licenseOrgHost = value == null ? "" : value;

      // A missing autoupdate element means on; otherwise only the exact text "true" turns it on.
      value = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(), "autoupdate");
      m_isAutoUpdate = value == null ? true : value.equals("true");
      value = li.getLicenseKey();
      m_key = value == null ? "" : value;
      // The key is checked only when license data was found. This sets the expiry label and may
      // hide the auto-update box and clear m_isAutoUpdate, all before loadForm takes its snapshot.
      getKeyExpireDays();
    }
  }


  /**
   * Index 0 of the type combo is Standalone and 1 is Multiple, matching formatComponents; the
   * master-machine label and field are enabled only for Multiple.
   */
  private void showDataOnForm(){

      jTextFieldCustomerName.setText(m_customer);
      jTextFieldInstanceName.setText(m_instance);
      jTextAreaKey.setText(m_key);
      jComboBoxType.setSelectedIndex(m_standAlone ? 0 : 1);
      jLabelMasterMachine.setEnabled(!m_standAlone);
      jTextFieldMasterMachine.setEnabled(!m_standAlone);
      jTextFieldMasterMachine.setText(m_masterHost);
      jCheckBoxIsAutoUpdate.setSelected(m_isAutoUpdate);
  }

  /**
   * Checks m_key against a key base built from customer, instance and directory host, and reports
   * the days left on the expiry label. If any step throws, it shows an error dialog, sets the
   * label to "Invalid License Key." and returns false. The Save handler relies on that false to
   * stop before storing.
   */
  private boolean getKeyExpireDays() {
    int type;

    try {

      // A loopback host set by getLDAPData is swapped for this machine's host name before the key
      // base is built. The swap stays in m_ldapHost, so later stores and read-backs also connect
      // by that name.
      if (m_ldapHost.startsWith("127.0.0.1")) {
        try {
          m_ldapHost = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException uhe) {
          throw new RuntimeException(uhe);
        }
      }

      String keybase = LicHelper.makeKeyBase(m_customer, m_instance, m_ldapHost);

      int duration = Monitor.getDaysToExpire(m_key, keybase);

      type = Monitor.getTypeOfLicense(m_key,keybase);

      // License type 1 is the only one that offers the auto-update box; for every other type the
      // box is hidden and auto-update is forced off.
      if(type == 1){
          jCheckBoxIsAutoUpdate.setVisible(true);
      }else{
          jCheckBoxIsAutoUpdate.setVisible(false);
          m_isAutoUpdate = false;

      }

      // A positive duration is days remaining; zero or less is days since expiry, negated for
      // display. For example, 5 gives "expires after 5 days", 1 gives "after 1 day", -3 gives
      // "expired since 3 days" and 0 gives "expired since 0 day". Style 1 in the Font constructor
      // is bold.
      if (duration > 0 ){
        jLabelExpires.setBounds(30, 275, 260, 20);
        jLabelExpires.setFont(new java.awt.Font("null", 1, 12));

        if( duration > 1)
           jLabelExpires.setText("License expires after " + duration + " days.");
        else
          jLabelExpires.setText("License expires after " + duration + " day.");

    
      }else{
           jLabelExpires.setBounds(30, 275, 260, 20);
           jLabelExpires.setFont(new java.awt.Font("null", 1, 12));

          if( -duration> 1)
            jLabelExpires.setText("License expired since " + (-duration) + " days.");
          else
            jLabelExpires.setText("License expired since " + (-duration) + " day.");
      }



    } catch (Throwable t) {
      handleError(t, "Invalid License Key.");
      jLabelExpires.setBounds(30, 275, 260, 20);
      jLabelExpires.setText("Invalid License Key.");
      return false;
    }

    return true;
  }

  /**
   * Returns true when any working field differs from its loadForm snapshot. Strings are compared
   * by calling equals on the snapshot value, so loadForm must have completed its snapshot step
   * first.
   */
  private boolean isLicDataUpdated() {
    boolean noChangeMade = m_customerSave.equals(m_customer) &&
                           m_instanceSave.equals(m_instance) &&
                           m_standAloneSave == m_standAlone &&
                           m_isMasterSave == m_isMaster &&
                           m_licenseOrgHostSave.equals(m_licenseOrgHost) &&
                           m_masterHostSave.equals(m_masterHost) &&
                           m_masterLicenseOrgHostSave.equals(m_masterLicenseOrgHost) &&
                           m_keySave.equals(m_key) &&
                           m_isAutoUpdateSave == m_isAutoUpdate;

    return !noChangeMade;
  }

  /**
   * Builds the license record from the working fields and writes it to the directory with the
   * copied credentials. Any failure shows a message and returns false without touching master
   * registration. The key base here is made from customer and instance only, unlike the three-part
   * base used for validation.
   */
  private boolean saveLicUpdates() {

    String licenseBase = LicHelper.makeKeyBase(m_customer, m_instance);
    // Three type strings can result. Standalone gives "standalone"; otherwise a set m_isMaster
    // gives "master" and anything else "secondary". m_isMaster is set only when loading, never by
    // the form.
    String type = m_standAlone ? "standalone" : (m_isMaster ? "master" : "secondary");
    String licenseOrg = m_standAlone ? m_licenseOrgHost : m_masterLicenseOrgHost;
    String autoupdate = (m_isAutoUpdate ? "true" : "false");
    String licenseConfig = LicHelper.makeLicenseConfig(type, m_masterHost, licenseOrg, autoupdate);

    LicInfo li = new LicInfo(licenseBase, m_key, licenseConfig);

    try {
      LicStore.store(li, m_ldapHost, m_ldapPort, m_ldapUser, m_ldapPassword);
    } catch (DirectoryException lde) {
      // Result code 65 gets a dedicated schema-extension warning instead of the generic error
      // dialog.
      if (lde.getLDAPResultCode()== 65) {
        JOptionPane.showMessageDialog(this,
                                      "LDAP schema needs to be extended for storing License Data.\n"+
                                      "Please extend the LDAP schema",
                                      "Close", JOptionPane.WARNING_MESSAGE);
        return false;
      } else {
        handleError(lde,"Configuring License failed (" +lde.getLDAPErrorMessage() + ").");
        return false;
      }
    } catch (Throwable t) {
      handleError(t, "Configuring License failed.");
      return false;
    }

     // Registration runs only after a successful store, because createContributorNode reads the
     // license back from the directory.
     registerUnRegisterMachine();

    return true;
  }

  /**
   *This method deal with registration of license master.
   */
  private void registerUnRegisterMachine(){

    //if current machine is not a standalone machine then only give a chance unregister
     if(!m_standAlone){
      // Reached only for Multiple installs. When the master host changed, the machine is
      // unregistered from the old master if one was set, then registered with the new one if one
      // is set. Each call has its own try, so a failed unregister does not stop the register. The
      // ...Save fields still hold the pre-save state here because loadForm runs only after this
      // method.
      if(!m_masterHost.equals(m_masterHostSave)){
        try{
       //------ UnRegister the contributor from the previous master
              if(m_masterHostSave.trim().length() > 0){
                   // The unregister request goes to the gateway resolved from the snapshot master
                   // host, so it reaches the master the contributor was previously registered
                   // with.
                   Connection.send("unRegister", "http://schemas.cordys.com/1.0/licensemaster", createContributorNode(), getGatewayOfUnRegisteringLicenseMaster());
           }
            }
          catch(Throwable t){
                handleError(t, "Unable to UnRegister the contributor from master.");
           }
        try{
        //------ Register the contributor to Master Server
            if(m_masterHost.trim().length() > 0){
                Connection.send("register", "http://schemas.cordys.com/1.0/licensemaster", createContributorNode(), getGatewayOfRegisteringLicenseMaster());
            }
        }catch(Throwable m_t1){
            handleError(m_t1, "Unable to Register the contributor with master.");
        }
     }
    //this block is for previous standalone and later switched to non-stand alone
    if(m_standAloneSave){
      // Runs whenever the snapshot says standalone, so a switch from Standalone to Multiple
      // registers with the master even if the host text did not change.
      try{
       //------ Register the contributor to Master Server
            if(m_masterHost.trim().length() > 0){
                Connection.send("register", "http://schemas.cordys.com/1.0/licensemaster", createContributorNode(), getGatewayOfRegisteringLicenseMaster());
            }
        }
        catch(Throwable m_t1){
            handleError(m_t1, "Unable to Register the contributor with master.");
        }
    }
   }
   else{
     //if current machine is a standalone machine but it was registered to some machine master ,then unregister machine from master host
       try{
       //------ UnRegister the contributor from master server
              if(m_masterHostSave.trim().length()>0){
                   // Switching to, or staying on, Standalone unregisters from the snapshot master
                   // whenever one was recorded.
                   Connection.send("unRegister", "http://schemas.cordys.com/1.0/licensemaster", createContributorNode(), getGatewayOfUnRegisteringLicenseMaster());
               }
        }
       catch(Throwable t){
                handleError(t, "Unable to UnRegister the contributor from master.");
        }
    }

  }

  
  /**
   * Reads the just-stored license back from the directory and converts its license base to an XML
   * node handle. The text of its machine element is then wrapped in contributor and machine tags.
   * Any failure prints the stack trace and returns "". The finally block frees the handle, which
   * is still 0 if loading failed before conversion.
   */
  private String createContributorNode() {
    int keybase = 0;
    try{
      LicInfo li = LicStore.load(m_ldapHost,m_ldapPort,m_ldapUser,m_ldapPassword);
      keybase = LicHelper.toXML(li.getLicenseBase());
      return "<contributor>" + "<machine>" +
                  Node.getData(Find.firstMatch(keybase, "?<keybase><machine>"), "machine") +
                  "</machine>" + "</contributor>";
    } catch(Throwable t){
        t.printStackTrace();
        return "";
    } finally {
      Node.delete(keybase);
    }
  }
  

  /**
   * Resolves the web gateway of the master recorded in the snapshot, that is, the one in force
   * before this save.
   */
  private String getGatewayOfUnRegisteringLicenseMaster() {
    return GetRemoteWebServerType.getRemoteWebServer(m_masterHostSave);
  }

  /**
   * Resolves the web gateway of the master just entered on the form.
   */
  private String getGatewayOfRegisteringLicenseMaster() {
    return GetRemoteWebServerType.getRemoteWebServer(m_masterHost);
  }

   /**
    * Every error path ends here: the stack trace is printed to standard error, then a modal error
    * dialog owned by this frame is shown.
    */
   private void handleError(Throwable t, String msg) {
    t.printStackTrace();
    JOptionPane.showMessageDialog(this, msg, "ERROR",JOptionPane.ERROR_MESSAGE);
  }


  /**
   * Fills the installation type choices.
  */
  private void formatComponents() {
    // Item order matters, because showDataOnForm and the combo handler treat index 0 as
    // standalone. clearForm(false) removes these items, which is why connectLICConfig adds them
    // again.
    jComboBoxType.addItem("Standalone");
    jComboBoxType.addItem("Multiple");
  }

  /**
   * Create the GUI.
   */
  private void initComponents() {

   // Fonts go into the UIManager defaults first so that every component created below picks them
   // up. The defaults are global, so components created later elsewhere in the application get
   // them too.
   setDefaultFont();

    jButtonSave = new javax.swing.JButton(new javax.swing.ImageIcon(AdminRepositoryManager.class.getResource("CCMU save.gif")));
    jButtonSave.setToolTipText("Save");
    jButtonSave.setMargin(new java.awt.Insets(2, 5, 2, 5));
    jButtonSave.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSaveActionPerformed(evt);
      }
    });

    jToolBar = new javax.swing.JToolBar();
    getContentPane().setLayout(new java.awt.BorderLayout());
    jToolBar.setLayout(new java.awt.BorderLayout());
    jToolBar.setFloatable(false);
    // Rollover is enabled only when the first three characters of java.vm.version parse above 1.3;
    // for example, "1.4.2" gives 1.4.
    Float _javaVersion = new Float(System.getProperty("java.vm.version").substring(0,3));
    if (_javaVersion.compareTo(new Float("1.3"))>0)
      jToolBar.setRollover(true);

    setTitle("License Configuration");
    setName("LicConfig");
    addInternalFrameListener(new javax.swing.event.InternalFrameListener(){

      // Closing the frame calls the console's setForegroundColor with false for its
      // license-configuration button.
      public void internalFrameClosed(javax.swing.event.InternalFrameEvent ie){
 	      cmc.setForegroundColor(cmc.licConfigButton , false);
      }
      public void internalFrameOpened(javax.swing.event.InternalFrameEvent ie){}
      public void internalFrameClosing(javax.swing.event.InternalFrameEvent ie){}
      public void internalFrameIconified(javax.swing.event.InternalFrameEvent ie){}
      public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent ie){}
      public void internalFrameActivated(javax.swing.event.InternalFrameEvent ie){}
      public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent ie){}
    });

    jScrollPane1 = new javax.swing.JScrollPane();
    jPanel1 = new javax.swing.JPanel();
    jLabelCustomerName = new javax.swing.JLabel();
    jLabelInstanceName = new javax.swing.JLabel();
    jLabelMasterMachine = new javax.swing.JLabel();
    jLabelKey = new javax.swing.JLabel();
    jLabelExpires = new javax.swing.JLabel();
    jTextFieldCustomerName = new javax.swing.JTextField();
    jTextFieldInstanceName = new javax.swing.JTextField();
    jTextFieldMasterMachine = new javax.swing.JTextField();
    jTextAreaKey = new javax.swing.JTextArea();
    jLabelInstallType = new javax.swing.JLabel();
    jComboBoxType = new javax.swing.JComboBox();
    jCheckBoxIsAutoUpdate = new javax.swing.JCheckBox();


    jScrollPane1.setViewportBorder(new javax.swing.border.EtchedBorder());
    // Grid rows run top to bottom: type label and combo in rows 1 and 2, customer 3 and 4, site 5
    // and 6, master machine 7 and 8, key 9 and 10, auto-update box 12 and expiry label 14. The
    // large right insets keep the inputs narrow.
    jPanel1.setLayout(new java.awt.GridBagLayout());

    jLabelCustomerName.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelCustomerName.setText("Registered Customer Name");
    GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();

    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
    jPanel1.add(jLabelCustomerName, gridBagConstraints);

    jLabelInstanceName.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelInstanceName.setText("Registered Site Name");
    gridBagConstraints = new java.awt.GridBagConstraints();

    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
    jPanel1.add(jLabelInstanceName, gridBagConstraints);

    jLabelMasterMachine.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelMasterMachine.setText("Master Machine");
    gridBagConstraints = new java.awt.GridBagConstraints();

    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
    jPanel1.add(jLabelMasterMachine, gridBagConstraints);

    jLabelKey.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelKey.setText("Key");
    gridBagConstraints = new java.awt.GridBagConstraints();

    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
    jPanel1.add(jLabelKey, gridBagConstraints);


    jCheckBoxIsAutoUpdate.setHorizontalAlignment(SwingConstants.LEFT);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 12;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    jCheckBoxIsAutoUpdate.setText("Send Usage Report Automatically.");
    jCheckBoxIsAutoUpdate.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jCheckBoxIsAutoUpdateActionPerformed(evt);
      }
    });

    jPanel1.add(jCheckBoxIsAutoUpdate, gridBagConstraints);

    jLabelExpires.setHorizontalAlignment(SwingConstants.LEFT);
    gridBagConstraints = new java.awt.GridBagConstraints();
    // This text is replaced by getKeyExpireDays once a key is checked.
    jLabelExpires.setText("Debug");
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 14;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(20, 10, 200, 0);
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    jPanel1.add(jLabelExpires, gridBagConstraints);

    jTextFieldCustomerName.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(3, 10, 0, 500);
    jPanel1.add(jTextFieldCustomerName, gridBagConstraints);
    jTextFieldInstanceName.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));


    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(3, 10, 0, 500);
    jPanel1.add(jTextFieldInstanceName, gridBagConstraints);
    jTextFieldMasterMachine.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 500);
    jPanel1.add(jTextFieldMasterMachine, gridBagConstraints);

    jTextAreaKey.setRows(2);
    jTextAreaKey.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 200);
    jPanel1.add(jTextAreaKey, gridBagConstraints);

    jLabelInstallType.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelInstallType.setText("Installation Type");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
    jPanel1.add(jLabelInstallType, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 500);
    jPanel1.add(jComboBoxType, gridBagConstraints);

    jComboBoxType.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBoxTypeActionPerformed(evt);
      }
    });

    // Code for dealing with the focus lost of jTextFieldCustomerName
    jTextFieldCustomerName.addFocusListener(new java.awt.event.FocusAdapter() {
      // Text edits reach the working fields only when a field loses focus, and Save compares those
      // fields, not the widget text.
      public void focusLost(java.awt.event.FocusEvent evt) {
        jTextFieldCustomerNameFocusLost(evt);
      }
    });

    // Code for dealing with the focus lost of jTextAreaKey
    jTextAreaKey.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        jTextAreaKeyFocusLost(evt);
      }
    });

    // Code for dealing with the focus lost of jTextFieldMasterMachine
    jTextFieldMasterMachine.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        jTextFieldMasterMachineFocusLost(evt);
      }
    });

     // Code for dealing with the focus lost of jTextFieldInstanceName
    jTextFieldInstanceName.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        jTextFieldInstanceNameFocusLost(evt);
      }
    });

    jScrollPane1.setViewportView(jPanel1);
    jToolBar.add(jButtonSave,BorderLayout.WEST);

    JPanel jp = new javax.swing.JPanel();

    getContentPane().add(jToolBar,BorderLayout.NORTH);
    getContentPane().add(jScrollPane1,BorderLayout.CENTER);
    getContentPane().add(jp,BorderLayout.SOUTH);

    // setMaximum can be vetoed; the exception is ignored and the packed size is kept.
    pack();

    try{
      setMaximum(true);
    } catch(Exception pve){}

  }

  /**
   * Re-rendering after the toggle rewrites every widget from the working fields.
   */
  private void jCheckBoxIsAutoUpdateActionPerformed(java.awt.event.ActionEvent evt) {
    m_isAutoUpdate = jCheckBoxIsAutoUpdate.isSelected();
    showDataOnForm();
  }

  private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {
    // The length check reads the text area directly rather than m_key, and rejects any key longer
    // than 71 characters before anything else runs.
    int lenOfKey = jTextAreaKey.getText().length();

    if (lenOfKey > 71){
      JOptionPane.showMessageDialog(this, "Invalid License Key.","ERROR", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Save runs in this order: return if nothing changed, stop on an invalid key, then store,
    // register, and reload to refresh the snapshot. The result of saveLicUpdates is not checked,
    // so the form also reloads from the directory after a failed store.
    if (!isLicDataUpdated())
      return;

    if (!getKeyExpireDays())
      return;

    saveLicUpdates();
    loadForm();
  }

  private void jTextAreaKeyFocusLost(java.awt.event.FocusEvent evt) {
    m_key = jTextAreaKey.getText();
  }

  private void jTextFieldMasterMachineFocusLost(java.awt.event.FocusEvent evt) {
    m_masterHost = jTextFieldMasterMachine.getText();
  }

  private void jTextFieldInstanceNameFocusLost(java.awt.event.FocusEvent evt) {
    m_instance = jTextFieldInstanceName.getText();
  }

  private void jTextFieldCustomerNameFocusLost(java.awt.event.FocusEvent evt) {
    m_customer = jTextFieldCustomerName.getText();
  }

  /**
   * Only m_standAlone follows the combo. The master field is redisplayed from m_masterHost and
   * enabled only for Multiple.
   */
  private void jComboBoxTypeActionPerformed(java.awt.event.ActionEvent evt) {
    m_standAlone = jComboBoxType.getSelectedIndex() == 0;
    jLabelMasterMachine.setEnabled(!m_standAlone);
    jTextFieldMasterMachine.setEnabled(!m_standAlone);
    jTextFieldMasterMachine.setText(m_masterHost);
  }

  private void exitForm(java.awt.event.WindowEvent evt) {
    this.dispose();
  }
  
  /**
   * Empties the type combo and the text inputs, and disables them along with the Save button.
   */
  public void disConnectLICConfig()
  {
   clearForm(false);
  }
  /**
   * Rebinds to a new logon, refills the combo emptied by disConnectLICConfig, reloads, and
   * re-enables the inputs. getLDAPData must run before loadForm, because key validation uses the
   * directory host it sets.
   */
  public void connectLICConfig(LDAPConnection _directory,LogonForm _logonForm)
  {
    this.logonForm=_logonForm;
    this.directory=_directory;
    formatComponents();
    if (!getLDAPData())
      this.exitForm(null);
    loadForm();
    clearForm(true);
  }
  
  public void clearForm(boolean Enabled)
  {
    // With false, the texts and combo items are cleared before disabling; with true, the contents
    // written by loadForm are kept and only re-enabled.
    if(!Enabled)
    {
    jComboBoxType.removeAllItems();
    jTextFieldCustomerName.setText("");
    jTextFieldInstanceName.setText("");
    jTextFieldMasterMachine.setText("");
    jTextAreaKey.setText("");
    jLabelExpires.setText("");
    }
    jComboBoxType.setEnabled(Enabled);
    jTextFieldCustomerName.setEnabled(Enabled); 
    jTextFieldInstanceName.setEnabled(Enabled); 
    jTextFieldMasterMachine.setEnabled(Enabled);
    jTextAreaKey.setEnabled(Enabled);
    jButtonSave.setEnabled(Enabled);
  }


 public void setDefaultFont()
 {
    UIManager.put("TextField.font",getFont());
    UIManager.put("TextArea.font",getFont());
    UIManager.put("Panel.font",getFont());
    UIManager.put("Label.font",getFont());
    UIManager.put("List.font",getFont());
    UIManager.put("CheckBox.font",getFont());
    UIManager.put("OptionPane.font",getFont());
    UIManager.put("Button.font",getFont());
    UIManager.put("InternalFrame.titleFont",getFont());
    UIManager.put("ToolTip.font",getFont());
    UIManager.put("Table.font",getFont());
    UIManager.put("ComboBox.font",getFont());
    UIManager.put("ToolBar.font",getFont());
    UIManager.put("InternalFrame.font",getFont());
  }

  /**
   * Overrides the component font. Every call builds a new plain 12-point font from the configured
   * font name, and setDefaultFont hands it to each UIManager key.
   */
  public java.awt.Font getFont()
  {
    String fontName = EIBProperties.getFontName();
    return new java.awt.Font(fontName, java.awt.Font.PLAIN, 12);
  }

}
