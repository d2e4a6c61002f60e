package com.valmeren.soap;

import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.license.Monitor;
import com.valmeren.license.automatic.Automatic;
import com.valmeren.security.ac.ACLException;
import com.valmeren.security.ac.ACLReaderForLDAP;
import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.security.ac.AccessControlRequest;
import com.valmeren.security.ac.Registration;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * Represents a SOAP message that is being processed
 * 
 * Provides methods for Processor to callback aynchronously
 * 
 */
public final class SOAPTransaction {

	/** Time when the SOAP message was received */
	private long timestamp;

	/** Cancel the transaction for any reason */
	private boolean cancelReply;

	/** Tells whether this is a system request or not */
	private boolean isSystemRequest = false;

	/** Access control credentials of the user */
	private AccessControlObject userCredentials;

	/** Shortcut to the document */
	private Document document;

	/** Request document root element, ONLY set/used internally */
	private int requestEnvelope = 0;

	/** Response document root element */
	private int responseEnvelope = 0;

	/** Node of the incoming body element */
	private int requestBody;

	/** Node of the response body element */
	private int responseBody;

	/** SOAP prefix used */
	private String soapPrefix;

	/**
	 * Deprecated Request wrapper of this transaction
	 */
	private Request deprecatedRequestObject;

	/** Reference to the current SOAPProcessor processing this transaction */
	private Processor processor;

	/** User to which this transaction belongs */
	private LDAPEntry user;

	/**
	 * Array of ApplicationConnectors extracted from a currently running
	 * SOAPProcessor that will process this transaction
	 */
	private ApplicationConnector[] applicationConnectors;

	/**
	 * User ApplicationTransaction instances that correspond to the
	 * ApplcationConnectors used by this SOAPTransaction
	 */
	private ApplicationTransaction[] applicationTransactions;

	/** BodyBlock structured representation of the SOAP body */
	private BodyBlock[] bodyBlocks = new BodyBlock[0];

	/** True whenever the transaction is aborted */
	private boolean aborted = false;

	/** Authorization registration object */
	private Registration aclRegistration;

	/**
	 * All registered SOAPTransaction sorted by thread
	 */
	private static Hashtable/* <Thread,SOAPTransaction> */currentSOAPTransactions = new Hashtable();

	/**
	 * Count the number of system requests that will cause an abort of the whole processor
	 */
	private static volatile int numStopProcessorSystemRequests = 0;
	/**
	 * Whether this SOAPTransaction is already completed
	 */
	private volatile boolean completed = false;

	/**
	 * Thread belonging to this SOAPTransaction
	 */
	private Thread currentThread = Thread.currentThread();

	/** The logger instance */
	static CordysLogger processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

