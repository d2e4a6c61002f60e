/*
 * Tests the Swing client end to end: it starts the client's main, finds its windows and controls,
 * and clicks its buttons the way a user would. A test processor is hosted for the whole class, so
 * the client has something to send a request to. Clicks are posted to the event thread, and the
 * test polls from its own thread until the tree or the event table shows the expected state. A
 * second test checks the table's mouse listener on its own, without the client.
 */
package com.valmeren.tools.simpleclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.tools.Windows;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleClientTest {

	/**
	 * Hosted for the whole class, so the request sent in the test reaches a running processor.
	 */
	static ConnectorHost processor;

	@BeforeClass
	public static void start() throws Exception {
		Windows.assumeDisplay();
		// the test processor answers on its connection point
		processor = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/>", new String[0][]);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stays null when start ends before creating the processor, and then there is no window or
		// host to close.
		if (processor != null) {
			Windows.disposeAll();
			processor.close();
		}
	}

	/**
	 * Posts the click to the event thread and returns at once, so a button handler that blocks or
	 * opens a window does not hold up the test thread.
	 */
	private static void click(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** The client lists the methods of the soap nodes, composes a request to Echo, sends it and logs the processor's answer. */
	@Test
	public void sendsARequestAndShowsTheAnswer() throws Exception {
		SimpleClient.main(new String[0]);
		// Waits for the main window by its title, since main shows it asynchronously.
		final Window client = Windows.waitFor("Simple Client");
		click(Windows.button(client, "Use Anonymous"));
		click(Windows.button(client, "Open"));
		final JTree tree = Windows.find(client, JTree.class).get(0);
		// Polls until the tree is enabled, which it is only after Open has loaded the nodes. Each
		// poll expands every row; expanding adds rows, so the row count is read again on each pass
		// to reach the Echo leaf.
		boolean selected = Windows.poll(new Callable<Boolean>() {
			public Boolean call() {
				if (!tree.isEnabled()) {
					return false;
				}
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
				for (int i = 0; i < tree.getRowCount(); i++) {
					TreePath path = tree.getPathForRow(i);
					if ("Echo".equals(String.valueOf(path.getLastPathComponent()))) {
						tree.setSelectionPath(path);
						return true;
					}
				}
				return false;
			}
		});
		assertTrue("Echo is not in the tree", selected);
		final JTextPane request = Windows.find(client, JTextPane.class).get(0);
		// Clicks Compose and reads the pane in one call on the event thread, so the text read is
		// the one the click produced.
		String composed = Windows.onEdt(new Callable<String>() {
			public String call() {
				Windows.button(client, "Compose").doClick();
				return request.getText();
			}
		});
		assertTrue(composed, composed.contains("<component>" + Slapd.SOAP_NODE + "</component>"));
		assertTrue(composed, composed.contains("<Echo"));
		// the user types the body of the request (with the namespaces of its envelope)
		final String typed = composed.substring(composed.indexOf("<SOAP:Header>"), composed.indexOf("<SOAP:Body>"));
		Windows.onEdt(new Callable<Object>() {
			public Object call() {
				request.setText("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">" + typed
						+ "<SOAP:Body><Echo xmlns=\"" + Slapd.NAMESPACE + "\"><text>hello</text></Echo></SOAP:Body></SOAP:Envelope>");
				return null;
			}
		});
		click(Windows.button(client, "Send"));

		// Columns 2 and 3 are Type and Message, the column order the table model is built with.
		final JTable events = Windows.find(client, JTable.class).get(0);
		String answer = Windows.poll(new Callable<String>() {
			public String call() {
				StringBuilder b = new StringBuilder();
				for (int row = 0; row < events.getRowCount(); row++) {
					b.append(events.getValueAt(row, 2)).append(": ").append(events.getValueAt(row, 3)).append('\n');
				}
				// Returns null until a Received row appears, which the poll treats as not yet.
				return b.toString().contains("Received") ? b.toString() : null;
			}
		});
		assertTrue("no answer received", answer != null);
		assertTrue(answer, answer.contains("Sent: "));
		// the processor answers every request behind its licence check, which this machine has no licence for
		assertTrue(answer, answer.contains("Received: ") && answer.contains("Client.InvalidLicense"));
	}

	/** A double-click on the table below its last row opens nothing and throws nothing. */
	@Test
	public void doubleClickBelowTheRowsIsIgnored() throws Exception {
		int windows = Windows.onEdt(new Callable<Integer>() {
			public Integer call() {
				// Builds the model and table on the event thread, as Swing requires, and counts
				// open windows around the click.
				SimpleClientTableModel model = new SimpleClientTableModel(new String[] { "Time", "Thread", "Type", "Message" });
				model.addRow(new BusEvent("Sent", "hello"));
				JTable table = new JTable(model);
				table.setSize(400, 300);
				// Passes null as the first argument, since this test has no client window to tie
				// the listener to.
				model.addMouseListenerToTable(null, table);
				int before = Window.getWindows().length;
				// This is a double click (click count 2) at y = 250 on a 300-pixel-high table that
				// has one row, so the point lies below the last row.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 250, 2, false));
				return Window.getWindows().length - before;
			}
		});
		assertEquals(0, windows);
	}
}
