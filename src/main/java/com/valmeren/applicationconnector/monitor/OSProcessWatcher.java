/*
 * Keeps one OS process that hosts SOAP processors running, as a daemon thread per process. The
 * constructor loads three XML tuples into the connector's document and builds the command line
 * from the LDAP entry. addSOAPProcessor then appends each hosted processor's encoded DN and a
 * closing "binary" argument. run polls every 5 seconds and starts the process while it should run
 * and the start-attempt budget allows. ShutdownHandler sends StopProcessor requests, marks the
 * processors Stopped through startStopping, and waits for replies. Afterwards it kills the
 * processes and clears the stopping flag with endStopping.
 */
package com.valmeren.applicationconnector.monitor;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.util.UTFEncode;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.statereg.StateRegistryException;
import com.valmeren.util.syncup.statereg.StateRegistryTransaction;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * This background thread watches an OS process that hosts SOAP processors.
 * Ensures that the process is running
 *
 */
class OSProcessWatcher extends Thread {
    private LDAPEntry entry;
    private LDAPDirectory directory;
    private Connector connector;
    private Document doc;
    boolean isMonitor;
    /**
     * Counts starts since the last reset; run stops retrying once this reaches maxStartAttempts,
     * unless maxStartAttempts is 0, which the run condition treats as unlimited.
     */
    private volatile int numStartAttempts=0;
    private volatile int maxStartAttempts = 1; // The maximum start attempts we can do on a notification
    /**
     * Staged value from autoStartCount; startRunning copies it into maxStartAttempts only when
     * reInitialized is set and the two differ, resetting the counter at that moment.
     */
    private volatile int newMaxStartAttempts = 1; // This is for LDAP events
    private ProcessHandle processHandle;
    /**
     * While true, the run loop never starts the process.
     */
    private boolean doesNotExistInLDAPAnymore;
    private boolean shouldBeRunning;
    /**
     * Maps each hosted processor's DN to its SOAPProcessorInformation; keys are DN objects, so
     * lookups must go through DN.getDN.
     */
    private Hashtable soapProcessors = new Hashtable();
    private StateRegistryTransaction stateRegTransaction = null;
    /**
     * Node handles in the connector document, passed as status updates to every hosted processor
     * by startStopping and registerStarted; 0 until loaded.
     */
    private int stoppedTuple = 0;
    private int startedTuple = 0;
    static CordysLogger monitorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.Monitor");
    /**
     * Set whenever addSOAPProcessor stages a new attempt limit, and cleared by startRunning once
     * the limit is applied.
     */
    private volatile boolean reInitialized = true;

    OSProcessWatcher(LDAPEntry entry, LDAPDirectory dir, Connector connector, StateRegistryTransaction transaction) {
        // Daemon, so this thread never keeps the JVM alive on exit.
        this.setDaemon(true);
        this.setName("OSProcessWatcher-" + entry.getDN());
        this.entry = entry;
        this.directory = dir;
        this.connector = connector;
        this.doc = connector.getDocument();
        try {
            stoppedTuple = doc.load("<tuple><old><workerprocess><status>Stopped</status></workerprocess></old></tuple>".getBytes());
            startedTuple = doc.load("<tuple><old><workerprocess><status>Started</status></workerprocess></old></tuple>".getBytes());
            // The name is the OS process DN and process-id is left empty; ProcessHandle receives
            // this tuple together with the watcher.
            int tuple = doc.load(("<tuple>" +
                                  "<old>" + 
                                  "<workerprocess>" +
                                  "<name>" + entry.getDN() + "</name>" +
                                  "<process-id/>" +
                                  "</workerprocess>" +
                                  "</old>" +
                                  "</tuple>").getBytes());
            this.processHandle = new ProcessHandle(tuple, this);
        } catch (XMLException e) {
            
        }
        this.stateRegTransaction = transaction;
        // Builds the base command line once here; startProcess clears and rebuilds it later.
        updateArguments();
    }

