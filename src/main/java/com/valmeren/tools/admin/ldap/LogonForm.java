/*
 * Shows a modal logon dialog that collects an LDAP server, port, administrator name and password,
 * opens and binds an LDAPConnection with them, and can store them as the defaults for this
 * computer. The constructor prefills the fields, taking the server and credentials from
 * ccmu.properties under the install directory when it names a server and from the EIB properties
 * otherwise. OK runs getConnected, which connects, binds and then reads the search root. Only when
 * that read succeeds is the dialog closed, after saveProperties writes the values back to
 * ccmu.properties if the checkbox is ticked. Callers then read the outcome through isConnected,
 * getConnection and the getters.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.directory.ssl.LDAPSSL;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.util.DN;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;


/**
 *
 *
 * A frame to handle the connection settings
 *
 *
 */

public class LogonForm extends JDialog {
    /**
     * Set true by setFlag only when both name and password are filled in, and set false by setFlag
     * otherwise or by Cancel.
     */
    public boolean flag;

    /**
     * Static, so the result of the last OK or Cancel is shared by every LogonForm instance and
     * outlives the dialog.
     */
    public static boolean isConnected = false;
    private LDAPConnection ldapConnection;
    /**
     * When true, getConnected builds an LDAPSSL for the entered server and port before connecting.
     */
    private boolean ldaps = com.valmeren.util.system.EIBProperties.getBoolean("bus.ldap.processor.ssl");
    private String keystore = com.valmeren.util.system.EIBProperties.getProperty("bus.ldap.processor.keystore","");
    /**
     * Creates new form LogonForm
     */
    public LogonForm(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }//end constructor

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jLabel2 = new JLabel();
        jTextField2 = new JTextField();
        jCheckBox1 = new JCheckBox();
        jLabel3 = new JLabel();
        jTextField3 = new JTextField();
        jPanel5 = new JPanel();
        jPanel2 = new JPanel();
        jLabel4 = new JLabel();
        jTextField4 = new JTextField();
        jLabel5 = new JLabel();
        jPasswordField1 = new JPasswordField();
        jPanel3 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();

        setTitle("Logon");
        setModal(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setLayout(new GridLayout(2, 0));

        jPanel4.setLayout(null);

        jLabel1.setText("Server");
        jLabel1.setForeground(java.awt.Color.black);
        jPanel4.add(jLabel1); 
        jLabel1.setBounds(30, 10, 38, 17); 

        // Stays null when the file cannot be loaded; failedToRead then forces the fallback below,
        // so this object is never read in that case.
        Properties CCMUProperties = null;
        boolean failedToRead = false;

        String server = null;
        try{
            CCMUProperties = com.valmeren.util.system.EIBProperties.loadPropertiesFromFile( com.valmeren.util.system.EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "ccmu.properties");
        }catch(Exception e){
            failedToRead = true;
            server = null;
        }
        if(!failedToRead){
            server = CCMUProperties.getProperty( "bus.ccmu.ldap.server", null);
        }
        // Covers both a failed read and a file without the server key; clearing isCCMUProperty
        // makes the name and password below come from the EIB properties too.
        if (server == null) {
            isCCMUProperty = false;
            server = com.valmeren.util.system.EIBProperties.getLDAPServer();
        }

        String port = "389";
        // Splits at the first colon, so "ldaphost:636" gives server "ldaphost" and port "636";
        // without a colon the port stays at 389.
        if (server != null && server.indexOf(":") != -1) { //Look for port number
            port = server.substring(server.indexOf(":") + 1,server.length());
            server = server.substring(0,server.indexOf(":"));
        }

        jTextField1.setText(server);
        jPanel4.add(jTextField1); 
        jTextField1.setBounds(30, 30, 110, 20); 

        jLabel2.setText("Port");
        jLabel2.setForeground(java.awt.Color.black);
        jPanel4.add(jLabel2); 
        jLabel2.setBounds(180, 10, 40, 17); 

        jTextField2.setText(port);
        jPanel4.add(jTextField2); 
        jTextField2.setBounds(180, 30, 60, 21); 

        jCheckBox1.setText("Use as default on this computer");
        jCheckBox1.setSelected(true);
        jPanel4.add(jCheckBox1); 
        jCheckBox1.setBounds(30, 60, 210, 25); 

        jLabel3.setText("Search Root");
        jLabel3.setForeground(java.awt.Color.black);
        jPanel4.add(jLabel3); 
        jLabel3.setBounds(30, 90, 70, 17); 

        // Must run before the search-root field is filled, because it sets rootDescription.
        loadDirectoryRoot();

        jTextField3.setText(rootDescription);
        jTextField3.setEditable(false);
        jTextField3.addActionListener(new java.awt.event.ActionListener()
        {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        jTextField3ActionPerformed(evt);
                    }
                });

