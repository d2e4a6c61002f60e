package com.valmeren.web.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.testutil.Slapd;
import com.valmeren.transport.Message;
import com.valmeren.web.WebHost;
import com.valmeren.xml.nom.Node;

import java.net.ServerSocket;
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
    private static final String POINT = "cn=socket," + PROCESSOR;
    private static final String EVENTS = "/com.valmeren.web.application.EventApplicationPlugin.wcp";
    private static final CompletableFuture subscribe = new CompletableFuture();
    private static Connector eventService;

    @BeforeClass
    public static void startEventService() throws Exception
    {
        WebHost.start();
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        LDAPConnection c = Slapd.get().connect();
        try
        {
            LDAPAttributeSet node = new LDAPAttributeSet();
            node.add(new LDAPAttribute("objectclass", "bussoapnode"));
            node.add(new LDAPAttribute("cn", "Web Event Service"));
            node.add(new LDAPAttribute("labeleduri", "http://schemas.cordys.com/1.0/eventservice"));
            node.add(new LDAPAttribute("busmethodsets", Slapd.METHOD_SET));
            c.add(new LDAPEntry(NODE, node));
            LDAPAttributeSet processor = new LDAPAttributeSet();
            processor.add(new LDAPAttribute("objectclass", "bussoapprocessor"));
            processor.add(new LDAPAttribute("cn", "Web Event Processor"));
            processor.add(new LDAPAttribute("computer", "localhost"));
            processor.add(new LDAPAttribute("automaticstart", "false"));
            c.add(new LDAPEntry(PROCESSOR, processor));
            LDAPAttributeSet point = new LDAPAttributeSet();
            point.add(new LDAPAttribute("objectclass", "busconnectionpoint"));
            point.add(new LDAPAttribute("cn", "socket"));
            point.add(new LDAPAttribute("labeleduri", "socket://localhost:" + port));
            c.add(new LDAPEntry(POINT, point));
        }
        finally
        {
            c.disconnect();
        }
        eventService = Connector.getInstance(POINT);
        eventService.getListenerPool().setDefaultListener(request -> {
            int method = Node.getFirstElement(SOAPMessage.getBodyNode(request));
            if (Node.getLocalName(method).equals("Subscribe"))
            {
                subscribe.complete(new String[] { Node.getDataElement(method, "subscriber", ""), Node.getDataElement(method, "subject", "") });
            }
            return true;
        });
        eventService.open();
    }

    @AfterClass
    public static void stopEventService() throws Exception
    {
        eventService.close();
        LDAPConnection c = Slapd.get().connect();
        try
        {
            c.delete(POINT);
            c.delete(PROCESSOR);
            c.delete(NODE);
        }
        finally
        {
            c.disconnect();
        }
    }

    @Test
    public void subscriptionReceivesPublishedEvent() throws Exception
    {
        String answer = WebHost.post(EVENTS + "?getConnection=true&subject=stock", null, new byte[0]);
        Matcher m = Pattern.compile("<EventService><ConnectionID>([^<]+)</ConnectionID></EventService>").matcher(answer);
        assertTrue(answer, m.find());
        String connection = m.group(1);

        String[] subscription = (String[]) subscribe.get(20, TimeUnit.SECONDS);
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
}
