package com.valmeren.tools.elv;

import com.valmeren.tools.admin.cmc.TableSorter;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the event log list: one EventLogListItem per row, in the columns trace level,
 * category, time, thread, computer, component and message. A click on a column header sorts the
 * rows by that column, a second click on the same header reverses the order.
 */
public class ELLItemModel extends AbstractTableModel {

	private final String[] colNames;
	private Vector data = new Vector();

	public ELLItemModel(String[] colNames) {
		this.colNames = colNames;
	}

	public int getRowCount() {
		return data.size();
	}

	public int getColumnCount() {
		return colNames.length;
	}

	public String getColumnName(int column) {
		return colNames[column];
	}

	public Class getColumnClass(int column) {
		// Column 0 holds the trace level, reported as Integer so the table renders and compares it
		// as a number rather than as text.
		return column == 0 ? Integer.class : String.class;
	}

	public Object getValueAt(int row, int column) {
		return valueOf((EventLogListItem) data.elementAt(row), column);
	}

	static Object valueOf(EventLogListItem item, int column) {
		switch (column) {
		case 0: return item.tracelevel;
		case 1: return item.category;
		case 2: return item.date;
		case 3: return item.thread;
		case 4: return item.computer;
		case 5: return item.component;
		// Column 6, and any index past it, shows the message.
		default: return item.message;
		}
	}

	public Object getElementAt(int row) {
		return data.elementAt(row);
	}

	public EventLogListItem getItemAtRow(int row) {
		return (EventLogListItem) data.elementAt(row);
	}

	public Vector getData() {
		// A copy, so changing it neither changes the rows nor fires a table event.
		return new Vector(data);
	}

	public void addItem(EventLogListItem item) {
		data.add(item);
		// Items are always appended, so the inserted row is the last one.
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public void removeItem(EventLogListItem item) {
		// indexOf goes by equals, so only the first matching row is removed; an item not in the
		// list is ignored without an event.
		int row = data.indexOf(item);
		if (row >= 0) {
			data.remove(row);
			fireTableRowsDeleted(row, row);
		}
	}

	public void removeAllItems() {
		data.clear();
		fireTableDataChanged();
	}

	private void sortByColumn(int column, boolean ascending) {
		// Sorts data in place; the full-change event then redraws every row in the new order.
		TableSorter.sort(data, item -> valueOf((EventLogListItem) item, column), ascending);
		fireTableDataChanged();
	}

	public void addMouseListenerToHeaderInTable(JTable table) {
		TableSorter.sortOnHeaderClick(table, this::sortByColumn);
	}
}
