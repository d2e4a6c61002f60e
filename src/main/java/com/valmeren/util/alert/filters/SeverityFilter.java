package com.valmeren.util.alert.filters;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.AlertSeverity;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertFilter;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * This class implements the IAlertFilter interface for filtering
 * alerts based on their severity
 * 
 * 
 */
public class SeverityFilter implements IAlertFilter {

	/**
	 * The priority to filter on.
	 */
	private static int s_priority;
	
	/**
	 * @param configurationNode
	 * @throws AlertConfigException
	 */
	public void initialize(int configurationNode) throws AlertConfigException {
		// The priority is static, so every SeverityFilter instance shares the threshold set by the
		// latest initialize call.
		String strSeverity = Node.getData(Find.firstMatch(configurationNode, "?<severity>"));
		s_priority = AlertSeverity.fromString(strSeverity).getPriority(); 
	}

	/**
	 * @param oAlert
	 */
	public void filter(CordysAlert oAlert) {
		// Whether an alert is ignored depends entirely on what compareTo returns for the shared
		// priority.
		if (oAlert.getSeverity().compareTo(s_priority)) {
			oAlert.setIgnorable(true);
		}
	}
}
