package com.valmeren.tools.simpleclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Sorts the events of a SimpleClientTableModel in place by the column whose header is clicked; a
 * second click on the same header reverses the order. As a table model it shows the events in
 * that order.
 */
public class SimpleClientEventsSorter extends AbstractTableModel implements TableModelListener {

	private SimpleClientTableModel model;
	private int sortColumn = -1;
	private boolean ascending = true;

	public SimpleClientEventsSorter(SimpleClientTableModel model) {
		this.model = model;
	}

	public void setModel(SimpleClientTableModel model) {
		this.model.removeTableModelListener(this);
		this.model = model;
		model.addTableModelListener(this);
	}

	public void tableChanged(TableModelEvent e) {
		fireTableDataChanged();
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

	public Object getValueAt(int row, int column) {
		return model.getValueAt(row, column);
	}

	public SimpleClientTableModel getModel() {
		return model;
	}

	public void sortByColumn(final int column, boolean ascending) {
		sortColumn = column;
		this.ascending = ascending;
		Comparator byColumn = new Comparator() {
			public int compare(Object a, Object b) {
				String va = column == 0 ? ((BusEvent) a).strItem : ((BusEvent) a).strItems[column - 1];
				String vb = column == 0 ? ((BusEvent) b).strItem : ((BusEvent) b).strItems[column - 1];
				return String.valueOf(va).compareTo(String.valueOf(vb));
			}
		};
		synchronized (model) {
			Collections.sort(model.vecRowObjects, ascending ? byColumn : Collections.reverseOrder(byColumn));
		}
		model.fireTableDataChanged();
	}

	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
				if (column >= 0) {
					sortByColumn(column, column == sortColumn ? !ascending : true);
				}
			}
		});
	}
}
