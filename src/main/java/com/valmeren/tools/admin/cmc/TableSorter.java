package com.valmeren.tools.admin.cmc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A view of a table model with its rows sorted by one column. A click on a column header sorts by
 * that column, a second click on the same header reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private TableModel model;
	/**
	 * indexes[i] is the model row shown at view row i; its length must match the model's row
	 * count.
	 */
	private int[] indexes = new int[0];
	/**
	 * -1 means unsorted, so rows appear in model order.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		setModel(model);
	}

	public void setModel(TableModel model) {
		// Stops listening to the previous model, so its events no longer re-sort this view.
		if (this.model != null) {
			this.model.removeTableModelListener(this);
		}
		this.model = model;
		model.addTableModelListener(this);
		reallocateIndexes();
	}

	public void tableChanged(TableModelEvent e) {
		// Any model change rebuilds the mapping and sorts again; the whole table is reported
		// changed because rows may move.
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

	/** Sorts rows in place, keeping equal ones in their order, by the cell value valueOf gives for each. */
	public static void sort(List rows, Function valueOf, boolean ascending) {
		Comparator byValue = Comparator.comparing(valueOf, TableSorter::compare);
		// Collections.sort is stable, and the reversed comparator still returns 0 for equal rows,
		// so their order holds both ways.
		Collections.sort(rows, ascending ? byValue : Collections.reverseOrder(byValue));
	}

	/** Compares two cell values: nulls first, then numbers, dates by their natural order, else text. */
	private static int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			// Null sorts before any value, and two nulls are equal.
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		} else if (o1 instanceof Number && o2 instanceof Number) {
			// Numbers of different types compare by value: Integer 2 comes before Long 10.
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		} else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
			return ((Comparable) o1).compareTo(o2);
		}
		return o1.toString().compareTo(o2.toString());
	}

	private void sort() {
		List rows = new ArrayList();
		for (int i = 0; i < indexes.length; i++) {
			rows.add(Integer.valueOf(indexes[i]));
		}
		sort(rows, row -> model.getValueAt(((Integer) row).intValue(), sortColumn), ascending);
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = ((Integer) rows.get(i)).intValue();
		}
	}

	protected void sortByColumn(int column, boolean ascending) {
		// Rebuilds the mapping if the row count changed without an event.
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
		// View rows are mapped to model rows before reaching the model.
		return model.isCellEditable(indexes[row], column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(indexes[row], column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, indexes[row], column);
	}

	/** Makes a click on a header of the table sort by that column. */
	public void addMouseListenerToHeaderInTable(JTable table) {
		table.setColumnSelectionAllowed(false);
		sortOnHeaderClick(table, this::sortByColumn);
	}

	/**
	 * Makes a click on a header of the table call sort with that column, ascending; a second click
	 * on the same header reverses the order.
	 */
	public static void sortOnHeaderClick(final JTable table, final BiConsumer<Integer, Boolean> sort) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			private int sortColumn = -1;
			private boolean ascending;

			public void mouseClicked(MouseEvent e) {
				// Converting to the model column keeps sorting on the right data after columns are
				// dragged; a click past the last column gives -1.
				int column = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
				if (column >= 0) {
					// A new column starts ascending; the same column again flips the direction.
					ascending = column != sortColumn || !ascending;
					sortColumn = column;
					sort.accept(column, ascending);
				}
			}
		});
	}
}
