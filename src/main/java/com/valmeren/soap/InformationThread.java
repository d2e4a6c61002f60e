/*
 * Runs a daemon thread that reports this process's status, request counters and registered
 * problems to a monitor process found in the LDAP directory. The constructor builds one
 * SetInformation message once and looks up the local monitor. Every later send reuses that message
 * and rewrites the text children of its workerprocess node. Other threads call registerProblem,
 * unregisterProblem, notifyRequestHandled and processorClosed, which set hasNewInformation while
 * holding this object's lock. run polls that flag, waking at least every ten seconds, and
 * sendNewInformation refreshes the node and sends it. The problems tree is shared between callers
 * and the sender and is only changed while synchronized on this.
 */
package com.valmeren.soap;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.problemregistry.IProblemPublisher;
import com.valmeren.problemregistry.Problem;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

class InformationThread extends Thread implements IProblemPublisher
{
    /**
     * Incremented in the constructor, so successive threads are named with suffixes 0, 1, 2 and so
     * on.
     */
    private static int threadInstance = 0;
    private Connector connector; // The loop connector used to send information messages
    private String localMonitor = null;
    private int informationBusDoc;
    private int informationNode; // The monitor information node being sent to the local monitor process.
    /**
     * Starts true so the first pass of run sends the initial "Started" status without waiting for
     * any event.
     */
    private volatile boolean hasNewInformation = true;
    private static final long MIN_SLEEP_TIME = 10 * 1000L; // Sleep for 10 seconds between new information.
    private static final long WAIT_TIME_WHEN_MONITOR_IS_DOWN = 60 * 1000L; // One minute delay if there's a monitor
    // communications problem
    private boolean first = true;
    /**
     * Once set by processorClosed, the next send blanks process-id, status and the counter fields.
     */
    volatile boolean processorClosed = false;

    /** LDAP-connection for monitor lookup */
    private LDAPDirectory directory;

    private ITimerEventValueCounter m_requestsCounter;

    /** the name of the computer where this process runs */
    private String hostComputer = null;

    /**
     * A problems element created in the message's document but not attached under informationNode;
     * it holds the master problem XML, and each send replaces the attached problems element with a
     * duplicate of it.
     */
    private volatile int problemsNode = 0;
    private volatile long sequenceNumber = 0;

    static CordysLogger processorLogger =
            CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

    /**
     * Runs the directory search for the monitor on the calling thread before the thread is
     * started.
     */
    InformationThread(Processor processor, ITimerEventValueCounter requestsCounter)
    {
        super("INFORMATION-THREAD-" + (threadInstance++));
        // Daemon, so the endless loop in run does not keep the JVM alive.
        setDaemon(true);

        this.connector = processor.getConnector();
        this.directory = connector.getMiddleware().getDirectory();

        // With a null default, hostComputer stays null when the entry has no computer attribute,
        // and updateMonitorInformation then matches no monitor.
        hostComputer = LDAPUtil.getStringValue(processor.getSOAPProcessorEntry(),"computer", null);
        m_requestsCounter = requestsCounter;

        // Create BusDocument with SetInformation
        informationBusDoc = connector.createSOAPMessage("empty monitor name", null);
        int update = Node.createElement("SetInformation", informationBusDoc);
        Node.setAttribute(update, "xmlns", "http://schemas.cordys.com/1.0/monitor");
        int tuple = Node.createElement("tuple", update);
        int old = Node.createElement("old", tuple);
        // The reported fields live under SetInformation/tuple/old/workerprocess.
        informationNode = Node.createElement("workerprocess", old);
        Node.createTextElement("name", connector.getMiddleware().getName(), informationNode);
        Node.createTextElement("process-id", "" + Native.getProcessId(), informationNode);
        Node.createTextElement("status", "Started", informationNode);
        // Starts at 0 here; sendNewInformation pre-increments it, so the first sent message
        // carries 1.
        Node.createTextElement("sequence-number","" + sequenceNumber, informationNode);
        problemsNode = Node.getDocument(informationNode).createElement("problems");
      
        updateMonitorInformation();
    }

    public void registerProblem(Problem problem)
    {
        // Maintain a problem-tree in the XML-structure
        // Once a problem is registered this function
        // generates an XML-fragment in the problem-tree and
        // sets a flag, so the information thread adds the XML-structure to the information document
        synchronized (this)
        {
            // A non-zero result means this problem is already present, so a duplicate registration
            // changes nothing and does not wake the thread.
            int problemNode = Problem.getProblemNodeFromParent(problemsNode, problem);

            if (problemNode == 0)
            {
                problem.generateXML(problemsNode);
                this.hasNewInformation = true;
                // Wakes run from its timed wait so the new problem is sent without waiting out the
                // ten seconds.
                notifyAll();
            }
        }
    }

    public void unregisterProblem(Problem problem)
    {
        // Maintain a problem-tree in the XML-structure
        // Once a problem is unregistered this function
        // deletes its corresponding XML-fragment in the problem-tree
        // and sets the flag so the information thread adds the
        // new XML- structure to the information document and send it to the Bus


        synchronized (this)
        {
            int problemNode = Problem.getProblemNodeFromParent(problemsNode, problem);
            // Only an existing node is deleted; a second unregister of the same problem just logs
            // a warning.
            if (problemNode != 0)
            {
                Node.delete(problemNode);
                this.hasNewInformation = true;
                notifyAll();
            }
            else
            {
                if (processorLogger.isWarningEnabled())
                {
                    processorLogger.warn("The Problem-node was already deleted for Problem ID " + problem.getID());
                }
            }

        }
    }

