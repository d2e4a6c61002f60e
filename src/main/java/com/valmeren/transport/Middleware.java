/*
 * Middleware ties a named endpoint to one or more inbound queues and an outbound path. Received
 * messages are queued on a thread-pool dispatcher and passed to the caller's listener, while send
 * resolves each target through a routing object and an outbound URI cache and tries transport
 * providers until one succeeds. Instances live in a static registry keyed by name; the first
 * registration opens TransportProviderFactory and removing the last one closes it. Callers use
 * getInstance, optionally createManagedComponent, then open before send; close ends the instance
 * for good. A static authenticated flag, shared by every instance, decides whether open may run.
 */
package com.valmeren.transport;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.exception.CredentialsFailedException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventOccurrenceCounter;
import com.valmeren.management.counters.ITimerEventValueCounter;
import com.valmeren.transport.routing.ClassicRouting;
import com.valmeren.transport.routing.IRouting;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.threadpool.Dispatcher;
import com.valmeren.util.threadpool.Work;
import com.valmeren.web.soap.Validator;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *   Class defines an abstract structure of a raw message exchange between two entities
 */
public class Middleware implements MessageListener
{
    /**
     * Lifecycle states: a middleware starts INVALID, becomes OPENED through open and CLOSED
     * through close, and a closed one cannot be opened again.
     */
    private static final int INVALID = 0;
    private static final int OPENED = 1;
    private static final int CLOSED = 2;
    /**
     * Registry of live middlewares by name; its emptiness decides when the shared transport
     * providers are opened and closed.
     */
    private static Hashtable instances = new Hashtable(); // all middlewares must be here based on names
    /**
     * Last target handed to a transport provider; send writes it just before asking for an
     * outbound queue, so getTarget reflects the most recent send attempt.
     */
    private String target;
    /**
     * Set by open when an inbound queue address starts with "ssl" or "zipssl"; send then copies
     * sRemainder onto outbound URIs whose protocol is neither.
     */
    private boolean isInboundQueueSecure = false;
    private String  sRemainder;
    /**
     * Shared by all instances and set true at class load when no Validator is configured, by
     * getInboundURIs, or by a successful setCredentials; open refuses to run while it is false.
     */
    private static boolean authenticated = false;
    static CordysLogger middlewareLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Middleware");
    static CordysLogger messageLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Messages");
    /**
     * Replaced by the constructor with the queues that could be created, and construction fails
     * when there are none, so a built middleware always has at least one.
     */
    private IInboundQueue[] inboundQueues = new IInboundQueue[0];
    private LDAPDirectory directory;
    private String name;
    private MessageListener listener;
    /**
     * Volatile so isOpen and isClosed see the latest state without taking the lock that open and
     * close hold.
     */
    private volatile int state = INVALID;
    private Dispatcher dispatcher;
    private OutboundURICache outboundURICache = null;
    private IRouting routing = null;
    /**
     * Null until createManagedComponent runs; send checks both counters for null, so sending works
     * without management.
     */
    private IManagedComponent m_managedComponent;
    private ITimerEventValueCounter m_sendCounter;
    private IEventOccurrenceCounter m_failedSendCounter;
    
    static
    {
        // An empty or absent Validator property means no credentials are needed, so every
        // middleware counts as authenticated from class load.
        String validatorEntry = EIBProperties.getProperty("com.valmeren.web.soap.Validator","");
        if("".equals(validatorEntry))
        {
            authenticated = true;
        }
    }

    /**
     * Returns the middleware instance with a given name, creating it with the given listener if it does not exist yet
     * @param name : The distinguished name of the middleware
     * @param listener : The MessageListener who will handle the incoming messages
     * @param directory : The connection to the directory service
     * @exception ExceptionGroup : if no inbound queue could be created
     */
    public synchronized static Middleware getInstance(String name, MessageListener listener, LDAPDirectory directory) throws ExceptionGroup, DirectoryException
    {
        // A multiplier of 1 leaves the configured worker thread count and default queue size
        // unchanged.
        return Middleware.getInstance(name, listener, directory, 1);
    }
    
