/*
 * Holds worker process items as rows of a read-only Swing table and shows them column by column
 * from each item's items array. addRow appends rows and getValueAt reads them back.
 * addMouseListenerToTable attaches one listener that puts the clicked row's DN in the status bar
 * and, on a right click, builds a Start/Restart/Stop popup whose enabled items depend on that
 * row's DN and status. A header click sorts the same row list through sortByColumn and then
 * redraws the whole table.
 */
package com.valmeren.tools.admin.cmc;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class WorkerProcessModel extends EIBTableModel {

  /**
   * Header labels. Their length sets the column count, and column numbers index both this array
   * and each item's items array.
   */
  private String[] colNames;
  /**
   * Table row i is element i of this Vector. Sorting reorders it, and deleteRowAll replaces it.
   */
  private Vector rowObjects = new Vector();

  public WorkerProcessModel(String[] colNames) {
    this.colNames = colNames;

  }

  public WorkerProcessModel(String[] colNames, Object[][] cells) {
    this(colNames);
  }

  public void addRow(Object workerprocessitem) {

    // Objects that are not WorkerProcessItem are dropped silently. No table event is fired here.
    if (workerprocessitem instanceof WorkerProcessItem) {
      WorkerProcessItem event = (WorkerProcessItem) workerprocessitem;
      rowObjects.add(event);
    }

  }

  public int getRowCount() {
    return rowObjects == null ? 0 : rowObjects.size();
  }

  public int getColumnCount() {
    return colNames.length;
  }

  public Object getValueAt(int row, int col) {

    // Throws if row is out of range, because Vector.get checks its index.
    WorkerProcessItem eve = (WorkerProcessItem) rowObjects.get(row);
    return eve.items[col];
  }

  //TM
  public String getColumnName(int col) {
    return colNames[col];
  }
  static Class numberClass;
  static Class stringClass;
  //TM
  public Class getColumnClass(int col) {
    // Columns 3 and 7 report Number and every other column reports String, so JTable picks its
    // number renderer for those two. Each Class is looked up once and cached in the static fields.
    if (col == 3 || col == 7)
      return numberClass == null ?
          (numberClass = classForName("java.lang.Number")) : numberClass;
    return stringClass == null ?
        (stringClass = classForName("java.lang.String")) : stringClass;
  }
  //TM
  public boolean isCellEditable(int row, int col) {
    return false;
  }

  //TM
  public void setValueAt(Object value, int row, int col) {
    WorkerProcessItem eve = (WorkerProcessItem) rowObjects.get(row);
    // The value always becomes the item's name, whatever col is. isCellEditable returns false, so
    // only direct callers reach this.
    eve.setName( (String) value);

  }

  public Object getElementAt(int index) //LM
  {

    // An index past the end yields an empty string rather than an exception.
    if (index < getRowCount()) {
      return rowObjects.get(index);
    } else {
      return "";
    }
  }

  public void addMouseListenerToTable(final JTable tableView) {

// Clicks select whole rows, which getSelectedRow below relies on.
tableView.setColumnSelectionAllowed(false);
    MouseAdapter listMouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {

        // Only single clicks update the status bar with the selected item's DN.
        if (evt.getClickCount() == 1) {
          WorkerProcessModel model = (WorkerProcessModel) tableView.getModel();

          BusAdministrator.labelStatusBar.setText( ( (
              WorkerProcessItem) model.getElementAt(tableView.getSelectedRow())).getDN());
        }
      }
      public void mouseReleased(MouseEvent me) {
        // A click with Shift, Ctrl or Alt held shows no menu.
        if (me.isShiftDown() || me.isControlDown() || me.isAltDown()) {
          return;
        }

        // isMetaDown is true for the right mouse button, so this opens the context menu.
        if (me.isMetaDown()) {

          int index = tableView.rowAtPoint(me.getPoint());
          int colIndex = tableView.columnAtPoint(me.getPoint());
          // Selects the row under the pointer and clears any earlier selection before the popup
          // appears.
          tableView.changeSelection(index, colIndex, false, false);

          showPop((Component) me.getSource(), me.getX(), me.getY(), index);
        }

      }

      public void showPop(Component invoker, int x, int y, int index) {
        // This is the default Popup Menu for the table.
      WorkerProcessModel model = (WorkerProcessModel)tableView.getModel();
        WorkerProcessItem item = (WorkerProcessItem) model.getElementAt(index);
        JPopupMenu jpopmnuWorkerProcessMenu = new JPopupMenu("WorkerProcessMenu");

          JMenuItem jMenuItemStart = new JMenuItem("Start");

          // Each menu item gets its own listener built from the same table, model and row index.
          jMenuItemStart.addActionListener(new MenuActionListener(tableView, model, index));

          JMenuItem jMenuItemReStart = new JMenuItem("Restart");

          jMenuItemReStart.addActionListener(new MenuActionListener(tableView, model, index));

          JMenuItem jMenuItemStop = new JMenuItem("Stop");

          jMenuItemStop.addActionListener(new MenuActionListener(tableView,model, index));


          if (item != null) {
            // Any item whose DN contains "monitor" gets all three actions disabled.
            boolean isMonitor = (item.getDN().indexOf("monitor") >= 0);

            if (isMonitor) {
              jMenuItemStart.setEnabled(false);
              jMenuItemReStart.setEnabled(false);
              jMenuItemStop.setEnabled(false);
            }
            else {

              String wpStatus = item.getStatus();

              // "Started" enables Restart and Stop, while "" or "Stopped" enables only Start. The
              // three error states enable all three, and any other status enables Restart and
              // Stop.
              if (wpStatus.equals("Started")) {
                jMenuItemStart.setEnabled(false);
                jMenuItemReStart.setEnabled(true);
                jMenuItemStop.setEnabled(true);
              }
              else if (wpStatus.equals("") || wpStatus.equals("Stopped")) {
                jMenuItemStart.setEnabled(true);
                jMenuItemReStart.setEnabled(false);
                jMenuItemStop.setEnabled(false);
              }
              else if (wpStatus.equals("Configuration Error") ||
                       wpStatus.equals("Connection Error") ||
                       wpStatus.equals("Unknown Error")) {
                jMenuItemStart.setEnabled(true);
                jMenuItemReStart.setEnabled(true);
                jMenuItemStop.setEnabled(true);
              }
              else {

                jMenuItemStart.setEnabled(false);
                jMenuItemReStart.setEnabled(true);
                jMenuItemStop.setEnabled(true);
              }

            }
          }

        jpopmnuWorkerProcessMenu.add(jMenuItemStart);
        jpopmnuWorkerProcessMenu.add(jMenuItemReStart);
        jpopmnuWorkerProcessMenu.add(jMenuItemStop);
        jpopmnuWorkerProcessMenu.show(invoker, x, y);
      }
    };
    tableView.addMouseListener(listMouseListener);
  }

  private void sortByColumn(int column, boolean ascending) {
    TableSorter.sort(rowObjects, item -> ((WorkerProcessItem) item).items[column], ascending);
    // Notifies the table that every row may have changed, so it repaints in the new order.
    fireTableDataChanged();
  }

  /** Makes a click on a header of the table sort these rows by that column. */
  public void addMouseListenerToHeaderInTable(JTable table) {
    TableSorter.sortOnHeaderClick(table, this::sortByColumn);
  }

  public void deleteRow(int i) {

    // Removes the row by index. No table event is fired.
    rowObjects.remove(i);
  }
  
  public void deleteRowAll() {
  	// Swaps in a new empty Vector. No table event is fired.
  	rowObjects = null;
  	rowObjects= new Vector();

  }

  // The following utility routine converts a class name to a
  // Class type. It is used by methods like {@link #getColumnClass} where
  // we need to return an object of type Class to the table.
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Convert ClassNotFound to NoClassDefFound so that our class
      // loading problems get propagated as linkage problems.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
