/*
 * Registers under GET_NODES_IN_CLUSTER with AdminCommandManager; processing prints a console line
 * and ignores the command bytes.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

public class GetNodesInCluster implements IProcessAdminCommand{

	public void register() {
		AdminCommandManager.registerHandler("GET_NODES_IN_CLUSTER", this);
	}

	public void processCommand(byte[] command) {
		System.out.println(" THE GET_NODES_IN_CLUSTER command needs to be processed here");
	}	
	
}