    /**
     * Returns the middleware instance with a given name, creating it with the given listener if it does not exist yet
     * @param name : The distinguished name of the middleware
     * @param listener : The MessageListener who will handle the incoming messages
     * @param directory : The connection to the directory service
     * @param threadMultiplier : multiplier for the maximum number of worker threads
     * @exception ExceptionGroup : if no inbound queue could be created
     */
    public synchronized static Middleware getInstance(String name, MessageListener listener, LDAPDirectory directory, int threadMultiplier) throws ExceptionGroup, DirectoryException
    {
        // Only the first registration opens the providers; a later getInstance after the registry
        // emptied opens them again.
        if(instances.size() == 0)
        {
            TransportProviderFactory.open();
        }
        // An existing instance is returned as is, so the listener, directory and multiplier passed
        // on this call are ignored for it.
        Middleware middleware = (Middleware) instances.get(name);
        if(middleware == null)
        {
            middleware = new Middleware(name, listener, directory, threadMultiplier);
            // Registration happens only after construction succeeds, so a constructor exception
            // leaves the registry unchanged.
            instances.put(name, middleware);
        }

        return middleware;
    }

    /**
     * Called from close; closing the last registered middleware closes TransportProviderFactory.
     */
    private static void removeInstance(String name)
    {
        instances.remove(name);
        if(instances.size() == 0)
        {
            TransportProviderFactory.close();
        }
    }

    /**
     * Plain lookup: returns null for an unknown name and never creates or opens anything.
     */
    public static Middleware getInstance(String name)
    {
        return (Middleware) instances.get(name);
    }

    public static Enumeration getMiddlewareNames()
    {
        return instances.keys();
    }

    private Middleware(String name, MessageListener listener, LDAPDirectory directory, int threadMultiplier) throws ExceptionGroup, DirectoryException
    {
        // Every inbound URI lookup and the outbound cache need the directory.
        if(directory == null)
        {
            throw new NullPointerException("The middleware for '" + name + "' could not be opened. Please check the status of the LDAP server.");
        }
        this.directory = directory;
        this.name = name;
        this.listener = listener;

        // Each URI gets a provider chosen by its protocol and an inbound queue that calls back
        // into this middleware's onReceive; a failing URI is logged and collected so the rest can
        // still be created.
        String[] uris = getInboundURIs(name);
        Vector exceptions = new Vector();
        Vector queues = new Vector();
        for(int i=0; i<uris.length; i++)
        {
            try
            {
                URI uri = URI.createURI(uris[i]);
                ITransportProvider provider = TransportProviderFactory.getTransportProvider(uri.getProtocol());
                IInboundQueue inboundQueue = provider.getInboundQueue(uri, this);
                queues.addElement(inboundQueue);
            }
            catch(BusException be)
            {
                exceptions.addElement(be);
                if(middlewareLogger.isWarningEnabled())
                {
                    middlewareLogger.warn("Unable to create Inbound Queue on URI '" + uris[i] + "', continuing to create others", be);
                }
            }
        }


        // Construction fails only when no queue at all could be created, and the ExceptionGroup
        // then carries every BusException collected.
        if(queues.size() == 0)
        {
            throw new ExceptionGroup("The connection point port is in use. Please change it and try again.", exceptions);
        }

        inboundQueues = new IInboundQueue[queues.size()];
        queues.copyInto(inboundQueues);

        outboundURICache = new OutboundURICache(100L, directory);
        long dispatchMonitorInterval = 1800000L;
        int minimumWorkerThreads = 1;
        // Example: a threads property of 10 with threadMultiplier 2 allows up to 20 worker threads
        // and, by default, a queue size of 20; a property below 1, such as 0, falls back to 10.
        int maximumWorkerThreads = EIBProperties.getInteger("com.valmeren.transport.middleware.threads", 10);
        if(maximumWorkerThreads < minimumWorkerThreads)
        {
            maximumWorkerThreads = 10;
        }
        int maximumQueueSize = EIBProperties.getInteger("com.valmeren.transport.middleware.queue.size", maximumWorkerThreads*threadMultiplier);
        dispatcher = new Dispatcher(minimumWorkerThreads, maximumWorkerThreads*threadMultiplier, maximumQueueSize, dispatchMonitorInterval);
    }

    public void createManagedComponent(IManagedComponent parentComponent)
    {
    	createManagedComponent(parentComponent, "Middleware wrapper", "Middlware abstraction layer");
    }