    /**
     * Fills the command line in one of two ways. If busosprocessargument values exist, they are
     * used verbatim after the executable, with JVM options and the classpath prepended for a java
     * executable. Otherwise the method constructs java, -Xrs, the JMX flag, a classpath, and the
     * main class. The classpath comes from jreconfig first, then the classpath element, then the
     * default.
     */
    private void updateArguments() {
        // Enclose the classpath in a pair of quotes on Windows, where the command line is split
        // again, to tolerate whitespaces in classpath
        String quote = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "\"" : "";
        String executable = new String(LDAPUtil.getBytesValue(entry, "busosexecutable"));
        if (executable.length() > 0) {
            this.processHandle.addArgument(executable);
        }
        
        String[] arguments = LDAPUtil.getStringValues(entry, "busosprocessargument");
        if (arguments.length > 0) {
            
            // The executable is lowercased before comparison, so "Java.EXE" also gets the JVM
            // options.
            if ("java".equals(executable.toLowerCase()) || "java.exe".equals(executable.toLowerCase()) ||
                "javaw".equals(executable.toLowerCase()) || "javaw.exe".equals(executable.toLowerCase())) {
                // When there is a java process, we need to add the classpath argument too.
                this.processHandle.addArgument("-Xrs");
                this.processHandle.addArgument("-Dcom.sun.management.jmxremote");
                this.processHandle.addArgument("-cp");
                this.processHandle.addArgument(quote + Native.getCordysClassPath() + quote);
            }
            
            // If there are arguments specified for the OS process, use them directly
            for (int i = 0; i < arguments.length; i++) {
                this.processHandle.addArgument(arguments[i]);
            }
            // Returning here skips the constructed arguments and the main class, so the explicit
            // argument list must name its own main class.
            return;
        }
        
        // Otherwise, the parameters have to be constructed.
        if (executable.length() == 0) {
            // With no executable configured, "java" is used.
            this.processHandle.addArgument("java");
        }
        this.processHandle.addArgument("-Xrs");
        this.processHandle.addArgument("-Dcom.sun.management.jmxremote");
        
        // Construct the classpath, put the user specified classpath at the beginning
        int processConfiguration = LDAPUtil.getXMLNode(entry, "bussoapprocessorconfiguration", doc);
        // Each child of jreconfig carries a JVM option in its "value" attribute; children without
        // that attribute are skipped.
        int jreConfigNode = Find.firstMatch(processConfiguration, "?<jreconfig>");
        boolean cpFlag=false;
        if(jreConfigNode != 0)
        {
        	int childNode = Node.getFirstChild(jreConfigNode);
        	while(childNode != 0)
        	{
        		String value=Node.getAttribute(childNode,"value");
        		if (value != null)
        		{
        			value = value.trim();
        		}
        		String osName=System.getProperty("os.name");
        		// Quotes are stripped off Windows, where no second split of the command line takes
        		// place.
        		if (value != null && !osName.toLowerCase().startsWith("windows"))
        		{
        			//replace quotes with empty string
        			value=replace(value,"\"","");
        		}
        		if (value != null)
            	{
        			// The "-cp " prefix includes the space, which substring(4) drops. Example on
        			// Linux: "-cp a;b" becomes "a:b", and the user entries come before the default
        			// classpath in the resulting arguments "-cp" and "a:b:<default>". On Windows
        			// it is one quoted argument.
        			if(value.startsWith("-cp "))
        			{
        				cpFlag=true;
        				//Now add the classpath
        				if (!osName.toLowerCase().startsWith("windows"))
        				{
        					value = replace(value, ";", System.getProperty("path.separator"));
        					this.processHandle.addArgument("-cp");
        					this.processHandle.addArgument(value.substring(4) + System.getProperty("path.separator") + Native.getCordysClassPath());
        				}
        				else
        				{
        					//enclose the classpath in a pair of quotes to tolerate whitespaces in classpath
        					this.processHandle.addArgument("-cp \""+value.substring(4) + System.getProperty("path.separator") + Native.getCordysClassPath()+"\"");
        				} 
        			}
        			else
        			{
        				this.processHandle.addArgument(value);
        			}
            	}
        		childNode = Node.getNextSibling(childNode);
        	}
        }
        // Falls back to a classpath element only when jreconfig gave no "-cp " option.
        if(!cpFlag)
        {
	        // check if a classpath is defined in the properties attribute
	        int ndApplicationClassPath = Find.firstMatch(processConfiguration, "?<classpath>");
	        String strApplicationClassPath = Node.getData(ndApplicationClassPath);
	        // The classpath is added only when getData returns non-null for the match.
	        if (strApplicationClassPath != null)
	        {
	        	cpFlag=true;
	        	// add this to the processs arguments
	        	this.processHandle.addArgument("-cp");
	            this.processHandle.addArgument(quote + strApplicationClassPath + System.getProperty("path.separator") + Native.getCordysClassPath() + quote);
	        }
        }
        
        // No classpath configured, use only the Cordys classpath
        if(!cpFlag)
	    {
        	this.processHandle.addArgument("-cp");
            this.processHandle.addArgument(quote + Native.getCordysClassPath() + quote);
	    }
        

        
        // Main class comes last, so everything added afterwards is a program argument: the OS
        // process cn, the processor DNs and "binary".
        this.processHandle.addArgument("com.valmeren.soap.Processor");
    }
    
