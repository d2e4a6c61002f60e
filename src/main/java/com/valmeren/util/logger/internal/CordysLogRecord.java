package com.valmeren.util.logger.internal;

import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;

/**
 * This class is used to represent log records that can be rendered by a custom look &amp; feel (like by CordysRenderer)
 */
public class CordysLogRecord
{
	/**
	 * Text to be used when an item is unknown
	 */
	private static final String UNKNOWN = "__Unknown__";
	/**
	 * Holds the host name of the active system
	 */
	private static final String s_hostName;
	/**
	 * Holds the process ID of the active system
	 */
	private static final String s_processId;

	/**
	 * Determine the host name and process ID of the active system
	 */
	static
	{
		// Fallback values stay in use if the lookup fails.
		String hn = "";
		String pid = "0";
		try
		{
			hn = InetAddress.getLocalHost().getHostName();

			// Keeps only the short host name, e.g. "host.domain" becomes "host".
			int dot = hn.indexOf(".");
			if (dot != -1)
			{
				hn = hn.substring(0, dot);
			}
			pid = Integer.toString(Native.getProcessId());
		}
		catch (Exception e)
		{
			// Any failure resets both values, even if the host name was already found.
			hn = "localhost";
			pid = "0";
		}
		finally
		{
			// Assigned in finally so each static final field is set exactly once on every path.
			s_hostName = hn;
			s_processId = pid;
		}
	}

	/**
	 * Represents the active user's DN
	 */
	private final String m_userDN;
	private final String m_messageID;
	private final String m_component;
	private final String m_message;

	public CordysLogRecord(int messageNode)
	{
		this(Node.writeToString(messageNode, true));
	}

	public CordysLogRecord(String message)
	{
		m_message = message;
		// The transaction is read from the constructing thread, so the record must be built on the
		// thread handling the request.
		SOAPTransaction transaction = SOAPTransaction.getCurrentSOAPTransaction();
		int request = (transaction == null) ? 0 : transaction.getRequestEnvelope();
		if (request == 0)
		{
			m_messageID = UNKNOWN;
			m_userDN = UNKNOWN;
			m_component = UNKNOWN;
		}
		else
		{
			// Each missing element falls back to UNKNOWN on its own.
			m_messageID = Find.firstDataWithDefault(request, "?<header><msg-id>", UNKNOWN);
			m_userDN = Find.firstDataWithDefault(request, "?<sender><user>", UNKNOWN);
			m_component = Find.firstDataWithDefault(request, "?<receiver><component>", UNKNOWN);
		}
	}

	/**
	 * @return Returns the message
	 */
	public String getMessage()
	{
		return m_message;
	}

	/**
	 * Wrapper to get the message (for debug purposes)
	 * 
	 * @return the message
	 */
	public String toString()
	{
		return m_message;
	}

	/**
	 * @return Returns the hostName
	 */
	public String getHostName()
	{
		return s_hostName;
	}

	/**
	 * @return Returns the m_userDN
	 */
	public String getUserDN()
	{
		return m_userDN;
	}

	/**
	 * @return Returns the m_component
	 */
	public String getComponent()
	{
		return m_component;
	}

	/**
	 * @return Returns the process ID
	 */
	public String getProcessID()
	{
		return s_processId;
	}

	/**
	 * @return Returns the m_messageID
	 */
	public String getMessageID()
	{
		return m_messageID;
	}
}
