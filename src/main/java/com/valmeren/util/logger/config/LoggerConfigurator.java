package com.valmeren.util.logger.config;

import com.valmeren.exception.BusRuntimeException;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The LoggerConfigurator class reads the content of the specified XML configuration file and configures Log4J.
 * <p>
 * <b>Example 1</b><br>
 * <code>com.valmeren.util.logger.config.LoggerConfigurator.initLogger();</code>
 * <p>
 * <b>Example 2</b><br>
 * If the configuration file specified does not exist, logging is switched off.
 * <code>com.valmeren.util.logger.config.LoggerConfigurator.initLogger("C:/config/LogConfiguration.xml");</code>
 * 
 * @see NOMConfigurator
 */
public class LoggerConfigurator
{
	/**
	 * The flag to realize if the initialization has done before.
	 */
	private static boolean s_initialized = false;

	/**
	 * Initializes Log4J using the configuration file specified in the Cordys system properties. Use the
	 * <code>log.config.file</code> property to indicate the configuration file.
	 */
	public static void initLogger()
	{
		// Without a log.config.file property, the path is the install dir plus
		// LogConfiguration.xml, e.g. "/opt/inst" gives "/opt/inst/LogConfiguration.xml".
		initLogger(EIBProperties.getProperty("log.config.file", new StringBuffer().append(
				EIBProperties.getInstallDir()).append(File.separator).append("LogConfiguration.xml").toString()));
	}

	/**
	 * Initializes Log4J using the specified configuration file. If the file does not exist, the level of the root
	 * logger is set to <code>OFF</code>.
	 * 
	 * @param fileName The name of the configuration file.
	 */
	public static synchronized void initLogger(String fileName)
	{
		// The flag is set before the file check, so a missing file also counts as initialized and
		// later calls with an empty NOM configuration do not retry the file.
		s_initialized = true;
		String configFileName = fileName;
		File configFile;
		configFile = new File(configFileName);
		if (configFile.exists())
		{
			// Clears appenders from any earlier setup so the file configuration does not add to
			// them; the file is then watched for changes.
			BasicConfigurator.resetConfiguration();
			NOMConfigurator.configureAndWatch(configFileName);
		}
		else
		{
			// Explicitly disable logging.
			Logger.getRootLogger().setLevel(Level.OFF);
		}
	}

	/**
	 * Initialize the Log4J with a given configuration in NOM. This will reset all initialization that has been done
	 * before. If the XML does not contain a configuration and the logger has not been initialized yet, the logger
	 * will be initialized with the standard configuration file.
	 * 
	 * @param node
	 *            The parent node of the configuration.
	 */
	public static synchronized void initLogger(int node)
	{
		try
		{
			// A result of 0 means the node holds no log4j configuration element.
			int log4jNode = Find.firstMatch(node, "?<log4j:configuration>");
			if (log4jNode == 0)
			{
				// The standard file is read only if nothing was configured before; an earlier
				// configuration is kept as it is.
				if (!isInitialized())
				{
					// Didn't find any configuration in NOM. Read standard
					// configuration.
					initLogger();
				}
				return;
			}
			// Marked initialized only once a configuration element is found.
			s_initialized = true;
			int[] paramNodes = Find.match(log4jNode, "?<appender><param>");
			for (int i = 0; i < paramNodes.length; i++)
			{
				if (Node.getAttribute(paramNodes[i], "name", "unknown").equals("File"))
				{
					String fileName = Node.getAttribute(paramNodes[i], "value", "unknown");
					// A value without a separator is taken as relative to the logger directory,
					// and the NOM node is rewritten in place before log4j reads it.
					if (fileName.indexOf(File.separator) < 0)
					{
						// No separator means relative path from logger directory
						String logFile = appendLogfileDir(fileName);
						Node.setAttribute(paramNodes[i], "value", logFile);
					}
					else
					{
						// Don't change name - just create necessary
						// directories
						File logFile = new File(fileName);
						File logFolder = logFile.getParentFile();
						// Creates the missing folders so the file appender can open its file.
						if ((logFolder != null) && (!logFolder.exists())) logFolder.mkdirs();
					}
				}
			}
			int[] appenderNodes = Find.match(log4jNode, "?<appender>");
			for (int i = 0; i < appenderNodes.length; i++)
			{
				if (Node.getAttribute(appenderNodes[i], "name", "unknown").equals("NTEventLogAppender"))
				{
					// On Linux the NT event log appender is removed, together with every root
					// reference to it.
					String osName = System.getProperty("os.name").toLowerCase();
					if (osName.indexOf("linux") >= 0)
					{
						Node.delete(appenderNodes[i]);
						int[] rootAppender = Find.match(log4jNode, "?<root><appender-ref>");
						for (int j = 0; j < rootAppender.length; j++)
						{
							if (Node.getAttribute(rootAppender[j], "ref", "unknown").equals("NTEventLogAppender"))
							{
								Node.delete(rootAppender[j]);
							}
						}
					}
				}
			}
			// Resetting first stops appenders from an earlier call from staying active next to the
			// new ones.
			BasicConfigurator.resetConfiguration();
			NOMConfigurator.configure(log4jNode);
		}
		catch (Exception ex)
		{
			// Any failure, including one from log4j configuration, is rethrown unchecked.
			throw new BusRuntimeException(ex);
		}
	}

	/**
	 * Prefixes the fileName with the logger directory of the installation and doubles every file separator.
	 * 
	 * @param fileName The name of the log file.
	 * @return the full path with doubled file separators.
	 */
	private static String appendLogfileDir(String fileName)
	{
		String logFile = new StringBuffer().append(EIBProperties.getInstallDir()).append(File.separator).append("Logs").append(File.separator).append("Logger").append(File.separator).append(fileName).toString();
		
		// Every separator is doubled, e.g. "C:\i" and "a.log" give "C:\\i\\Logs\\Logger\\a.log";
		// the +10 is only an initial capacity.
		String doubleSeperator = new StringBuffer().append(File.separator).append(File.separator).toString();
		StringBuffer newPathBuf = new StringBuffer(logFile.length() + 10);
		for (int i = 0; i < logFile.length(); i++)
		{
			if (logFile.charAt(i) == File.separatorChar)
			{
				newPathBuf.append(doubleSeperator);
			}
			else
			{
				newPathBuf.append(logFile.charAt(i));
			}
		}
		return newPathBuf.toString();
	}

	/**
	 * Returns true if Log4J initialization has been done, from a local configuration file or from NOM. This
	 * ensures that Log4J is only initialized once, regardles of the order in which static variables in other class
	 * files are loaded.
	 * 
	 * @return True if Log4J has been initialized.
	 */
	public static synchronized boolean isInitialized()
	{
		return s_initialized;
	}
}
