package com.valmeren.util.multicast;

import com.valmeren.util.system.EIBProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Multicast utility protocol to send messages across backend servers.
 * The default port for multicast communication is 3899.
 * 
 */
public class MulticastProtocol
{
	// Multicast variables
	private static InetAddress multicastGroup = null;
	/**
	 * 0 means the port has not been loaded yet.
	 */
	private static int multicastPort = 0;

	/**
	 * Write the multicast byte[] to the stream.
	 * 
	 * @param inputStream
	 *            Stream to write to.
	 * @param dataToWrite
	 *            byte[] to write.
	 * @throws IOException
	 *             Thrown when there is an exception with the message.
	 */
	public static void write(DataOutputStream inputStream, byte[] dataToWrite) throws IOException
	{
		int dataSize = dataToWrite.length;

		// Locking the stream keeps the length prefix and its payload together when several threads
		// write frames.
		synchronized (inputStream)
		{
			inputStream.writeInt(dataSize);
			inputStream.write(dataToWrite, 0, dataSize);
		}

		inputStream.flush();
	}

	/**
	 * Read from the input stream.
	 * 
	 * @param inputStream
	 *            Stream to read from.
	 * @return byte[] The byte[] read from the input stream.
	 * @throws IOException
	 *             Thrown when there is an exception with the message.
	 */
	public static byte[] read(DataInputStream inputStream) throws IOException
	{
		// A frame is a 4-byte big-endian length followed by that many bytes. readFully blocks
		// until all of them arrive or throws EOFException.
		int messageSize = inputStream.readInt();

		byte[] message = new byte[messageSize];
		inputStream.readFully(message, 0, messageSize);

		return message;
	}

	/**
	 * Get the multicast group to receive messages on.
	 * 
	 * @return InetAddress MulticastGroup IP address that will be used
	 * @throws UnknownHostException
	 *             Not resolvable host.
	 */
	public static synchronized InetAddress getMulticastGroup() throws UnknownHostException
	{
		// The group is resolved once and then cached for the life of the JVM.
		if (multicastGroup == null)
		{
			String strMulticastIP = EIBProperties.getProperty("ldap.multicast.ip");

			if (strMulticastIP == null)
			{
				String strLDAPServer = EIBProperties.getProperty("ldap.server");

				// Note that ldap.server can contain port information in the
				// form "host:port".
				// This should be taken into account.
				// Remove it, we're only interested in the host.
				int firstColon = strLDAPServer.indexOf(":");
				// Only the host part is kept, so "host:port" resolves the same as "host".
				if (firstColon >= 0)
				{
					strLDAPServer = strLDAPServer.substring(0, firstColon);
				}

				strMulticastIP = InetAddress.getByName(strLDAPServer).getHostAddress();

				// Derive the multicast group from the LDAP server address
				// by setting the first octet to 230.
				int firstDot = strMulticastIP.indexOf(".");

				// For an IPv4 address, the first octet becomes 230 and the other three are kept,
				// which puts the group in the multicast range.
				strMulticastIP = "230" + strMulticastIP.substring(firstDot);
			}

			multicastGroup = InetAddress.getByName(strMulticastIP);
		}

		return multicastGroup;
	}

	/**
	 * Get the multicast port to send the messages on.
	 * 
	 * @return int Multicast port.
	 */
	public static int getMulticastPort()
	{
		if (multicastPort == 0)
		{
			multicastPort = EIBProperties.getInteger("ldap.multicast.port", 3899);

			// The default 3899 is used both when the property is missing and when it is below
			// 1024.
			if (multicastPort < 1024)
			{
				// Ports below 1024 fall back to the default port.
				multicastPort = 3899;
			}
		}

		return multicastPort;
	}
}