        jPanel4.add(jTextField3);
        jTextField3.setBounds(30, 110, 210, 21);
        jPanel1.add(jPanel4);

        jPanel5.setLayout(new BorderLayout());

        jPanel2.setLayout(null);

        jLabel4.setText("Name");
        jLabel4.setForeground(java.awt.Color.black);
        jPanel2.add(jLabel4);
        jLabel4.setBounds(30, 0, 60, 20);
        String usr = isCCMUProperty?CCMUProperties.getProperty("bus.ccmu.administrator.user"):com.valmeren.util.system.EIBProperties.getProperty("bus.administrator.user");
        if (usr != null) {jTextField4.setText(usr);}

        String pwd = isCCMUProperty?CCMUProperties.getProperty("bus.ccmu.administrator.pwd"):com.valmeren.util.system.EIBProperties.getProperty("bus.administrator.pwd");
        // Stored passwords are Base64 text written by encode, so they are decoded before they are
        // shown.
        if (pwd != null) {jPasswordField1.setText(decode(pwd));}

        jPanel2.add(jTextField4);
        jTextField4.setBounds(30, 20, 210, 20);

        jLabel5.setText("Password");
        jLabel5.setForeground(java.awt.Color.black);
        jPanel2.add(jLabel5);
        jLabel5.setBounds(30, 50, 60, 17);


        jPanel2.add(jPasswordField1);
        jPasswordField1.setBounds(30, 70, 210, 21);

        jPanel5.add(jPanel2, BorderLayout.CENTER);

