/*
 * Shows a modal dialog for the connection settings of a secondary directory server and writes them
 * back to disk. The server, port, search root, administrator name and password are prefilled from
 * ccmu.properties in the WCP folder under the install directory. OK writes them back to the same
 * file. The public flag and the static isConnected field carry the outcome to the caller once the
 * modal dialog returns, and the caller reads the entered values through the getters.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.util.system.EIBProperties;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Logon dialog asking for the credentials of the secondary LDAP instance.
 */
public class RemoteLogon extends javax.swing.JDialog
{
	/**
	 * True only after setFlag has accepted a non-empty name and password. Cancel resets it;
	 * closing the window leaves it as it was.
	 */
	public boolean flag    = false;
	/**
	 * Static, so one value is shared by every instance. OkActionPerformed sets it to true whether
	 * or not setFlag accepted the input.
	 */
	public static boolean isConnected = false;

	private javax.swing.JButton button1;
	private javax.swing.JPasswordField jPasswordField1;
	private javax.swing.JTextField jTextField3;
	private javax.swing.JLabel label3;
	private javax.swing.JButton button2;
	private javax.swing.JLabel label4;
	private javax.swing.JLabel label5;
	private javax.swing.JLabel label2;
	private javax.swing.JTextField jTextField2;
	private javax.swing.JTextField jTextField1;
	private javax.swing.JLabel label1;
	private javax.swing.JTextField jTextField4;

