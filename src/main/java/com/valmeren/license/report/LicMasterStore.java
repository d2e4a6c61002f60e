/*
 * Reads and writes per-contributor license files in a master store directory, whose path comes
 * from LicFile.getPath given a property name and a default relative path. Each contributor has a
 * report file named report_<contributor>.xml and a key file named key_<contributor>.xml. Every
 * name goes through getFileNameInStore, which rejects names resolving outside that directory.
 * Contributor names are recovered from the directory listing by stripping the prefix, the
 * underscore and the extension. getAllContributorsWithInfo loads the contributor registry into the
 * static contributorsXml node before getInfoFromContributorsXML reads it, so that helper relies on
 * being called from there.
 */
package com.valmeren.license.report;

import com.valmeren.license.LicHelper;
import com.valmeren.license.internal.LicFile;
import com.valmeren.license.internal.Register;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LicMasterStore {

	private static String FILENAME_CONTR_REPORT = "report";
	private static String FILENAME_CONTR_REPORT_EXT = ".xml";
	private static String FILENAME_CONTR_KEY = "key";
	private static String FILENAME_CONTR_KEY_EXT = ".xml";

	private static String PROPERTY_LICMASTERSTORE_DIR = "com.valmeren.license.LicMasterStoreDir";
	private static String DEFAULT_LICMASTERSTORE_DIR = "license" + File.separatorChar + "masterstore";
	private static String FILENAME_CONTRIBUTORS = "contributors.xml";
	/**
	 * Parsed contributor registry node; it is set by each getAllContributorsWithInfo call and read
	 * by getInfoFromContributorsXML.
	 */
	private static int contributorsXml;

	/**
	 * For each contributor element, the machine text is used as the contributor name, and the
	 * first license element is serialized and written as that contributor's key file. The parsed
	 * tree is deleted in finally even if a write throws. A string that parses to node 0 is
	 * ignored.
	 */
	public static void storeKeysForContributors(String keysAsString) {
		int keys = LicHelper.toXML(keysAsString);
		if (keys != 0) {
			try {
				int[] contributors = Find.match(keys, "?<contributor>");
				for (int i = 0; i < contributors.length; i++) {
					int contributor = contributors[i];
					int machineNode = Find.firstMatch(contributor, "<contributor><machine>");
					String machine = Node.getData(machineNode);
					storeKeyForContributor(machine, Node.writeToString(Find.firstMatch(contributor,
							"?<license>"), true));
				}
			} finally {
				Node.delete(keys);
			}
		}
	}

	public static String[] getListOfReports() {
		String path = getPathForContributor();
		File directory = new File(path);
		// Only the report prefix and extension are matched, so this returns file names such as
		// report_alpha.xml, not contributor names.
		String[] reports = directory.list(new LicMasterFilenameFilter(FILENAME_CONTR_REPORT,
				FILENAME_CONTR_REPORT_EXT));
		return reports;
	}

	public static String[][] getAllContributorsWithInfo() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
		contributorsXml = LicHelper.toXML(Register.readContributorXML());
		File f = null;
		String[] all = getAllContributors();
		// Each row holds the contributor name, the report file's modification time, the key file's
		// modification time and the keyLastSentByMaster text; a missing file or value gives an
		// empty string.
		String[][] ret = new String[all.length][4];

		for (int i = 0; i < all.length; i++) {
			String contributor = all[i];
			ret[i][0] = contributor;
			f = new File(getFileNameForContributorReport(contributor));
			ret[i][1] = f.exists() ? sdf.format(new Date(f.lastModified())) : "";
			f = new File(getFileNameForContributorKey(contributor));
			ret[i][2] = f.exists() ? sdf.format(new Date(f.lastModified())) : "";
			ret[i][3] = getInfoFromContributorsXML(contributor);
		}
		return ret;
	}

	private static String getInfoFromContributorsXML(String contributor) {
		// Finds the element two levels above the machine node whose text equals the contributor
		// name. Returns empty when no such contributor is registered or it has no
		// keyLastSentByMaster element.
		int checkNodeExist = Find.firstMatch(contributorsXml, "?<contributor><machine>\""
				+ contributor + "\".parent.parent");
		if (checkNodeExist != 0) {
			int lastRecieved = Find.firstMatch(checkNodeExist, "?<keyLastSentByMaster>");
			return lastRecieved == 0 ? "" : Node.getData(lastRecieved);
		}
		return "";
	}

	private static String[] getAllContributors() {
		String path = getPathForContributor();
		File directory = new File(path);
		// Both prefixes share the key extension, which equals the report extension, so report and
		// key files are both listed.
		String[] all = directory.list(new LicMasterFilenameFilter(FILENAME_CONTR_REPORT,
				FILENAME_CONTR_KEY, FILENAME_CONTR_KEY_EXT));

		Hashtable contributors = new Hashtable();
		for (int i = 0; i < all.length; i++) {
			String file = all[i];
			if (file.startsWith(FILENAME_CONTR_REPORT)) {
				// Strips the prefix, the underscore and the extension: report_alpha.xml becomes
				// alpha.xml after substring(7), then alpha after dropping 4 characters.
				file = file.substring(FILENAME_CONTR_REPORT.length() + 1);
				file = file.substring(0, file.length() - FILENAME_CONTR_REPORT_EXT.length());
			}
			else {
				file = file.substring(FILENAME_CONTR_KEY.length() + 1);
				file = file.substring(0, file.length() - FILENAME_CONTR_KEY_EXT.length());
			}
			// The table drops the duplicate when a contributor has both a report and a key file;
			// the names are then sorted, since Hashtable key order is unspecified.
			if (contributors.get(file) == null) {
				contributors.put(file, file);
			}
		}
		all = new String[contributors.size()];
		int i = 0;
		Enumeration enums = contributors.keys();
		while (enums.hasMoreElements()) {
			all[i] = (String) enums.nextElement();
			i++;
		}
		Arrays.sort(all);
		return all;
	}

	public static void storeReportForContributor(String contributor, String report) {
		LicFile.writeFile(getFileNameForContributorReport(contributor), report);
	}

	public static void storeKeyForContributor(String contributor, String key) {
		LicFile.writeFile(getFileNameForContributorKey(contributor), key);
	}

	public static String loadKeyForContributor(String contributor) {
		return LicFile.readFile(getFileNameForContributorKey(contributor));
	}

	public static String loadReportForContributor(String contributor) {
		return LicFile.readFile(getFileNameForContributorReport(contributor));

	}

	public static String readContributorReport(String reportFileName) {
		return LicFile.readFile(getFileNameInStore(reportFileName));
	}

	public static String readContributorKey(String keyFileName) {
		return LicFile.readFile(getFileNameInStore(keyFileName));
	}

	public static String readContributorXML() {
		return LicFile.readFile(getPathForContributor() + File.separatorChar + FILENAME_CONTRIBUTORS);
	}

	private static String getPathForContributor() {
		return LicFile.getPath(PROPERTY_LICMASTERSTORE_DIR, DEFAULT_LICMASTERSTORE_DIR);
	}

	private static String getFileNameForContributorReport(String contributor) {
		return getFileNameInStore(FILENAME_CONTR_REPORT + "_"
				+ contributor + FILENAME_CONTR_REPORT_EXT);
	}

	private static String getFileNameForContributorKey(String contributor) {
		return getFileNameInStore(FILENAME_CONTR_KEY + "_"
				+ contributor + FILENAME_CONTR_KEY_EXT);
	}

	private static String getFileNameInStore(String fileName) {
		String path = getPathForContributor();
		String fileNameInStore = path + File.separatorChar + fileName;
		try {
			// Both the store directory and the target are canonicalized, so .. segments are
			// resolved before comparing. The trailing separator on base stops a sibling such as
			// masterstore2 from passing the prefix test.
			String base = new File(path + File.separatorChar).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(fileNameInStore).getCanonicalPath();
			if (!target.startsWith(base) || target.length() == base.length()) {
				throw new IllegalArgumentException("File name outside of the master store: " + fileName);
			}
		} catch (IOException e) {
			// An IOException from canonicalization is rethrown unchecked.
			throw new RuntimeException(e.toString());
		}
		return fileNameInStore;
	}

}
