/*
 * Shows a frame that switches the standalone, local-loop network mode on or off. The two radio
 * buttons show the bus.socket.localloop flag from EIBProperties as it is when the frame is built.
 * OK calls enableStandaloneConfiguration or disableStandaloneConfiguration, which first rewrite
 * the CARS host through setCARSHost: the registry on Windows, otherwise cars.properties and the
 * slapd script. They then save the flag and move ldap.server and bus.ldap.processor.host between
 * the short local host name and 127.0.0.1. Closing the frame calls back into cmc for the console's
 * network configuration button.
 */
package com.valmeren.tools.admin.cmc;

import com.valmeren.transport.URI;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.win32.WindowsRegistry;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class NetworkConfigurator extends JInternalFrame
{
    /**
     * Read and written only on the Windows paths of getCARSHost and setCARSHost.
     */
    private WindowsRegistry registry;
    private CordysManagementConsole cmc;
    /**
     * Used instead of the registry when os.name does not start with "windows", ignoring case.
     */
    public static final String CARS_PROPERTIES_FILE = "/opt/etc/cars.properties";
    /**
     * Its OPTIONS line is rewritten by setCARSHost on the same non-Windows path.
     */
    public static final String SLAPD_FILE = "/etc/rc.d/init.d/slapd";
    private JLabel jLabel4;
    private JPanel jPanel4;
    private JRadioButton jRadioButton1;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel7;
    private JPanel jPanel3;
    private JLabel jLabel2;
    private JButton jButton1;
    private JPanel jPanel2;
    private JPanel jPanel5;
    private JRadioButton jRadioButton2;
    private ButtonGroup buttonGroup1;
    private JPanel jPanel1;
    private JLabel jLabel6;
    private JLabel jLabel5;
    /**
     * Filled on first construction by classForName and reused afterwards, so the icon is looked up
     * relative to the console class's package.
     */
    static Class cordysManagementConsoleClass;


    public NetworkConfigurator(final CordysManagementConsole cmc)
    {
        // Title, then not resizable, closable, not maximizable and not iconifiable.
        super("Network Configuration", false, true, false, false);
        this.cmc = cmc;
        setFrameIcon(new ImageIcon(
                (cordysManagementConsoleClass == null
                        ? (cordysManagementConsoleClass = classForName("com.valmeren.tools.admin.cmc.CordysManagementConsole"))
                        : cordysManagementConsoleClass).getResource(
                        "local-loop-configuration.gif")));
        registry = new WindowsRegistry();
        initComponents();
    }

    private void initComponents()
    {
        buttonGroup1 = new ButtonGroup();
        jPanel3 = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        jLabel7 = new JLabel();
        jLabel2 = new JLabel();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jPanel2 = new JPanel();
        jButton1 = new JButton();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();

        // Two equal rows: the explanation and radio buttons on top, the note and OK button below.
        getContentPane().setLayout(new GridLayout(2, 1));

        addInternalFrameListener(new InternalFrameListener()
        {
            public void internalFrameDeiconified(final InternalFrameEvent ie)
            {
            }

            public void internalFrameActivated(final InternalFrameEvent ie)
            {
            }

            public void internalFrameDeactivated(final InternalFrameEvent ie)
            {
            }

            public void internalFrameOpened(final InternalFrameEvent ie)
            {
            }

            public void internalFrameIconified(final InternalFrameEvent ie)
            {
            }

            public void internalFrameClosing(final InternalFrameEvent ie)
            {
            }

            // Only the closed event does anything; the other callbacks are empty.
            public void internalFrameClosed(final InternalFrameEvent ie)
            {
                cmc.setForegroundColor(cmc.networkConfButton, false);
            }
        });
        // The group keeps at most one of the two buttons selected.
        buttonGroup1.add(jRadioButton1);
        buttonGroup1.add(jRadioButton2);

        jPanel3.setLayout(new GridLayout(2, 1));

        // With a null layout each child is placed by the setBounds call that follows its add.
        jPanel1.setLayout(null);

        jPanel1.setBorder(new LineBorder(new java.awt.Color(153, 153, 153)));
        // Style 0 is Font.PLAIN; the OK button's style 1 is Font.BOLD.
        jLabel1.setFont(new Font("Dialog", 0, 12));
        jLabel1.setText("Cordys BCP can be configured to run in Stand-alone mode.");
        jPanel1.add(jLabel1);
        jLabel1.setBounds(40, 30, 500, 16);

        jLabel3.setFont(new Font("Dialog", 0, 12));
        jLabel3.setText("This requires that all Cordys BCP related components including CARS");
        jPanel1.add(jLabel3);
        jLabel3.setBounds(40, 50, 500, 16);

        jLabel2.setFont(new Font("Dialog", 0, 12));
        jLabel2.setText("are running on the local host. Enable this in case Cordys is installed on");
        jPanel1.add(jLabel2);
        jLabel2.setBounds(40, 70, 500, 16);

        jLabel7.setFont(new Font("Dialog", 0, 12));
        jLabel7.setText("laptops which typically come in and go out of the network quite frequently.");
        jPanel1.add(jLabel7);
        jLabel7.setBounds(40, 90, 500, 16);


        jPanel3.add(jPanel1);

        jPanel4.setLayout(null);

        jPanel5.setLayout(null);

        jPanel5.setBorder(new EtchedBorder(null, new java.awt.Color(0, 0, 0)));
        jRadioButton1.setFont(new Font("Dialog", 0, 12));
        jRadioButton1.setText("Enable Standalone Configuration");
        jPanel5.add(jRadioButton1);
        jRadioButton1.setBounds(20, 20, 240, 24);

        // Both buttons read the same flag, so when the frame opens exactly one of them is
        // selected.
        jRadioButton1.setSelected(EIBProperties.getBoolean("bus.socket.localloop"));

        jRadioButton2.setFont(new Font("Dialog", 0, 12));
        jRadioButton2.setText("Disable Standalone Configuration");
        jPanel5.add(jRadioButton2);
        jRadioButton2.setBounds(20, 50, 240, 24);

        jRadioButton2.setSelected(!EIBProperties.getBoolean("bus.socket.localloop"));

        jPanel4.add(jPanel5);
        jPanel5.setBounds(40, 20, 290, 100);

        jPanel3.add(jPanel4);

        getContentPane().add(jPanel3);

        jPanel2.setLayout(null);

        jButton1.setFont(new Font("Dialog", 1, 13));
        jButton1.setText("OK");
        jButton1.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton1);
        jButton1.setBounds(40, 120, 81, 26);

        jLabel4.setFont(new Font("Dialog", 0, 12));
        jLabel4.setText("Note :");
        jPanel2.add(jLabel4);
        jLabel4.setBounds(40, 10, 80, 16);

        jLabel5.setFont(new Font("Dialog", 0, 12));
        jLabel5.setText("Cordys Monitor and CARS need to be restarted");
        jPanel2.add(jLabel5);
        jLabel5.setBounds(40, 40, 310, 16);

        jLabel6.setFont(new Font("Dialog", 0, 12));
        jLabel6.setText("after making changes to this configuration.");
        jPanel2.add(jLabel6);
        jLabel6.setBounds(40, 60, 300, 16);

        getContentPane().add(jPanel2);

        // pack sizes the frame first; if setMaximum is vetoed the exception is ignored and the
        // packed size stays.
        pack();
        try
        {
            setMaximum(true);
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Picks the action from whichever button is selected when OK is pressed; each method then
     * compares against the saved flag itself.
     */
    private void jButton1ActionPerformed(final ActionEvent evt)
    {
        if (jRadioButton1.isSelected())
            enableStandaloneConfiguration();
        else if (jRadioButton2.isSelected())
            disableStandaloneConfiguration();
    }

    /**
     * Standalone mode is enabled only when CARS already runs on this machine, meaning its host
     * equals the short local name without regard to case. The flag is saved only after the CARS
     * host has been rewritten.
     */
    public void enableStandaloneConfiguration()
    {
        try
        {
            // If the mode is already enabled, this only shows an error and changes nothing.
            if (!EIBProperties.getBoolean("bus.socket.localloop"))
            {
                final String carsHost = getCARSHost();
                // getCARSHost yields null on any read failure and "" when cars.server is absent;
                // neither matches the local name, so both lead to the cannot-be-enabled dialog.
                if (carsHost != null && carsHost.equalsIgnoreCase(getLocalHostName()))
                {
                    // If rewriting the CARS host throws, the flag and LDAP settings stay unsaved
                    // and the catch below shows the failure dialog.
                    setCARSHost("127.0.0.1");
                    EIBProperties.saveProperty("bus.socket.localloop", "true");
                    String ldapserver = EIBProperties.getProperty("ldap.server");
                    if (ldapserver != null)
                    {
                        // Takes the text before the first colon as the host; an ldap.server
                        // with no colon is the host itself.
                        final String ldaphost = ldapserver.indexOf(":") < 0 ? ldapserver : ldapserver.substring(0, ldapserver.indexOf(":"));
                        if (ldaphost.equalsIgnoreCase(getLocalHostName()))
                        {
                            ldapserver = ldapserver.replaceFirst(ldaphost, "127.0.0.1");
                            EIBProperties.saveProperty("ldap.server", ldapserver);
                        }

                    }
                    final String processorHost = EIBProperties.getProperty("bus.ldap.processor.host");
                    // Compared without regard to case, like the CARS host, so "MYHOST" also
                    // matches myhost.
                    if (processorHost != null && processorHost.equalsIgnoreCase(getLocalHostName()))
                        EIBProperties.saveProperty("bus.ldap.processor.host", "127.0.0.1");
                    JOptionPane.showMessageDialog(this,
                            "Standalone network configuration enabled. " +
                                    "CARS, Cordys Monitor and Webserver have to be restared for the changes to take effect",
                                    "Information",
                                    JOptionPane.INFORMATION_MESSAGE);
                }
                else
                {
                    JOptionPane.showMessageDialog(this,
                            "Standalone network configuration cannot be enabled. CARS and Cordys are not running on the same machine",
                            "ERROR",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else
            JOptionPane.showMessageDialog(this,
                    "Standalone network configuration already enabled",
                    "ERROR",
                    JOptionPane.ERROR_MESSAGE);
        } catch (final java.lang.Exception e)
        {
            // Reached on any exception, including from getLocalHostName or a save; settings saved
            // before the failure stay as written.
            JOptionPane.showMessageDialog(this,
                    "Failed to edit network configuration",
                    "ERROR",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void disableStandaloneConfiguration()
    {
        try
        {
            // Mirrors enabling, but only acts when the flag is currently true.
            if (EIBProperties.getBoolean("bus.socket.localloop"))
            {
                final String carsHost = getCARSHost();
                // Exact text match on the loopback address; if the CARS host is anything else, no
                // setting changes and no dialog is shown.
                if (carsHost != null && carsHost.equals("127.0.0.1"))
                {
                    // Writes back the short local name from getLocalHostName, not the fully
                    // qualified one.
                    setCARSHost(getLocalHostName());
                    EIBProperties.saveProperty("bus.socket.localloop", "false");
                    String ldapserver = EIBProperties.getProperty("ldap.server");
                    if (ldapserver != null)
                    {
                        final String ldaphost = ldapserver.indexOf(":") < 0 ? ldapserver : ldapserver.substring(0, ldapserver.indexOf(":"));
                        if (ldaphost.equals("127.0.0.1"))
                        {
                            ldapserver = ldapserver.replaceFirst(ldaphost, getLocalHostName());
                            EIBProperties.saveProperty("ldap.server", ldapserver);
                        }

                    }
                    final String processorHost = EIBProperties.getProperty("bus.ldap.processor.host");
                    if (processorHost != null && processorHost.equals("127.0.0.1"))
                        EIBProperties.saveProperty("bus.ldap.processor.host", getLocalHostName());
                    JOptionPane.showMessageDialog(this,
                            "Standalone network configuration disabled. " +
                                    "CARS, Cordys Monitor and Webserver have to be restared for the changes to take effect",
                                    "Information",
                                    JOptionPane.INFORMATION_MESSAGE);
                }
            } else
            JOptionPane.showMessageDialog(this,
                    "Standalone network configuration already disabled",
                    "ERROR",
                    JOptionPane.ERROR_MESSAGE);
        } catch (final java.lang.Exception e)
        {
            // Same catch-all failure dialog as enabling; earlier saves are not undone.
            JOptionPane.showMessageDialog(this,
                    "Failed to edit network configuration",
                    "ERROR",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the CARS host. On Windows this is the host of the URI in the registry's Urls value;
     * elsewhere it is the cars.server property, or "" when that property is absent. Returns null
     * when anything throws, for example a missing file or registry value.
     */
    public String getCARSHost()
    {
        try
        {
            final String osName = System.getProperty("os.name");
            if (osName.toLowerCase().startsWith("windows"))
            {
                final URI uri = URI.createURI(registry.getenv("HKEY_LOCAL_MACHINE",
                        "SOFTWARE\\Cordys Systems\\Admin Repository Server",
                        "Urls"));
                return uri.getHost();
            } else
            {
                final FileInputStream fis = new FileInputStream(CARS_PROPERTIES_FILE);
                final Properties properties = new Properties();
                properties.load(fis);
                fis.close();
                // Matches the key name exactly, so a differently cased key counts as absent.
                final Enumeration enums = properties.propertyNames();
                while (enums.hasMoreElements())
                {
                    final String name = (String) enums.nextElement();
                    if (name.equals("cars.server"))
                        return properties.getProperty(name);
                }
                return "";
            }
        } catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Points CARS at a new host. On Windows only the host inside the registry Urls value changes.
     * Elsewhere cars.properties is rewritten, then the LDAP URL host on the slapd OPTIONS line is
     * replaced. Exceptions reach the caller.
     */
    public void setCARSHost(final String url) throws Exception
    {
        final String osName = System.getProperty("os.name");
        if (!osName.toLowerCase().startsWith("windows"))
        {
            final FileInputStream fis = new FileInputStream(CARS_PROPERTIES_FILE);
            final Properties properties = new Properties();
            properties.load(fis);
            fis.close();
            final Enumeration enums = properties.propertyNames();
            while (enums.hasMoreElements())
            {
                final String name = (String) enums.nextElement();
                // Only an existing cars.server key is updated; if it is missing, the file is
                // stored without it.
                if (name.equals("cars.server"))
                    properties.setProperty(name, url);
            }

            final FileOutputStream fos = new FileOutputStream(CARS_PROPERTIES_FILE);
            // store writes the whole file anew with a timestamp comment, so earlier comments and
            // key order are not kept.
            properties.store(fos, null);
            fos.close();
            // Rewrite the OPTIONS line of the slapd script so its LDAP URL points to the new host
            final RandomAccessFile slapdFile = new RandomAccessFile(SLAPD_FILE, "rw");
            long fileLength = slapdFile.length();
            // An empty slapd script is left untouched.
            if (fileLength == 0L)
            {
                slapdFile.close();
                return;
            }
            String currentLine = "";
            long fileIndex = 0L;
            // Remembers each line's start offset. If no line starts with options or OPTIONS, the
            // loop stops at end of file and the last line read becomes the one rewritten below.
            while (slapdFile.getFilePointer() < fileLength)
            {
                fileIndex = slapdFile.getFilePointer();
                currentLine = slapdFile.readLine();
                final String trimedLine = currentLine.trim();
                if (trimedLine.startsWith("options") || trimedLine.startsWith("OPTIONS"))
                    break;
            }
            final long lineStart = fileIndex;
            final long lineEnd = slapdFile.getFilePointer();
            // Saves everything after the chosen line, then seeks back to its start so the line can
            // be overwritten; for example a line from 40 to 70 in a 100-byte file leaves 30 bytes
            // to restore.
            final long bytesRemaining = fileLength - lineEnd;
            final byte remainingData[] = new byte[(int) bytesRemaining];
            slapdFile.seek(lineEnd);
            slapdFile.readFully(remainingData);
            slapdFile.seek(lineStart);
            final int ldapIndex = currentLine.indexOf("ldap://");
            if (ldapIndex > 0)
            {
                int hostEnd = ldapIndex + 7;
                while (hostEnd < currentLine.length() && (Character.isLetterOrDigit(currentLine.charAt(hostEnd))
                        || currentLine.charAt(hostEnd) == '.' || currentLine.charAt(hostEnd) == '-'
                        || currentLine.charAt(hostEnd) == '_'))
                    hostEnd++;
                currentLine = currentLine.substring(0, ldapIndex + 7) + url + currentLine.substring(hostEnd);
            }
            // New length is the line start plus the new line, one '\n' and the saved tail; with
            // the example above and a 35-character new line that is 40 + 35 + 1 + 30 = 106.
            fileLength = lineStart + bytesRemaining + (long) currentLine.length() + 1L;
            // writeBytes keeps only the low byte of each char, and the line always ends with a
            // single '\n' whatever terminator it had before.
            slapdFile.writeBytes((new StringBuffer()).append(currentLine).append("\n").toString());
            slapdFile.write(remainingData);
            // Cuts off leftover bytes when the new line is shorter than the old one.
            slapdFile.setLength(fileLength);
            slapdFile.close();
        } else
        {
            final URI uri = URI.createURI(registry.getenv("HKEY_LOCAL_MACHINE",
                    "SOFTWARE\\Cordys Systems\\Admin Repository Server",
                    "Urls"));
            String carsurl = uri.toString();
            // Replaces the first occurrence of the old host text in the URL string with the new
            // host, then stores the result back.
            carsurl = carsurl.replaceFirst(uri.getHost(), url);
            registry.putEnv("HKEY_LOCAL_MACHINE",
                    "SOFTWARE\\Cordys Systems\\Admin Repository Server",
                    "Urls",
                    carsurl);
        }
    }

    /**
     * Returns the local host name up to its first dot, for example "pc1.example.org" gives "pc1".
     * A name with no dot, or whose only dot is at position 0, is returned whole.
     */
    private String getLocalHostName()
            throws UnknownHostException
    {
        final InetAddress localhost = InetAddress.getLocalHost();
        final int firstDot = localhost.getHostName().indexOf('.');
        if (firstDot > 0)
            return localhost.getHostName().substring(0, firstDot);
        else
            return localhost.getHostName();
    }

    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, so the lookup can sit
     * inside the constructor's icon expression.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
