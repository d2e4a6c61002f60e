/*
 * Adds no members; admin handlers call registerHandler through this name.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

import com.valmeren.applicationconnector.catsclouder.interfaces.CommandManager;

public class AdminCommandManager extends CommandManager {
}