	/**
	 * Creates the transaction for the given request and processes its body blocks
	 * 
	 * @param requestEnv the SOAP envelope received by the processor
	 * @param proc the parent processor of this SOAPTransaction
	 * 
	 * @see Processor
	 */
	public SOAPTransaction(int requestEnv, Processor proc) {
		// register object
		setSOAPTransaction(Thread.currentThread(), this);
		// The transaction is registered for this thread before anything else, so
		// getCurrentSOAPTransaction already finds it during the steps below.
		timestamp = System.currentTimeMillis();
		requestEnvelope = requestEnv;
		document = Node.getDocument(requestEnvelope);
		processor = proc;
		applicationConnectors = processor.getMappers();
		// Starts empty so that an abort before the connectors are asked leaves nothing to abort or
		// commit.
		this.applicationTransactions = new ApplicationTransaction[0];
		this.deprecatedRequestObject = new Request(this);
		this.soapPrefix = Node.getPrefix(requestEnvelope);
		String bodyFullName = null;
		// The response reuses the request's envelope prefix, with a trailing colon when there is
		// one: null gives "Body", "SOAP" gives "SOAP:Body", "env" gives "env:Body".
		if (this.soapPrefix == null) {
			this.soapPrefix = "";
			bodyFullName = "Body";
		} else if (this.soapPrefix.equals("SOAP")) {
			this.soapPrefix = "SOAP:";
			bodyFullName = this.soapPrefix + "Body";
		} else {
			this.soapPrefix = this.soapPrefix + ":";
			bodyFullName = soapPrefix + "Body";
		}
		// build the body blocks
		requestBody = SOAPMessage.getBodyNode(requestEnvelope);

		// If we have no message body discard message.
		
		boolean malformedEnvelope = (requestBody == 0 || Node.getFirstElement(requestBody) == 0);
		if(malformedEnvelope || Node.getLocalName(Node.getFirstChild(requestBody)).equals("Fault")){
			if(processorLogger.isWarningEnabled()){
				processorLogger.warn("Invalid body block. Ignoring the message:\n"+Node.writeToString(requestEnvelope,true));
			}
			// Nothing is replied: the transaction is only marked completed, its envelopes deleted
			// and its registration removed.
			this.cleanSOAPTransaction();
			return;
		}
		
		this.responseEnvelope = SOAPMessage
				.createResponse(requestEnvelope, proc.getConnector()
						.getMiddleware().getName());
		this.responseBody = this.document.createElement(bodyFullName, responseEnvelope);

		// check if the user is specified
		String sUser = SOAPMessage.getUser(requestEnvelope);
		if (sUser != null && sUser.trim().length() != 0) {

			// A directory failure is swallowed, leaving user null so the invalid-user fault below
			// is written instead.
			try {

				// A DN is read directly; any other name is looked up by cn under the processor's
				// organization, taking the first match when several exist.
				if (DN.isDN(sUser)) {
					this.user = processor.getDirectory().read(sUser);
				} else {
					String escapedUserName = getEscapedFilter(sUser);
					String filter = "&(objectclass=busorganizationalobject)(cn=" + escapedUserName + ")";
					LDAPEntry[] results = processor.getDirectory().search(
							processor.getOrganization(),
							LDAPConnection.SCOPE_SUB, filter, null, false);
					if (results.length > 0) {
						this.user = results[0];
					}
				}

				if (processorLogger.isDebugEnabled()) {
					processorLogger.debug("Current SOAPTransaction running under  " + this.user + " context.");
				}

			} catch (DirectoryException le) {
				// Do nothing
			}

		}

		// if the wanted user was not found throw a fault
		if (this.user == null) {
			if (processorLogger.isErrorEnabled()) {
				// sUser may be null or blank here and is logged as given.
				processorLogger.error("Not a valid user: '" + sUser + "'");
			}				
			int faultNode = this.document.createElement(soapPrefix + "Fault",
					responseBody);
			this.document.createTextElement(soapPrefix + "faultcode",
					"Client.InvalidUser", faultNode);
			this.document.createTextElement(soapPrefix + "faultstring",
					"Not a valid user: '" + sUser + "'", faultNode);
			this.aborted = true;
			this.checkForCompletion();

			// The abort above ends in cleanSOAPTransaction, which deletes both envelopes, so
			// construction must not go on once completed is set.
			if (this.completed) {
				return;
			}
		}

		if (!this.handleLicense(responseEnvelope)) {
			if (processorLogger.isErrorEnabled()) {
				processorLogger.error("Invalid licence or licence expired.");
			}
			int faultNode = this.document.createElement(soapPrefix + "Fault",
					responseBody);
			this.document.createTextElement(soapPrefix + "faultcode",
					"Client.InvalidLicense", faultNode);
			this.document.createTextElement(soapPrefix + "faultstring",
					"No valid license", faultNode);
			this.aborted = true;
			this.checkForCompletion();

			if (this.completed) {
				return;
			}
		}

		Automatic.sendAndGet();

			// retrieve the user credentials
			try {
				this.aclRegistration = processor.getRegistration();

				if (this.aclRegistration == null) { // register if necessary
					ACLReaderForLDAP reader = new ACLReaderForLDAP(processor
							.getDirectory());
					this.aclRegistration = new Registration(reader, processor
							.getSOAPNode(), processor.getDocument());
					reader.setRegistration(this.aclRegistration);
				}
				// user is non-null here because the invalid-user path returns before this point.
				this.userCredentials = this.aclRegistration
						.getAccessControlObject(this.user.getDN());
			} catch (ACLException ae) {
				// log
				if (processorLogger.isErrorEnabled()) {
					processorLogger.error("Could not read user Information.Aborting the transaction.",ae);
				}				
				// write fault and abort
				int faultNode = this.document.createElement(soapPrefix + "Fault",
						responseBody);
				this.document.createTextElement(soapPrefix + "faultcode",
						"Client.AccessDenied", faultNode);
				this.document.createTextElement(
						soapPrefix + "faultstring",
						"Could not read user information " + this.user,
						faultNode);
				this.aborted = true;
				this.checkForCompletion();

				if (this.completed) {
					return;
				}
			}

			// A connector that returns null is handled like one that throws, with a
			// Server.Exception fault and an abort.
			this.applicationTransactions = new ApplicationTransaction[applicationConnectors.length];
			for (int i = 0; i < applicationConnectors.length; ++i) {
				try {
					this.applicationTransactions[i] = applicationConnectors[i]
							.createTransaction(this);
					if (this.applicationTransactions[i] == null) {
						throw new NullPointerException(
								"Cannot give a null transaction in "
										+ applicationConnectors[i].getClass()
										+ ".createTransaction()");
					}

				} catch (RuntimeException re) {
					re.printStackTrace();
					// log
					if (processorLogger.isErrorEnabled()) {
						processorLogger.error( "Runtime Exception Occurred while creating transaction"
										+ applicationConnectors[i].getClass()
												.getName()
										+ ".Aborting the transaction.",re);
					}
					int faultNode = this.document.createElement(soapPrefix
							+ "Fault", responseBody);
					this.document.createTextElement(soapPrefix + "faultcode",
							"Server.Exception", faultNode);
					this.document.createTextElement(soapPrefix + "faultstring",
							"Exception: " + re.getMessage()
									+ " while creating ApplicationTransaction with: "
									+ applicationConnectors[i].getClass()
											.getName(), faultNode);
					this.aborted = true;
					this.checkForCompletion();
					if (this.completed) {
						return;
					}
				}
			}

			// Sized to every child, text nodes included; only elements fill slots, packed from
			// index 0, so trailing slots stay null and the loops stop at the first null. A body of
			// whitespace, one element and whitespace gives 3 slots with 1 filled.
			this.bodyBlocks = new BodyBlock[Node.getNumChildren(requestBody)];

			int aBody = Node.getFirstChild(requestBody);

			int counter = 0;
			while (aBody != 0) {
				// The next sibling is read before the block is built so the walk follows the
				// request body's original sibling chain.
				int next = Node.getNextSibling(aBody);
				// construct the bodyblock object
				BodyBlock body = prepareBodyBlock(aBody);
				if (body != null) {
					this.bodyBlocks[counter++] = body;
				}

				aBody = next;
			}

			// Blocks are checked and handled in document order; the first failure sets aborted and
			// leaves the later blocks untouched, and the completion check below then aborts every
			// ApplicationTransaction.
			for (int i = 0; i < this.bodyBlocks.length
					&& this.bodyBlocks[i] != null; ++i) {
				BodyBlock requestBodyBlock = this.bodyBlocks[i];
				boolean result = checkRequestBodyBlock(requestBodyBlock, requestBodyBlock
						.getResponseBodyBlock());

				if (!result) {
					aborted = true;
					break;
					// do not process for other requests and check if ready
				}

				result = handleBodyBlock(requestBodyBlock,
						requestBodyBlock.getResponseBodyBlock());

				if (!result) {
					aborted = true;
					break;
					// do not process for other requests and check if ready
				}
			}// for

			// With no abort this commits and replies only if no block is pending; otherwise an
			// async block completes the transaction later through continueBodyBlock.
			this.checkForCompletion();
		
	}

