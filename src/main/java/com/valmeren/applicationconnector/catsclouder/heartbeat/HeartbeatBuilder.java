/*
 * Static registry that maps heartbeat names to packet builders; each builder adds itself through
 * register, and senders fetch one by name and call buildHeartbeatPacket.
 */
package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.xml.nom.Document;

import java.util.Hashtable;

/**
 * This class calls build of different packets.
 */
public class HeartbeatBuilder {

	private static Document doc = new Document();
	
	private static Hashtable handlers = new Hashtable();
	
	public static void registerHandler(String commandName,IBuildHeartbeatPacket handler){
		// Registering a name again replaces the earlier handler.
		handlers.put(commandName,handler);
	}
	
	/**
	 * An unregistered name yields null, so chaining buildHeartbeatPacket on the result then throws
	 * NullPointerException.
	 */
	public static IBuildHeartbeatPacket getHandler(String commandName){
		if(handlers.containsKey(commandName)){
			return (IBuildHeartbeatPacket)handlers.get(commandName);
		}else{
			return null;
		}
	}
}
