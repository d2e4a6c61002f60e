package com.valmeren.util.syncup;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.broadcast.BroadcastMessage;
import com.valmeren.util.syncup.broadcast.Broadcasting;
import com.valmeren.util.syncup.broadcast.BroadcastingImpl;
import com.valmeren.util.syncup.clients.CanHandleMessage;
import com.valmeren.util.syncup.clients.LocalSyncUp;
import com.valmeren.util.syncup.clients.MasterSyncUp;
import com.valmeren.util.syncup.clients.RemoteSyncUp;
import com.valmeren.util.syncup.internal.IConfiguration;
import com.valmeren.util.syncup.internal.LDAPConfiguration;
import com.valmeren.util.syncup.statereg.StateRegistry;
import com.valmeren.util.syncup.statereg.StateRegistryImpl;
import com.valmeren.util.syncup.statereg.StateRegistryMessage;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is the entry point to connect to the transport.
 * SyncUp will allow the caller to connect as a client at failover cluster
 * level. It allows to register on broadcast topics and to broadcast messages on
 * those topics to members of the cluster and allows to use the state registry
 * facility.
 */
public abstract class SyncUp {
	/** The only instance of the SyncUp class. */
	private static SyncUp s_instance = null;
	/** The configuration to use. */
	protected IConfiguration m_config;
	/** A reference to the state registry subsystem. */
	protected StateRegistryImpl m_stateRegistry;
	/** A reference to the broadcasting subsystem. */
	protected BroadcastingImpl m_broadcasting;
	/** The current version of the group membership. */
	private GroupMessageVersion m_currVersion = new GroupMessageVersion(null, 0L);
	/** The canHandleMessage proxy. */
	private CanHandleMessage m_canHandleMsgProxy = new CanHandleMessage();
	/** The list of registered topics. */
	private SortedSet m_topics = new TreeSet();
	/** Client type. By default is old REMOTE protocol. */
	private static Protocol s_prefferedProtocol = Protocol.REMOTE;
	
	/** logger. */
	protected static CordysLogger logger = CordysLogger
			.getCordysLogger("Cordys.Integrator.Transport.SyncUp");
	
	/** Used to tell if we are beign instantiated or not. */
	private static volatile boolean beingInstantiated = false;

	/**
	 * Get the monitor SyncUp instance. The instance is initialized once for the
	 * lifetime of the running process.
	 * 
	 * @param p_uniqueID	an unique ID for the machine, used to identify the client
	 * @param dir			A reference to an LDAP directory to obtain the configuration.
	 * 
	 * @return the instance of SyncUp.
	 * @throws SyncUpException
	 *             if the initialization of SyncUp fails.
	 */
	public static synchronized SyncUp getMonitorSyncUp(String p_uniqueID, LDAPDirectory dir)
			throws SyncUpException {
		// This guards against reentry on the same thread, which the synchronized lock would allow,
		// for example when a SyncUp constructor calls back into a getter.
		if (beingInstantiated) {
			throw new SyncUpException("Already being instantiated.");
		}
		beingInstantiated = true;
		try {
			if (s_instance == null) {
				// Only the first getter called decides the subclass; later calls return that
				// instance whatever protocol they imply.
				s_instance = createMonitorSyncUp(p_uniqueID, dir);
			}
			return s_instance;
		} finally {
			beingInstantiated = false;
		}
	}
	
	/**
	 * Get the local SyncUp instance. The instance is initialized once for the
	 * lifetime of the running process.
	 * 
	 * @param dir	A reference to an LDAP directory to obtain the configuration.
	 * 
	 * @return the instance of SyncUp.
	 * @throws SyncUpException
	 *             if the initialization of SyncUp fails.
	 */
	public static synchronized SyncUp getLocalSyncUp(LDAPDirectory dir)
			throws SyncUpException {
		if (beingInstantiated) {
			throw new SyncUpException("Already being instantiated.");
		}
		beingInstantiated = true;
		try {
			if (s_instance == null) {
				s_instance = createRemoteSyncUp(dir, Protocol.LOCAL);
			}
			return s_instance;
		} finally {
			beingInstantiated = false;
		}
	}

