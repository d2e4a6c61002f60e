package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Client JVM of ClusterBalancingTest and JMSProcessorTest (args: LDAP host, port, processor DN): for
 * each line on stdin it sends an Echo request to the processor and prints the fault code of the
 * answer ("faultcode=") and the processor that answered it ("answered-by="); it ends on end of input.
 */
public class ClusterClient {
    public static void main(String[] args) throws Exception {
        // The first directory connects straight to slapd; the connector's own directory shares it.
        new LDAPDirectory(args[0], Integer.parseInt(args[1]), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        Connector client = Connector.getInstance("cluster test client");
        client.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // One request per stdin line; readLine returns null at end of input, which ends the loop
        // and the client.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            int method = client.createSOAPMethodEx(Slapd.NAMESPACE, "Echo", Slapd.ORGANIZATION, Slapd.TEST_ORG_USER, args[2], null);
            client.getDocument().createTextElement("text", line, method);
            String answer;
            try {
                // Waits up to 20000 ms. On a timeout or send failure only the "answered-by=error
                // ..." line is printed, with no faultcode line.
                int response = client.sendAndWait(Node.getRoot(method), 20000);
                System.out.println("faultcode=" + Find.firstData(response, "?<SOAP:faultcode>", null));
                answer = Find.firstData(response, "?<SOAP:Header><header><sender><component>", null);
                Node.delete(response);
            } catch (Exception e) {
                answer = "error " + e;
            }
            // Outside the try, so the request tree is freed whether or not the call failed.
            Node.delete(Node.getRoot(method));
            System.out.println("answered-by=" + answer);
            // Flushed per line so a reader on the other end of the pipe sees each answer as it
            // comes.
            System.out.flush();
        }
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }
}
