/*
 * Shows a modal checkbox tree of the directory's methods for one method-set namespace, and copies
 * the checked ones under the caller's policy node. The constructor builds the widgets, then
 * loadTree reads the namespace from the policy node's label, finds the method sets whose
 * labeleduri equals it and lists their busmethod children under one namespace node. Pressing Add
 * runs traverse and walk, which append each checked leaf to the policy node unless a child with
 * the same label exists, then sets the public flag only if something was checked. The
 * CheckTreeManager that Add uses is created last in loadTree.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.BusException;
import com.valmeren.tools.admin.ldap.LDAPNode;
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

public class ListMethod extends JDialog {
	/**
	 * Read by the caller after the dialog closes: true only after Add with something checked;
	 * Cancel, closing the window and an empty selection all leave it false.
	 */
	public boolean flag = false;
	/**
	 * Taken from checkTreeManager in OKButtonClicked just before walk runs, since walk reads it to
	 * test each leaf.
	 */
	private CheckTreeSelectionModel selectionModel;
	private CheckTreeManager checkTreeManager;
	/**
	 * The caller's node: its label supplies the namespace to load, and checked methods are
	 * appended to it as children, so the caller's tree is changed in place.
	 */
	private DefaultMutableTreeNode policyNode;
	private javax.swing.JTree SecurityPolicyTree;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JButton saveButton;
	/**
	 * Top node labelled "Method Sets"; it is row 0 of the tree, which OKButtonClicked tests to
	 * decide whether anything is checked.
	 */
	private CheckNode root;
	public javax.swing.JPanel securityPolicyPanel;
	private LDAPConnection connection;
	private javax.swing.JButton OKButton;
	private javax.swing.JButton CancelButton;

	/**
	 * @param nodeToAdd
	 *            - To add the method to the tree if necessary
	 */
	public ListMethod(Frame parent, boolean modal, LDAPConnection connection, DefaultMutableTreeNode nodeToAdd) {
		super(parent, modal);
		this.connection = connection;
		this.policyNode = nodeToAdd;
		// initComponents must run first because loadTree fills root and hands the tree it creates
		// to the check manager. BusException and DirectoryException can only escape loadTree from
		// getDirectorySearchRoot, which runs before its try block; a null nodeToAdd likewise fails
		// before that try and is caught here.
		try {
			initComponents();
			loadTree();
		} catch (BusException busException) {
			reportLoadError(busException);
		} catch (DirectoryException directoryException) {
			reportLoadError(directoryException);
		} catch (NullPointerException nullPointerException) {
			reportLoadError(nullPointerException);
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
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});

		OKButton.setText("Add");
		OKButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				OKButtonClicked(evt);
			}
		});

		jPanel3.add(OKButton);

		CancelButton.setText("Cancel");
		CancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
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
		// The offset uses 250 rather than the 450 dialog size, so on a 1920x1080 screen the
		// top-left corner lands at (835, 415).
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
		// checkTreeManager is set only when loadTree reached its last step; reportLoadError
		// disables Add for the failures it handles, so this line is not reached with it null from
		// those paths.
		selectionModel = checkTreeManager.getSelectionModel();
		// Checked methods are copied into policyNode before the emptiness test; with nothing
		// checked walk adds nothing, so the order leaves no partial additions behind.
		traverse();
		selectionModel = checkTreeManager.getSelectionModel();
		// Row 0 is the "Method Sets" root; the selection model is asked whether it is partially or
		// fully selected to decide whether any node below it was checked.
		if (selectionModel.isPartiallySelected(SecurityPolicyTree.getPathForRow(0))
				|| selectionModel.isPathSelected(SecurityPolicyTree.getPathForRow(0), true)) {
			flag = true;
			dispose();
		} else {
			// The dialog stays open so the user can check something or cancel.
			JOptionPane.showMessageDialog(frame, "Selection is empty", "Information", JOptionPane.INFORMATION_MESSAGE);
			flag = false;
			return;
		}
	}
	private void loadTree() throws BusException, DirectoryException {
		LDAPConnection connection = this.connection;
		String searchRoot = LDAPNode.getDirectorySearchRoot();
		LDAPSearchResults res;
		LDAPSearchResults res1;
		// This runs outside the try, so a null policyNode throws here and is handled by the
		// constructor's catch.
		String nodeName = (String) this.policyNode.getUserObject();
		try {
			root.removeAllChildren();
			// Turns a label such as namespace = "urn:a:b" into urn:a:b, the label format
			// ListMethodSets gives its method-set nodes; a label without that prefix passes
			// through with only its quotes removed.
			nodeName = nodeName.replaceAll("namespace = ", "").replaceAll("\"", "");
			root.removeAllChildren();
			CheckNode methodNamespaceNode = new CheckNode(nodeName);
			this.root.add(methodNamespaceNode);
			// The namespace is escaped first, so urn:x*(y) goes into the filter as urn:x\2a\28y\29
			// and matches only that literal value instead of acting as a wildcard.
			String methodSearchFilter = "(&(objectclass=busmethodset)(labeleduri=" + escapeFilterValue(nodeName) + "))";
			// Subtree search from the directory root; when several method sets share the same
			// labeleduri, all of their methods land under the one namespace node.
			res = connection.search(searchRoot, LDAPConnection.SCOPE_SUB, methodSearchFilter, null, false);
			while (res.hasMore()) {
				LDAPEntry methodSetEntry = res.next();
				String methodSetsDN = methodSetEntry.getDN();
				// A one-level search returns only the direct busmethod children of this method
				// set.
				res1 = connection.search(methodSetsDN, LDAPConnection.SCOPE_ONE, "(objectclass=busmethod)", null, false);
				while (res1.hasMore()) {
					String methodDN = res1.next().getDN();
					// Keeps the text between the first "=" and the first ",", e.g.
					// cn=getUser,cn=set1,o=org1 gives getUser; a DN with no comma throws and ends
					// in the generic catch below, before the check manager is created.
					CheckNode methodsNodes = new CheckNode(methodDN.substring(methodDN.indexOf("=") + 1, methodDN.indexOf(",")));
					methodsNodes.setIconName("busmethod");
					methodNamespaceNode.add(methodsNodes);
				}
			}
			this.SecurityPolicyTree.expandRow(0);
			this.SecurityPolicyTree.putClientProperty("JTree.icons", makeIcons());
			// Created only after every node exists, as the last step; any exception above leaves
			// it null.
			checkTreeManager = new CheckTreeManager(this.SecurityPolicyTree);
		} catch (DirectoryException npe) {
			String strErrorMsg = npe.toString() + "\n" + "Check LDAP Processor Status";
			JOptionPane.showMessageDialog(this, strErrorMsg, "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
		} catch (NullPointerException ne) {
			reportLoadError(ne);
		} catch (LDAPException le) {
			reportLoadError(le);
		} catch (Exception e) {
			// Other exceptions, such as a failing substring above, are only printed to the error
			// stream.
			e.printStackTrace();
		}
	}

	/** Shows a load error and disables Add, since the check manager was not created */
	private void reportLoadError(Exception e) {
		JOptionPane.showMessageDialog(this, "Unable to load the method list:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		// Called from the constructor's catch as well, where initComponents may have failed before
		// the button was created.
		if (OKButton != null) {
			OKButton.setEnabled(false);
		}
	}

	/** Escapes the characters that have a special meaning in an LDAP search filter value */
	private static String escapeFilterValue(String value) {
		StringBuilder escaped = new StringBuilder();
		// Each special character becomes a backslash followed by its two-digit hex code; every
		// other character, including non-ASCII ones, is copied unchanged.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	 /**
	  * Builds the table the tree reads from its "JTree.icons" client property, keyed by the same
	  * names passed to CheckNode.setIconName, with images looked up beside SecurityPropertiesGUI's
	  * class. If one lookup throws, the error is printed and the entries put before it are still
	  * returned.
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
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		// walk starts at the model root so that every checked leaf below "Method Sets" is visited.
		if (model != null) {
			model.getRoot();
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
			walk(model, rootNode);
		} else {
			JOptionPane.showMessageDialog(this, "Tree is empty", "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void walk(DefaultTreeModel model, DefaultMutableTreeNode o) {
		int cc = model.getChildCount(o);
		CheckNode parent = null;
		boolean alreadyExist = false;
		boolean childExist = false;
		for (int i = 0; i < cc; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(o, i);
			// DefaultTreeModel treats any node without children as a leaf, so a namespace node
			// with no methods is tested here too and, if checked, added under policyNode.
			if (model.isLeaf(child)) {
				/* If the node is a leaf, find out if the Selection Model has this selected */
				TreePath path = new TreePath(model.getPathToRoot(child));
				if (selectionModel.isPathSelected(path, true)) {
					alreadyExist = false;
					// Matching is by label only, so a method name already under policyNode is not
					// added twice, even if it came from another method set; the result under
					// policyNode is a flat list of method names.
					for (int k = 0; k < policyNode.getChildCount(); k++) {
						if (child.toString().equals(policyNode.getChildAt(k).toString())) {
							alreadyExist = true;
							parent = (CheckNode) policyNode.getChildAt(k);
							break;
						}
					}
					if (!alreadyExist) {
						CheckNode childNode = new CheckNode(child.toString());
						childNode.setIconName("busmethod");
						policyNode.add(childNode);
					}
				}
			} else
				walk(model, child);
		}
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {}
}
