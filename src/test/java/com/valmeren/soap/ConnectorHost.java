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

import org.junit.rules.ExternalResource;

/**
 * Hosts application connectors in a SOAP processor the way Processor.startProcessor does: the
 * test's connector configuration goes into the test processor's LDAP entry and its methods into
 * the test method set. The licence check refuses every SOAPTransaction here (tests do not pass
 * it), so a request is handed to the connectors as SOAPTransaction.handleBodyBlock does after
 * that check: each connector's transaction that can process the method's type processes it.
 */
public class ConnectorHost extends ExternalResource
{
    /**
     * One process component for the whole JVM, shared by every host.
     */
    private static IManagedComponent process;
    /**
     * Numbers the hosts so each gets a sub component name of its own.
     */
    private static int hosts;
    private static final Document document = new Document();
    private String configuration;
    private String[][] methods;
    private Processor processor;

    /**
     * Used by rule(); the processor is only started when JUnit runs before().
     */
    private ConnectorHost()
    {
    }

    /** Starts a processor whose configuration is the given &lt;configuration&gt; element. */
    public ConnectorHost(String configuration, String[][] methods) throws Exception
    {
        this.configuration = configuration;
        this.methods = methods;
        // Starts the processor at once; the caller must close() it.
        before();
    }

    /** A host for a test class's @ClassRule: started before the class's tests, closed after them. */
    public static ConnectorHost rule(String configuration, String[][] methods)
    {
        ConnectorHost host = new ConnectorHost();
        host.configuration = configuration;
        host.methods = methods;
        return host;
    }

    @Override
    protected void before() throws Exception
    {
        Slapd ldap = Slapd.get();
        LDAPConnection c = ldap.connect();
        try
        {
            // REPLACE overwrites whatever configuration an earlier host left.
            c.modify(Slapd.PROCESSOR, new LDAPModification(LDAPModification.REPLACE,
                new LDAPAttribute("bussoapprocessorconfiguration", "<configurations>" + configuration + "</configurations>")));
            for (int i = 0; i < methods.length; i++)
            {
                String dn = "cn=" + methods[i][0] + "," + Slapd.METHOD_SET;
                try
                {
                    // Deleted first so the add below does not fail on an entry an earlier host
                    // left; a missing entry throws, which is ignored.
                    c.delete(dn);
                }
                catch (LDAPException notThere)
                {
                }
                LDAPAttributeSet set = new LDAPAttributeSet();
                set.add(new LDAPAttribute("objectClass", "busmethod"));
                set.add(new LDAPAttribute("cn", methods[i][0]));
                set.add(new LDAPAttribute("busmethodimplementation", methods[i][1]));
                // The interface names the method in the test namespace, the namespace call() gives
                // the request.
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
            // Reuses a root component another test in this JVM may already have created, as a
            // second process component is not made.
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

    @Override
    protected void after()
    {
        close();
    }

    public Processor getProcessor()
    {
        return processor;
    }

    /** Sends one method element (in the test namespace) and answers the response body block. */
    public int call(String method) throws Exception
    {
        return call(processor, method, Slapd.TEST_ORG_USER, null);
    }

    /**
     * As call(method), with the transaction made by the given factory instead of the hosted
     * connectors (for a connector whose open needs services the licence check keeps away).
     */
    public int call(String method, java.util.function.Function<SOAPTransaction, ApplicationTransaction> factory) throws Exception
    {
        return call(processor, method, Slapd.TEST_ORG_USER, factory);
    }

    /** As call(method), sent by the given user to the given processor. */
    public static int call(Processor processor, String method, String userDN) throws Exception
    {
        return call(processor, method, userDN, null);
    }

    private static int call(Processor processor, String method, String userDN,
        java.util.function.Function<SOAPTransaction, ApplicationTransaction> factory) throws Exception
    {
        int envelope = document.parseString("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
            + method + "</SOAP:Body></SOAP:Envelope>");
        // Envelope, then Body, then the method element.
        int request = Node.getFirstElement(Node.getFirstElement(envelope));
        // Callers pass the bare method element; the namespace is what getMethodDefinition below is
        // looked up with.
        Node.setAttribute(request, "xmlns", Slapd.NAMESPACE);
        String name = Node.getLocalName(request);
        // the transaction (which the licence check ends at once) is the context of the call; it
        // gets a copy, because on ending it frees its envelope
        SOAPTransaction transaction = new SOAPTransaction(Node.duplicate(envelope), processor);
        // as the transaction does after the check: the user, its credentials, and the envelope,
        // which stays alive
        set(transaction, "user", processor.getDirectory().read(userDN));
        set(transaction, "userCredentials", processor.getRegistration().getAccessControlObject(userDN));
        set(transaction, "requestEnvelope", envelope);
        MethodDefinition definition = processor.getMethodDefinition(name, Slapd.NAMESPACE);
        BodyBlock block = new BodyBlock(request, transaction, definition);
        ApplicationConnector[] connectors = processor.getMappers();
        // With a factory only its transaction is asked, once.
        for (int i = 0; i < (factory == null ? connectors.length : 1); i++)
        {
            ApplicationTransaction t = factory == null ? connectors[i].createTransaction(transaction) : factory.apply(transaction);
            // A connector that makes no transaction, or one that cannot handle the method's type,
            // is passed over.
            if (t == null || !t.canProcess(definition.getType()))
                continue;
            if (t.process(block, block.getResponseBodyBlock()))
                t.commit();
            else
                t.abort();
            // The first transaction that processes the method answers; later connectors are not
            // asked.
            return block.getResponseBodyBlock().getXMLNode();
        }
        // Also reached when the factory's transaction declines the type.
        throw new IllegalStateException("No connector processes " + definition.getType());
    }

    private static void set(Object target, String field, Object value) throws Exception
    {
        // Looked up on SOAPTransaction itself, so only fields declared in that class can be set.
        java.lang.reflect.Field f = SOAPTransaction.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    public void close()
    {
        processor.close();
    }
}