    ProcessHandle getProcessHandle() {
        return this.processHandle;
    }

    private Vector vecEncodeDN = new Vector();
    private volatile boolean stopping = false;
    
    private LDAPEntry m_osProcessEntry;
    private boolean m_osProcessArgumentAdded;
    
    /**
     * Registers processors hosted by this process and updates auto-start settings. The encoded cn
     * of the OS process entry is added once, and only if setOSProcess was called before.
     */
    void addSOAPProcessor(LDAPEntry[] entries) {
        if(m_osProcessEntry!=null && !m_osProcessArgumentAdded)
        {
            // Add the process configuration to the process
            processHandle.addArgument(UTFEncode.encode(this.m_osProcessEntry.getAttribute("cn").getStringValue()), true);
            m_osProcessArgumentAdded = true;
        }
            
        for (int i = 0; i < entries.length; i++) {
            DN dn = DN.getDN(entries[i].getDN());
            // A DN already known is not added again, but its automaticstart setting still updates
            // the staged attempt limit.
            SOAPProcessorInformation spi = (SOAPProcessorInformation)this.soapProcessors.get(dn);
            if (spi == null) {
                // This is a new processor
                spi = new SOAPProcessorInformation(entries[i], this.stateRegTransaction);
                this.soapProcessors.put(dn, spi);
                String encodeDN = UTFEncode.encode(dn.toString());
                this.vecEncodeDN.addElement(encodeDN);
                processHandle.addArgument(encodeDN, true);

                if (LDAPUtil.getStringValue(entries[i], "automaticstart", "false").equalsIgnoreCase("true")) {
                    // Any single auto-starting processor makes the whole process one that should
                    // run.
                    this.shouldBeRunning = true;
                }
                // When a hosted processor is this connector's own middleware, the watcher becomes
                // the monitor, which run, startRunning and stopProcess then leave alone.
                if (DN.getDN(this.connector.getMiddleware().getName()).equals(dn)) {
                    this.isMonitor = true;
                }
            }

            if (LDAPUtil.getStringValue(entries[i], "automaticstart", "false").equalsIgnoreCase("true")) {
                int processConfiguration = 0;
                try
                {
                    processConfiguration = LDAPUtil.getXMLNode(entries[i], "bussoapprocessorconfiguration", this.doc);
                    if (processConfiguration != 0) {
                        // autoStartCount defaults to 1; with several entries the last one
                        // processed wins, and 0 lets run retry without limit.
                        this.newMaxStartAttempts = Node.getAttributeInt(processConfiguration, "autoStartCount", 1);
                        this.reInitialized = true;
                    }
                }
                finally
                {
                    Node.delete(processConfiguration);
                }
            } else {
                // A processor without automatic start resets the staged limit to a single attempt.
                this.newMaxStartAttempts = 1;
                this.reInitialized = true;
            }
        }
        
        // Terminate the argument list with the 'binary' flag
        if (!this.processHandle.getLastArgument().equalsIgnoreCase("binary")) {
            this.processHandle.addArgument("binary");
        }
    }

    boolean hosts(String dn) {
        return this.soapProcessors.get(DN.getDN(dn)) != null;
    }

    /**
     * Each hosted processor appends its own information to the dataset node.
     */
    synchronized void appendInformation(int dataset) {
        Enumeration spis = this.soapProcessors.elements();
        while (spis.hasMoreElements()) {
            SOAPProcessorInformation spi = (SOAPProcessorInformation)spis.nextElement();
            spi.appendInformation(dataset);
        }
    }

