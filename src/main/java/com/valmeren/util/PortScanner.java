package com.valmeren.util;

import com.valmeren.soap.SOAPFault;
import com.valmeren.transport.MalformedURIException;
import com.valmeren.transport.URI;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * this class checks whether port is free or not
 */

public class PortScanner
{
	/**
	 * Returns true when a TCP connection to the URI's host and port succeeds. Any other connect
	 * failure, such as a refused connection, counts as free. UnknownHostException is an
	 * IOException, so its handler must come before the IOException one.
	 */
	public static boolean isPortInUse(String l_sURI) throws SOAPFault
	{
		//creates objects
		Socket  socket = null;
		URI uri = null;
		
		try
		{
			//Converting String into an Object
			uri = URI.createURI(l_sURI);
			
			//creates socket, throws exception if port is free
			socket = new Socket(uri.getHost(),uri.getPort());
			
			//ports is being used, closes the created socket
			socket.close();
		}
		catch (UnknownHostException x)
		{
			//Please enter Valid host
			throw new SOAPFault("Client.InvalidInformation", "Invalid Host");
		}
		catch (IOException y)
		{
			//Port is available
			return false;
		}
		catch (MalformedURIException w)
		{
			throw new SOAPFault("Client.InvalidInformation", "Invalid URI");
		}
		return true;
	}
}
