/*
 * Hands newly connected channels in arrival order to a selector thread: push queues a channel
 * under the list lock and wakes the selector, which then drains the list with removeFirst.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class ConnectionList 
{
	private LinkedList list = new LinkedList();
	private Selector selectorToNotify;
	
	public ConnectionList(Selector sel)
	{
		selectorToNotify = sel;
	}
	
	public void push(SocketChannel newlyConnectedChannel)
	{
		synchronized(list)
		{
			list.add(newlyConnectedChannel);
		}
		selectorToNotify.wakeup();
	}
	
	public SocketChannel removeFirst()
	{
		SocketChannel firstChannel = null;
		
		synchronized(list){		
		// Returns null when empty instead of throwing.
		if(list.size()==0)
			return null;
	
		firstChannel = (SocketChannel)list.removeFirst();
	
		}
		return firstChannel;
	}

	/**
	 * Must be called when the selector is replaced, or push keeps waking the old one.
	 */
	public void updateSelector(Selector sel)
	{
		selectorToNotify = sel;
	}

	public int size()
	{
		return list.size();
	}
}
