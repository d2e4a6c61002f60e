package com.valmeren.applicationconnector.ldap;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.directory.schema.SchemaDefinition;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.directory.ssl.LDAPSSL;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.security.ac.ACLReaderForLDAP;
import com.valmeren.security.ac.Registration;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.syncup.broadcast.PubSubListener;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.util.DN;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;


public class LDAPService extends ApplicationConnector implements SOAPMessageListener, Runnable {

	private LDAPDirectory directory;

	private Registration registration;

	private Subject subject;

	private Subject replicaSubject;

	private Processor processor;

	private Document document;

	static boolean isFirstTime = true;

	private String ldapsiteID = "AB123345-er334";

	private int maximumsearchresults = 2000;

	private String ldapsoapDN = null;

	static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");



	private boolean ldaps = EIBProperties.getBoolean("bus.ldap.processor.ssl");

	private String keystore = EIBProperties.getProperty("bus.ldap.processor.keystore", "");

	private PubSubListener updatePublisher;

	/**
	 * {@inheritDoc}
	 */
	public void open(Processor processor) {
		this.processor = processor;
		int configuration = getConfiguration();

		String server = EIBProperties.getProperty("bus.ldap.processor.host", "");
		try
		{
			InetAddress localHost = InetAddress.getLocalHost();
			InetAddress ldapHost = InetAddress.getByName(server);
			if(localHost.equals(ldapHost) && EIBProperties.getBoolean("bus.socket.localloop"))
			{
				server = "127.0.0.1";
			}
		}
		catch(UnknownHostException uhe)
		{
			CordysAlert alert = new CordysAlert(IntegratorAlerts.LDAP_SERVER_DOWN);
			alert.publish();
			throw new IllegalStateException("Cannot connect to LDAP server: '" + server + "'");
		}

		String port = EIBProperties.getProperty("bus.ldap.processor.port", new Integer(389).toString());
		String user = EIBProperties.getProperty("bus.ldap.processor.user", "");
		String pwd = EIBProperties.getProperty("bus.ldap.processor.password", "");

		try {
			maximumsearchresults = Integer.parseInt(EIBProperties.getProperty("bus.ldap.processor.maximumnoofsearchresult", "2000"));
		} catch (NumberFormatException nfe) {
		}

		byte[] pwdBytes = null;
		if (pwd.length() > 0) {
			try {
				java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
				pwdBytes = decoder.decode(pwd);
			} catch (Exception ignorable) {
			}
		}

		document = processor.getDocument();

		// read the cache size
		long cacheSize = 0;

		try {
			cacheSize = Integer.parseInt(Find.firstData(configuration, "<configuration><cache><size>", "0"));
		} catch (Exception ignorable) {
		}

		// read the time-to-live
		long cacheTimeToLive = 0;

		try {
			cacheTimeToLive = Integer.parseInt(Find.firstData(
												configuration,
												"<configuration><cache><time-to-live>",
												"0").trim());

		} catch (Exception ignorable) {
		}

		Find.data(configuration, "<configuration><cache><dn-list><dn>");

		// Connect to the LDAP server
		try {
			int portNumber = Integer.parseInt(port);

			if (ldaps) {
				new LDAPSSL(server, portNumber, user, pwd);
			}

			LDAPConnection ldapConnection = new LDAPConnection();
			portNumber = Integer.parseInt(port);

			ldapConnection.connect(server, portNumber);
			ldapConnection.bind(LDAPConnection.LDAP_V3, user, pwdBytes);

			// set the connection
			directory = processor.getDirectory();
			directory.switchToDirectConnection(ldapConnection);

			// set the registration
			ACLReaderForLDAP aclReader = new ACLReaderForLDAP(directory);
			registration = new Registration(aclReader, processor.getSOAPNode(), document);
		}
		catch (LDAPException le) {
			CordysAlert alert = new CordysAlert(IntegratorAlerts.LDAP_SERVER_DOWN);
			alert.publish();
			throw new IllegalStateException("Cannot connect to LDAP Server: " + le);
		}

		// Start the update broadcasting mechanism
		try
		{
			SyncUp syncUp = SyncUp.getPrefferedSyncUp(directory);
			updatePublisher = new PubSubListener()
			{
				public void onMessage(byte[] message)
				{ /* Incoming messages are ignored. */ }
			};

			syncUp.getBroadcasting().publishSubscribe("UpdateLDAPCache", updatePublisher);
		} catch (SyncUpNotConfiguredException e)
		{
			if(ldapLogger.isWarningEnabled()) {
				ldapLogger.warn("SyncUp is not configured, only going to use EventService for broadcasting updates.");
			}
		} catch (Exception e)
		{
			if (ldapLogger.isErrorEnabled())
			{
				ldapLogger.error("Failure to initiate SyncUp: " + e.toString(), e);
			}
			throw (IllegalStateException) new IllegalStateException("Failed to initiate SyncUp").initCause(e);
		}

		// Start the update publishing mechanism
		try
		{
		    String eventService = directory.findSOAPNode(processor.getOrganization(),
		        "http://schemas.cordys.com/1.0/eventservice", "Publish");
			subject = new Subject(processor.getConnector(), eventService, "UpdateLDAPCache", null);

			// Subject for replication events
			replicaSubject = new Subject(processor.getConnector(), eventService, "Replicate", null);
		} catch (DirectoryException de) {

			if (ldapLogger.isErrorEnabled()) {
				ldapLogger.error("The Event Service SOAP node could not be found. " + de.toString(), de);
			}
		}

		// Start the ldap failure look up
		if (EIBProperties.getProperty("com.valmeren.applicationconnector.ldap.FailOver", " ").equals("true")) {
			ldapsiteID = Native.createGuid();
			new Thread(this).start();
		}

		// Start the multicast server
		try {
			ldapsoapDN = processor.getSOAPNode();
			byte[] boostStrapXML = prepareMultiCastMessage();
			LDAPMulticastServer ldapMulticastServer = new LDAPMulticastServer
					(boostStrapXML, document);

			ldapMulticastServer.start();
			// Write the bootstrap info to DMZ.xml in the install directory
			dumpBootStrapInfo(EIBProperties.getInstallDir() + File.separator + "DMZ.xml",
						new String(boostStrapXML, "UTF-8"));
		} catch (UnsupportedEncodingException ue) {
		} catch (UnknownHostException uhe) {
			throw new IllegalStateException("An exception occured when starting the multicast server "
					+ uhe.toString());
		} catch (IOException ioe) {
			throw new IllegalStateException("An exception occured when starting the multicast server "
					+ ioe.toString());
		} catch (XMLException xmle) {
			throw new IllegalStateException("Exception occuring during start of Multicast server"
					+ xmle.toString());
		} catch (DirectoryException de) {
			throw new IllegalStateException("Exception occuring during start of Multicast server"
					+ de.toString());
		}
	}

