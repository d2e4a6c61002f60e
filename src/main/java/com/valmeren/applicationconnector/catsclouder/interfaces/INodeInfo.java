/*
 * Describes one cluster node by its name, memory, processor speed, priority and enabled flag. It
 * also holds the node's processes, which can be added, removed by object or by name, looked up by
 * name, or counted.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

public interface INodeInfo 
{
	public String getName();
	public long getMemory();
	public long getProcessorSpeed();
	public int getPriority();
	public IProcessInfo[] getProcessList();
	
	public void setName(String name);
	public void setMemory(long memory);
	public void setProcessorSpeed(long processorSpeed);
	public void setPriority(int priority);
	public void setEnabled(boolean isEnabled);
	
	public boolean isEnabled();
	
	public void addProcess(IProcessInfo p);
	public void removeProcess(IProcessInfo p);
	public void removeProcess(String processName);
	public IProcessInfo getProcessInfoInstance(String processName);
	public int getNumberOfProcesses();
	

}
