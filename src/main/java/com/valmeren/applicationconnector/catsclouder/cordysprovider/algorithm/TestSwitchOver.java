/*
 * Switch-over handler that only prints the system name it receives to standard output.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm;

public class TestSwitchOver implements IFailoverSwitch {

	public void doSwitchOverOperations(String computerName) {
		System.out.println("We have just done a switch");
		System.out.println("The machine name is "+computerName);
		System.out.println(" We need to handle the clean up operations here ");
	}
}