	private byte[] prepareMultiCastMessage() throws XMLException, DirectoryException {

		String strResponse = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetBootStrapInfoResponse/></SOAP:Body></SOAP:Envelope>";
		String ldapRoot = directory.getDirectorySearchRoot();

		int xmlNode = document.load(strResponse.getBytes());

		try {
			processor.getConnector().getMiddleware().getName();
			int responseNode = Find.firstMatch(xmlNode, "?<GetBootStrapInfoResponse>");
			getLDAPElements(responseNode, ldapsoapDN, LDAPConnection.SCOPE_BASE, "objectclass=*");
			getLDAPElements(responseNode, ldapsoapDN, LDAPConnection.SCOPE_SUB, "objectclass=busconnectionpoint");
			getLDAPElements(responseNode, "cn=authenticated users," + ldapRoot, LDAPConnection.SCOPE_SUB,
					"&(objectclass=busauthenticationuser)(osidentity=SYSTEM)");
			getLDAPElements(responseNode, "cn=organizational users,o=system," + ldapRoot,
					LDAPConnection.SCOPE_ONE,
					"&(objectclass=busorganizationaluser)(authenticationuser=cn=SYSTEM,cn=authenticated users," + ldapRoot + ")");

			// Convert it to byte array and return it
			return Node.write(xmlNode,false);
		} finally {
			Node.delete(xmlNode);
		}
	}

