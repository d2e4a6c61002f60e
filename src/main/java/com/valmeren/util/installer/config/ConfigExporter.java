/*
 * Implements an installer content step that, on install, copies any existing alert and logger
 * configuration files from the install directory into a backup folder, creates the Logs,
 * Logs/Logger and Logs/Alerts folders, and writes default logger and alert configuration XML into
 * the install directory. prepare must run before install, because it sets the backup folder path
 * that the copy step builds its target paths from. install runs its four steps in a fixed order
 * and turns any exception into a false result, with the message kept for getErrorMessage. The
 * overwrite flag starts false and no method here changes it, so existing configuration files are
 * kept as they are. uninstall and rollback do nothing.
 */
package com.valmeren.util.installer.config;

import com.cordys.bcp.installer.interfaces.IContentManager;
import com.cordys.bcp.installer.interfaces.IOperationContext;
import com.valmeren.util.system.EIBProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This exporter is used to create the Alert/Logger configuration files in the
 * Cordys installation folder
 */
public class ConfigExporter
		implements IContentManager
{
	/**
	 * Set only by install when a step throws; it stays null until then and is not cleared by a
	 * later successful install, so getErrorMessage returns the most recent failure.
	 */
	private String errorMessage;
	/**
	 * Null until prepare runs; after that it holds the backup directory plus a "filesystem"
	 * subfolder, used as the parent of both backup copies.
	 */
	private String backupFolder;
	/* By default not to override. */
	private boolean overwrite = false;

	/**
	 * Computed once when the class loads and given a trailing separator so file names can be
	 * appended directly; for example an install dir of /opt/app gives /opt/app/.
	 */
	private static final String INSTALL_DIR = EIBProperties.getInstallDir().concat(
			File.separator);
	/**
	 * With the example above this is /opt/app/Logs/, again with a trailing separator so Logger and
	 * Alerts can be appended.
	 */
	private static final String LOGS_DIR = INSTALL_DIR.concat("Logs").concat(File.separator);
	/**
	 * Bare file name, combined with INSTALL_DIR for the live file and with backupFolder for its
	 * backup copy.
	 */
	private static final String LOG_CONFIG_FILE = "LogConfiguration.xml";
	/**
	 * Bare file name, combined with INSTALL_DIR for the live file and with backupFolder for its
	 * backup copy.
	 */
	private static final String ALERT_CONFIG_FILE = "AlertConfiguration.xml";

	/**
	 * @see com.cordys.bcp.installer.interfaces.IContentManager#prepare(com.cordys.bcp.installer.interfaces.IOperationContext,
	 *      int, int)
	 */
	public boolean prepare(
			IOperationContext context,
			int contentItemNode,
			int stateItemNode)
	{
		// Only builds the path string and does not create the folder; the node arguments are not
		// read. The backup writes open files inside this folder, so opening them fails with
		// FileNotFoundException if it does not exist.
		backupFolder = context.getBackupDirectory().concat(File.separator).concat("filesystem");
		return true;
	}

	/**
	 * @see com.cordys.bcp.installer.interfaces.IContentManager#install(com.cordys.bcp.installer.interfaces.IOperationContext,
	 *      int, int)
	 */
	public boolean install(
			IOperationContext context,
			int contentItemNode,
			int stateItemNode)
	{
		// Stays true unless a step throws; the value returned by createAlertConfiguration is not
		// used here.
		boolean status = true;
		try
		{
			// The backup runs before anything is written, so the copies hold the files as they
			// were before this install. An IOException from the alert copy lands in the catch
			// below and skips all later steps.
			takeConfigFilesBackup(context);
			createLogFolder();
			createLoggerConfiguration();
			createAlertConfiguration();
		}
		catch (Exception e)
		{
			// StringBuffer.append of a null message appends the text "null", so the log line is
			// still produced when the exception carries no message.
			errorMessage = new StringBuffer().append(
					"Exception while creating the Logger/Alert configFile: ").append(e.getMessage())
					.toString();
			// The failure is logged through the installer context as well as stored for
			// getErrorMessage.
			context.log(errorMessage);
			status = false;
		}
		return status;
	}

	/**
	 * Takes the backup of existing log configuration files
	 * 
	 * @param context Installation context
	 * @throws IOException If the alert configuration file cannot be copied
	 */
	private void takeConfigFilesBackup(
			IOperationContext context)
		throws IOException
	{
		// Declared outside the try blocks so the finally clauses can close them; the same two
		// variables are reused for the second copy.
		FileOutputStream fos = null;
		FileInputStream fis = null;
		byte[] content;

		try
		{
			// The live alert file sits directly in the install directory; when it is absent
			// nothing is copied and nothing is logged.
			File alertConfigurationFile = new File(INSTALL_DIR.concat(ALERT_CONFIG_FILE));
			if (alertConfigurationFile.exists())
			{
				fos = new FileOutputStream(new File(backupFolder.concat(File.separator).concat(
						ALERT_CONFIG_FILE)));
				fis = new FileInputStream(alertConfigurationFile);

				// The buffer is sized from the file length cast to int, and the copy is one read
				// into it followed by one write of it.
				content = new byte[(int) alertConfigurationFile.length()];

				// The target file in the backup folder is created or truncated when fos is opened,
				// before this read.
				fis.read(content);
				fos.write(content);
				context.log("The file " + ALERT_CONFIG_FILE
						+ " has been copied to the backup folder.");
			}
		}
		catch (IOException ioEx)
		{
			// Rethrown, so a failure copying the alert file propagates through install, which then
			// returns false and skips the logger copy and the folder and file creation.
			throw ioEx;
		}
		finally
		{
			// Both streams are closed whether or not the copy succeeded; a close failure throws
			// out of this method as an IOException.
			if (fis != null)
			{
				fis.close();
			}
			if (fos != null)
			{
				fos.close();
			}

		}

		// The logger copy mirrors the alert copy, but its IOException is only logged, so a failure
		// here does not stop install.
		try
		{
			File loggerConfigFile = new File(INSTALL_DIR.concat(LOG_CONFIG_FILE));
			if (loggerConfigFile.exists())
			{
				fos = new FileOutputStream(new File(backupFolder.concat(File.separator).concat(
						LOG_CONFIG_FILE)));
				fis = new FileInputStream(loggerConfigFile);

				content = new byte[(int) loggerConfigFile.length()];

				fis.read(content);
				fos.write(content);
				// Logged only after the write returns without an exception.
				context.log("The file " + LOG_CONFIG_FILE + "has been copied to the backup folder.");

			}
		}
		catch (IOException ioEx)
		{
			// The exception message is appended to the log text; install goes on and its result is
			// not affected.
			context.log(new StringBuffer().append(
					"Error while taking backup of  Alert/Logger ConfigFiles .")
					.append(ioEx.getMessage()).toString());
		}
		finally
		{
			// Exceptions from these close calls are not caught by the catch above and still reach
			// install.
			if (fos != null)
			{
				fos.close();
			}
			if (fis != null)
			{
				fis.close();
			}
		}
	}

	/**
	 * Creates the Logs folder with its Logger and Alerts subfolders.
	 * 
	 * @throws IOException
	 */
	private void createLogFolder()
		throws IOException
	{
		// mkdir creates a single level, so Logs has to exist before Logger and Alerts, which are
		// created inside it. The boolean results of the mkdir calls are not checked.
		File logsFolder = new File(INSTALL_DIR.concat("Logs"));
		if (!logsFolder.exists())
		{
			logsFolder.mkdir();
		}

		// Built from LOGS_DIR, for example /opt/app/Logs/Logger.
		File loggerFolder = new File(LOGS_DIR.concat("Logger"));
		if (!loggerFolder.exists())
		{
			loggerFolder.mkdir();
		}
		// Built from LOGS_DIR, for example /opt/app/Logs/Alerts.
		File alertFolder = new File(LOGS_DIR.concat("Alerts"));
		if (!alertFolder.exists())
		{
			alertFolder.mkdir();
		}

		/*
		 * On Linux, make the logs folder writable for all users.
		 */
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1)
		{
			// Passing the arguments as an array runs chmod directly, with no shell, so spaces in
			// the path are not split. The process is started but not waited for, and its exit
			// status is not checked. It runs after Logger and Alerts are created, so it covers
			// them as well.
			Runtime.getRuntime().exec(new String[] { "chmod", "777", "-R", logsFolder.getPath() });
		}
	}

	/**
	 * Creates the logger configuration file in the Cordys installation folder
	 * 
	 * @throws IOException Exception.
	 * @throws FileNotFoundException Exception
	 */

	private void createLoggerConfiguration()
		throws IOException, FileNotFoundException
	{
		// Null until the file is opened, so the finally clause closes only a stream that was
		// actually created.
		FileOutputStream fstream = null;
		// The platform separator is used between elements, so the file gets the host's line
		// endings.
		String lineSeperator = System.getProperty("line.separator");
		try
		{
			// A log4j XML configuration: a renderer mapping for the log record class, one appender
			// named "file" of the custom daily rolling appender with File set to %N.xml, a
			// DatePattern that rolls over each day, an XML layout, and a root logger at priority
			// error that sends to that appender.
			String configXml = new StringBuffer()
					.append("<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">")
					.append(lineSeperator)
					.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">")
					.append(lineSeperator)
					.append(
							"\t<renderer renderedClass=\"com.valmeren.util.logger.internal.CordysLogRecord\" ")
					.append(
							"renderingClass=\"com.valmeren.util.logger.internal.CordysRenderer\"/>")
					.append(lineSeperator)
					.append(
							"\t<appender  class=\"com.valmeren.util.logger.appender.ProcessNamedDailyRollingFileAppender\" name=\"file\">")
					.append(lineSeperator).append("\t\t<param name=\"File\" value=\"%N.xml\"/>")
					.append(lineSeperator).append(
							"\t\t<param name=\"DatePattern\" value=\"\'.\'yyyy-MM-dd\"/>").append(
							lineSeperator).append(
							"\t\t<layout class=\"com.valmeren.util.logger.internal.CordysXMLLayout\"/>")
					.append(lineSeperator).append("\t</appender>").append(lineSeperator).append(
							"\t<root>").append(lineSeperator).append(
							"\t\t<priority value=\"error\"/>").append(lineSeperator).append(
							"\t\t<appender-ref ref=\"file\"/>").append(lineSeperator).append(
							"\t</root>").append(lineSeperator).append("</log4j:configuration>")
					.toString();
			// The target is the install directory itself, not the Logs folder.
			File loggerCofigFile = new File(INSTALL_DIR.concat(LOG_CONFIG_FILE));
			// The file is written only when it does not exist yet or overwrite is true; with
			// overwrite false an existing file is left untouched, although the XML above has
			// already been built.
			if (!loggerCofigFile.exists() || overwrite)
			{
				fstream = new FileOutputStream(loggerCofigFile);
				// getBytes uses the platform default charset, so the byte encoding of the file
				// follows the host.
				fstream.write(configXml.getBytes());
			}
		}
		catch (FileNotFoundException fnEx)
		{
			// FileNotFoundException is caught before IOException because it is a subclass; both
			// are rethrown unchanged, so install receives the original exception.
			throw fnEx;
		}
		catch (IOException ioEx)
		{
			throw ioEx;
		}
		finally
		{
			// Closes the stream only when it was opened, including when the write throws.
			if (fstream != null)
			{
				fstream.close();
			}
		}

	}

	/**
	 * Creates the alert configuration file in the installation folder unless it already exists
	 * and overwriting is off.
	 * 
	 * @return boolean Always true.
	 * @throws IOException Io Exception.
	 * @throws FileNotFoundException Exception.
	 */
	private boolean createAlertConfiguration()
		throws IOException, FileNotFoundException
	{
		// Null until the file is opened, so the finally clause closes only a stream that was
		// created.
		FileOutputStream fstream = null;

		try
		{
			// Every line of the alert file ends with the platform separator, as in the logger
			// file.
			String lineSeparator = System.getProperty("line.separator");
			StringBuffer fileText = new StringBuffer();

			// The text begins with XML comments that describe the format; the root element is
			// opened only further down, and comments before it are allowed in XML.
			fileText.append(
					"<!--\t\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\tExample Configuration File\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(new StringBuffer().append(
					"<!--\t\t\t\t\t\t\t\t\t\t\t-->").append(
					lineSeparator).toString());
			// This string ends with its own \n before the separator is appended, so one extra line
			// break follows this comment line in the file.
			fileText
					.append(
							"<!--\tThe Alert System configuration file should follow the pattern shown \t\t-->\n")
					.append(lineSeparator);
			fileText.append(
					"<!--\tin this file. You can also use this file by making modifications \t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\twherever necessary. The default location of this file is the Cordys \t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tinstallation folder. If the file is else where you have to make\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tan entry in the wcp.properties file of Cordys Installation as shown below:\t-->")
					.append(lineSeparator);
			// The Java escapes here put D\:\\MyFolder\\alertconfiguration.xml into the written
			// text, written with backslash escaping as a properties entry.
			fileText
					.append(
							"<!--\tbcp.alert.config=D\\:\\\\MyFolder\\\\alertconfiguration.xml\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tNote that the elements are nested corresponding to their parent-child\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\trelationships with each other. Nevertheless, the sibling elements\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t<translation>, <consumers>, <filters> and <filtering> can appear in any\t\t-->")
					.append(lineSeparator);
			fileText.append(new StringBuffer().append(
					"<!--\torder but only once. The Alert System will take care of the parsing.\t\t-->")
					.append(lineSeparator).append(lineSeparator).toString());
			// Opens the alertsystemconfig root element, which is closed by the last append; every
			// element below sits inside it.
			fileText.append(new StringBuffer()
					.append(
							"\t<alertsystemconfig>")
					.append(lineSeparator).append(lineSeparator).toString());
			fileText
					.append(
							"<!--\tThe <translation> element is used to specify the language and country\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tcodes for message translation.These parameters will be used for the default\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\ttranslation that the Alert System performs for every published alert.\t\t-->")
					.append(lineSeparator);
			// The translation block is active text, not commented out, so the file sets country US
			// and language en.
			fileText.append(new StringBuffer().append("\t\t\t<translation>").append(
					lineSeparator).toString());
			fileText.append(new StringBuffer().append("\t\t\t\t<countrycode>US</countrycode>")
					.append(lineSeparator).toString());
			fileText.append(new StringBuffer().append(
					"\t\t\t\t<languagecode>en</languagecode>").append(lineSeparator)
					.toString());
			fileText.append(new StringBuffer().append("\t\t\t</translation>").append(
					lineSeparator).append(lineSeparator).toString());
			fileText.append(new StringBuffer().append(
					"<!--\t\t\t\t\t\t\t\t\t\t\t-->").append(
					lineSeparator).toString());
			fileText
					.append(
							"<!--\tThe <consumers> element is used to specify consumers of the Alert Messages.\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tEach consumer is specified by using the <consumer> element.\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tThe following attributes are mandatory for the <consumer> element:\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t name : A String name for the consumer.\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t type : The fully qualified class name of the consumer.\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tThe <consumer> element can have child elements depending on its type.\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tThe <severity> element if specified is used by the consumer to filter\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tthe alerts based on the severity. This element is not mandatory. However\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tother child elements will be inputs required by the consumer.\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tRead the example below.\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t\t\t\t\t\t\t\t-->").append(
					lineSeparator);
			fileText
					.append(
							"<!--\tEg: An EmailConsumer may have <smtphost> and <to> child elements whereas\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t    a FileConsumer may have <filename> as child element.\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t    The Consumer must work with default values if these values are not\t\t-->")
					.append(lineSeparator);
			fileText.append(new StringBuffer().append(
					"<!--\t    specified.Uncomment below to activate the consumers.\t\t\t-->")
					.append(lineSeparator).toString()).append(lineSeparator);
			// Opens the consumers element, which holds both commented examples and the active
			// consumers.
			fileText.append("\t\t<consumers>").append(lineSeparator);
			// The OS name is lower-cased so the "win" check below ignores case.
			String os = System.getProperty("os.name");
			os = os.toLowerCase();
			// On an OS name containing "win" one more commented-out consumer line is added; since
			// it sits inside an XML comment, it changes only the example text and not the active
			// configuration.
			if (os.indexOf("win") > -1)
			{
				fileText
						.append(
								"<!--\t\t\t<consumer name=\"NTLogConsumer\" type=\"com.valmeren.util.alert.consumers.WinLogConsumer\"/>\t-->")
						.append(lineSeparator);
			}
			// The syslog and email consumers are written only as XML comments, as examples.
			fileText
					.append(
							"<!--\t\t\t<consumer name=\"SysLogConsumer\" type=\"com.valmeren.util.alert.consumers.SysLogConsumer\">\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t<syslogserver>localhost</syslogserver>\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t<facility>LOCAL7</facility>\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t</consumer>\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t<consumer name=\"EmailConsumer\" type=\"com.valmeren.util.alert.consumers.EmailConsumer\">\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t<smtphost></smtphost>\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t<smtpport></smtpport>\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tNote:  Separate mutilple Email IDs with a semicolon(;) in the \"to\" \"cc\" and \"bcc\" fields. \t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t<to>abc@mail.example;xyz@mail.example;user@mail.example</to>\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t<cc></cc>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t<bcc></bcc>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t\t<from></from>\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t\t\t</consumer>\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--#######################################################################################-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--##    NOTE:  To facilitate problem analysis, it's strongly recommended       -->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--##    \t\t  NOT to remove the two standard consumers that are configured below -->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--#####################################################################################-->")
					.append(lineSeparator);
			// Outside any comment, so this consumer and the logger and file consumers below are
			// the active ones in the written file.
			fileText
					.append(
							"\t\t\t    <consumer name=\"NotificationConsumer\" type=\"com.valmeren.util.alert.consumers.NotificationConsumer\"/>")
					.append(lineSeparator);
			fileText
					.append(
							"\t\t\t    <consumer name=\"LoggerConsumer\" type=\"com.valmeren.util.alert.consumers.LoggerConsumer\"/>")
					.append(lineSeparator);
			// The file consumer gets a filename child of %N.xml, the same file value the logger
			// configuration uses.
			fileText
					.append(
							"\t            <consumer name=\"FileConsumer\" type=\"com.valmeren.util.alert.consumers.FileConsumer\">")
					.append(lineSeparator);
			fileText.append("                  <filename>%N.xml</filename> ").append(lineSeparator);
			fileText.append("                </consumer> \t\t").append(lineSeparator);
			// Closes consumers after the three active entries.
			fileText.append("\t\t</consumers>").append(lineSeparator).append(lineSeparator).append(
					lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tThe next element called <filters> is used to specify a list of filters through\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\twhich the alert message is passed. The responsibility of the filter is to\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tmodify or enrich the message. A filter is created by extending\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tcom.valmeren.util.alert.IAlertFilter. Each filter is specified by using <filter> element.\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\tThe following attributes are mandatory for the <filter> element:\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t name : A String name for the filter.\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t type : The fully qualified class name of the filter.\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tThe <filter> element can have child elements depending on its type.\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tEg: An IDFilter may have a list of <ID>s which when matched are processed\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t    by the filter. On the other hand a SeverityFilter may have <severity> as \t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t    child element. The filter must handle properly if these values are not\t\t-->")
					.append(lineSeparator);
			fileText.append(
					"<!--\t    specified. See below for further examples.\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--    Note: Even though the filters are configured with the <filter> element, they will\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\tbe used only when their names are registered in the <filtering> section below.\t \t-->")
					.append(lineSeparator).append(lineSeparator);
			// The filters element holds only commented-out filter examples, so it has no active
			// children.
			fileText
					.append(new StringBuffer().append("\t\t<filters>").append(lineSeparator)
							.toString()).append(lineSeparator);
			fileText
					.append(
							"<!--\tThe IDFilter matches the ID of the alert being filtered to the IDs specified in the \t-->")
					.append(lineSeparator);
			fileText.append(new StringBuffer().append(
					"<!--\tlist. If a match occurs, the alert being filtered will be made ignorable.\t\t-->")
					.append(lineSeparator).toString()).append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t<filter name=\"IDFilter\" type=\"com.valmeren.util.alert.filters.IDFilter\">\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t<ID>CORDYS_INT_4000</ID>\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t<ID>CORDYS_INT_4001</ID>\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append(
					new StringBuffer().append(
							"<!--\t\t\t</filter>\t\t\t\t\t\t\t\t-->")
							.append(lineSeparator).toString()).append(lineSeparator);
			fileText
					.append(
							"<!--   The SeverityFilter compares its configured severity value to that of the alert being  \t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--   filtered. If it is less than or equal to the configured severity, the alert is filtered  -->")
					.append(lineSeparator);
			fileText.append(
					new StringBuffer().append(
							"<!--   and not published.\t\t\t\t\t\t\t\t\t-->")
							.append(lineSeparator).toString()).append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t<filter name=\"SeverityFilter\" type=\"com.valmeren.util.alert.filters.SeverityFilter\">\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t\t\t<severity>Warning</severity>\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t</filter>\t\t\t\t\t\t\t\t\t\t-->")
					.append(lineSeparator);
			fileText.append("\t\t</filters>").append(lineSeparator).append(lineSeparator);
			fileText
					.append(
							"<!--\tThe filtering section is used to register the filters specified above.\t\t-->")
					.append(lineSeparator);
			fileText.append(new StringBuffer().append(
					"<!--\tEach registration is done by using the <filter> element.\t\t\t-->")
					.append(lineSeparator).toString()).append(lineSeparator);
			// The filtering section holds only commented-out registrations, so no filter is
			// registered in the written file.
			fileText.append("\t<filtering>").append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t<filter name=\"SeverityFilter\"/> \t-->")
					.append(lineSeparator);
			fileText
					.append(
							"<!--\t\t\t<filter name=\"IDfilter\"/>\t\t-->")
					.append(lineSeparator);
			fileText.append("\t</filtering>").append(lineSeparator);
			// Closes the root element opened earlier; the text has no trailing line separator
			// after it.
			fileText.append(" </alertsystemconfig>");
			// The full text is built on every call, even when the file exists and is not written.
			String textToWrite = fileText.toString();
			File alertConfigurationFile = new File(INSTALL_DIR.concat(ALERT_CONFIG_FILE));

			// Same rule as the logger file: written only when absent or when overwrite is true.
			if (!alertConfigurationFile.exists() || overwrite)
			{
				fstream = new FileOutputStream(alertConfigurationFile);
				// getBytes uses the platform default charset.
				fstream.write(textToWrite.getBytes());
			}

			// Reached only when no exception occurred, so the method either returns true or
			// throws.
			return true;
		}
		catch (FileNotFoundException fnEx)
		{
			// Both exception types are rethrown unchanged, so install sees the original exception
			// and its message.
			throw fnEx;
		}
		catch (IOException ioEx)
		{
			throw ioEx;
		}
		finally
		{
			// Closes the stream only when it was opened, including after a failed write.
			if (fstream != null)
			{
				fstream.close();
			}
		}
	}

	/**
	 * @see com.cordys.bcp.installer.interfaces.IContentManager#uninstall(com.cordys.bcp.installer.interfaces.IOperationContext,
	 *      int, int)
	 */
	public boolean uninstall(
			IOperationContext context,
			int contentItemNode,
			int stateItemNode)
	{
		/*
		 * Not doing anything
		 */
		return true;
	}

	/**
	 * @see com.cordys.bcp.installer.interfaces.IContentManager#rollback(com.cordys.bcp.installer.interfaces.IOperationContext,
	 *      int, int)
	 */
	public void rollback(
			IOperationContext context,
			int contentItemNode,
			int stateItemNode)
	{
		/*
		 * no need to roll back logger and alert files
		 */
	}

	/**
	 * @see com.cordys.bcp.installer.interfaces.IContentManager#getErrorMessage()
	 */
	public String getErrorMessage()
	{
		// Null when no install has failed; otherwise the message from the most recent failed
		// install.
		return errorMessage;
	}
}
