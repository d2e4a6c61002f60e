/*
 * Dialog that chooses which computers and which profiles to export from a CordysSnapShot. Its
 * computer list is copied once, at construction, from the snapshot's list of computers, skipping
 * the first entry; the currently selected computer is copied too unless the first entry is
 * selected. Export reads one of three radio buttons (all, current selection, or entries picked in
 * the list) plus the three content check boxes, and passes the resulting names and flags to
 * exportSnapshot. The list can only be picked from while the third radio button is chosen.
 */
package com.valmeren.tools.admin.cmc;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ExportSnapshot extends JDialog
{
	CordysManagementConsole cmc;
	CordysSnapShot snapShot;
	/**
	 * Computer names indexed as in the snapshot's list model; slot 0 is never filled and stays
	 * null.
	 */
	private String[] data;
	/**
	 * Name shown in the read-only text field and used by the current-selection export; null when
	 * none was taken.
	 */
	private String selectedComputer;

	/**
	 * Creates new form ExportSnapshot
	 */
	public ExportSnapshot(CordysManagementConsole cmc, boolean modal, CordysSnapShot snapShot)
	{
		super(cmc, modal);
		this.cmc = cmc;
		this.snapShot = snapShot;
		initComponents();
	}

	/** Initialize the form */
	private void initComponents()
	{

		buttonGroup1 = new ButtonGroup();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jRadioButton1 = new JRadioButton();
		jRadioButton2 = new JRadioButton();
		jRadioButton3 = new JRadioButton();

		// The group makes the three radio buttons mutually exclusive.
		buttonGroup1.add(jRadioButton1);
		buttonGroup1.add(jRadioButton2);
		buttonGroup1.add(jRadioButton3);

		jPanel5 = new JPanel();
		jScrollPane1 = new JScrollPane();
		data = new String[snapShot.getListOfComputers().getModel().getSize()];
		// The loop starts at 1, so for a model of four entries data becomes [null, second, third,
		// fourth].
		for (int i = 1; i < snapShot.getListOfComputers().getModel().getSize(); i++)
		{
			data[i] = (String) snapShot.getListOfComputers().getModel().getElementAt(i);
		}
		// A selected index of 0 leaves the name null; with no selection the index is -1, so
		// getSelectedValue runs and returns null as well.
		if (snapShot.getListOfComputers().getSelectedIndex() != 0)
		{
			selectedComputer = (String) snapShot.getListOfComputers().getSelectedValue();
		}
		jList1 = new JList<>(data);

		// Starts disabled because Current Selection is the default choice.
		jList1.setEnabled(false);

		jTextField1 = new JTextField();
		jPanel4 = new JPanel();
		jCheckBox1 = new JCheckBox();
		jCheckBox2 = new JCheckBox();
		jCheckBox3 = new JCheckBox();
		jPanel3 = new JPanel();
		jButton1 = new JButton();
		jButton2 = new JButton();

		setResizable(false);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		jPanel1.setLayout(null);

		jPanel2.setLayout(null);

		jPanel2.setBorder(new TitledBorder(new LineBorder(new java.awt.Color(0, 0, 0)), "Select Server", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 11), new java.awt.Color(0, 0, 0)));
		jRadioButton1.setText("All");
		jRadioButton1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jRadioButton1ActionPerformed(evt);
			}
		});

		jPanel2.add(jRadioButton1);
		jRadioButton1.setBounds(20, 30, 100, 20);

		jRadioButton2.setText("Current Selection");
		jRadioButton2.setSelected(true);
		jRadioButton2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jRadioButton2ActionPerformed(evt);
			}
		});

		jPanel2.add(jRadioButton2);
		jRadioButton2.setBounds(20, 60, 130, 20);

		jRadioButton3.setText("Selected");
		jRadioButton3.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jRadioButton3ActionPerformed(evt);
			}
		});

		jPanel2.add(jRadioButton3);
		jRadioButton3.setBounds(20, 90, 100, 20);

		jPanel5.setLayout(new BorderLayout());

		jScrollPane1.setViewportView(jList1);

		jPanel5.add(jScrollPane1, BorderLayout.CENTER);

		jPanel2.add(jPanel5);
		jPanel5.setBounds(20, 130, 220, 80);

		jTextField1.setEditable(false);
		// Shows the name copied above, or nothing when it is null.
		jTextField1.setText(selectedComputer);
		jPanel2.add(jTextField1);
		jTextField1.setBounds(160, 60, 90, 21);

		jPanel1.add(jPanel2);
		jPanel2.setBounds(30, 30, 280, 230);

		jPanel4.setLayout(null);

		jPanel4.setBorder(new TitledBorder(new LineBorder(new java.awt.Color(0, 0, 0)), "Select Content", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 11), new java.awt.Color(0, 0, 0)));
		jCheckBox1.setText("Hardware Profile");
		jPanel4.add(jCheckBox1);
		jCheckBox1.setBounds(20, 20, 120, 20);

		jCheckBox2.setText("OS Profile");
		jPanel4.add(jCheckBox2);
		jCheckBox2.setBounds(20, 50, 82, 25);

		jCheckBox3.setText("Cordys Profile");
		jPanel4.add(jCheckBox3);
		jCheckBox3.setBounds(20, 80, 120, 25);

		jPanel1.add(jPanel4);
		jPanel4.setBounds(30, 290, 280, 110);

		getContentPane().add(jPanel1, BorderLayout.CENTER);

		jButton1.setText("Export");
		jButton1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jButton1ActionPerformed(evt);
			}
		});

		jPanel3.add(jButton1);

		jButton2.setText("Cancel");
		jButton2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jButton2ActionPerformed(evt);
			}
		});

		jPanel3.add(jButton2);

		getContentPane().add(jPanel3, BorderLayout.SOUTH);

		pack();
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		this.setTitle("Export Snapshot");
		// The fixed 345 by 490 size replaces what pack computed, and the location centres it on
		// the screen.
		this.setSize(new java.awt.Dimension(345, 490));
		this.setLocation((screenSize.width - 345) / 2, (screenSize.height - 490) / 2);
	}

	private void jButton1ActionPerformed(ActionEvent evt)
	{
		// At least one content box must be ticked; otherwise only a message appears and nothing is
		// exported.
		if (this.jCheckBox1.isSelected() == false && this.jCheckBox2.isSelected() == false && this.jCheckBox3.isSelected() == false)
		{
			JOptionPane.showMessageDialog(this, "Select the content to be exported", "INFORMATION", JOptionPane.INFORMATION_MESSAGE);
		}
		else if (this.jRadioButton1.isSelected() == true)
		{
			// Drops slot 0 of data: with data of length 4, allComputers gets the three names from
			// slots 1 to 3.
			String allComputers[] = new String[this.data.length - 1];
			for (int i = 0; i < allComputers.length; i++)
			{
				allComputers[i] = this.data[i + 1];
			}
			this.snapShot.exportSnapshot(allComputers, this.jCheckBox1.isSelected(), this.jCheckBox2.isSelected(), this.jCheckBox3
					.isSelected());
		}
		else if (this.jRadioButton2.isSelected() == true)
		{
			// A null or blank name shows a message instead of exporting.
			if (this.selectedComputer != null && this.selectedComputer.trim().length() > 0)
			{
				this.snapShot.exportSnapshot(new String[]
				{ this.selectedComputer }, this.jCheckBox1.isSelected(), this.jCheckBox2.isSelected(), this.jCheckBox3.isSelected());
			}
			else
			{
				JOptionPane.showMessageDialog(this, "No computer selected currently", "ERROR", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (this.jRadioButton3.isSelected() == true)
		{
			// Picked entries come back in list order as Objects and are cast to String one by one;
			// with nothing picked, exportSnapshot still runs with an empty array.
			Object objArray[] = this.jList1.getSelectedValues();
			String strArray[] = new String[objArray.length];
			for (int i = 0; i < objArray.length; i++)
			{
				strArray[i] = (String) objArray[i];
			}
			// The dialog stays open after any export; only Cancel or the window's close button
			// dispose it.
			this.snapShot.exportSnapshot(strArray, this.jCheckBox1.isSelected(), this.jCheckBox2.isSelected(), this.jCheckBox3.isSelected());
		}
	}

	private void jButton2ActionPerformed(ActionEvent evt)
	{
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Choosing All or Current Selection clears any picks and locks the list again.
	 */
	private void jRadioButton1ActionPerformed(ActionEvent evt)
	{
		this.jList1.clearSelection();
		this.jList1.setEnabled(false);
	}

	private void jRadioButton2ActionPerformed(ActionEvent evt)
	{
		this.jList1.clearSelection();
		this.jList1.setEnabled(false);
	}

	/**
	 * Enables the list only while this button is actually selected.
	 */
	private void jRadioButton3ActionPerformed(ActionEvent evt)
	{
		if (this.jRadioButton3.isSelected() == true)
		{
			this.jList1.setEnabled(true);
		}
	}

	/**
	 * Updates both the stored name used by the current-selection export and the visible text
	 * field; the field must already exist, so this is for use after construction.
	 */
	public void setSelectedComputer(String computer)
	{
		this.selectedComputer = computer;
		this.jTextField1.setText(selectedComputer);
	}

	private void closeDialog(WindowEvent evt)
	{
		this.setVisible(false);
		this.dispose();
	}

	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JButton jButton1;
	private javax.swing.JButton jButton2;
	private javax.swing.JCheckBox jCheckBox1;
	private javax.swing.JCheckBox jCheckBox2;
	private javax.swing.JCheckBox jCheckBox3;
	private javax.swing.JList<String> jList1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JRadioButton jRadioButton1;
	private javax.swing.JRadioButton jRadioButton2;
	private javax.swing.JRadioButton jRadioButton3;

	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextField jTextField1;
}
