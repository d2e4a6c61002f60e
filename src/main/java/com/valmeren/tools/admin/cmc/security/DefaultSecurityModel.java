package com.valmeren.tools.admin.cmc.security;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the security property tables: rows of text that are changed through the edit
 * dialogs, never in the table itself.
 */
class DefaultSecurityModel extends DefaultTableModel {

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
