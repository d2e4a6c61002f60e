package com.valmeren.util.spy;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Spy provides centralized logging functionality for an application. Messages are routed through a SpyStrategy and
 * filtered by category. Every category belongs to a trace level from 0 to 6, and each level can be switched on or off.
 * Startup errors can be written to a daily log file with logToLogFile(); its location is taken from the
 * spy.StartupErrorsLogFile property.
 */
public final class Spy
{
	private static boolean spyBusy = false;

	private static Hashtable traceLevelInfo = new Hashtable();
	private static Integer[] traceLevels = { new Integer(0), new Integer(1), new Integer(2), new Integer(3),
			new Integer(4), new Integer(5), new Integer(6) };
	private static final int DEFAULT_TRACE_LEVEL = 1;
	private static final char SEPARATOR = ',';

	public static final String DEFAULT = "DEFAULT";
	public static final String EXCEPTION = "EXCEPTION";

	public static final boolean createNonExisting = true;
	public static final boolean enableCreated = true; // Enables categories

	private static class CatInfo
	{
		private boolean enabled = true;
		private String symbol;
		private int traceLevel;

		CatInfo(String symbol)
		{
			if (symbol != null)
			{
				int sep = symbol.indexOf(SEPARATOR);
				if (sep != -1)
				{
					// Anything after the separator other than exactly "on" (after trimming)
					// disables the category, so "ON" or "yes" also disable it.
					enabled = symbol.substring(sep + 1).trim().equals("on");
					symbol = symbol.substring(0, sep);
				}
				this.symbol = symbol.trim();
				// The level is looked up with the first and last characters removed, so a symbol
				// like "[ldap]" looks up "LDAP"; a symbol shorter than two characters throws
				// StringIndexOutOfBoundsException.
				this.traceLevel = getTraceLevelInfo(symbol.substring(1, symbol.length() - 1));
				// A blank symbol is stored as null, so getCategorySymbol falls back to "[CATEGORY]
				// ".
				if (this.symbol.equals(""))
					this.symbol = null;
			}
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		public String getSymbol()
		{
			return symbol;
		}

		public int getTraceLevel()
		{
			return traceLevel;
		}

		public void setTraceLevel(int level)
		{
			this.traceLevel = level;
		}
	}

	/**
	 * Indexed by trace level 0 to 6. A level whose entry is false makes categories created later
	 * stay at their constructed setting instead of being switched on.
	 */
	private static boolean[] traceLevelStatus = { true, true, true, true, true, true, true };
	public static final boolean alwaysEnableExceptions = true;
	public static final Vector categoryListeners = new Vector();
	private static Hashtable categories = new Hashtable();
	private static SpyStrategy strategy = NullSpy.instance();
	public static boolean active = false;

	private static final String ERROR_LOG_DIR_PATH;
	private static final File errorLogDir;
	private static final String ERROR_LOG_FILE_PATH;

	/**
	 * Order matters: initialize() reads the trace level table, so initializeTraceLevelInfo must
	 * run first.
	 */
	static
	{
		initializeTraceLevelInfo();
		initialize();
		ERROR_LOG_DIR_PATH = new StringBuffer().append(EIBProperties.getInstallDir()).append(File.separatorChar).append("Logs").toString();
		errorLogDir = new File(ERROR_LOG_DIR_PATH);
		ERROR_LOG_FILE_PATH = EIBProperties.getProperty("spy.StartupErrorsLogFile", 
				new StringBuffer().append(ERROR_LOG_DIR_PATH).append(File.separatorChar).append("StartupErrors.log").toString());
	}
	
	// Make sure default categories have default setting here first
	private static void initializeTraceLevelInfo()
	{
		traceLevelInfo.put("DEBUG", traceLevels[1]);
		traceLevelInfo.put("DEFAULT", traceLevels[1]);
		traceLevelInfo.put("TRANSPORT", traceLevels[2]);
		traceLevelInfo.put("MIDDLEWARE", traceLevels[2]);
		traceLevelInfo.put("ACL", traceLevels[2]);
		traceLevelInfo.put("RECEIVE", traceLevels[2]);
		traceLevelInfo.put("SEND", traceLevels[2]);
		traceLevelInfo.put("REQUEST", traceLevels[2]);
		traceLevelInfo.put("[RESPONSE]", traceLevels[2]);
		traceLevelInfo.put("EIBISAPI", traceLevels[2]);
		traceLevelInfo.put("GATEWAY", traceLevels[2]);
		traceLevelInfo.put("LDAP", traceLevels[2]);
		traceLevelInfo.put("AUDIT", traceLevels[2]);
		traceLevelInfo.put("EVENT_APPLICATION", traceLevels[2]);
		traceLevelInfo.put("LICENSE", traceLevels[3]);
		traceLevelInfo.put("PROCESSOR", traceLevels[3]);
		traceLevelInfo.put("INFORMATION", traceLevels[3]);
		traceLevelInfo.put("EXCEPTION", traceLevels[4]);
		traceLevelInfo.put("WARNING", traceLevels[4]);
		traceLevelInfo.put("LDAPEXCEPTION", traceLevels[4]);
		traceLevelInfo.put("ERROR", traceLevels[5]);
		traceLevelInfo.put("CRITICAL", traceLevels[6]);
	}