	/**
	 * Get the remote SyncUp instance. The instance is initialized once for the
	 * lifetime of the running process.
	 * 
	 * @param dir	A reference to an LDAP directory to obtain the configuration.
	 * 
	 * @return the instance of SyncUp.
	 * @throws SyncUpException
	 *             if the initialization of SyncUp fails.
	 */
	public static synchronized SyncUp getRemoteSyncUp(LDAPDirectory dir)
			throws SyncUpException {
		if (beingInstantiated) {
			throw new SyncUpException("Already being instantiated.");
		}
		beingInstantiated = true;
		try {
			if (s_instance == null) {
				s_instance = createRemoteSyncUp(dir, Protocol.REMOTE);
			}
			return s_instance;
		} finally {
			beingInstantiated = false;
		}
	}
	
	/**
	 * Get the instance of SyncUp. The instance is initialized once for the
	 * lifetime of the running process and uses the default protocol if not
	 * initialized yet. This is the method to initialize the client with any
	 * specific type of connection.
	 * 
	 * @param dir	A reference to an LDAP directory to obtain the configuration.
	 * 
	 * @return the instance of SyncUp.
	 * @throws SyncUpException
	 *             if the initialization of SyncUp fails.
	 */
	public static synchronized SyncUp getPrefferedSyncUp(LDAPDirectory dir)
			throws SyncUpException {
		if (beingInstantiated) {
			throw new SyncUpException("Already being instantiated.");
		}
		beingInstantiated = true;
		try {
			if (s_instance == null) {
				s_instance = createRemoteSyncUp(dir, s_prefferedProtocol);
			}
			return s_instance;
		} finally {
			beingInstantiated = false;
		}
	}

	/**
	 * Create new instance, depending on the type of connection.
	 * @param prot		The type of connection to use
	 * @param config	The configuration.
	 * @return a new instance of SyncUp.
	 * @throws SyncUpException if the instance could not be created properly.
	 */
	static SyncUp getNewInstance(Protocol prot, IConfiguration config)
			throws SyncUpException {
		SyncUp newInstance = null;
		if (prot == Protocol.MASTER) {
			newInstance = new MasterSyncUp(config);
		}
		else if (prot == Protocol.LOCAL) {
			newInstance = new LocalSyncUp(config);
		}
		else if (prot == Protocol.REMOTE) {
			newInstance = new RemoteSyncUp(config);
		}
		
		if (newInstance == null) {
			throw new SyncUpException("Invalid protocol specified!");
		}
		
		// start runs before s_enabled is set, so a failing start leaves isEnabled false and
		// creates no instance.
		newInstance.start();
		
		s_enabled = true;
		
		return newInstance;
	}

	/**
	 * Create new instance of SyncUp.
	 * 
	 * 
	 * @param config	The configuration.
	 */
	protected SyncUp(IConfiguration config) {
		m_config = config;
		m_stateRegistry = new StateRegistryImpl(this);
		m_broadcasting = new BroadcastingImpl(this);
	}
	
	/**
	 * Stops SyncUp and all its infrastructure.
	 */
	public void stop() {
		// Clearing s_instance lets a later getter create a fresh instance; getStateRegistry
		// returns null after this.
		m_stateRegistry = null;
		m_broadcasting = null;
		synchronized (SyncUp.class) {
			if (s_instance == this) {
				s_instance = null;
				s_enabled = false;
			}
		}
	}
	
	protected void finalize() {
		stop();
	}
	
	/**
	 * Return the state registry, to allow to register and use the client side
	 * part of the state registry.
	 * 
	 * @return the state registry.
	 */
	public StateRegistry getStateRegistry() {
		return m_stateRegistry;
	}
	
	/**
	 * Return the broadcasting interface, to allow to register and use the broadcasting facility.
	 * 
	 * @return the broadcasting interface.
	 */
	public Broadcasting getBroadcasting() {
		return m_broadcasting;
	}
	
	/**
	 * Used to tell a problem has occurred. This method does nothing by default.
	 * Just override it and do something right for you.
	 * <p>
	 * Possible problems can be network problems, cordys server non-availability,
	 * configuration problems, and so forth.
	 * <p>
	 * @param ex The exception that has just occurred.
	 */
	public void onExecutionException(SyncUpException ex) {
		
	}
	
