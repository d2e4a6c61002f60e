/*
 * Checks that the XML formatter window, opened through its main, reformats a one-line document
 * into a declaration followed by one line per element. The test is skipped without a display, and
 * every window is disposed after it.
 */
package com.valmeren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

public class XMLFormatterTest {

	@After
	public void close() throws Exception {
		Windows.disposeAll();
	}

	/** The formatter opens from its main; Format turns a one-line document into indented lines. */
	@Test
	public void formatsOneLineXml() throws Exception {
		Windows.assumeDisplay();
		XMLFormatter.main(new String[0]);
		Window window = Windows.waitFor("XML Formatter");
		final JTextArea text = Windows.find(window, JTextArea.class).get(0);
		final javax.swing.AbstractButton format = Windows.button(window, "Format");
		// Setting the text, clicking Format and reading the text back run in one event-thread
		// call, so no other event runs between them.
		String formatted = Windows.onEdt(new Callable<String>() {
			public String call() {
				text.setText("<order id=\"7\"><line qty=\"2\">pen</line><line qty=\"1\"/></order>");
				format.doClick();
				return text.getText();
			}
		});
		String[] lines = formatted.trim().split("\r?\n");
		assertEquals(formatted, 5, lines.length);
		assertTrue(formatted, lines[0].startsWith("<?xml"));
		assertEquals("<order id=\"7\">", lines[1]);
		// Only the first child's indentation is checked, and it may be spaces or a tab; the other
		// lines are compared trimmed or exactly.
		assertTrue(formatted, lines[2].startsWith(" ") || lines[2].startsWith("\t"));
		assertEquals("<line qty=\"2\">pen</line>", lines[2].trim());
		assertEquals("<line qty=\"1\"/>", lines[3].trim());
		assertEquals("</order>", lines[4]);
	}
}
