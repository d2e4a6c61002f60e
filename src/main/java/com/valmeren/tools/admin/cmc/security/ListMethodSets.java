/*
 * Shows a modal checkbox tree of the method sets found in the directory, grouped under package and
 * organization entries, and copies the checked methods into the caller's policy node, grouped by
 * method set. loadTree fills the tree in two passes: groupOfNames entries directly below the
 * search root, then organization entries, each holding method-set nodes labelled namespace = "uri"
 * with their methods beneath. On Add, traverse and walk find each checked method, reuse or create
 * a policy-node child carrying its method set's label, and add the method there unless a
 * same-named one exists. The public flag is true only when Add closes the dialog with something
 * checked.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.BusException;
import com.valmeren.tools.admin.ldap.LDAPNode;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ListMethodSets extends JDialog {
	/**
	 * Read by the caller after the dialog closes; set true only in OKButtonClicked when something
	 * below the root was checked.
	 */
	public boolean flag = false;
	private CheckTreeSelectionModel selectionModel;
	private CheckTreeManager checkTreeManager;
	/**
	 * The caller's node; walk appends method-set nodes and their methods to it in place.
	 */
	private DefaultMutableTreeNode policyNode;
	private javax.swing.JTree SecurityPolicyTree;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JButton saveButton;
	private CheckNode root;
	public javax.swing.JPanel securityPolicyPanel;
	private LDAPConnection connection;
	private javax.swing.JButton OKButton;
	private javax.swing.JButton CancelButton;

	/**
	 * @param nodeToAdd - To add the method to the tree if necessary
	 */
	public ListMethodSets(Frame parent, boolean modal, LDAPConnection connection, DefaultMutableTreeNode nodeToAdd) {
		super(parent, modal);
		this.connection = connection;
		this.policyNode = nodeToAdd;
		try {
			// initComponents creates root and the tree that loadTree fills. Exceptions from
			// loadTree's searches are handled inside it with a message and dispose; only
			// getDirectorySearchRoot, called before that try, can send BusException or
			// DirectoryException here.
			initComponents();
			loadTree();
		} catch (BusException busException) {
			JOptionPane.showMessageDialog(this, busException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
			dispose();
		} catch (DirectoryException directoryException) {
		} catch (NullPointerException nullPointerException) {
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
     */
	private void initComponents() {
		securityPolicyPanel = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		saveButton = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		root = new CheckNode("Method Sets");
		SecurityPolicyTree = new javax.swing.JTree(root);
		OKButton = new javax.swing.JButton();
		CancelButton = new javax.swing.JButton();

		addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent evt) {
						exitForm(evt);
					}
				});

		OKButton.setText("Add");
		OKButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						OKButtonClicked(evt);
					}
				});

		jPanel3.add(OKButton);

		CancelButton.setText("Cancel");
		CancelButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						CancelButtonClicked(evt);
					}
				});

		jPanel3.add(CancelButton);
		getContentPane().add(jPanel3, java.awt.BorderLayout.SOUTH);
		jScrollPane1.setViewportView(SecurityPolicyTree);
		securityPolicyPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);
		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(new java.awt.Dimension(450, 450));
		setLocation((screenSize.width - 250) / 2, (screenSize.height - 250) / 2);
	}

	private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {}

	/** Closes the dialog */
	private void exitForm(java.awt.event.WindowEvent evt) {
		dispose();
		flag = false;
	}
	private void CancelButtonClicked(java.awt.event.ActionEvent evt) {
		dispose();
		flag = false;
	}
	private void OKButtonClicked(java.awt.event.ActionEvent evt) {
		JFrame frame = new JFrame();
		// Setting flag false and disposing lets the caller treat a failed load the same as Cancel.
		if (checkTreeManager == null) {
			flag = false;
			dispose();
			return;
		}
		// walk reads selectionModel, so it must be set before traverse runs.
		selectionModel = checkTreeManager.getSelectionModel();
		// Checked methods are copied into policyNode before the emptiness test; with nothing
		// checked walk adds nothing.
		traverse();
		selectionModel = checkTreeManager.getSelectionModel();
		// Row 0 is the "Method Sets" root; a partial or full selection there is taken to mean some
		// node below it is checked.
		if (selectionModel.isPartiallySelected(SecurityPolicyTree.getPathForRow(0))
				|| selectionModel.isPathSelected(SecurityPolicyTree.getPathForRow(0), true)) {
			flag = true;
			dispose();
		} else {
			JOptionPane.showMessageDialog(frame, "Selection is empty", "Information", JOptionPane.INFORMATION_MESSAGE);
			flag = false;
			return;
		}
	}
	private void loadTree() throws BusException, DirectoryException {
		LDAPConnection connection = this.connection;
		String searchRoot = LDAPNode.getDirectorySearchRoot();
		try {
			root.removeAllChildren();
			// One-level search: only groupOfNames entries directly under the search root become
			// top-level nodes, labelled with their full DN, and each is added even if it holds no
			// method sets.
			LDAPSearchResults isvPackages = connection.search(searchRoot, LDAPConnection.SCOPE_ONE, "objectclass=groupOfNames", null, false);
			while (isvPackages.hasMore()) {
				String isvName = isvPackages.next().getDN();
				CheckNode isv = new CheckNode(isvName);
				isv.setIconName("isv");
				root.add(isv);
				// The package's DN is the base of a one-level search, so only method sets directly
				// inside it are listed.
				LDAPSearchResults methodSets = connection.search(isvName, LDAPConnection.SCOPE_ONE, "objectclass=busmethodset", null, false);
				while (methodSets.hasMore()) {
					LDAPEntry methodSetEntry = methodSets.next();
					String methodSetsDN = methodSetEntry.getDN();
					// An entry without a labeleduri attribute is skipped so the rest of the tree
					// still loads.
					LDAPAttribute labeledURI = methodSetEntry.getAttribute("labeleduri");
					if (labeledURI == null) {
						continue;
					}
                    // ListMethod.loadTree strips this label back to the bare URI, e.g. urn:a
                    // becomes namespace = "urn:a" here and urn:a again there.
                    CheckNode methodSetsNodes = new CheckNode("namespace = \"" + labeledURI.getStringValue()
                            + "\"");
					methodSetsNodes.setIconName("busmethodset");
					isv.add(methodSetsNodes);
					// Methods are the direct busmethod children of this method set.
					LDAPSearchResults methods = connection.search(methodSetsDN, LDAPConnection.SCOPE_ONE, "objectclass=busmethod", null, false);
					while (methods.hasMore()) {
						String methodDN = methods.next().getDN();
						// Keeps the text between the first "=" and the first ",", so
						// cn=getUser,cn=set1,o=org1 gives getUser; a DN without a comma throws
						// into the generic catch, which disposes the dialog.
						CheckNode methodsNodes = new CheckNode(methodDN.substring(methodDN.indexOf("=") + 1, methodDN.indexOf(",")));
						methodsNodes.setIconName("busmethod");
						methodSetsNodes.add(methodsNodes);
					}
				}
			}
			// Second pass: organizations directly under the root, whose method sets are then
			// searched at any depth below each one.
			LDAPSearchResults organizationResults = connection.search(searchRoot, LDAPConnection.SCOPE_ONE, "objectclass=organization", null, false);
			while (organizationResults.hasMore()) {
				String organization = organizationResults.next().getDN();
				CheckNode orgNode = new CheckNode(organization);
				LDAPSearchResults res = connection.search(organization, LDAPConnection.SCOPE_SUB, "(objectclass=busmethodset)", null, false);
				// The organization node is added as soon as the search returns an entry, before
				// entries lacking labeleduri are skipped, so an organization whose method sets all
				// lack it appears as an empty node.
				if (res.hasMore()) {
					orgNode.setIconName("organization");
					this.root.add(orgNode);
				}
				while (res.hasMore()) {
					LDAPEntry methodSetEntry = res.next();
					String methodSetsDN = methodSetEntry.getDN();
					LDAPAttribute labeledURI = methodSetEntry.getAttribute("labeleduri");
					if (labeledURI == null) {
						continue;
					}
                    CheckNode methodSetsNodes = new CheckNode("namespace = \"" + labeledURI.getStringValue()
                            + "\"");
					methodSetsNodes.setIconName("busmethodset");
					orgNode.add(methodSetsNodes);
					LDAPSearchResults methods = connection.search(methodSetsDN, LDAPConnection.SCOPE_ONE, "objectclass=busmethod", null, false);
					while (methods.hasMore()) {
						String methodDN = methods.next().getDN();
						CheckNode methodsNodes = new CheckNode(methodDN.substring(methodDN.indexOf("=") + 1, methodDN.indexOf(",")));
						methodsNodes.setIconName("busmethod");
						methodSetsNodes.add(methodsNodes);
					}
				}
			}
			// The table's keys match the names given to setIconName above.
			this.SecurityPolicyTree.putClientProperty("JTree.icons", makeIcons());
			this.SecurityPolicyTree.expandRow(0);
			// The check manager must be created after the tree is filled; if loading fails before
			// this, it stays null and pressing Add closes the dialog without a selection.
			checkTreeManager = new CheckTreeManager(this.SecurityPolicyTree);
		} catch (DirectoryException npe) {
			// Each catch here shows the error and disposes the dialog instead of leaving the
			// partly filled tree up.
			String strErrorMsg = npe.toString() + "\n" + "Check LDAP Processor Status";
			JOptionPane.showMessageDialog(this, strErrorMsg, "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
			dispose();
		} catch (NullPointerException ne) {
			JOptionPane.showMessageDialog(this, ne.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			dispose();
		} catch (LDAPException le) {
			JOptionPane.showMessageDialog(this, le.toString() + "\n" + "Check LDAP Processor Status", "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
			dispose();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			dispose();
		}
	}
	
	 /**
	  * Same five icons as ListMethod.makeIcons, keyed by the names setIconName uses; an exception
	  * is printed and the entries put before it are kept.
	  */
	 private Hashtable makeIcons() {
	        Hashtable icons = new Hashtable();

	        try {
	            icons.put("bussoapnode",
	                new ImageIcon(Toolkit.getDefaultToolkit()
	                                     .createImage(SecurityPropertiesGUI
	                                              .class.getResource(
	                            "soapNode.gif"))));
	            icons.put("busmethod",
	                new ImageIcon(Toolkit.getDefaultToolkit()
	                                     .createImage(SecurityPropertiesGUI
	                                              .class.getResource("method.gif"))));
	            icons.put("busmethodset",
	                new ImageIcon(Toolkit.getDefaultToolkit()
	                                     .createImage(SecurityPropertiesGUI
	                                              .class.getResource(
	                            "methodSet.gif"))));
	            icons.put("isv",
	                new ImageIcon(Toolkit.getDefaultToolkit()
	                                     .createImage(SecurityPropertiesGUI
	                                              .class.getResource(
	                            "softwarePackages.gif"))));
	            icons.put("organization",
	                new ImageIcon(Toolkit.getDefaultToolkit()
	                                     .createImage(SecurityPropertiesGUI
	                                              .class.getResource(
	                            "organization.gif"))));
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }

	        return icons;
	    }

	/** for traversing the tree */
	private void traverse() {
		JTree tree = SecurityPolicyTree;
		CheckNode startNode = new CheckNode("Method Sets");
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		if (model != null) {
			model.getRoot();
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
			// walk starts at the model root so that checked methods under both packages and
			// organizations are visited.
			walk(model, rootNode, startNode);
		} else {
			System.out.println("Tree is empty.");
		}
	}

	private void walk(DefaultTreeModel model, DefaultMutableTreeNode o, CheckNode root) {
		int cc = model.getChildCount(o);
		// parent and alreadyExist are per call: every leaf handled in one call has the same tree
		// parent o, so those leaves all go into one policy-node child for o's method set.
		CheckNode parent = null;
		boolean alreadyExist = false;
		boolean childExist = false;
		for (int i = 0; i < cc; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(o, i);
			if (model.isLeaf(child)) {
				TreePath path = new TreePath(model.getPathToRoot(child));
				/* If the node is a leaf, find out if the Selection Model has this selected */
				if (selectionModel.isPathSelected(path, true)) {
					/* If the given node is the only selected node, it might be selected
					 * but its parents are not */
					for (int k = 0; k < policyNode.getChildCount(); k++) {
						// Matches by label, so an existing policy-node child labelled like the
						// method set, e.g. namespace = "urn:a", is reused, and alreadyExist keeps
						// it from being added a second time at the end.
						if (child.getParent().toString().equals(policyNode.getChildAt(k).toString())) {
							alreadyExist = true;
							parent = (CheckNode) policyNode.getChildAt(k);
							break;
						}
					}
					// Created for the first checked leaf of this call when no match exists; later
					// leaves of the same call reuse it because parent is no longer null, even
					// though it is not yet in policyNode.
					if (parent == null) {
						parent = new CheckNode(child.getParent().toString());
						parent.setIconName("busmethodset");
					}
					childExist = false;
					// Skips a method whose name already appears under the chosen node, so running
					// again with the same selection against the same policyNode adds nothing new.
					for (int j = 0; j < parent.getChildCount(); j++) {
						if (child.toString().equals(parent.getChildAt(j).toString())) {
							childExist = true;
							break;
						}
					}
					if (!childExist) {
						CheckNode childNode = new CheckNode(child.toString());
						childNode.setIconName("busmethod");
						parent.add(childNode);
					}
				}
			} else
				walk(model, child, root);
		}
		// A new method-set node is attached only after all leaves of this call are collected. For
		// example, checked a and b under namespace = "urn:x" with no such child in policyNode
		// yield one new child holding a and b, while an existing child just gains whichever of
		// them it lacks.
		if (parent != null && !alreadyExist) {
			policyNode.add(parent);
		}
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {}
}
