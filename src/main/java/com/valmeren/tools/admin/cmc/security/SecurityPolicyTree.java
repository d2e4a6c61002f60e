/*
 * Builds a dialog that lists authenticated users from the LDAP directory in a combo box and shows
 * a checkbox tree of SOAP nodes and of method sets with their methods. The constructor runs a
 * fixed order: it creates the directory client, searches users into strOrganizations, builds the
 * combo box from that array, lays out the components (which creates the tree and its root node),
 * and then fills the tree with loadTree. loadTree must come after initComponents because it uses
 * root and jScrollPane1, which are created there. Directory and bus errors end up in an error
 * message dialog.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.tools.admin.ldap.LDAPNode;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

public class SecurityPolicyTree extends JDialog {
	
		private JTree SecurityPolicyTree_2;
	private JPanel topPanel;
	private JScrollPane jScrollPane1;
	private JPanel jPanel3;
	private JLabel userLabel;
	private JButton saveButton;
	private com.valmeren.directory.soap.LDAPDirectory directory;
	private JComboBox userCombobox;
	/**
	 * Starts empty so the combo box can still be built when the user search fails.
	 */
	private String[] strOrganizations = new String[0];
	/**
	 * Root node of the tree; it is created in initComponents and refilled by loadTree.
	 */
	private CheckNode root;
	public JPanel securityPolicyPanel;

	

	/**
	 * The combo box has to exist before initComponents runs, because that method places it in
	 * topPanel.
	 */
	public  SecurityPolicyTree ( java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		try { 
			directory=new com.valmeren.directory.soap.LDAPDirectory();
			//invoking authenticated user method into constructor.
			displayAuthenticatedUsers();
			
			//passing the string argument strOrganisations[] into combo box
			userCombobox = new JComboBox(strOrganizations);
			
		
			//invoking init components() method into constructor.
			initComponents();
			
			//invoking load tree() to load tree values 
			loadTree();
		
		}
		catch(BusException busException ) 
		{
			JOptionPane.showMessageDialog(this, busException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
		}
		catch(DirectoryException directoryException) 
		{
			JOptionPane.showMessageDialog(this, directoryException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
		}
		catch(NullPointerException nullPointerException)
		{
			JOptionPane.showMessageDialog(this, nullPointerException.toString(), "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/** This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		securityPolicyPanel = new JPanel();
		topPanel = new JPanel();
		userLabel = new JLabel();
		jPanel3 = new JPanel();
		saveButton = new JButton();
		jScrollPane1 = new JScrollPane();
		root = new CheckNode("Security Policy");
		SecurityPolicyTree_2 = new JTree(root);

		// Closing the window goes through exitForm, which disposes the dialog.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});

		topPanel.setLayout(new java.awt.BorderLayout());

		topPanel.add(userCombobox, java.awt.BorderLayout.CENTER);

		userLabel.setText("Select Authenticated user");
		topPanel.add(userLabel, java.awt.BorderLayout.WEST);

		getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

		saveButton.setForeground(new java.awt.Color(0, 0, 0));
		saveButton.setText("Save");
		saveButton.setToolTipText("null");
		
		saveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});

		jPanel3.add(saveButton);

		getContentPane().add(jPanel3, java.awt.BorderLayout.SOUTH);

		jScrollPane1.setViewportView(SecurityPolicyTree_2);

		// A component has only one parent, so adding the scroll pane to the content pane next
		// moves it out of securityPolicyPanel and into the dialog's center.
		securityPolicyPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		// The window is 400x350, but the offset uses 250 on both axes; on a 1280x1024 screen the
		// top-left corner lands at (515, 387).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();		
		setSize(new Dimension(400, 350));
		setLocation((screenSize.width-250)/2, (screenSize.height-250)/2);

	}//GEN-END:initComponents

	private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
	}//GEN-LAST:event_saveButtonActionPerformed
	
	private void exitForm(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
		// Closing this dialog closes only this window, as the other security dialogs do.
		dispose();
	}//GEN-LAST:event_exitForm
	
	/**
	 * This method is used to collect all authenticated users for the comboBox
	 */
	private void displayAuthenticatedUsers(){
		// This local root hides the CheckNode field and is only printed; the search below uses the
		// directory's own search root.
		String root = LDAPNode.getDirectorySearchRoot();
		System.out.println(root);
		try {
			
			// If the search throws, strOrganizations stays empty. The constructor then builds an
			// empty combo box, and loadTree reports the directory error.
			LDAPEntry[] res = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "(objectclass=busauthenticationuser)",
					null, false);
			 
			// DNs are collected in search order and then copied into a String array the same size,
			// so three entries give a three-element list for the combo box.
			Vector organizations = new Vector();
			for (int k = 0; k < res.length; k++) {
				organizations.addElement(res[k].getDN());
			}
			strOrganizations =new String[organizations.size()];
			for ( int i=0 ; i<organizations .size(); i++ )
			{
				String organization = (String) organizations.elementAt(i);
				strOrganizations[i]=organization;
			}
		} catch (LDAPException le) {
			System.out.println("LDAP Exception");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rebuilds the tree with two branches. Under "Soap Services" there is one child for each
	 * bussoapnode found anywhere below the search root. Under "Method Sets" there is one child for
	 * each busmethodset found one level under each groupOfNames at the top level, and each method
	 * set holds its busmethod entries one level below it. That means one search per package and
	 * one per method set.
	 */
	private void loadTree() throws com.valmeren.exception.BusException, com.valmeren.directory.soap.DirectoryException {
		
		String strErrSoapNode = "";
		String strErrMethodSet = "";
		String strErrMethod = "";
		try {
			LDAPEntry[] res = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "(objectclass=bussoapnode)",
					null, false);
			// Clearing first keeps a repeated call from adding the branches twice.
			root.removeAllChildren();
			CheckNode soapServiceNode = new CheckNode("Soap Services");
			root.add(soapServiceNode);
			for (int k = 0; k < res.length; k++) {
				CheckNode resDN=new CheckNode(res[k].getDN());
				soapServiceNode.add(resDN);
			}
			
			CheckNode methodSetsNode= new CheckNode("Method Sets");
			LDAPEntry[] isvPackages=directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE, "objectclass=groupOfNames",				
					null, false);
			for(int k = 0; k < isvPackages.length; k++) {
				LDAPEntry[] methodSets= directory.search(isvPackages[k].getDN(), LDAPConnection.SCOPE_ONE, "objectclass=busmethodset",
					null, false);
			for(int i = 0; i< methodSets.length; i++) {
				CheckNode methodSetsNodes=new CheckNode(methodSets[i].getDN());
				methodSetsNode.add(methodSetsNodes);
				LDAPEntry[] methods= directory.search(methodSets[i].getDN(), LDAPConnection.SCOPE_ONE, "objectclass=busmethod",
					null, false);
			
				for(int j = 0; j < methods.length; j++) {
					CheckNode methodsNodes = new CheckNode(methods[j].getDN());
					methodSetsNodes.add(methodsNodes);
				}
			}
				
			}
			// The method-set branch is attached only after all of its searches succeed, so a
			// directory error leaves it out.
			root.add(methodSetsNode);
			
			// The instance is not kept; it is only handed the tree.
			new CheckTreeManager(SecurityPolicyTree_2);
			jScrollPane1.getViewport().add(SecurityPolicyTree_2);
		} catch (DirectoryException npe) {
			// The three error strings are set only to "" in this method, so the message is the
			// exception text followed by the LDAP status hint.
			String strErrorMsg = npe.toString()
					+ "\nCheck LDAP Processor Status";
			if (strErrSoapNode != "")
				strErrorMsg = "Check for Invalid LDAP Entries\n"
						+ strErrSoapNode;
			if (strErrMethodSet != "")
				strErrorMsg = strErrorMsg + "\n" + strErrMethodSet;
			if (strErrMethod != "")
				strErrorMsg = strErrorMsg + "\n" + strErrMethod;
				JOptionPane.showMessageDialog(this,strErrorMsg, "Invalid LDAP", JOptionPane.ERROR_MESSAGE);
				// A directory error shows the message and then closes this dialog.
				dispose();
			}
	} 
	
	
	
	/**
	 * @param args the command line arguments
	 */
	public static void main (String[] args) {
	}
	
	
}
