/*
 * Admin handler type; adds no method to IProcessCommand.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessCommand;

public interface IProcessAdminCommand extends IProcessCommand {
	
}