    /**
     * Searches the whole subtree for soap processor entries whose cn starts with monitor and takes
     * the first whose computer value is a case-insensitive substring of hostComputer. For example,
     * host "Node7.lab" matches computer "node7". An entry without a computer attribute yields "",
     * which matches any non-null host. On DirectoryException, localMonitor keeps its previous
     * value.
     */
    private void updateMonitorInformation()
    {
        try
        {
            String searchRoot = directory.getDirectorySearchRoot();
            LDAPEntry[] monitorEntries = directory.search(searchRoot,
                    LDAPConnection.SCOPE_SUB,
                    "&(objectclass=bussoapprocessor)(cn=monitor*)",
                    null, false);
            for (int p = 0 ; p < monitorEntries.length ; p++)
            {
                LDAPEntry monitorEntry = monitorEntries[p];
                String monitorName = monitorEntry.getDN();
                String computer = LDAPUtil.getStringValue(monitorEntry, "computer", "");
                if (hostComputer != null && hostComputer.toLowerCase().indexOf(computer.toLowerCase()) >= 0)
                {
                    localMonitor = monitorName;
                    break;
                }
            }
        }
        catch (DirectoryException de)
        {
            if (processorLogger.isErrorEnabled())
            {
                processorLogger.error("Could not retreive local monitor on this machine.", de);
            }
        }
        if (processorLogger.isWarningEnabled())
        {
            if (localMonitor == null)
            {
                processorLogger.warn("Did not find any local monitor on this machine");
            }
        }
    }

    /**
     * Wakes the thread so the blanked final status is sent promptly.
     */
    synchronized void processorClosed()
    {
        hasNewInformation = true;
        processorClosed = true;
        notifyAll();
    }

    /**
     * Does not call notifyAll, so counter changes go out on the next timed wake, within ten
     * seconds.
     */
    synchronized void notifyRequestHandled()
    {
        hasNewInformation = true;
    }

    /**
     * Exits only on interruption during the wait. An interrupt caught inside sendNewInformation is
     * re-flagged, so the next wait here throws at once and ends the loop.
     */
    public void run()
    {
        try
        {
            while (true)
            {
                if (!hasNewInformation)
                {
                    synchronized (this)
                    {
                        wait(MIN_SLEEP_TIME);
                    }
                    continue;
                }
                sendNewInformation();
            }
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void sendNewInformation()
    {
        if (!hasNewInformation)
            return;

        // Wait once for the connector so that it has a chance to be open
        if (first && !connector.isOpen())
        {
            try
            {
                Thread.sleep(2000L);
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
            first = false;
        }

        // Returning here leaves hasNewInformation true, so a later pass retries the send.
        if (!connector.isOpen())
            return;

        Node.setDataElement(informationNode, "sequence-number", "" + (++sequenceNumber));
        if (processorClosed)
        {
            Node.setDataElement(informationNode, "process-id", "");
            Node.setDataElement(informationNode, "status", "");
            Node.setDataElement(informationNode, "busdocs", "");
            Node.setDataElement(informationNode, "processing-time", "");
            Node.setDataElement(informationNode, "last-time", "");
        }
        else
        {
            // Reports the count, the total value and the current value of the request timer
            // counter.
            Node.setDataElement(informationNode, "busdocs", "" + m_requestsCounter.getNumberOfOccurrencesSinceReset());
            Node.setDataElement(informationNode, "processing-time", "" + m_requestsCounter.getTotalValueSinceReset());
            Node.setDataElement(informationNode, "last-time", "" + m_requestsCounter.getCurrentValue());
        }

        // Holding the lock keeps register and unregister from changing problemsNode during the
        // copy. Clearing the flag in the same block means any problem registered after this copy
        // sets it again and triggers another send.
        synchronized(this)
        {
            //Delete the problem-node and append a duplicate problems node.
            int oldProblemsNode = Node.getElement(informationNode, "problems");
            Node.delete(oldProblemsNode);
            Node.duplicateAndAppendToChildren(problemsNode, problemsNode, informationNode);
            hasNewInformation = false;            
        }

        // localMonitor is still null here when no monitor was found.
        SOAPMessage.setReceiver(informationBusDoc, localMonitor, null);

        if (processorLogger.isDebugEnabled())
        {
            processorLogger.debug("Updating the Processor information to the monitor ' "
                    +localMonitor +" '. Update request is :\n"
                    + Node.writeToString(informationBusDoc, true));
        }

        try
        {
            connector.send(informationBusDoc);
        }
        catch (ExceptionGroup eg)
        {
            if (processorLogger.isWarningEnabled())
            {
                processorLogger.warn("Failed to send information to monitor "
                                     + localMonitor,
                                     eg);
            }
            try
            {
                synchronized (this)
                {
                    // Waits up to a minute, or less if any notifyAll arrives. The lookup is then
                    // repeated so a different local monitor can be picked up. The flag was already
                    // cleared, so the content is sent again only after a new change.
                    wait(WAIT_TIME_WHEN_MONITOR_IS_DOWN);
                }
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
            updateMonitorInformation();
        }
    }
}