        jButton1.setText("  OK  ");
        jButton1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt){
                jButton1ActionPerformed(evt);
            }
        });

        jPanel3.add(jButton1);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
    
        jPanel3.add(jButton2);
        jPanel5.add(jPanel3, BorderLayout.SOUTH);

        jPanel1.add(jPanel5);
        getContentPane().add(jPanel1, BorderLayout.CENTER);

        pack();
        jButton1.requestFocus();
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Replaces the size chosen by pack with a fixed 280x320, and the next line centres that
        // size on the screen.
        setSize(new java.awt.Dimension(280, 320));
        setLocation((screenSize.width - 280) / 2, (screenSize.height - 320) / 2);
    }//end initComponents

    //Below code is used to decode the password
    private String decode(String encrypted){
        try{
            java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();   
            byte[] bytes = decoder.decode(encrypted);    
            return new String(bytes, "UTF8");  
        } catch(Exception e) {
            return encrypted;
        }
    }

    //Below code is used to encode the password
     String encode(String unencrypted){
        try {
            // Wraps output at 76 characters with the platform line separator and appends one more
            // separator; if encoding throws, the plain text is returned.
            java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
            return encoder.encodeToString(unencrypted.getBytes("UTF8")) + System.lineSeparator();
        } catch(Exception e) {
            return unencrypted;
        }
    }  

    private void jTextField3ActionPerformed(ActionEvent evt) {
    }//end jTextField3ActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt){
        // The dialog stays open whenever getConnected returns false, because getConnected has
        // already shown the reason and the user can edit and retry.
        isConnected = getConnected();
        if (isConnected) { //connection established
             try { 
                if (jCheckBox1.isSelected()) { //default on this computer
                    saveProperties();
                }
                dispose();
            } catch (IOException ioException) { 
                // Reached only if saveProperties throws, and then the dialog stays open with
                // isConnected reset to false.
                JOptionPane.showMessageDialog(this,"Invalid Credentials ", "ERROR",JOptionPane.ERROR_MESSAGE);
                isConnected = false;
            }
        }
    }//end jButton1ActionPerformed

    public void setFlag(){
        // Accepts any non-empty name and password without contacting the server.
        if (!jTextField4.getText().equals("") && jPasswordField1.getPassword().length != 0) {
            // flag is set after dispose, so a caller waiting on the modal dialog may resume before
            // the assignment.
            dispose();
            flag = true;
        }
        else{
            flag=false;
            JOptionPane.showMessageDialog(this,"Invalid Credentials ",
                                          "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Cancel clears both results before closing, so a caller sees a failed logon.
        isConnected = false;
        flag=false;
        dispose();
    }//end jButton2ActionPerformed

    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {
    }//end jCheckBox1ActionPerformed

    /**
     *   Closes the dialog
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        this.setVisible(false);
        dispose();
    }

     /**
     * Return the server entered in the LogonForm.
     *
     */
    public String getServer() {
        return jTextField1.getText();
    }

    /**
     * Return the port entered in the LogonForm.
     *
     */
    public int getPort() {
        // A port that is not a number yields 0, which the connect call in getConnected then
        // receives.
        try { 
            int port = Integer.parseInt(jTextField2.getText()); //jTextField2 holds the port
            return port;
        }
        catch (NumberFormatException exception){
            return 0;
        }
    }

    /**
     * Return the user name entered in the LogonForm.
     *
     */
    public String getUser() {
        return jTextField4.getText();
    }

    /**
     * Return the password entered in the LogonForm.
     *
     */
    public String getPassword() {
        return new String(jPasswordField1.getPassword());
    }

    /**
     * Return the lDAPConnection established in the LogonForm.
     *
     */
    public LDAPConnection getConnection() {
        return ldapConnection;
    }

    /**
     * Return the searchRoot, from which searching will start
     */
    public String getSearchRoot() {
        return jTextField3.getText();
    }

    /**
     * Load the Directory Root from the EIB properties
     */
    private void loadDirectoryRoot() {
        // Uses the parent of the configured DN, so "cn=admin,o=example" becomes "o=example"; a DN
        // with no parent is kept as it is.
        rootDescription = com.valmeren.util.system.EIBProperties.getProperty("ldap.root");
        DN dn = new DN(rootDescription);
        if (dn.getParent() != null) {
            rootDescription = dn.getParent().toString();
        }

        //If no directory root is configured
        //then use the network domain the computer is in.
        takenFromNetwork = false;

        // With no root configured, the root is built from the host name instead: all names found
        // for the local address are joined and everything after the first dot is kept, so
        // "ws1.sales.lan" gives "o=sales.lan".
        if ((rootDescription == null) || (rootDescription.length() == 0)) {
            try {
                InetAddress.getLocalHost();
                InetAddress[] inet = InetAddress.getAllByName(InetAddress.getLocalHost().getHostAddress());
                String domain = "";

                for (int i = 0; i < inet.length; i++) {
                    domain += inet[i].getHostName();
                }

                rootDescription = "o=" + domain.substring(domain.indexOf(".") + 1,domain.length());
                // Marks the root as derived, so getConnected can word its "no such object" message
                // for a network domain.
                takenFromNetwork = true;
            }
            catch (UnknownHostException uhe) {
                JOptionPane.showMessageDialog(new JFrame(),"Cannot find a valid directory root to display",
                                              "ERROR", JOptionPane.ERROR_MESSAGE);
                // No usable root can be built without a host lookup, so the whole process ends
                // with status -1.
                System.exit(-1);
            }
        }
    }

    boolean takenFromNetwork = false;

    private LDAPEntry rootEntry;
    private String rootDescription;

    private JPanel jPanel1;
    private JPanel jPanel4;
    private JLabel jLabel1;
    JTextField jTextField1;
    private JLabel jLabel2;
    JTextField jTextField2;
    JCheckBox jCheckBox1;
    private JLabel jLabel3;
    JTextField jTextField3;
    private JPanel jPanel5;
    private JPanel jPanel2;
    private JLabel jLabel4;
    JTextField jTextField4;
    private JLabel jLabel5;
    JPasswordField jPasswordField1;
    private JPanel jPanel3;
    private JButton jButton1;
    private JButton jButton2;
    /**
     * Starts true and is cleared in the constructor when ccmu.properties names no server.
     */
    private boolean isCCMUProperty = true;

    /**
     * Connects to the LDAP server
     */
    public boolean getConnected(){
        try {
            if(ldaps){
              new LDAPSSL(getServer(),getPort());
            }
            String server = getServer();
            // A blank server skips connecting altogether and goes straight to the "No directory
            // server specified" message below.
            if (server.trim().length() != 0) {
                ldapConnection = new LDAPConnection();
                // With the localloop property set, a server name equal to the short local host
                // name is replaced by the loopback address; getLocalHostName may throw
                // UnknownHostException, which the final catch reports.
                if(server.equalsIgnoreCase(getLocalHostName()) && com.valmeren.util.system.EIBProperties.getBoolean("bus.socket.localloop")){
		            server = "127.0.0.1";
                }
                
                ldapConnection.connect(server,getPort());
                byte[] pwdBytes  = null;
                try{
                    // The bind gets the password as UTF-8 bytes, with the platform charset used
                    // only if UTF-8 is reported unsupported.
                    pwdBytes = getPassword().getBytes("UTF-8");
                }catch(UnsupportedEncodingException usee){
                    pwdBytes = getPassword().getBytes();
                }
                ldapConnection.bind(LDAPConnection.LDAP_V3, getUser(), pwdBytes);
                if (ldapConnection!=null){
                    // try to read the root node
                    LDAPEntry rootEntry = null;

                    try{
                        // Bind alone does not count as success: the search root must also be
                        // readable, so wrong or missing roots are reported here.
                        rootEntry = ldapConnection.read(getSearchRoot());
                        return true;
                    }catch(LDAPException ldapE){
                        if(ldapE.getResultCode() == LDAPException.NO_SUCH_OBJECT){
                            String msg = "The domain " + getSearchRoot() +
                                         " (which is specified in the EIB properties) does not exist " +
                                         "in the Directory Service.\nCannot administer it.";
                            if(takenFromNetwork){
                                msg = "The network domain '" +
                                      getSearchRoot().substring(2,getSearchRoot().length()) +
                                      "' does not have a corresponding LDAP domain in the Directory Service.\nCannot administer it.";
                            }
                            JOptionPane.showMessageDialog(this,msg,
                                                          "Error", JOptionPane.ERROR_MESSAGE);
                            return false; // show the dialog again
                        }
                        else{
                            JOptionPane.showMessageDialog(this,ldapE.toString(),
                                                          "Error", JOptionPane.ERROR_MESSAGE);
                            return false; // show the dialog again
                        }
                    }
                    
                }
                return false;
            }
            JOptionPane.showMessageDialog(this,
                                          "No directory server specified", "Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (LDAPException ldapException){
            // Bad credentials drop the connection reference so getConnection returns null; other
            // LDAP errors are reported as the server not listening on the port.
            if (ldapException.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
                // clear handler
                ldapConnection = null;
                JOptionPane.showMessageDialog(this,"Invalid Credentials", 
                                              "Connect Error",JOptionPane.ERROR_MESSAGE);
            }
            else{
                JOptionPane.showMessageDialog(this,
                                              "LDAP might not be running on " + getServer() + " at port " + getPort() + "",
                                              "Connect Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                                          "Unable to connect to LDAP server : " + getServer(),
                                          "Error", JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    /**
     *Returns the local hostname
     **/
    private String getLocalHostName() throws UnknownHostException{
        InetAddress localhost = InetAddress.getLocalHost();
        // Keeps only the part before the first dot, so "host1.corp.lan" gives "host1"; a name
        // without a dot, or one starting with a dot, is returned whole.
        int firstDot = localhost.getHostName().indexOf('.');

        if(firstDot>0){
            return localhost.getHostName().substring(0,firstDot);
        }
        return localhost.getHostName();
    }

    /**
     * Saves the connection settings to the ccmu.properties file.
     */
     private void saveProperties() throws IOException{
        Properties properties = null;
        try{
            properties = com.valmeren.util.system.EIBProperties.loadPropertiesFromFile( com.valmeren.util.system.EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "ccmu.properties");
        }catch(IOException e){
        }
        // A missing or unreadable file gives an empty Properties, so the save below creates the
        // file instead of failing.
        if(properties == null){
            properties = new Properties();
        }

        // save the server name
        properties.setProperty("bus.ccmu.ldap.server",jTextField1.getText() + ":" + jTextField2.getText());

        // save the user name provided
        String user = jTextField4.getText();
        // An empty name or password is not written, so any value already in the file is kept.
        if (! user.equals("")){
         properties.setProperty("bus.ccmu.administrator.user", user);
        }

        // save the password
        String pwd = new String(jPasswordField1.getPassword());
        if(!pwd.equals("")){
          // Stored through encode, which is the format decode in initComponents expects.
          properties.setProperty("bus.ccmu.administrator.pwd", encode(pwd));
        }
        // store the properties
        try{
            // Errors from the save are caught here, so the dialog closes normally even if the
            // settings were not written.
            com.valmeren.util.system.EIBProperties.savePropertiesToFile(properties,com.valmeren.util.system.EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "ccmu.properties");
        }catch(IOException e){
        }
    }//end saveProperties
   }//end LogonForm
