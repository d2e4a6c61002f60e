/*
 * Holds the last reported state of one SOAP processor, with one shared object per processor name
 * kept in a static registry. getInstance returns the registered object, or creates and registers
 * one, so builders that look up the same name update one instance. Apart from isEnabled, which
 * starts true, the fields keep Java defaults until a setter is called.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.cordysprovider.interfaces.ISoapProcessInfo;

import java.util.HashMap;

/**
 * Class SoapProcessInfo
 * This class is an implementation of the ISoapProcessInfo interface 
 * and implements following information for the 
 * SOAPProcessor-specific information.
 * queueName, name, computerName, freeMemory, 
 * totalMemory, usedMemory, port, isFree, isEnabled.
 */
public class SoapProcessInfo implements ISoapProcessInfo
{
	private String queueName;
	private String name;
	private String computerName;
	private String ipAddress;
	private long freeMemory;
	private long totalMemory;
	private long usedMemory;
	private int port;
	private boolean isFree;
	private boolean isEnabled;	
	/**
	 * Maps processor name to instance; getInstance adds entries and nothing in this class removes
	 * them.
	 */
	private static HashMap instances = new HashMap();
	private static SecurityManager securityManager = System.getSecurityManager();
	
	{
		isEnabled = true;
	}
	
	private SoapProcessInfo(String name)
	{
		this.name = name;
	}
	
	/**
	 * Both branches act alike: an empty registry or an unknown name gets a new instance stored
	 * under that name, and a known name returns the stored one. A null name is stored too, since
	 * HashMap accepts a null key.
	 */
	public static SoapProcessInfo getInstance(String name)
	{
		if(instances.size() == 0) {
			SoapProcessInfo soapProcessInfo = new SoapProcessInfo(name);
			instances.put(name, soapProcessInfo);
			return soapProcessInfo;
		}
		else
		{
			if(instances.containsKey(name))
				return (SoapProcessInfo)instances.get(name);			
			else 				
			{
				SoapProcessInfo soapProcessInfo = new SoapProcessInfo(name);
				instances.put(name, soapProcessInfo);
				return soapProcessInfo;
			}
		}
	}
	
	public void setQueueName(String queueName){
		this.queueName = queueName;
	}
		
	/**
	 * Only the field changes; the registry key stays the name first given to getInstance.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}
	
	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}
	
	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}
	
	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}
	
	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public String getQueueName() {
		return queueName;
	}
	
	public String getName() {
		return name;
	}
	
	public String getComputerName() {
		return computerName;
	}
	
	public long getTotalMemory() {
		return totalMemory;
	}
	
	public long getFreeMemory() {
		return freeMemory;
	}
	
	public long getUsedMemory(){
		return usedMemory;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getIPAddress() {
		return ipAddress;
	}
	
	public boolean isFree() {
		return isFree;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
}
