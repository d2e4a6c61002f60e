package com.valmeren.util.spy;

import java.util.StringTokenizer;
import java.util.Vector;

public final class SpyProperties
{

	private boolean spyPublish = false;
	private String spyFile;
	private Vector spyCategories = new Vector();
	private SpyStrategy spyLogger = NullSpy.instance();
	/**
	 * -1 means the level was not given, 1 means on and 0 means off. Spy.initialize applies only
	 * the entries that are not -1.
	 */
	private int[] spyLevels =
	{ -1,-1,-1,-1,-1,-1,-1 };
	private final String DELIMETER = "|";
	private final char separator = ',';
	
	public void setSpyPublish(boolean publish)
	{
		this.spyPublish = publish;
	}

	/**
	 * Return true if messages are to be published; false if NOT to be published
	 */
	public boolean getSpyPublish()
	{
		return spyPublish;
	}

	/**
	 * Set the spy file.<br>
	 * There are two ways to specify a file to write to. One is to specify a file name with the common notation,
	 * including path, directory and extension. The other is to specify empty quotes or " " (no quotes). The System.out
	 * stream is then used.
	 */
	public void setSpyFile(String file)
	{
		// A null value keeps the current file, so it cannot be used to clear a previously set
		// file.
		if (file != null)
		{
			spyFile = file;
		}
	}

	/**
	 * Returns the spy file if set or NULL if none is specified.
	 */
	public String getSpyFile()
	{
		return spyFile;
	}

	/**
	 * Set the spy category filter. Example: [eibisapi],on|[exception],on
	 * 
	 * @param categories Categories to trace/spy
	 */
	// Expects DELIMETER seperated list of categories
	// Example: [eibisapi], on|[exception], on
	public void setSpyCategories(String categories)
	{
		// Each call appends to the existing list and never clears it.
		if (categories == null || categories.trim().length() == 0)
		{	
			return;
		}
		StringTokenizer stringTokenizer = new StringTokenizer(categories, DELIMETER);
		while (stringTokenizer.hasMoreElements())
		{
			String token = stringTokenizer.nextToken();
			spyCategories.add(token);
		}

	}

	/**
	 * Returns a Vector of categories which states weather to capture or not for trace/spying
	 */
	public Vector getSpyCategories()
	{
		return spyCategories;
	}

	/**
	 * Specify the trace level spy categories<br>
	 */
	// Expects DELIMETER seperated list of levels
	// Example: 1,off|2,on
	public void setSpyLevels(String levels)
	{
		if (levels == null || levels.trim().length() == 0)
		{	
			return;
		}
			
		StringTokenizer stringTokenizer = new StringTokenizer(levels, DELIMETER);
		while (stringTokenizer.hasMoreElements())
		{
			String token = stringTokenizer.nextToken();
			if (token.indexOf(separator) != -1)
			{
				try
				{
					// The index is not trimmed, so " 1,on" fails to parse and is silently skipped.
					// Any value other than "on" (case-insensitive) means off.
					int index = Integer.parseInt(token.substring(0, token.indexOf(separator)));
					if (index >= 0 && index <= 6)
					{
						spyLevels[index] = (token.substring(token.indexOf(separator) + 1).equalsIgnoreCase("on") ? 1 : 0);
					}
				}
				catch (NumberFormatException nfe)
				{

				}
			}

		}
	}

	/**
	 * Returns an <code>int</code> array which states weather to capture or not for trace/spying
	 */
	public int[] getSpyLevels()
	{
		return spyLevels;
	}

	/**
	 * Sets the strategy of the logger, this string is used to instantiate the logger class; it is the fully qualified
	 * class name.
	 * @param logger
	 */
	public void setSpyLogger(String logger)
	{
		if (logger != null)
		{
			try
			{
				// Any loading or instantiation failure, or a class that is not a SpyStrategy,
				// falls back to NullSpy, which Spy.initialize treats as no logger.
				spyLogger = (SpyStrategy) Class.forName(logger).newInstance();
			}
			catch (Exception e)
			{
				spyLogger = NullSpy.instance();
			}
		}
	}

	/**
	 * Returns the SpyStrategy that contains the trace/spying information
	 */
	public SpyStrategy getSpyLogger()
	{
		return spyLogger;
	}
}
