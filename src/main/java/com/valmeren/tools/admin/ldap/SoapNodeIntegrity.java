/*
 * Checks an LDAP directory for broken references from SOAP node entries and reports each finding
 * as a row appended to the diagnostics table's model. The constructor captures the connection, the
 * table's model and the search root. Then diagnoseSoapNodeIntigrity lists the organizations one
 * level below the root and passes each to checkLabeledURIS, which walks every bussoapnode beneath
 * it. Every row is a three-string array of type, category and message, built in the shared
 * strArray field, which is overwritten for each row.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import javax.swing.JLabel;
import javax.swing.JTable;

public class SoapNodeIntegrity{
	private LDAPConnection connection;
	private TableModelForDiagnostics model;
	private JTable table;
	private JLabel label;
	private String strArray[];
	private String root;
	
	SoapNodeIntegrity(LDAPConnection  ldapConnection,JTable table){
		this.connection=ldapConnection;
		this.table=table;
		// The table must already hold a TableModelForDiagnostics, or this cast throws
		// ClassCastException and no checker is built.
		model= (TableModelForDiagnostics)this.table.getModel();
		root = LDAPNode.getDirectorySearchRoot();
	}
	
	/**
	 * This method queries the LDAP directory for all the organizations
	 * and then calls the checkLabeledURIS() to diagnose the SoapnodeIntegrity
	 */
	public void diagnoseSoapNodeIntigrity(){
		try{
			LDAPSearchResults organozationResults = connection.search(root,LDAPConnection.SCOPE_ONE,"objectclass=organization",null,false);
			while(organozationResults.hasMore()){
				checkLabeledURIS(organozationResults.next());
			}
			// Failures inside checkLabeledURIS are caught there, so this completion row is still
			// added; only a failure of the organization search itself skips it.
			strArray = new String[]{"Information","Referential Integrity","Check for SOAP Node Integrity is completed"};
			model.addRow(strArray);
			table.updateUI();
			
		}
		catch(LDAPException le){
			strArray = new String[]{"Exception","Referential Integrity","Unable to search organizations in LDAP "};
			model.addRow(strArray);
		}
		
		
	}
	
	/**
	 * This method checks whether the soapnodes have the corresponding busmethodsets
	 * and labeledUris. If so it checks whether those resources also exist in the server.
	 * If all of them are satisfied then No warning will be produced else a warning will be
	 * displayed
	 * @param organization
	 */
	void checkLabeledURIS(LDAPEntry organization){
		try{
			LDAPSearchResults results = connection.search(organization.getDN(),LDAPConnection.SCOPE_SUB,"objectclass=bussoapnode",null,false);
			while(results.hasMore()){
				LDAPEntry entry = results.next();
				String labeleduris[] = LDAPUtil.getStringValues(entry,"labeleduri");
				for(int i=0;i<labeleduris.length;i++){
					// A labeleduri counts as resolved when any busmethodset anywhere under the
					// root carries the same value; the value is escaped so that, for example,
					// "a*b" is matched literally rather than as a wildcard.
					LDAPSearchResults readResults = connection.search(root,LDAPConnection.SCOPE_SUB,"(&(objectclass=busmethodset)(labeleduri=" + escapeFilterValue(labeleduris[i]) + "))",null,false) ;
					if(!readResults.hasMore()){
						strArray = new String[]{"Warning","Referential Integrity",entry.getDN() + " Unable to find the labeleduri  " + labeleduris[i] + "  in busmethodset"};
						model.addRow(strArray);
					}
				}
				
				// Each busmethodsets value is read as a DN; only whether the read throws decides
				// if a warning row is added.
				String busmethodsets[] = LDAPUtil.getStringValues(entry,"busmethodsets");
				for(int i=0;i < busmethodsets.length;i++){
					LDAPEntry methodSetEntry = null;
					try{
						methodSetEntry = connection.read(busmethodsets[i]);
						
					}
					catch(LDAPException methoSetException){
						strArray = new String[]{"Warning","Referential Integrity","Method set refernce is not found for " + entry.getDN()};
						model.addRow(strArray);
						table.updateUI();					}
				}	
			}
		}
		catch(LDAPException le){
			// An exception here ends the scan of this organization's remaining SOAP nodes, but the
			// caller still goes on to the next organization. The result code only selects the
			// message text.
			if(le.getResultCode() == LDAPException.NO_SUCH_OBJECT){
				strArray = new String[]{"Exception","Referential Integrity","Unable to search for entries...Checking SoapNodeIntegrity"};
						model.addRow(strArray);
			}
			else if(le.getResultCode() == LDAPException.NO_RESULTS_RETURNED ){
				strArray = new String[]{"Exception","Referential Integrity","Unable to search for entries"};
						model.addRow(strArray);
			}
			else if(le.getResultCode() == LDAPException.BUSY ){
				strArray = new String[]{"Exception","Referential Integrity","LDAP Server is busy "};
						model.addRow(strArray);
			}
			else if(le.getResultCode() == LDAPException.LDAP_NOT_SUPPORTED ){
				strArray = new String[]{"Exception","Referential Integrity","LDAP doesn't support this functionality"};
						model.addRow(strArray);
			}
			else if(le.getResultCode() == LDAPException.OTHER  ){
				strArray = new String[]{"Exception","Referential Integrity","Other Code Exception LDAP ,Unable to Search"};
						model.addRow(strArray);
			}
			else if(le.getResultCode() == LDAPException.SIZE_LIMIT_EXCEEDED ){
				strArray = new String[]{"Exception","Referential Integrity","LDAP Search Results time limit exceeded in Searching operation "};
						model.addRow(strArray);
			}
			else{
				strArray = new String[]{"Exception","Referential Integrity","LDAP Unable to Search LDAP entries"};
						model.addRow(strArray);
			}
			
			
		}
	}
	
	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value
	 */
	private static String escapeFilterValue(String value){
		// Replaces each of the five filter-special characters with a backslash and its two-digit
		// hex code, for example "(x)" becomes "\28x\29"; all other characters are copied
		// unchanged, and an empty value gives an empty string.
		StringBuffer escaped = new StringBuffer();
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch(c){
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
	
}
