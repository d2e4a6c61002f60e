package com.valmeren.soap;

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
import com.valmeren.testutil.Slapd;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Hosts application connectors in a SOAP processor the way Processor.startProcessor does: the
 * test's connector configuration goes into the test processor's LDAP entry and its methods into
 * the test method set. The licence check refuses every SOAPTransaction here (tests do not pass
 * it), so a request is handed to the connectors as SOAPTransaction.handleBodyBlock does after
 * that check: each connector's transaction that can process the method's type processes it.
 */
public class ConnectorHost
{
    private static IManagedComponent process;
    private static int hosts;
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
        // directories share one cache, which may hold the entries changed above
        directory.clearCache();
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
        // each host gets a parent of its own, as the processor registers its name under it
        IManagedComponent parent = process.createSubComponent("ConnectorHost", "host" + (++hosts), "connector test host", this);
        processor = new Processor(Slapd.PROCESSOR, directory, parent);
        processor.open();
    }

    public Processor getProcessor()
    {
        return processor;
    }

    /** Sends one method element (in the test namespace) and answers the response body block. */
    public int call(String method) throws Exception
    {
        return call(method, null);
    }

    /**
     * As call(method), with the transaction made by the given factory instead of the hosted
     * connectors (for a connector whose open needs services the licence check keeps away).
     */
    public int call(String method, java.util.function.Function<SOAPTransaction, ApplicationTransaction> factory) throws Exception
    {
        int envelope = document.parseString("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
            + method + "</SOAP:Body></SOAP:Envelope>");
        int request = Node.getFirstElement(Node.getFirstElement(envelope));
        Node.setAttribute(request, "xmlns", Slapd.NAMESPACE);
        String name = Node.getLocalName(request);
        // the transaction (which the licence check ends at once) is the context of the call; it
        // gets a copy, because on ending it frees its envelope
        SOAPTransaction transaction = new SOAPTransaction(Node.duplicate(envelope), processor);
        // as the transaction does after the check: the test user and its credentials
        set(transaction, "user", processor.getDirectory().read(Slapd.TEST_ORG_USER));
        set(transaction, "userCredentials", processor.getRegistration().getAccessControlObject(Slapd.TEST_ORG_USER));
        MethodDefinition definition = processor.getMethodDefinition(name, Slapd.NAMESPACE);
        BodyBlock block = new BodyBlock(request, transaction, definition);
        ApplicationConnector[] connectors = processor.getMappers();
        for (int i = 0; i < (factory == null ? connectors.length : 1); i++)
        {
            ApplicationTransaction t = factory == null ? connectors[i].createTransaction(transaction) : factory.apply(transaction);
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

    private static void set(Object target, String field, Object value) throws Exception
    {
        java.lang.reflect.Field f = SOAPTransaction.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    public void close()
    {
        processor.close();
    }
}
