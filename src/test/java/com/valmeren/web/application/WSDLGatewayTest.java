package com.valmeren.web.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.testutil.Slapd;
import com.valmeren.web.WebHost;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A WSDL fetched from the WSDL gateway (behind the ISAPI host stand-in): the method set of the
 * namespace is found in LDAP, its WSDL is read from the XML store under the set's guid and its
 * endpoints point at this server's SOAP gateway. The processors refuse every request on the
 * licence, so the XML store is a bus client of this test registered in LDAP as the node of the XML
 * store namespace.
 */
public class WSDLGatewayTest
{
    /**
     * The node is a sibling of Slapd.SOAP_NODE: "cn=X,o=Y" becomes "cn=Web XML Store,o=Y".
     */
    private static final String NODE = "cn=Web XML Store," + Slapd.SOAP_NODE.substring(Slapd.SOAP_NODE.indexOf(',') + 1);
    private static final String PROCESSOR = "cn=Web XML Store Processor," + NODE;
    private static final String SET = "cn=WSDL Test,cn=method sets," + Slapd.ORGANIZATION;
    private static final String WSDL_NS = "urn:test:wsdl";
    /**
     * This holds the key of the first request the store receives; later completes are ignored.
     */
    private static final CompletableFuture key = new CompletableFuture();
    private static Connector store;

    @BeforeClass
    public static void startStore() throws Exception
    {
        // start is a no-op when another test class already started the host in this JVM.
        WebHost.start();
        WebHost.add(NODE, "objectclass", "bussoapnode", "cn", "Web XML Store",
            "labeleduri", "http://schemas.cordys.com/1.0/xmlstore", "busmethodsets", Slapd.METHOD_SET);
        // The guid reappears in the key the gateway asks the store for, as in
        // ".../wsdl/{0A1B2C3D}".
        WebHost.add(SET, "objectclass", "busmethodset", "cn", "WSDL Test", "labeleduri", WSDL_NS, "guid", "{0A1B2C3D}");
        store = WebHost.listen(PROCESSOR, request -> {
            try
            {
                int method = Node.getFirstElement(SOAPMessage.getBodyNode(request));
                // An empty string means the request had no key element.
                key.complete(Find.firstData(method, "?<key>", ""));
                int response = SOAPMessage.createResponse(request, PROCESSOR);
                int answer = Node.createElement("GetXMLObjectResponse", SOAPMessage.createBodyNode(response));
                // The stored WSDL points its endpoint elsewhere, so the test can see the gateway
                // replace it.
                int wsdl = store.getDocument().parseString("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
                    + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" targetNamespace=\"" + WSDL_NS + "\">"
                    + "<service name=\"Test\"><port name=\"TestPort\" binding=\"TestBinding\"><soap:address location=\"http://elsewhere/\"/>"
                    + "</port></service></definitions>");
                Node.appendToChildren(wsdl, wsdl, Node.createElement("old", Node.createElement("tuple", answer)));
                store.send(response);
                Node.delete(response);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            return true;
        });
    }

    @AfterClass
    public static void stopStore() throws Exception
    {
        // The processor entries are removed by stop before NODE, their parent, is deleted.
        WebHost.stop(store, PROCESSOR);
        WebHost.delete(SET, NODE);
    }

    @Test
    public void wsdlOfNamespaceComesFromStoreWithGatewayEndpoint() throws Exception
    {
        HttpURLConnection c = WebHost.open("/com.valmeren.web.application.WSDLGateway.wcp?wsdl=" + WSDL_NS);
        String answer;
        try (InputStream in = c.getInputStream())
        {
            answer = new String(in.readAllBytes(), "UTF-8");
        }
        // This waits up to 20 s and fails with a timeout if the gateway never reached the store.
        assertEquals("/cordys/wcp/webservices/wsdl/{0A1B2C3D}", key.get(20, TimeUnit.SECONDS));
        assertTrue(answer, answer.startsWith("<definitions"));
        // The endpoint must now be this server's SOAP gateway with the organization, and the old
        // location must be gone.
        assertTrue(answer, answer.contains("/cordys/com.valmeren.web.soap.Gateway.wcp?organization=" + Slapd.ORGANIZATION + "\""));
        assertTrue(answer, !answer.contains("elsewhere"));
    }
}
