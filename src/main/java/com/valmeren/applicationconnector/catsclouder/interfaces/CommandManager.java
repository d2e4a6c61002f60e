/*
 * Process-wide registry mapping command names to IProcessCommand handlers in one static Hashtable.
 * Registering a name again replaces its handler, and getHandler returns null for an unknown name.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

import java.util.Hashtable;

public abstract class CommandManager
{
	private static Hashtable handlers = new Hashtable();
	
	public static void registerHandler(String commandName, IProcessCommand handler)
	{
		handlers.put(commandName, handler);
	}
	
	public static IProcessCommand getHandler(String commandName)
	{
		IProcessCommand handler = null;
		if(handlers.containsKey(commandName))
		{
			handler = (IProcessCommand)handlers.get(commandName);
		}
			
		return handler;
	}
}
