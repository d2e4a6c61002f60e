package com.valmeren.transport.catsclouder;

import java.util.Hashtable;

public class ClusterManagerChooser implements IChooseClusterManager {

	/**
	 * Chooses the connection in the table whose priority is the highest.
	 * It iterates through the table at any given moment and does not
	 * remember which connection was chosen earlier.
	 */
	public ClusterManagerConnection getClusterManagerConnection(Hashtable list) {
		ClusterManagerConnection[] values = new ClusterManagerConnection[list
				.size()];
		list.values().toArray(values);
		ClusterManagerConnection choosen = null;
		// Starting at 0 with a strict greater-than, priorities of 0 or less are never chosen, and
		// ties go to the first entry in table order. An empty table gives null.
		int priority = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i].getClusterManagerPriority() > priority) {
				choosen = values[i];
				priority = values[i].getClusterManagerPriority();
			}
		}
		return choosen;
	}
}
