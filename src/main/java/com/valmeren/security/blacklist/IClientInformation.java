/*
 * Supplies the two user identities and the remote address that Blacklist.isBlocked checks against
 * each store.
 */
package com.valmeren.security.blacklist;

import com.valmeren.directory.soap.DN;

import java.net.InetAddress;

public interface IClientInformation 
{
	public DN getUser();
	public DN getLogonUser();
	public InetAddress getRemoteIP();
}
