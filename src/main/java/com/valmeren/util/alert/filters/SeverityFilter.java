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
	private int m_priority;
	
	/**
	 * @param configurationNode
	 * @throws AlertConfigException
	 */
	public void initialize(int configurationNode) throws AlertConfigException {
		// Each SeverityFilter instance keeps the threshold set by its own initialize call.
		String strSeverity = Node.getData(Find.firstMatch(configurationNode, "?<severity>"));
		m_priority = AlertSeverity.fromString(strSeverity).getPriority(); 
	}

	/**
	 * @param oAlert
	 */
	public void filter(CordysAlert oAlert) {
		// Whether an alert is ignored depends entirely on what compareTo returns for this filter's
		// priority.
		if (oAlert.getSeverity().compareTo(m_priority)) {
			oAlert.setIgnorable(true);
		}
	}
}
