/*
 * Editor dialog for one attribute's values. The caller appends text, sets the label (which starts
 * edit tracking), shows the dialog, then reads flag and the lines. OK stays disabled until the
 * document reports an undoable edit. flag records whether OK or Cancel ended it.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class EditAttributes extends JDialog implements UndoableEditListener
{
	public EditAttributes(java.awt.Frame parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
	}
	
	private void initComponents()
	{
		jPanel2 = new javax.swing.JPanel();
        	jButton1 = new javax.swing.JButton();
        	jButton2 = new javax.swing.JButton();
        	jScrollPane1 = new javax.swing.JScrollPane();
        	jTextArea1 = new EditAttribute();
        	jPanel3 = new javax.swing.JPanel();
        	jLabel1 = new javax.swing.JLabel();
        	
        	setResizable(true);
        	setTitle("Attribute Editor");
        	addWindowListener(new java.awt.event.WindowAdapter() 
			{
				public void windowClosing(java.awt.event.WindowEvent evt) 
				{
					closeDialog(evt);
				}
			});
			
		jButton1.setText("  OK  ");
		// Enabled only by undoableEditHappened, once setLabelText has registered the listener.
		jButton1.setEnabled(false);
		jButton1.addActionListener(new ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButton1ActionPerformed(evt);
			}
		});
		jPanel2.add(jButton1);
		jButton2.setText("Cancel");
		jButton2.addActionListener(new ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				jButton2ActionPerformed(evt);
			}
		});
		jPanel2.add(jButton2);
		getContentPane().add(jPanel2, "South");
		jTextArea1.setWrapStyleWord(true);
        	jTextArea1.setLineWrap(true);
        	jScrollPane1.setViewportView(jTextArea1);
        	getContentPane().add(jScrollPane1, "Center");
        	
        	jPanel3.setLayout(new BorderLayout());
        	jLabel1.setForeground(Color.black);
		jPanel3.add(jLabel1,"North");
		getContentPane().add(jPanel3, "North");

		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The fixed 300x300 size replaces the packed size and is also used for centring, so a
		// 1920x1080 screen puts the origin at (810, 390).
		setSize(new Dimension(300, 300));
		setLocation((screenSize.width - 300) / 2, (screenSize.height - 300) / 2);
	}
	
	private void jButton1ActionPerformed(ActionEvent evt)
	{
		dispose();
		// Marks the dialog as accepted; callers check flag before using the edited lines.
		flag = true;
	}
	
	private void jButton2ActionPerformed(ActionEvent evt)
	{
		flag = false;
		dispose();
	}
	
	private void closeDialog(WindowEvent evt) 
	{
		// Closing the window from its frame leaves flag unchanged, false unless OK was pressed.
		setVisible(false);
		dispose();
	}
	
	public void setTextAreaEnable(String name)
		{
			// The names cn, objectclass, ou and o, matched case-insensitively, make the area
			// read-only; any other name makes it editable.
			if(name.equalsIgnoreCase("cn")||name.equalsIgnoreCase("objectclass")||name.equalsIgnoreCase("ou")||name.equalsIgnoreCase("o"))
		 		jTextArea1.setEditable(false);
		 	else
		 		jTextArea1.setEditable(true);
		}
	 public void setTextForTextArea(String st)
		{
			// Appends rather than replaces, so repeated calls accumulate.
			jTextArea1.append(st);
		}
	public void setLabelText(String st)
		{
			// Registering the listener here, after the caller has filled the area, keeps the
			// initial append from counting as an edit.
			jTextArea1.getDocument().addUndoableEditListener(this);
			jLabel1.setText(st);
			
		}
		
	 /** Implementation of the UndoableEditListener interface */
    	public void undoableEditHappened(UndoableEditEvent e) 
	{
		// Any insertion or removal enables OK and sets documentChanged; nothing shown resets
		// either.
		jButton1.setEnabled(true);
		
		documentChanged = true;
	}
	
		
	    /** Returns whether the text has been edited */
	    public boolean isDocumentChanged() 
	{
		return documentChanged;
	}
	public String[] getCurrentItemsTextArea() 
	{
		String textDocument =jTextArea1.getText();
		Vector temp = new Vector();
			
		// StringTokenizer skips empty tokens, so blank lines are dropped: a, blank line, b gives
		// two items, and empty text gives a zero-length array.
		StringTokenizer tokenizer = new StringTokenizer(textDocument, "\n");
		String[] currentSelectedItems;
		while(tokenizer.hasMoreElements())
		{
			temp.addElement(tokenizer.nextElement());
		}
		currentSelectedItems=new String[temp.size()];
		temp.copyInto(currentSelectedItems);
		return currentSelectedItems;
	}	    
	  
	    private boolean documentChanged = false;
	public boolean flag = false;
	
	 private javax.swing.JPanel jPanel2;
	 public javax.swing.JButton jButton1;
	 private javax.swing.JButton jButton2;
	 private javax.swing.JScrollPane jScrollPane1;
	 public EditAttribute jTextArea1;
	 private javax.swing.JPanel jPanel3;
	 private javax.swing.JLabel jLabel1;

}
