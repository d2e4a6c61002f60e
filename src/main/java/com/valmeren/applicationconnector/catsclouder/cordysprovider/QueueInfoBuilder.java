package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildNodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

/**
 * QueueInfoBuilder
 * This class is QueueInfoBuilder implements the interface IBuildNodeInfo.
 */
public class QueueInfoBuilder implements IBuildNodeInfo
{
	static ProcessInfoBuilder processInfoBuilder = null;
	
	static
	{
		try {
			// The builder is created once, when the class loads. If that fails, the error is
			// logged and the field stays null.
			processInfoBuilder = (ProcessInfoBuilder)Class.forName("com.valmeren.applicationconnector.catsclouder.cordysprovider.ProcessInfoBuilder").newInstance();
		} 
		catch (Exception ex)
		{
			CatsClouderLogger.logConsole(ex);
		}
	}
	
	/** 
	 * This method implements the method from the IBuildNodeInfo interface
	 * This method returns an instance of the queueinfo for the given data.
	 * What is setup is a ProcessInfo inside a QueueInfo.
	 * ProcessInfo is a singleton object for each SOAPProcessor
	 * QueueInfo is a singleton object for each Queue.
	 */
	public INodeInfo getInstance(byte[] data)
	{
		// The bytes are decoded with the platform default charset. On failure the queue may be
		// null, or returned without the new process.
		INodeInfo queue = null;
		
		try {
			PingUtil pack = PingUtil.getInstance(new String(data));
						
			// The queue is found or created from the ping's queuename field. The processor is then
			// registered under its own name, so repeated pings update one entry.
			queue = QueueInfo.getInstance(pack.get("queuename"));
			IProcessInfo process = processInfoBuilder.getInstance(pack.getHashtable());
			queue.addProcess(process);
			
			
		} catch (Exception ex) {
			CatsClouderLogger.logConsole(ex);
		}
		return queue;
	}
	
	/**
	 * Unlike getInstance, this lets exceptions reach the caller.
	 */
	public IProcessInfo getProcessInfo(byte[] data)
	{
			PingUtil pack = PingUtil.getInstance(new String(data));
			
			
			IProcessInfo process = processInfoBuilder.getInstance(pack.getHashtable());
			return process;
	}

	public INodeInfo getInstance(String queueName) {
		INodeInfo queue = QueueInfo.getInstance(queueName);
		return queue;
	}
}
