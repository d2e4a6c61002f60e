package com.valmeren.applicationconnector.clickchoice;

import static org.junit.Assert.assertEquals;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The click-choice connector hosted by a processor. Its items come from the XML store service,
 * which no processor here can serve past the licence check, so only its own answers are checked:
 * a request without a url, and a url when the store can't be reached.
 */
public class ClickChoiceConnectorTest
{
    /**
     * A class rule, so one processor serves both calls.
     */
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.clickchoice.ClickChoiceConnector\"/>",
            new String[][] { { "GetContextItems", "<implementation type=\"ClickChoice\"/>" } });

    @Test
    public void contextItemsNeedAUrlAndTheStore() throws Exception
    {
        int response = ConnectorHost.call(host.getProcessor(), "<GetContextItems/>", Slapd.SYSTEM_ORG_USER);
        // The whole response is the failure message. A request without a url gives WCP-5-0002.
        assertEquals(Node.writeToString(response, false), "WCP-5-0002", Find.firstData(response, "?<errorcode>", null));
        // A url is given but the store can't be reached, which gives WCP-5-0004.
        response = ConnectorHost.call(host.getProcessor(), "<GetContextItems><url>/apps/orders</url></GetContextItems>", Slapd.SYSTEM_ORG_USER);
        assertEquals(Node.writeToString(response, false), "WCP-5-0004", Find.firstData(response, "?<errorcode>", null));
    }
}
