/*
 * Turns a ping table with the keys soapprocessorname, queuename, host and port into the shared
 * SoapProcessInfo for that processor name. It then fills in the instance's queue, address and
 * port.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.interfaces.IBuildProcessInfo;
import com.valmeren.applicationconnector.catsclouder.cordysprovider.interfaces.ISoapProcessInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

import java.util.Hashtable;

/**
 * ProcessInfoBuilder class
 * This class implements the IBuildProcessInfo interface and initiates getting
 * an instance of ProcessInfo.
 */
public class ProcessInfoBuilder implements IBuildProcessInfo
{
	public IProcessInfo getInstance(Object info)
	{
		ISoapProcessInfo processInfo = null;
		try {			
			// A non-Hashtable argument throws here, so null is returned after logging.
			Hashtable infoTable = (Hashtable)info;
			String processName = (String)infoTable.get("soapprocessorname"); //name of the process
			// The instance is fetched or created by name, so repeated pings for one processor
			// update the same object.
			processInfo = SoapProcessInfo.getInstance(processName);
			
			String queueName = (String)infoTable.get("queuename");
			String ipAddress = (String)infoTable.get("host");
			String port = (String)infoTable.get("port");						
			
			processInfo.setQueueName(queueName);
			processInfo.setIPAddress(ipAddress);
			// A missing or non-numeric port throws and is logged; the instance is still returned,
			// with its queue and address already set and its earlier port kept.
			processInfo.setPort(Integer.parseInt(port));
			
		} catch (Exception ex)
		{
			CatsClouderLogger.logConsole(ex);
		}		
		return processInfo;
	}
	
	public IProcessInfo getInstance(String processName) {
		return SoapProcessInfo.getInstance(processName);
	}
}
