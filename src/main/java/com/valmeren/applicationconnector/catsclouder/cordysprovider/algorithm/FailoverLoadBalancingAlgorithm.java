/*
 * Picks, for the first queue passed in, the process to route to, preferring processes on systems
 * named in a semicolon-separated priority list, earliest entry first. The first call reads the
 * list and, once, an optional switch-over handler class from cluster properties, falling back to
 * EIB properties when a cluster value is null. The chosen process is cached per queue name in
 * queueProcHash and reused while it is still in that queue's process list; otherwise the priority
 * search runs again. When the search lands on a different system than last time, the handler
 * receives the new system's name.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.applicationconnector.catsclouder.ClusterManagerProperties;
import com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm;
import com.valmeren.applicationconnector.catsclouder.interfaces.INodeInfo;
import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessInfo;
import com.valmeren.util.system.EIBProperties;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class FailoverLoadBalancingAlgorithm implements ILoadBalancingAlgorithm {

	private String algorithmName = "FAILOVER";

	/**
	 * Resolved IP of the system that hosted the last match of the priority search; null until the
	 * first match, so that match never triggers a switch-over.
	 */
	private String currentPrioritySystemIP = null;
	/**
	 * Parsed on the first chooseProcess call and not reloaded afterwards, since the block that
	 * fills it runs only while it is null.
	 */
	private String[] priorityList = null;
	private Properties priorityProps = new Properties();
	private Random r = new Random();
	private IFailoverSwitch switchOver = null;
	/**
	 * Becomes true only when the handler class loaded and was instantiated without error; until
	 * then no switch-over calls are made.
	 */
	private boolean requireSwitchOps = false;
	private boolean alreadyCheckedForSwitchOps = false;
	/**
	 * Maps a queue name to the process last chosen for it.
	 */
	private Hashtable queueProcHash = new Hashtable();
	private IProcessInfo currentProcess = null;
	// mutex for synchronizing the chooseProcess method
	private Object mutex = new Object();

	public FailoverLoadBalancingAlgorithm() {

	}

	public IProcessInfo chooseProcess(INodeInfo[] queues) {
		synchronized(mutex){
		// Lazy setup done on the first call.
		if (priorityList == null) {
			String list = ClusterManagerProperties.FAILOVERPRIORITIES;
			if (list == null) {
				list = EIBProperties.getProperty("wcp.catsclouder.algorithm.failover.system.priorities");
			}
			if (!alreadyCheckedForSwitchOps) {
				alreadyCheckedForSwitchOps = true;
				String switchOverClassName = ClusterManagerProperties.SWITCHNOTIFIER;
				if (switchOverClassName == null) {
					switchOverClassName = EIBProperties.getProperty("wcp.catsclouder.algorithm.failover.switch.impl");
				}
				if (switchOverClassName != null) {
					try {
						// Needs a public no-argument constructor; any exception, including a
						// ClassCastException when the class is not an IFailoverSwitch, leaves
						// switch-over disabled.
						switchOver = (IFailoverSwitch) Class.forName(switchOverClassName).newInstance();
						requireSwitchOps = true;
					} catch (Exception e) {
						requireSwitchOps = false;
					}
				}
			}
			if (CatsClouderLogger.ENABLED) {
				CatsClouderLogger.logConsole(" THE NUMBER OF THE machines in the cluster  CLUSTER IS " + list);
			}
			// For "hostA;hostB" this gives ["hostA", "hostB"]; consecutive separators yield no
			// empty entries.
			StringTokenizer stk = new StringTokenizer(list, ";");
			int numOfSystems = stk.countTokens();
			priorityList = new String[numOfSystems];
			for (int i = 0; i < numOfSystems; i++) {
				priorityList[i] = stk.nextToken();
			}

		}

		currentProcess = null;

		if (CatsClouderLogger.ENABLED) {
			CatsClouderLogger.logConsole(queues[0].getName());
		}
		// Only queues[0] is used; any further elements of the array are ignored.
		if (queueProcHash.containsKey(queues[0].getName())) {
			currentProcess = (IProcessInfo) queueProcHash.get(queues[0].getName());
		}

		if (currentProcess == null) {
			currentProcess = getProcessListOnHighestPrioritySystem(queues[0], priorityList);
			if (currentProcess == null) {
				return null;
			}
			queueProcHash.put(queues[0].getName(), currentProcess);
			if (CatsClouderLogger.ENABLED) {
				CatsClouderLogger.logConsole(" The choosen process is " + currentProcess.getIPAddress());
			}
			return currentProcess;
		} else {
			// we need to find if the priority system is still active
			// if the priority system is still active we don't need to
			// change anything
			// we still use the same system

			IProcessInfo[] processList = queues[0].getProcessList();
			List tempList = Arrays.asList(processList);
			// Membership uses the process objects' equals.
			if (tempList.contains(currentProcess)) {
				// the previously chosen process is still in the process list
				if (CatsClouderLogger.ENABLED) {
					CatsClouderLogger.logConsole("FOUND THE SAME PROCESS " + currentProcess.getName());
				}
				return currentProcess;
			} // the systems was removed from the queue process list
			// we need to select a new one
			currentProcess = getProcessListOnHighestPrioritySystem(queues[0], priorityList);
				if (currentProcess == null) {
					// No priority system has a process, so the cache entry is dropped and the next
					// call searches from scratch.
					queueProcHash.remove(queues[0].getName());
					return null;
				}
				queueProcHash.put(queues[0].getName(), currentProcess);
				if (CatsClouderLogger.ENABLED) {
					CatsClouderLogger.logConsole(" The choosen process is " + currentProcess.getName());
				}
				if (CatsClouderLogger.ENABLED) {
					CatsClouderLogger.logConsole(" The size of the priority list is " + priorityList.length);
				}
				return currentProcess;
		}
		}
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	/**
	 * Walks the priority entries in order and, for each, scans the queue's processes for one whose
	 * IP equals the entry's resolved address. The first entry with any matching process wins, and
	 * within it the earliest matching process in the list.
	 */
	private synchronized IProcessInfo getProcessListOnHighestPrioritySystem(INodeInfo queue, String[] priorityList) {
		try {
			IProcessInfo[] fullProcessList = queue.getProcessList();

			for (int currentMachine = 0; currentMachine < priorityList.length; currentMachine++) {
				for (int i = 0; i < fullProcessList.length; i++) {
					// An entry that cannot be resolved throws, and the catch below makes the whole
					// search return null.
					String temp = InetAddress.getByName(priorityList[currentMachine]).getHostAddress();
					if (CatsClouderLogger.ENABLED) {
						CatsClouderLogger.logConsole(" current system we are checking for" + temp);
					}
					if (CatsClouderLogger.ENABLED) {
						CatsClouderLogger.logConsole(" previous high priority system is " + currentPrioritySystemIP);
					}
					if (temp.equals(fullProcessList[i].getIPAddress())){
						// Switch-over fires only when a previous system was recorded and differs;
						// the handler gets the entry as written in the list, not the resolved IP.
						if(!temp.equals(currentPrioritySystemIP) && currentPrioritySystemIP!=null){
							if(requireSwitchOps){
								switchOver.doSwitchOverOperations(priorityList[currentMachine]);
							}
						}
						currentPrioritySystemIP = temp;
						return fullProcessList[i];
					}
				}
			}
			return null;
		} catch (Exception e) {
			if (CatsClouderLogger.ENABLED) {
				CatsClouderLogger.logConsole(e);
			}
			return null;
		}
	}

}
