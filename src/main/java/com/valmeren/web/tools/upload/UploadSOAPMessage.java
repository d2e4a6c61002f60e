/*
 * Wraps an XML node handle as a transport message. Its text is serialized from the node each time
 * it is requested, so later edits to the tree appear in the output.
 */
package com.valmeren.web.tools.upload;

import com.valmeren.transport.Message;
import com.valmeren.xml.nom.Node;

import java.io.UnsupportedEncodingException;

public class UploadSOAPMessage extends Message{
	
	private int xmlRoot = 0;

	public UploadSOAPMessage(int root) {
		super(null);
		this.xmlRoot = root;
	}

	public UploadSOAPMessage(int root, String[] targets) {
		this(root);
		setTargets(targets);
	}

	public byte[] getText() {
		return Node.write(xmlRoot, false);
	}

	public String toString() {
		try {
			// Decodes the bytes as UTF-8, and falls back to the platform charset if UTF-8 is
			// reported unsupported.
			return new String(Node.write(xmlRoot, true), "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			return new String(Node.write(xmlRoot, true));
		}
	}

}
