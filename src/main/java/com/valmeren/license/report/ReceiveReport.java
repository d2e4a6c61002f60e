/*
 * Accepts a contributor's report. Once CreateReport.validateCheckSum passes and a keybase machine
 * element is found, the raw report text is stored under that machine name and a contributor
 * element with that machine is registered.
 */
package com.valmeren.license.report;

import com.valmeren.license.LicHelper;
import com.valmeren.license.internal.Register;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class ReceiveReport {

	public static String handleSecondaryReport(String contributorReport) {
		String machineNameOfContributor = null;
		int xml = LicHelper.toXML(contributorReport);
		try {
			CreateReport.validateCheckSum(xml);
			int machineNode = Find.firstMatch(xml, "?<keybase><machine>");
			if (machineNode == 0) {
				throw new RuntimeException("Missing element <machine> in report");
			}
			machineNameOfContributor = Node.getData(machineNode);
		}
		finally {
			// The parsed tree is freed either way; any throw above skips storing and registering.
			Node.delete(xml);
		}
		LicMasterStore.storeReportForContributor(machineNameOfContributor, contributorReport);
		String contributorNode = "<contributor><machine>" + machineNameOfContributor
				+ "</machine></contributor>";
		Register.register(contributorNode);
		return machineNameOfContributor;
	}

}
