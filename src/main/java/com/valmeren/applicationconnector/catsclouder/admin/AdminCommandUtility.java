/*
 * Reads fields out of heartbeat XML packets. Each method trims the packet to end at the closing
 * heartbeat tag and parses it with one shared Document. It then finds the first element at the
 * given path under heartbeat and returns its text, or, for the is-methods, whether it exists.
 * Every method is synchronized static, so callers on different threads take turns with that shared
 * parser. A parse failure prints a stack trace and gives null or false.
 */
package com.valmeren.applicationconnector.catsclouder.admin;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * this utility is used to help interpret the command/heartbeat responses
 * it will help users to know what to do durin a heartbeat or a cmd. 
 */
public class AdminCommandUtility {

	/**
	 * Every call uses this one Document; the class lock held by each synchronized method keeps two
	 * parses from running on it at once.
	 */
	private static Document doc = new Document();

	public synchronized static String getCommandName(byte[] packet) {
		String cmd = null;
		packet = clean(packet);
		try{
			int root = doc.parseString(new String (packet));
			int commandNode = Find.firstMatch(root, "<heartbeat><command>");
			cmd = Node.getData(commandNode, "NOT_VALID_COMMAND");
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return cmd;
	}
	
	public synchronized static String getReply(byte[] packet) {
		String reply = null;
		packet = clean(packet);
		try{
			int root = doc.parseString(new String (packet));
			int commandNode = Find.firstMatch(root, "<heartbeat><reply>");
			reply = Node.getData(commandNode, "NOT_VALID_REPLY");
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return reply;
	}
	
	public synchronized static String getSenderID(byte[] packet) {
		String id = null;
		packet = clean(packet);
		try{
			int root = doc.parseString(new String (packet));
			int commandNode = Find.firstMatch(root, "<heartbeat><senderID>");
			id = Node.getData(commandNode, "NOT_VALID_ID");
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return id;
	}
	
	public synchronized static boolean isCommand(byte[] packet) {
		boolean iscmd = false;
		packet = clean(packet);
		try{
			int root = doc.parseString(new String (packet));
			int commandNode = Find.firstMatch(root, "<heartbeat><command>");
			// A result of 0 is taken as no match, as getValue also does.
			if (commandNode != 0) iscmd = true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return iscmd;
	}

	public synchronized static boolean isReply(byte[] packet) {
		boolean iscmd = false;
		packet = clean(packet);
		try{
			int root = doc.parseString(new String (packet));
			int commandNode = Find.firstMatch(root, "<heartbeat><reply>");
			if (commandNode != 0) iscmd = true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return iscmd;
	}
	
	public synchronized static String getValue(byte[] packet, String node) {
		String value = null;
		packet = clean(packet);
		try{
			int root = doc.parseString(new String (packet));
			int commandNode = Find.firstMatch(root, "<heartbeat><" + node + ">");
			// A missing element yields null.
			if (commandNode == 0)
				return null;
			else{
				value = Node.getData(commandNode, "NOT_VALID_VALUE");
				return value;
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	private synchronized static byte[] clean(byte[] packet) {
		String repFull = new String(packet);
		repFull = repFull.trim();
		int index = repFull.indexOf("</heartbeat>");
		// With no closing tag the index is -1 and the trimmed text is kept whole.
		if (index >= 0)
			repFull = repFull.substring(0, index + 12);
		return repFull.getBytes();
	}
}
