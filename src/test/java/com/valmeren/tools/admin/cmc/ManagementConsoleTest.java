package com.valmeren.tools.admin.cmc;

import static org.junit.Assert.assertTrue;

import com.valmeren.testutil.Slapd;
import com.valmeren.tools.Windows;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ManagementConsoleTest {

	static Window console;

	@org.junit.ClassRule
	public static org.junit.rules.TemporaryFolder install = new org.junit.rules.TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Windows.assumeDisplay();
		Slapd.get();
		// the security properties and policy the console edits live in the install directory
		for (String file : new String[] { "SecurityProperties.xml", "securitypolicy.xml" }) {
			java.nio.file.Files.copy(ManagementConsoleTest.class.getResourceAsStream("security/" + file),
					new java.io.File(install.getRoot(), file).toPath());
		}
		System.setProperty("CORDYS_INSTALL_DIR", install.getRoot().getPath());
		// the logon form offers the administrator of wcp.properties
		System.setProperty("bus.administrator.user", Slapd.ADMIN_DN);
		System.setProperty("bus.administrator.pwd", java.util.Base64.getEncoder().encodeToString(Slapd.ADMIN_PASSWORD.getBytes("UTF-8")));
		CordysManagementConsole.main(new String[0]);
		console = Windows.waitFor("CordysManagementConsole");
	}

	@AfterClass
	public static void close() throws Exception {
		if (console != null) {
			Windows.disposeAll();
		}
	}

	/** Clicks a tool button of the console and answers the logon form with its offered administrator. */
	static void openTool(String name) throws Exception {
		final javax.swing.AbstractButton button = Windows.button(console, name);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		if (!com.valmeren.tools.admin.ldap.LogonForm.isConnected) {
			final Window logon = Windows.waitFor("Logon");
			final int port = Slapd.get().port();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// the form offers the port 389 when ldap.server names none: type the test server's
					for (javax.swing.JTextField field : Windows.find(logon, javax.swing.JTextField.class)) {
						if ("389".equals(field.getText())) {
							field.setText(String.valueOf(port));
						}
					}
					Windows.button(logon, "  OK  ").doClick();
				}
			});
		}
	}

	static List<String> rows(final JTree tree) throws Exception {
		return Windows.onEdt(new Callable<List<String>>() {
			public List<String> call() {
				List<String> rows = new ArrayList<String>();
				for (int i = 0; i < tree.getRowCount(); i++) {
					rows.add(String.valueOf(tree.getPathForRow(i).getLastPathComponent()));
				}
				return rows;
			}
		});
	}

	/** Waits until a tree of the console shows a row with the text; returns that tree. */
	static JTree treeShowing(String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		List<String> rows = new ArrayList<String>();
		while (System.currentTimeMillis() < end) {
			for (JTree tree : Windows.find(console, JTree.class)) {
				rows = rows(tree);
				if (rows.contains(text)) {
					return tree;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError(text + " not in " + rows);
	}

	/** Content Management shows the directory of the test organization as a tree; expanding a node reads its children. */
	@Test
	public void contentManagementShowsTheLdapTree() throws Exception {
		openTool("Content Management");
		final JTree tree = treeShowing("cn=bus");
		assertTrue(rows(tree).contains("cn=admin"));
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				tree.expandRow(rows(tree).indexOf("cn=bus"));
				return null;
			}

			private List<String> rows(JTree t) {
				List<String> r = new ArrayList<String>();
				for (int i = 0; i < t.getRowCount(); i++) {
					r.add(String.valueOf(t.getPathForRow(i).getLastPathComponent()));
				}
				return r;
			}
		});
		treeShowing("o=system");
		treeShowing("cn=authenticated users");
	}

	/** The snapshot lists the computers of the soap processors and shows the profile of the chosen one. */
	@Test
	public void snapshotShowsTheComputers() throws Exception {
		openTool("Cordys Snapshot");
		long end = System.currentTimeMillis() + 20000;
		CordysSnapShot snapshot = null;
		while (snapshot == null && System.currentTimeMillis() < end) {
			List<CordysSnapShot> found = Windows.find(console, CordysSnapShot.class);
			snapshot = found.isEmpty() ? null : found.get(0);
			Thread.sleep(100);
		}
		final CordysSnapShot shown = snapshot;
		String profile = Windows.onEdt(new Callable<String>() {
			public String call() {
				javax.swing.JList list = shown.getListOfComputers();
				assertTrue(list.getModel().getSize() == 2 && "localhost".equals(list.getModel().getElementAt(1)));
				list.setSelectedIndex(1);
				return Windows.find(shown, javax.swing.JTextArea.class).get(0).getText();
			}
		});
		assertTrue(profile, profile.contains("<Computer name=\"localhost\">"));
		assertTrue(profile, profile.contains("<soapprocessor>" + Slapd.PROCESSOR + "</soapprocessor>"));
	}

	/** Security Properties shows, per authenticated user, the services and methods granted and denied. */
	@Test
	public void securityPolicyShowsTheAclsOfAUser() throws Exception {
		openTool("Security Properties");
		long end = System.currentTimeMillis() + 20000;
		List<javax.swing.JComboBox> boxes = new ArrayList<javax.swing.JComboBox>();
		while (boxes.isEmpty() && System.currentTimeMillis() < end) {
			boxes = Windows.find(console, javax.swing.JComboBox.class);
			Thread.sleep(100);
		}
		final javax.swing.JComboBox users = boxes.get(0);
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				users.setSelectedItem(Slapd.TEST_AUTH_USER);
				return null;
			}
		});
		JTree tree = treeShowing("Deny");
		String shown = rows(tree).toString();
		assertTrue(shown, shown.contains("namespace = \"" + Slapd.NAMESPACE + "\", Echo"));
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				users.setSelectedItem(Slapd.SYSTEM_AUTH_USER);
				return null;
			}
		});
		shown = rows(treeShowing(Slapd.SOAP_NODE)).toString();
		assertTrue(shown, shown.contains("Grant Permission, Soap Services, " + Slapd.SOAP_NODE + ", Method Sets, namespace = \"" + Slapd.NAMESPACE + "\", Echo, Deny"));
	}
}