	public static void initialize(boolean spyPublish, String spyFile, String organization)
	{
		SpyProperties spyProperties = new SpyProperties();
		spyProperties.setSpyPublish(spyPublish);
		spyProperties.setSpyFile(spyFile);
		initialize(spyProperties, organization);
	}

	public static void initialize(SpyProperties spyProperties, String organization)
	{

		boolean spyPublish = spyProperties.getSpyPublish();
		String spyFile = spyProperties.getSpyFile();

		// If nothing is specified, we don't need to do anything
		if (spyPublish || spyFile != null || !(spyProperties.getSpyLogger() instanceof NullSpy))
		{

			int[] tLevels = spyProperties.getSpyLevels();
			// Levels left at -1 were not mentioned in the properties and keep their current
			// setting.
			for (int i = 0; i < 7; i++)
			{
				if (tLevels[i] != -1)
				{
					traceLevelStatus[i] = (tLevels[i] == 1);
				}
			}

			Vector v = spyProperties.getSpyCategories();
			Enumeration e = v.elements();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				// Entries without a separator are ignored. The key is the bracketed name with its
				// brackets removed and upper-cased, so "[ldap],on" is stored under "LDAP".
				if (key.indexOf(SEPARATOR) != -1)
				{
					String categoryName = key.substring(0, key.indexOf(SEPARATOR)).trim().toUpperCase();
					categoryName = categoryName.substring(1, categoryName.length() - 1);
					CatInfo cat = new CatInfo(key);
					if (Spy.categories.get(categoryName) != null)
						Spy.categories.remove(categoryName);
					Spy.categories.put(categoryName, cat);
				}
			}

			SpyStrategy ps = null;
			SpyStrategy fs = null;
			SpyStrategy cs = spyProperties.getSpyLogger();
			SpyStrategy ts = null;

			if (spyPublish)
			{
				ps = PublishingSpy.create(organization);
			}

			if (spyFile != null)
			{
				// Need to trim here since stored
				// property may have beginning
				// and ending spaces
				if (spyFile.trim().length() == 0)
				{
					// If spyFile is empty string, use System.out
					fs = new PrintStreamSpy(System.out);
				}
				else
				{
					// Use filename
					fs = new PrintWriterSpy(spyFile.trim());
				}
			}

			// A missing sink is null, and TeeSpy.create drops nulls, so with only a file
			// configured the strategy is the file spy itself, not a TeeSpy.
			ts = TeeSpy.create(fs, cs);
			setSpy(TeeSpy.create(ps, ts));
		}
		else
		{
			// Keep NullSpy
			setSpy(NullSpy.instance());
		}
	}

	/**
	 * Initializes the Spy from the bus.spy.* properties.
	 */
	public static void initialize()
	{
		SpyProperties spyProperties = new SpyProperties();
		spyProperties.setSpyPublish(EIBProperties.getBoolean("bus.spy.publish"));
		spyProperties.setSpyFile(EIBProperties.getProperty("bus.spy.file"));
		spyProperties.setSpyCategories(EIBProperties.getProperty("bus.spy.categories"));
		spyProperties.setSpyLevels(EIBProperties.getProperty("bus.spy.levels"));
		spyProperties.setSpyLogger(EIBProperties.getProperty("bus.spy.logger"));
		initialize(spyProperties, "");
	}

	/**
	 * Sends a debug message through the Spy strategy to the default category.
	 * @param message Message to be sent
	 */

	public static final void send(String message)
	{
		strategy.send(message);
	}

	/**
	 * Non-blocking try-lock: returns false when already busy. Callers that get true must call
	 * unsetBusy afterwards.
	 */
	public static synchronized boolean setBusy()
	{
		if (spyBusy)
		{
			return false;
		}
		else
		{
			spyBusy = true;
			return true;
		}
	}

	public static synchronized void unsetBusy()
	{
		spyBusy = false;
	}

	/**
	 * Sends a debug message through the Spy strategy, with indication of category.
	 * @param message Message to be sent
	 * @param category Category of the message to be sent
	 */

