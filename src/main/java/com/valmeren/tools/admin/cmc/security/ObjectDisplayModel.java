/*
 * A table model whose column 0 is an editable Boolean, shown as a check box, and whose other
 * columns are read-only Strings. removeAllRows empties both the extra row list and the base
 * model's rows in one call.
 */
package com.valmeren.tools.admin.cmc.security;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class ObjectDisplayModel extends DefaultTableModel
{
     Object[][] data;
     String[] colNames;
     Vector rowObjects = new Vector();
     int noOfRows;

     public ObjectDisplayModel()
     {
            super();
     }

     public ObjectDisplayModel( Object[][] data, String[] colName )
     {
                        super( data, colName );
     }

     /**
      * Returning Boolean for column 0 makes JTable draw and edit it as a check box.
      */
     public Class getColumnClass( int column )
     {
                        return column == 0 ? ( booleanClass == null ? (booleanClass = class$( "java.lang.Boolean" )) : booleanClass) : ( stringClass == null ? (stringClass = class$( "java.lang.String" )) : stringClass);
     }

     public boolean isCellEditable( int row, int column )
     {
                        // Only the check-box column can be edited; every other column is
                        // read-only.
                        return column == 0 ? true : false;
     }


     /**
      * Clears rowObjects and the rows DefaultTableModel holds, and reports the rows that were
      * present as deleted.
      */
     public void removeAllRows()
     {
                        rowObjects.clear();

                        // The count is taken before clearing because it is needed for the deletion
                        // event.
                        noOfRows = getRowCount() ;

                        // dataVector is DefaultTableModel's own row storage; clearing it directly
                        // fires no event, hence the manual fire below.
                        dataVector.removeAllElements();

                        // With 3 rows the event covers rows 0 to 2; when the model is empty no
                        // event is sent.
                        if ( noOfRows > 0 ) fireTableRowsDeleted( 0, noOfRows - 1);

                        System.gc();
     }

     static Class booleanClass;
     static Class stringClass;
     static Class class$( String x1 )
     {
        try
        {
                return Class.forName( x1 );
        }
        catch( ClassNotFoundException e )
        {
                throw new NoClassDefFoundError( e.getMessage() );
        }
     }

}
