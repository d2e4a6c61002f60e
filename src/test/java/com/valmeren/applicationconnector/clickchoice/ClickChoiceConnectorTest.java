package com.valmeren.applicationconnector.clickchoice;

import static org.junit.Assert.assertEquals;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.soap.UserCall;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The click-choice connector hosted by a processor. Its items come from the XML store service,
 * which no processor here can serve past the licence check, so only its own answers are checked:
 * a request without a url, and a url when the store can't be reached.
 */
public class ClickChoiceConnectorTest
{
    private static ConnectorHost host;

    @BeforeClass
    public static void open() throws Exception
    {
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.clickchoice.ClickChoiceConnector\"/>",
            new String[][] { { "GetContextItems", "<implementation type=\"ClickChoice\"/>" } });
    }

    @AfterClass
    public static void close() throws Exception
    {
        host.close();
    }

    @Test
    public void contextItemsNeedAUrlAndTheStore() throws Exception
    {
        int response = UserCall.call(host, "<GetContextItems/>", Slapd.SYSTEM_ORG_USER);
        assertEquals(Node.writeToString(response, false), "WCP-5-0002", Find.firstData(response, "?<errorcode>", null));
        response = UserCall.call(host, "<GetContextItems><url>/apps/orders</url></GetContextItems>", Slapd.SYSTEM_ORG_USER);
        assertEquals(Node.writeToString(response, false), "WCP-5-0004", Find.firstData(response, "?<errorcode>", null));
    }
}
