/*
 * Describes one process in the cluster by name, host computer name, IP address and port. Separate
 * flags say whether it is enabled and whether it is free.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

public interface IProcessInfo 
{
	public void setName(String processName);
	public void setComputerName(String computerName);
	public void setPort(int port);
	public void setIPAddress(String IPAddress);
	public void setEnabled(boolean enabled);
	
	public String getName();
	public String getComputerName();
	public int getPort();
	public String getIPAddress();
	public boolean isEnabled();
	
	public void setFree(boolean free);
	public boolean isFree();

}
