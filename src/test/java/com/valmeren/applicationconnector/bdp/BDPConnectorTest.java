package com.valmeren.applicationconnector.bdp;

import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Node;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The BDP connector hosted by a processor over the BizTalk stand-in: documents submitted to a
 * channel for translation and outbound, and a request without a channel answered with the
 * connector's fault.
 */
public class BDPConnectorTest
{
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.bdp.BDPMapper\"><location>orders</location></configuration>", new String[][] {
            {"Translate", "<implementation type=\"BDP\"><translation/></implementation>"},
            {"Submit", "<implementation type=\"BDP\"><outbound/></implementation>"}});

    @Test
    public void submitsDocuments() throws Exception
    {
        String receipt = Node.writeToString(host.call("<Translate><channel>orders</channel><document><order><id>7</id></order></document></Translate>"), false);
        assertTrue(receipt, receipt.contains("<interchange channel=\"orders\" sequence=\"1\"><order><id>7</id></order></interchange>"));
        String out = Node.writeToString(host.call("<Submit><channel>orders</channel><document><order><id>8</id></order></document></Submit>"), false);
        assertTrue(out, out.indexOf("Fault") < 0);
    }

    @Test
    public void missingChannelIsAFault() throws Exception
    {
        String fault = Node.writeToString(host.call("<Translate><document><order/></document></Translate>"), false);
        assertTrue(fault, fault.contains("BIZTALK.TRANSLATION") && fault.contains("WCP-5-0020"));
    }
}
