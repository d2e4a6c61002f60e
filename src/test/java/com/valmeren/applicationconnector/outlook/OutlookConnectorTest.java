/*
 * Hosts the mail connector through a ClassRule, with sendForm and sendTask mapped to the same
 * implementation type, and judges each reply by its serialised text. A send counts as successful
 * only when "Fault" does not occur anywhere in that text. A refusal is recognised by the
 * connector's message and its error code.
 */
package com.valmeren.applicationconnector.outlook;

import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Node;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The Outlook connector hosted by a processor over the COM bridge stand-in: a form and a task
 * sent, and a form without recipients answered with the connector's fault.
 */
public class OutlookConnectorTest
{
    /**
     * Both methods share one implementation element; the configuration names only the connector
     * class.
     */
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.outlook.OutlookConnector\"/>",
            new String[][] {{"sendForm", "<implementation type=\"Outlook\"/>"}, {"sendTask", "<implementation type=\"Outlook\"/>"}});

    @Test
    public void sendsFormsAndTasks() throws Exception
    {
        String form = Node.writeToString(host.call("<sendForm><to><emailId>ann@example.org</emailId></to><subject>Hello</subject><body>Text</body><importance>2</importance></sendForm>"), false);
        // Only the absence of a fault is checked; the rest of the reply is not inspected.
        assertTrue(form, form.indexOf("Fault") < 0);
        String task = Node.writeToString(host.call("<sendTask><to><emailId>ann@example.org</emailId></to><subject>Do it</subject><body>Now</body></sendTask>"), false);
        assertTrue(task, task.indexOf("Fault") < 0);
    }

    @Test
    public void formsNeedRecipientsAndAValidImportance() throws Exception
    {
        // The form has no to element, so the fault must carry both the recipients message and
        // WCP-5-0028.
        String fault = Node.writeToString(host.call("<sendForm><subject>Hello</subject><body>Text</body></sendForm>"), false);
        assertTrue(fault, fault.contains("No Recipients attached to message") && fault.contains("WCP-5-0028"));
        // Importance given as a word rather than a number such as the "2" used above must be
        // refused with WCP-5-0029.
        fault = Node.writeToString(host.call("<sendForm><to><emailId>ann@example.org</emailId></to><subject>Hi</subject><body>x</body><importance>high</importance></sendForm>"), false);
        assertTrue(fault, fault.contains("WCP-5-0029"));
    }
}