    public void createManagedComponent(IManagedComponent parentComponent, String name, String description)
    {
        // The assert only guards when assertions are enabled; otherwise a second call replaces the
        // component and both counters.
        assert(m_managedComponent == null);

        // Registers this middleware as a subcomponent and creates the counters send uses: a timer
        // around each successful send and an event per failed send call.
        m_managedComponent = parentComponent.createSubComponent("MiddlewareWrapper", name, description, this);
        m_sendCounter = (ITimerEventValueCounter)m_managedComponent.createPerformanceCounter("sendTimer", "Frequency and duration of the message sending", CounterFactory.TIMER_EVENT_VALUE_COUNTER);
        m_failedSendCounter = (IEventOccurrenceCounter)m_managedComponent.createPerformanceCounter("failedSend", "Frequency message sending", CounterFactory.EVENT_OCCURRENCE_COUNTER);
    }

    public Dispatcher getDispatcher()
    {
        return dispatcher;
    }

    /**
     * Implemented by MessageListener
     * @see MessageListener#onReceive(Message)
     */
    public void onReceive(final Message message) throws NotHandledException
    {
        if(messageLogger.isInfoEnabled())
        {
            messageLogger.info("Received - \n" + message.toString());
        }
        // onReceive returns once the work is queued; the listener runs later on a dispatcher
        // thread, and a NotHandledException thrown there is dropped, so the queue that delivered
        // the message never sees it.
        dispatcher.addWork(
                new Work(){
                    public void execute()
                    {
                        try
                        {
                            Middleware.this.listener.onReceive(message);
                        }
                        catch(NotHandledException nhe)
                        {
                        }
                    }
                });
    }

