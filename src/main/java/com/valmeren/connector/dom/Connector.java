package com.valmeren.connector.dom;

import com.valmeren.bdf.soap.Body;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.CredentialsFailedException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.Middleware;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * This is the main handle to the bus.
 * A connector is registered on the bus with a certain name and address. By using the connector,
 * messages can be sent and received. This gets handled over the connector class.
 */
public class Connector implements MessageListener 
{
    /**
     * Keyed by connector name; shared across all callers in this class loader and not synchronized
     * beyond the Hashtable itself.
     */
    private static Dictionary connectors = new Hashtable();
    private static String userId = EIBProperties.getProperty("user.name");
    static CordysLogger connectorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");
    
    /**
     * Returns the connector which is registered on the bus with the specified
     * name. If no connector has been created yet a new one created and initialize.
     * As a side-effect the connector will use the default set of credentials. When
     * work must be done with a different set of credentials you should use the
     * method {@link Connector#setCredentials(String,String)}.
     * 
     * @param name  The name with which the connector will be connected to the bus.
     * @return The connector that will be connected to the bus with the specified name.
     * @exception ExceptionGroup The credentials for the default organization user may not have been
     *      given or may be invalid.
     * @exception DirectoryException When a connection to the local directory could not be established.
     * @see Connector#setCredentials(String, String)
     */
    public static Connector getInstance(String name) 
    	throws ExceptionGroup, DirectoryException
    {
        // Check-then-put is not atomic, so two threads asking for a new name at once may each
        // build a connector.
        Connector connector = (Connector) connectors.get(name);
        if (connector == null) 
        {
        	connector = new Connector(name);
            connectors.put(name, connector);
        }
    
        return connector;
    }
    
    /**
     * Returns an enumeration of the currently registered connectors. 
     * @return All the connectors which exist within this class loader.
     */
    public static Enumeration getConnectors()
    {
        return connectors.elements();
    }
    
    private Middleware m;
    /**
     * Milliseconds; replaced by the "bus.bdf.manager.timeout" property when that parses as a long.
     */
    private long defaultTimeout = 30000;
    private ListenerPool listeners = new ListenerPool();
    private CancelRequestWatcher cancelRequestWatcher;

    /**
     * A connector should not be created directly. The user should make use of the static
     * method {@link Connector#getInstance(String)}.
     * @exception ExceptionGroup The credentials for the default organization user may not have been
     *      given or may be invalid.
     * @exception DirectoryException When a connection to the local directory could not be established.
     */
    private Connector(String name) 
    	throws ExceptionGroup, DirectoryException
    {
        // The middleware calls back into this object, so it must be created before any message can
        // arrive.
        m = Middleware.getInstance(name, this, new LDAPDirectory());
        cancelRequestWatcher = new CancelRequestWatcher(this);
        try 
        {
        	// A missing or non-numeric property leaves the 30000 ms default in place.
        	defaultTimeout = Long.parseLong(EIBProperties.getProperty("bus.bdf.manager.timeout"));
        }
        catch (Exception ignorable) { /* ignore */ }
    }

    /**
     * To be used when the connector has been closed but should be opened again.
     */
    public void open()
    {
        m.open();
    }

    /**
     * Returns the name to which this connector is connected to.
     * 
     * @return The name of this connector.
     */
    public String getName()
    {
        return m.getName();
    }

    /**
     * Returns the middleware instance.
     */
    public Middleware getMiddleware()
    {
        return m;
    }
    
    /**
     * Sets the time to wait (in milliseconds) for a synchronous call. If the time-out is zero, the
     * method will wait until the message has been received. Negative values are ignored.
     */
    public void setTimeout(long timeout)
    {
        // Zero is accepted and means wait without limit; negative values leave the current timeout
        // unchanged.
        if (timeout >= 0) defaultTimeout = timeout;
    }

    /**
     * Gets the time to wait (in milliseconds) for a synchronous call.
     */
    public long getTimeout() {
        return defaultTimeout;
    }

    /**
     * Gets the {@link ListenerPool} object of this connector. 
     * @return The specified instance of {@link ListenerPool}.
     */
    public ListenerPool getListenerPool()
    {
        return listeners;
    }

    /**
     * Closes the connector. Closing the connector closes it within the contained middleware class
     * and also removes it from the internal list within the {@link Connector} class.
     */
    public void close()
    {
        // Removal uses the middleware name, which is the name the connector was registered under.
        m.close();
        // removes connector from list.
        connectors.remove(m.getName());
    }

