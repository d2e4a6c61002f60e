/*
 * Rewrites directory entries whose DN text differs from the string form the Novell DN class
 * produces, and reports progress in the diagnostics frame's event table and information panel.
 * diagnoseNormalization walks the tree depth first from the directory search root through
 * startNormalizeProcess. Each entry found to be unnormalized goes to normalize, which uses
 * deleteRecursive to delete its whole subtree while recording the entries in template. normalize
 * then adds the entry back under the normalized DN and re-adds the recorded descendants through
 * addEntriestoLDAP. template is shared between these steps and is reset for each entry.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.util.DN;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class Normalization {

    /**
     * Holds the entries of the subtree being rewritten, in the order deleteRecursive removed them:
     * descendants before their parents, with the rewritten entry last.
     */
    private Vector template;
    private JLabel label;
    private LDAPSearchConstraints constraints;
    private JTable table;
    private int count;
    private TableModelForDiagnostics model;
    private String rowValues[];
    private JScrollPane scrollPane;
    private DiagnosticsFrame frame;
    private EventViewer panel;
    InformationPanel lpanel;
    LDAPConnection connection;

    /**
     * The frame's split pane must hold an InformationPanel on the left and an EventViewer on the
     * right, and the viewer's table must use a TableModelForDiagnostics.
     */
    public Normalization ( LDAPConnection conn, DiagnosticsFrame frame ) {
        this.connection = conn;
	this.panel = (EventViewer)frame.jSplitPane1.getRightComponent();
	this.lpanel=(InformationPanel)frame.jSplitPane1.getLeftComponent();
	this.table = panel.getTable();
	model=(TableModelForDiagnostics)table.getModel();
	this.scrollPane=panel.getScrollPane();
	constraints = new LDAPSearchConstraints();
	lpanel.fillTextArea("Normalization :\n");
	lpanel.fillTextArea("Normalization is the process of changing LDAP Entries to Normal Distinguished Name (RFC 1485 format). A Distinguished Name is used to uniquely identify an entry in the LDAP Directory.\n");
	// No client-side cap on the searches, so an entry with any number of children is saved and
	// deleted whole before it is added back.
	constraints.setMaxResults(0);

    }//Constructor

    public void diagnoseNormalization() {
	rowValues = new String[] {"Information", "Normalization", "Checking entries for Normalization.... "};
        model.addRow(rowValues);
        // After each addRow in this class, setEditingRow points the table at the newest row.
        table.setEditingRow(model.getRowCount()-1);
	table.updateUI();
	startNormalizeProcess(LDAPNode.getDirectorySearchRoot());
	rowValues = new String[] {"Information", "Normalization", "Check entries for Normalization is completed."};
	model.addRow(rowValues);
	table.setEditingRow(model.getRowCount()-1);
	table.updateUI();
	// The label turns red when the walk starts and green once it finishes, even if rows reported
	// failures.
	lpanel.setLabelColor("Normalization",Color.green);
	JFrame optionPaneParent = new JFrame();
	optionPaneParent.setIconImage(Toolkit.getDefaultToolkit().createImage(CordysManagementConsole.class.getResource("CCMU.gif")));
    }

    /**
     * An entry counts as normalized only when DN's string form equals the stored DN text exactly,
     * so any formatting difference that DN introduces marks the entry for rewriting.
     */
    private boolean isValidEntry( LDAPEntry entry ) {
	DN d = new DN(entry.getDN());
	if( d.toString().equals(entry.getDN()) ) {
	    return true;
	}
	else {
	    return false;
	}
    }

    private void normalize( LDAPEntry entry) {
	DN distnguishName;
    	try {
            distnguishName = new DN(entry.getDN());
            template  = new Vector();
            deleteRecursive(entry);
            // The attributes read before deletion are reused under the normalized DN string.
            LDAPEntry entryToBeAdded = new LDAPEntry(distnguishName.toString(),entry.getAttributeSet());
            addEntriestoLDAP(entryToBeAdded);
	    table.setEditingRow(model.getRowCount()-1);
	    
	}catch(java.lang.Throwable th) {
	    rowValues = new String[] {"Information", "Normalization", th.toString()};	
	    model.addRow(rowValues);
	    table.setEditingRow(model.getRowCount()-1);
	    
	}
    }

    private void deleteRecursive(LDAPEntry entry) {
	LDAPSearchResults results;
	try {
	    table.setEditingRow(model.getRowCount()-1); 
            // Children are deleted recursively before their parent, so each delete targets an
            // entry whose children were removed first. For an entry E with child C and grandchild
            // G, template becomes [G, C, E].
            results=connection.search(entry.getDN(),LDAPConnection.SCOPE_ONE,
                        "objectclass=*",null,false,constraints);
            while (results.hasMore())
                deleteRecursive(results.next());
            // The entry is recorded before the delete call, so an entry whose delete fails is
            // still in template and will be added again later.
            template.addElement(entry);
            connection.delete(entry.getDN());
        } catch (LDAPException le) {
            // Always reports the failure as a non leaf entry
            if(66 == 66) {
		rowValues = new String[] {"Exception", "Normalization", "Cannot perform this operation on the non leaf entry "+entry.getDN()};
            }else {
		rowValues = new String[] {"Exception", "Normalization", "Unable to delete "+entry.getDN()};
		model.addRow(rowValues);
    	        table.setEditingRow(model.getRowCount()-1);
	    }

        }

    }

    private void addEntriestoLDAP(LDAPEntry entry) {
	try{
	    connection.add(entry);
	}catch(LDAPException le) {
    	    // Always reports the failure as an existing object
    	    if(68 == 68) {
	        rowValues = new String[] {"Exception", "Normalization", "Object already exists in LDAP. Unable to add new entry "+entry.getDN()};
		model.addRow(rowValues);
    	        table.setEditingRow(model.getRowCount()-1);
	    }else {
	        table.getModel().setValueAt("Exception", count, 0);
                table.getModel().setValueAt("Normalization", count, 1);
                table.getModel().setValueAt(le.toString(), count, 2);
    	        count++;
    	    }
	}
	// Walks template backwards from its second-to-last element, skipping the rewritten entry
	// itself, so parents are re-added before children: with [G, C, E] it adds C and then G. The
	// descendants go back under their DN strings as read.
	for(int i=template.size()-1;i>0;i--) {
	    LDAPEntry child = (LDAPEntry)template.elementAt(i-1);
	    try{
	        connection.add(child);
	    }catch(LDAPException le) {
	        rowValues = new String[] {"Exception", "Normalization", "Unable to add entry "+child.getDN()};
		model.addRow(rowValues);
    	        table.setEditingRow(model.getRowCount()-1);
	    }
	}
    }


    private void startNormalizeProcess(String parentDN) {
	lpanel.setLabelColor("Normalization",Color.red);
	LDAPEntry[] searchResults;
	LDAPEntry entry;
        LDAPEntry leaf;
	boolean result = false;
        try{
	    searchResults = getEntries(parentDN); // Get all Entries
	    if( searchResults.length  > 0 ) {
	        for(int i=0;i<searchResults.length;i++) {
	    	    // Descendants are handled before the entry, so the deepest entries are normalized
	    	    // first. A start DN that has children is never checked itself, while a childless
	    	    // one is read and checked in the else branch.
	    	    startNormalizeProcess(searchResults[i].getDN()); // Check Recursively
                    try {
		       // The entry is read again because a descendant's rewrite may have run; an
		       // LDAPException here skips this entry without adding a row.
		       leaf = connection.read(searchResults[i].getDN());
		       if(!isValidEntry(leaf) ) {
                            result = true;
			    rowValues = new String[] {"Information", "Normalization", "Starting  Normalization  for "+searchResults[i].getDN()};
	 		    model.addRow(rowValues);
			    normalize(searchResults[i]);
			    rowValues = new String[] {"Information", "Normalization", "Normalization is completed for "+searchResults[i].getDN()};
	 		    model.addRow(rowValues);
			    table.setEditingRow(model.getRowCount()-1);
			    table.updateUI();
			}
                     }catch(LDAPException th) {
		     }

		}
	    }else {
		entry = connection.read(parentDN);
		if(!isValidEntry(entry) ) {
		    result = true;
		    rowValues = new String[] {"Information", "Normalization", "Starting Normalization  for "+entry.getDN()};
		    model.addRow(rowValues);
		    normalize(entry);
		    rowValues = new String[] {"Information", "Normalization", "Normalization is completed for "+entry.getDN()};
		    model.addRow(rowValues);
		    table.setEditingRow(model.getRowCount()-1);
		    table.updateUI();
		}
	    }

	}catch(LDAPException th) {
	}
    }

    /**
     * Returns the immediate children of parentDN. If the search fails partway, the error is added
     * as a row and the entries already read are still returned, so a search that fails at once
     * yields an empty array.
     */
    private LDAPEntry[] getEntries(String parentDN) {
	LDAPSearchResults searchResults;
	LDAPEntry entry;
	Vector temp = new Vector();
	try {
            searchResults = connection.search(parentDN,LDAPConnection.SCOPE_ONE,"objectclass=*",null,false,constraints);
            while( searchResults.hasMore() ){
               entry = searchResults.next();
               temp.addElement(entry);
	    }
	}catch(LDAPException ldapExcp){
	    rowValues = new String[] {"Exception", "Normalization", ldapExcp.toString()};
	    model.addRow(rowValues);
	    table.setEditingRow(model.getRowCount()-1);
	    table.updateUI();
	}

	LDAPEntry[] entryArray = new LDAPEntry[temp.size()];
	temp.copyInto(entryArray);
	return entryArray;
    }
}
