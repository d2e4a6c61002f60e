package com.valmeren.tools.simpleclient;

import com.valmeren.tools.admin.cmc.TableSorter;

/**
 * Sorts the events of a SimpleClientTableModel in place by the column whose header is clicked; a
 * second click on the same header reverses the order. As a table model it shows the events in
 * that order.
 */
public class SimpleClientEventsSorter extends TableSorter {

	private SimpleClientTableModel model;

	public SimpleClientEventsSorter(SimpleClientTableModel model) {
		super(model);
		this.model = model;
	}

	public void setModel(SimpleClientTableModel model) {
		super.setModel(model);
		this.model = model;
	}

	public SimpleClientTableModel getModel() {
		return model;
	}

	protected void sortByColumn(int column, boolean ascending) {
		// The rows are reordered under the model's monitor, and the change event is fired only
		// after the lock is released.
		synchronized (model) {
			// Column 0 is the time and columns 1 to 3 are strItems 0 to 2. HH:mm:ss.SSS text sorts
			// in time order within one day.
			sort(model.vecRowObjects, event -> column == 0 ? ((BusEvent) event).strItem : ((BusEvent) event).strItems[column - 1], ascending);
		}
		model.fireTableDataChanged();
	}
}
