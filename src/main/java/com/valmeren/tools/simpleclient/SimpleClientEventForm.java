/*
 * Shows the time, thread, type and full message of one BusEvent in a dialog. Previous and Next
 * move a row index through the table's model, wrapping around at either end. Each move selects
 * that row in the table and shows its event, so the table and the form stay in step. The index
 * passed to the constructor should be the row of the event passed with it.
 */
package com.valmeren.tools.simpleclient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Shows one event of the simple client's table: its time, thread and type, and the whole
 * message. Previous and Next step through the rows of the table.
 */
public class SimpleClientEventForm extends JDialog {

	private final JTable table;
	/**
	 * This is the model row of the event on display, used as the starting point of each step.
	 */
	private int index;
	private final JLabel time = new JLabel();
	private final JLabel thread = new JLabel();
	private final JLabel type = new JLabel();
	private final JTextArea message = new JTextArea();

	public SimpleClientEventForm(JFrame parent, BusEvent event, JTable table, int index, boolean modal) {
		super(parent, "Event", modal);
		this.table = table;
		this.index = index;
		JPanel fields = new JPanel(new GridLayout(3, 2));
		fields.add(new JLabel("Time"));
		fields.add(time);
		fields.add(new JLabel("Thread"));
		fields.add(thread);
		fields.add(new JLabel("Type"));
		fields.add(type);
		getContentPane().add(fields, BorderLayout.NORTH);
		message.setEditable(false);
		message.setLineWrap(true);
		getContentPane().add(new JScrollPane(message), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton previous = new JButton("Previous");
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(-1);
			}
		});
		JButton next = new JButton("Next");
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(1);
			}
		});
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(previous);
		buttons.add(next);
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// A null event leaves the fields empty until the first step.
		show(event);
		setSize(500, 400);
		setLocationRelativeTo(parent);
	}

	private void show(BusEvent event) {
		if (event == null) {
			return;
		}
		time.setText(event.strItem);
		thread.setText(event.strItems[0]);
		type.setText(event.strItems[1]);
		message.setText(event.strItems[2]);
		// Moving the caret to the start keeps the scroll pane at the top of a long message rather
		// than at its end.
		message.setCaretPosition(0);
	}

	private void step(int direction) {
		// The row count is read on each step, so rows added while the form is open are reachable.
		// The table's model must be a SimpleClientTableModel, or the cast throws.
		SimpleClientTableModel model = (SimpleClientTableModel) table.getModel();
		int rows = model.getRowCount();
		if (rows == 0) {
			return;
		}
		// Adding rows keeps the sum non-negative before the modulo. With 5 rows, Previous from
		// index 0 gives (0-1+5)%5 = 4, and Next from index 4 gives (4+1+5)%5 = 0.
		index = (index + direction + rows) % rows;
		table.getSelectionModel().setSelectionInterval(index, index);
		show((BusEvent) model.getElementAt(index));
	}
}