	/** Creates new form Logon */
	public RemoteLogon(java.awt.Frame parent, boolean modal)
	{
		super(parent, modal);

		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		jTextField1 = new javax.swing.JTextField();
		jTextField2 = new javax.swing.JTextField();
		label1 = new javax.swing.JLabel();
		label2 = new javax.swing.JLabel();
		jTextField3 = new javax.swing.JTextField();
		jTextField4 = new javax.swing.JTextField();
		label3 = new javax.swing.JLabel();
		label4 = new javax.swing.JLabel();
		label5 = new javax.swing.JLabel();
		jPasswordField1 = new javax.swing.JPasswordField();
		button1 = new javax.swing.JButton();
		button2 = new javax.swing.JButton();

		// With a null layout, every component is placed by its own setBounds call below.
		getContentPane().setLayout(null);

		setTitle("Secondary LDAP Credentials");
		// The final position comes from the setLocation call at the end of initComponents, which
		// replaces this one.
		setLocationRelativeTo(getRootPane());
		setModal(true);
		setName("Logon");
		setResizable(false);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		jTextField1.setFont(new Font("Dialog", Font.PLAIN, 11));
		jTextField1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jTextField1ActionPerformed(evt);
			}
		});
		// Any failure while loading the file is swallowed, so the dialog opens with empty fields.
		try
		{
			Properties CCMUProperties = EIBProperties.loadPropertiesFromFile(
					EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "ccmu.properties");
			// The stored server value may be "host:port". "ldap1:636" splits into server "ldap1"
			// and port "636". A value with no colon keeps the default 389. Only the first colon
			// splits, so "a:b:c" gives port "b:c".
			String port = "389";
			String server = CCMUProperties.getProperty("bus.ccmu.secondary.ldap.server", "");
			if (server.indexOf(":") >= 0)
			{
				port = server.substring(server.indexOf(":") + 1, server.length());
				server = server.substring(0, server.indexOf(":"));
			}
			jTextField1.setText(server);
			jTextField2.setText(port);
			jTextField3.setText(CCMUProperties.getProperty("bus.ccmu.secondary.ldap.root", ""));
			jTextField4.setText(CCMUProperties.getProperty("bus.ccmu.secondary.administrator.user", ""));
			// The password field is prefilled from the same property file as the other fields.
			jPasswordField1.setText(CCMUProperties.getProperty("bus.ccmu.secondary.administrator.pwd", ""));
		}
		catch (Exception ex)
		{}
		getContentPane().add(jTextField1);
		jTextField1.setBounds(20, 30, 120, 19);

		jTextField2.setFont(new Font("Dialog", Font.PLAIN, 11));

		getContentPane().add(jTextField2);
		jTextField2.setBounds(180, 30, 70, 19);

		label1.setFont(new Font("Dialog", Font.PLAIN, 11));
		label1.setText("Server");
		getContentPane().add(label1);
		label1.setBounds(20, 10, 60, 19);

		label2.setFont(new Font("Dialog", Font.PLAIN, 11));
		label2.setText("Port");
		getContentPane().add(label2);
		label2.setBounds(180, 10, 50, 19);

		jTextField3.setFont(new Font("Dialog", Font.PLAIN, 11));

		getContentPane().add(jTextField3);
		jTextField3.setBounds(20, 80, 230, 20);

		jTextField4.setFont(new Font("Dialog", Font.PLAIN, 11));
		jTextField4.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jTextField4ActionPerformed(evt);
			}
		});

		getContentPane().add(jTextField4);
		jTextField4.setBounds(20, 130, 230, 20);

		label3.setFont(new Font("Dialog", Font.PLAIN, 11));
		label3.setText("Search Root");
		getContentPane().add(label3);
		label3.setBounds(20, 60, 110, 20);

		label4.setFont(new Font("Dialog", Font.PLAIN, 11));
		label4.setText("Name");
		getContentPane().add(label4);
		label4.setBounds(20, 110, 80, 20);

		label5.setFont(new Font("Dialog", Font.PLAIN, 11));
		label5.setText("Password");
		getContentPane().add(label5);
		label5.setBounds(20, 160, 80, 20);

		jPasswordField1.setFont(new Font("Dialog", Font.PLAIN, 11));
		getContentPane().add(jPasswordField1);
		jPasswordField1.setBounds(20, 180, 230, 20);

		button1.setFont(new Font("Dialog", Font.PLAIN, 11));
		button1.setLabel("OK");
		button1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				OkActionPerformed(evt);
			}
		});

		getContentPane().add(button1);
		button1.setBounds(50, 210, 70, 23);

		button2.setFont(new Font("Dialog", Font.PLAIN, 11));
		button2.setLabel("Cancel");
		button2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				button2ActionPerformed(evt);
			}
		});

		getContentPane().add(button2);
		button2.setBounds(130, 210, 70, 23);

		// The fixed size replaces the packed size, and the dialog is centred on the screen. On a
		// 1920x1080 screen, integer division gives x (1920-273)/2 = 823 and y (1080-277)/2 = 401.
		pack();
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		setSize(new java.awt.Dimension(273, 277));
		setLocation((screenSize.width - 273) / 2, (screenSize.height - 277) / 2);
	}

	private void jTextField4ActionPerformed(java.awt.event.ActionEvent evt)
	{

	}

	private void OkActionPerformed(java.awt.event.ActionEvent evt)
	{
		// setFlag disposes the dialog only when validation passes. The next two steps run in
		// either case, so the entered values are saved even after the error message.
		setFlag();
		isConnected = true;
		persistProperties();
	}

	private void button2ActionPerformed(java.awt.event.ActionEvent evt)
	{
		isConnected = false;
		flag = false;
		dispose();
	}

	public void setFlag()
	{
		// An empty name or an empty password is rejected and the dialog stays open. A name made
		// only of spaces passes this check.
		if (jTextField4.getText().equals("")||jPasswordField1.getPassword().length == 0)
		{
			JOptionPane.showMessageDialog(this,"Invalid Credentials ","ERROR", JOptionPane.ERROR_MESSAGE);

		}
		else
		{
			dispose();
			flag = true;
		}
	}

	private void jTextField1ActionPerformed(java.awt.event.ActionEvent evt)
	{

	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt)
	{
		// Closing through the window frame changes neither flag nor isConnected.
		setVisible(false);
		dispose();
	}

	public String getServer()
	{
		return jTextField1.getText();
	}

	/**
	 * Returns 0 when the port field is empty or not a whole number. For example, "abc" gives 0.
	 */
	public int getPort()
	{
		try
		{
			return Integer.parseInt(jTextField2.getText());
		}
		catch (NumberFormatException nfe)
		{

		}
		return 0;
	}

	/**
	 * Get the user name that was entered in the logon window.
	 */
	public String getUser()
	{
		return jTextField4.getText();
	}

	/**
	 * Get the password that was entered in the logon window.
	 */
	public String getPassword()
	{
		// Builds a new String from the char array that the password field returns.
		return new String(jPasswordField1.getPassword());
	}

	/**
	 * Get the value of the search root that was entered in the logon window.
	 */
	public String getSearchRoot()
	{
		return jTextField3.getText();
	}

	/**
	 * Save the entered credentials in the property file.
	 */
	public void persistProperties()
	{
		Properties properties;
		try
		{
			// If the file cannot be read, the code starts from an empty Properties object, and the
			// saved file then holds only the four keys set below.
			properties = EIBProperties.loadPropertiesFromFile(
					EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "ccmu.properties");
		}
		catch (IOException e)
		{
			properties = new Properties();
		}

		try
		{
			// Rejoins server and port into the "host:port" form that initComponents splits. An
			// unparsable port is stored as ":0", for example "ldap1:0".
			properties.setProperty("bus.ccmu.secondary.ldap.server", getServer() + ":" + getPort());
			properties.setProperty("bus.ccmu.secondary.ldap.root", getSearchRoot());
			properties.setProperty("bus.ccmu.secondary.administrator.user", getUser());
			properties.setProperty("bus.ccmu.secondary.administrator.pwd", getPassword());

			// Save failures are swallowed, and the caller gets no sign that the write failed.
			EIBProperties.savePropertiesToFile(properties,
					EIBProperties.getInstallDir() + File.separator + "WCP" + File.separator + "ccmu.properties");
		}
		catch (Exception ex)
		{}
	}

	/**
	 * Main method for test.
	 */
	public static void main(String args[])
	{
		// Opens the dialog on a new frame. Because the dialog is modal, the call blocks until the
		// dialog is closed.
		new RemoteLogon(new javax.swing.JFrame(), true).show();
	}

}
