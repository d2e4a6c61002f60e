/*
 * Presents a list of BusEvent objects as a read-only Swing table of strings, and opens a detail
 * form when a row is double-clicked. Rows live in vecRowObjects. rowCount is reset to that
 * vector's size after every add or delete, and getRowCount and getElementAt read that cached
 * count. Column 0 shows an event's strItem and column n shows strItems[n-1], while column names
 * come from the array passed to the constructor.
 */
package com.valmeren.tools.simpleclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class SimpleClientTableModel extends DefaultTableModel 
{ 
	Object[][] rowData; 
	String[] strColNames;
	/**
	 * Holds the BusEvent rows in display order; the row index used by deleteRow, getValueAt and
	 * getElementAt is a position in this vector.
	 */
	Vector    vecRowObjects=new Vector();
	int	rowCount; 
	BusEvent	busEvent;
	/**
	 * Cached Class for String, filled on the first getColumnClass call and shared by all
	 * instances.
	 */
	static Class stringClass; 
  
	public SimpleClientTableModel(String[] pstrCols) 
	{ 
		strColNames = pstrCols ; 
	} 
 
	public SimpleClientTableModel(String[] pstrCols, Object[][] pRowData) 
	{ 
		strColNames = pstrCols ; 
		rowData= pRowData; 
	} 
 
	/**
	 * Objects that are not BusEvent instances are ignored, so the row count stays unchanged.
	 */
	public void addRow(Object pBusEvent) 
    { 
		if ( pBusEvent instanceof com.valmeren.tools.simpleclient.BusEvent )
		{
			busEvent = (BusEvent)pBusEvent;
			vecRowObjects.add(busEvent);
			rowCount=vecRowObjects.size() ;
		}
    } 
	public void deleteRow(int pIndex)
	{
		vecRowObjects.removeElementAt(pIndex);	
		rowCount=vecRowObjects.size() ;
	}
	public void deleteAllRows()
	{
		vecRowObjects.removeAllElements();	
		rowCount=vecRowObjects.size() ;
	}

	public int getRowCount() 
	{ 
		return rowCount; 
	} 
 
	public int getColumnCount() 
	{ 
		return strColNames.length; 
	} 
	public String getColumnName(int colIndex) 
	{ 
		return strColNames[colIndex]; 
	} 
	public Class getColumnClass(int colIndex) 
	{ 
		// Every column reports String, whatever its index.
		return (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass); 
	} 
 
    public boolean isCellEditable(int rowIndex, int ColIndex) 
    { 
		return false; 
    } 
 
    public void setValueAt(Object oVal, int rowIndex, int colIndex) 
    { 
		if(oVal != null) 
		{ 
			rowData[rowIndex][colIndex] = oVal; 
		} 
    } 
 
	public Object getValueAt(int rowIndex, int colIndex )
	{
		BusEvent	be=(BusEvent)vecRowObjects.elementAt(rowIndex);

		if ( (colIndex) == 0 )
		{
			return be.strItem;
		}
		else
		{	
			// For example column 3 reads strItems[2], so strItems needs at least getColumnCount()
			// - 1 entries.
			return be.strItems[colIndex-1];
		}

	}

	public Object getElementAt(int rowIndex)
	{
		// Indexes at or past the cached rowCount give null instead of reading the vector.
		if ( rowIndex < rowCount )
			return vecRowObjects.elementAt(rowIndex);	
		else
			return null;
	}
	   public  void addMouseListenerToTable(final JFrame parent, JTable jtblEvents) {
	       
	       final JTable fjtblEvents=jtblEvents;
	       // Let the selection highlight a whole row, not just one/few cells
	       fjtblEvents.setColumnSelectionAllowed(false);
	       
	       MouseAdapter listMouseListener = new MouseAdapter() {
	             public void mouseClicked(MouseEvent evt) {
	                 // Only double-clicks open the form, so single clicks keep normal row
	                 // selection.
	                 if (evt.getClickCount() == 2) {
	                       // We need to do it this way to support double-click
	                       // even when row is not selected.
	                       int index = fjtblEvents.rowAtPoint(evt.getPoint());
	                       if (index < 0) return;
	                       // Bring up Item frame for selected BusEvent

	                    SimpleClientTableModel model = 
	            		(SimpleClientTableModel)fjtblEvents.getModel();
	            		// rowAtPoint gave -1 (ignored above) when the click is below the last row.
	            		BusEvent event = (BusEvent)model.getElementAt(index);
		            	 
	                       // The form receives the table and the row index as well as the event
	                       // itself.
	                       SimpleClientEventForm scef = new SimpleClientEventForm(parent, event,  fjtblEvents,  index, true);
	                       scef.show();
	                 }                     
	             }
	       };
	       fjtblEvents.addMouseListener(listMouseListener);
	    }  
	static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // A missing class is rethrown as an Error, so callers need no checked-exception handling.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
