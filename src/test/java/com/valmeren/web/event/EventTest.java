package com.valmeren.web.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPModification;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.testutil.Slapd;
import com.valmeren.transport.Message;
import com.valmeren.web.WebHost;
import com.valmeren.xml.nom.Node;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An event client of the web event gateway (EventApplicationPlugin behind the ISAPI host stand-in)
 * subscribes to a subject and receives an event published on the bus. The processors refuse every
 * request on the licence, so the event service the gateway subscribes at is a bus client of this
 * test registered in LDAP as the node of the event service namespace: it takes the gateway's
 * Subscribe and sends an event to the subscriber address in it, as the event service's Publish
 * does (message id = subject).
 */
public class EventTest
{
    private static final String NODE = "cn=Web Event Service," + Slapd.SOAP_NODE.substring(Slapd.SOAP_NODE.indexOf(',') + 1);
    private static final String PROCESSOR = "cn=Web Event Processor," + NODE;
    private static final String EVENTS = "/com.valmeren.web.application.EventApplicationPlugin.wcp";
    private static final CompletableFuture<String[]> subscribe = new CompletableFuture<>();
    private static Connector eventService;

    @BeforeClass
    public static void startEventService() throws Exception
    {
        WebHost.start();
        WebHost.add(NODE, "objectclass", "bussoapnode", "cn", "Web Event Service",
            "labeleduri", "http://schemas.cordys.com/1.0/eventservice", "busmethodsets", Slapd.METHOD_SET);
        eventService = WebHost.listen(PROCESSOR, request -> {
            int method = Node.getFirstElement(SOAPMessage.getBodyNode(request));
            if (Node.getLocalName(method).equals("Subscribe"))
            {
                subscribe.complete(new String[] { Node.getDataElement(method, "subscriber", ""), Node.getDataElement(method, "subject", "") });
            }
            return true;
        });
    }

    @AfterClass
    public static void stopEventService() throws Exception
    {
        WebHost.stop(eventService, PROCESSOR);
        WebHost.delete(NODE);
    }

    @Test
    public void subscriptionReceivesPublishedEvent() throws Exception
    {
        String answer = WebHost.post(EVENTS + "?getConnection=true&subject=stock", null, new byte[0]);
        Matcher m = Pattern.compile("<EventService><ConnectionID>([^<]+)</ConnectionID></EventService>").matcher(answer);
        assertTrue(answer, m.find());
        String connection = m.group(1);

        String[] subscription = subscribe.get(20, TimeUnit.SECONDS);
        assertEquals("stock", subscription[1]);
        assertNotNull(subscription[0]);

        // the event as the event service sends it to each subscriber
        int event = eventService.getDocument().parseString("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP:Header><header><msg-id>stock</msg-id></header></SOAP:Header><SOAP:Body><Quote xmlns=\"urn:quotes\">42</Quote></SOAP:Body></SOAP:Envelope>");
        Message message = SOAPMessage.toMessage(event);
        Node.delete(event);
        message.setTargets(new String[] { subscription[0] });
        eventService.getMiddleware().send(message);

        answer = WebHost.post(EVENTS + "?getEvents=true&connectionID=" + connection, null, new byte[0]);
        assertTrue(answer, answer.startsWith("<EventService><Events>"));
        assertTrue(answer, answer.contains("<Quote xmlns=\"urn:quotes\">42</Quote>"));
    }

    /** An event client is told it could not subscribe when no event service is registered. */
    @Test
    public void subscribeWithoutEventServiceThrows() throws Exception
    {
        LDAPAttribute namespace = new LDAPAttribute("labeleduri", "http://schemas.cordys.com/1.0/eventservice");
        LDAPConnection c = Slapd.get().connect();
        try
        {
            c.modify(NODE, new LDAPModification(LDAPModification.DELETE, namespace));
            new EventClient(Slapd.ORGANIZATION).subscribe("stock");
            fail("subscribed without an event service");
        }
        catch (DirectoryException expected)
        {
        }
        finally
        {
            c.modify(NODE, new LDAPModification(LDAPModification.ADD, namespace));
            c.disconnect();
        }
    }
}