    /**
     * This method is the one from the {@link com.valmeren.transport.MessageListener} interface. This is
     * the method which is called from the {@link com.valmeren.transport.Middleware} object when it receives
     * a message.
     * <br>
     * When the connector receives a callback from the Middleware class, it will parse the 
     * incoming {@link com.valmeren.transport.Message} and create a {@link SOAPMessage} object. When
     * the message is parsed, the connector will check if it knows somebody which is waiting for the
     * message (generated by the {@link #sendAndWait(SOAPMessage,long)}). If a listener could be
     * found in the {@link #listeners} collection - by getting the message id of the incoming
     * message - the message will be passed on to that listener. If no such listener could be found,
     * the {@link ListenerPool#onReceive(com.valmeren.connector.dom.SOAPMessage)} method also called,
     * which will trash the message.
     * 
     * @param message The bus message received from the middleware class.
     */
    public void onReceive(Message message)
    {
        try 
        {
            SOAPMessage envelope = new SOAPMessage(message.getText());
            // Never null: the pool falls back to its default listener or to itself, which only
            // logs the message.
            SOAPMessageListener listener = listeners.getListener(envelope.getMessageId());
            listener.onReceive(envelope);
        }
        catch (IOException ioe)
        {
        	// Unparseable input is logged and dropped; the caller never sees it.
        	if (connectorLogger.isErrorEnabled())
        	{
        		connectorLogger.error("Received a message that cannot be parsed", ioe);
        	}
        }
        catch (SAXException se) 
        {
           	if (connectorLogger.isErrorEnabled())
        	{
        		connectorLogger.error("Received a message that cannot be parsed", se);
        	}
        }
    }

    /**
     * Creates a new empty SOAP message, which is built from scratch.
     *
     * @param  receiver The receiver of the envelope, for example _SOAPProcessor
     * @param  uri      The address where the response should be send to.
     * @return A freshly created SOAP object.
     * @see com.valmeren.connector.dom.SOAPMessage
     */
    public SOAPMessage createSOAPMessage(String receiver, String uri)
    {
        SOAPMessage soapMessage = new SOAPMessage();

        soapMessage.setReceiver(receiver, uri);
        // The user comes from the static userId, so a later setCredentials call changes the sender
        // on messages created afterwards.
        soapMessage.setSender(m.getName(), m.getAddress(),
                        m.getDirectory().getOrganizationalUser(userId));
        // Every new message gets a fresh id, which is the key replies are matched on.
        soapMessage.createMessageId();
        return soapMessage;
    }

    /**
     * Creates a SOAP message for the given method. Does this by looking up nodes
     * that handle the method request and createing the envelope, body and message
     * id.
     *
     * @param  namespace The funtions namespace.
     * @param  method    The method's function name.
     * @return A SOAPMessage for the selected method.
     * @exception com.valmeren.directory.soap.DirectoryException When a connection to the local directory could not be established.
     * @see com.valmeren.connector.dom.SOAPMessage
     */
    public SOAPMessage createSOAPMethod(String namespace, String method) throws DirectoryException
    {
        return createSOAPMethod(m.getDirectory().getOrganization(),
                                    namespace, method);
    }

    /**
     * Creates a SOAP message for the given method. Does this by looking up nodes
     * that handle the method request and createing the envelope, body and message
     * id.
     *
     * @param  organization		The organization for which the SOAP message should be created
     * @param  namespace The funtions namespace.
     * @param  method    The method's function name.
     * @return A SOAPMessage for the selected method.
     * @exception com.valmeren.directory.soap.DirectoryException When a connection to the local directory could not be established.
     * @see SOAPMessage
     */
    public SOAPMessage createSOAPMethod(String organization, String namespace, String method)
        throws DirectoryException
    {
        // The receiver is the node that the directory reports for this organization, namespace and
        // method.
        String soapNode = m.getDirectory().findSOAPNode(organization, namespace, method);
        // A null uri leaves the sent-to address empty, so routing relies on the component name.
        SOAPMessage soapMessage = createSOAPMessage(soapNode, null);
        Body soapMessageBody = soapMessage.getEnvelope().getBody(true);

        // The method element is placed as the first child of the body, named after the method in
        // the given namespace.
        soapMessageBody.appendChild(soapMessageBody.createTypesafeElement(namespace,
                            method, method,
                            null));
        return soapMessage;
    }

    /**
     * Sends a SOAPMessage and waits for a response by the bus based on message id.
     *
     * @param  envelope A message to be send.
     * @return The response SOAPMessage.
     * @exception ExceptionGroup An exception occurred while sending the message.
     * @exception TimeoutException When no response was received within the maximum waiting
     *      time.
     * @exception CancelRequestException When the message has been send and a cancel request has been
     * issued. 
     */
    public SOAPMessage sendAndWait(SOAPMessage envelope)
        throws TimeoutException, ExceptionGroup
    {
        return sendAndWait(envelope,defaultTimeout);
    }

