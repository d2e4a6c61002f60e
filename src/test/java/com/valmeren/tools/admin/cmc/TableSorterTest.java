package com.valmeren.tools.admin.cmc;

import static org.junit.Assert.assertEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableSorterTest {

	static String shown(TableSorter sorter) {
		StringBuilder b = new StringBuilder();
		for (int row = 0; row < sorter.getRowCount(); row++) {
			b.append(sorter.getValueAt(row, 0)).append(' ').append(sorter.getValueAt(row, 1)).append('|');
		}
		return b.toString();
	}

	/**
	 * A table model seen through the sorter:
	 * numbers in the order of their value, empty cells first, text by its characters, equal rows in
	 * the order shown before; the second click reverses, and rows the model adds later take their
	 * place in the order.
	 */
	@Test
	public void rowsAreOrderedByTheValueOfTheColumn() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { 10, "b" }, { 9, "a" }, { null, "c" }, { 10, "a" } },
				new Object[] { "Level", "Name" });
		TableSorter sorter = new TableSorter(model);
		sorter.sortByColumn(0, true);
		assertEquals("null c|9 a|10 b|10 a|", shown(sorter));
		sorter.sortByColumn(0, false);
		assertEquals("10 b|10 a|9 a|null c|", shown(sorter));
		sorter.sortByColumn(1, true);
		model.addRow(new Object[] { 2, "B" });
		assertEquals("2 B|9 a|10 a|10 b|null c|", shown(sorter));
	}
}
