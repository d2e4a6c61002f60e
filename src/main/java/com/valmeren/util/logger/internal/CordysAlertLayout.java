package com.valmeren.util.logger.internal;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Defines the format of Log4j alert messages in Cordys
 */
public class CordysAlertLayout extends Layout
{
	/**
	 * @see org.apache.log4j.Layout#activateOptions()
	 */
	public void activateOptions()
	{
		// Nothing to do
	}

	/**
	 * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
	 */
	public String format(LoggingEvent event)
	{
		// Only the rendered message is written, without category, level or date.
		return event.getRenderedMessage();
	}

	/**
	 * @see org.apache.log4j.Layout#ignoresThrowable()
	 */
	public boolean ignoresThrowable()
	{
		return false;
	}
}
