/*
 * Registers under DISABLE_PROCESS with AdminCommandManager; processing prints a console line and
 * ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class DisableProcess implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("DISABLE_PROCESS", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE DISABLE_PROCESS command needs to be processed here");
	}	
	
}
