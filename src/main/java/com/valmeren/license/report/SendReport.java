package com.valmeren.license.report;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.license.Admin;
import com.valmeren.license.LicHelper;
import com.valmeren.license.LicInfo;
import com.valmeren.license.LicStore;
import com.valmeren.license.exception.InvalidUsageReportException;
import com.valmeren.license.internal.LicFile;
import com.valmeren.license.soap.Connection;
import com.valmeren.license.soap.GetRemoteWebServerType;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Creates usage reports and sends them either to the license organization or,
 * for replicas, to the license master. Sent reports and received keys are
 * logged to files named by a timestamp.
 */
public class SendReport
{
	private static String PROPERTY_LOG_KEY_DIR = "com.valmeren.license.LogDir.key";
	private static String PROPERTY_LOG_REPORT_DIR = "com.valmeren.license.LogDir.report";
	private static String PROPERTY_MASTERLOG_KEY_DIR = "com.valmeren.license.MasterLogDir.key";
	private static String PROPERTY_MASTERLOG_REPORT_DIR = "com.valmeren.license.MasterLogDir.report";

	private static String DEFAULT_MASTERLOG_KEY_DIR = new StringBuffer().append("license").append(File.separatorChar).append("master").append(
		File.separatorChar).append("log").append(File.separatorChar).append("key").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static String DEFAULT_MASTERLOG_REPORT_DIR = new StringBuffer().append("license").append(File.separatorChar).append("master").append(
		File.separatorChar).append("log").append(File.separatorChar).append("report").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static String DEFAULT_LOG_KEY_DIR = new StringBuffer().append("license").append(File.separatorChar).append("log").append( //$NON-NLS-1$ //$NON-NLS-2$
		File.separatorChar).append("key").toString(); //$NON-NLS-1$
	private static String DEFAULT_LOG_REPORT_DIR = new StringBuffer().append("license").append(File.separatorChar).append("log").append( //$NON-NLS-1$ //$NON-NLS-2$
		File.separatorChar).append("report").toString(); //$NON-NLS-1$
	private static String FILENAME_LOG_KEY = "key"; //$NON-NLS-1$
	private static String FILENAME_LOG_REPORT = "report"; //$NON-NLS-1$

	static CordysLogger licenseLogger = com.valmeren.util.logger.CordysLogger.getCordysLogger("Cordys.Integrator.License");

	/**
	 * Creates and returns a report
	 *
	 * @return  the report
	 */
	public static String getReport(boolean withUserNames)
	{
		return new CreateReport(withUserNames).create();
	}

