package com.valmeren.tools.admin.ldap;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 *DefaultModel, receives the diagniser results and display it
 */
public class DefaultModel extends DefaultTableModel {

    Object[][] data;
    String[] colNames;
    Vector rowObjects = new Vector();
    int noOfRows;
    static Class class$java$lang$Boolean;
    static Class class$java$lang$String;




    public DefaultModel() {
    }



    /**
     *Constructs the model using object of data
     */
    public DefaultModel(Object[][] data, String[] colNames) {
	super(data, colNames);
    }


    /**
     * Column 0 is reported as Boolean so it shows as a check box; all other columns are String.
     * The Class objects are looked up by name once and then cached.
     */
    public Class getColumnClass(int c) {

	 return c==0 ? (class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean")) : class$java$lang$Boolean) : (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String);
    }

    /**
     * Only the Boolean column can be edited.
     */
    public boolean isCellEditable(int r, int c) {
        if (c == 0)	return true;
	else 		return false;
    }

    
   /**
    *removeAllRows
    *Removes all the rows from the diff results panel so as to redisplay new ones
    */
   public void removeAllRows(){
	// Both the local row list and the rows held by DefaultTableModel are cleared, and the event
	// reports the rows that were actually present as deleted.
	rowObjects.clear();
	noOfRows = getRowCount();
	//Remove all rows from table
	dataVector.removeAllElements();
	if (noOfRows > 0) fireTableRowsDeleted(0,noOfRows - 1);

    	System.gc();

    }
    static Class class$(String x0) {
	 try {

        return Class.forName(x0);
	 } catch (ClassNotFoundException x1) {
	        throw new NoClassDefFoundError(x1.getMessage());
	 }
    }
}