    /**
     * Sends a SOAPMessage and waits for a response by the bus based on message id.
     *
     * @param  envelope A message to be send.
     * @param  timeout  The number of milliseconds to wait for a response. If zero, then
     *      it waits until a response arrives. If negative, the default timeout is used.
     * @return The response SOAPMessage.
     * @exception ExceptionGroup An exception occurred while sending the message.
     * @exception TimeoutException When no response was received within the maximum waiting
     *      time.
     * @exception CancelRequestException When the message has been send and a cancel request has been
     * issued. 
     */
    public SOAPMessage sendAndWait(SOAPMessage envelope, long timeout)
        throws CancelRequestException, TimeoutException, ExceptionGroup
    {
        // Negative means use the default; zero is passed on and means wait forever.
        if (timeout < 0) timeout = defaultTimeout;
        String msgId = envelope.getMessageId();
        // An id is ensured before registering, since the listener is keyed by it.
        if (msgId == null) msgId = envelope.createMessageId();
        // Registers before sending so a reply that arrives at once still finds the waiter.
        SynchronizationObject so = new SynchronizationObject(msgId, listeners);
        try
        {
            send(envelope);
            return so.suspend(timeout);
        }
        finally 
        {
            // Always removes the waiter, whether the call returns, times out, is cancelled or the
            // send fails.
            so.unregister();
        }
    }

    /**
     * This method will send the message instantly over the bus. The method sends the message 
     * and returns instantly. On return of this method we make sure a message id is present. 
     * Before sending, a {@link CallBackListener} is registered, which will receive the
     * response when it arrives through the {@link #onReceive(Message)} method of this connector.
     * @param envelope The message we want to send.
     * @param listen   The listener who wants to be notified when the response is received.
     * @exception ExceptionGroup An exception occurred while sending the message.
     */
    public void sendAndCallback(SOAPMessage envelope, SOAPMessageListener listen)
        throws ExceptionGroup
    {
        String msgId = envelope.getMessageId();
        if (msgId == null) msgId = envelope.createMessageId();
        // Registered before sending for the same reason as in sendAndWait.
        CallBackListener cl = new CallBackListener(msgId, listen, listeners);
        try
        {
            send(envelope);
        }
        catch (ExceptionGroup eg) {
            // On a failed send no reply will come, so the listener is removed to avoid leaving it
            // in the pool.
            cl.unregister();
            throw eg;
        }
    }

    /**
     * Sends a message on the bus.
     *
     * @param  envelope A SOAPMessage to be sent.
     * @exception ExceptionGroup An exception occurred while sending the message.
     */
    public void send(SOAPMessage envelope)
        throws ExceptionGroup
    {
        Message message = envelope.toMessage();
        m.send(message);
    }

    /**
     * Cancels a running request. The request looked up is a SOAPMessage which is
     * registered within the connector. This method will translate the SOAPMessage
     * into a messageId, see {@link #cancel(String, boolean)}.
     *
     * @param envelope The SOAPMessage which needs to be cancelled.
     * @param killInfo When set to true, the request is also passed to the cancel-request watcher.
     */
    public void cancel(SOAPMessage envelope, boolean killInfo)
    {
        cancel(envelope.getMessageId(), killInfo);
    }

    /**
     * Cancels a running request which is identified by the specified messageId.
     * 
     * @param messageId The id of the message which needs to be canceled.
     * @param killInfo When set to true, the request is also passed to the cancel-request watcher.
     */
    public void cancel(String messageId, boolean killInfo)
    {
        // A message that was never given an id cannot be matched, so there is nothing to cancel.
        if (messageId == null) return;
        if (killInfo) cancelRequestWatcher.cancel(messageId);
        SOAPMessageListener listener = listeners.getListener(messageId);
        // Only synchronous waiters can be cancelled here; callback listeners stay registered.
        if (listener != null && listener instanceof SynchronizationObject)
        {
            ((SynchronizationObject) listener).cancel();
        }
    }

    /**
     * This method makes it possible to set the credentials for another user then the one that is
     * logged in to the computer. This method is static, but in fact it calls the {@link Middleware#setCredentials(String, String) setCredentials}
     * method in the logged on Middleware.
     * 
     * @param userName The name of the user for which credentials the logon will be executed.
     * @param password The password of the specified user.
     * @throws CredentialsFailedException When the credentials for the specified user are incorrect 
     * or there is no connection possible to the local directory.
     * @see Middleware#setCredentials(String, String)
     */
    public static void setCredentials(String userName, String password)
        throws CredentialsFailedException {
        // Static, so it affects the user name for every connector in this class loader.
        Connector.userId = userName;
        Middleware.setCredentials(userName, password);
    }
    
    /**
     * Returns the {@link Middleware#isAuthenticated() Middleware's isAuthenticated method result}.
     * @return True - if a successful login has been performed, otherwise false.
     */
    public static boolean isAuthenticated() {
        return Middleware.isAuthenticated();
    }
}
