package com.valmeren.transport.jms;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Client JVM of JMSProcessorTest: sends an Echo request to the processor named by its DN (args:
 * LDAP host, port, processor DN) and prints the fault code of the answer.
 */
public class JMSClient {
    public static void main(String[] args) throws Exception {
        // The first directory connects straight to slapd; the connector's own directory shares it.
        new LDAPDirectory(args[0], Integer.parseInt(args[1]), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        Connector client = Connector.getInstance("jms test client");
        client.open();
        int method = client.createSOAPMethodEx(Slapd.NAMESPACE, "Echo", Slapd.ORGANIZATION, Slapd.TEST_ORG_USER, args[2], null);
        client.getDocument().createTextElement("text", "hello", method);
        int response = client.sendAndWait(Node.getRoot(method), 20000);
        System.out.println("faultcode=" + Find.firstData(response, "?<SOAP:faultcode>", null));
        System.out.println(Node.writeToString(response, false));
        System.exit(0);
    }
}
