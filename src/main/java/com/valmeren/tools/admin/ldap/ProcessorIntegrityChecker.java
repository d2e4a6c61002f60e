package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * ProcessorIntegrityChecker is responsible for diagnosing the
 * different types of objects that an SOAP Processor can have
 */
public class ProcessorIntegrityChecker {
	
	private LDAPConnection connection;
	private TableModelForDiagnostics model;
	private JTable table;
	private JLabel label;
	private String strArray[];
	
	public ProcessorIntegrityChecker(LDAPConnection connection, JTable table) {
		this.connection = connection;
		this.table = table;
		// The table model must be a TableModelForDiagnostics or this cast throws
		// ClassCastException.
		this.model = (TableModelForDiagnostics)(table.getModel());
	}
	
	/** Diagnosing Bus node. */	
	public void diagnoseProcessChecker() {
		// Checks that each soap node has a soap processor below it, then that each processor has a
		// connection point.
		checkForIntegrity("bussoapnode","bussoapprocessor");
		checkForIntegrity("bussoapprocessor","busconnectionpoint");
		strArray = new String[3];
		strArray[0] = "Information";
		strArray[1] = "Referential Integrity";
		strArray[2] = "Check for referential integrity of SOAP Processor completed";
		model.addRow(strArray);
	}
	
	/**
	 * This method is responsible for checking if for each node containing the same type
	 * as <code>parent</code>, there's at least one object of the same type as <code>child</code>.
	 * E.g. If we use this method to diagnose bus node, we'll use bussoapprocessor for
	 * <code>parent</code> and busconnectionpoint for child variables. In other words,
	 * we're checking if for each node of the same type as bussoapprocessor, there's one 
	 * busconnectionpoint node.
	 */
	private void checkForIntegrity(String parent, String child) {
		try {
			// Searches the whole subtree for parents; each result then gets a one-level search, so
			// only direct children count.
			LDAPSearchResults results = connection.search(LDAPNode.getDirectorySearchRoot(),LDAPConnection.SCOPE_SUB,"objectclass="+parent,null,false);
			while(results.hasMore()) {
				boolean hasChild = false;
				LDAPEntry entry = results.next();
				// SCOPE_ONE excludes the parent entry itself and deeper descendants.
				LDAPSearchResults res = connection.search(entry.getDN(),LDAPConnection.SCOPE_ONE,"objectclass="+child,null,false);
				if(res.hasMore())
					hasChild = true;
				if(!hasChild) {
					strArray = new String[3];
					strArray[0] = "Warning";
					strArray[1] = "Referential Integrity";
					strArray[2] = entry.getDN()+" has no "+child+" associated with it.";
					model.addRow(strArray);
					// updateUI is called after each row so warnings appear while the search is
					// still running.
					table.updateUI();
				}	
			}
		}
		catch(LDAPException le) { 
			if(le.getResultCode()==LDAPException.NO_SUCH_OBJECT) {
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "Unable to search for entries";
				model.addRow(strArray);
				table.updateUI();
			}			
			else if(le.getResultCode()==LDAPException.NO_RESULTS_RETURNED) { 
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "No entries found in LDAP";
				model.addRow(strArray);
				table.updateUI();
			}
			else if(le.getResultCode()==LDAPException.BUSY) { 
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "LDAP Server is busy";
				model.addRow(strArray);
				table.updateUI();
			}
			else if(le.getResultCode()==LDAPException.LDAP_NOT_SUPPORTED) {
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "Operation not supported by LDAP";
				model.addRow(strArray);				
				table.updateUI();
			}
			else if(le.getResultCode()==LDAPException.OTHER) { 
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "Unable to search for entries";
				model.addRow(strArray);				
				table.updateUI();
			}
			else if(le.getResultCode()==LDAPException.SIZE_LIMIT_EXCEEDED) { 
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "Exceeded the time limit. Search operation stopped";
				model.addRow(strArray);				
				table.updateUI();
			}
			else { 
				strArray = new String[3];
				strArray[0] = "Exception";
				strArray[1] = "Referential Integrity";
				strArray[2] = "Unable to search for entries";
				model.addRow(strArray);				
				table.updateUI();
			}
		}		
	}
}
