/*
 * An IDumper that persists blocked hosts and users as multi-valued entries in the blacklist
 * security properties. Each change reads the whole list and writes it back. On lookup, stored host
 * entries act as regular expressions, so one entry can cover a range of addresses. Removal blanks
 * matching entries instead of shortening the list.
 */
package com.valmeren.security.blacklist;

import com.valmeren.directory.soap.DN;
import com.valmeren.util.system.SecurityProperties;

import java.net.InetAddress;
import java.util.regex.Pattern;

public class BlacklistFileDump implements IDumper
{
	public BlacklistFileDump()
	{
	}

	public void addIPList(InetAddress ipAddress)
	{
		// Appends the address text and then, separately, the host name, so one call usually adds
		// two entries. Each append re-reads the list, so the second write keeps the first.
		if(ipAddress.getHostAddress() != null)
		{
			String[]	ips		=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.ip");
			String[]	newips	=	new String[ips.length + 1];
			if ( ips.length > 0 )
				System.arraycopy(ips, 0, newips, 0, ips.length);
			newips[ips.length]	=	ipAddress.getHostAddress();
			SecurityProperties.setProperty("blacklist", "bus.blacklist.ip", newips);
		}
		// InetAddress.getHostName may perform a reverse DNS lookup here.
		if(ipAddress.getHostName() != null)
		{
			String[]	ips		=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.ip");
			String[]	newips	=	new String[ips.length + 1];
			if ( ips.length > 0 )
				System.arraycopy(ips, 0, newips, 0, ips.length);
			newips[ips.length]	=	ipAddress.getHostName();
			SecurityProperties.setProperty("blacklist", "bus.blacklist.ip", newips);
		}
	}
	
	public void addUser(DN dn)
	{
		String[]	users		=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.user");
		String[]	newUsers	=	new String[users.length + 1];
		if ( users.length > 0 )
			System.arraycopy(users, 0, newUsers, 0, users.length);
		// Duplicates are not checked, so the same DN can be listed more than once.
		newUsers[users.length]	=	dn.toRFCString();
		SecurityProperties.setProperty("blacklist", "bus.blacklist.user", newUsers);
	}
	
	public void removeUSer(DN dn)
	{
		String[]	users	=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.user");
		for ( int i = 0; i < users.length; i++ )
		{
			// Matching entries become empty strings rather than being removed, so the stored array
			// keeps its length.
			if ( users[i].equals(dn.toRFCString()) )
				users[i]	=	"";
		}
		SecurityProperties.setProperty("blacklist", "bus.blacklist.user", users);
	}
	
	public void removeIPList(InetAddress iPaddress)
	{
		String[]	ips		=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.ip");
		for ( int i = 0; i < ips.length; i++ )
		{
			if ( ips[i].equals(iPaddress.getHostName()) )
			{
				// Both the host name and the address text are blanked, mirroring the two entries
				// that addIPList writes.
				ips[i]	=	"";
			}
			if ( ips[i].equals(iPaddress.getHostAddress()) )
			{
				ips[i]	=	"";
			}
		}
		SecurityProperties.setProperty("blacklist", "bus.blacklist.ip", ips);
	}
	
	public boolean containsUser(DN dn)
	{
		String[]	users	=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.user");
		if(users != null)
		{
			for ( int i = 0; i < users.length; i++ )
			{
				// Each stored string is parsed back into a DN and compared by DN equality rather
				// than as text.
				if ( DN.getDN(users[i]).equals(dn) )
					return true;
			}
		}
		else
			return false;
		return false;
	}
	
	
	public boolean containsInetAddress(InetAddress iPaddress)
	{
		String[]	ipList		=	SecurityProperties.getPropertyValues("blacklist", "bus.blacklist.ip");
		for(int i = 0; i < ipList.length; i++)
		{
			if((iPaddress.getHostAddress() !=null) || (iPaddress.getHostAddress() !=""))
			{
				String clientIPAddress = iPaddress.getHostAddress();
				// Against each stored entry in turn, the address text is tried before the host
				// name.
				if(isValidAddress(ipList[i], clientIPAddress))
					return true;
			}
			if((iPaddress.getHostName() != null) || (iPaddress.getHostName() != ""))
			{
				String clientIPAddress = iPaddress.getHostName();
				if(isValidAddress(ipList[i], clientIPAddress))
					return true;
			}
		}
		return false;
	}
	
	private boolean isValidAddress(String blackIPAddress, String clientIPAddress)
	{
		Pattern regex = Pattern.compile(blackIPAddress);
		return regex.matcher(clientIPAddress).matches();
	}
}