    /**
     * A null dn broadcasts the tuple to all hosted processors. Otherwise only that processor is
     * updated, and the process id is taken from the tuple. The state registry is committed only if
     * some update reported a change. While stopping, calls are ignored so the Stopped status is
     * not overwritten.
     */
    synchronized void updateInformation(String dn, int tuple) {
        if (this.stopping)
            return;
        
        boolean statusUpdate = false;
        if (dn == null) {
            Enumeration spis = this.soapProcessors.elements();
            while (spis.hasMoreElements()) {
                SOAPProcessorInformation spi = (SOAPProcessorInformation)spis.nextElement();
                statusUpdate |= spi.updateInformation(tuple);
            }
        } else {
            // Precondition: dn must be hosted here (see hosts), because the lookup result is used
            // without a null check.
            SOAPProcessorInformation spi = (SOAPProcessorInformation)this.soapProcessors.get(DN.getDN(dn));
            statusUpdate |= spi.updateInformation(tuple);
            String processId = Node.getDataWithDefault(Find.first(tuple, "process-id"), "");
            try {
                // An empty or non-numeric process-id throws here and is ignored, keeping the
                // previous id.
                this.processHandle.setProcessId(Integer.parseInt(processId));
            } catch (NumberFormatException nfe) {
                // Ignore a non-numeric process id
            }
        }
        
        if (statusUpdate && this.stateRegTransaction != null) {
            try {
                this.stateRegTransaction.commit();
            } catch (StateRegistryException e) {
                if(monitorLogger.isErrorEnabled())
                    monitorLogger.error(e.getMessage(), e);
            }
        }
    }


