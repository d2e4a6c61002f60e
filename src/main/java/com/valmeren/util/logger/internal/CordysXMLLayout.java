package com.valmeren.util.logger.internal;

import com.valmeren.util.Util;

import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.Transform;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

/**
 * CordysXMLLayout creates the Cordys XML Log Format. The rendered message is written as is and the stack trace of a
 * throwable is written in a CDATA section. Optionally the class, method, file and line of the caller are added.
 */
public class CordysXMLLayout extends Layout
{
	/**
	 * Initializes the minimum size of the string that is maintained in the java buffer.
	 */
	private final static int DEFAULT_SIZE = 256;
	/**
	 * The flag to identify if the location info is to be written to the log or not.
	 */
	private boolean m_locationInfo = true;
	/**
	 * The external line separator.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * The <b>LocationInfo</b> option takes a boolean value. By default, it is set to true.
	 * <P>
	 * This option controls the printing of line number, method and class name of the caller. If this option is set to
	 * <code>true</code>, then the log message will have the caller location information appended to the output.
	 * This option can be set through <code>log4j.xml</code>.
	 * 
	 * @param flag The flag that determines the location info.
	 */
	public void setLocationInfo(boolean flag)
	{
		m_locationInfo = flag;
	}

	/**
	 * Returns the value of the <b>LocationInfo</b> option.
	 * 
	 * @return The location information required flag.
	 */
	public boolean getLocationInfo()
	{
		return m_locationInfo;
	}

	/**
	 * @see org.apache.log4j.Layout#activateOptions()
	 */
	public void activateOptions()
	{
		// No options to activate
	}

	/**
	 * <p>
	 * This layout outputs events are Cordys Log XML format.
	 * </p>
	 * 
	 * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
	 */
	public String format(LoggingEvent event)
	{
		// This is only an initial capacity; the buffer grows as needed.
		StringBuffer buf = new StringBuffer(DEFAULT_SIZE);
		buf.append("<LogMessage>");
		buf.append("<category>");
		buf.append(event.getLoggerName()).append("</category>");
		buf.append("<severity>");
		buf.append(event.getLevel()).append("</severity>");
		buf.append("<date>");
		// timeStamp is the time the event was created, in milliseconds.
		String dateStr = Util.getStandardDateFormat().format(new Date(event.timeStamp));
		buf.append(dateStr).append("</date>");
		buf.append("<thread>");
		buf.append(event.getThreadName()).append("</thread>");
		String ndc = event.getNDC();
		// The ndc element is left out when the NDC is null or empty.
		if ((ndc != null) && (ndc.length() > 0))
		{
			buf.append("<ndc>").append(ndc).append("</ndc>");
		}
		// The rendered message is inserted without escaping, so the renderer has to produce valid
		// XML fragments.
		buf.append(event.getRenderedMessage());
		if (m_locationInfo)
		{
			LocationInfo locationInfo = event.getLocationInformation();
			buf.append("<class>");
			buf.append(locationInfo.getClassName()).append("</class>");
			buf.append("<method>");
			// Only the method name is escaped, because it can contain angle brackets, e.g.
			// "<init>".
			buf.append(Transform.escapeTags(locationInfo.getMethodName())).append(
					"</method>");
			buf.append("<file>");
			buf.append(locationInfo.getFileName()).append("</file>");
			buf.append("<line>");
			buf.append(locationInfo.getLineNumber()).append("</line>");
		}
		// This is null when the event has no throwable. Each stack line ends with a line separator
		// inside the CDATA.
		String[] throwable = event.getThrowableStrRep();
		if (throwable != null)
		{
			buf.append("<Throwable><![CDATA[");
			for (int i = 0; i < throwable.length; i++)
			{
				buf.append(throwable[i]).append(LINE_SEPARATOR);
			}
			buf.append("]]></Throwable>");
		}
		// Two separators leave a blank line between entries.
		buf.append("</LogMessage>").append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		return buf.toString();
	}

	/**
	 * @see org.apache.log4j.Layout#ignoresThrowable()
	 */
	public boolean ignoresThrowable()
	{
		return false;
	}
}
