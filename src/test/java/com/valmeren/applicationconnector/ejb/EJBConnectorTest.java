/*
 * Writes a jar holding only a deployment descriptor into a temporary directory, points the JNDI
 * client settings at the container's context factory and that directory, and installs a policy
 * that grants every permission. It then starts a processor whose connector loads beans from the
 * same directory. The tests send requests and read the answer from the tuple/old path or the SOAP
 * fault code. close undoes these steps, with the host stopped first.
 */
package com.valmeren.applicationconnector.ejb;

import static org.junit.Assert.assertEquals;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EJB connector hosted by a processor, calling a session bean deployed in the in-process
 * container stand-in (stubs/ejbcontainer) through JNDI: the home's create method gives the remote
 * object whose business method answers; the bean listing and a bad bean name are answered from
 * the beans' deployment descriptors.
 */
public class EJBConnectorTest
{
    private static ConnectorHost host;
    private static Policy policy;

    @BeforeClass
    public static void open() throws Exception
    {
        // The directory is both the connector's beans classpath and the JNDI provider URL.
        File beans = Files.createTempDirectory("beans").toFile();
        // The try block closes the jar before the host is started and reads it.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(beans, "greeter.jar"))))
        {
            jar.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
            // The descriptor names the bean Greeter and gives its home, remote and bean classes by
            // their runtime class names.
            jar.write(("<ejb-jar><enterprise-beans><session><ejb-name>Greeter</ejb-name>"
                + "<home>" + GreeterHome.class.getName() + "</home><remote>" + Greeter.class.getName() + "</remote>"
                + "<ejb-class>" + GreeterBean.class.getName() + "</ejb-class><session-type>Stateful</session-type>"
                + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>").getBytes(StandardCharsets.UTF_8));
        }
        // The client's naming settings: the container's context factory and where it serves from
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "ejbcontainer.LocalContextFactory");
        System.setProperty(Context.PROVIDER_URL, beans.getPath());
        // The connector installs an RMI security manager; the deployment's policy grants all
        policy = Policy.getPolicy();
        Policy.setPolicy(new Policy()
        {
            public boolean implies(ProtectionDomain domain, Permission permission)
            {
                // Every permission is granted, whatever the domain.
                return true;
            }
        });
        // Greet calls create on the home, then greet on the remote with one string parameter taken
        // from the request's name element.
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.ejb.EJBConnector\"><beansclasspath>"
            + beans.getPath() + "</beansclasspath></configuration>",
            new String[][] {
                { "Greet", "<implementation type=\"EJB\"><bean name=\"Greeter\"><home><method>create</method></home>"
                    + "<remote><method>greet</method><parameters><name dt=\"string\"/></parameters></remote></bean></implementation>" },
                { "getSessionBeans", "<implementation type=\"EJB\"/>" },
                { "getBeanInfo", "<implementation type=\"EJB\"/>" } });
    }

    @AfterClass
    public static void close() throws Exception
    {
        host.close();
        // The policy still grants all permissions here, which lets the security manager be
        // removed; restoring the old policy first could deny this call.
        System.setSecurityManager(null);
        Policy.setPolicy(policy);
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.clearProperty(Context.PROVIDER_URL);
    }

    @Test
    public void beanMethodAnswers() throws Exception
    {
        int response = host.call("<Greet><name>bus</name></Greet>");
        // The serialized response is the assertion message, so a failure shows the whole answer.
        assertEquals(Node.writeToString(response, false), "hello bus #1", Find.firstData(response, "?<tuple><old><greet>", null));
    }

    @Test
    public void beansAreListedFromTheirDescriptors() throws Exception
    {
        int response = host.call("<getSessionBeans/>");
        assertEquals(Node.writeToString(response, false), "Greeter", Find.firstData(response, "?<tuple><old><bean>", null));
        // An empty bean name is answered with a fault, not with bean information.
        response = host.call("<getBeanInfo><beanname/></getBeanInfo>");
        assertEquals(Node.writeToString(response, false), "Server.WrongImplementation", Find.firstData(response, "?<SOAP:faultcode>", null));
    }
}
