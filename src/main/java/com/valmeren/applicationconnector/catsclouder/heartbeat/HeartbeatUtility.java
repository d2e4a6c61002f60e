package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 *
 *
 *  This class is used to clean the UDP packet contents and read values from the packets.
 */
public class HeartbeatUtility {

	private static Document doc = new Document();
	
	/**
	 * Static fields are shared by every caller, so concurrent use can overwrite them.
	 */
	private static String packetContents = null;
	
	private static String tempString = null;

	private static String result = null;

	/**
	 * Returns the command name contained in the packet.
	 * 
	 * @param packet
	 * @return the command value, or NOT_VALID_VALUE if absent.
	 */
	public static String getCommandName(byte[] packet){
		return getValue(packet, "command");
	}

	public static String getReply(byte[] packet){
		return getValue(packet, "reply");
	}

	public static String getSenderID(byte[] packet){
		return getValue(packet, "senderID");
	}

	/**
	 * Returns true also when getValue fails and gives null, as null differs from the marker.
	 */
	public static boolean isCommand(byte[] packet){
		return !"NOT_VALID_VALUE".equals(getValue(packet,"command"));
	}
	
	public static boolean isReply(byte[] packet){
		return !"NOT_VALID_VALUE".equals(getValue(packet,"reply"));
	}

	/**
	 * Parses the packet and returns the data of the given child of the heartbeat element.
	 * 
	 * @param data
	 * @param string name of the child element
	 * @return the value, or null if parsing failed.
	 */
	public static String getValue(byte[] data,String string){
		// Parsing runs on the shared static Document.
		packetContents = clean(data);
		int root=0;
		String result = null;
			try{
				root = doc.parseString(packetContents);
				int commandNode = Find.firstMatch(root,"<heartbeat><"+string+">");
				// "NOT_VALID_VALUE" is returned when there is no such element; an empty one gives "".
				result = Node.getData(commandNode,"NOT_VALID_VALUE");
			}catch(Exception e){
				CatsClouderLogger.logConsole(e);
			}finally{
				// Runs even after a parse failure, when root is still 0.
				Node.delete(root);
			}
		
		return result;
	}

	/**
	 * Returns the data of the given child of the heartbeat element in an already parsed node.
	 * 
	 * @param packet
	 * @param string name of the child element
	 * @return the value, or null if the element is not found.
	 */
	public static String getValue(int packet,String string){
		String result = null;
				int commandNode = Find.firstMatch(packet,"<heartbeat><"+string+">");
				// Find yields a value of zero or less when nothing matches, so null is returned
				// then.
				if(commandNode > 0){
					result = Node.getData(commandNode,"NOT_VALID_VALUE");
				}
		return result;
	}
	
	/**
	 * Clean the contents of the packet to be used by XPATH Parser.
	 * 
	 * @param data
	 * @return String containing contents of the packets.
	 */
	public static String clean(byte[] data){
		// Uses the platform default charset.
		tempString = new String(data);
		tempString = tempString.trim();
		// With no closing tag the index is -1 and the trimmed text is kept whole.
		int index = tempString.indexOf("</heartbeat>");
		// Adding 12, the length of "</heartbeat>", keeps the closing tag and drops trailing bytes.
		if (index >= 0)
			tempString = tempString.substring(0,index+12);
		return tempString;
	}
}
