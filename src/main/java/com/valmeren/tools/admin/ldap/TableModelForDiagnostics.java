/*
 * Holds diagnostic rows, each a Vector of strings kept in rowObjects, with noOfRows kept equal to
 * its size. Rows are added through addRow, which accepts either a String array copied into a new
 * Vector or a Vector stored as is. They leave through removeRow or removeAll, and every add or
 * remove path resets noOfRows. All cells are read-only and report String. addMouseListenerToTable
 * opens a ShowMessage dialog when a row is double-clicked.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class TableModelForDiagnostics extends DefaultTableModel {

    Object [][] data;
    String [] colNames;
    Vector rowObjects = new Vector();
	int noOfRows;
	Vector connectionPointItem;
	
    public TableModelForDiagnostics(String [] colNames, Object [][] data) {
         this.colNames = colNames;
    }

    /**
     * Every add or remove path sets noOfRows from rowObjects.size().
     */
    public int getRowCount() {
         return noOfRows;
    }

    public int getColumnCount() {
         return colNames.length;
    }

    /**
     * The column picks an element of the row Vector, so a row shorter than the column count makes
     * elementAt throw ArrayIndexOutOfBoundsException.
     */
    public Object getValueAt(int row, int col) {
		Vector v = (Vector)rowObjects.get(row);
         return (String)(v.elementAt(col));
	}

    /**
     * Returns the whole row Vector, or an empty string for an index at or past the row count.
     */
    public Object getElementAt(int index) {
		if(index < noOfRows) {
			return (rowObjects.get(index));
	    }
		else
			return "";
    }

    public String getColumnName(int col) {
         return colNames[col];
    }

    /**
     * Every column reports String, resolved once through loadClass and cached in stringClass.
     */
    public Class getColumnClass(int col) {
         return (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
    }

    public boolean isCellEditable(int row, int col) {
         return false;
    }

    public void setValueAt(Object value, int row, int col){
         data[row][col] = value;
    }

    public void addMouseListenerToTable(JTable table, final JFrame tempEditor) {
		final JTable tableView = table;
		tableView.setColumnSelectionAllowed(false);
             //A double-click shows the selected message in a dialog
             MouseAdapter listMouseListener = new MouseAdapter() {
                 public void mouseClicked(MouseEvent e) {
                     // Only double-clicks act. Column 0 of the selected row picks the frame icon,
                     // matched ignoring case, and any other type gets CCMU.gif from the console
                     // class.
                     if (e.getClickCount() == 2) {
						String type =(String)tableView.getValueAt(tableView.getSelectedRow(),0);
						if(type.equalsIgnoreCase("Information"))
							tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage((diagnosticsModelClass == null ? (diagnosticsModelClass = loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics"))
									: diagnosticsModelClass).getResource("information.gif")));
						else if(type.equalsIgnoreCase("Warning"))
							tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage((diagnosticsModelClass == null ? (diagnosticsModelClass = loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics"))
									: diagnosticsModelClass).getResource("warning.gif")));
						else if(type.equalsIgnoreCase("Exception"))
							tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage((diagnosticsModelClass == null ? (diagnosticsModelClass = loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics"))
									: diagnosticsModelClass).getResource("error.gif")));
						else
						 	tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage((consoleClass== null ? (consoleClass= loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole"))
									: consoleClass).getResource("CCMU.gif")));
                   		// The dialog's title is the row type, its label is column 1, and its
                   		// read-only text area is column 2.
                   		ShowMessage editAttributes = new ShowMessage(tempEditor,true,tableView);
                 		editAttributes.setTitle(type);
                 		editAttributes.setLabelText((String)tableView.getValueAt(tableView.getSelectedRow(),1));
						editAttributes.setTextForTextArea((String)tableView.getValueAt(tableView.getSelectedRow(),2));
						editAttributes.jTextArea1.setEditable(false);
                		editAttributes.setVisible(true);
						editAttributes.setResizable(false);
                 	}
                 }
            };
            tableView.addMouseListener(listMouseListener);
	}	

	/**
	 * The array is copied into a new Vector that connectionPointItem keeps referring to, so that
	 * field always holds the last row added this way. A null array adds nothing.
	 */
	public void addRow(String[] values) {
		if(values != null) {
			connectionPointItem = new Vector();            
            for (int i = 0; i < values.length; i++) {			
				connectionPointItem.add(values[i]);
            }
            addRow(connectionPointItem);
                   
        }
	}


	/**
	 * A null row is ignored. The Vector is stored without copying, so later changes by the caller
	 * appear in the table.
	 */
	public void addRow(Vector row) {						
		if(row!=null){ 
            rowObjects.add(row);
			noOfRows = rowObjects.size();
			int rowIndex = rowObjects.size()-1;
        }
	}

    public void removeRow(int index) {
		rowObjects.remove(index);
		noOfRows = rowObjects.size();
    }

    /**
     * Swaps in a new empty Vector, which sets noOfRows to 0.
     */
    public void removeAll() {
		rowObjects = null;
		rowObjects = new Vector();
		noOfRows = rowObjects.size();
    }

	static Class diagnosticsModelClass;
	static Class consoleClass;
	static Class stringClass;

     /**
      * Turns a missing class into NoClassDefFoundError. It fills the static class caches used for
      * icons and the column class.
      */
     static Class loadClass(String className){
        try {
             return (Class.forName(className));
         } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
         }
     }

}
