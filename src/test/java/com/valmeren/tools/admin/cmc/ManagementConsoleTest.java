package com.valmeren.tools.admin.cmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.testutil.Slapd;
import com.valmeren.tools.Windows;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTable;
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
		// the first directory of the JVM goes straight to the test server; later ones share it
		new com.valmeren.directory.soap.LDAPDirectory(Slapd.get().host(), Slapd.get().port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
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

	/** The rows of the tree as it shows them (call on the event thread). */
	static List<String> shownRows(JTree tree) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tree.getRowCount(); i++) {
			rows.add(String.valueOf(tree.getPathForRow(i).getLastPathComponent()));
		}
		return rows;
	}

	static List<String> rows(final JTree tree) throws Exception {
		return Windows.onEdt(new Callable<List<String>>() {
			public List<String> call() {
				return shownRows(tree);
			}
		});
	}

	/** Waits until a tree of the console shows a row with the text; returns that tree. */
	static JTree treeShowing(final String text) throws Exception {
		JTree found = Windows.poll(new Callable<JTree>() {
			public JTree call() {
				for (JTree tree : Windows.find(console, JTree.class)) {
					if (shownRows(tree).contains(text)) {
						return tree;
					}
				}
				return null;
			}
		});
		if (found == null) {
			throw new AssertionError("no tree shows " + text);
		}
		return found;
	}

	/** Content Management shows the directory of the test organization as a tree; expanding a node reads its children. */
	@Test
	public void contentManagementShowsTheLdapTree() throws Exception {
		openTool("Content Management");
		final JTree tree = treeShowing("cn=bus");
		assertTrue(rows(tree).contains("cn=admin"));
		final int bus = rows(tree).indexOf("cn=bus");
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				tree.expandRow(bus);
				return null;
			}
		});
		treeShowing("o=system");
		treeShowing("cn=authenticated users");

		// a press on a node shows its attributes
		assertTrue("the attributes of o=system are not shown", attributeRow(tree, "o=system", "System organization") >= 0);
	}

	/** Presses the node of the tree, as the user does to choose it, and waits for a row of its attributes with the value; answers that row. */
	static int attributeRow(final JTree tree, final String node, final String value) throws Exception {
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				int row = shownRows(tree).indexOf(node);
				tree.setSelectionRow(row);
				java.awt.Rectangle r = tree.getRowBounds(row);
				tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_PRESSED,
						System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false));
				return null;
			}
		});
		Integer found = Windows.poll(new Callable<Integer>() {
			public Integer call() {
				for (JTable table : Windows.find(console, JTable.class)) {
					for (int row = 0; row < table.getRowCount(); row++) {
						if (value.equals(table.getValueAt(row, 1))) {
							return row;
						}
					}
				}
				return null;
			}
		});
		return found == null ? -1 : found;
	}

	/** A right click on a node other than the chosen one shows the attributes of the node clicked. */
	@Test
	public void rightClickShowsTheAttributesOfTheNodeClicked() throws Exception {
		final String dn = "o=right click," + Slapd.SUFFIX;
		LDAPConnection ldap = Slapd.get().connect();
		try {
			LDAPAttributeSet attributes = new LDAPAttributeSet();
			attributes.add(new LDAPAttribute("objectclass", "organization"));
			attributes.add(new LDAPAttribute("o", "right click"));
			attributes.add(new LDAPAttribute("description", "clicked"));
			ldap.add(new LDAPEntry(dn, attributes));
			openTool("Content Management");
			final JTree tree = treeShowing("o=right click");
			assertTrue(attributeRow(tree, "cn=bus", "groupOfNames") >= 0);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					java.awt.Rectangle r = tree.getRowBounds(shownRows(tree).indexOf("o=right click"));
					for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED }) {
						tree.dispatchEvent(new java.awt.event.MouseEvent(tree, id, System.currentTimeMillis(),
								java.awt.event.InputEvent.META_DOWN_MASK, r.x + 5, r.y + 5, 1, true, java.awt.event.MouseEvent.BUTTON3));
					}
				}
			});
			assertTrue(Windows.poll(new Callable<Boolean>() {
				public Boolean call() {
					JTable table = Windows.find(Windows.find(console, com.valmeren.tools.admin.ldap.AttributeViewer.class).get(0), JTable.class).get(0);
					for (int row = 0; row < table.getRowCount(); row++) {
						if ("clicked".equals(table.getValueAt(row, 1))) {
							return true;
						}
					}
					return false;
				}
			}));
		} finally {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
				}
			});
			ldap.delete(dn);
			ldap.disconnect();
		}
	}

	/** A value edited in the attribute editor of Content Management and saved is the attribute's value in the directory. */
	@Test
	public void attributeEditedInContentManagementIsSaved() throws Exception {
		final String dn = "o=attribute edit," + Slapd.SUFFIX;
		final LDAPConnection ldap = Slapd.get().connect();
		try {
			LDAPAttributeSet attributes = new LDAPAttributeSet();
			attributes.add(new LDAPAttribute("objectclass", "organization"));
			attributes.add(new LDAPAttribute("o", "attribute edit"));
			attributes.add(new LDAPAttribute("description", "before"));
			ldap.add(new LDAPEntry(dn, attributes));
			openTool("Content Management");
			final int row = attributeRow(treeShowing("o=attribute edit"), "o=attribute edit", "before");
			// a double click on the row opens the attribute editor (a modal dialog)
			final JTable table = Windows.find(console, JTable.class).get(0);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					table.setRowSelectionInterval(row, row);
					java.awt.Rectangle r = table.getCellRect(row, 0, true);
					table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED,
							System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 2, false));
				}
			});
			final Window editor = Windows.waitFor("Attribute Editor");
			Windows.onEdt(new Callable<Object>() {
				public Object call() {
					Windows.find(editor, javax.swing.JTextArea.class).get(0).setText("after");
					Windows.button(editor, "Save").doClick();
					return null;
				}
			});
			assertTrue("the edited value is not in the directory", Windows.poll(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return "after".equals(ldap.read(dn).getAttribute("description").getStringValue());
				}
			}));
		} finally {
			ldap.delete(dn);
			ldap.disconnect();
		}
	}

	/** The snapshot lists the computers of the soap processors and shows the profile of the chosen one. */
	@Test
	public void snapshotShowsTheComputers() throws Exception {
		openTool("Cordys Snapshot");
		final CordysSnapShot shown = Windows.poll(new Callable<CordysSnapShot>() {
			public CordysSnapShot call() {
				List<CordysSnapShot> found = Windows.find(console, CordysSnapShot.class);
				return found.isEmpty() ? null : found.get(0);
			}
		});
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

	/** Adds the processors dns, on a computer that no monitor answers, opens Monitor SOAP Processors and answers its table of three rows. */
	static JTable monitorWith(LDAPConnection ldap, String[] dns) throws Exception {
		for (String dn : dns) {
			LDAPAttributeSet attributes = new LDAPAttributeSet();
			attributes.add(new LDAPAttribute("objectclass", "bussoapprocessor"));
			attributes.add(new LDAPAttribute("cn", dn.substring(3, dn.indexOf(','))));
			attributes.add(new LDAPAttribute("computer", "nomonitor"));
			ldap.add(new LDAPEntry(dn, attributes));
		}
		openTool("Monitor SOAP Processors");
		return Windows.poll(new Callable<JTable>() {
			public JTable call() {
				for (JTable t : Windows.find(console, JTable.class)) {
					if (t.getModel() instanceof WorkerProcessModel && t.getRowCount() == 3) {
						return t;
					}
				}
				return null;
			}
		});
	}

	/** Start on two selected processes of one computer asks that computer's monitor once, for both processes. */
	@Test
	public void startOnProcessesOfOneComputerIsSentOnce() throws Exception {
		final String[] dns = { "cn=Start One," + Slapd.SOAP_NODE, "cn=Start Two," + Slapd.SOAP_NODE };
		LDAPConnection ldap = Slapd.get().connect();
		try {
			final JTable table = monitorWith(ldap, dns);
			final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (int row = 0; row < table.getRowCount(); row++) {
						if (String.valueOf(table.getValueAt(row, 0)).startsWith("Start ")) {
							table.addRowSelectionInterval(row, row);
						}
					}
					new MenuActionListener(table, (WorkerProcessModel) table.getModel(), 0)
							.actionPerformed(new java.awt.event.ActionEvent(table, 0, "Start"));
					done.set(true);
				}
			});
			// no monitor answers for the computer: each request to it shows an error, closed here
			final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
			assertTrue(Windows.poll(new Callable<Boolean>() {
				public Boolean call() {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && w instanceof java.awt.Dialog && ((java.awt.Dialog) w).getTitle().contains("nomonitor")) {
							requests.incrementAndGet();
							Windows.button(w, "OK").doClick();
						}
					}
					return done.get();
				}
			}));
			assertEquals(1, requests.get());
		} finally {
			for (String dn : dns) {
				ldap.delete(dn);
			}
			ldap.disconnect();
		}
	}

	/** Clicks on the Name header of Monitor SOAP Processors order the processors by name, the second click from the last. */
	@Test
	public void headerClickSortsTheProcessors() throws Exception {
		final String[] dns = { "cn=Sort B," + Slapd.SOAP_NODE, "cn=Sort A," + Slapd.SOAP_NODE };
		LDAPConnection ldap = Slapd.get().connect();
		try {
			final JTable table = monitorWith(ldap, dns);
			List<String> names = Windows.onEdt(new Callable<List<String>>() {
				public List<String> call() {
					javax.swing.table.JTableHeader header = table.getTableHeader();
					java.awt.Rectangle name = header.getHeaderRect(0);
					for (int click = 0; click < 2; click++) {
						header.dispatchEvent(new java.awt.event.MouseEvent(header, java.awt.event.MouseEvent.MOUSE_CLICKED,
								System.currentTimeMillis(), 0, name.x + 5, name.y + 5, 1, false));
					}
					List<String> names = new ArrayList<String>();
					for (int row = 0; row < table.getRowCount(); row++) {
						names.add(String.valueOf(table.getValueAt(row, 0)));
					}
					return names;
				}
			});
			List<String> sorted = new ArrayList<String>(names);
			java.util.Collections.sort(sorted, java.util.Collections.reverseOrder());
			assertEquals(sorted, names);
		} finally {
			for (String dn : dns) {
				ldap.delete(dn);
			}
			ldap.disconnect();
		}
	}

	/** Opens Security Properties and chooses the user in its user list; answers that list. */
	static javax.swing.JComboBox securityPropertiesFor(final String user) throws Exception {
		openTool("Security Properties");
		final javax.swing.JComboBox users = Windows.poll(new Callable<javax.swing.JComboBox>() {
			public javax.swing.JComboBox call() {
				List<javax.swing.JComboBox> boxes = Windows.find(console, javax.swing.JComboBox.class);
				return boxes.isEmpty() ? null : boxes.get(0);
			}
		});
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				users.setSelectedItem(user);
				return null;
			}
		});
		return users;
	}

	/** Security Properties shows, per authenticated user, the services and methods granted and denied. */
	@Test
	public void securityPolicyShowsTheAclsOfAUser() throws Exception {
		final javax.swing.JComboBox users = securityPropertiesFor(Slapd.TEST_AUTH_USER);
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

	/** A soap service added to the Deny of a user in Security Properties and saved is in the user's deny of the policy file. */
	@Test
	public void aclChangedInSecurityPropertiesIsSaved() throws Exception {
		securityPropertiesFor(Slapd.SYSTEM_AUTH_USER);
		final JTree tree = treeShowing("Deny");
		// choosing Deny > Soap Services enables the button that adds soap services (a modal dialog)
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int row = 0; row < tree.getRowCount(); row++) {
					javax.swing.tree.TreePath path = tree.getPathForRow(row);
					if (path.getPathCount() == 3 && "Deny".equals(String.valueOf(path.getPathComponent(1)))) {
						tree.setSelectionPath(path);
						break;
					}
				}
				toolButton(console, "Add Soap service").doClick();
			}
		});
		final Window dialog = Windows.waitFor("Add Soap Services");
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				// a click on the check box of the root checks every soap service listed
				JTree services = Windows.find(dialog, JTree.class).get(0);
				java.awt.Rectangle r = services.getRowBounds(0);
				services.dispatchEvent(new java.awt.event.MouseEvent(services, java.awt.event.MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false));
				Windows.button(dialog, "Add").doClick();
				return null;
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				toolButton(console, "Save Policy").doClick();
			}
		});
		final Window saved = Windows.waitFor("Information");
		String policy = new String(java.nio.file.Files.readAllBytes(new java.io.File(install.getRoot(), "securitypolicy.xml").toPath()), "UTF-8");
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				Windows.button(saved, "OK").doClick();
				return null;
			}
		});
		String deny = policy.substring(policy.indexOf("<deny>"));
		assertTrue(policy, java.util.regex.Pattern.compile("<object dn=\"" + java.util.regex.Pattern.quote(Slapd.SYSTEM_AUTH_USER)
				+ "\">\\s*<service dn=\"" + java.util.regex.Pattern.quote(Slapd.SOAP_NODE) + "\"/>").matcher(deny).find());
	}

	/** Removing all rows of the user and object tables of the security tools empties them and reports the rows removed. */
	@Test
	public void securityTablesRemoveAllRows() throws Exception {
		for (String name : new String[] { "ObjectDisplayModel", "DefaultDisplayModel" }) {
			Class<?> type = Class.forName("com.valmeren.tools.admin.cmc.security." + name);
			java.lang.reflect.Constructor<?> create = type.getDeclaredConstructor(Object[][].class, String[].class);
			create.setAccessible(true);
			javax.swing.table.DefaultTableModel model = (javax.swing.table.DefaultTableModel) create.newInstance(
					new Object[][] { { false, "cn=one" }, { true, "cn=two" } }, new String[] { " ", "User DN" });
			final List<String> deleted = new ArrayList<String>();
			model.addTableModelListener(new javax.swing.event.TableModelListener() {
				public void tableChanged(javax.swing.event.TableModelEvent e) {
					deleted.add(e.getFirstRow() + "-" + e.getLastRow());
				}
			});
			java.lang.reflect.Method removeAllRows = type.getMethod("removeAllRows");
			removeAllRows.setAccessible(true);
			removeAllRows.invoke(model);
			assertEquals(name, 0, model.getRowCount());
			assertEquals(name, "[0-1]", deleted.toString());
		}
	}

	/** The users of a Windows domain keep each description paired with its user id, also for a name with no "(id)" part. */
	@Test
	public void domainUsersPairDescriptionsWithIds() throws Exception {
		String os = System.getProperty("os.name");
		com.valmeren.tools.admin.ldap.PDCUsers users;
		System.setProperty("os.name", "Windows 2000");
		try {
			users = new com.valmeren.tools.admin.ldap.PDCUsers();
		} finally {
			System.setProperty("os.name", os);
		}
		// the domain users of this host are plain login names, which serve as both description and id
		List<?> ids = java.util.Collections.list(users.getUserIDs());
		assertTrue(ids.contains("root"));
		assertEquals(ids, java.util.Collections.list(users.getUsersDescription()));
	}

	/** The security policy tree dialog tells the user the directory's error when it cannot read the directory, and closes. */
	@Test
	public void securityPolicyTreeReportsADirectoryError() throws Exception {
		java.util.Properties properties = com.valmeren.util.system.EIBProperties.getProperties();
		String root = properties.getProperty("ldap.root");
		// a search root that is not a DN: the directory refuses the search
		properties.setProperty("ldap.root", "not a dn");
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new com.valmeren.tools.admin.cmc.security.SecurityPolicyTree((java.awt.Frame) console, false);
				}
			});
			final Window error = Windows.waitFor("Invalid LDAP");
			String message = Windows.onEdt(new Callable<String>() {
				public String call() {
					String message = String.valueOf(Windows.find(error, javax.swing.JOptionPane.class).get(0).getMessage());
					Windows.button(error, "OK").doClick();
					return message;
				}
			});
			// the directory's refusal, as the tree reports it
			assertTrue(message, message.endsWith("Check LDAP Processor Status"));
		} finally {
			properties.setProperty("ldap.root", root);
		}
	}

	/** Closing the security policy tree dialog closes that window only. */
	@Test
	public void securityPolicyTreeClosesItsWindowOnly() throws Exception {
		final javax.swing.JDialog tree = Windows.onEdt(new Callable<javax.swing.JDialog>() {
			public javax.swing.JDialog call() {
				javax.swing.JDialog tree = new com.valmeren.tools.admin.cmc.security.SecurityPolicyTree((java.awt.Frame) console, false);
				tree.setVisible(true);
				tree.dispatchEvent(new java.awt.event.WindowEvent(tree, java.awt.event.WindowEvent.WINDOW_CLOSING));
				return tree;
			}
		});
		assertTrue(Windows.poll(new Callable<Boolean>() {
			public Boolean call() {
				return !tree.isDisplayable() && console.isShowing();
			}
		}));
	}

	/** Normalization rewrites an entry with more than 1000 children and keeps every child. */
	@Test
	public void normalizationKeepsEveryChildOfALargeEntry() throws Exception {
		final String base = "o=normalization," + Slapd.SUFFIX;
		// the directory answers the name "x=y" as "x\3Dy", which the DN library writes as "x=y"
		final String parent = "cn=x\\3Dy," + base;
		final LDAPConnection ldap = Slapd.get().connect();
		java.util.Properties properties = com.valmeren.util.system.EIBProperties.getProperties();
		String root = properties.getProperty("ldap.root");
		com.novell.ldap.LDAPSearchConstraints all = new com.novell.ldap.LDAPSearchConstraints();
		all.setMaxResults(0);
		try {
			LDAPAttributeSet attributes = new LDAPAttributeSet();
			attributes.add(new LDAPAttribute("objectclass", "organization"));
			attributes.add(new LDAPAttribute("o", "normalization"));
			ldap.add(new LDAPEntry(base, attributes));
			for (int i = 0; i <= 1001; i++) {
				String cn = i == 0 ? "x=y" : "child " + i;
				attributes = new LDAPAttributeSet();
				attributes.add(new LDAPAttribute("objectclass", "applicationProcess"));
				attributes.add(new LDAPAttribute("cn", cn));
				ldap.add(new LDAPEntry(i == 0 ? parent : "cn=" + cn + "," + parent, attributes));
			}
			properties.setProperty("ldap.root", base);
			final com.valmeren.tools.admin.ldap.DiagnosticsFrame frame = Windows.onEdt(new Callable<com.valmeren.tools.admin.ldap.DiagnosticsFrame>() {
				public com.valmeren.tools.admin.ldap.DiagnosticsFrame call() {
					return new com.valmeren.tools.admin.ldap.DiagnosticsFrame(ldap, com.valmeren.tools.admin.ldap.AdminRepositoryManager.NORMALIZE, null);
				}
			});
			// the check runs on its own thread and ends with this row
			javax.swing.table.TableModel rows = frame.rightPanel.getTable().getModel();
			long end = System.currentTimeMillis() + 180000;
			while ((rows.getRowCount() == 0 || !"Check entries for Normalization is completed.".equals(rows.getValueAt(rows.getRowCount() - 1, 2))) && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			frame.dispose();
			com.novell.ldap.LDAPSearchResults children = ldap.search(parent, LDAPConnection.SCOPE_ONE, "(objectclass=*)", new String[] { "1.1" }, false, all);
			int count = 0;
			while (children.hasMore()) {
				children.next();
				count++;
			}
			assertEquals(1001, count);
		} finally {
			properties.setProperty("ldap.root", root);
			List<String> dns = new ArrayList<String>();
			com.novell.ldap.LDAPSearchResults found = ldap.search(base, LDAPConnection.SCOPE_SUB, "(objectclass=*)", new String[] { "1.1" }, false, all);
			while (found.hasMore()) {
				dns.add(found.next().getDN());
			}
			java.util.Collections.sort(dns, new java.util.Comparator<String>() {
				public int compare(String a, String b) {
					return b.length() - a.length();
				}
			});
			for (String dn : dns) {
				ldap.delete(dn);
			}
			ldap.disconnect();
		}
	}

	static javax.swing.AbstractButton toolButton(java.awt.Container root, String toolTip) {
		for (javax.swing.AbstractButton b : Windows.find(root, javax.swing.AbstractButton.class)) {
			if (toolTip.equals(b.getToolTipText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + toolTip);
	}

	/** License Configuration shows the stored licence and, as the licence library refuses every key, that it has expired. */
	@Test
	public void licenceConfigurationShowsTheKeyRefused() throws Exception {
		final String dn = "cn=licinfo," + Slapd.ROOT;
		LDAPConnection ldap = Slapd.get().connect();
		try {
			LDAPAttributeSet attributes = new LDAPAttributeSet();
			attributes.add(new LDAPAttribute("objectclass", "buslicense"));
			attributes.add(new LDAPAttribute("cn", "licinfo"));
			attributes.add(new LDAPAttribute("licensebase", com.valmeren.license.LicHelper.makeKeyBase("Test Customer", "Test Site")));
			attributes.add(new LDAPAttribute("licensekey", "ABCD-EFGH-IJKL-MNOP"));
			attributes.add(new LDAPAttribute("licenseconfig", com.valmeren.license.LicHelper.makeLicenseConfig("standalone", "", "", "true")));
			ldap.add(new LDAPEntry(dn, attributes));
			openTool("License Configuration");
			String shown = Windows.poll(new Callable<String>() {
				public String call() {
					StringBuilder b = new StringBuilder();
					for (javax.swing.text.JTextComponent field : Windows.find(console, javax.swing.text.JTextComponent.class)) {
						b.append(field.getText()).append('|');
					}
					for (javax.swing.JLabel label : Windows.find(console, javax.swing.JLabel.class)) {
						if (label.getText() != null && label.getText().startsWith("License ")) {
							return b.append(label.getText()).toString();
						}
					}
					return null;
				}
			});
			assertTrue(shown, shown.contains("Test Customer|Test Site|"));
			assertTrue(shown, shown.contains("ABCD-EFGH-IJKL-MNOP|"));
			assertTrue(shown, shown.endsWith("License expired since " + (-com.valmeren.license.Monitor.LICSTATUS_INVALID_LICENSE) + " days."));
		} finally {
			ldap.delete(dn);
			ldap.disconnect();
		}
	}

	/** The event viewer offers the organizations of the user and shows the events of an event log file. */
	@Test
	public void eventViewerShowsTheEventsOfALog() throws Exception {
		final javax.swing.AbstractButton viewer = Windows.button(console, " Event Viewer");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				viewer.doClick();
			}
		});
		final javax.swing.JComboBox organizations = Windows.poll(new Callable<javax.swing.JComboBox>() {
			public javax.swing.JComboBox call() {
				for (javax.swing.JComboBox box : Windows.find(console, javax.swing.JComboBox.class)) {
					if (box.getItemCount() > 0 && String.valueOf(box.getItemAt(box.getItemCount() - 1)).equals("Choose from file...")) {
						return box;
					}
				}
				return null;
			}
		});
		assertTrue(String.valueOf(organizations.getItemAt(1)), String.valueOf(organizations.getItemAt(1)).contains("(system)"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				organizations.setSelectedItem("Choose from file...");
			}
		});
		Window open = Windows.waitFor("Open");
		final javax.swing.JFileChooser chooser = Windows.find(open, javax.swing.JFileChooser.class).get(0);
		final java.io.File log = new java.io.File(ManagementConsoleTest.class.getResource("/com/valmeren/tools/elv/events.log").toURI());
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				chooser.setSelectedFile(log);
				chooser.approveSelection();
				return null;
			}
		});
		final javax.swing.JTable shown = Windows.poll(new Callable<javax.swing.JTable>() {
			public javax.swing.JTable call() {
				for (javax.swing.JTable table : Windows.find(console, javax.swing.JTable.class)) {
					if (table.getModel() instanceof com.valmeren.tools.elv.ELLItemModel && table.getRowCount() == 3) {
						return table;
					}
				}
				return null;
			}
		});
		String messages = Windows.onEdt(new Callable<String>() {
			public String call() {
				StringBuilder b = new StringBuilder();
				for (int row = 0; row < shown.getRowCount(); row++) {
					b.append(shown.getModel().getValueAt(row, 6)).append('|');
				}
				return b.toString();
			}
		});
		assertTrue(messages, messages.contains("Order 7 received|"));
		assertTrue(messages, messages.contains("Order 8 could not be stored|"));
		assertTrue(messages, messages.contains("Stock of pens is low|"));
	}
}
