/*
 * Registers under DISABLE_NODE with AdminCommandManager; processing prints a console line and
 * ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class DisableNode implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("DISABLE_NODE", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE DISABLE_NODE command needs to be processed here");
	}	
	
}