	private int getLDAPElements(int tupleParent, String dn, int scope, String filter) throws DirectoryException {
		try{
			int tuple = document.createElement("tuple", tupleParent);
			int key   = document.createElement("key", tuple);
			int old   = document.createElement("old", tuple);

			document.createTextElement("dn", dn, key);
			document.createTextElement("scope",new Integer(scope).toString(), key);
			document.createTextElement("filter", filter, key);
			LDAPEntry[] entries = directory.search(dn,
					scope,
					filter,
					null,
					false);
			for (int i=0;i<entries.length; i++) {
				EntryToXML.appendToChildren(entries[i], old);
			}
			return tupleParent;
		}
		catch (DirectoryException de) {
			throw de;
		}
	}

	/**
	 * The maximum size of the result set that will be returned when the LDAP
	 * processor executes a search operation.
	 *
	 * @return the maximum size of the result set.
	 */
	int getMaximumSizeSearchResult() {
		return maximumsearchresults;
	}


	String getLDAPSiteID() {
		return ldapsiteID;
	}


	void publish(int notification) {
		if (notification != 0 && updatePublisher != null) {
			try {
				updatePublisher.publishMessage(Node.write(notification, false));
			} catch (SyncUpException e) {
				if (ldapLogger.isWarningEnabled()) {
					ldapLogger.warn("The Update notification could not be sent using SyncUp.", e);
				}
			}

		}

		if (subject != null && notification != 0) {
			try {
				subject.publish(notification);
			} catch (ExceptionGroup eg) {
				if (ldapLogger.isWarningEnabled()) {
					ldapLogger.warn("The Update notification could not be sent to Event Service. Check the status of Event Service.", eg);
				}
			}
		}

	}

	Listener listener = new Listener();


	private Connector connector;

	Connector replicaConnector;

	public void updatePublish(int notification) {

		boolean isPublish = false;
		long startHandleRequestTime = System.currentTimeMillis();
		int message = 0;
		int replyMessage = 0;
		int soapBody = 0;

		replicaConnector = connector;

		if (notification != 0) {
			if (replicaConnector == null) {
				try {
					replicaConnector = Connector.getInstance("SOAPLDAPConnector Replicate");
					if (replicaConnector.isOpen() == false) {
						replicaConnector.open();
					}
				}
				catch (Exception ex) {
					return;
				}

			}

			String namespace = "http://schemas.cordys.com/1.0/eventservice";
			try {
				soapBody = replicaConnector.createSOAPMethod(namespace, "Publish");
			}

			catch (Exception eg) {
				return ;
			}
			message = Node.getParent(soapBody);

			int methodNode = soapBody;
			document.createTextElement("subject", "Replicate", methodNode);
			document.createTextElement("synchronous", "true", methodNode);
			int eventNode = document.createElement("event", methodNode);
			Node.appendToChildren(notification, eventNode);

			while (!isPublish) {
				long now = System.currentTimeMillis();
				long pendingPeriod = now - startHandleRequestTime;
				if (pendingPeriod < 30000) {
					// Retry until the message is published or 30 seconds have passed
					try {
						replicaConnector.sendAndCallback(Node.getRoot(message), listener);
						String messageID = SOAPMessage.getMessageId(Node.getRoot(message));
						Waiter waiter = new Waiter(messageID);
						replyMessage = (Integer)waiter.suspend(30000);
						int soapfault = Find.firstMatch(replyMessage, "?<SOAP:Fault>");
						if (soapfault>0) {
							raiseSOAPFault(soapfault);
						}
						isPublish = true;
					}
					catch (ExceptionGroup eg) {
						isPublish= false;
						continue;
					}
					catch (Exception ex) {
						isPublish = false;
						continue;
					}
				}
				else {
					isPublish = true;
					break;

				}

			}
			if (Node.getRoot(message) != 0) {
				Node.delete(Node.getRoot(message), 0);// delete the envelope node and children
				soapBody = 0;
				eventNode = 0;
			}

			if (replyMessage != 0)
				Node.delete(replyMessage, 0);

			if (soapBody != 0) {
				Node.delete(soapBody, 0);
			}

			if (eventNode != 0) {
				Node.delete(eventNode, 0);
			}
		}

	}




	LDAPDirectory getLDAPDirectory() {
		return directory;
	}