    public void run() {
        // Auto start attempts are made every 5 seconds.
        if (this.isMonitor) {
            return;
        }

        while (true) {
            try {
                
                while (true) {
                    // Example: with maxStartAttempts 3, starts happen at counts 0, 1 and 2, and
                    // then polling continues without starting until startProcess resets the count.
                    if (this.shouldBeRunning && !this.doesNotExistInLDAPAnymore && !this.processHandle.isRunning()
                           && (this.numStartAttempts < this.maxStartAttempts || this.maxStartAttempts == 0)) {
                        
                        // Logged only for retries, not for the first start.
                        if (numStartAttempts > 0) {
                            if(monitorLogger.isDebugEnabled()) monitorLogger.debug("AutoStart:: Attempting to start '" + entry.getDN() + "' for the '" 
                                                             + this.numStartAttempts + "' time.");
                        }
                        startRunning();
                    }
                    Thread.sleep(5000);
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Sets shouldBeRunning so the run loop keeps the process alive afterwards, and applies any
     * staged attempt limit before starting.
     */
    private synchronized void startRunning(){
        if (this.isMonitor) {
            return;
        }
        this.shouldBeRunning = true;

        if (this.processHandle.isRunning()) 
            return; // nothing to do

        if (this.reInitialized && (this.maxStartAttempts != this.newMaxStartAttempts)) {
            this.maxStartAttempts = this.newMaxStartAttempts;
            this.numStartAttempts = 0;
            this.reInitialized = false;
        }
        try {
            this.processHandle.startProcess();
            // Only starts that return normally increment the counter, so failing starts are
            // retried every 5 seconds without using up the limit.
            this.numStartAttempts ++; // Counting only successful starts here.
        } catch (Exception ioe) { // Placed a catch-all here, runtime exceptions are ignored as well.
        }
    }
    
    void restartProcess(){
        stopProcess();
        try
        {
            // Delay between kill and start comes from bus.processor.restart.delay, 3000 ms by
            // default; an interrupt cuts it short and restores the interrupt flag.
            Thread.sleep(new Long(EIBProperties.getProperty("bus.processor.restart.delay","3000")).longValue());
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        startProcess();
    }
    
    /**
     * Rereads the LDAP entry, keeping the old one if the read fails, and rebuilds the arguments in
     * the same order as the constructor and addSOAPProcessor. The order is the base command, the
     * OS process cn, each processor DN in registration order, then "binary".
     */
    void startProcess(){
        // Resetting the counter gives an explicit start the full attempt budget again.
        this.numStartAttempts = 0;
        try {
            this.entry = this.directory.read(this.entry.getDN());
        } catch (Exception ex){
        }
        this.processHandle.removeArguments();
        updateArguments();
        // Add the process configuration to the process
        if (this.m_osProcessEntry != null)
            processHandle.addArgument(UTFEncode.encode(this.m_osProcessEntry.getAttribute("cn").getStringValue()), true);
        for(int i=0;i<this.vecEncodeDN.size();i++){
            this.processHandle.addArgument((String)this.vecEncodeDN.elementAt(i), true);
        }
        this.processHandle.addArgument("binary");
        startRunning();
    }
    
    /**
     * Fills process-id in the Stopped tuple, or removes it when the id is not positive, and marks
     * every hosted processor Stopped. The stopping flag is set only after this update, because
     * updateInformation ignores calls while stopping.
     */
    synchronized void startStopping() {
        
        int workerProcessNode = Find.firstMatch(this.stoppedTuple, "<tuple><old><workerprocess>");
        int processId = getProcessHandle().getProcessId();
        if (processId > 0) {
            Node.setDataElement(workerProcessNode,
                                "process-id",
                                "" + getProcessHandle().getProcessId());
        } else { // Make sure that the LDAP data has a proper value
            Node.delete(Node.getElement(workerProcessNode, "process-id"));
        }

        updateInformation(null, this.stoppedTuple);
        
        this.stopping = true;
    }

    void endStopping() {
        this.stopping = false;
    }
    
    /**
     * Marks every hosted processor Started via the shared tuple.
     */
    void registerStarted() {
        updateInformation(null, this.startedTuple);
    }

    void stopProcess(){
        if (this.isMonitor) {
            return;
        }
        // Cleared before the kill so the run loop does not restart the process it just ended.
        this.shouldBeRunning = false;
        this.processHandle.kill();
    }
    
    /**
     * StringTokenizer treats oldValue as a set of delimiter characters and skips empty tokens, so
     * repeated, leading or trailing delimiters vanish. Example: replace("a;;b;", ";", ":") gives
     * "a:b", and replace("\"x y\"", "\"", "") gives "x y".
     */
    private String replace(String originalValue,String oldValue,String newValue) 
	{                                                                                                                                                                                                                                                                          
	    StringTokenizer st = new StringTokenizer(originalValue,oldValue);                                                   
	    String modifiedString="";                                                                                                                              
	    int totalCount = st.countTokens();                                                                                                                     
	    int i = 0;                                                                                                                                             
	    while (st.hasMoreTokens()) 
	    {	if (i<totalCount - 1)                                                         
	    	{
	    		modifiedString = modifiedString + st.nextToken() + newValue;                                                                                                                                                                             
	    	}
	    	else                                                                                                                    
	    	{
	    		modifiedString = modifiedString + st.nextToken();
	    	}                                                                                                             
	    	i++;
	    }                                                                                                                                                    
	    return modifiedString;
	}

    /**
     * Waits at most 30 seconds for StopProcessor replies before killing the process.
     */
    public synchronized void stopAllProcessors() {
        ShutdownHandler shutdownHandler = new ShutdownHandler(this);
        shutdownHandler.waitAndStop(30000);
    }
    
    /**
     * Counts StopProcessor requests sent and responses received; shutdown may proceed once every
     * request was sent and the two counts match.
     */
    static class ShutdownHandler implements SOAPMessageListener {
        
        private volatile int sendCount = 0;
        private volatile int receiveCount = 0;
        
        private volatile boolean sendAll = false;
        
        private OSProcessWatcher[] watchers = null;
        
        ShutdownHandler(OSProcessWatcher watcher) {
            this(new OSProcessWatcher[]{watcher});
        }

        ShutdownHandler(OSProcessWatcher[] watchers) {
            this.watchers = watchers;
        }
        
        /**
         * Synchronized so waitForGracefullStop can wait on this handler; wait releases the lock,
         * letting onReceive run. The finally block kills the processes even if preparation or
         * waiting fails.
         */
        public synchronized void waitAndStop(long timeout) {
            try {
                prepareShutdown();
                if(monitorLogger.isInfoEnabled()) monitorLogger.info("Watchers are informed for Stopping. Waiting at most for " + timeout + "ms");
                waitForGracefullStop(timeout);
            } finally {
                shutdown();
            }
        }
        
        private void prepareShutdown() {
            for (int i = 0; i < watchers.length; i++) {
                // Exited processes and the monitor get no stop request.
                if (watchers[i].processHandle.hasExited() || watchers[i].isMonitor) 
                    continue;
                
                for (Enumeration keys = watchers[i].soapProcessors.keys(); keys.hasMoreElements();) {
                    int soapEnvelope = 0;
                    String procDN = ((DN)keys.nextElement()).toString();
                    try {
                        
                        // Create and send the stop request
                        int bodyNode = SOAPMessage.createBodyNode(watchers[i].connector.createSOAPMessage(procDN , null));
                        int soapMethod = Node.createElement("StopProcessor", bodyNode);
                        Node.setAttribute(soapMethod, "xmlns", "http://schemas.cordys.com/1.0/system");
                        soapEnvelope = SOAPMessage.getEnvelopeNode(soapMethod); // Get the 'real' root
                        Node.setDataElement(soapMethod, "dn", procDN);
                        watchers[i].connector.sendAndCallback(soapEnvelope, this);
                        // Counted only after a successful send, so a processor that cannot be
                        // reached does not leave the wait expecting its reply.
                        this.sendCount++;
                    } catch (ExceptionGroup e) {
                        if(monitorLogger.isInfoEnabled()) monitorLogger.info("Exception while sending stop request to processor (most probably it is down) '" + procDN + "'", e);
                    } finally {
                        Node.delete(soapEnvelope);
                        // Runs once per processor DN, even when sending fails, so the status is
                        // marked Stopped regardless.
                        watchers[i].startStopping();
                    }
                    
                    if(monitorLogger.isWarningEnabled()) monitorLogger.warn("Stopping processor.. " + procDN);
                }
            }
            // Set only after all sends, so replies arriving during sending cannot make readyToStop
            // true early.
            this.sendAll = true;
        }
        
        private void waitForGracefullStop(long timeout) {
            final long SLEEP_TIME = 500;
            // Example: 30000 ms gives 60 checks of 500 ms; a timeout below 500 gives none, so the
            // shutdown is logged as forced.
            int numSleeps = (int) (timeout / SLEEP_TIME);
            boolean ready = false;

            try {
                for (int i = 0; i < numSleeps; i++) {
                    if (readyToStop()) {
                        ready = true;
                        break;
                    }
                    
                    if(monitorLogger.isInfoEnabled()) monitorLogger.info("Waiting for " + ((double) SLEEP_TIME / 1000) + " sec on StopProcessor responses from processors, received " + this.receiveCount + " out of " + this.sendCount);
                    // onReceive's notify wakes this early once the last reply arrives.
                    wait(SLEEP_TIME);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            if (!ready) {
                if(monitorLogger.isErrorEnabled()) monitorLogger.error("Forced shutdown on some processes.");
            }
        }
        
        private void shutdown() {
            try {
                for (int i = 0; i < watchers.length; i++) {
                    watchers[i].stopProcess();
                }
            } finally {
                // In finally so every watcher leaves stopping mode and has its sleep interrupted,
                // even if a kill throws; with shouldBeRunning cleared, run does not restart the
                // process.
                for (int i = 0; i < watchers.length; i++) {
                    watchers[i].endStopping();
                    watchers[i].interrupt();
                }
            }
        }
        
        private boolean readyToStop() {
            return this.sendAll && this.sendCount == this.receiveCount;
        }

        public synchronized boolean onReceive(int response) {
            this.receiveCount++;
            if(monitorLogger.isInfoEnabled()){
                String sender = SOAPMessage.getSenderComponent(response);
                monitorLogger.info("Received StopProcessorResponse from '" + sender + "'");
            }
            // Notifies only after the final reply, so the waiting thread rechecks readyToStop just
            // then.
            if (readyToStop()) {
                notify();
            }
            return true;
        }
        
    }
    /**
     * Must be called before addSOAPProcessor for the cn to be added there; startProcess adds it on
     * every rebuild.
     */
    void setOSProcess(LDAPEntry osProcessEntry) {
        this.m_osProcessEntry = osProcessEntry;

    }
}
