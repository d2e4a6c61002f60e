package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 *Checks if any of the ldap objects are referentially interlocking and hence can creating problems.
 */

public class CyclicReference {
	private LDAPConnection connection;
	private Vector rolesVector = new Vector();

	/**
	 * The model, table and left panel are taken from the frame's split pane in the constructor;
	 * results are appended here as rows of type, checker name and message.
	 */
	private TableModelForDiagnostics model;
	private JTable table;
    private JLabel label;
    private String[] strArray;
    private DiagnosticsFrame frame;
	private EventViewer panel;
	/**
	 * Once set to true it is never reset, so after a run it reports whether any cycle was met.
	 */
	private boolean foundCycleReference;
	InformationPanel lpanel;
	DiagnosticsFrame diagFrame;

	
	
	/**
	 * Creates an instance based on an LDAP connection
	 */
	public CyclicReference(LDAPConnection connection,DiagnosticsFrame diagFrame) {
		super();
		this.connection = connection;
		this.diagFrame = diagFrame;
		// This assumes the split pane's right component is an EventViewer and its left one an
		// InformationPanel, as DiagnosticsFrame builds them; the casts fail otherwise.
		this.panel = (EventViewer) diagFrame.jSplitPane1.getRightComponent();
        lpanel = (InformationPanel) diagFrame.jSplitPane1.getLeftComponent();
		this.table = panel.getTable();
		model = (TableModelForDiagnostics) table.getModel();
		lpanel.fillTextArea("Cyclic References :\n");
		lpanel.fillTextArea("Checks for LDAP entries which hold references to each other, in which case none of them can be released.\n");

	}
	
	/**
	 * Unlike the other constructor, this one writes no header text and swallows any failure, so
	 * the fields may stay null and the title is ignored.
	 */
	public CyclicReference(LDAPConnection connection,DiagnosticsFrame diagFrame,String title) {
				try {
			
				this.connection = connection;
				this.diagFrame = diagFrame;
				this.panel = (EventViewer) diagFrame.jSplitPane1.getRightComponent();
				lpanel = (InformationPanel) diagFrame.jSplitPane1.getLeftComponent();
				this.table = panel.getTable();
			model = (TableModelForDiagnostics) table.getModel();
			}catch(Exception e)
			{
			}			
		
	}


    public void diagnoseCyclicRefernce() {
		// The label is red while the check runs and turns green at the end; the batch run sets it
		// to blue first.
		lpanel.setLabelColor("CyclicReferences",Color.red);
		// Get all the role entries below the search root
		LDAPEntry rolesEntries[] =  getLDAPEntries(LDAPNode.getDirectorySearchRoot(),
												   LDAPConnection.SCOPE_SUB,
	                                                       		      "objectclass=busorganizationalrole",
												   null, false);
		// Go through each entry
		for ( int i = 0; i < rolesEntries.length ; i++) {
			// Get the role references of this entry
			String[] roleDNs = com.valmeren.directory.soap.LDAPUtil.getStringValues(rolesEntries[i], "role");
			// Each referenced role starts a fresh path that holds only its own DN, so cycles are
			// found per start role, and a cycle is reported once for each start role that reaches
			// it.
			if (roleDNs.length > 0) {
				for (int j=0;j < roleDNs.length;j++) {
					rolesVector = new Vector();
					try {
						LDAPEntry roleEntry = connection.read(roleDNs[j]);
						rolesVector.addElement(roleEntry.getDN());
						findEntry(roleEntry);
					} catch(LDAPException ldape) {
						// an unreadable role is skipped
					}
				}
			}
		}
			strArray=new String[]{	"Information",
									"Cyclic References",
									"Check for Cyclic Reference is completed "
							         };
	    // This completion row is added even when the search failed or reported cycles.
	    model.addRow(strArray);
	    table.updateUI();
		lpanel.setLabelColor("CyclicReferences",Color.green);
	}
	/**
	 * Failures become rows in the table and are not rethrown; the caller then gets an empty or
	 * partial array, so the check loop simply does no work.
	 */
	private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter, String[] attrs, boolean getValues) {
		Vector entries = new Vector();
		try {
			LDAPSearchResults results = connection.search(	dn,
															scope, filter, attrs,
															getValues);
			while(results.hasMore()) {
				LDAPEntry entry = results.next();
				entries.addElement(entry);
			}
		} catch(LDAPException le) {
		// Each known result code maps to its own message row; any other code falls to the final
		// generic message.
		if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										"Unable to search the LDAP entries"
								         };
		        model.addRow(strArray);
				table.updateUI();
	   	}else if (le.getResultCode() == LDAPException.NO_RESULTS_RETURNED) {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										"No entries found in LDAP"
								         };
		        model.addRow(strArray);
				table.updateUI();
	    }else if (le.getResultCode() == LDAPException.BUSY) {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										"LDAP server is busy "
								         };
		        model.addRow(strArray);
				table.updateUI();
	    }else if (le.getResultCode() == LDAPException.LDAP_NOT_SUPPORTED) {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										"Operation not supported by LDAP "
								         };
		        model.addRow(strArray);
				table.updateUI();
	    }else if (le.getResultCode() == LDAPException.OTHER) {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										"Unable to search for entries"
								         };
		        model.addRow(strArray);
				table.updateUI();
	    }else if (le.getResultCode() == LDAPException.SIZE_LIMIT_EXCEEDED) {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										"Exceeded the time limit. Search operation stopped"
								         };
		        model.addRow(strArray);
				table.updateUI();
	    }else {
				strArray=new String[]{	"Exception",
										"Cyclic References",
										" Unable to searh for entries"
								         };
		        model.addRow(strArray);
				table.updateUI();
	    }

		}

		// Entries gathered before an exception are still returned.
		LDAPEntry[] entryObjs = new LDAPEntry[entries.size()];
		entries.copyInto(entryObjs);
		return entryObjs;
	}

	/**
	 * Recursively follows the role references of the given entry and
	 * reports a warning when a role is met a second time.
	 */
	public void findEntry(LDAPEntry roleDN) {
		// The role DNs are compared as plain strings, so the same role spelled with different case
		// or spacing is not treated as a repeat.
		String[] roleRef = com.valmeren.directory.soap.LDAPUtil.getStringValues(roleDN, "role");
		if (roleRef.length > 0) {
			for (int i = 0; i < roleRef.length; i++) {
				// A DN already on the current path marks a cycle; otherwise it is recorded before
				// recursing and removed afterwards, which also stops endless recursion on a loop.
				if (!rolesVector.contains(roleRef[i])) {
					rolesVector.addElement(roleRef[i]);
					try {
						LDAPEntry roleEntry = connection.read(roleRef[i]);
						findEntry(roleEntry);
					} catch(LDAPException ldape) {
						// A reference that cannot be read is skipped and the remaining ones are
						// still followed.
						continue;
					} finally {
						rolesVector.removeElement(roleRef[i]);
					}
				} else {
					strArray=new String[]{	"Warning",
											"Cyclic References",
		                                    (roleDN.getDN()+" role contains Cyclic references.")
							             };
							            // Unlike the other rows, this one is guarded against a
							            // null model, because the titled constructor may leave the
							            // model unset.
							            if (model != null)
		                                   model.addRow(strArray);

					foundCycleReference = true;
					// Only the first repeat is reported for this entry; its other references are
					// not examined.
					break;
				}
			}
		}
	}

	/**
	 * Gets the status of cycle refernce.Returns true if there exists.
	 */
	public boolean isCycleReference() {
		return foundCycleReference;
	}
}
