/*
 * Builds an internal window that lists the computers named by soap processor entries in the
 * directory. For the selected computer, or for all of them, it shows an XML profile of the LDAP
 * server in use, the computer's hardware and OS figures, and its soap processors. The constructor
 * fills the list from one directory search, and every selection change rebuilds the profile
 * through buildProfile. exportSnapshot reuses buildProfile with the chosen sections, and
 * writeReport wraps the result in an HTML page ahead of the report template.
 */
package com.valmeren.tools.admin.cmc;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.tools.admin.ldap.LDAPNode;
import com.valmeren.tools.admin.ldap.LDAPUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The console's snapshot window: lists the computers that host soap processors (entry 0 stands for
 * all of them), shows the profile of the selected computer as a BCPProfile document, and exports
 * the profiles of chosen computers to an HTML report built on SnapshotTemplate.
 */
public class CordysSnapShot extends JInternalFrame
{
	/**
	 * First list entry; selecting it profiles every other entry in the list.
	 */
	private static final String ALL_COMPUTERS = "All Computers";

	private final CordysManagementConsole cmc;
	private final LDAPConnection connection;
	private final JList listOfComputers;
	private final JTextArea profileArea = new JTextArea();

	public CordysSnapShot(CordysManagementConsole cmc, LDAPConnection connection)
	{
		super("Snapshot", true, true, true, true);
		this.cmc = cmc;
		this.connection = connection;
		// Entry 0 is the all-computers item, followed by the sorted names from findComputers.
		Vector computers = new Vector();
		computers.add(ALL_COMPUTERS);
		computers.addAll(findComputers());
		listOfComputers = new JList(computers);
		listOfComputers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listOfComputers.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				showProfile();
			}
		});
		profileArea.setEditable(false);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(listOfComputers),
				new JScrollPane(profileArea));
		split.setDividerLocation(180);
		getContentPane().add(split, BorderLayout.CENTER);
		JButton export = new JButton("Export...");
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ExportSnapshot dialog = new ExportSnapshot(CordysSnapShot.this.cmc, true, CordysSnapShot.this);
				dialog.setVisible(true);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(export);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Selecting entry 0 fires the listener, so the window opens showing the profile of all
		// computers; this comes last so the list and text area are already in place.
		listOfComputers.setSelectedIndex(0);
	}

	public JList getListOfComputers()
	{
		return listOfComputers;
	}

	public void closeSnapshot()
	{
		dispose();
	}

	/**
	 * Writes the profiles of the given computers, with the chosen parts, to an HTML file that the
	 * user picks.
	 */
	public void exportSnapshot(String[] computers, boolean hardware, boolean os, boolean product)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File("snapshot.html"));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		try
		{
			// The file is written before the success message is shown. An IOException from writing
			// shows an error dialog instead, and a cancelled chooser writes nothing.
			writeReport(chooser.getSelectedFile(), buildProfile(computers, hardware, os, product));
			JOptionPane.showMessageDialog(this, "Snapshot exported to " + chooser.getSelectedFile(), "Export Snapshot",
					JOptionPane.INFORMATION_MESSAGE);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, e.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
		}
	}

	void writeReport(File file, String profile) throws IOException
	{
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			out.write("<html><body>");
			out.write("<xml id=\"BCPProfile\">" + profile + "</xml>");
			out.write(SnapshotTemplate.getTemplate());
			out.write("</body></html>");
		}
		finally
		{
			// Closed in finally, so the file is released even when a write fails.
			out.close();
		}
	}

	private void showProfile()
	{
		int index = listOfComputers.getSelectedIndex();
		if (index < 0)
		{
			profileArea.setText("");
			return;
		}
		String[] computers;
		if (index == 0)
		{
			// Example: a list of the all-computers item plus three names gives an array of three
			// holding entries 1 to 3.
			computers = new String[listOfComputers.getModel().getSize() - 1];
			for (int i = 1; i < listOfComputers.getModel().getSize(); i++)
			{
				computers[i - 1] = (String) listOfComputers.getModel().getElementAt(i);
			}
		}
		else
		{
			computers = new String[] { (String) listOfComputers.getSelectedValue() };
		}
		profileArea.setText(buildProfile(computers, true, true, true));
		profileArea.setCaretPosition(0);
	}

	private TreeSet findComputers()
	{
		// A TreeSet keeps the names sorted and drops duplicates, since several soap processors can
		// share one computer.
		TreeSet computers = new TreeSet();
		try
		{
			LDAPSearchResults res = connection.search(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB,
					"objectclass=bussoapprocessor", new String[] { "computer" }, false);
			while (res.hasMore())
			{
				// Entries without a computer value yield an empty string and are skipped.
				String computer = LDAPUtil.getStringValue(res.next(), "computer", "");
				if (computer.length() > 0)
				{
					computers.add(computer);
				}
			}
		}
		catch (LDAPException e)
		{
			// On a failed search, the error is shown and the names found so far are still
			// returned.
			JOptionPane.showMessageDialog(this, e.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
		}
		return computers;
	}

	String buildProfile(String[] computers, boolean hardware, boolean os, boolean product)
	{
		StringBuffer xml = new StringBuffer("<BCPProfile>");
		xml.append("<LDAPInfo><type>LDAP</type><host>").append(escape(connection.getHost())).append("</host><port>")
				.append(connection.getPort()).append("</port></LDAPInfo>");
		for (int i = 0; i < computers.length; i++)
		{
			String computer = computers[i];
			boolean local = isLocal(computer);
			xml.append("<Computer name=\"").append(escape(computer)).append("\">");
			if (hardware)
			{
				xml.append("<HardwareProfile><ProcessorInfo>");
				// Processor, memory and OS values come from this JVM, so only a computer that
				// isLocal accepts gets them; other computers get the same elements left empty.
				if (local)
				{
					xml.append("<count>").append(Runtime.getRuntime().availableProcessors()).append("</count>");
					xml.append("<architecture>").append(escape(System.getProperty("os.arch"))).append("</architecture>");
				}
				xml.append("</ProcessorInfo><MemoryInfo>");
				if (local)
				{
					// maxMemory and freeMemory are bytes of this JVM's heap, divided by 1024 to
					// give kilobytes; for example, 268435456 bytes becomes 262144.
					xml.append("<totalVirtualMemory>").append(Runtime.getRuntime().maxMemory() / 1024).append("</totalVirtualMemory>");
					xml.append("<availableVirtualMemory>").append(Runtime.getRuntime().freeMemory() / 1024)
							.append("</availableVirtualMemory>");
				}
				xml.append("</MemoryInfo></HardwareProfile>");
			}
			if (os)
			{
				xml.append("<OSProfile>");
				if (local)
				{
					xml.append("<type>").append(escape(System.getProperty("os.name"))).append("</type>");
					xml.append("<version>").append(escape(System.getProperty("os.version"))).append("</version>");
					xml.append("<jvmname>").append(escape(System.getProperty("java.vm.name"))).append("</jvmname>");
					xml.append("<jvmversion>").append(escape(System.getProperty("java.version"))).append("</jvmversion>");
				}
				xml.append("</OSProfile>");
			}
			if (product)
			{
				xml.append("<CordysProfile><SOAPProcessors>");
				try
				{
					// The computer name is escaped for the filter. A null attribute list returns
					// all attributes, though only each entry's DN is written.
					LDAPSearchResults res = connection.search(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB,
							"(&(objectclass=bussoapprocessor)(computer=" + LDAPDirectory.escapeFilterValue(computer) + "))", null, false);
					while (res.hasMore())
					{
						LDAPEntry entry = res.next();
						xml.append("<soapprocessor>").append(escape(entry.getDN())).append("</soapprocessor>");
					}
				}
				catch (LDAPException e)
				{
					// A search failure is written into the profile as an XML comment, so the
					// remaining computers are still profiled.
					xml.append("<!-- ").append(escape(e.toString())).append(" -->");
				}
				xml.append("</SOAPProcessors></CordysProfile>");
			}
			xml.append("</Computer>");
		}
		return xml.append("</BCPProfile>").toString();
	}

	private static boolean isLocal(String computer)
	{
		try
		{
			InetAddress local = InetAddress.getLocalHost();
			// A computer counts as local when its name matches this host's name or localhost
			// ignoring case, resolves to a loopback address, or resolves to this host's address. A
			// name that cannot be resolved throws and counts as not local.
			return computer.equalsIgnoreCase(local.getHostName()) || computer.equalsIgnoreCase("localhost")
					|| InetAddress.getByName(computer).isLoopbackAddress()
					|| InetAddress.getByName(computer).equals(local);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static String escape(String s)
	{
		// Null, such as an unset system property, becomes empty text.
		if (s == null)
		{
			return "";
		}
		// Ampersands are replaced first so the entities added for <, > and quotes are not escaped
		// again; for example, a<b&c becomes a&lt;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