	public static final void send(String category, String message)
	{
		strategy.send(category, message);
	}

	/**
	 * Sends an exception through the Spy strategy to the given category.
	 * @param category Category of the exception to be sent
	 * @param t Exception to be sent
	 */

	public static final void send(String category, Throwable t)
	{
		strategy.send(category, t);
	}

	/**
	 * Sends an exception through the Spy strategy to the exception category.
	 *
	 * @param t Exception to be sent
	 */

	public static final void send(Throwable t)
	{
		strategy.send(EXCEPTION, t);
	}

	/**
	 * Spy that accepts a native Node so we don't have to deal with types
	 *
	 * @param category String that represents category
	 * @param xmlNode Integer of the native node
	 */

	public static final void sendNativeXml(String category, int xmlNode)
	{
		// Writes the node's subtree to bytes; nothing is sent when the result is null.
		byte[] bytes = Node.write(xmlNode, xmlNode, 0);
		if (bytes != null)
			send(category, new String(bytes));
	}

	/**
	 * Spy that accepts a native Node so we don't have to deal with types
	 *
	 * @param xmlNode Integer of the native node
	 */

	public static final void sendNativeXml(int xmlNode)
	{
		byte[] bytes = Node.write(xmlNode, xmlNode, 0);
		if (bytes != null)
			send(new String(bytes));
	}

	/**
	 * Sends a debug message through the Spy strategy to the default category.
	 * @param message Message to be sent
	 */

	public static final void dump(String message)
	{
		strategy.send(message);
	}

	/**
	 * Sends a debug message through the Spy strategy with a category.
	 * @param message Message to be sent
	 * @param category Category of the message to be sent
	 */

	public static final void dump(String category, String message)
	{
		strategy.send(category, message);
	}

	/**
	 * Sends an exception through the Spy strategy.
	 * @param t Exception to be sent
	 */

	public static final void dump(Throwable t)
	{
		strategy.send(t);
	}

	/**
	 * Returns the symbol used by the Spy when writing out a message to the given category. It is
	 * the responsibility of the Spy strategy to actually use this symbol.
	 */

	public static String getCategorySymbol(String category)
	{

		category = category.toUpperCase();
		CatInfo cat = (CatInfo) Spy.categories.get(category);

		String symbol = null;
		if (cat != null)
		{
			symbol = ((CatInfo) Spy.categories.get(category)).getSymbol();
		}
		// The custom symbol gets one trailing space, so a message follows it directly, for example
		// "[LDAP] text".
		return symbol == null ? new StringBuffer().append("[").append(category).append("] ").toString() : new StringBuffer().append(
				symbol).append(" ").toString();
	}

	/**
	 * Sets the Spy strategy that will be used by the Spy
	 */

	public static void setSpy(SpyStrategy strategy)
	{
		if (strategy == null)
		{
			Spy.strategy = NullSpy.instance();
		}
		else
		{
			Spy.strategy = strategy;
		}
		Spy.active = isActive();
	}

	/**
	 * Turn on or off whether the Spy strategy will be used or not
	 */

	public static void setActive(boolean on)
	{
		// Switching on only replaces a NullSpy. A configured strategy is kept, and turning on
		// always falls back to System.out.
		if (on && strategy instanceof NullSpy)
		{
			setSpy(new PrintStreamSpy(System.out));
		}
		else if (!on && !(strategy instanceof NullSpy))
		{
			setSpy(NullSpy.instance());
		}
	}

	/**
	 * Turns on or off all categories for the Spy strategy
	 */

	public static void setEnabled(boolean on)
	{
		Enumeration e = categories.elements();
		while (e.hasMoreElements())
		{
			((CatInfo) e.nextElement()).setEnabled(on);
		}
	}

	/**
	 * Turns on or off the Spy strategy for the given category
	 */

	public static void setEnabled(String category, boolean on)
	{
		category = category.toUpperCase();
		CatInfo cat = (CatInfo) categories.get(category);
		if (cat != null)
		{
			cat.setEnabled(on);
		}
		else
		{
			// Unknown categories are created with the default symbol and the requested state.
			cat = createCategory(category, new StringBuffer().append("[").append(category).append("]").append(SEPARATOR).append(
					on ? "on" : "off").toString());
			cat.setEnabled(on);
		}
	}

	/**
	 * Return whether the Spy strategy will be used or not
	 */

	public static boolean isActive()
	{
		return !(strategy instanceof NullSpy);
	}

	/**
	 * Return whether the category is enabled for the Spy strategy
	 */

