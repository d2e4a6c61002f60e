package com.valmeren.applicationconnector.catsclouder.cordysprovider;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;

/**
 * Class PingUtil
 * This class acts as a singleton and allows one to load data obtained 
 * from PINGS from the SOAPProcessors.</br>
 * In this implementation, the data is populated every time a new XML Doc 
 * is received. Each child element of the ping packet is stored in a table
 * under its element name.
 */
public class PingUtil 
{
	/**
	 * The table is kept across pings, so a key that a later packet lacks keeps its earlier value.
	 */
	private Hashtable pingPack = new Hashtable();
	private static Document doc = new Document();
	private static final PingUtil instance = new PingUtil();
	
	private PingUtil()
	{
		
	}
	
	/**
	 * Each call re-parses dataPack into the single shared table. A null dataPack throws before the
	 * try.
	 */
	public static PingUtil getInstance(String dataPack)
	{
			instance.createTable(dataPack);
			return instance;
	}
	
	private void createTable(String dataPack)
	{
		// Anything after the closing tag is dropped. 13 is the tag's length, so a tag found at
		// index 100 keeps characters 0 to 112.
		int locateEnd = dataPack.indexOf("</PingPacket>");
		if(locateEnd >= 0)
			dataPack = dataPack.substring(0,locateEnd+13);
		int received = 0;
		
		try
		{
		  received = doc.parseString(dataPack);
		  int children = Node.getNumChildren(received);
		  int i = 1;
		  int child = Node.getFirstChild(received);
		  synchronized(pingPack)
		  {
		  	for(i = 1; i <= children; i++)
		  	{
		  		pingPack.put(Node.getName(child),Node.getData(child));
					
		  		child = Node.getNextSibling(child);
		  	}
			} 
		}
		catch(Exception ex)
		{
			CatsClouderLogger.logConsole(ex);
		}
		finally
		{
			// The parsed tree is freed even when parsing or reading fails.
			Node.delete(received);
			
		}
	}
	
	public synchronized String get(String attribute)
	{
		return (String)pingPack.get(attribute);
	}
	
	/**
	 * This returns the live table, not a copy.
	 */
	public synchronized Hashtable getHashtable()
	{
		return pingPack;
	}
}
