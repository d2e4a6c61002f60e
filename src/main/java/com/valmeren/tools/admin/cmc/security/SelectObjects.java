/*
 * Shows a dialog that lists the directory entries whose labeleduri matches a given value, one
 * table row each, with a Boolean in the first column and the entry's DN in the second. It hands
 * the rows the user checked back to the caller through the public users array, and reports the
 * outcome in flag. The constructor saves the connection and filter value, builds the components,
 * and then fills the table; display depends on model2, which initComponents creates. flag becomes
 * true only when Add is pressed with at least one row checked; Cancel and closing the window set
 * it to false.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.tools.admin.ldap.LDAPNode;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class SelectObjects extends JDialog {
	
	public JFrame frame;
	/**
	 * Read by the caller after the dialog closes: true means users holds the checked DNs.
	 */
	public boolean flag=false;
	/**
	 * Checked DNs in table row order; it is set only by a successful Add.
	 */
	public String [] users;
	private JPanel checkboxPanel;
	private JTable userTable;
	private JButton OKButton;
	private String objectDN;
	private JPanel jPanel1;
    private JPanel topPanel;
    private JPanel mainPanel;
    private JPanel selectPanel;
    private JCheckBox selectAllCheckbox;
    /**
     * Value placed into the labeleduri search filter, not a tree node.
     */
    private String root;
    private JButton CancelButton;
    private ObjectDisplayModel model2;
    /**
     * Replaced by a fresh two-element row for each search result in display.
     */
    private Object [] ldapList=new Object[4];
	
	private LDAPConnection connection ;
	 
	public SelectObjects (java.awt.Frame parent, boolean modal, LDAPConnection connection,String DN,String root) {
		 super (parent, modal);
		 this.connection=connection;
		 objectDN=DN;
		 this.root=root;
		 
		 initComponents () ;
		 display();
	}

	private void initComponents () {
		topPanel = new JPanel();
		mainPanel = new JPanel();
		selectPanel = new JPanel();
		checkboxPanel = new JPanel();
		selectAllCheckbox = new JCheckBox();
		userTable = new JTable();
		jPanel1 = new JPanel();
		OKButton = new JButton();
		CancelButton = new JButton();
		jScrollPane1 = new JScrollPane();
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		mainPanel.setLayout(new java.awt.BorderLayout());

		checkboxPanel.setLayout(new java.awt.BorderLayout());

		selectAllCheckbox.setText("selectAll");
		mainPanel.add(checkboxPanel, java.awt.BorderLayout.NORTH);
		
		// Column 0 holds the Boolean check value and is kept to at most 5 pixels wide; column 1
		// holds the DN.
		String[] columnNames = {" "," "};

		model2=new ObjectDisplayModel();
		model2.setColumnIdentifiers(columnNames);
		userTable.setModel(model2);
		
		userTable.setCellSelectionEnabled(false);
		   userTable.setRowHeight(20); 
		   
		   TableColumn col=userTable.getColumnModel().getColumn(0);
	   		col.setMaxWidth(5);
		   TableColumn col1=userTable.getColumnModel().getColumn(1);
		   col1.setPreferredWidth(40);
		jScrollPane1.setViewportView(userTable);

		mainPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

		OKButton.setText("Add");
		OKButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				OKButtonClicked(evt);
			}
		});

		
		jPanel1.add(OKButton);

		CancelButton.setText("Cancel");
		CancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				CancelButtonClicked(evt);
			}
		});

		jPanel1.add(CancelButton);

		mainPanel.add(jPanel1, java.awt.BorderLayout.SOUTH);

		topPanel.setLayout(new java.awt.BorderLayout());
		topPanel.add(selectPanel, java.awt.BorderLayout.NORTH);
		topPanel.add(mainPanel, java.awt.BorderLayout.CENTER);
		getContentPane().add(topPanel, java.awt.BorderLayout.CENTER);
		pack();
		Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();		
		 setSize(new Dimension(400, 350));
		 setLocation((screenSize.width-250)/2, (screenSize.height-250)/2);

	}
	private void CancelButtonClicked(ActionEvent evt) {
		dispose();
		flag=false;
	}
	
	/**
	 * Counts the checked rows first so the result array is sized exactly, then copies the DNs in
	 * row order. For example, rows marked true, false, true give count 2 and users holding the DNs
	 * of rows 0 and 2.
	 */
	private void OKButtonClicked(ActionEvent evt) {
		Boolean bol;
		int count=getNumSelectedRows(model2);
		int j=0;
		if(count>0){
		flag=true;

		String[] description= new String[count];
		for(int i=0;i<model2.getRowCount();i++){
			bol= (Boolean)model2.getValueAt(i,0 );
			if(bol)
			{
				description[j++]=(String)model2.getValueAt(i,1);
			}
		}
			users=new String[count];
			users=description;
			dispose();
			
		}
		
		else{
			// With nothing checked, the dialog stays open and flag keeps its previous value.
			JOptionPane.showMessageDialog(frame,"Selection is empty","Information",JOptionPane.INFORMATION_MESSAGE);
			}
		
	}
	
	
	/**
	 * Counts rows of model2 whose column-0 value is true.
	 */
	private int getNumSelectedRows(ObjectDisplayModel model) {
		int count =0;
		Boolean bol;
		for(int i=0;i<model2.getRowCount();i++){
			
				bol=(Boolean) model2.getValueAt(i, 0);
			if(bol){
				count++;	
			}
		}
		return count;
	}
		
	
	private void closeDialog(WindowEvent evt) {
		setVisible (false);
		dispose();
		flag=false;
	}
	
private void display(){
	System.out.println("In display");
	String searchRoot = com.valmeren.tools.admin.ldap.LDAPNode.getDirectorySearchRoot();
	try{
		// Rows are removed from last to first so that each removal leaves the remaining indices
		// unchanged.
		for(int i=model2.getRowCount()-1;i>=0;i--){
		
			model2.removeRow(i);
		}
		//Takes the text after the first quote, dropping the last character of root
		String criteria = root.substring((root.indexOf("\"")+1),(root.length()-1));
		System.out.println(criteria);
		// Searches the whole subtree below LDAPNode's search root and adds one unchecked row per
		// matching entry.
		LDAPSearchResults curOrgUsers = connection.search(searchRoot, LDAPConnection.SCOPE_SUB, "(labeleduri=" + root +")", null, false);
		System.out.println("users"+curOrgUsers.getCount());
		while(curOrgUsers.hasMore()){
			LDAPEntry orgUser = curOrgUsers.next();
			  ldapList = new Object[2];
			  ldapList[0] = new Boolean(false);
			  ldapList[1] = orgUser.getDN();
			if(model2!=null){
				model2.addRow(ldapList);
			}
		}
	}
	catch(LDAPException le){
		System.out.println("LDAP Exception");
	}catch (Exception e) {
		e.printStackTrace();
	}
	
}
	/**
	 * @param args the command line arguments
	 */
	public static void main (String args[]) {
	}
	private LDAPConnection ldapConnection;
	 private Vector ldapusers = new Vector(10, 10);
	 private JScrollPane jScrollPane1; 
}