	/*
	 * ------------------------------------------------------------------ 
	 * Group membership methods  
	 * -----------------------------------------------------------------
	 */
	void onStateRegistryMessage(GroupMessageVersion version, byte[] serializedData) {
		// Older or equal versions are dropped, so out-of-order delivery cannot roll the state
		// back.
		if (version.greaterThan(m_currVersion)) {
			m_stateRegistry.onStateRegistryMessage(serializedData);
			m_currVersion = version;
		}
	}
	
	/*
	 * ------------------------------------------------------------------ 
	 * Broadcasting methods
	 * -----------------------------------------------------------------
	 */
	void onBroadcastMessage(String topic, byte[] message) {
		m_broadcasting.onBroadcastMessage(topic, message);
	}
	
	/**
	 * Called if the connection of the client with the monitor is lost.
	 */
	protected void onConnectionLost() {
		m_broadcasting.onConnectionLost();
	}
	
	/**
	 * Called to start activities.
	 * @throws SyncUpException 
	 */
	protected void start() throws SyncUpException {
		// The proxy is sent before the subsystems start so that topic filtering is in place first.
		setCanHandleMessageProxy(m_canHandleMsgProxy);
		m_stateRegistry.start();
		m_broadcasting.start();
	}
	
	/**
	 * Pause SyncUp. Does nothing by default.
	 */
	public void pause() {
		
	}
	
	/**
	 * Resume from a paused state.
	 */
	public void resume() {
		
	}
	
	/**
	 * Tell whether the connection with the monitor is alive.
	 * @return true if the connection is alive, false otherwise.
	 */
	public abstract boolean isConnected();
	
	/**
	 * Broadcast a message to all registered receivers. The topic should have
	 * been registered prior to sending the message. To be sure the client knows
	 * on which topics it will send stuff, is must have registered for at least
	 * one topic even if its intention is just to send messages.
	 * 
	 * @param topic	    the topic to broadcast the message for.
	 * @param msg		the message to broadcast
	 * @throws SyncUpException 
	 */
	public void broadcastMessage(String topic, byte[] msg) throws SyncUpException {
		// Only the membership check uses the interned string; the message carries the original
		// topic.
		String topicIntern = topic.intern();
		if (!m_topics.contains(topicIntern)) {
			throw new SyncUpException("Cannot broadcast on unknown topics");
		}
		sendMessage(new BroadcastMessage(topic, msg));
	}
	
	/**
	 * Registers the client for the topic and updates the set of topics to
	 * listen for.
	 * 
	 * @param topic	    the topic to listen for
	 * @throws SyncUpException
	 *             if the registration for the topic fails.
	 */
	public void registerForTopic(String topic) throws SyncUpException {
		// A duplicate registration is refused rather than counted, so one unregister fully removes
		// a topic.
		if (m_topics.contains(topic)) {
			throw new SyncUpException("Can register only once per topic!");
		}
		m_topics.add(topic);
		m_canHandleMsgProxy.registerForTopic(topic);
		setCanHandleMessageProxy(m_canHandleMsgProxy);
	}

	/**
	 * Un-registers the client for the topic.
	 * 
	 * @param topic	    the topic from which to stop listening
	 */
	public void unregisterForTopic(String topic) {
		if (m_topics.contains(topic)) {
			m_topics.remove(topic);
			m_canHandleMsgProxy.unregisterForTopic(topic);
			// A failed proxy update is ignored; the topic stays removed locally anyway.
			try {
				setCanHandleMessageProxy(m_canHandleMsgProxy);
			} catch (SyncUpException ex) {
			}
		}
	}
	
	/**
	 * Call this to indicate a State registry has just changed. The
	 * implementation should then take steps to notify all interested parties
	 * (all members of the cluster) about it.
	 * 
	 * @param data	the new state registry state.
	 * @throws SyncUpException 	if the state registry cannot be updated (load problem, 
	 * cluster is in stopped state, ...)
	 */
	public void stateRegistryChange(byte[] data) throws SyncUpException {
		sendMessage(new StateRegistryMessage(data));
	}
	
	/**
	 * Always returns null.
	 * @return null
	 */
	public String getMyPID() {
		return null;
	}
	
	/*
	 * -----------------------------------------------------------------
	 * Implementation
	 * -----------------------------------------------------------------
	 */

