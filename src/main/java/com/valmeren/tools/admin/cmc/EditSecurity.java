/*
 * Dialog that asks for a single name. OK disposes it and sets flag to true only when the trimmed
 * name is not empty; Cancel or closing the window disposes it and sets flag to false. Callers read
 * flag and the text of nameTF afterwards.
 */
package com.valmeren.tools.admin.cmc;

import java.awt.Toolkit;

import javax.swing.JOptionPane;

/**
 * Dialog for entering a name
 */
public class EditSecurity extends javax.swing.JDialog
{

	/**
	 * True only after OK with a non-blank name.
	 */
	public boolean flag;
	public javax.swing.JFrame frame;

	/**
	 * Creates the dialog
	 */
	public EditSecurity(java.awt.Frame parent, boolean modal)
	{
		super(parent, modal);
		this.setResizable(false);
		initComponents();
	}

	/**
	 * Builds the dialog's components
	 */
	private void initComponents()
	{
		jLabel1 = new javax.swing.JLabel();
		nameTF = new javax.swing.JTextField();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// With no layout manager, each component is placed only by its own setBounds call.
		getContentPane().setLayout(null);

		setTitle("Add Property");
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		jLabel1.setText("Name");
		getContentPane().add(jLabel1);
		jLabel1.setBounds(30, 20, 90, 16);

		nameTF.setToolTipText("Property Name");
		getContentPane().add(nameTF);
		nameTF.setBounds(30, 40, 250, 20);

		okButton.setText("OK");
		okButton.setToolTipText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});
		getContentPane().add(okButton);
		okButton.setBounds(90, 80, 60, 26);

		cancelButton.setText("Cancel");
		cancelButton.setToolTipText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});
		getContentPane().add(cancelButton);
		cancelButton.setBounds(160, 80, 80, 26);

		pack();

		java.awt.Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// The fixed 300 by 150 size replaces what pack computed.
		setSize(new java.awt.Dimension(300, 150));
		setLocation((screenSize.width - 250) / 2, (screenSize.height - 250) / 2);
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		dispose();
		this.flag = false;
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		setFlag();
	}

	private void setFlag()
	{
		// Whitespace-only input is rejected: a message appears, focus returns to the name field
		// and the dialog stays open.
		if (nameTF.getText().trim().equals(""))
		{
			JOptionPane.showMessageDialog(frame, "Name cannot be empty", "Information", JOptionPane.INFORMATION_MESSAGE);
			this.nameTF.grabFocus();
			this.flag = false;
		}
		else
		{
			dispose();
			this.flag = true;
		}
	}

	private void closeDialog(java.awt.event.WindowEvent evt)
	{
		// Closing by the window frame hides and disposes the dialog and records the same result as
		// Cancel.
		setVisible(false);
		dispose();
		this.flag = false;
	}

	private javax.swing.JButton okButton;
	private javax.swing.JButton cancelButton;
	/**
	 * Package-visible so callers in this package can read the entered name after the dialog
	 * closes.
	 */
	javax.swing.JTextField nameTF;
	javax.swing.JLabel jLabel1;
}
