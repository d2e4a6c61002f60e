/*
 * Shows a dialog listing an entry's attributes in a two-column table, one row per attribute value.
 * It then adds a row with an empty value for each required attribute name not already present; the
 * name check ignores case. A document listener copies the value editor's text into the selected
 * row as the user types. OK is accepted only when no row has an empty value. The caller then
 * checks isSelected and calls getAttributeSet, which adds each row except cn and objectclass to
 * the attribute set passed in.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;

public class RequiredAttributes extends javax.swing.JDialog implements java.awt.event.ActionListener, javax.swing.event.DocumentListener
{
	/**
	 * The set passed to the constructor is kept as given and is added to by getAttributeSet.
	 */
	LDAPAttributeSet attributeSet;
	TableModelForLDAP tableModel;
	/**
	 * True only after OK has passed the empty-value check. Cancel sets it to false.
	 */
	boolean isSelected = false;
	CordysManagementConsole cmc;
    /** Creates the dialog listing the attributes and the required attributes */
    public RequiredAttributes(java.awt.Frame parent, boolean modal, LDAPAttributeSet attributeSet, Vector reqAttributes, CordysManagementConsole cmc)
    {
        super(parent, modal);
        this.attributeSet = attributeSet;
        this.cmc = cmc;
        initComponents();
        // The order matters: showDetails assigns tableModel, and setRequiredAttributes then uses
        // it. tableModel is assigned only when the set has at least one value.
        showDetails();
        setRequiredAttributes(reqAttributes);
    }

     public void insertUpdate(DocumentEvent documentEvent)
     {
         Document document = textField.getDocument();
        if( document == documentEvent.getDocument() )
        {
            String value = textField.getText();
            // Each keystroke copies the editor's whole text into column 1 of the currently
            // selected row.
            jTable1.setValueAt(value,jTable1.getSelectedRow(),1);

        }
     }

      public void removeUpdate(DocumentEvent documentEvent)
     {
        Document document = textField.getDocument();
        if( document == documentEvent.getDocument() )
        {
            String value = textField.getText();
            jTable1.setValueAt(value,jTable1.getSelectedRow(),1);

        }
     }

      public void changedUpdate(DocumentEvent documentEvent)
     {
        Document document = textField.getDocument();
        if( document ==  documentEvent.getDocument() )
        {
            String value = textField.getText();
            jTable1.setValueAt(value,jTable1.getSelectedRow(),1);

        }
     }

    private void initComponents()
	{
		jScrollPane1 = new javax.swing.JScrollPane();
		jTable1 = new javax.swing.JTable();
		panel = new javax.swing.JPanel();
		ok = new javax.swing.JButton("Ok");
		cancel = new javax.swing.JButton("Cancel");

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		Object rowData[][] = { { null, null} };
		String columnNames[] = { "Attribute", "Value"};

		jTable1.setModel(new TableModelForLDAP(columnNames, rowData, true, cmc));
		jScrollPane1.setViewportView(jTable1);

		ok.addActionListener(this);
		cancel.addActionListener(this);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		panel.add(ok);
		panel.add(cancel);

		getContentPane().add(panel, java.awt.BorderLayout.SOUTH);

		pack();
		setTitle("Attribute Viewer");
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		setSize(new java.awt.Dimension(280, 275));
		setLocation((screenSize.width - 280) / 2, (screenSize.height - 275) / 2);
	}

	private void closeDialog(java.awt.event.WindowEvent evt)
	{
		this.setVisible(false);
		dispose();
	}

	/**
	 * Holds the editor text field found last by showDetails. Each listener method compares the
	 * event's document with this field's document.
	 */
	javax.swing.JTextField textField;
	public void setRequiredAttributes(Vector reqAttributes)
	{
		if(reqAttributes != null)
		{
			Enumeration enumer = reqAttributes.elements();
			while(enumer.hasMoreElements())
			{
				String name = (String)enumer.nextElement();
				boolean isPresent = false;
				// Example: a required name "Mail" matches an existing row "mail", so no row is
				// added for it.
				for(int count=0; count<jTable1.getRowCount(); count++)
				{
					String nam = (String)tableModel.getValueAt(count,0);
					if(nam.equalsIgnoreCase(name))
						isPresent = true;
				}
				if(!isPresent)
					tableModel.addRow(new String[] {name,""});
			}
		}
	}

	public void showDetails()
	{
		Iterator iterator = attributeSet.iterator();
		while (iterator.hasNext())
		{
			LDAPAttribute attribute = (LDAPAttribute) iterator.next();
			String attributeName = attribute.getName();
			String[] attributeValueList = attribute.getStringValueArray();
			for (int j = 0; j < attributeValueList.length; j++)
			{
				tableModel = (TableModelForLDAP) jTable1.getModel();
				tableModel.addRow(new String[] { attributeName, attributeValueList[j]});
			}
		}

		// The loop stops one row short of the row count. Each pass treats the column-1 cell editor
		// as a DefaultCellEditor backed by a JTextField and registers this dialog on that field's
		// document.
		for(int i=0; i<jTable1.getRowCount()-1; i++)
	    {
	        DefaultCellEditor dc = (DefaultCellEditor)jTable1.getCellEditor(i,1);
	        Component c = dc.getComponent();
	        textField = (JTextField)c;
	        textField.getDocument().addDocumentListener(this);
	    }
	}

	public LDAPAttributeSet getAttributeSet()
	{
		// Rows named exactly "cn" or "objectclass" are skipped. The comparison is case-sensitive,
		// so a row named "CN" is added to the set.
		for(int i=0; i<tableModel.getRowCount(); i++)
		{
			String rw = (String)tableModel.getValueAt(i,0);
			if(!rw.equals("cn")&&!rw.equals("objectclass"))
			{
				LDAPAttribute ldapAttribute = new LDAPAttribute((String)tableModel.getValueAt(i,0),(String)tableModel.getValueAt(i,1));
				attributeSet.add(ldapAttribute);
			}
		}
		return attributeSet;
	}

	public void actionPerformed(java.awt.event.ActionEvent event)
	{
		boolean isNull = false;
		String text;
		String row = "";
		// The event source is compared by identity with the two buttons, and each check runs on
		// its own.
		if(ok == (javax.swing.JButton)event.getSource())
		{
			// The scan stops at the first empty value. That row's attribute name goes into the
			// message, and the dialog stays open.
			for(int i=0; i<tableModel.getRowCount(); i++)
			{
				text = (String)tableModel.getValueAt(i,1);
				row = (String)tableModel.getValueAt(i,0);
				if(text.equals(""))
				{
					isNull = true;
					break;
				}
			}
			if(isNull)
			{
				JOptionPane.showMessageDialog(this,"Value required for "+row,"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				isSelected = true;
	    		this.dispose();
			}
		}
		if(cancel == (javax.swing.JButton)event.getSource())
		{
			isSelected = false;
			this.dispose();
		}
	}

	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTable jTable1;
	private javax.swing.JPanel panel;
	public javax.swing.JButton ok;
	private javax.swing.JButton cancel;

}
