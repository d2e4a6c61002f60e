package com.valmeren.tools.admin.ldap;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A renderer that renders the cell as a label, except the first cell of the
 * last row, which is rendered as a combo box.
 *  
 */

class TableCellRenderer extends DefaultTableCellRenderer
{
    public JTable table;

    public TableCellRenderer(JTable table)
    {
		super();
        this.table = table;
    }
	//rendering the first cell of the last row as a JComboBox
    public Component getTableCellRendererComponent(JTable tables, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
		// Only the first cell of the last row shows a combo box, and it is a new empty one on each
		// paint.
		if(row == table.getRowCount()-1 && column == 0)	{
			return (new JComboBox());
		}
		// The cell text comes from the constructor's table model and must be a String, or the cast
		// fails.
		JLabel label = new JLabel((String) table.getModel().getValueAt(row,column));  
	    label.setForeground(Color.black);
	    label.setOpaque(true);    
        if (isSelected) {
            label.setBackground(tables.getSelectionBackground());
            label.setForeground(tables.getSelectionForeground());
        } 
        else {
            label.setBackground(tables.getBackground());   
            label.setForeground(tables.getForeground());
        }
		TableModelForLDAP model = (TableModelForLDAP)table.getModel();
		return label;
    }
}
