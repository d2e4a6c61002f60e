/*
 * Registers under ENABLE_PROCESS with AdminCommandManager; processing prints a console line and
 * ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class EnableProcess implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("ENABLE_PROCESS", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE ENABLE_PROCESS command needs to be processed here");
	}	
	
}
