package com.valmeren.tools.admin.cmc.security;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

//Table model with a check box in the first column
class DefaultDisplayModel extends DefaultTableModel {
    Object data[][];
    String colNames[];
    Vector rowObjects = new Vector();
    int noOfRows;
    
    public DefaultDisplayModel() {
    }
    public DefaultDisplayModel(Object[][] data, String[] colNames)
    {
        super(data,colNames);
    }
        //Defining the data types of each column of data 
    public Class getColumnClass(int c) {
        // Column 0 reports Boolean so JTable draws it as a check box; the others are plain text.
        return (c==0)?Boolean.class:String.class;
    }

    //Defining the edit properties of each column
    public boolean isCellEditable(int row, int column) {
        
       // Only the check box column can be changed by the user.
       return(column==0)?true:false;
    }
    
     public void removeAllRows()
    {
        // clears the record pane
        rowObjects.clear();
        // Both the local row list and the rows held by DefaultTableModel are cleared, and the
        // event reports the rows that were actually present as deleted.
        noOfRows = getRowCount();
        dataVector.removeAllElements();
        if (noOfRows > 0) fireTableRowsDeleted(0,noOfRows - 1);
        System.gc();
    }

}