	Registration getRegistration() {
		return registration;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public ApplicationTransaction createTransaction(SOAPTransaction soapTransaction) {
		return new Transaction(this, soapTransaction);
	}

// Methods for subscription and Processing the subscription information ..


	private boolean initialized = false;



	public void subscribe() {
		int message = 0;
		int replyMessage = 0;
		int dummyNode= 0;
		try {

			if (connector == null) {
				Connector newConnector = Connector.getInstance("SOAPLDAPConnector replicate");
				newConnector.open();
				connector = newConnector;
				if (ldapLogger.isDebugEnabled()){
					ldapLogger.debug("A new anonymous connector has been opened for replicating data.");
				}
			}

			connector.getListenerPool().setDefaultListener (this);

			Document document = processor.getDocument();
			String namespace = "http://schemas.cordys.com/1.0/eventservice";
			dummyNode  = connector.createSOAPMethod(namespace, "Publish");
			Document dummy = new Document();

			dummy.createTextElement("subject", "Replicate", dummyNode);
			dummy.createTextElement("event", "flush", dummyNode);
			dummy.createTextElement("synchronous", "true", dummyNode);

			connector.send(Node.getRoot(dummyNode));   //flush

			int methodNode = connector.createSOAPMethod(namespace, "Subscribe");
			message = Node.getRoot(methodNode);
			document.createTextElement("subscriber", connector.getMiddleware().getAddress(), methodNode);
			document.createTextElement("subject", "Replicate", methodNode);
			document.createTextElement("synchronous", "true", methodNode);
			replyMessage = connector.sendAndWait(message);
			int soapfault = Find.firstMatch(replyMessage, "?<SOAP:Fault>");
			if (soapfault>0) {
				raiseSOAPFault(soapfault);
			}
			initialized = true;
		}
		catch (TimeoutException timeoutException) {
			initialized = false;
			return;
		}
		catch (ExceptionGroup eg) {
			initialized = false;
			return;
		}

		catch (DirectoryException de) {
			if (91 == de.getLDAPResultCode()) {
				stopProcessor();
			}
			initialized = false;
			return;
		}

		catch (Exception ex) {
			initialized = false;
			return;
		}

		finally {
			if  (message != 0)
				Node.delete(message,0);
			if  (replyMessage != 0)
				Node.delete(replyMessage,  0);
			if (Node.getRoot(dummyNode) != 0)
				Node.delete(Node.getRoot(dummyNode), 0);
		}
	}
	void raiseSOAPFault(int soapfault) throws ExceptionGroup {
		String  text = Find.firstData(soapfault, "fChild<SOAP:faultstring>", "");
		String  faultcode = Find.firstData(soapfault, "fChild<SOAP:faultcode>", "");
		if (text.equals("") && faultcode.equals(""))
			return;
		else
			throw new ExceptionGroup(text, new Throwable[] { new Throwable()});
	}


	public void run() {
		subscribe();
		while (!initialized) {
			//let us sleep for 5 seconds and come back
			try {
				Thread.currentThread();
				Thread.sleep(5000);
			} catch (InterruptedException ie) {

			}
			subscribe();
		}
	}


	private static Hashtable table = new Hashtable();
	private static Vector sites = new Vector();
	private static int sequence = 0;
	private Vector leafEntries = new Vector();
	private Vector deleteEntries = new Vector();
    LDAPConstraints constraints = new LDAPConstraints();

	public synchronized boolean onReceive(int soapMessage) {

		if (ldapLogger.isDebugEnabled())
		{
			ldapLogger.debug("Received message from " + Node.writeToString(soapMessage, true));
		}

		String siteID;
		String number;

		int replicateNode, siteIDNode, numberNode;
		int[] tuples;
		replicateNode = Node.getFirstElement(SOAPMessage.getBodyNode(soapMessage));

		if ("Replicate".equals(Node.getLocalName(replicateNode))
			&& "http://schemas.cordys.com/wcp/system".equals(Node.getNamespaceURI(replicateNode))) {

			siteIDNode = Find.firstMatch(soapMessage, "?<siteid>");
			numberNode = Find.firstMatch(soapMessage, "?<sequence>");
			siteID = Node.getData(siteIDNode, "");
			number = Node.getData(numberNode, "");
			if (!getLDAPSiteID().equals(siteID)) {
				int seqNumber = Integer.parseInt(number);
				tuples = Find.match(replicateNode, "fChild<tuple>");
				constraints.setTimeLimit(0); 
				for (int i=0;i<tuples.length;i++) {
					// do the update for each tuple
					if (!update(tuples[i])) {
						// queue the failed tuple and the ones after it for a later retry
						updateStatusSequence(siteID, seqNumber);
						table.put(siteID+":"+number, Arrays.copyOfRange(tuples, i, tuples.length));
						return false;
					}
					for (int j=0;j<sites.size(); j++) {
						Object[] siteObject = (Object[])sites.elementAt(j);
						extractObject(siteObject); // extract site ID and sequence order
						int[] findNumber = getsequenceNumbers();
						String oldSiteID = getSiteID();
						for (int k=0;k<findNumber.length;k++) {
							String findkey = oldSiteID+":"+findNumber[k];
							if (table.containsKey(findkey)) {
								int[] pending = (int[])table.get(findkey);
								int done = 0;
								while (done < pending.length && update(pending[done])) {
									done++;
								}
								if (done == pending.length) {
									table.remove(findkey);
									removeStatusSequence(oldSiteID,findNumber[k]);
								} else {
									table.put(findkey, Arrays.copyOfRange(pending, done, pending.length));
								}
							}
						}
					}
				}
				return true;
			}
		}
		return true;
	}

	void removeStatusSequence(String siteID, int sequence) {
		int index = -1;
		int arrayIndex = 0;
		for (int i=0;i<sites.size();i++) {
			Object[] objectArray = (Object[])sites.elementAt(i);
			String guid = (String)objectArray[0];
			int[] array = (int[])objectArray[1];
			if (guid.equals(siteID)) {
				for (int j=0;j<array.length;j++) {
					if (array[j] == sequence) {
						array[j] = -1;
						index = j;
					}
				}
				int[] intArray = new int[array.length - 1];
			}
		}
	}

	void updateStatusSequence(String siteID, int sequence) {
		boolean isNewSiteID = true;
		for (int i=0;i<sites.size();i++) {
			Object[] objectArray = (Object[])sites.elementAt(i);
			String guid = (String)objectArray[0];
			int[] array = (int[])objectArray[1];
			if (guid.equals(siteID)) {
				isNewSiteID = false;
				int[] dupArray = new int[array.length+1];
				System.arraycopy(array,0,dupArray,0,array.length);
				dupArray[dupArray.length-1] = sequence;
				Arrays.sort(dupArray);
				objectArray[0] = guid;
				objectArray[1] = dupArray;
				sites.removeElementAt(i);
				sites.insertElementAt(objectArray,i);
				break;
			}
		}
		if (siteID!=null && isNewSiteID) {
			Object[] objectArray = new Object[2];
			objectArray[0]= siteID;
			int[] array = new int[1];
			array[0] = sequence;
			objectArray[1] = array;
			sites.addElement(objectArray);
		}
	}

	private final static LDAPModification[] MODIFICATION_ARRAY = new LDAPModification[0];
	LDAPModification[] getLDAPModificationSet(int original, int proposal) {
		LDAPModification[] modificationSet = null;
		Vector modificationList = new Vector();
	   Vector Modify  = new Vector();

	   LDAPAttribute[] newAttributeValues = XMLToEntry.getAttributes(proposal);
	   LDAPAttribute[] oldAttributeValues = XMLToEntry.getAttributes(original);

	   // Find out which attributes need to added;
	   for (int i=0;i<newAttributeValues.length;i++) {
		  String attributeName = newAttributeValues[i].getName();
		  boolean foundInOld = false;
		  for (int j=0; j<oldAttributeValues.length; j++) {

			 if (oldAttributeValues[j].getName().equalsIgnoreCase(attributeName)) {
				// Found the attribute in old also. Compare values
				if (!OptimisticCheck.equalAttributes(newAttributeValues[i], oldAttributeValues[j])) {

				   // compare the attribute values of old and new
				   modificationList.add(new LDAPModification(LDAPModification.REPLACE,newAttributeValues[i]));
				}
				foundInOld = true;
			 }
		  }
		  if (!foundInOld) {
			 modificationList.add(new LDAPModification(LDAPModification.ADD,newAttributeValues[i]));
		  }
	   }
	   //Find out which attributes need to be deleted
	   for (int i=0;i<oldAttributeValues.length; i++) {  // if old attribute is not in new, delete it
		  String attributeName = oldAttributeValues[i].getName();
		  boolean foundInNew = false;
		  for (int j=0; j<newAttributeValues.length; j++) {
			 if (newAttributeValues[j].getName().equalsIgnoreCase(attributeName)) {
				foundInNew = true;
			 }
		  }
		  if (!foundInNew) {
			 modificationList.add(new LDAPModification(LDAPModification.DELETE, oldAttributeValues[i]));
		  }
	   }



	   return (LDAPModification[]) modificationList.toArray(MODIFICATION_ARRAY);

	}
	private boolean update(int tuple) {
		LDAPDirectory directory = getLDAPDirectory();
		LDAPConnection connection = directory.getConnection();
		int original =Find.firstMatch(tuple, "<tuple><old><entry>");
		int proposal = Find.firstMatch(tuple, "<tuple><new><entry>");

		// DELETE CASE
		if (proposal == 0) {
			String dn = Node.getAttribute(original, "dn");
			try {
				connection.read(dn);
				if (OptimisticCheck.optimisticLockCheck(original, dn, directory)) {
					if (dn != null) {
						findChildEntriesForDeleteRecursive(dn);
					}

				   for (int i = deleteEntries.size()-1; i>=0;i--) {
					  connection.delete((String)deleteEntries.elementAt(i), constraints);
					  deleteReferences((String)deleteEntries.elementAt(i));
					  deleteConsortiumReferences((String)deleteEntries.elementAt(i));

				   }
				   Node.delete(original, 0);
				   if (deleteEntries.size() >0)
					  deleteEntries.clear();
				   return true;
				}
				else {
					return false;
				}
			}
			catch (LDAPException ldapException) { // If not found, don't do anything


				if (ldapException.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
					Node.delete(original, 0);
					if (deleteEntries.size() >0)
						deleteEntries.clear();
					return true;
				}
				deleteEntries.clear();
				if (LDAPException.CONNECT_ERROR == ldapException.getResultCode()) {
					stopProcessor();
				}
				return false;
			}
		}
		// ADD CASE
		else if (original==0) {	  // a record has to be added
			Node.getAttribute(proposal, "dn", "");
			try {
				LDAPEntry ldapEntry = XMLToEntry.getEntry(proposal);
				constraints.setTimeLimit(0);
				connection.add(ldapEntry, constraints);   // should receive an exception if it already exists
				Node.delete(proposal, 0);
				return true;
			}
			catch (LDAPException le) {  // don't do anything

				if (le.getResultCode() == LDAPException.ENTRY_ALREADY_EXISTS) {
					Node.delete(proposal, 0);
					return true;
				}
				if (LDAPException.CONNECT_ERROR == le.getResultCode()) {
					stopProcessor();
				}
				return false;
			}
		}
		// MODIFY CASE
		else {  // if everything succeeds, a record has to be modified
			String dn = Node.getAttribute(original, "dn");  // get the old distinguished name
			String newDN = Node.getAttribute(proposal, "dn");  // get the new distinguished name

			if (!(dn.trim().equals(newDN.trim()))) {  // need to do a rename

                if (OptimisticCheck.optimisticLockCheck(original, dn, directory)) {
                    boolean deleteOldRDN=true;
                    String newRDN = newDN.substring(0,newDN.indexOf(","));
                    newRDN = newDN.substring(0,newDN.indexOf(","));
                    if (dn != null)
                        findChildEntries(dn);
                    //  First delete the children recursively
                    try {
                        for (int i = leafEntries.size() - 1; i >= 1; i--) {
                            LDAPEntry delEntry = (LDAPEntry) leafEntries.elementAt(i);
                            connection.delete(delEntry.getDN(), constraints);
                        }
                        // Rename the entry.
                        connection.rename(dn, newRDN, deleteOldRDN, constraints);
                        if (ldapLogger.isDebugEnabled()) {
                            ldapLogger.debug("Replicate ..." + "'" + dn + "' has been renamed to '" + newDN + "'.");

                        }

                        LDAPModification[] modificationSet = getLDAPModificationSet(original, proposal);
                        // modify the attributes also
                        connection.modify(newDN, modificationSet, constraints);

                        String parent = newRDN + "," + new DN(dn).getParent();

                        // Rename the references to the entry.
                        renameReferences(dn, newDN);

                        for (int i = 1; i < leafEntries.size(); i++) {
                            LDAPEntry addEntry = (LDAPEntry) leafEntries.elementAt(i);
                            String oldDN = addEntry.getDN();
                            int index = addEntry.getDN().lastIndexOf(((LDAPEntry) leafEntries.elementAt(0)).getDN());
                            String newStr = addEntry.getDN().substring(0, index);
                            addEntry.getAttributeSet();
                            addEntry = new LDAPEntry(newStr + parent, addEntry.getAttributeSet());
                            connection.add(addEntry, constraints);
                            String newDn = addEntry.getDN();
                            renameReferences(oldDN, newDn);
                        }
                        Node.delete(original, 0);
                        Node.delete(proposal, 0);
                        if (leafEntries.size() > 0)
                            leafEntries.clear();
                        return true;
                    } catch (LDAPException ldap) {
                        leafEntries.clear();

                        if (LDAPException.CONNECT_ERROR == ldap.getResultCode()) {
                            stopProcessor();
                        }
                        if (ldapLogger.isErrorEnabled()) {
                            ldapLogger.error("Exception .." + ldap.toString(), ldap);
                        }

                        return false;
                    }
                }

                return false;
			}
			else {
                if (OptimisticCheck.optimisticLockCheck(original, dn, directory)) {
                    LDAPModification[] modification = getLDAPModificationSet(original, proposal);

                    try {
                        directory.getConnection().modify(dn, modification);
                        Node.delete(original, 0);
                        Node.delete(proposal, 0);
                        return true;
                    }
                    catch (LDAPException ldapException) {

                        if (LDAPException.CONNECT_ERROR == ldapException.getResultCode()) {
                            stopProcessor();
                        }
                        return false;
                    }
                } else
                    return false;

            }
		}
	}
	private String siteID;
	private int[] seqNumbers;

	// extracts the data from the stored vector
	private void extractObject(Object[] object) {
		siteID = (String)object[0];
		seqNumbers = (int[])object[1];
	}

	private String getSiteID() {
		return siteID;
	}

	private int[] getsequenceNumbers() {
		return seqNumbers;
	}

	private void findChildEntriesForDeleteRecursive(String dn) {
		LDAPEntry[] entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
		if (entries.length > 0) {
			deleteEntries.addElement(dn);
			entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
			for (int i = 0;i<entries.length;i++) {
				findChildEntriesForDeleteRecursive(entries[i].getDN());
			}
		}
		else {
			deleteEntries.addElement(dn);
		}
	}



	private void findChildEntries(String dn) {
		LDAPEntry currentEntry = null;

		try {
			currentEntry = directory.getConnection().read(dn);
		} catch (LDAPException le){

		}

		LDAPEntry[] entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
		if (entries.length > 0) {
			leafEntries.addElement(currentEntry);
			entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
			for (int i = 0;i<entries.length;i++) {
				findChildEntries(entries[i].getDN());
			}
		}
		else {
			leafEntries.addElement(currentEntry);
		}
	}

	/**
	 * Returns the array of LDAP entries found in the LDAP tree starting at the given dn.
	 *
	 * @param dn the dn to start searching from.
	 * @param scope the scope of the search
	 * @param filter the filter to use
	 * @param attributeNames the names of the attributes to be returned
	 * @param returnValues the types-only flag passed on to the search.
	 * @return the LDAP entries found, or an empty array if no matches found.
	 */
	private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter, String[] attributeNames, boolean returnValues) {
		Vector temp = new Vector();
		LDAPEntry[] entryArray;
		try {
			LDAPSearchResults searchResults = directory.getConnection().search(dn, scope , filter, attributeNames, returnValues);
			while (searchResults.hasMore()) {
				LDAPEntry entry = searchResults.next();
				temp.addElement(entry);
			}
		}
		catch (LDAPException le) {
			if (LDAPException.CONNECT_ERROR == le.getResultCode()) {
				stopProcessor();
			}
		}

		entryArray =  new LDAPEntry[temp.size()];
		temp.copyInto(entryArray);
		return entryArray;
	}

