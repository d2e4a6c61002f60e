/*
 * Lists the DNs of the directory entries with object class bussoapprocessor found anywhere below
 * the directory's search root, and lets the user pick one of them. A double-click on a row or the
 * OK button stores the selected DN and closes the dialog. Cancel clears the choice and closes it.
 * getComponent then reads what was stored.
 */
package com.valmeren.tools.simpleclient;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick the soap processor whose connection points the simple client opens as.
 * getComponent gives the chosen DN, or null when the dialog was cancelled.
 */
public class ListServices extends JDialog {

	private final JList list;
	private String component;

	public ListServices(JFrame parent, boolean modal) {
		super(parent, "Select a Service", modal);
		Vector services = new Vector();
		// When the directory search fails, an error box is shown and the dialog still opens, with
		// an empty list.
		try {
			LDAPDirectory directory = new LDAPDirectory();
			LDAPEntry[] entries = directory.search(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB,
					"(objectclass=bussoapprocessor)", null, false);
			for (int i = 0; i < entries.length; i++) {
				services.add(entries[i].getDN());
			}
		} catch (DirectoryException e) {
			JOptionPane.showMessageDialog(parent, e.toString() + "\nCheck LDAP Processor Status", "Invalid LDAP",
					JOptionPane.ERROR_MESSAGE);
		}
		list = new JList(services);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click counts as OK, so the row under the pointer, which the first click
				// selected, is taken.
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// component also stays null when the dialog is closed by its window button,
				// because nothing sets it on that path.
				component = null;
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(450, 300);
		setLocationRelativeTo(parent);
	}

	private void choose() {
		// getSelectedValue gives null when no row is selected, so OK without a selection reports
		// the same as Cancel.
		component = (String) list.getSelectedValue();
		dispose();
	}

	public String getComponent() {
		return component;
	}
}
