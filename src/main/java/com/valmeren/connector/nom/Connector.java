package com.valmeren.connector.nom;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.CredentialsFailedException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.Middleware;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.SecurityProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class Connector implements MessageListener {

	/**
	 * One connector per middleware name, shared across callers; close removes the entry so a later
	 * getInstance builds a fresh one.
	 */
	private static Dictionary		connectors			= new Hashtable();
	private Middleware				middleware;
	/**
	 * Milliseconds; 0 means wait without limit. Overridden by the bus.bdf.manager.timeout property
	 * when it parses as a long.
	 */
	private long					defaultTimeout		= 30000;
	private ListenerPool			listeners			= new ListenerPool();
	private CancelRequestWatcher	cancelRequestWatcher;
	private Document				document			= new Document();
	/**
	 * Until open runs in multi-doc mode, every request shares the single document.
	 */
	private Document[]				workerDocs			= new Document[] { document };
	/**
	 * Volatile only gives visibility; the increments in getDocument and getPooledDocument are not
	 * atomic, so two threads can get the same slot.
	 */
	private volatile int 			requestNum			= 0;
	public static final int			USE_MULTI_DOC		= 1;
	public static final int			USE_SINGLE_DOC		= 2;
	/**
	 * 0 means unset and behaves like single-document mode.
	 */
	private int						docPerThreadConfig	= 0;

	private IManagedComponent		m_managedComponent;
	private ITimerEventValueCounter	m_requestHandlingCounter;

	private static final int		s_defaultThreadMultiplier	= 1;

	CordysLogger connectorLogger = CordysLogger.getCordysLogger ("Cordys.Integrator.SOAPProcessor");

	/**
	 * Gets an instance of this Connector for the given name. It first checks for an existing
	 * connector that is bound to the same name. When it exists then this one is returned. If it
	 * does not exist, the connector will be created.
	 * 
	 * @param name
	 *            The name of the connector.
	 * @return The connector to use.
	 */
	public static synchronized Connector getInstance(String name) throws ExceptionGroup, DirectoryException {
		return getInstance(name, s_defaultThreadMultiplier);
	}

	/**
	 * Gets an instance of this Connector for the given name.
	 * 
	 * @param name
	 *            The name of the connector.
	 * @param threadMultiplierFactor
	 *            The thread multiplier passed to the middleware.
	 * @return The connector to use.
	 */
	public static synchronized Connector getInstance(String name, int threadMultiplierFactor) throws ExceptionGroup,
			DirectoryException {
		// Later calls with a different threadMultiplierFactor get the existing connector and their
		// factor is ignored.
		Connector connector = (Connector) connectors.get(name);
		if (connector == null) {
			connector = new Connector(name, threadMultiplierFactor);
			connectors.put(name, connector);
		}
		return connector;
	}

	public static Enumeration getConnectors() {
		return connectors.elements();
	}

	private Connector(String name, int threadMultiplierFactor) throws ExceptionGroup, DirectoryException {
		middleware = Middleware.getInstance(name, this, new LDAPDirectory(), threadMultiplierFactor);
		// Must follow the middleware setup because the watcher registers on this connector's
		// listener pool.
		cancelRequestWatcher = new CancelRequestWatcher(this);
		try {
			defaultTimeout = Long.parseLong(EIBProperties.getProperty("bus.bdf.manager.timeout"));
		} catch (Exception xe) {}

	}

	/**
	 * Creates a performance counter and exposes this connector as a managed component.
	 * 
	 * @param parentComponent
	 *            The parent component for this connector.
	 * 
	 */
	public void createManagedComponent(IManagedComponent parentComponent) {
		createManagedComponent(parentComponent, "SOAP Connector", "SOAP Connector");
	}

	/**
	 * Creates a performance counter and exposes this connector as a managed component.
	 * 
	 * @param parentComponent
	 *            The parent component for this connector.
	 * @param name
	 *            The name for connector.
	 * @param description
	 *            The description for connector.
	 */
	public void createManagedComponent(IManagedComponent parentComponent, String name, String description) {
		// Only one managed component per connector; a second call trips the assert when assertions
		// are enabled.
		assert m_managedComponent == null;

		m_managedComponent = parentComponent.createSubComponent("SOAPConnector", name, description, this);

		m_managedComponent.getSettingsCollection().defineHotSetting("defaultTimeout",
				"The default timeout used when the call to sendWait does not specify a timeout", "timeout", this,
				"WCPProp:bus.bdf.manager.timeout", new Long(30000), new Long(0), new Long(Long.MAX_VALUE));

		m_requestHandlingCounter = (ITimerEventValueCounter) m_managedComponent.createPerformanceCounter(
				"requestHandlingTimer", "Frequency and duration of the request handling", CounterFactory.TIMER_EVENT_VALUE_COUNTER);

		// Read the default timeout back from the managed component's setting.
		defaultTimeout = (Long) m_managedComponent.getSettingValue("defaultTimeout");

		middleware.createManagedComponent(m_managedComponent);
	}

	public synchronized void open() {
		if (isOpen()) {
			return;
		}

		if (this.docPerThreadConfig == USE_MULTI_DOC) {
			// In case of a multi-document mode, we use twice as many documents as there can actually run in parallel.
			int maxNumWorkers = getMiddleware().getDispatcher().getMaxConcurrentWorkers();
			// Example: 8 concurrent workers gives 16 documents, handed out in rotation so a
			// document is reused only after 15 others.
			workerDocs = new Document[maxNumWorkers * 2];
			// Keeps the original document in slot 0 so nodes created before open stay in a pool
			// document.
			workerDocs[0] = document;
			for (int i = 1; i < workerDocs.length; ++i) {
				workerDocs[i] = new Document();
			}
		}

		middleware.open();
	}

	public boolean isOpen() {
		return middleware.isOpen();
	}

	public boolean isClosed() {
		return middleware.isClosed();
	}

	public Middleware getMiddleware() {
		return middleware;
	}

	/**
	 * Returns a document managed by the Connector.
	 * Use this method when directly working with nom.
	 * 
	 * @return the document.
	 */
	public Document getDocument() {
		if (this.docPerThreadConfig == USE_MULTI_DOC) {
			// Resets the counter once the int increment wraps to negative, keeping the modulo
			// index non-negative.
			if (requestNum < 0) {
				requestNum = 0;
			}
			int docIndex = requestNum++ % workerDocs.length;
			return workerDocs[docIndex];
		}

		return document;
	}

	/**
	 * Returns a document from a pool of documents managed by the Connector.
	 * Use this method when you want a document for internal usage. 
	 * When you want a document to directly work on with nom, you should use getDocument().
	 * 
	 * @return the document.
	 */
	private Document getPooledDocument() {
		if (this.docPerThreadConfig == USE_MULTI_DOC) {
			if (requestNum < 0) {
				requestNum = 0;
			}
			int docIndex = requestNum++ % workerDocs.length;
			return workerDocs[docIndex];
		}

		return document;
	}

	/**
	 * Sets the timeout the connector has for sendAndWait. The default value of
	 * timeout is 30000.
	 * 
	 * @param timeout
	 *            The new timeout. A positive value indicates the number of
	 *            milliseconds to wait before a time out will occur. Zero means that
	 *            no timeout is used.
	 */
	public void setTimeout(long timeout) {
		// Negative values are ignored so the stored timeout is never negative.
		if (timeout >= 0)
			this.defaultTimeout = timeout;
	}

	/**
	 * Get the set timeout value.
	 * 
	 * @return The timeout
	 */
	public long getTimeout() {
		return defaultTimeout;
	}

	public ListenerPool getListenerPool() {
		return listeners;
	}

	/**
	 * Will close this connector.
	 */
	public void close() {
		middleware.close();
		// Removes by middleware name, which is assumed to be the name the connector was registered
		// under.
		connectors.remove(middleware.getName());
	}

	// Parse the received message into a pooled document, look up the listener registered for its
	// message ID and hand the message to it. The message is deleted when the listener asks for it.
	public void onReceive(Message messageText) {
		try {
			Document doc = getPooledDocument();
			int n = doc.load(messageText.getText());

			// Never null: the pool falls back to its default listener or to itself, which logs and
			// drops the message.
			SOAPMessageListener listener = listeners.getListener(SOAPMessage.getMessageId(n));

			// Check if we have to measure message handling time
			long requestHandlingTime = m_requestHandlingCounter == null ? 0 : m_requestHandlingCounter.start();

			boolean finish = listener.onReceive(n);

			// Increase the total time that has been spent handling call-backs.
			if (m_requestHandlingCounter != null) {
				m_requestHandlingCounter.finish(requestHandlingTime);
			}

			// The handler may indicate that the document is already freed.
			if (finish) {
				Node.delete(n, n);
			}
		} catch (XMLException xe) {
			if (connectorLogger.isErrorEnabled ()) {
				connectorLogger.error ("The received message cannot be parsed.", xe);
			}
			// Ignore xml parse errors, because we don't know to which message handler it should have gone.
		}
	}

	public int createSOAPMessage(String aURI) {
		return createSOAPMessage(null,null,aURI);
	}

	public int createSOAPMessage(String overrideReceiver, String aURI) {
		return createSOAPMessage(overrideReceiver,null,aURI);
	}
	
	public int createSOAPMessage(String overrideReceiver,String aUser, String aURI) {
		int n = getPooledDocument().createElement("SOAP:Envelope");
		Node.setAttribute(n, "xmlns:SOAP", "http://schemas.xmlsoap.org/soap/envelope/");
		Node.createElement("SOAP:Header", n);
		SOAPMessage.setReceiver(n, overrideReceiver, aURI);
		String user = aUser;		
       
       // When guaranteed user context is on, the current transaction's user overrides any user
       // passed in.
       if (new Boolean(SecurityProperties.getProperty("guaranteedusercontext", "com.valmeren.security.usercontext")).booleanValue()){
         SOAPTransaction tp = SOAPTransaction.getCurrentSOAPTransaction();
         if (tp != null){
         	user = tp.getUserCredentials().getOrganizationalUser(); 
         }
       }
		
		// Falls back to the directory's organizational user when no user was given or found.
		if (user == null) {
		 	user = middleware.getDirectory().getOrganizationalUser();
		}
			
		SOAPMessage.setSender(n, middleware.getName(), middleware.getAddress(), user);
		return SOAPMessage.createBodyNode(n);
	}

	public int createSOAPMethod(String namespace, String method) throws DirectoryException {
		return createSOAPMethod(null, namespace, method);
	}

	public int createSOAPMethod(String organization, String namespace, String method) throws DirectoryException {
		return createSOAPMethodEx(namespace, method, organization, null, null, null);
	}

	public int createSOAPMethodEx(String namespace, String method, String organization, String aUser,
			String overrideReceiver, String aURI) throws DirectoryException {
		// The directory lookup is skipped entirely when a receiver is given; a null namespace is
		// looked up as the empty string.
		if (overrideReceiver == null) {
			if (organization == null) {
				organization = middleware.getDirectory().getOrganization();
			}
			if (namespace == null) {
				namespace = "";
			}
			overrideReceiver = middleware.getDirectory().findSOAPNode(organization, namespace, method);
		}
		int body = createSOAPMessage(overrideReceiver, aUser, aURI);
		int m = Node.createElement(method, body);
		Node.setAttribute(m, "xmlns", namespace);
		return m;
	}

	public int createSOAPMethod(String orgUser, String organization, String namespace, String method)
			throws DirectoryException {
		int m = createSOAPMethod(organization, namespace, method);
		int r = Node.getRoot(m);
		String component = SOAPMessage.getSenderComponent(r);
		String uri = SOAPMessage.getReplyTo(r);
		// Rewrites the sender with the given user while keeping the component and reply-to set by
		// the plain method.
		SOAPMessage.setSender(r, component, uri, orgUser);
		return m;
	}

	public int	sendAndWait(int request) throws TimeoutException, ExceptionGroup {
		return sendAndWait(request, defaultTimeout);
	}

	public int sendAndWait(int request, long timeout) throws CancelRequestException, TimeoutException, ExceptionGroup {
		// Negative timeout means use the default; 0 means wait forever.
		if (timeout < 0) {
			timeout = defaultTimeout;
		}
		String messageID = SOAPMessage.getMessageId(request);
		if (messageID == null) {
			messageID = SOAPMessage.createMessageId(request);
		}

		// The listener is registered before send so a fast reply cannot arrive with nobody waiting
		// for it.
		SynchronizationObject so = new SynchronizationObject(messageID, listeners);
		try {
			send(request);
			return so.suspend(timeout);
		} finally {
			// Always unregisters, also on timeout, cancel or a failed send, so the pool does not
			// keep stale waiters.
			so.unregister();
		}
	}

	public void sendAndCallback(int request, SOAPMessageListener callBack) throws ExceptionGroup {
		String messageID = SOAPMessage.getMessageId(request);
		if (messageID == null) {
			messageID = SOAPMessage.createMessageId(request);
		}

		// Registered before send for the same reason; removed again only when send fails.
		CallBackListener cb = new CallBackListener(messageID, callBack, listeners);
		try {
			send(request);
		} catch (ExceptionGroup e) {
			cb.unregister();
			throw e;
		}
	}

	public void send(final int request) throws ExceptionGroup {

		Message message = SOAPMessage.toMessage(request);
		middleware.send(message);

	}

	public void cancel(int request, boolean kill) {
		cancel(SOAPMessage.getMessageId(request), kill);
	}

	public void cancel(String messageID, boolean kill) {

		if (messageID == null) {
			return;
		}
		if (kill) {
			cancelRequestWatcher.cancel(messageID);
		}

		SOAPMessageListener l = listeners.getListener(messageID);
		// Only synchronous waiters are woken; a pending callback stays registered.
		if (l != null && l instanceof SynchronizationObject) {
			((SynchronizationObject) l).cancel();
		}
	}

	/**
	 * Sets the credentials on the middleware.
	 * 
	 * @param username
	 *            the username to set.
	 * @param password
	 *            the password to set.
	 * @exception CredentialsFailedException
	 *                is thrown when the credentials are wrong.
	 */
	public static void setCredentials(String username, String password) throws CredentialsFailedException {
		Middleware.setCredentials(username, password);
	}

	/**
	 * Returns if the credentials are set and if they have been authenticated successfully.
	 * 
	 * @return If the credentials are set and if they have been authenticated successfully.
	 */
	public static boolean isAuthenticated() {
		return Middleware.isAuthenticated();
	}

	/**
	 * Method for defining which configuration should be applied for using the
	 * documents for the worker threads, The following configurations can be
	 * defined, <br>
	 * <ul>
	 * <li>USE_MULTI_DOC: This creates a pool of documents for the worker
	 * threads.</li>
	 * <li>USE_SINGLE_DOC: This uses a single document for all the worker
	 * threads</li>
	 * </ul>
	 * Note: This method must be called before opening the connector.
	 * Calls are ignored once the connector is open or once USE_SINGLE_DOC
	 * has been set.
	 * 
	 * @param config
	 *            - Possible values are USE_MULTI_DOC, USE_SINGLE_DOC.
	 */
	public void setDocPerThreadConfig(int config) {
		// Once USE_SINGLE_DOC is set the mode is fixed; USE_MULTI_DOC can still be changed before
		// open.
		if (!isOpen() && this.docPerThreadConfig != USE_SINGLE_DOC) {
			this.docPerThreadConfig = config;
		}
	}

}
