/*
 * Contract for assembling client requests from buffered channel data into a SuperList. It tracks
 * the last request for each SelectionKey so that request can be fetched or dropped.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

import com.valmeren.applicationconnector.catsclouder.CatsClouderException;
import com.valmeren.applicationconnector.catsclouder.SuperList;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public interface IBuildClientRequest 
{
	void buildClientRequest(ByteBuffer clientRequestData,SuperList list, SelectionKey key) throws CatsClouderException;
	IClientRequest getLastRequest(SelectionKey key);
	void dropLastRequest(SelectionKey key);
}