    private String[] getInboundURIs(String address) throws DirectoryException
    {
        try
        {
            if(!DN.isDN(address))
            {
                // 32 is the LDAP "no such object" result code
                throw new DirectoryException("'" + address + "' could not be found on the LDAP server.", LDAPException.NO_SUCH_OBJECT);
            }
            /*
             * A middleware found in the directory is treated as authenticated.
             * An anonymous middleware is only treated as authenticated when its
             * name begins with "SOAPLDAPConnector".
             */
            String[] uris = directory.getURIs(address);
            authenticated = true;
            return uris;
        }
        catch(DirectoryException de)
        {
            if(de.getResultCode() == LDAPException.NO_SUCH_OBJECT)
            {
                if(middlewareLogger.isInfoEnabled())
                {
                    middlewareLogger.info("Opening anonymous middleware, '" + address + "'");
                }
                if(address.startsWith("SOAPLDAPConnector"))
                {
                    authenticated = true;
                }
                // For anonymous names not starting with "SOAPLDAPConnector" the flag is left
                // unchanged, so an earlier true value still holds.
                return new String[]{"socket://"};
            }
            else // This is a real directory error: bail out
            {
                throw de;
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public LDAPDirectory getDirectory()
    {
        return directory;
    }

    /**
     * One address per created inbound queue in creation order; getAddress returns only the first.
     */
    public String[] getAddresses()
    {
        String[] uris = new String[inboundQueues.length];
        for(int i=0; i<uris.length; i++)
        {
            uris[i] = inboundQueues[i].getURI().toString();
        }
        return uris;
    }

    public String getAddress()
    {
        if(inboundQueues.length == 0)
        {
            return null;
        }
        return inboundQueues[0].getURI().toString();
    }

    public synchronized void open()
    {
        // An already open middleware returns before the authentication check, so a later failed
        // setCredentials does not affect it.
        if(isOpen())
        {
            return;
        }
        if(authenticated == false)
        {
            throw new IllegalStateException("The middleware for '" + name + "' could not be opened. It may require authentication. Please provide the credentials.");
        }
        if(state == CLOSED)
        {
            throw new IllegalStateException("The middleware for '" + name + "' has been closed. Please create a new instance.");
        }
        try
        {
            // The routing class comes from a property, defaulting to ClassicRouting, and must have
            // a constructor taking a Middleware; any failure to load or build it is logged and
            // ClassicRouting is used instead, so open never fails on this property.
            Class routingClass = Class.forName(
            		EIBProperties.getProperty(
                    		"com.valmeren.transport.middleware.routing",
                    		ClassicRouting.class.getName()).trim());
            routing = (IRouting) routingClass.getConstructor(new Class[]{Middleware.class}).newInstance(new Object[]{this});
        }
        catch(Exception e)
        {
            if(middlewareLogger.isWarningEnabled())
            {
                middlewareLogger.warn("exception", e);
            }
            routing = new ClassicRouting(this);
        }
        for(int i=0; i<inboundQueues.length; i++)
        {
            inboundQueues[i].open();
            String address = inboundQueues[i].getURI().toString();
            // With several secure queues, the remainder of the last one opened is the one kept.
            if((address != null) && (address.startsWith("ssl") || address.startsWith("zipssl")))
            {
               isInboundQueueSecure = true;
               sRemainder = inboundQueues[i].getURI().getRemainder();
            }
        }
        // The state changes only after every queue has opened; if a queue's open throws, the state
        // stays as it was.
        state = OPENED;
    }

    public boolean isOpen()
    {
        return state == OPENED;
    }

    public synchronized void close()
    {
        if(isClosed())
        {
            return;
        }

        // Close also works on a middleware that was never opened: its queues are closed and it
        // leaves the registry.
        for(int i=0; i<inboundQueues.length; i++)
        {
            inboundQueues[i].close();
        }
        state = CLOSED;
        removeInstance(name);
    }

    public boolean isClosed()
    {
        return state == CLOSED;
    }

    /**
     * Method send is used to send a message to the given recipients
     * @param targets : Distinguished names of the targets (soapnodes, soapgroups) where to send the message
     * @param message : The message to send
     * @exception ExceptionGroup : if the middleware is not open or no attempt to send the message was successful
     */
    public void send(String[] targets, Message message) throws ExceptionGroup
    {
        // The message's targets are overwritten; a null array becomes empty through setTargets and
        // send then fails with the missing receiver error.
        message.setTargets(targets);
        send(message);
    }

    /**
     * Method send is used to send a message according to the targets
     * found in Message
     * @param message : The message to send
     * @exception ExceptionGroup : if the middleware is not open or no attempt to send the message was successful
     */
    public void send(Message message) throws ExceptionGroup
    {
        // routing is only assigned in open, so this check also keeps routing non-null below.
        if(state != OPENED)
        {
            throw new ExceptionGroup(new Throwable[]{new BusException("The middleware for '" + name + "' could not be opened. The port may be blocked or in use.")});
        }

        if(messageLogger.isInfoEnabled())
        {
            messageLogger.info("Sending - \n" + message.toString());
        }
        String[] targets = message.getTargets();
         // We first try to see if the receiver is in this JVM
        if(residesInThisVM(message))
        {
            return;
        }
        Vector exceptions = new Vector();
        // Targets, their routings and their URIs are tried in order, and the first successful send
        // returns at once, so a list of targets works as alternatives, not as a broadcast.
        for(int i=0; i<targets.length; i++)
        {
            if(targets[i] == null || targets[i].trim().length() == 0)
            {
                continue;
            }
            try
            {
                String[] routedTargets = routing.getAvailableRoutings(targets[i]);
                for(int j=0; j<routedTargets.length; j++)
                {
                    URI[] uris = outboundURICache.getOutboundURIs(routedTargets[j]);
                    for(int k=0; k<uris.length; k++)
                    {
                        // Example: with an inbound "ssl" queue, an outbound socket URI gets that
                        // queue's remainder before sending, while ssl or zipssl URIs keep their
                        // own.
                        if((isInboundQueueSecure) &&
                            (sRemainder != null) &&
                            (uris[k].getProtocol().startsWith("ssl") == false) &&
                            (uris[k].getProtocol().startsWith("zipssl") == false))
                        {
                            uris[k].setRemainder(sRemainder);
                        }
                        try
                        {
                            ITransportProvider provider = TransportProviderFactory.getTransportProvider(uris[k].getProtocol());
                            this.target = targets[i];
                            IOutboundQueue outboundQueue = provider.getOutboundQueue(uris[k], this);
                            long startTime = m_sendCounter == null ? 0 : m_sendCounter.start();

                            //send the message
                            outboundQueue.send(message);

                            if (m_sendCounter != null)
                            {
                            	m_sendCounter.finish(startTime);
                            }
                            return;
                        }
                        catch(BusException be)
                        {
                            exceptions.addElement(be);
                        }
                    }
                }

                // After every URI of a target has failed, or when it had none, the errors the
                // cache recorded for that target's URIs are added as well.
                BusException[] bes = outboundURICache.getExceptionsForOutboundURIs(targets[i]);

                for(int j=0; j<bes.length; j++)
                {
                    exceptions.addElement(bes[j]);
                }
            }
            catch(BusException e)
            {
                exceptions.addElement(e);
            }
            catch(DirectoryException e)
            {
                exceptions.addElement(e);
            }
        }

        // An empty list means nothing was attempted: every target was blank, or routing and the
        // cache returned no URIs and no errors.
        if(exceptions.size() == 0)
        {
            throw new ExceptionGroup("The message could not be delivered , because the receiver information is missing.", exceptions);
        }
        // Null targets are skipped; for targets {"a", null, "b"} the text is "[a or b]".
        String receiver = "[";
        for(int i=0; i<targets.length; i++)
        {
           if(targets[i] != null)
           {
               if(receiver.length() > 1)
               {
                  receiver += " or ";
               }
               receiver += targets[i];
           }
        }
        receiver += "]";
        ExceptionGroup eg = new ExceptionGroup("The message could not be sent to '" + receiver + "'. The receiver details may be invalid or the receiver service is unavailable.", exceptions);
        if(middlewareLogger.isWarningEnabled())
        {
            middlewareLogger.warn("The message could not be sent to '"+receiver+"'. The receiver details may be invalid or the receiver service is unavailable.");
        }

        if (m_failedSendCounter != null)
        {
        	// Counts one event per failed send call, however many URIs failed within it.
        	m_failedSendCounter.addEvent() ;
        }

        throw eg;
    }

    public String getTarget()
    {
        return target;
    }

    // returns true of the message has gone to its destination
    private boolean residesInThisVM(Message message)
    {
        // Each delivery gets a copy of the text, so the receiver's listener, which runs later on
        // its own dispatcher, does not share the byte array the sender still holds.
        String[] targets = message.getTargets();
        for(int i=0; i<targets.length; i++)
        {
           if(targets[i] == null || targets[i].length() == 0)
           {
                continue;
           }
           Middleware mw = (Middleware) instances.get(targets[i]);
           if(mw != null)
           {
                try
                {
                    // A NotHandledException here makes the loop try the next target instead of
                    // failing the send.
                    mw.onReceive(message.copy());
                    return true;
                }
                catch(NotHandledException nhe){}
           }
        }
        return false;
    }

    /**
     *   Static method to set the user credentials
     */
    public static void setCredentials(String userName, String passWord) throws CredentialsFailedException
    {
        // Without a Validator property the credentials are ignored and the flag keeps the true
        // value it got at class load.
        String validatorEntry = EIBProperties.getProperty("com.valmeren.web.soap.Validator","");
        if("".equals(validatorEntry))
        {
            return;
        }
        Class _customClass = null;
        Validator _validatorObject = null;
        try
        {
            //lets load the class
            _customClass = Class.forName(validatorEntry);
            //lets instantiate the class
            _validatorObject = (Validator) _customClass.newInstance ();
            // The user name is stored before validation, whether or not the credentials turn out
            // valid.
            EIBProperties.setUserName(userName);
            // The Validator's answer replaces the shared flag for every middleware; a false result
            // throws below and also makes later open calls fail until credentials are accepted.
            authenticated = _validatorObject.validate(userName, passWord);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new CredentialsFailedException("The '" + validatorEntry + "' class cannot be loaded. Please check the classpath.");
        }
        catch(InstantiationException ie)
        {
            throw new CredentialsFailedException("Unable to instantiate Validator Class '" + validatorEntry + "'\nException '" + ie.toString() + "'");
        }
        catch(IllegalAccessException ie)
        {
            throw new CredentialsFailedException("Unable to load Validator Class '" + validatorEntry + "'\nException '" + ie.toString() + "'");
        }
        catch(SecurityException se)
        {
            throw new CredentialsFailedException("Unable to load Validator Class '" + validatorEntry + "'\nException '" + se.toString() + "'");
        }
        if(authenticated == false)
        {
            throw new CredentialsFailedException("The user name or password is invalid.");
        }
    }

    /**
     * Method isAuthenticated returns whether the middleware may be opened without further credentials
     * @return boolean
     */
    public static boolean isAuthenticated()
    {
        // Reports the latest value set by class load, getInboundURIs or setCredentials, shared by
        // all instances.
        return authenticated;
    }
}
