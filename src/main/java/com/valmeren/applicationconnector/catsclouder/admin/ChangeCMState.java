/*
 * Registers under CHANGE_CLUSTER_MANAGER_STATE with AdminCommandManager; processing prints a
 * console line and ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class ChangeCMState implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("CHANGE_CLUSTER_MANAGER_STATE", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE CHANGE_CLUSTER_MANAGER_STATE command needs to be processed here");
	}	
	
}
