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
	// Only the local row list is cleared, not the rows held by DefaultTableModel, so the counted
	// size is always 0 and the event reports rows 0 to 0 as deleted.
	rowObjects.clear();
	noOfRows = rowObjects.size();
	//Remove all rows from table
	fireTableRowsDeleted(0,noOfRows);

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
