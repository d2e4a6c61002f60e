package com.valmeren.web.gateway;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.security.blacklist.Blacklist;
import com.valmeren.security.blacklist.BlacklistFileDump;
import com.valmeren.security.blacklist.UserSession;
import com.valmeren.security.dos.Listener;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.Middleware;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.SecurityProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.XMLException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * This class is responsible for redirecting Web messages between the servlet
 * that received them and the buses outbound queue that eventually sends them
 * to Cordys Integrator. It also processes responses from Cordys Integrator and
 * returns them back to the servlets.
 */
public class BusGateway implements MessageListener, Runnable {
    /**
     * A singleton reference to the gateway class.
     */
    public static BusGateway gateway;

    /**
     * Configure a logging category
     */
    static com.valmeren.util.logger.CordysLogger gatewayLogger = com.valmeren.util.logger.CordysLogger.getCordysLogger("Cordys.Integrator.Gateway");

    Listener listener = new Listener();

    /**
     * Tracks blacklisted users; only created when blacklist tracking is enabled.
     */
    Blacklist blacklist;

    /**
     * The first call fixes the singleton; later calls return it and ignore the directory they
     * pass. Synchronization keeps concurrent first calls from building two gateways.
     */
    public static synchronized BusGateway getGateway(LDAPDirectory directory) throws DirectoryException, ExceptionGroup {
        if (gateway == null) {
            gateway = new BusGateway(directory);
        }
        return gateway;
    }

    /**
     * Shares the lock with the overload above, so whichever overload runs first decides which
     * directory the singleton uses.
     */
    public static synchronized BusGateway getGateway() throws DirectoryException, ExceptionGroup {
        if (gateway == null) {
            gateway = new BusGateway();
        }
        return gateway;
    }

