/*
 * Fans blacklist changes and lookups out to a list of IDumper stores, and passes SOAP traffic to a
 * background daemon. The store list and the daemon are static, so every Blacklist instance shares
 * them. A store registered through one instance is therefore seen by all of them, including the
 * instance that BlacklistEngine creates. Constructing the first instance starts the daemon along
 * with its request and response threads.
 */
package com.valmeren.security.blacklist;

import com.valmeren.directory.soap.DN;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

public class Blacklist 
{
	/**
	 * Holds the registered stores in insertion order; adds, removes and lookups visit them in that
	 * order.
	 */
	private static Vector blacklistdump = new Vector();
	private static BlacklistDaemon daemon;
	
	public Blacklist()
	{
		// Only the first construction creates the daemon; later instances reuse it.
		if(daemon == null)
		{
			daemon = new BlacklistDaemon();	
		}
	}
	
	public void addBlacklistDump(IDumper blackDump)
	{
		blacklistdump.addElement(blackDump);
	}
	
	public void removeBlacklistDump(IDumper blackDump)
	{
		blacklistdump.removeElement(blackDump);
	}
	
	public void addRequest(int request)
	{
		// Queues the node for the daemon's request thread, which counts it against the sending
		// user.
		daemon.updateRequest(request);
	}
	
	public void addResponse(int response)
	{
		daemon.updateResponse(response);
	}
	
	public void add(InetAddress iPaddress)
	{
		Enumeration enumeration = blacklistdump.elements();
		while(enumeration.hasMoreElements())
		{
			IDumper blackDump = (IDumper)enumeration.nextElement();
			blackDump.addIPList(iPaddress);
		}
	}
	
	public void remove(InetAddress iPaddress)
	{
		Enumeration enumeration = blacklistdump.elements();
		while(enumeration.hasMoreElements())
		{
			IDumper blackDump = (IDumper)enumeration.nextElement();
			blackDump.removeIPList(iPaddress);
		}
	}
	
	public void add(DN userDN)
	{
		Enumeration enumeration = blacklistdump.elements();
		while(enumeration.hasMoreElements())
		{
			IDumper blackDump = (IDumper)enumeration.nextElement();
			blackDump.addUser(userDN);
		}
	}
	
	public void remove(DN userDN)
	{
		Enumeration enumeration = blacklistdump.elements();
		while(enumeration.hasMoreElements())
		{
			IDumper blackDump = (IDumper)enumeration.nextElement();
			blackDump.removeUSer(userDN);
		}
	}
	
	/**
	 * Returns true at the first store that holds the user, the logon user or the remote IP. With
	 * no stores registered, nothing is blocked.
	 */
	public boolean isBlocked(IClientInformation remoteClient)
	{
		Enumeration enumeration = blacklistdump.elements();
		while(enumeration.hasMoreElements())
		{
			IDumper blackDump = (IDumper)enumeration.nextElement();
			if(blackDump.containsUser(remoteClient.getUser()))
				return true;
			if(blackDump.containsUser(remoteClient.getLogonUser()))
				return true;
			if(blackDump.containsInetAddress(remoteClient.getRemoteIP()))
				return true;
		}
		return false;
	}
	
	public UserSession getUserSession(String dn)
	{
		// Creates and caches a fresh session when the DN has none yet.
		return UserSession.getSession(dn);
	}
}
