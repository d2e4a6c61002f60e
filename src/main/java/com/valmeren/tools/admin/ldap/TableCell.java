/*
 * Renders a diagnostics cell as a new opaque label whose text comes from the model of the table
 * given to the constructor. Colours follow the painted table's selection or normal colours. When
 * the cell text is Information, message, Exception or Warning, matched ignoring case, the label
 * also gets an icon loaded beside the EventViewer class, whose Class object is cached after the
 * first lookup.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class TableCell extends DefaultTableCellRenderer
{
    public JTable table;

    public TableCell(JTable table)
    {
        this.table = table;
    }

    public Component getTableCellRendererComponent(JTable tables, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {       
		// Text comes from the constructor's table, while colours and the icon test use the tables
		// argument, which is the same object when the renderer is installed on that table.
		JLabel label = new JLabel((String) table.getModel().getValueAt(row,column));  
	    label.setForeground(Color.black);
	    label.setOpaque(true);    
        if (isSelected) 
        {
            label.setBackground(tables.getSelectionBackground());
            label.setForeground(tables.getSelectionForeground());
        } 
        else 
        {
            label.setBackground(tables.getBackground());   
            label.setForeground(tables.getForeground());
        }
		TableModelForDiagnostics model = (TableModelForDiagnostics)table.getModel();
		// A value can match only one of the three checks, so at most one icon is set, and any
		// other text gives a label without an icon.
		String type = (String)tables.getValueAt(row,column);
		if(type.equalsIgnoreCase("Information") || type.equalsIgnoreCase("message")) {
			label.setIcon(new ImageIcon((eventViewerClass == null ? (eventViewerClass = loadClass("com.valmeren.tools.admin.ldap.EventViewer"))
                    : eventViewerClass).getResource("information.gif")));
		}
		if(type.equalsIgnoreCase("Exception")) {
			label.setIcon(new ImageIcon((eventViewerClass == null ? (eventViewerClass = loadClass("com.valmeren.tools.admin.ldap.EventViewer"))
                    : eventViewerClass).getResource("error.gif")));
		}
		if(type.equalsIgnoreCase("Warning")) {
			label.setIcon(new ImageIcon((eventViewerClass == null ? (eventViewerClass = loadClass("com.valmeren.tools.admin.ldap.EventViewer"))
                    : eventViewerClass).getResource("warning.gif")));
		}

        return label;
    }
	static Class eventViewerClass;

     static Class loadClass(String className){
        try {
             return (Class.forName(className));
         } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
         }
     }

}
