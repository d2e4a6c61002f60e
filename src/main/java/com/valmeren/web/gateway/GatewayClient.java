/*
 * Holds a caller's operating-system identity, organizational user and IP address as strings and
 * converts them on request. The two identities go through DN.getDN. The address goes through an
 * InetAddress lookup, which yields null when the host cannot be resolved.
 */
package com.valmeren.web.gateway;

import com.valmeren.directory.soap.DN;
import com.valmeren.security.blacklist.IClientInformation;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GatewayClient implements IClientInformation
{
	private String organizationaluser;
	private String osidentity;
	private String ipaddress;

	public GatewayClient(String osidentity, String organizationaluser, String ipaddress) 
	{
		this.organizationaluser = organizationaluser;
		this.osidentity = osidentity;
		this.ipaddress  = ipaddress;
	}
	
	public DN getUser()
	{
		return DN.getDN(organizationaluser);
	}

	public DN getLogonUser()
	{
		return DN.getDN(osidentity);
	}

	public InetAddress getRemoteIP()
	{
		try {
			return InetAddress.getByName(ipaddress);
		} catch (UnknownHostException unkmownHostException) {
		}
		return null;
	}
}