	/**
	 * Send a message to the transport process.
	 * 
	 * @param msg
	 *            the message to send
	 * @throws SyncUpException
	 *             if the message fails to be sent.
	 */
	protected abstract void sendMessage(NOMSerializable msg) throws SyncUpException;

	/**
	 * Update the set of topics to listen for.
	 * 
	 * @param proxy
	 *            the proxy to use.
	 * @throws SyncUpException
	 *             if the update doesn't go through.
	 */
	protected abstract void setCanHandleMessageProxy(CanHandleMessage proxy) throws SyncUpException;

	/**
	 * Called if another client in the cluster sends a new state registry state
	 * to notify us of it.
	 * 
	 * @param version
	 *            the version of the message
	 * @param newState
	 *            the new state registry state sent to us
	 */
	protected void doSetNewState(GroupMessageVersion version, byte[] newState) {
		// The null check covers calls after stop; unlike onStateRegistryMessage, the version is
		// taken without comparison.
		if (m_stateRegistry != null) {
			m_stateRegistry.onNewStateRegistryState(newState);
			m_currVersion = version;
		}
	}

	/**
	 * Handles a message received for us.
	 * 
	 * @param version
	 *            the version of the message
	 * @param msg
	 *            the message to handle.
	 */
	protected void doHandleMessage(GroupMessageVersion version, NOMSerializable msg) {
		if (msg instanceof BroadcastMessage) {
			BroadcastMessage bcMsg = (BroadcastMessage) msg; 
			onBroadcastMessage(bcMsg.getTopic(), bcMsg.getMessage());
		}
		else if (msg instanceof StateRegistryMessage) {
			StateRegistryMessage srMsg = (StateRegistryMessage) msg;
			onStateRegistryMessage(version, srMsg.getData());
		}
		else {
			// An unknown message type throws even though the message text says "ignoring".
			throw new RuntimeException("Unknown message type ("
					+ msg.getClass().getName() + "), ignoring");
		}
	}

	/**
	 * Return the current state of the group membership.
	 * 
	 * @return the current state of the group membership.
	 */
	public GroupMessageVersion getVersion() {
		return m_currVersion;
	}
	
	/**
	 * Remote syncup creation.
	 * @param dir		the directory to read the configuration from.
	 * @param protocol	the client protocol to use, could be LOCAL or REMOTE.
	 * @return the new SyncUp instance.
	 * @throws SyncUpException if the instance could not be created.
	 */
	private static SyncUp createRemoteSyncUp(LDAPDirectory dir, Protocol protocol)
			throws SyncUpException {
		// MASTER needs a unique ID, so it is created only through createMonitorSyncUp.
		if (protocol == Protocol.MASTER) {
			throw new SyncUpException("Failed to initiate 'MASTER' SyncUp: wrong call.");
		}
		
		IConfiguration config = new LDAPConfiguration(dir);
		return SyncUp.getNewInstance(protocol, config);
	}

	/**
	 * Monitor syncup creation.
	 * @param uniqueID	an unique ID for the machine, used to identify the client
	 * @param dir		the directory to read the configuration from.
	 * @return the new SyncUp instance.
	 * @throws SyncUpException if the instance could not be created.
	 */
	private static SyncUp createMonitorSyncUp(String uniqueID, LDAPDirectory dir) throws SyncUpException {
		IConfiguration config = new LDAPConfiguration(dir, uniqueID);
		return getNewInstance(Protocol.MASTER, config); 
	}
	
	/**
	 * To set preffered protocal for this client. This protocol will be used for creating SyncUp.
	 * It is necessary to call this method before getPrefferedSyncUp() to take effect.
	 * Please note, that client will get only one SyncUp instance.
	 * @param p_protocol - wanted protocol
	 */
	public static void setPrefferedProtocol(Protocol p_protocol) {
		// This has no effect once an instance exists, and it is not synchronized with the getters.
		s_prefferedProtocol = p_protocol;
	}
	
	/**
	 * The method returns a reference to the logger of SyncUp. 
	 * @return CordysLogger
	 */
	public static CordysLogger getLogger() {
		return logger;
	}
	
	/*
	 * Tells whether a SyncUp instance has been started and not stopped since.
	 */
	private static volatile boolean s_enabled = false;
	/**
	 * True between a successful start and stop.
	 */
	public static boolean isEnabled() {
		return s_enabled;
	}
}
