package com.valmeren.directory.soap;

import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.util.logger.CordysLogger;

/**
 * A listener that hands received messages to the waiter registered for their message id.
 *
 */
public class Listener implements MessageListener{
	static CordysLogger directoryLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

	public void onReceive(Message msg) {
		// The id is taken from the raw message bytes without parsing the XML, and may be null if
		// no msg-id element is present.
		String id = getMessageId(msg.getText());
		// A message whose id has no registered waiter is only logged and then dropped.
		if (!Waiter.notify(id, msg)) {
			if (directoryLogger.isWarningEnabled()) {
				directoryLogger.warn("A message " + msg.toString() + " with id " + id + " was received, but no waiter was available. It will be ignored");
			}
		}
	}
		
	/**
	 * Tries to extract the text inside an element \<msg-id> by scanning the raw bytes.
	 * 
	 * @param bytes the array of bytes representing an XML document
	 * @return the message id, or null if none was found
	 */
	String getMessageId(byte[] bytes) {
		// The bound stops 8 bytes early so the eight-byte start tag check never reads past the end
		// of the array.
		for (int i = 0; i < bytes.length - 8; i++) {
			if (matchStartTag(bytes, i)) {
				int j = i + "<msg-id>".length();
				// The end tag is nine bytes long, so k stops early enough that matchEndTag stays
				// inside the array. The id is decoded with the platform default charset.
				for (int k = j; k < bytes.length - "</msg-id>".length(); k++) {
					if (matchEndTag(bytes, k)) {
						return new String(bytes, j, k - j);
					}
				}
			}
		}
		return null;
	}
	
	boolean matchStartTag(byte[] bytes, int offset) {
		return bytes[offset + 0] == '<' && 
		bytes[offset + 1] == 'm' && 
		bytes[offset + 2] == 's' &&
		bytes[offset + 3] == 'g' &&
		bytes[offset + 4] == '-' &&
		bytes[offset + 5] == 'i' &&
		bytes[offset + 6] == 'd' &&
		bytes[offset + 7] == '>';
	}
	
	boolean matchEndTag(byte[] bytes, int offset) {
		return bytes[offset + 0] == '<' && 
		bytes[offset + 1] == '/' &&
		bytes[offset + 2] == 'm' && 
		bytes[offset + 3] == 's' &&
		bytes[offset + 4] == 'g' &&
		bytes[offset + 5] == '-' &&
		bytes[offset + 6] == 'i' &&
		bytes[offset + 7] == 'd' &&
		bytes[offset + 8] == '>';
	}
}
