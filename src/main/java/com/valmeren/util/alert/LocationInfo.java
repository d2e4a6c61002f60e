package com.valmeren.util.alert;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Capture the location at which the alerts are generated
 */
public class LocationInfo
{
	/**
	 * Chars that separate the lines
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Constant to define the unknown value
	 */
	private static final String NA = "--unknown--";

	/**
	 * String writer used to get the location information
	 */
	private static StringWriter sw = new StringWriter();

	/**
	 * Print writer used to get information on the exception
	 */
	private static PrintWriter pw = new PrintWriter(sw);

	/**
	 * Extract the location information from a throwable
	 *
	 * @param t The throwable to be analysed
	 * @param fqnOfCallingClass the classname that we're looking for
	 *
	 * @return The location information of the throwable
	 */
	public static String getLocationInfo(Throwable t, String fqnOfCallingClass)
	{
		String locationInfo = NA;
		String stackTrace;

		// Guarantees this section remains single threaded
		synchronized (sw)
		{
			// The shared writer is cleared after each use, so the text read here holds only this
			// throwable's trace.
			t.printStackTrace(pw);

			stackTrace = sw.toString();
			sw.getBuffer().setLength(0);
		}

		// The location is the stack trace line that follows the last frame of the calling class

		int begin = stackTrace.lastIndexOf(fqnOfCallingClass);
		begin = stackTrace.indexOf(LINE_SEPARATOR, begin);
		// Moves past the separator to the first character of the caller's frame line.
		begin += (LINE_SEPARATOR.length());

		int end = stackTrace.indexOf(LINE_SEPARATOR, begin);
		// If no separator follows the caller's frame, end is -1 and substring throws
		// StringIndexOutOfBoundsException.
		locationInfo = stackTrace.substring(begin, end);
		return locationInfo;
	}
}