    /**
     * Constructs the only one instance of this class. The instance construction process includes initial connection opening
     * of the middleware.
     *
     * @param directory An LDAP connected instance that is handed to the middleware.
     * @throws ExceptionGroup Thrown when an error emerges during any of the initialization sub-tasks.
     */
    private BusGateway(LDAPDirectory directory) throws ExceptionGroup, DirectoryException {
        //Get how many class instances (for round robin) should be started up
        //the default is a single instance
        String strNumbOfInstances = EIBProperties.getProperty("com.valmeren.web.gateway.maxinstances", "1");
        // If the property does not parse as a number, maxNumberOfInstances keeps its field default
        // of 1.
        if (strNumbOfInstances != null && strNumbOfInstances.length() > 0) {
            try {
                this.maxNumberOfInstances = Integer.parseInt(strNumbOfInstances);
            } catch (NumberFormatException nEx) {
                gatewayLogger.warn("When determining the amount of instances the entry 'com.valmeren.web.gateway.maxinstances' in the wcp.properties gives a numberformat exception:" + nEx.getMessage());
            }
        }

        //Get the name for the middlewares that should be started
        //if no name is found in the wcp.properties, the default name will be used
        this.name = EIBProperties.getProperty("com.valmeren.web.gateway", "Cordys Integrator Web Gateway");

        //Number of the instance currently being tried
        int instanceCounter = 0;

        //It is possible to start up more then one class instance at a time
        //This allows to perform a round robin over those middlewares
        while (instanceCounter < this.maxNumberOfInstances) {
            // Guards against trying an instance number beyond the configured maximum; the failure
            // is logged and thrown as an ExceptionGroup.
            if (maxNumberOfInstances < instanceCounter) {
                //If more instances should run then it should be possible, just throw an exception
                String faultString = new String("Tried to start a BusGateway instance " + instanceCounter + " " +
                    "but the 'com.valmeren.web.gateway.maxinstances' in the wcp.properties only allows " + maxNumberOfInstances);
                Throwable [] th = new Throwable[1];
                th[0] = new Exception(faultString);
                gatewayLogger.error(faultString);
                throw new ExceptionGroup(faultString, th);
            } else {
                // A plain name is made into a DN below the search root. With several instances the
                // counter is put in front of the name, e.g. counter 2 and name "X" give
                // "cn=2X,<root>".
                if (!DN.isDN(this.name)) {
                    //The configured name is not a DN yet, so it is turned into one below the directory search root

                    if (maxNumberOfInstances == 1) {
                        //If only one instance should run, then the old cn name can be retained
                        this.name = "cn=" + this.name + "," + directory.getDirectorySearchRoot();
                    } else {
                        //If more then one instance should be started, then every instance name gets an unique 'cn'
                        this.name = "cn=" + Integer.toString(instanceCounter) + this.name + "," + directory.getDirectorySearchRoot();
                    }
                } else {
                    // The name is already a DN, so its leading "cn=" (four characters when several
                    // instances are allowed) is dropped and "cn=" is put back, with the instance
                    // number after it when several instances are allowed.
                    if (maxNumberOfInstances == 1) {
                        //Strip the start of the name and put the 'cn=' back again
                        this.name = "cn=" + this.name.substring(3);
                    } else {
                        //Strip the start of the name and put the 'cn=' back again with the instance number
                        this.name = "cn=" + Integer.toString(instanceCounter) + this.name.substring(4);
                    }
                }

                // Set before the middleware is opened, so getLDAPDirectory() returns this
                // directory as soon as construction succeeds.
                this.directory = directory;

                try {
                    gatewayLogger.info("about to open middleware gateway instance " + this.name);
                    // A successful getInstance ends the loop, so only the first name that opens is
                    // used.
                    middleware = Middleware.getInstance(this.name, this, directory);

                    //If the above statement has been started without an exception: break the startup loop
                    break;
                } catch (ExceptionGroup nbEx) {
                    Throwable [] th = new Throwable[1];
                    th[0] = nbEx;

                    // Only the last allowed attempt turns the failure into an exception. Earlier
                    // failures fall through to the next instance number.
                    if (instanceCounter == maxNumberOfInstances - 1) {
                        //If this middleware has not been startup and the above loop has reached the maximum
                        //Then report that this instance could not be started because all other numbers might have been used

                        gatewayLogger.error("Tried to start a BusGateway instance " + instanceCounter + " " +
                        "but the configured 'com.valmeren.web.gateway.maxinstances' in the wcp.properties " +
                        maxNumberOfInstances + " give all exceptions, therefore this instance couldnot be started");
                        throw new ExceptionGroup("Tried to start a BusGateway instance " + instanceCounter + " " +
                            "but the configured 'com.valmeren.web.gateway.maxinstances' in the wcp.properties " +
                            maxNumberOfInstances + " give all exceptions, therefore this instance could not be started", th);
                    } else {
                        //If there was an error, try the next name: Name + 1
                        gatewayLogger.debug("instance opening failed, try one number higher " + this.name);
                        // Retries with the next instance number, e.g. 0 fails and 1 is tried.
                        instanceCounter++;
                    }
                }
            }
        }

        //Open up the middleware only if everything so far worked
        middleware.open();

        // The monitor starts only after the middleware is open, so timeouts are never raised for a
        // gateway that failed to start.
        requestMonitorThread = new Thread(this, "Web Gateway Request Monitor");
        requestMonitorThread.start();

        // isBlacklistEnable is a field initializer, so it is already set when the constructor body
        // reaches this point. blacklist stays null when the feature is off, and the report methods
        // check for that.
        if(isBlacklistEnable) {
            blacklist = new Blacklist();
            blacklist.addBlacklistDump(new BlacklistFileDump());
        }
    }

    private BusGateway() throws ExceptionGroup, DirectoryException {
        this(new LDAPDirectory());
    }

