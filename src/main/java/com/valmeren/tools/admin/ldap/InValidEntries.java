package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Looks for entries whose leading RDN is an empty "cn=" under each child of the directory search root and
 * deletes them. Results are reported as rows in the event table.
 */
public class InValidEntries 
{
	private LDAPConnection connection;
	private boolean flag = false;
	public TableModelForDiagnostics model;
	public JTable table;
	public JLabel label;
	public String strArray[];
	public DiagnosticsFrame frame;
	public EventViewer panel;
	public InformationPanel lpanel;

	public InValidEntries(LDAPConnection connection, DiagnosticsFrame frame)
	{
		this.connection =connection;
		
       	// This assumes the frame's split pane already holds an EventViewer on the right and an
       	// InformationPanel on the left. Otherwise the cast fails.
       	panel = (EventViewer)frame.jSplitPane1.getRightComponent();
       	
       	lpanel = (InformationPanel)frame.jSplitPane1.getLeftComponent();
       	
       	table =panel.getTable();
       	
       	model = (TableModelForDiagnostics)table.getModel();   
       	     	     	
       	lpanel.fillTextArea("Invalid Entries :"+"\n");
       	
       	lpanel.fillTextArea("Checks for Invalid Entries and Junk data in Cordys Directory Search root depending on LDAPSchema .");
       	
	}

	// this function is used to diagnose Invalid entries
	public void diagnoseInValidEntries()
	{
		try 
		{
			// SCOPE_ONE lists only the direct children of the root. Each child is then searched in
			// depth by checkForInvalidEntries.
			LDAPSearchResults searchResults = connection.search(LDAPNode.getDirectorySearchRoot(), LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
			
			while(searchResults.hasMore())
			{
			  LDAPEntry ldapEntry = searchResults.next();
			  checkForInvalidEntries(ldapEntry);
			}  
			// flag is set only when a deletion happens, so the green label and the "none found"
			// row appear only if nothing was deleted.
			if(flag ==false)
			{
				strArray = new String[] { "Information", "InvalidEntries","No invalid entries found in the root "+LDAPNode.getDirectorySearchRoot() };
				model.addRow(strArray);	
			
			
				table.updateUI();
				lpanel.setLabelColor("Invalid Entries", Color.green);
			}	
			
			
			strArray = new String[] { "Information", "InvalidEntries","Check for  invalid entries completed "+LDAPNode.getDirectorySearchRoot() };
			model.addRow(strArray);	
			
					
			
		}
			catch(LDAPException le)
			{
				strArray = new String[] { "Exception", "InValidEntries","Unable to search LDAPEntries"};
				model.addRow(strArray);	
			}
		
	}

	// this functions is used to check for invalid entries
	public void checkForInvalidEntries(LDAPEntry ldapEntry)
	{
	 	try
	 	{
	 		// The label is turned red before every child search. It turns green again only in
	 		// diagnoseInValidEntries when nothing was deleted.
	 		lpanel.setLabelColor("Invalid Entries", Color.red);
	 		
	 		// SCOPE_SUB includes the base entry itself as well as everything beneath it.
	 		LDAPSearchResults searchResults = connection.search(ldapEntry.getDN(), LDAPConnection.SCOPE_SUB, "objectclass=*", null, false);
	 		while(searchResults.hasMore())
	 		{
	 			LDAPEntry chldLdapEntry = searchResults.next();
	 			// The match checks whether the leading RDN of the full DN is an empty cn.
	 			if(chldLdapEntry.getDN().toLowerCase().startsWith("cn=,"))
	 			{
	 				flag = true;
	 				connection.delete(chldLdapEntry.getDN());
	 				strArray = new String[] { "Information", "InvalidEntries","No invalid entries found in the  root "+LDAPNode.getDirectorySearchRoot() };
					model.addRow(strArray);	
					table.updateUI();
				}	
	 		}
	}
	catch(LDAPException le)
	{
		strArray = new String[] { "Exception", "InvalidEntries",le.toString() };
		model.addRow(strArray);	
	}

}
}
