/*
 * Registers under PROVIDE_FAILOVER with AdminCommandManager; processing prints a console line and
 * ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class ProvideFailover implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("PROVIDE_FAILOVER", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE PROVIDE_FAILOVER command needs to be processed here");
	}	
	
}
