/*
 * A single AWT window that is both a SpyStrategy and a CategoryListener: instance() or create()
 * builds it lazily, and it registers itself with Spy. The left list shows every known category,
 * with selection mirroring whether the category is enabled, and the centre list collects formatted
 * messages. Toggling a category's selection calls back into Spy.setEnabled. Categories that Spy
 * creates later arrive through categoryAdded and are appended to the list.
 */
package com.valmeren.util.spy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

/**
 * SpyBox is a window that shows the spy messages and lets the categories be switched on and off.
 */
public class SpyBox extends Frame implements CategoryListener, SpyStrategy
{
	/** Instance of the SpyBox */
	private static SpyBox instance;

	List categories;
	private List messages;

	public static SpyBox instance()
	{
		if (instance == null)
			create("");
		return instance;
	}

	public static SpyBox create(String title)
	{
		if (instance == null)
		{
			instance = new SpyBox(title);
		}
		return instance;
	}

	protected SpyBox(String title)
	{
		super(new StringBuffer().append("Spy-Box ").append(title).toString());
		// Registration is what lets categories created after this window opens appear in its list
		// through categoryAdded.
		Spy.addCategoryListener(this);

		setLayout(new BorderLayout());
		// Multiple selection lets each category be toggled on its own; a selected entry means the
		// category is enabled.
		categories = new List(10, true);
		categories.addItemListener(new CategoryEnableListener());
		messages = new List(500, false);

		categories.setBackground(Color.lightGray);
		messages.setBackground(Color.white);
		messages.setForeground(Color.darkGray);
		messages.setFont(new Font("SansSerif", Font.PLAIN, 11));

		add("West", categories);
		add("Center", messages);
		enterCategories();
		setBounds(10, 10, 500, 200);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing the window ends the whole JVM with exit status 1, not just this window.
				System.exit(1);
			}
		});

		setVisible(true);
	}

	public void send(String message)
	{
		send(Spy.DEFAULT, message);
	}

	public void send(String category, String message)
	{
		// An unknown category is created by Spy.isEnabled, which notifies listeners and so also
		// adds it to this window's category list.
		if (Spy.isEnabled(category))
			addMessage(category, message);
	}

	public void send(Throwable t)
	{
		StringWriter stringWriter = new StringWriter();
		t.printStackTrace(new PrintWriter(stringWriter));
		addMessage(Spy.EXCEPTION, stringWriter.getBuffer().toString());
	}

	public void send(String category, Throwable t)
	{
		StringWriter stringWriter = new StringWriter();
		t.printStackTrace(new PrintWriter(stringWriter));
		addMessage(category, stringWriter.getBuffer().toString());
	}

	public void categoryAdded(String category)
	{
		addCategory(category);
	}

	public static boolean isPresent()
	{
		return instance != null;
	}

	private void addMessage(String category, String message)
	{
		messages.add(new StringBuffer().append(Spy.getCategorySymbol(category)).append(message).toString());
		// Scrolls so the newest message is shown.
		messages.makeVisible(messages.getItemCount() - 1);
	}

	private void addCategory(String title)
	{
		categories.add(title);
		if (Spy.isEnabled(title))
		{
			categories.select(categories.getItemCount() - 1);
		}
	}

	private void enterCategories()
	{
		Enumeration e = Spy.getCategories();
		while (e.hasMoreElements())
		{
			String title = (String) e.nextElement();
			addCategory(title);
		}
	}

	class CategoryEnableListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// For an AWT List, the ItemEvent item is the Integer index of the toggled entry, which
			// is mapped back to the category name.
			int index = ((Integer) e.getItem()).intValue();
			Spy.setEnabled(categories.getItem(index), (e.getStateChange() == ItemEvent.SELECTED ? true : false));
		}
	}
}
