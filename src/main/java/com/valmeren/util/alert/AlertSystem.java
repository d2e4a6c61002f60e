/*
 * Loads an XML alert configuration, builds filter and consumer objects from it, and routes each
 * published alert through them. initialize reads the config file, picks the translation locale,
 * then instantiates filters and consumers by class name into static maps. It runs from the static
 * initializer and again from publishAlert until it succeeds. publishAlert translates the alert's
 * message from a resource bundle, walks the filtering tree applying registered filters by name,
 * and hands the alert to each loaded consumer unless it became ignorable. All state is static and
 * shared by every caller.
 */
package com.valmeren.util.alert;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AlertSystem
{
	/**
	 * Handle of the loaded config document, set by initialize and searched by every Find call in
	 * the load methods.
	 */
	private static int s_configXML = 0;
	/**
	 * First filter node under the filtering element; processfilters starts its walk here, and 0
	 * means there is nothing to walk.
	 */
	private static int s_rootFilterNode;
	private static Document s_oDocument = new Document();
	/**
	 * Both maps stay null until a config entry with a type and a name is seen; filters are keyed
	 * by lowercased name, consumers by name as written.
	 */
	private static Hashtable s_ofilters = null;
	private static Hashtable s_oConsumers = null;
	private static Locale s_oLocale = null;
	/**
	 * Set only at the very end of a successful initialize; publishAlert reads it without a lock to
	 * decide whether to retry.
	 */
	private static volatile boolean s_initialized = false;

	private static CordysLogger alertLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Util.Alert");

	/**
	 * A failure here is only logged, so s_initialized stays false and the next publishAlert call
	 * retries initialize.
	 */
	static
	{
		try
		{
			initialize();
		}
		catch (AlertConfigException ace)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Could not initialize the Alert System. " + ace.getMessage());
			}
		}
	}
	
	private AlertSystem ()
	{
	}

	private synchronized static void initialize() throws AlertConfigException
	{
		String strconfigFile = "";
		// The alert.config.file property wins; otherwise AlertConfiguration.xml in the install
		// directory is used.
		strconfigFile = EIBProperties.getProperty("alert.config.file", EIBProperties.getInstallDir() + File.separator
				+ "AlertConfiguration.xml");
		try
		{
			s_configXML = s_oDocument.load(strconfigFile);
		}
		catch (XMLException e)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Could not initialize alert system." + "Error loading the configuration file." + e.getMessage());
			}

			throw (new AlertConfigException(e));
		}

		s_rootFilterNode = Find.firstMatch(s_configXML, "<alertsystemconfig><filtering><filter>");

		String strCountry = "US";
		String strLanguage = "en";

		int rootTransNode = Find.firstMatch(s_configXML, "<alertsystemconfig><translation>");

		// Without a translation element the defaults en and US are kept; missing child elements
		// fall back to the same values one by one.
		if (rootTransNode > 0)
		{
			strCountry = Node.getDataWithDefault(Find.firstMatch(rootTransNode, "?<countrycode>"), "US");
			strLanguage = Node.getDataWithDefault(Find.firstMatch(rootTransNode, "?<languagecode>"), "en");
		}

		s_oLocale = new Locale(strLanguage, strCountry);

		try
		{
			// Filters load before consumers, and an exception from either aborts initialization; a
			// single class that fails to instantiate is caught inside the loops and never reaches
			// here.
			loadfilters();
			loadConsumers();
		}
		catch (Exception e)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Could not initialize alert system." + "Error loading a filter or consumer." + e.getMessage());
			}

			throw (new AlertConfigException(e));
		}
		s_initialized = true;
	}

	/**
	 * Publishes the alert
	 * @param oAlert - CordysAlert object.
	 */
	final static void publishAlert(CordysAlert oAlert)
	{
		try
		{
			if (!s_initialized)
			{
				initialize();
			}
			// Locking the alert and checking the processed flag make concurrent publishes of the
			// same alert run the pipeline once.
			synchronized (oAlert)
			{
				if (!oAlert.isProcessed())
				{
					translateAlert(oAlert);
					// Translation runs first, so filters already see the localized message.
					processfilters(oAlert, s_rootFilterNode);
					oAlert.setFiltered();
					// Ignorable alerts are still marked processed, so a later publish of them does
					// nothing, but no consumer sees them.
					if (oAlert.isIgnorable())
					{
						oAlert.setProcessed();
						return;
					}
					processConsumers(oAlert);
					oAlert.setProcessed();
				}
			}
		}
		catch (AlertConfigException ace)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Could not publish alert " + oAlert.getAlertID().getID() + " : " + ace.getMessage());
			}
		}
	}

	private static void translateAlert(CordysAlert oAlert)
	{
		ResourceBundle oMessages = null;

		try
		{
			// On any failure to find the bundle the error is logged and the alert keeps no
			// localized message.
			oMessages = ResourceBundle.getBundle(oAlert.getAlertID().getResourceName(), s_oLocale);
		}
		catch (Exception ex)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Translation failed for alert " + oAlert.getAlertID().getID() + " to " + s_oLocale + " : " + ex.getMessage());
			}

			return;
		}

		try
		{
			// The bundle key is the alert id; a missing key throws MissingResourceException, which
			// is only logged, leaving the alert untranslated.
			MessageFormat oFormatter = new MessageFormat(oMessages.getString(oAlert.getID()), s_oLocale);
			// The parameters fill the pattern's numbered placeholders, e.g. pattern "Disk {0}
			// full" with parameter "C" gives "Disk C full".
			oAlert.setLocalizedMessage(oFormatter.format(oAlert.getParameters()));
		}
		catch (IllegalArgumentException iae)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Exception while formatting the alert message " + iae.getMessage());
			}
		}
		catch (MissingResourceException mre)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error("Translation failed for alert " + oAlert.getAlertID().getID() + " to " + s_oLocale + " : " + mre.getMessage());
			}
		}
	}

	private static void loadfilters() throws AlertConfigException
	{
		HashMap filterList = null;
		int[] filters = Find.match(s_configXML, "<alertsystemconfig><filters><filter>");

		if (filters != null && filters.length > 0)
		{
			filterList = new HashMap();

			if (alertLogger.isInfoEnabled())
				alertLogger.info("Beginning to load filters.");

			for (int i = 0; i < filters.length; i++)
			{
				String strClassName = Node.getAttribute(filters[i], "type");
				String strfilterName = Node.getAttribute(filters[i], "name");
				// Entries whose type or name is missing or blank after trimming are skipped
				// without a warning.
				if (strClassName == null || "".equals(strClassName.trim()) || (strfilterName == null || "".equals(strfilterName.trim())))
					continue;

				if (s_ofilters == null)
					s_ofilters = new Hashtable();

				// The name is checked before the class, e.g. a second filter reusing an earlier
				// type under a new name is skipped with a warning for filter no. 2.
				if (filterList.containsKey(strfilterName))
				{
					if (alertLogger.isWarningEnabled())
						alertLogger.warn("Ignoring duplicate filter name in the config file for filter no. " + (i + 1));
				}
				else
				{
					if (filterList.containsValue(strClassName))
					{
						if (alertLogger.isWarningEnabled())
							alertLogger.warn("Ignoring duplicate class name in the config file for filter no. " + (i + 1));
					}
					else
					{
						// Recorded before instantiation, so even a class that fails to load blocks
						// later entries with the same name or class.
						filterList.put(strfilterName, strClassName);

						try
						{
							IAlertFilter ofilter = (IAlertFilter) Class.forName(strClassName).newInstance();
							ofilter.initialize(filters[i]);

							// Lowercased here and at lookup in processfilters, so MyFilter in the
							// filters list matches myfilter in the filtering tree.
							s_ofilters.put(strfilterName.toLowerCase(), ofilter);

						}
						catch (Exception e)
						{
							if (alertLogger.isWarningEnabled())
								alertLogger.warn("Alert Filter:" + strClassName + " cannot be loaded", e);
						}
					}
				}
			}
		}
		filterList = null;
	}

	private static void loadConsumers()
			throws AlertConfigException
	{
		HashMap consumerList = null;
		int[] consumers = Find.match(s_configXML, "<alertsystemconfig><consumers><consumer>");
		if (consumers != null && consumers.length > 0)
		{
			consumerList = new HashMap();
			if (alertLogger.isDebugEnabled())
				alertLogger.debug("Beginning to load consumers.");

			String strClassName = "";
			String strConsumerName = "";

			for (int i = 0; i < consumers.length; i++)
			{
				strClassName = Node.getAttribute(consumers[i], "type");
				strConsumerName = Node.getAttribute(consumers[i], "name");

				// Only null or exactly empty strings are skipped; unlike filters these values are
				// not trimmed.
				if ((strConsumerName == null || "".equals(strConsumerName)) || (strClassName == null || "".equals(strClassName)))
					continue;

				if (s_oConsumers == null)
					s_oConsumers = new Hashtable();

				if (consumerList.containsKey(strConsumerName))
				{
					if (alertLogger.isWarningEnabled())
						alertLogger.warn("Ignoring duplicate consumer name in the config file for consumer no. " + (i + 1));
				}
				else
				{
					if (consumerList.containsValue(strClassName))
					{
						if (alertLogger.isWarningEnabled())
							alertLogger.warn("Ignoring duplicate class name in the config file for consumer no. " + (i + 1));
					}
					else
					{
						consumerList.put(strConsumerName, strClassName);

						try
						{
							IAlertConsumer oConsumer = (IAlertConsumer) Class.forName(strClassName).newInstance();
							oConsumer.initialize(consumers[i]);

							// Stored under the name exactly as written, since consumers are only
							// iterated, never looked up.
							s_oConsumers.put(strConsumerName, oConsumer);

							if (alertLogger.isInfoEnabled())
							{
								alertLogger.info("Alert Consumer:" + strClassName + " loaded");
							}
						}
						catch (Exception e)
						{
							// Logged and skipped; the remaining consumers still load.
							alertLogger.error("Alert Consumer:" + strClassName + " cannot be loaded", e);
						}
					}
				}
			}
		}
	}

	private static void processConsumers(CordysAlert oAlert)
	{
		if (s_oConsumers == null)
			return;

		// Hashtable key order is unspecified, so consumers are not called in config order; a
		// runtime exception from one stops the loop and leaves the alert unmarked as processed.
		Iterator oIterator = s_oConsumers.keySet().iterator();
		while (oIterator.hasNext())
		{
			String keyName = (String) oIterator.next();
			((IAlertConsumer) s_oConsumers.get(keyName)).consume(oAlert);
		}
	}

	private static void processfilters(CordysAlert oAlert, int filterNode)
	{
		// A zero node ends each branch of the recursion; with no filters loaded the whole tree is
		// skipped.
		if (filterNode == 0 || s_ofilters == null)
			return;

		// A node without a name attribute applies no filter, but its children and siblings are
		// still walked.
		String strfilterName = Node.getAttribute(filterNode, "name");
		if (strfilterName != null)
		{
			Object ocurrentFilter = s_ofilters.get(strfilterName.toLowerCase());
			if (ocurrentFilter != null)
				((IAlertFilter) ocurrentFilter).filter(oAlert);
			else if (alertLogger.isWarningEnabled())
			{
				alertLogger.warn("Filter " + strfilterName + " is not registered." + " Ignoring entry.");
			}
		}

		// The walk is depth-first: a node, then its children, then its siblings, e.g. filter A
		// with child B and sibling C runs A, B, C.
		int childfilterNode = Node.getFirstChild(filterNode);
		if (childfilterNode != 0)
		{
			processfilters(oAlert, childfilterNode);
		}

		int siblingNode = Node.getNextSibling(filterNode);
		// The sibling may be 0, which ends the recursion through the check at the top.
		processfilters(oAlert, siblingNode);
	}
}