	/**
	 * Creates a report and sends it to the license organization.
	 *
	 * @return  the response of the license organization, or an empty string on failure
	 */
	public static String sendReport(boolean withUserNames)
	{
		String message = new CreateReport(withUserNames).create();

		// log the report as report_<timestamp>

		String id = LicHelper.getTimestamp();
		// The report is written before the send is tried, so report_<id> exists even when the send
		// fails. The same id names the matching key_<id> file, which pairs a report with its
		// response.
		logReport(id, message);

		try
		{
			String response = Connection.send("handleReport", "http://schemas.cordys.com/1.0/license", message, getGatewayOfLicenseOrganization()); //$NON-NLS-1$ //$NON-NLS-2$
			// log the response as key_<timestamp>

			logKey(id, response);

			// Try to store key

			String ret = storeKey(response);
			CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_SENT, new String[]
			{new StringBuffer().append("License Service ").append(getGatewayOfLicenseOrganization()).toString(), ret});
			alert.publish();

			return response;
		}
		catch (Throwable t)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_NO_SEND, new String[]
			{new StringBuffer().append("License Service ").append(getGatewayOfLicenseOrganization()).append(" .").toString()}, t);
			alert.publish();
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("Unable to Send Report to License Service ", t);
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * This method is for the replica to send the report For the contributor
	 * to the master
	 * @return the response of the master, or an empty string on failure
	 */
	public static String sendReplicaReport()
	{
		String report = new CreateReport(true).create();

		// log the report as report_<timestamp>

		String id = LicHelper.getTimestamp();
		logReport(id, report);

		try
		{
			String contributor = Connection.send("handleSecondaryReport", "http://schemas.cordys.com/1.0/licensemaster", report, getGatewayOfLicenseMaster());
			CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_SENT, new String[]
			{new StringBuffer().append("master gateay ").append(getGatewayOfLicenseMaster()).toString(), contributor});
			alert.publish();
			return contributor;

		}
		catch (Throwable t)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_NO_SEND, new String[]
			{new StringBuffer().append("master gateway ").append(getGatewayOfLicenseMaster()).toString()}, t);
			alert.publish();
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("Unable to Send Report to master ", t);
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * This method loads the report
	 * For the contributor
	 */
	public static String loadReplicaReport(String contributor)
	{
		return LicMasterStore.loadReportForContributor(contributor);
	}

	/**
	 * This method loads the key
	 * For the contributor
	 */
	public static String loadReplicaKey(String contributor)
	{
		return LicMasterStore.loadKeyForContributor(contributor);
	}

	/**
	 * This method loads the key directly from the contributor xml.
	 * @param contributor
	 */
	public static String loadKeyFromContributorXml(String contributor)
	{
		return GetKey.getKeyFromContributorXML(contributor);
	}

	/**
	 * This method creates a report out of all the received reports from the
	 * contributors. This does not send the report to the license service.
	 * This is to be called on the master
	 * @return the report
	 */
	public static String getMasterReport(boolean withUserNames)
	{
		return createMasterReport(withUserNames);
	}

	/**
	 * This method is to send a master replica report to the master
	 * @return the contributor, or an empty string on failure
	 */
	public static String sendMasterReplicaReportToMaster()
	{
		String report = new CreateReport(true).create();

		// log the report as report_<timestamp>

		String id = LicHelper.getTimestamp();
		logReport(id, report);

		try
		{ 
 
		  // On the master itself the report goes straight to ReceiveReport, with no SOAP call. The
		  // alert below still names the master gateway, so the master's license config must
		  // resolve a masterws entry.
		  String contributor = ReceiveReport.handleSecondaryReport(report);
		  return contributor;

		}
		catch (Throwable t)
		{
		  CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_NO_SEND, new String[]
			{new StringBuffer().append("master gateway ").append(getGatewayOfLicenseMaster()).toString()}, t);
			alert.publish();
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("Unable to Send Report to master ", t);
			return ""; //$NON-NLS-1$
		}
	}


	/**
	 * This method sends the consolidated report from all its contributors to the license organization.
	 * This method will be called on the master
	 * @param automatic whether to collect the reports from and load the keys into the contributors
	 * @return the collected reports, the response of the license organization and the key updates, wrapped in a result element
	 */
	public static String sendMasterReport(boolean automatic, boolean withUserNames)
	{
		// The order matters. Replica reports are collected first so that createMasterReport sees
		// them. Keys are pushed to the contributors last, after consolidateReportAndSendToMaster
		// has stored the keys returned by the license organization.
		String receivedReports = getReplicaReports(automatic);
		String consolidatedReport = consolidateReportAndSendToMaster(withUserNames);
		String keyUpdatedIn = loadKeys(automatic);
		// With automatic=true the result looks like
		// <result><secContributors>...</secContributors><response/><keyUpdatedIn>...</keyUpdatedIn></result>.
		// With automatic=false the first and last parts are empty strings.
		return new StringBuffer().append("<result>").append(receivedReports).append(consolidatedReport).append(keyUpdatedIn).append("</result>").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * This method consolidates the report of all the contributors and sends the report to the
	 * license organization.
	 * @return the response of the license organization, or an empty string on failure
	 */
	public static String consolidateReportAndSendToMaster(boolean withUserNames)
	{
		String report = createMasterReport(withUserNames);
		// log the report as report_<timestamp> in the master log

		String id = LicHelper.getTimestamp();
		// The consolidated report goes to the master log directories, kept apart from this
		// installation's own report and key logs.
		logMasterReport(id, report);
		String response = ""; //$NON-NLS-1$
		try
		{
			response = Connection.send("handleReport", "http://schemas.cordys.com/1.0/license", report, getGatewayOfLicenseOrganization()); //$NON-NLS-1$ //$NON-NLS-2$
			// The response is logged before it is split into per-contributor keys, so it is kept
			// even if storing fails.
			logMasterKey(id, response);
			LicMasterStore.storeKeysForContributors(response);				
			return response;
		}
		catch (Throwable t)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.CRPT_NO_SEND, new String[]
			{getGatewayOfLicenseOrganization()}, t);
			alert.publish();
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("Unable to send Consolidated Report to License Service ", t);
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * This method asks every contributor to send its report
	 * and collects the results
	 */
	private static String getReplicaReports(boolean automatic)
	{
		// This starts at 0 so the finally block has a value when automatic is false or reading the
		// contributor XML throws.
		int contributorsXml = 0;
		try
		{
			if (automatic)
			{
				String contributorsString = LicMasterStore.readContributorXML();
				contributorsXml = LicHelper.toXML(contributorsString);
				int[] machines = Find.match(contributorsXml, "?<contributor><machine>"); //$NON-NLS-1$
				String contributors = "<secContributors>"; //$NON-NLS-1$
				// Each machine has its own try, so one unreachable contributor does not stop the
				// others. A failed machine is left out of <secContributors> and reported only by
				// alert and log.
				for (int i = 0; i < machines.length; i++)
					try
					{
						// The request body is empty; the contributor builds its own report.
						String contributor = Connection.send("sendReplicaReport", "http://schemas.cordys.com/1.0/licensemanagement", "", getSecondaryGateway(Node.getData(machines[i]))); //$NON-NLS-1$ //$NON-NLS-2$
						contributors = new StringBuffer().append(contributors).append("<contributor>").append(contributor).append("</contributor>").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					catch (Throwable t)
					{
						CordysAlert alert = new CordysAlert(IntegratorAlerts.RPT_NO_GET, new String[]
						{Node.getData(machines[i])}, t);
						alert.publish();
						if (licenseLogger.isErrorEnabled()) licenseLogger.error(new StringBuffer().append("Unable to get Report from ").append(Node.getData(machines[i])).toString(), t);
					}
				contributors = new StringBuffer().append(contributors).append("</secContributors>").toString(); //$NON-NLS-1$
				return contributors;
			}
			return ""; //$NON-NLS-1$
		}
		finally
		{
			Node.delete(contributorsXml);
		}
	}

	/**
	 * This method updates the key in the secondary installations
	 */
	private static String loadKeys(boolean automatic)
	{
		int contributorsXml = 0;
		try
		{
			if (automatic)
			{
				String contributorsString = LicMasterStore.readContributorXML();
				contributorsXml = LicHelper.toXML(contributorsString);
				String keyUpdatedIn = "<keyUpdatedIn>"; //$NON-NLS-1$

				// Get the list of all servers
				int[] machines = Find.match(contributorsXml, "?<contributor><machine>"); //$NON-NLS-1$

				for (int i = 0; i < machines.length; i++)
				{
					try
					{
						String response = Connection.send("getKey", "http://schemas.cordys.com/1.0/licensemanagement", "", getSecondaryGateway(Node.getData(machines[i])));  //$NON-NLS-1$//$NON-NLS-2$
						// Responses are concatenated as returned, with no per-machine wrapper
						// element, unlike getReplicaReports.
						keyUpdatedIn = new StringBuffer().append(keyUpdatedIn).append(response).toString(); 
					}					
					catch (Throwable t)
					{
						CordysAlert alert = new CordysAlert(IntegratorAlerts.KEY_NO_LOAD, new String[]
						{Node.getData(machines[i])}, t);
						alert.publish();
						if (licenseLogger.isErrorEnabled()) licenseLogger.error(new StringBuffer().append("Unable to load key in ").append(Node.getData(machines[i])).toString(), t);
					}
				}
				keyUpdatedIn = new StringBuffer().append(keyUpdatedIn).append("</keyUpdatedIn>").toString(); //$NON-NLS-1$
				return keyUpdatedIn;
			}
			return ""; //$NON-NLS-1$
		}
		finally
		{
			Node.delete(contributorsXml);
		}
	}

	/**
	 * This method returns one report out of all the reports submitted by the
	 * contributors
	 */
	private static String createMasterReport(boolean withUserNames)
	{
		CreateReport cr = new CreateReport(withUserNames);
		String[] reports = LicMasterStore.getListOfReports();
		int nrReports = reports.length;

		// A report that fails its checksum or date check, or fails to parse, is logged and
		// skipped. The consolidated report is still finished from the rest, so with no valid
		// reports it holds only what cr adds itself.
		for (int i = 0; i < nrReports; i++)
		{
			int xml = 0;
			String report = null;
			try
			{
				report = LicMasterStore.readContributorReport(reports[i]);
				xml = LicHelper.toXML(report);
				// Validation runs before add, so only reports that pass both checks contribute to
				// the consolidated report.
				CreateReport.validateCheckSum(xml);
				CreateReport.validateDateOfGeneration(xml);
				cr.add(xml);
			}
			catch (InvalidUsageReportException e)
			{
				if (licenseLogger.isErrorEnabled()) licenseLogger.error(new StringBuffer().append("Processing report ").append(reports[i]).append(" is invalid w.r.t. checksum.").toString(), e);
			}
			catch (Throwable t)
			{
				if (licenseLogger.isErrorEnabled()) licenseLogger.error(new StringBuffer().append("Processing report ").append(reports[i]).append(" failed ").toString(), t);
			}
			finally	{	Node.delete(xml);	}
		}
		return cr.finish();
	}

	/**
	 * Extracts the key from the response, updates the license key with it
	 * and returns it as a string
	 *
	 * @param response response containing the license info
	 */
	private static String storeKey(String response)
	{
		int keybase = 0;
		int key = 0;

		int xml = LicHelper.toXML(response);

		int license = Find.firstMatch(xml, "?<license>"); //$NON-NLS-1$

		if (license != 0)
		{
			keybase = Find.firstMatch(license, "?<keybase>"); //$NON-NLS-1$
			key = Find.firstMatch(license, "?<key>"); //$NON-NLS-1$
		}

		// Both keybase and key must be under <license>. If either is missing, the whole response
		// is appended to the exception message.
		if (keybase == 0 || key == 0)
			throw new RuntimeException(new StringBuffer().append("Incomplete response (missing license info)").append(response).toString()); //$NON-NLS-1$
		try
		{
			// The license key is updated before the value is returned; the parsed response is
			// deleted whether or not the update throws.
			Admin.updateLicenseKey(Node.getData(key));
			return Node.getData(key);
		}
		finally
		{
			Node.delete(xml);
		}
	}

	/**
	 * Get Info of Last log entries
	 */
	public static String getLogInfo(boolean isMaster)
	{

		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy - HH:mm:ss"); //$NON-NLS-1$

		String reportPath = (isMaster) ? getPathForMasterReportLog() : getPathForReportLog();
		String keyPath = (isMaster) ? getPathForMasterKeyLog() : getPathForKeyLog();
		File reportDirectory = new File(reportPath);
		File keyDirectory = new File(keyPath);

		// Sorting the file names puts the latest entry last only while the timestamp ids sort in
		// time order. The date shown is the last-modified time of that file, not the id.
		String[] allReports = reportDirectory.list();
		String[] allKeys = keyDirectory.list();
		Arrays.sort(allReports);
		Arrays.sort(allKeys);

		String reportLastModified;
		// An empty directory gives "-Data Unavailable-" in place of a date.
		if (allReports.length == 0)
			reportLastModified = "-Data Unavailable-"; //$NON-NLS-1$
		else
		{
			File reportFile = new File(new StringBuffer().append(isMaster ? getPathForMasterReportLog() : getPathForReportLog()).append(File.separatorChar).append(allReports[allReports.length - 1]).toString());
			reportLastModified = sdf.format(new Date(reportFile.lastModified()));
		}

		String keyLastModified;
		if (allKeys.length == 0)
			keyLastModified = "-Data Unavailable-"; //$NON-NLS-1$
		else
		{
			File keyFile = new File(new StringBuffer().append(isMaster ? getPathForMasterKeyLog() : getPathForKeyLog()).append(File.separatorChar).append(allKeys[allKeys.length - 1]).toString());
			keyLastModified = sdf.format(new Date(keyFile.lastModified()));
		}

		String result = new StringBuffer().append("<info><report>").append(reportLastModified).append("</report>").append("<key>").append(keyLastModified).append("</key></info>").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		return result;
	}

	/**
	 * Get the replica objects which contain the name of the replica, the date
	 * of the last report received, the key date and the date the key was last sent.
	 *
	 * @return the tuples as an XML node
	 */
	public static int getReplicaObjects()
	{
		String[][] all = LicMasterStore.getAllContributorsWithInfo();
		String ret = ""; //$NON-NLS-1$
		for (int i = 0; i < all.length; i++)
		{
			// Each row is read as [name, report date, key date, last key sent date]. Every row
			// needs at least four entries.
			ret = new StringBuffer().append(ret).append("<Replica><Name>").append(all[i][0]).append("</Name>").append("<ReportDate>").append(all[i][1]).append("</ReportDate>").append("<KeyDate>").append( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				all[i][2]).append("</KeyDate>").append("<LastKeySentDate>").append(all[i][3]).append("</LastKeySentDate>").append("</Replica>").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		// This returns a parsed node handle, not a string. The caller owns it and must delete it.
		return LicHelper.toXML(new StringBuffer().append("<tuples>").append(ret).append("</tuples>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Gets the key from the license master and stores it
	 */
	public static String getKey()
	{
		try
		{
			// false means the key is fetched from the license master over SOAP. Any failure
			// surfaces as a RuntimeException carrying only the message text.
			return getKeyFromMaster(false);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			String msg = new StringBuffer().append("failed to get key (").append(t.toString()).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("getKey failed with exception", t);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Gets the key on the master itself and stores it.
	 */
	public static String updateKeyInMaster()
	{
		try
		{
			// true means the key is produced locally by GetKey, for use on the master itself.
			return getKeyFromMaster(true);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			String msg = new StringBuffer().append("Failed to get key (").append(t.toString()).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Gets the key, locally when called on the master or else from the
	 * license master, logs and stores it.
	 * @param isMaster
	 * @return the response containing the key
	 */
	private static String getKeyFromMaster(boolean isMaster)
	{
		int xml = 0;
		try
		{
			// The keybase of the stored license is the request body sent to the master.
			LicInfo li = LicStore.load();
			String keybase = li.getLicenseBase();
			String response = ""; //$NON-NLS-1$
			// On the master the key is computed locally; elsewhere it is requested from the
			// gateway of the license master.
			if (isMaster) response = GetKey.getKeyFromMaster(keybase);
			else
				response = Connection.send("getKeyFromMaster", "http://schemas.cordys.com/1.0/licensemaster", keybase, getGatewayOfLicenseMaster()); //$NON-NLS-1$ //$NON-NLS-2$
			String id = LicHelper.getTimestamp();

			// The response is logged before parsing, so even an unusable response is kept as
			// key_<id>.
			logKey(id, response);
			xml = LicHelper.toXML(response);
			String key = ""; //$NON-NLS-1$
			int keyNode = Find.firstMatch(xml, "?<key>"); //$NON-NLS-1$
			key = Node.getData(keyNode);
			// storeKey parses the response again and requires <license> with <keybase> and <key>.
			// A missing part becomes the RuntimeException thrown below.
			storeKey(response);
			return response;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("Failed to get key ", t);
			String msg = new StringBuffer().append("Failed to get key (").append(t.toString()).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new RuntimeException(msg);
		}
		finally { Node.delete(xml); }
	}

	/**
	 * Returns the gateway of License Organization
	 */
	private static String getGatewayOfLicenseOrganization()
	{
		// licorgws and masterws are element names looked up in the license config to find the web
		// server of each service.
		return getGateway("licorgws"); //$NON-NLS-1$
	}

	/**
	 * Returns the gateway of license master
	 */
	private static String getGatewayOfLicenseMaster()
	{
		return getGateway("masterws"); //$NON-NLS-1$
	}

	/**
	 * Returns the gateway for the service
	 * @param ws name of the service to look up
	 * @return the remote web server of the service
	 */
	private static String getGateway(String ws)
	{
		try
		{
			// Load Information from storage
			LicInfo li = LicStore.load();

			// Load the name of the web server for the service
			String wsName = LicHelper.getElementFromLicenseConfig(li.getLicenseConfig(), ws);
			return GetRemoteWebServerType.getRemoteWebServer(wsName);
		}
		catch (DirectoryException le)
		{
			// Directory lookup failures are rethrown unchecked, so the send methods above catch
			// them with their Throwable handlers.
			if (licenseLogger.isErrorEnabled()) licenseLogger.error("Directory exception", le);
			throw new RuntimeException(le.toString());
		}
	}

	/**
	 * Returns the gateway of the second installation
	 */
	private static String getSecondaryGateway(String hostName)
	{
		// The host name comes from a <machine> element of the contributor XML.
		return GetRemoteWebServerType.getRemoteWebServer(hostName);
	}

	/**
	 * Writes the report to report_<id>
	 */
	private static void logReport(String id, String report)
	{
		LicFile.writeFile(getFileNameForReportLog(id), report);
	}

	/**
	 * Writes the key to key_<id>
	 */
	private static void logKey(String id, String key)
	{
		LicFile.writeFile(getFileNameForKeyLog(id), key);
	}

	/**
	 * Writes the report to report_<id> for master logs
	 */
	public static void logMasterReport(String id, String report)
	{
		LicFile.writeFile(getFileNameForMasterReportLog(id), report);
	}

	/**
	 * Writes the keys to key_<id> for master logs
	 */
	public static void logMasterKey(String id, String keys)
	{
		LicFile.writeFile(getFileNameForMasterKeyLog(id), keys);
	}

	/**
	 * Returns the filename and path for log report file named by the timestamp
	 */
	private static String getFileNameForReportLog(String id)
	{
		// With the default directory on a Unix-like system this gives
		// license/log/report/report_<id>.
		return new StringBuffer().append(getPathForReportLog()).append(File.separatorChar).append(FILENAME_LOG_REPORT).append("_").append(id).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns the filename and path for log key file named by the timestamp
	 */
	private static String getFileNameForKeyLog(String id)
	{
		return new StringBuffer().append(getPathForKeyLog()).append(File.separatorChar).append(FILENAME_LOG_KEY).append("_").append(id).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns the filename and path for log report file named by the timestamp -
	 * Master
	 */
	private static String getFileNameForMasterReportLog(String id)
	{
		return new StringBuffer().append(getPathForMasterReportLog()).append(File.separatorChar).append(FILENAME_LOG_REPORT).append("_").append(id).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns the filename and path for log key file named by the timestamp -
	 * Master
	 */
	private static String getFileNameForMasterKeyLog(String id)
	{
		return new StringBuffer().append(getPathForMasterKeyLog()).append(File.separatorChar).append(FILENAME_LOG_KEY).append("_").append(id).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns the path for key log file
	 */
	private static String getPathForKeyLog()
	{
		// Each path helper passes a system property name together with a relative default
		// directory to LicFile.getPath.
		return LicFile.getPath(PROPERTY_LOG_KEY_DIR, DEFAULT_LOG_KEY_DIR);
	}

	/**
	 * Returns the path for report log file
	 */
	private static String getPathForReportLog()
	{
		return LicFile.getPath(PROPERTY_LOG_REPORT_DIR, DEFAULT_LOG_REPORT_DIR);
	}

	/**
	 * Returns the path for key log file - Master
	 */
	private static String getPathForMasterKeyLog()
	{
		return LicFile.getPath(PROPERTY_MASTERLOG_KEY_DIR, DEFAULT_MASTERLOG_KEY_DIR);
	}

	/**
	 * Returns the path for report log file - Master
	 */
	private static String getPathForMasterReportLog()
	{
		return LicFile.getPath(PROPERTY_MASTERLOG_REPORT_DIR, DEFAULT_MASTERLOG_REPORT_DIR);
	}
}
