/*
 * An in-memory IDumper that keeps blocked hosts as address strings and blocked users as RFC-format
 * DN strings. Both lists are static, so every instance shares the same contents.
 */
package com.valmeren.security.blacklist;

import com.valmeren.directory.soap.DN;

import java.net.InetAddress;
import java.util.Vector;

public class BlacklistDump implements IDumper
{
	private static Vector ipList = new Vector();
	private static Vector userList = new Vector();
	
	public BlacklistDump(){}
	
	public void addIPList(InetAddress iPaddress)
	{
		synchronized(ipList)
		{
			// Stores the textual address, so lookups compare strings rather than InetAddress
			// objects.
			if(iPaddress.getHostAddress() != null)
				ipList.add(iPaddress.getHostAddress());
			else if(iPaddress.getHostName() != null)
				ipList.add(iPaddress.getHostAddress());
		}
	}
	
	public void addUser(DN dn)
	{
		synchronized(userList)
		{
			// Null DNs and DNs whose RFC string is empty are ignored.
			if(dn != null && !dn.toRFCString().equals(""))
			userList.add(dn.toRFCString());
		}
	}
	
	public void removeUSer(DN dn)
	{
		synchronized(userList)
		{
			// Vector.remove drops only the first equal entry. A user added twice therefore stays
			// listed until removed twice.
			if(dn != null && !dn.toRFCString().equals(""))
			userList.remove(dn.toRFCString());
		}
	}
	
	public void removeIPList(InetAddress iPaddress)
	{
		synchronized(ipList)
		{
			if(iPaddress.getHostAddress() != null)
				ipList.remove(iPaddress.getHostAddress());
			else if(iPaddress.getHostName() != null)
				ipList.remove(iPaddress.getHostName());
		}
	}
	
	public boolean containsUser(DN dn)
	{
		// Unlike addUser, this has no null check, so dn must not be null.
		return userList.contains(dn.toRFCString());
	}
	
	public boolean containsInetAddress(InetAddress iPaddress)
	{
		// The host counts as blocked if either its address text or its host name is stored.
		if(ipList.contains(iPaddress.getHostAddress()))
			return true;
		else 
		return ipList.contains(iPaddress.getHostName());
	}
}