    /**
     * This loop never exits. An interrupt only cuts the current sleep short, and checking resumes
     * at once.
     */
    public void run() {
        while (true) {
            hasPendingRequests();

            try {
                Thread.sleep(interval);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Iterates over all pending requests to determine if they have timed out.
     *
     * @return True if there are still pending requests that have not timed out.
     */
    private synchronized boolean hasPendingRequests() {
        // One timestamp is used for every transaction in this pass, so all requests are measured
        // against the same moment.
        long now = System.currentTimeMillis();
        for (Enumeration soapTransactions = pendingRequests.elements(); soapTransactions.hasMoreElements(); ) {
            SOAPTransaction soapTransaction = (SOAPTransaction) soapTransactions.nextElement();

            long pendingPeriod = now - soapTransaction.getStartTime();
            // A request whose age equals its timeout already counts as expired, e.g. started at
            // 1000 with timeout 5000 and checked at 6000.
            if (pendingPeriod >= soapTransaction.getTimeout()) {
                numTimeoutErrors++;
                // The request is removed before the timeout is raised, so a reply that arrives
                // later finds no transaction in onReceive and is only logged.
                pendingRequests.remove(soapTransaction.getMessageId());

                soapTransaction.raiseTimeout();
            }
        }

        return pendingRequests.isEmpty() == false;
    }

     /**
     * Returns a reference to the Cordys Integrator middleware used by this instance of the gateway.
     *
     * @return A middleware instance.
     */
    public Middleware getMiddleware() {
        return middleware;
    }

    /**
     * Returns an HTML fragment that represents execution details of this
     * Bus Gateway. The statistics cover usage since startup or since the
     * statistics were last cleared.
     *
     * @return A string with the report.
     */
    public String getHTMLReport() {
        // Built only from the current counters, without locking, so the figures may come from
        // slightly different moments.
        StringBuffer htmlReport = new StringBuffer("<br><table width='102%'>");
        htmlReport.append("\t\t<tr>");
        htmlReport.append("\t\t\t<td width='50%'>");
        htmlReport.append("\t\t\t\t<div class='light' style='padding:3px;height:20px;border:1px solid darkgray;border-bottom:none'><b>Gateway Statistics</b></div>");
        htmlReport.append("\t\t\t\t<table class='grid' cellspacing='1' cellpadding='3' width='100%' style='background-color:darkgray' " +
            "id='gatewayProperties' movableColumns='false' toggleColumns='false' selectType='none' displayContextMenu='false' saveState='false'>");
        htmlReport.append("\t\t\t\t\t<thead><tr class='light' style='display:none'><td width='75%'><b>Gateway Statistics</b></td>" +
            "<td width='25%'></td></tr></thead>");
        htmlReport.append("\t\t\t\t\t<tbody class='mainbody'>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Number of requests</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='25%'>").append(numRequests).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Total processing time</td>");
        // The totals are kept in milliseconds and shown in seconds, e.g. 2500 shows as 2.5.
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(totalProcessingTime / 1000.0).append(" seconds</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Average processing time per request&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        // Guards the division when no requests have been counted yet. The average is integer
        // milliseconds, e.g. 2500 / 3 shows as 833.
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numRequests > 0 ? (totalProcessingTime / numRequests) : 0L).append(" milliseconds</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Total back end wait time</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(totalWaitTime / 1000.0).append(" seconds</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Invalid messages</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numInvalidMessages).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Unknown Web users</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numUnknownAuthenticUsers).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Invalid organization requests</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numUnknownOrganizationalUsers).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Messages sent to Cordys Integrator</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numMessagesSent).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Replies from Cordys Integrator</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numMessagesReceived).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Timed out requests</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numTimeoutErrors).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>LDAP errors</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numLDAPErrors).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t\t\t<tr>");
        htmlReport.append("\t\t\t\t\t\t\t<td width='75%'>Cordys Integrator errors</td>");
        htmlReport.append("\t\t\t\t\t\t\t<td>").append(numBusErrors).append("</td>");
        htmlReport.append("\t\t\t\t\t\t</tr>");

        htmlReport.append("\t\t\t\t</tbody>");
        htmlReport.append("\t\t\t</table>");
        return htmlReport.toString();
    }

    /**
     * Clears all statistics related to execution of Web requests.
     */
    public void clearStatistics() {
        // totalIdleTime is reset along with the others, though the report never shows it.
        totalIdleTime = 0;
        totalProcessingTime = 0;
        totalWaitTime = 0;
        numBusErrors = 0;
        numInvalidMessages = 0;
        numLDAPErrors = 0;
        numMessagesReceived = 0;
        numMessagesSent = 0;
        numRequests = 0;
        numTimeoutErrors = 0;
        numUnknownAuthenticUsers = 0;
        numUnknownOrganizationalUsers = 0;
    }

    /**
     * Adds to the cumulative amount of processing for the various statistics
     * surrounding a particular user transaction.
     *
     * @param soapTransaction
     */
    void report(SOAPTransaction soapTransaction) {
        // Called once per finished transaction; totals are in milliseconds and grow until
        // clearStatistics runs.
        totalProcessingTime += soapTransaction.totalTime;

        totalWaitTime += soapTransaction.idleTime;

        if (gatewayLogger.isDebugEnabled()) {
            gatewayLogger.debug("Total execution time: " + totalProcessingTime + ", request idle time: " +
                soapTransaction.idleTime + ", waiting time: " + totalWaitTime);
        }
    }

    /**
     * Increments a counter which records the number of requests that were
     * received but were determined to be invalid.
     *
     * @param soapTransaction
     */
    void reportInvalidRequest(SOAPTransaction soapTransaction) {
        // Per-user counters are updated only when blacklisting is on and a session exists for the
        // impersonated user. The gateway-wide counter below is always incremented.
        if(blacklist != null) {
            UserSession userSession = blacklist.getUserSession(soapTransaction.getImporsonatedUser());
            if(userSession != null) {
                userSession.numInvalidMessages++;
                userSession.numRequests++;
            }
        }
        numInvalidMessages++;
    }

    /**
     * Increments a counter which records the number of requests that could not
     * be communicated to Cordys Integrator because of an error.  This could include
     * messages that were rejected at the middleware layer or because the bus service
     * that was designated a receiver of the message was not running at the time the
     * request was received.
     *
     * @param soapTransaction
     */
    void reportSendError(SOAPTransaction soapTransaction) {
        // Send errors count as SOAP faults for the user session. Every report method also
        // increments the session's request count.
        if(blacklist != null) {
            UserSession userSession = blacklist.getUserSession(soapTransaction.getImporsonatedUser());
            if(userSession != null) {
                userSession.numSoapFaults++;
                userSession.numRequests++;
            }
        }
        numBusErrors++;
    }

    /**
     * Increments a counter which records the number of requests that were
     * not valid because the user was not recognized by the authentication module.
     *
     * @param soapTransaction
     */
    void reportUnknownAuthenticationUser(SOAPTransaction soapTransaction) {
        if(blacklist != null) {
            UserSession userSession = blacklist.getUserSession(soapTransaction.getImporsonatedUser());
            if(userSession != null) {
                userSession.numUnknownUser++;
                userSession.numRequests++;
            }
        }
        numUnknownAuthenticUsers++;
    }

    /**
     * Increments a counter which records the number of requests that were
     * not valid because the user could not be located in the organizational directory.
     *
     * @param soapTransaction
     */
    void reportUnknownOrganizationalUser(SOAPTransaction soapTransaction) {
        // Uses the same session counter as an unknown authentication user, so the two cases look
        // alike per user and differ only in the gateway-wide counters.
        if(blacklist != null) {
            UserSession userSession = blacklist.getUserSession(soapTransaction.getImporsonatedUser());
            if(userSession != null) {
                userSession.numUnknownUser++;
                userSession.numRequests++;
            }
        }
        numUnknownOrganizationalUsers++;
    }

    /**
     * Increments a counter which records the number of requests that were
     * not valid because a problem occured during retrieval of data from
     * the LDAP database.
     *
     * @param soapTransaction
     */
    void reportLDAPError(SOAPTransaction soapTransaction) {
        if(blacklist != null) {
            UserSession userSession = blacklist.getUserSession(soapTransaction.getImporsonatedUser());
            if(userSession != null) {
                userSession.numSoapFaults++;
                userSession.numRequests++;
            }
        }
        numLDAPErrors++;
    }

	/**
	 * A single static document is shared by every send and every receive for loading blacklist
	 * messages.
	 */
	static Document blackListDocument = new Document();

    /**
     * Sends a message directly to Cordys Integrator.
     *
     * @param soapTransaction
     * @param noResponse True if no response is expected, so the request is not tracked as pending.
     * @throws ExceptionGroup Thrown when the message could not be sent.
     */
    void send(SOAPTransaction soapTransaction, boolean noResponse) throws ExceptionGroup {
        try {
            // The counter includes requests that fail afterwards, including those whose message
            // could not be built.
            numRequests++;

            // Registered before the message goes out, so a reply that arrives quickly can always
            // find its transaction. Fire-and-forget requests are never registered and cannot time
            // out.
            if (noResponse == false) put(soapTransaction.getMessageId(), soapTransaction);

            Message message=null;

            try{
                message = soapTransaction.getMessage();
            }catch(Exception e){
            	// If the message cannot be built, the request is removed again and the failure is
            	// passed on to the handlers below, which report it and throw; a SOAP fault raised
            	// while building it has already been answered.
            	remove(soapTransaction.getMessageId());
            	if (e instanceof SOAPTransaction.Stopper) return;
            	throw e;
            }

            if(isBlacklistEnable){
		        // The request is loaded into the blacklist only when the feature is on, which is
		        // also the only case in which blacklist is non-null.
		        int requestNode = blackListDocument.load(message.getText());
		        blacklist.addRequest(requestNode);
            }

            middleware.send(message);
            // Counted only after middleware.send returns normally.
            numMessagesSent++;

        } catch (ExceptionGroup eg)
        {
            // Every failure path removes the pending entry, so the monitor never raises a timeout
            // for a request that was never sent.
            reportSendError(soapTransaction);
            remove(soapTransaction.getMessageId());
            throw eg;
        } catch (Exception ex) {
            remove(soapTransaction.getMessageId());

            reportSendError(soapTransaction);
            // Any failure that is not an ExceptionGroup is reported to the caller with this one
            // fixed message.
            throw new ExceptionGroup("The message could not be sent to soap processor. Please check whether the service is running.", new Throwable[] {
                new Throwable()
            });
        }
    }

    /**
     * Puts a SOAP transaction object into the set of pending requests being monitored
     * by  run() thread.
     *
     * @param messageId A unique identifier for the bus request
     * @param soapTransaction The actual object instance containing the bus XML message.
     *
     * @return The transaction previously stored under the same identifier, or null.
     */
    private synchronized SOAPTransaction put(String messageId, SOAPTransaction soapTransaction) {
        // Synchronized with remove and with the timeout scan, so pendingRequests is never changed
        // while the monitor walks it. An entry with the same ID replaces the earlier one.
        return (SOAPTransaction) pendingRequests.put(messageId, soapTransaction);
    }

    /**
     * Removes a SOAP transaction from the set of pending requests.
     *
     * @param messageId The identifier of the request to remove.
     *
     * @return Reference to the removed transaction.
     */
    private synchronized SOAPTransaction remove(String messageId) {
        return (SOAPTransaction) pendingRequests.remove(messageId);
    }

    /**
     * Inherited from MessageListener. It receives messages from Cordys Integrator.
     *
     * @param message A message retrieved from the outbound queue.
     */
    public void onReceive(Message message) {
        // The ID is taken from the raw bytes, without parsing the XML. It is "" when no msg-id
        // element is found.
        String messageId = getMessageId(message.getText());

       	if(isBlacklistEnable){
	       	try {
		        // Responses that are not valid XML are skipped for blacklist purposes but are
		        // still delivered below.
		        int node = blackListDocument.load(message.getText());
		        blacklist.addResponse(node);
        	}
        	catch (XMLException xmlException) {}
        }

        numMessagesReceived++;

        // Removing the entry makes each transaction complete once: whichever of the reply and the
        // timeout scan removes it first handles it.
        SOAPTransaction soapTransaction = remove(messageId);
        if (soapTransaction == null) {
            if (gatewayLogger.isWarningEnabled()) {
                gatewayLogger.warn("A message with the '" + messageId + "' ID was received, but it was ignored because no listener was available.");
            }
        } else {
            byte[] responseXML = message.getText();

            // A null or empty body first raises a SOAP fault. handleResponse is still called
            // afterwards with the same bytes.
            if (responseXML == null || responseXML.length == 0) {
                soapTransaction.raiseSOAPFault(
                    "Server.CommunicationFailure",
                    "A blank response was received from the receiver.");
            }
            soapTransaction.handleResponse(responseXML, System.currentTimeMillis());
        }
    }

    /**
     * Returns the text between the first <msg-id> that has a closing </msg-id> after it. The loop
     * limits keep every tag comparison inside the array.
     */
    String getMessageId(byte[] bytes) {
        for (int i = 0; i < bytes.length - 8; i++) {
            if (matchStartTag(bytes, i)) {
                for (int j = i + 8, k = j; k < bytes.length - 9; k++) {
                    if (matchEndTag(bytes, k)) {
                        return new String(bytes, j, k - j);
                    }
                }
            }
        }

        return "";
    }

    /**
     * Compares bytes one by one, so it matches only this exact lowercase tag with no attributes or
     * whitespace.
     */
    boolean matchStartTag(byte[] bytes, int offset) {
        return bytes[offset] == '<' &&
            bytes[offset + 1] == 'm' &&
            bytes[offset + 2] == 's' &&
            bytes[offset + 3] == 'g' &&
            bytes[offset + 4] == '-' &&
            bytes[offset + 5] == 'i' &&
            bytes[offset + 6] == 'd' &&
            bytes[offset + 7] == '>';
    }

    /**
     * The closing tag is one byte longer than the opening tag, so it checks nine bytes from
     * offset.
     */
    boolean matchEndTag(byte[] bytes, int offset) {
        return bytes[offset] == '<' &&
            bytes[offset + 1] == '/' &&
            bytes[offset + 2] == 'm' &&
            bytes[offset + 3] == 's' &&
            bytes[offset + 4] == 'g' &&
            bytes[offset + 5] == '-' &&
            bytes[offset + 6] == 'i' &&
            bytes[offset + 7] == 'd' &&
            bytes[offset + 8] == '>';
    }

    /**
     * Returns a reference to the LDAP implementation to be used for security processing.
     *
     * @return An LDAP referencing instance.
     */
    LDAPDirectory getLDAPDirectory() {
        return directory;
    }

    /**
     * Returns the denial-of-service listener of this gateway.
     *
     * @return A listener instance.
     */
    Listener getListener() {
        return listener;
    }

    /**
     * Returns null when blacklist tracking is disabled.
     */
    Blacklist getBlacklist() {
        return blacklist;
    }


    /**
     * Holds a reference to the LDAP information that is used to perform
     * authentication and authorization checks.
     */
    private LDAPDirectory directory;

    /**
     * Holds the DN finally used to open the middleware. It is reassigned on each startup attempt.
     */
    private String name;
    private Middleware middleware;

    /**
     * Holds an amount how often the middleware gateway should be started
     * in order to support round robin
     * The default/minimum is 1 middleware gateway instance.
     */
    private int maxNumberOfInstances = 1;

    /**
     * Holds a reference to the thread continually monitoring the status of requests.
     */
    private Thread requestMonitorThread;

    /**
     * True if tracking blacklist users is enable.
     */
    private boolean isBlacklistEnable = new Boolean(SecurityProperties.getProperty("blacklist", "bus.security.blacklist")).booleanValue();

    /**
     * Interval in milliseconds between checks of the pending requests.
     */
    private long interval = 2000;

    /**
     * All requests that have not been configured as 'fire and forget' messages are
     * placed in this storage.
     */
    private Hashtable pendingRequests = new Hashtable();

    /**
     * These counters are plain ints updated without synchronization. clearStatistics resets them
     * to zero.
     */
    private int numUnknownAuthenticUsers;
    private int numRequests;
    private int numInvalidMessages;
    private int numUnknownOrganizationalUsers;
    private int numMessagesSent;
    private int numMessagesReceived;
    private int numLDAPErrors;
    private int numTimeoutErrors;
    private int numBusErrors;

    private long totalProcessingTime;
    private long totalWaitTime;
    private long totalIdleTime;

    private Object syncObject = new Object();
}
