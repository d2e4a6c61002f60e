package com.valmeren.util.logger.config;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;

/**
 * This class is used together with <code>org.apache.log4j.helpers.FileWatchdog</code> to detect when the configuration
 * XML file has changed. If it has changed, this watchdog will re-configure the Logger.
 */
class XMLWatchdog extends FileWatchdog
{
	/**
	 * Constructor of this watchdog. <em>Do not forget to call <code>java.lang.Thread.start()</code> on this object</em>
	 */
	XMLWatchdog(String filename)
	{
		super(filename);
	}

	/**
	 * This function will reconfigure the Logger when it noticed the configuration XML file changed.
	 */
	public void doOnChange()
	{
		// Runs on the watchdog thread each time the file changes and rereads the whole file into
		// the global repository through NOMConfigurator.
		new NOMConfigurator().doConfigure(filename, LogManager.getLoggerRepository());
	}
}