	void deleteReferences(String dn) {
		try {
			LDAPEntry[] refEntries = getLDAPEntries(
				directory.getDirectorySearchRoot(),
				LDAPConnection.SCOPE_SUB,
                "(|(role=*)(busmethodsets=*)(defaultcontext=*)(authenticationuser=*)(accesscontrolset=*)(organizationalobject=*)(service=*)(acl=*)(busosprocesshost=*)(busmethodreturntype=*)(o=*))",
				null,
				false
			);
			for (int i=0; i<refEntries.length; i++) {
				LDAPAttributeSet attributeSet = refEntries[i].getAttributeSet();
				Iterator attributes = attributeSet.iterator();
				while (attributes.hasNext()) {
					LDAPAttribute ldapAttribute = (LDAPAttribute)attributes.next();

					if (LDAPUtil.containsStringValue(ldapAttribute, dn, true)) {
						ldapAttribute.removeValue(dn);
						LDAPModification[] modificationSet = new LDAPModification[] { new LDAPModification(LDAPModification.REPLACE, ldapAttribute) };
						directory.getConnection().modify(refEntries[i].getDN(), modificationSet);
					}
				}
			}
		}
		catch (LDAPException le) {
			if (LDAPException.CONNECT_ERROR == le.getResultCode()) {
				stopProcessor();
			}
			if (ldapLogger.isFatalEnabled()) {
				ldapLogger.fatal("References to the object could not be deleted.", le);
			}
		}
	}
	void deleteConsortiumReferences(String dn) {


		try {
			String consortiumNode = "cn=consortia," + directory.getDirectorySearchRoot();
			LDAPEntry[] consEntries = getLDAPEntries(
				consortiumNode, LDAPConnection.SCOPE_SUB, "(distinguishedName="+escapeFilterValue(dn)+")",
				null, false);
			for (int i =0;i<consEntries.length;i++) {
				LDAPEntry[] wgEntries =	getLDAPEntries(
					consortiumNode, LDAPConnection.SCOPE_SUB, "(distinguishedName="+escapeFilterValue(consEntries[i].getDN())+")",
					null, false);
				for (int j = 0;j<wgEntries.length;j++) {
					directory.getConnection().delete(wgEntries[j].getDN());
				}
				directory.getConnection().delete(consEntries[i].getDN());
			}
		}
		catch (LDAPException le) {
			if (ldapLogger.isFatalEnabled()) {
				ldapLogger.fatal("References to the object could not be deleted.",le);
			}
			if (LDAPException.CONNECT_ERROR == le.getResultCode()) {
				stopProcessor();
			}
		}
	}

	// Escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\u0000': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	void renameReferences(String oldDN, String newDN) {
		try {
			SchemaDefinition.getCurrent();
			LDAPEntry[] refEntries = getLDAPEntries(

				directory.getDirectorySearchRoot(),
				LDAPConnection.SCOPE_SUB,
                "(|(role=*)(busmethodsets=*)(defaultcontext=*)(authenticationuser=*)(accesscontrolset=*)(organizationalobject=*)(service=*)(acl=*)(busosprocesshost=*)(busmethodreturntype=*))",
				null,
				false
			);
			for (int i=0; i<refEntries.length; i++) {

				LDAPAttributeSet attributeSet = refEntries[i].getAttributeSet();

				Iterator attributes = attributeSet.iterator();

				while (attributes.hasNext()) {
					LDAPAttribute ldapAttribute = (LDAPAttribute)attributes.next();
					if (LDAPUtil.containsStringValue(ldapAttribute, oldDN, true)) {
						ldapAttribute.removeValue(oldDN);
						if (newDN != null) {
							ldapAttribute.addValue(newDN);
						}
						LDAPModification[] modificationSet = new LDAPModification[] { new LDAPModification(LDAPModification.REPLACE, ldapAttribute) };
						directory.getConnection().modify(refEntries[i].getDN(), modificationSet);
					}

				}
			}
		}
		catch (LDAPException le) {
		}
	}

	void stopProcessor() {
		System.exit(-1);

	}



	// The method to write BootStrapinfo
	private void dumpBootStrapInfo(String fileName, String xml) {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			PrintWriter pwt = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pwt.write(xml.toCharArray());
			pwt.close();
		} catch (IOException ex) {

		}

	}

}
