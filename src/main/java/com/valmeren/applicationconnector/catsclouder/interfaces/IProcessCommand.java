/*
 * Command handler that registers itself and then processes raw request bytes.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

public interface IProcessCommand
{
	void register();
	void processCommand(byte[] request);
}
