package com.valmeren.tools.admin.cmc;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the properties grid: name and value rows, changed through the edit dialog and
 * never in the grid itself.
 */
class DefaultModel extends DefaultTableModel {

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
