package com.valmeren.soap;

import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.Field;

/**
 * ConnectorHost.call for a request sent by an organizational user: after the licence check,
 * SOAPTransaction reads the user's access control object from the processor's registration and
 * the connectors check their access against it; this does that step for the test transaction and
 * keeps its request envelope alive as a transaction past the check does.
 */
public final class UserCall
{
    private static final Document document = new Document();

    private UserCall()
    {
    }

    public static int call(ConnectorHost host, String method, String userDN) throws Exception
    {
        return call(host.getProcessor(), method, userDN);
    }

    /** The same for a processor built by the test itself. */
    public static int call(Processor processor, String method, String userDN) throws Exception
    {
        int envelope = document.parseString("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
            + method + "</SOAP:Body></SOAP:Envelope>");
        int request = Node.getFirstElement(Node.getFirstElement(envelope));
        Node.setAttribute(request, "xmlns", Slapd.NAMESPACE);
        String name = Node.getLocalName(request);
        // the transaction (which the licence check ends at once) frees its envelope, so it gets a copy
        SOAPTransaction transaction = new SOAPTransaction(Node.duplicate(envelope), processor);
        AccessControlObject credentials = processor.getRegistration().getAccessControlObject(userDN);
        Field field = SOAPTransaction.class.getDeclaredField("userCredentials");
        field.setAccessible(true);
        field.set(transaction, credentials);
        // the envelope of a transaction that goes on past the licence check stays alive
        field = SOAPTransaction.class.getDeclaredField("requestEnvelope");
        field.setAccessible(true);
        field.set(transaction, envelope);
        MethodDefinition definition = processor.getMethodDefinition(name, Slapd.NAMESPACE);
        BodyBlock block = new BodyBlock(request, transaction, definition);
        ApplicationConnector[] connectors = processor.getMappers();
        for (int i = 0; i < connectors.length; i++)
        {
            ApplicationTransaction t = connectors[i].createTransaction(transaction);
            if (t == null || !t.canProcess(definition.getType()))
                continue;
            if (t.process(block, block.getResponseBodyBlock()))
                t.commit();
            else
                t.abort();
            return block.getResponseBodyBlock().getXMLNode();
        }
        throw new IllegalStateException("No connector processes " + definition.getType());
    }
}
