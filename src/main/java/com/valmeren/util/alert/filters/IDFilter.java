package com.valmeren.util.alert.filters;

import com.valmeren.util.alert.AlertConfigException;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IAlertFilter;
import com.valmeren.xml.nom.Find;

/**
 * This class is an implementation of the alert filter for an Alert ID
 * 
 * 
 */
public class IDFilter implements IAlertFilter {

	private int configNode;

	/**
	 * @param configurationNode
	 * @throws AlertConfigException
	 */
	public void initialize(int configurationNode) throws AlertConfigException {
		configNode = configurationNode;
	}

	/**
	 * @param oAlert
	 */
	public void filter(CordysAlert oAlert) {
		// A match means the alert ID is listed under an ID element of the configuration; the ID is
		// trimmed and quoted so it is compared as a whole value.
		int isAvailable = Find.firstMatch(configNode, new StringBuffer().append("?<ID>\"")
				.append(oAlert.getID().trim()).append("\"").toString());
		// Matching IDs are only flagged as ignorable, not removed, so an alert whose ID is not
		// listed stays as it is.
		if (isAvailable > 0) {
			oAlert.setIgnorable(true);
		}
	}
}
