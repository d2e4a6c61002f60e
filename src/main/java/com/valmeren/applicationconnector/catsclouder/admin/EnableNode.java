/*
 * Registers under ENABLE_NODE with AdminCommandManager; processing prints a console line and
 * ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class EnableNode implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("ENABLE_NODE", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE ENABLE_NODE command needs to be processed here");
	}	
	
}
