// Stand-in for the BizTalk interchange server that the BDP connector's natives submit documents
// to (no BizTalk host on this machine). Each channel keeps the documents submitted to it, in
// order. translate submits a document (its XML text) and answers a receipt holding the channel,
// the sequence number and the document as parsed; outBound submits a document and answers its
// sequence number. An empty channel, or a document that is not XML, is refused (-1).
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

    public static int translate(String document, String channel, String httpService, int request)
    {
        if (document == null || channel == null || channel.trim().length() == 0 || request == 0)
            return -1;
        int parsed;
        try
        {
            parsed = Node.getDocument(request).parseString(document);
        }
        catch (Exception notXML)
        {
            return -1;
        }
        int receipt = Node.getDocument(request).createElement("interchange");
        Node.setAttribute(receipt, "channel", channel);
        Node.setAttribute(receipt, "sequence", String.valueOf(submit(channel, document)));
        Node.appendToChildren(parsed, receipt);
        return receipt;
    }

    public static int outBound(String document, String channel, String httpService)
    {
        if (document == null || channel == null || channel.trim().length() == 0)
            return -1;
        return submit(channel, document);
    }
}
