package com.valmeren.util.ftp;

/**
 * @exclude
 */
public interface FTPEventListener
{
	/**
	 * This method is called when a subscribed event has been delivered. 
	 * 
	 * @param eventNode the event message, which contains &lt;event&gt; element of the accepted event notification. 
	 * @return <code>true</code> if node should be deleted.
	 */
	public boolean onReceive(int eventNode);
}
