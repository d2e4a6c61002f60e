/*
 * Maps each selection key to the last client request pushed for it. The table is static, so every
 * instance shares it, and a later push for a key replaces the earlier request.
 */
package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import java.nio.channels.SelectionKey;
import java.util.Hashtable;

class TempRequestList
{
	private static Hashtable list = new Hashtable();
	public void push(SelectionKey ky, ClientRequest req) {
		list.put(ky,req);
	}
	
	public ClientRequest getLastRequest(SelectionKey ky)
	{
		synchronized(list)
		{
			if(list.containsKey(ky)) {
				return (ClientRequest)list.get(ky);
			}
			else {
				return null;
			}
		}		
	}
	
	public void removeLastRequest(SelectionKey ky)
	{
		synchronized(list)
		{
			if(list.containsKey(ky)) {
				list.remove(ky);
			}
		}
	}
}
