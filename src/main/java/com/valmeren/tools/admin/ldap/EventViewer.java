/*
 * Wraps a diagnostics table in a scroll pane; checks such as InValidEntries fetch it through
 * getTable and append rows to its TableModelForDiagnostics model.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class EventViewer extends JPanel
{
	private JScrollPane jScrollPane1;
	DiagnosticsFrame frame;	
	
	public JTable jTable1;
	public JPanel panel1;
	
	public EventViewer(DiagnosticsFrame frame)
	{
		this.frame = frame;
		initComponents();
		
	}
	
	private void initComponents()
	{
		jScrollPane1 = new javax.swing.JScrollPane();
        	jTable1 = new javax.swing.JTable();
        	panel1 = new javax.swing.JPanel();
        	
        	setLayout(new BorderLayout());
        	
        	panel1.setLayout(new GridLayout(1,0));
        	setBackground(Color.white);
		
		// One blank row is shown before any check reports.
		Object[][] rows = 
		{
			{"","",""}
				
		};
		String[] columnNames = {"Type", "Source", "Messages"};
		
		TableModelForDiagnostics model = new TableModelForDiagnostics(columnNames,rows);
		
		jTable1.setModel(model);
		
		// Keeps the Type, Source, Messages columns in their declared order on screen.
		jTable1.getTableHeader().setReorderingAllowed(false);
		
		TableColumn tc = jTable1.getColumn("Type");
		
		tc.setMinWidth(0);
		tc.setMaxWidth(300);
		tc.setPreferredWidth(100);
		
		
		// Only the Type column gets the TableCell renderer; the other columns use the default.
		tc.setCellRenderer(new TableCell(jTable1));
		
		TableColumn tc1 = jTable1.getColumn("Source");
		
		tc1.setMinWidth(0);
		tc1.setMaxWidth(300);
		tc1.setPreferredWidth(115);
		
		// The model wires up the mouse handling and is given the frame as well as the table.
		model.addMouseListenerToTable(jTable1,frame);
		jTable1.setShowHorizontalLines(false);
		
		jTable1.setRequestFocusEnabled(false);
		
		jScrollPane1.setViewportView(jTable1);
		panel1.add(jScrollPane1);
		
		add(panel1, BorderLayout.CENTER);
		
	}
	
	public JTable getTable()
	{
		return jTable1;
	}
	public JScrollPane getScrollPane()
	{
		return jScrollPane1;
	}
}
