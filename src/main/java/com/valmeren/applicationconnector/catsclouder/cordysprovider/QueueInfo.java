package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;

import java.util.HashMap;

/**
 * Class QueueInfo
 * This class is a QueueInfo. It implements the INodeInfo Interface.
 */
public class QueueInfo implements INodeInfo
{
	private String name;
	private long memory;
	private long speed;
	private int priority;
	private boolean isEnabled;
	private HashMap processList;
	/**
	 * The registry holds one QueueInfo per queue name for the whole JVM, and entries are never
	 * removed.
	 */
	private static HashMap instances = new HashMap();
	
	{
		// New queues start enabled with an empty process list. Memory, speed and priority stay
		// zero until set.
		isEnabled = true;
		processList = new HashMap();
	}
	
	private QueueInfo(String name)
	{
		this.name = name;
	}
	
	/**
	 * This method returns the QueueInfo for the given queue name,
	 * creating and registering it if it does not exist yet.
	 * @param name 
	 * @return QueueInfo
	 */
	public static QueueInfo getInstance(String name)
	{
		// Both branches end the same way: return the instance registered under name, or create and
		// register one.
		if(instances.size() == 0) {
			QueueInfo queueInfo = new QueueInfo(name);
			instances.put(name, queueInfo);
			return queueInfo;
		}
		else
		{
			if(instances.containsKey(name)) {
				QueueInfo queueInfo = (QueueInfo)instances.get(name);
				return queueInfo;
			}
			else {				
				QueueInfo queueInfo = new QueueInfo(name);
				instances.put(name, queueInfo);
				return queueInfo;
			}			
		}					
	}
	
	/**
	 * This method returns all the instances that currently exist
	 * in the current JVM context.
	 */
	public static INodeInfo[] getAllInstances() {
		// The array is sized to the current registry count and filled from its values.
		INodeInfo[] allinstances = new INodeInfo[instances.size()];
		instances.values().toArray(allinstances);
		return allinstances;		
	}
	
	/**
	 * Renaming does not re-key the registry, so getInstance still finds this queue under its
	 * original name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMemory (long memory) {
		this.memory = memory;
	}
	
	public void setProcessorSpeed(long speed) {
		this.speed = speed;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public String getName() {
		return name;
	}

	public long getMemory() {
		return memory;
	}

	public long getProcessorSpeed() {
		return speed;
	}


	public int getPriority()
	{
		return priority;
	}

	/** 
	 * This method is implemented from the INodeInfo interface.
	 * returns processList
	 */
	public IProcessInfo[] getProcessList()
	{
		// The returned array is a snapshot, and later adds or removals do not change it.
		IProcessInfo[] returnList = new IProcessInfo[processList.size()];
		
		synchronized(processList)
		{
			processList.values().toArray(returnList);
		}
		return returnList;
	}
	
	/** 
	 * This method is implemented from the INodeInfo interface.
	 * returns isEnabled
	 */
	public boolean isEnabled()
	{
		return isEnabled;
	}
	
	/** 
	 * This method is implemented from the INodeInfo interface.
	 * adds the Process to this QueueInfo's Process List
	 * @param process
	 */
	public void addProcess(IProcessInfo process)
	{
		synchronized(processList)
		{
			// Processes are keyed by name, so adding one with an existing name replaces the
			// earlier entry.
			processList.put(process.getName(), process);
		}
	}
	
	/** 
	 * This method is implemented from the INodeInfo interface.
	 * removes the Process from this QueueInfo's Process List
	 * @param process
	 */
	public void removeProcess(IProcessInfo process)
	{
		synchronized(processList)
		{
			processList.remove(process.getName());
		}	
	}
	
	public void removeProcess(String processName)
	{
		synchronized(processList)
		{
			// An unknown name is ignored.
			if(processList.containsKey(processName)) {
				processList.remove(processName);
			}
		}
	}
	
	public IProcessInfo getProcessInfoInstance(String processName)
	{
		// This returns null when no process with that name is registered.
		return (IProcessInfo)processList.get(processName);
	}
	
	public synchronized int getNumberOfProcesses()
	{
		return processList.size();
	}
}