	/**
	 * (Internal use only)
	 * 
	 * Escape the special LDAP filter characters in a filter value
	 * 
	 * @param filter
	 * @return the escaped filter
	 */
	private String getEscapedFilter(String filter) {
		// the backslash must be escaped first
		String sEscapedFilter = filter.replace("\\", "\\5c").replace("*", "\\2a")
				.replace("\0", "\\00");
		int index = -1;
		// The loop ends because each replacement removes one parenthesis and adds none.
		while ((index = sEscapedFilter.indexOf("(")) >= 0) {
			sEscapedFilter = sEscapedFilter.substring(0, index) + "\\28"
					+ sEscapedFilter.substring(index + 1);
		}
		while ((index = sEscapedFilter.indexOf(")")) >= 0) {
			sEscapedFilter = sEscapedFilter.substring(0, index) + "\\29"
					+ sEscapedFilter.substring(index + 1);
		}
		return sEscapedFilter;
	}

	/**
	 * Prepare the body block: StopProcessor and ResetProcessor requests mark
	 * this transaction as a system request.
	 * 
	 * Nodes that are not elements are ignored.
	 * 
	 * @param element
	 * @return the BodyBlock, or null if the node is not an element
	 */
	private BodyBlock prepareBodyBlock(int element) {
		// ignore node types other than elements (like text nodes)
		if (Node.getType(element) != 8) {
			return null;
		}

		// get the method namespace and local name
		String methodNamespace = Node.getNamespaceURI(element);
		if (methodNamespace == null)
			methodNamespace = "";
		String methodName = Node.getLocalName(element);

		// StopProcessor and ResetProcessor are system requests
		if (methodNamespace.equals("http://schemas.cordys.com/1.0/system")
				&& (methodName.equals("StopProcessor") || methodName.equals("ResetProcessor"))) {
			// The system flag stays set for the whole transaction; only StopProcessor adds to the
			// process-wide counter.
			setSystemRequest(true);
			if(methodName.equals("StopProcessor")){
				numStopProcessorSystemRequests++;
			}
		}

		// Check to see if this is a cancelled SOAP.
		if (methodName.equals("Fault")
				&& methodNamespace
						.indexOf("http://schemas.xmlsoap.org/soap/envelope") >= 0) {
			// A SOAP Fault element in the body cancels the reply; completion still runs but sends
			// nothing.
			cancelReply(true);
		}

		MethodDefinition method = processor.getMethodDefinition(methodName,
				methodNamespace);

		BodyBlock body = new BodyBlock(element, this, method);

		// add the response to the existing response in the SOAP envelope
		BodyBlock response = body.getResponseBodyBlock();
		// Response blocks are appended in request order, so the response body mirrors the order of
		// the request body.
		Node.appendToChildren(response.getXMLNode(), this.responseBody);

		return body;
	}

	
	/**
	 * Determine whether the user can access this body block
	 * 
	 * @param requestBodyBlock
	 * @param responseBodyBlock
	 * @return true if OK
	 */
	private boolean checkRequestBodyBlock(BodyBlock requestBodyBlock,
			BodyBlock responseBodyBlock) {

		MethodDefinition method = requestBodyBlock.getMethodDefinition();
		int element = requestBodyBlock.getXMLNode();
		String methodNamespace = Node.getNamespaceURI(element);
		if (methodNamespace == null) {
			methodNamespace = "";
		}
		String methodName = Node.getLocalName(element);
		boolean systemMethod = isSystemMethod(methodNamespace, methodName);

		// System methods need no method definition and skip the package role and ACL checks
		// entirely.
		if(method == null && !systemMethod){
			if(processorLogger.isWarningEnabled()){
				processorLogger.warn("Could not find definition for method "+methodName);
			}							
			responseBodyBlock.createSOAPFault("Server.NotImplemented",
					"Could not find definition for method " + methodName);			
			return false;
		}else{
			if (!systemMethod) {
				
				if (userHasRoleInPackage(requestBodyBlock, responseBodyBlock)) {
					// now check the role to see access to method
					AccessControlRequest acr = new AccessControlRequest(
							this.processor.getSOAPNode(), this.document);

					// The ACL object path is root, then the method namespace, then the method
					// name, evaluated for the "execute" action; access is granted only if the
					// method object is open afterwards.
					int soapobj = acr.getRootObject();
					int packageobj = acr.addObject(methodNamespace, soapobj);
					int methodobj = acr.addObject(methodName, packageobj);

					acr.setMethod("execute");
					try {
						this.aclRegistration.evaluate(this.userCredentials, acr);
					} catch (ACLException ae) {
						if (processorLogger.isErrorEnabled()) {
							processorLogger.error("Failed to do authorization for the method ' " + methodName + "'");
						}
						responseBodyBlock.createSOAPFault("Client.AccessDenied",
								"Could not check method access");
						return false;
					}

					if (!acr.isOpen(methodobj)) {
						if (processorLogger.isErrorEnabled()) {
							processorLogger.error("Access denied for the  method ' " + methodName + " '.");
						}
						responseBodyBlock.createSOAPFault("Client.AccessDenied",
								"Access denied on method " + methodName);

						return false;
					}
				} else {
					// already did a fault when looking in organization user
					// roles
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tell whether the given method is a StopProcessor or ResetProcessor system method
	 * 
	 * @param methodNamespace the namespace of the method
	 * @param methodName the local name of the method
	 * @return true if the method is a system method
	 */
	private static boolean isSystemMethod(String methodNamespace, String methodName) {
		return "http://schemas.cordys.com/1.0/system".equals(methodNamespace)
				&& ("StopProcessor".equals(methodName) || "ResetProcessor".equals(methodName));
	}

	/**
	 * Handle every body block from the request envelope ensuring that there is an
	 * application connector that can process the request and executes it in an
	 * async/sync manner
	 * 
	 * @param requestBodyBlock the request for this element
	 * @param responseBodyBlock the response block
	 * @return true if this can be further processed 
	 */
	private boolean handleBodyBlock(BodyBlock requestBodyBlock,
			BodyBlock responseBodyBlock) {
		
		MethodDefinition method = requestBodyBlock.getMethodDefinition();		
		// Without a method definition the type is empty, and connectors are asked with that empty
		// type.
		String type = "";
		
		if(method != null){
			type = method.getType();			
		}
		

		for (int i = 0; i < this.applicationTransactions.length; ++i) {
			try {
				// The first ApplicationTransaction that accepts the type handles the block; the
				// rest are not asked.
				if (!this.applicationTransactions[i].canProcess(type)) {
					continue;
				}
				boolean result = this.applicationTransactions[i].process(
						requestBodyBlock, responseBodyBlock);
				// Sync blocks are ready as soon as process returns; async blocks stay pending
				// until they report back.
				if (!requestBodyBlock.isAsync()) {
					requestBodyBlock.setReady();
				}
				return result;
			} catch (RuntimeException re){

				String methodName = Node.getLocalName(requestBodyBlock.getXMLNode());
				if(processorLogger.isErrorEnabled()){
					processorLogger.error("ApplicationTransaction "+this.applicationTransactions[i].getClass().getName()+
							" threw an exception: "+re.getMessage()+" while handling method "+methodName,re);					
				}				
				responseBodyBlock.createSOAPFault("Server.Exception",
						"ApplicationTransaction "
								+ this.applicationTransactions[i].getClass()
										.getName()
								+ " threw an exception: " + re.getMessage()
								+ " while handling method " + methodName);
				return false;
			}
		}

		String methodName = Node.getLocalName(requestBodyBlock.getXMLNode());
		if (processorLogger.isWarningEnabled()) {
			processorLogger.warn("Do not understand method " + methodName
					+ " of type " + type);
		}
		// Reached only when no ApplicationTransaction accepts the type.
		responseBodyBlock.createSOAPFault("MustUnderstand",
				"Do not understand method " + methodName + " of type " + type);

		return false;
	}

	/**
	 * Get the user credentials for the user to which this transaction belongs
	 * 
	 * @return the user ACL AccessControlObject
	 * @see com.valmeren.security.ac.AccessControlObject
	 */
	public AccessControlObject getUserCredentials() {
		return this.userCredentials;
	}

	/**
	 * Get the request envelope
	 * 
	 * @return the request Node
	 */
	public int getRequestEnvelope() {
		return this.requestEnvelope;		 
	}

	/**
	 * Get the response envelope that will be sent
	 * 
	 * @return a response Node
	 */
	public int getResponseEnvelope() {
		return this.responseEnvelope;
	}

	/**
	 * Everything was cancelled somehow (cancelled SOAP.)
	 * 
	 * @param cancelReply
	 *            if you wish to cancel, <b>true </b>
	 */
	public void cancelReply(boolean cancelReply) {
		this.cancelReply = cancelReply;
	}

	/**
	 * Was the transaction cancelled?
	 * 
	 * @return true if the transaction was cancelled
	 */
	public boolean isCancelled() {
		return this.cancelReply;
	}
					
	/**
	 * (Internal Use Only)  Tell whether this is a system request or not
	 */
	void setSystemRequest(boolean sysReq){		
		this.isSystemRequest = sysReq;
	}
	
	/**
	 * Tell whether this is a system request or not
	 * @return True is this is a system request otherwise false
	 */
	boolean isSystemRequest(){
		return this.isSystemRequest;
	}
	
	/**
	 * Tells the number of pending system requested 
	 * that would shut-down the whole processor. 
	 * 
	 * @return number of StopProcessor request that arrived to this processor 
	 */	
	static int getNumPendingStopSystemRequests(){
		// Counts every StopProcessor block seen since the class was loaded; nothing shown here
		// decrements it.
		return numStopProcessorSystemRequests;
	}
	
	/**
	 * Get the time of creation of this transaction
	 * @return the creation time in milliseconds
	 */
	public long getTimestamp(){
		return this.timestamp;
	}
	
	/**
	 * (For internal use only) Get the deprecated Request wrapper of this transaction
	 * 
	 * @return the Request object
	 */
	Request getRequest() {
		return this.deprecatedRequestObject;
	}
	
	/**
	 * (Internal use only) Called by async block whenever the async job has finished
	 * it will try to check for the next body block to process or, if not any, it 
	 * will finish committing the whole transaction
	 * 
	 * @param bodyBlock
	 */	
	void continueBodyBlock(BodyBlock bodyBlock) {
		this.checkForCompletion();
	}
	
	/**
	 * (Internal use only) Called by sync or async body block whenever it aborts in order to abort the whole
	 * transaction ASAP
	 * 
	 * @param bodyBlock
	 */	
	void abortBodyBlock(BodyBlock bodyBlock) {
		this.aborted = true;
		this.checkForCompletion();
	}

	/**
	 * Check if the body blocks have all completed (so we can commit) or if one of them
	 * has aborted (so we need to abort)
	 * 
	 */
	private synchronized void checkForCompletion() {
		// Completion runs once; later calls from async blocks or abortAllCurrentTransactions
		// return here after the envelopes are gone.
		if (this.completed) {
			return;
		}
		
		
		if(this.aborted){
			

			
			for (int i = 0; i < this.applicationTransactions.length; ++i) {
				try {
					// Slots are null for connectors whose transaction was not created before the
					// abort.
					if (this.applicationTransactions[i] != null){
						this.applicationTransactions[i].abort();
					}
				} catch (RuntimeException re){
					// An abort failure adds a fault to the response body and the loop goes on to
					// abort the remaining transactions.
					int faultNode = this.document.createElement(soapPrefix + "Fault",
							responseBody);
					this.document.createTextElement(soapPrefix + "faultcode",
							"Server.Exception", faultNode);
					this.document.createTextElement(soapPrefix + "faultstring",
							"ApplicationTransaction "
									+ this.applicationTransactions[i]
											.getClass().getName()
									+ " threw an exception: " + re.getMessage()
									+ " during abort.", faultNode);
				}
			}	
			
		}else{
			// check all the blocks
			for (int i = 0; i < this.bodyBlocks.length
			&& this.bodyBlocks[i] != null; ++i) {
				if (this.bodyBlocks[i].isPending()) {
					return;
				}
			}
			
			// commit the transactions
			for (int i = 0; i < this.applicationTransactions.length; ++i) {
				try {
					if (this.applicationTransactions[i] != null){
						this.applicationTransactions[i].commit();
					}
				} catch (RuntimeException re){
					// A commit failure adds a fault to the response body and the loop goes on to
					// commit the remaining transactions.
					int faultNode = this.document.createElement(soapPrefix + "Fault",
							responseBody);
					this.document.createTextElement(soapPrefix + "faultcode",
							"Server.Exception", faultNode);
					this.document.createTextElement(soapPrefix + "faultstring",
							"ApplicationTransaction "
									+ this.applicationTransactions[i]
											.getClass().getName()
									+ " threw an exception: " + re.getMessage()
									+ " during commit.", faultNode);
				}
			}			
		}
		
		// send the reply
		if (!this.cancelReply) {
			this.sendReply();		

		}

		// destroy the SOAPTransaction registration 
		if(processorLogger.isDebugEnabled()){
			processorLogger.debug("Completed SOAPTransaction.");
		}
		cleanSOAPTransaction();
		
		
		
	}

	/**
	 * Send the response through the processor's connector
	 */
	private void sendReply() {
		// Skips sending once the transaction has been cleaned up, since the response envelope
		// handle is then 0.
		synchronized(this){
			if(this.completed){
				return;
			}
		}
		try{
			this.processor.getConnector().send(
					this.responseEnvelope);
		}catch(ExceptionGroup eg){
			if(processorLogger.isErrorEnabled()){
				processorLogger.error("Failed to send response.Exception  ", eg);
			}
		}
		
	}	

	/**
	 * 
	 * Check if license is available to continue request execution
	 * 
	 * @param responseEnvelope  the response envelop
	 * @return true if the license is OK
	 */
	private boolean handleLicense(int responseEnvelope){

		final int licstat = Monitor.getLicenseStatus();
		if (licstat == -9999997 && Processor.isLDAPService) {
			// This status ends the whole JVM, not just this transaction, when
			// Processor.isLDAPService is set.
			System.exit(-1);
		}
		boolean validLicense = licstat != -9999998
				&& licstat != -9999999
				&& licstat != -9999996;

		if (!validLicense) {
			return false;
		}

		// Any other negative status still allows the request and adds a license note to the
		// response header, with the day count as the negated status: -3 gives "License has expired
		// since 3 day(s)".
		if (licstat < 0) {
			int header = Node.getFirstChild(SOAPMessage
					.getHeaderNode(responseEnvelope));
			this.document.createTextElement("license", "License has expired since "
					+ -licstat + " day(s)", header);
		}
				
		return true;

	}

	/**
	 * Check if the user (represented) by this SOAPTransaction has authorization to access
	 * the given method which is part of a specific package defined by requestBodyBlock
	 * 
	 * @param requestBodyBlock
	 * @param responseBodyBlock
	 * @return true if user has role in the given package
	 */
	private boolean userHasRoleInPackage(BodyBlock requestBodyBlock,
			BodyBlock responseBodyBlock) {

		String packageName = requestBodyBlock.getMethodDefinition()
				.getPackageDN();

		LDAPEntry[] userRoles = null;
		try {
			userRoles = processor.getDirectory().search(packageName,
					LDAPConnection.SCOPE_SUB, "objectclass=busorganizationalrole", null,
					false);
		} catch (DirectoryException de) {
			
			String msg  = "Could not read roles of package " + packageName;
			
			if(processorLogger.isErrorEnabled()){
				processorLogger.error(msg,de);
			}						
			responseBodyBlock.createSOAPFault("Server.InvalidPackage",
					msg);
			return false;
		}

		// the exception is that if there are no roles in the package the user has access
		if(userRoles.length == 0){
			return true;
		}
		
		try {
			// A directory failure while reading the user's roles ends in the same InvalidUser
			// fault as a user without a role.
			if (this.checkRoles(userRoles,this.user.getDN())) {
				return true;
			} else {
				
				if(processorLogger.isWarningEnabled()){
					processorLogger.warn("User '" + this.user.getDN() + "' does not have any role in package '"
							+ packageName + "'");
				}							
				
			}
		} catch (DirectoryException le) {
			// we will fault on the responseBodyBlock
		}

		responseBodyBlock.createSOAPFault("Server.InvalidUser", "User '"
				+ this.user.getDN() + "' does not have any role in package '"
				+ packageName + "'.");
		return false;
	}

	/**
	 * Check the role of the organizational user to see if the organizational
	 * user is part of one of these roles
	 * 
	 * @param busroles the roles
	 * @param organizationalUser the user name
	 * @return true if user has role in the given package
	 * @throws DirectoryException if user is not in directory
	 */
	private boolean checkRoles(final LDAPEntry[] busroles,
			final String organizationalUser) throws DirectoryException {
		
		final Map rolesOfUser = processor.getDirectory()
				.getRolesOfUser(organizationalUser);
		for (int i = 0; i < busroles.length; i++) {
			// Roles are matched by DN against the keys of the user's role map.
			if (rolesOfUser.containsKey(busroles[i].getDN())) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * (Internal use-only) Register a transaction executed under a thread
	 * 
	 * @param thread key to register transaction
	 * @param soapTransaction
	 */
	synchronized void setSOAPTransaction(Thread thread,
			SOAPTransaction soapTransaction) {
		currentSOAPTransactions.put(thread, soapTransaction);
	}

	/**
	 * For internal use only
	 * 
	 * @param thread
	 */
	synchronized static void removeSOAPTransaction(Thread thread){
		currentSOAPTransactions.remove(thread);
	}
			
	/**
	 * Get the current transaction associated with the thread that execute this
	 * code
	 * 
	 * @return the current SOAPTransaction (if any)
	 * @see SOAPTransaction
	 */
	public static synchronized SOAPTransaction getCurrentSOAPTransaction() {
		return SOAPTransaction.getSOAPTransaction(Thread.currentThread());
	}

	/**
	 * Get the current transaction associated with the particular thread
	 * 
	 * @param currentThread
	 *            the thread to lock onto
	 * @return the current SOAPTransaction (if any)
	 */
	public static synchronized SOAPTransaction getSOAPTransaction(
			Thread currentThread) {
		return (SOAPTransaction) currentSOAPTransactions.get(currentThread);
	}

	/**
	 * Make sure that nothing is left behind
	 */
	protected void finalize(){
		// Deletes envelopes only when cleanSOAPTransaction has not already released them and reset
		// the handles to 0.
		if(this.requestEnvelope != 0)
			Node.delete(this.requestEnvelope);
			if(this.responseEnvelope != 0)				
			Node.delete(this.responseEnvelope);
	}
	
	/**
	 * Make sure that nothing is left behind
	 */
	private void cleanSOAPTransaction(){
	
		
		synchronized (SOAPTransaction.this) {
			// made this SOAPTransaction completed
			this.completed = true;
			
			// Zeroing each handle after deleting it keeps finalize from deleting the same node a
			// second time.
			if(this.requestEnvelope != 0){
				Node.delete(this.requestEnvelope);
				this.requestEnvelope = 0;
				
			}
			if(this.responseEnvelope != 0){
				Node.delete(this.responseEnvelope);
				this.responseEnvelope = 0;
			}			
		}
		// Deregisters by the thread that built the transaction, not the calling thread, because an
		// async block can finish completion on another thread.
		removeSOAPTransaction(currentThread);
	}

	/**
	 * (For internal use only) Monitoring method to see how many SOAPTransactions are overall running
	 * 
	 * @return the number of current running SOAPTransactions.
	 */
	static int getSOAPTransactionsCount(){
		return currentSOAPTransactions.size();
	}

	/**
	 * Abort any currently running transaction.
	 * Calls abort() on every ApplicationTransaction
	 * that is still running. 
	 */
	static void abortAllCurrentTransactions() {
		Enumeration soapTransactions = SOAPTransaction.currentSOAPTransactions
				.elements();
		SOAPTransaction transaction = null;
		while (soapTransactions.hasMoreElements()) {
			transaction = (SOAPTransaction) soapTransactions.nextElement();
			// Marks each registered transaction aborted and runs its completion, aborting its
			// ApplicationTransactions and replying unless cancelled.
			transaction.abortBodyBlock(null);
		}

	}

}
