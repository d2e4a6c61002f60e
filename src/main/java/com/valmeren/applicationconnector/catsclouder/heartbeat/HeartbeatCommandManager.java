package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.interfaces.CommandManager;

/**
 *
 * This class is used to handle the commands received by IP _Multicast Thread
 */
public class HeartbeatCommandManager extends CommandManager {
	static {
		// Registers the processor when this class is first loaded.
		new RequestCMInfoProcessor().register();
	}
}
