package com.valmeren.tools.admin.cmc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A view of a table model with its rows sorted by one column. A click on a column header sorts by
 * that column, a click with shift held sorts descending.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private TableModel model;
	private int[] indexes = new int[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		setModel(model);
	}

	public void setModel(TableModel model) {
		if (this.model != null) {
			this.model.removeTableModelListener(this);
		}
		this.model = model;
		model.addTableModelListener(this);
		reallocateIndexes();
	}

	public TableModel getModel() {
		return model;
	}

	public void tableChanged(TableModelEvent e) {
		reallocateIndexes();
		if (sortColumn >= 0) {
			sort();
		}
		fireTableChanged(new TableModelEvent(this));
	}

	private void reallocateIndexes() {
		indexes = new int[model.getRowCount()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = i;
		}
	}

	/** Compares two rows of the model by the sort column: nulls first, then numbers, dates by their natural order, else text. */
	int compareRows(int row1, int row2) {
		Object o1 = model.getValueAt(row1, sortColumn);
		Object o2 = model.getValueAt(row2, sortColumn);
		int result;
		if (o1 == null && o2 == null) {
			result = 0;
		} else if (o1 == null) {
			result = -1;
		} else if (o2 == null) {
			result = 1;
		} else if (o1 instanceof Number && o2 instanceof Number) {
			result = Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		} else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
			result = ((Comparable) o1).compareTo(o2);
		} else {
			result = o1.toString().compareTo(o2.toString());
		}
		return ascending ? result : -result;
	}

	private void sort() {
		// insertion sort keeps rows that compare equal in their model order
		for (int i = 1; i < indexes.length; i++) {
			int row = indexes[i];
			int j = i - 1;
			while (j >= 0 && compareRows(indexes[j], row) > 0) {
				indexes[j + 1] = indexes[j];
				j--;
			}
			indexes[j + 1] = row;
		}
	}

	public void sortByColumn(int column, boolean ascending) {
		if (indexes.length != model.getRowCount()) {
			reallocateIndexes();
		}
		this.sortColumn = column;
		this.ascending = ascending;
		sort();
		fireTableChanged(new TableModelEvent(this));
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(indexes[row], column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(indexes[row], column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, indexes[row], column);
	}

	/** Makes a click on a header of the table sort by that column. */
	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.setColumnSelectionAllowed(false);
		JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
				int column = table.convertColumnIndexToModel(viewColumn);
				if (e.getClickCount() == 1 && column != -1) {
					sortByColumn(column, !e.isShiftDown());
				}
			}
		});
	}
}
