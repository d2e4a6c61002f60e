/*
 * The storage contract for blocked IP addresses and user DNs. Blacklist sends each add, remove and
 * lookup to every registered implementation.
 */
package com.valmeren.security.blacklist;

import com.valmeren.directory.soap.DN;

import java.net.InetAddress;

public interface IDumper 
{

	public void addIPList(InetAddress iPaddress);
	
	public void addUser(DN dn);
	
	public void removeUSer(DN dn);
	
	public void removeIPList(InetAddress iPaddress);
	
	public boolean containsUser(DN dn);
	
	public boolean containsInetAddress(InetAddress iPaddress);
}
