/*
 * Callback receiving a system name when the failover choice moves to another system.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm;

public interface IFailoverSwitch {
	public void doSwitchOverOperations(String computerName);
}
