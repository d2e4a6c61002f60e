/*
 * Keeps, for each SelectionKey, the ClientRequest last pushed for it, and a new push replaces the
 * old one. The table is static, so every instance shares the same entries.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.applicationconnector.catsclouder.cordysprovider.ClientRequest;

import java.nio.channels.SelectionKey;
import java.util.Hashtable;

class TempRequestList
{
	private static Hashtable list = new Hashtable();
	private static int num=0;
    public synchronized void push(SelectionKey key, ClientRequest request)
    {
        list.put(key,request);
    }

    public synchronized ClientRequest getLastRequest(SelectionKey key)
    {
        if (!list.containsKey(key))
        {
        	return null;
        }
        return (ClientRequest)list.get(key);
    }
    
    public synchronized void removeLastRequest(SelectionKey key)
    {
        if(list.containsKey(key))
        {
        }
        // Removing a key that has no entry leaves the table unchanged.
        list.remove(key);
    }
}
