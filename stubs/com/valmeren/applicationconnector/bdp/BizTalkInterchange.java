// Stand-in for the BizTalk interchange server that the BDP connector's natives submit documents
// to (no BizTalk host on this machine). Each channel keeps the documents submitted to it, in
// order; translate submits a document and answers a receipt holding the channel, document type,
// sequence number and a copy of the document; outBound submits a document reference and answers
// its sequence number. A document type or channel that is empty is refused (-1).
package com.valmeren.applicationconnector.bdp;

import com.valmeren.xml.nom.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BizTalkInterchange
{
	private static final Map<String, List<String>> channels = new HashMap<String, List<String>>();

	private static synchronized int submit(String channel, String document)
	{
		List<String> queue = channels.get(channel);
		if (queue == null)
			channels.put(channel, queue = new ArrayList<String>());
		queue.add(document);
		return queue.size();
	}

	public static int translate(String docType, String channel, String httpService, int root)
	{
		if (docType == null || docType.trim().length() == 0 || channel == null || channel.trim().length() == 0 || root == 0)
			return -1;
		int sequence = submit(channel, Node.writeToString(root, false));
		int receipt = Node.getDocument(root).createElement("interchange");
		Node.setAttribute(receipt, "channel", channel);
		Node.setAttribute(receipt, "documentType", docType);
		Node.setAttribute(receipt, "sequence", String.valueOf(sequence));
		Node.appendToChildren(Node.duplicate(root), receipt);
		return receipt;
	}

	public static int outBound(String docType, String channel, String httpService)
	{
		if (docType == null || docType.trim().length() == 0 || channel == null || channel.trim().length() == 0)
			return -1;
		return submit(channel, docType);
	}
}
