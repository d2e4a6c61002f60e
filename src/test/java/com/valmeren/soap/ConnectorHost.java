package com.valmeren.applicationconnector;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.ManagedComponentFactory;
import com.valmeren.management.ManagedProcess;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Hosts application connectors in a SOAP processor the way Processor.startProcessor does (after
 * the licence check, which tests do not pass): the test's connector configuration goes into the
 * test processor's LDAP entry, its methods into the test method set, and requests go through a
 * SOAPTransaction of that processor.
 */
public class ConnectorHost
{
    private static IManagedComponent process;
    private final Slapd ldap;
    private final Processor processor;
    private final Document document = new Document();

    /** Starts a processor whose configuration is the given &lt;configuration&gt; element. */
    public ConnectorHost(String configuration, String[][] methods) throws Exception
    {
        ldap = Slapd.get();
        LDAPConnection c = ldap.connect();
        try
        {
            c.modify(Slapd.PROCESSOR, new LDAPModification(LDAPModification.REPLACE,
                new LDAPAttribute("bussoapprocessorconfiguration", "<configurations>" + configuration + "</configurations>")));
            for (int i = 0; i < methods.length; i++)
            {
                String dn = "cn=" + methods[i][0] + "," + Slapd.METHOD_SET;
                try
                {
                    c.delete(dn);
                }
                catch (LDAPException notThere)
                {
                }
                LDAPAttributeSet set = new LDAPAttributeSet();
                set.add(new LDAPAttribute("objectClass", "busmethod"));
                set.add(new LDAPAttribute("cn", methods[i][0]));
                set.add(new LDAPAttribute("busmethodimplementation", methods[i][1]));
                set.add(new LDAPAttribute("busmethodinterface", "<" + methods[i][0] + " xmlns=\"" + Slapd.NAMESPACE + "\"/>"));
                c.add(new LDAPEntry(dn, set));
            }
        }
        finally
        {
            c.disconnect();
        }
        LDAPDirectory directory = new LDAPDirectory(ldap.host(), ldap.port(), Slapd.ADMIN_DN, Slapd.ADMIN_PASSWORD);
        synchronized (ConnectorHost.class)
        {
            if (process == null)
            {
                process = ManagedComponentFactory.getRootComponent();
                if (process == null)
                {
                    ManagedProcess.setProcessName("connectortest");
                    process = ManagedProcess.createManagedComponent("SOAPProcessorOSProcess", "connector tests");
                }
            }
        }
        processor = new Processor(Slapd.PROCESSOR, directory, process);
        processor.open();
    }

    public Processor getProcessor()
    {
        return processor;
    }

    /** Sends one method element (in the test namespace) and answers the SOAP body of the reply. */
    public int call(String method) throws Exception
    {
        int envelope = document.parseString("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
            + method + "</SOAP:Body></SOAP:Envelope>");
        int body = Node.getFirstElement(envelope);
        Node.setAttribute(Node.getFirstElement(body), "xmlns", Slapd.NAMESPACE);
        SOAPTransaction transaction = new SOAPTransaction(envelope, processor);
        return Node.getFirstElement(transaction.getResponseEnvelope());
    }

    public void close()
    {
        processor.close();
    }
}