	public static boolean isEnabled(String category)
	{
		category = category.toUpperCase();
		CatInfo cat = (CatInfo) categories.get(category);
		if (cat == null)
		{
			// Asking about an unknown category registers it, which notifies listeners. It starts
			// off unless its trace level is enabled.
			cat = createCategory(category, new StringBuffer().append("[").append(category).append("]").append(SEPARATOR).append(
					"off").toString());
		}
		return cat == null ? false : cat.isEnabled();
	}

	static CatInfo createCategory(String category, String symbol)
	{
		category = category.toUpperCase();
		CatInfo cat = new CatInfo(symbol);
		categories.put(category, cat);
		notifyCategoryListeners(category);

		// Enabling happens after the listeners are notified, so a listener that reads isEnabled
		// during categoryAdded sees the state before this step.
		if (traceLevelStatus[getTraceLevelInfo(category)])
		{
			setEnabled(category, enableCreated);
		}

		return cat;
	}

	static void notifyCategoryListeners(String category)
	{
		Vector l = (Vector) categoryListeners.clone();
		for (int i = 0; i < l.size(); i++)
		{
			CategoryListener listener = (CategoryListener) l.elementAt(i);
			listener.categoryAdded(category);
		}
	}

	static void addCategoryListener(CategoryListener listener)
	{
		categoryListeners.addElement(listener);
	}

	static SpyStrategy getStrategy()
	{
		return strategy;
	}

	static Enumeration getCategories()
	{
		return categories.keys();
	}

	public static void setTraceLevelInfo(String category, int level)
	{
		// Out-of-range levels fall back to DEFAULT_TRACE_LEVEL (1) instead of failing.
		if (level < 0 || level > 6)
			level = DEFAULT_TRACE_LEVEL;
		if (category != null)
		{
			category = category.toUpperCase();

			if (traceLevelInfo.get(category) != null)
				traceLevelInfo.remove(category);
			traceLevelInfo.put(category, traceLevels[level]);
			CatInfo catInfo = (CatInfo) categories.get(category);
			if (catInfo != null)
				catInfo.setTraceLevel(level);

		}
	}

	public static int getTraceLevelInfo(String category)
	{
		int level = DEFAULT_TRACE_LEVEL;
		// An existing category's own level wins over the trace level table.
		category = category.toUpperCase();
		CatInfo cat = (CatInfo) categories.get(category);

		if (cat != null)
		{
			level = cat.getTraceLevel();
		}
		else
		{
			Integer lvl = (Integer) traceLevelInfo.get(category.toUpperCase());
			if (lvl != null)
			{
				level = lvl.intValue();
			}
		}
		return level;
	}

	public static boolean isLevelEnabled(int level)
	{
		if (level >= 0 && level <= 6)
		{
			return traceLevelStatus[level];
		}
		else
		{
			return false;
		}
	}

	public static void setLevelEnabled(int level, boolean on)
	{
		// Only categories that already exist at that level are switched. Ones created later
		// consult traceLevelStatus instead.
		if (level >= 0 && level <= 6)
		{
			Enumeration elements = categories.elements();
			while (elements.hasMoreElements())
			{
				CatInfo cat = (CatInfo) elements.nextElement();
				if (cat.getTraceLevel() == level)
				{
					cat.setEnabled(on);
				}
			}
		}
		else
			return;
		
		traceLevelStatus[level] = on;
	}
	
	/**
	 * Creates the log directory if it does not exist and returns the path of the log file for the current day.
	 */
	public static String changeLogFile()
	{
		if (!errorLogDir.exists())
			errorLogDir.mkdir();
		// Appends the current day, for example StartupErrors.log.2024-01-31, so each day gets its
		// own file.
		return new StringBuffer().append(ERROR_LOG_FILE_PATH).append(new SimpleDateFormat(".yyyy-MM-dd").format(new Date())).toString();
	}
	
	/**
	 * Logs messages in the log file
	 * @param text Message to be logged
	 */
	public static void logToLogFile(String text)
	{
		String DailylogFile = changeLogFile();
		try
		{
			FileWriter fw = new FileWriter(DailylogFile, true);
			fw.write(new StringBuffer().append(new Date().toGMTString()).append(", ").append(text).append("\n").toString());
			fw.flush();
			fw.close();
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Logs exception messages in the log file.
	 * @param t Exception to be logged
	 */
	public static void logToLogFile(Throwable t)
	{
		String DailylogFile = changeLogFile();
		try
		{
			FileOutputStream fw = new FileOutputStream(DailylogFile, true);
			fw.write(new Date().toGMTString().getBytes());
			t.printStackTrace(new PrintStream(fw));
			fw.flush();
			fw.close();
		}
		catch (IOException e)
		{
		}
	}
}
