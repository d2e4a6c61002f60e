package com.valmeren.util.logger.config;

import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;
import org.xml.sax.InputSource;

/**
 * Configures Log4J from the platform's XML logger configuration: a <code>log4j:configuration</code>
 * element held in a NOM node or in a file. The element is read the way Log4J's DOMConfigurator reads
 * it; the <code>log4j</code> prefix needs no namespace declaration.
 */
public class NOMConfigurator extends DOMConfigurator
{
	/**
	 * Configures Log4J from the configuration file and watches the file, configuring again when it
	 * changes.
	 */
	public static void configureAndWatch(String configFilename)
	{
		XMLWatchdog xdog = new XMLWatchdog(configFilename);
		// The file is checked again every FileWatchdog.DEFAULT_DELAY milliseconds.
		xdog.setDelay(FileWatchdog.DEFAULT_DELAY);
		// The watchdog is a thread of its own, so this call returns at once.
		xdog.start();
	}

	/**
	 * Configures Log4J from the <code>log4j:configuration</code> NOM node.
	 */
	public static void configure(int log4jNode)
	{
		// The node is written out as XML text and parsed again, because DOMConfigurator reads only
		// DOM elements.
		new NOMConfigurator().configureFromString(Node.writeToString(log4jNode, false), LogManager.getLoggerRepository());
	}

	/**
	 * Configures the repository from the configuration file.
	 */
	public void doConfigure(String filename, LoggerRepository repository)
	{
		try
		{
			// A file that fails to parse is reported through LogLog and leaves the repository as
			// it was.
			doConfigure(newBuilder().parse(new File(filename)).getDocumentElement(), repository);
		}
		catch (Exception e)
		{
			LogLog.error("Could not parse file [" + filename + "].", e);
		}
	}

	private void configureFromString(String xml, LoggerRepository repository)
	{
		try
		{
			// A parse failure is only reported; the repository is not touched.
			doConfigure(newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), repository);
		}
		catch (Exception e)
		{
			LogLog.error("Could not parse the logger configuration.", e);
		}
	}

	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the log4j: prefix stays part of the element name, which is
		// how DOMConfigurator matches it, so no xmlns declaration is needed.
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// A DOCTYPE naming log4j.dtd is not fetched.
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder;
	}
}
