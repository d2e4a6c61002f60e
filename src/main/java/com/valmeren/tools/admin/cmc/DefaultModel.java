package com.valmeren.tools.admin.cmc;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the properties grids: rows changed through the edit dialogs, never in the grid
 * itself.
 */
public class DefaultModel extends DefaultTableModel {

	/**
	 * Every cell of every row is read-only in the grid.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
