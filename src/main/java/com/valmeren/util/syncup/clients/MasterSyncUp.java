/*
 * Runs the master side of a sync-up group: it joins a group-membership ring, keeps the shared
 * state through the inherited state registry, and passes ring events on to local listener clients.
 * Ring messages and membership changes arrive on the ring's callbacks, are applied here, and are
 * then queued as MessageVersionObject entries that a daemon ClientHandlingThread delivers to each
 * registered IMasterSyncupClient. Ring state is written by RingCommunication.serialize and applied
 * by deserialize, which also pushes it to the listeners. start() must succeed before sendMessage
 * works, and it blocks until the first membership change marks the ring ready, giving up after
 * twelve waits of five seconds. m_syncUpClients is shared by callers, ring callbacks and the
 * delivery thread, and it is locked on its own monitor when listeners are added, removed or copied
 * for state pushes.
 */
package com.valmeren.util.syncup.clients;

import com.valmeren.transport.groupmembership.ConfigurationException;
import com.valmeren.transport.groupmembership.GroupApp;
import com.valmeren.transport.groupmembership.GroupAppDefaultState;
import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.SerializationImpl;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;
import com.valmeren.util.Queue;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.internal.IConfiguration;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;


/**
 * The implementation for the Master-SyncUp
 */
public class MasterSyncUp extends SyncUp {
    /**
     * The proxy to the message Filter
     */
    private CanHandleMessage m_canHandleMsgProxy = null;

    /**
     * Has the startup been called
     */
    private boolean m_started = false;

    /**
     * The object that holds the ring (members updates)
     */
    private RingCommunication m_ringComm = null;

    /**
     * The listeners which are waiting for the notifications
     */
    private Collection m_syncUpClients = new ArrayList();

    /**
     * A queue object of the code and the message
     */
    private Queue m_msgQueue = new Queue(100);

    /**
     * The client handling thread instance
     */
    private ClientHandlingThread m_clientHandlingThread = null;

    /**
     * The Master-SyncUp thread for receiving the message from the <code>SlaveProxy</code>
     */
    private RemoteSyncUpProxyConnect m_thIncomingRemoteClients;

    /**
     * Constructs the Master SyncUp
     *
     * @param p_config The configuration object
     */
    public MasterSyncUp(IConfiguration p_config) {
        super(p_config);
        // start() later reads the XML configuration through m_config.
        m_config = p_config;
    }

    /**
     * @see com.valmeren.util.syncup.ISyncUp#getMyPID()
     */
    public String getMyPID() {
        // Only usable between start() and stop(): m_ringComm is created in start() and set back to
        // null in stop(), so a call outside that window throws NullPointerException.
        return m_ringComm.getPID();
    }

    /**
     * Sets the proxy that needs to be checked whether a message to be discarded or not
     * 
     * @param p_proxy The proxy implementation of <code>CanHandleMessage</code>
     */
    protected void setCanHandleMessageProxy(CanHandleMessage p_proxy) {
        m_canHandleMsgProxy = p_proxy;
    }

    /**
     * Check whether a message can be handled, as per the set filter
     * 
     * @param p_msg the message to be processed
     * @return true if the message can be processed, false otherwise.
     */
    public boolean canHandleMessage(NOMSerializable p_msg) {
        // Delegates to the filter installed by setCanHandleMessageProxy; until one is set the
        // field is null and this call throws NullPointerException.
        return m_canHandleMsgProxy.canHandleMessage(p_msg);
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#handleMessage(GroupMessageVersion, NOMSerializable)
     */
    public void handleMessage(GroupMessageVersion p_version, NOMSerializable p_msg) {
        // The filter only decides whether the inherited doHandleMessage applies the message here;
        // the message is queued for the listeners in any case, and each listener filters it again
        // in ClientHandlingThread.
        if (m_canHandleMsgProxy.canHandleMessage(p_msg)) {
            doHandleMessage(p_version, p_msg);
        }
        // Records the version of the last message seen on the ring object, so serialize() and
        // changeMembership() use that version.
        m_ringComm.m_version = p_version;
        // Control code 3 is used for ring messages; because m_obj is set, the delivery thread
        // calls the NOMSerializable overload of the listener's handleMessage.
        m_msgQueue.put(new MessageVersionObject(3, p_msg, p_version));
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#sendMessage(NOMSerializable)
     */
    public void sendMessage(NOMSerializable p_msg) throws SyncUpException {
        // m_started is false before start() completes and while paused, so sends are refused in
        // both cases.
        if (!m_started) {
            throw new SyncUpException("Cannot send a message, dispatcher is not started");
        }
        m_ringComm.send(p_msg);
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#setNewState(GroupMessageVersion, byte[])
     */
    public void setNewState(GroupMessageVersion p_version, byte[] p_state) {
        // Called by RingCommunication.deserialize when a state arrives from the ring; the
        // listeners are updated there afterwards, not here.
        doSetNewState(p_version, p_state);
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#getDefaultState()
     */
    public byte[] getDefaultState() {
        // Also read by RingCommunicationDefaultState's field initializer each time a
        // RingCommunication is built, to form the default state and its hash.
        return m_stateRegistry.getDefaultState();
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#start()
     */
    public void start() throws SyncUpException {
        // A second call after a successful start does nothing.
        if (m_started) {
            return;
        }
        int xmlConfig = m_config.getXml();
        int groupMembershipConfig = Find.firstMatch(xmlConfig, "?<syncup><groupmembership>");
        // Find.firstMatch returns 0 when the path does not match, which is treated as a missing
        // section.
        if (groupMembershipConfig == 0) {
            throw new SyncUpException("Missing groupmembership configuration!");
        }
        try {
            // The ring starts before the client threads exist, so membership callbacks can arrive
            // while the rest of start() runs; if the first one comes before the wait loop below,
            // m_ready is already true and the loop exits on its first check.
            m_ringComm = new RingCommunication(this, groupMembershipConfig);
            m_ringComm.initialize();
            m_ringComm.start();
        } catch (GroupMembershipException ex) {
            throw new SyncUpException("Failed to start ring communication: " + ex, ex);
        } catch (ConfigurationException ex) {
            throw new SyncUpException("Failed to initialize ring communication: " + ex, ex);
        }
        // The remote-client listener thread only runs when its configuration enables it; stop()
        // checks the same flag before tearing it down.
        m_thIncomingRemoteClients = new RemoteSyncUpProxyConnect(this, m_config);
        if (m_thIncomingRemoteClients.isEnabled()) {
            m_thIncomingRemoteClients.setDaemon(true);
            m_thIncomingRemoteClients.setName("GlobalDispatcher_RemoteGroupAppListenerProxyConnect");
            m_thIncomingRemoteClients.start();
        }
        // Daemon thread, so it does not keep the JVM alive; it drains m_msgQueue to the listeners.
        m_clientHandlingThread = new ClientHandlingThread();
        m_clientHandlingThread.setName("MasterSyncup_clienthandling");
        m_clientHandlingThread.setDaemon(true);
        m_clientHandlingThread.start();
        // Releases the configuration node read above; the ring and the remote listener have
        // already been built from it.
        Node.delete(xmlConfig);

        super.start();

        // Wait for the ring to become ready
        int i = 0;
        try {
            // Up to 12 waits of 5000 ms, about one minute in total; handleMembershipChange sets
            // m_ready and calls notify() on this object, which ends a wait early. Example: if the
            // ring forms 7 s after start, the first wait times out at 5 s and warns for the '1'th
            // time, the second wait is woken at 7 s, and the next check breaks out.
            for (; i < 12; i++) {
                if (m_ringComm.isReady()) {
                    break;
                } else {
                    synchronized (this) {
                        wait(5000L);
                    }
                }
                if (!m_ringComm.isReady() && logger != null && logger.isWarningEnabled()) {
                    logger.warn("Master SyncUp start-up failure for the '" + (i + 1) + "'th time.");
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; the loop ends early and the readiness check below
            // decides whether start() fails.
            Thread.currentThread().interrupt();
        }

        // Start fails when no membership change arrived in time; m_started stays false, so
        // sendMessage keeps refusing messages.
        if (!m_ringComm.isReady()) {
            SyncUpException exception = new SyncUpException("Ring is not ready for messaging.");
            if (logger != null && logger.isFatalEnabled()) {
                logger.fatal("Master SyncUp start-up failure. Possibly multicast is not enabled for the network.", exception);
            }
            throw exception;
        }
        m_started = true;
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#pause()
     */
    public void pause() {
        m_ringComm.pause();
        // With m_started false, sendMessage refuses messages, isConnected() reports false, and
        // stop() returns without doing anything until resume() is called.
        m_started = false;
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#resume()
     */
    public void resume() {
        m_ringComm.resume();
        // Sets m_started back without checking that start() ran, so m_ringComm must already exist.
        m_started = true;

    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#stop()
     */
    public void stop() {
        if (!m_started) {
            return;
        }

        // Remove the group-listeners first
        removeGroupListeners();

        // Unsubscribe all the Slaves
        if (m_thIncomingRemoteClients.isEnabled()) {
            // The thread is interrupted and its socket closed, and the join waits at most 500 ms;
            // an interrupt during the join is ignored and shutdown continues.
            m_thIncomingRemoteClients.interrupt();
            m_thIncomingRemoteClients.closeSocket();
            try {
                m_thIncomingRemoteClients.join(1 * 500);
            } catch (InterruptedException ex) {
            }
        }

        // Stop the client handling thread
        m_clientHandlingThread.interrupt();
        try {
            // Interrupting ends the delivery loop, which checks the flag before and after taking
            // each queued entry; the join is bounded to 500 ms.
            m_clientHandlingThread.join(1 * 500);
        } catch (InterruptedException ex) {
        }

        m_ringComm.stop();
        // The ring stops only after both threads, and clearing the reference means a later start()
        // builds a fresh RingCommunication.
        m_ringComm = null;

        super.stop();
        m_started = false;
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#addGroupListener(com.valmeren.util.syncup.clients.IMasterSyncupClient)
     */
    public void addGroupListener(IMasterSyncupClient p_listener) {
        // Locked on the collection, the same monitor removeGroupListener and deserialize use. A
        // listener already present is ignored; otherwise it gets this dispatcher and the current
        // version and state, and it is added only if that hand-over succeeds.
        synchronized (m_syncUpClients) {
            if (!m_syncUpClients.contains(p_listener)) {
                try {
                    p_listener.setDispatcher(this);
                    p_listener.setNewState(getVersion(), getState());
                    m_syncUpClients.add(p_listener);
                } catch (SyncUpException ex) {
                    // The failed listener is detached again and never added, so it receives no
                    // queued entries.
                    p_listener.setDispatcher(null);
                    if (logger != null && logger.isWarningEnabled()) {
                        logger.warn("Could not set the new state to the client. Client might be closing.", ex);
                    }
                }
            }
        }
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#removeGroupListener(com.valmeren.util.syncup.clients.IMasterSyncupClient)
     */
    public synchronized void removeGroupListener(IMasterSyncupClient p_listener) {
        // Holds both this object's monitor and the collection's; setDispatcher(null) is only
        // called for listeners that were registered.
        synchronized (m_syncUpClients) {
            if (m_syncUpClients.contains(p_listener)) {
                m_syncUpClients.remove(p_listener);
                p_listener.setDispatcher(null);
            }
        }
    }

    /**
     * Removes all the listeners / clients
     */
    private void removeGroupListeners() {
        // Create a copy for iterating
        List removeList = new ArrayList(m_syncUpClients.size());
        // The copy is needed because removeGroupListener removes from m_syncUpClients, and
        // removing while iterating the collection itself would make its iterator throw
        // ConcurrentModificationException.
        Iterator it = m_syncUpClients.iterator();
        while (it.hasNext()) {
            removeList.add((IMasterSyncupClient) it.next());
        }
        it = removeList.iterator();
        while (it.hasNext()) {
            removeGroupListener((IMasterSyncupClient) it.next());
        }
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#isConnected()
     */
    public boolean isConnected() {
        // Reflects m_started, so it is false while paused as well as before start() and after
        // stop().
        return m_started;
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#setDispatcher(MasterSyncUp)
     */
    public void setDispatcher(MasterSyncUp p_dispatcher) {
    }

    /**
     * @see com.valmeren.util.syncup.clients.GroupDispatcher#getState()
     */
    public byte[] getState() {
        return m_stateRegistry.getState();
    }

    /**
     * Sends an update to all the clients on the group-membership change
     * 
     * @param p_newMembers the new member-list
     * @param p_changedMembers the members that left the ring
     */
    private void changeMembership(PID[] p_newMembers, String[] p_changedMembers) {
        // The registry is updated first so the state queued below already reflects the new member
        // list.
        m_stateRegistry.changeMembership(p_newMembers, p_changedMembers);
        // Create a message object and put it to the queue

        byte[] newState = m_stateRegistry.getState();
        // Control code 4 carries the registry state as bytes with m_obj null, so the delivery
        // thread sends it to every listener without calling canHandleMessage.
        m_msgQueue.put(new MessageVersionObject(4, newState, m_ringComm.m_version));
    }

    /**
     * The default state of the ring communication, together with its hash
     * 
     */
    private class RingCommunicationDefaultState extends GroupAppDefaultState {
        /**
         * The state of the default registires
         */
        private byte[] m_defaultState = MasterSyncUp.this.getDefaultState();

        /**
         * The state of the application as hash (SHA-1)
         */
        private String m_appStateHash = null;

        /**
         * Constructs a default state and computes the hash
         */
        private RingCommunicationDefaultState() {
            // Field initializers run before this body, so m_defaultState is already filled when it
            // is hashed.
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException ex) {
                // SHA-1 is always available
            }
            md.update(m_defaultState, 0, m_defaultState.length);

            // The hash is the SHA-1 digest of the default state bytes, Base64-encoded; the 20-byte
            // digest gives a 28-character string.
            m_appStateHash = java.util.Base64.getEncoder().encodeToString(md.digest());
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupAppDefaultState#getSerializedState()
         */
        public InputStream getSerializedState() throws GroupMembershipException {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);

                // Writes the two-object layout that RingCommunication.deserialize reads, where
                // only byte arrays are accepted: first the serialized version, here built from -1
                // values, then the default state.
                oos.writeObject(new SerializationImpl().serialize(new GroupMessageVersion(new RingIdentifier(-1, (MemberInfo) null), -1L))); // Version
                oos.writeObject(this.m_defaultState); // State
                oos.flush();
                // The returned stream holds exactly the written bytes, so the reader sees end-of-data after the state.
                oos.close();
                return new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()));
            } catch (IOException ex) {
                throw new GroupMembershipException("Failed to retrieve the serializede state", ex);
            }
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupAppDefaultState#getStateHash()
         */
        public String getStateHash() {
            return this.m_appStateHash;
        }
    }

    /**
     * Queue entry for ClientHandlingThread: the constructor used decides whether m_obj (a ring
     * message) or m_msg (state bytes) is set, and a null m_obj selects the byte[] overload of the
     * listener's handleMessage.
     */
    private class MessageVersionObject {
        public int m_controlCode;
        public byte[] m_msg;
        public NOMSerializable m_obj;
        public GroupMessageVersion m_version;

        public MessageVersionObject(int p_controlCode, NOMSerializable p_msg, GroupMessageVersion p_version) {
            m_controlCode = p_controlCode;
            m_obj = p_msg;
            m_version = p_version;
        }

        public MessageVersionObject(int p_controlCode, byte[] p_msg, GroupMessageVersion p_version) {
            m_controlCode = p_controlCode;
            m_msg = p_msg;
            m_version = p_version;
        }
    }

    /**
     * The implementation class for the ring communication
     */
    private class RingCommunication extends GroupApp {
        /**
         * The group message-version
         */
        private GroupMessageVersion m_version = null;

        /**
         * The ring communication parent
         */
        private MasterSyncUp m_parent = null;

        /**
         * The member list as received from the membership notifications. <br>
         * Keep this up to date
         */
        private PID[] m_memberList = new PID[0];

        /**
         * Set once the MembershipChange has come
         */
        private volatile boolean m_ready = false;

        /**
         * Constructor accepts the other-side
         * 
         * @param parent the Object that has the <code>MasterSyncUp</code> object
         * @throws ConfigurationException in case of a configuration error
         */
        private RingCommunication(MasterSyncUp parent, int xmlConfig) throws ConfigurationException {
            // The default state and its hash are computed here, once for each RingCommunication
            // built in start().
            super(new RingCommunicationDefaultState(), xmlConfig);
            m_parent = parent;
        }

        /**
         * Returns whether the ring-communication is ready for messaging
         * 
         * @return true/false
         */
        public boolean isReady() {
            // m_ready is volatile, so the start() thread sees the flag set by the membership
            // callback without holding a lock.
            return m_ready;
        }

        /**
         * @return the <code>GroupMessageVersion</code> instance
         */
        public GroupMessageVersion getVersion() {
            return m_version;
        }

        /**
         * @param p_msg the message to be sent
         */
        public void send(NOMSerializable p_msg) {
            sendMessage(p_msg);
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#onCatastrophicException(com.valmeren.transport.groupmembership.GroupMembershipException)
         */
        public void onCatastrophicException(GroupMembershipException ex) {
            if (logger != null && logger.isFatalEnabled()) {
                logger.fatal("Catastrophic event occurred, stopping MasterSync Dispatcher and associated listeners", ex);
            }
            // Stops the whole dispatcher, listeners and threads included; stop() returns at once
            // if m_started is false, for example while paused or before start() completed.
            m_parent.stop();
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#onExecutionException(com.valmeren.transport.groupmembership.GroupMembershipException)
         */
        public void onExecutionException(GroupMembershipException ex) {
            if (logger != null && logger.isErrorEnabled()) {
                logger.error("Exception during execution", ex);
            }
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#handleDiscardableMessage(com.valmeren.transport.groupmembership.NOMSerializable)
         */
        protected void handleDiscardableMessage(NOMSerializable p_msg, GroupMessageVersion p_messageVersion, PID p_senderID) {
            if (logger != null && logger.isInfoEnabled()) {
                // Only logged; a discarded message is neither applied nor queued for listeners.
                logger.info("Message discarded. Version '" + p_messageVersion.toString() + "'. From:" + p_senderID.toString());
            }
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#handleMembershipChange(com.valmeren.transport.groupmembership.PID[],
         *      com.valmeren.transport.groupmembership.messages.GroupMessageVersion)
         */
        protected void handleMembershipChange(PID[] p_senders, GroupMessageVersion p_messageVersion) {
            // Members of the previous list that are absent from p_senders count as kicked out,
            // compared with equals. Example: old list [A, B, C] and p_senders [A, C, D] give
            // kicked-out ['B'], while D is not reported here. On the first change m_memberList is
            // empty, so nobody is kicked out.
            List kickedOutMembers = new ArrayList();
            StringBuffer kickedMembersBuffer = null;
            for (int i = 0; i < m_memberList.length; i++) {
                boolean foundMatch = false;
                for (int x = 0; x < p_senders.length; x++) {
                    if (m_memberList[i].equals(p_senders[x])) {
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    String memberID = m_memberList[i].toString();
                    kickedOutMembers.add(memberID);
                    if (kickedMembersBuffer == null) {
                        kickedMembersBuffer = new StringBuffer(memberID);
                    } else {
                        kickedMembersBuffer.append(", ");
                        kickedMembersBuffer.append(memberID);
                    }
                }
            }

            // StateRegistrys are informed later
            // Change the member-list
            m_memberList = p_senders;
            // The list is replaced before the parent is told; the parent updates the registry and
            // queues the new state with the version of the last message seen.
            m_parent.changeMembership(m_memberList, (String[]) (kickedOutMembers.toArray(new String[0])));

            // Only the first membership change marks the ring ready and wakes start(), which waits
            // on the parent's monitor; notify() therefore runs while holding m_parent's lock.
            if (!this.m_ready) {
                this.m_ready = true;
                try {
                    synchronized (this.m_parent) {
                        this.m_parent.notify();
                    }
                } catch (IllegalMonitorStateException errors) {
                    // That's ok just continue
                    if (logger.isInfoEnabled()) {
                        logger.info("Errors during start up. Still continuing.", errors);
                    }
                }
            }

            if (kickedMembersBuffer != null) {
                // Alert and warning are raised only when someone left; the buffer holds the IDs
                // joined by ', ', for example 'B'.
                new CordysAlert(IntegratorAlerts.SYNCUP_MEM_KICKEDOUT, new String[] { kickedMembersBuffer.toString() }).publish();
                if (logger.isWarningEnabled()) {
                    logger.warn("Kicked member list. " + kickedMembersBuffer.toString());
                }
            }
            // This list holds every current member, not only new joiners: with p_senders [A, C, D]
            // the alert text is 'A, C, D'. An empty p_senders leaves the buffer null and raises no
            // alert.
            StringBuffer newMembersBuffer = null;
            for (int k = 0; k < p_senders.length; k++) {
                if (newMembersBuffer == null) {
                    newMembersBuffer = new StringBuffer(p_senders[k].toString());
                } else {
                    newMembersBuffer.append(", ");
                    newMembersBuffer.append(p_senders[k].toString());
                }
            }
            if (newMembersBuffer != null) {
                new CordysAlert(IntegratorAlerts.SYNCUP_NEW_JOINEES, new String[] { newMembersBuffer.toString() }).publish();
                if (logger.isInfoEnabled()) {
                    logger.info("A new ring is formed the mebers are " + newMembersBuffer.toString());
                }
            }
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#handleIncomingMessage(com.valmeren.transport.groupmembership.NOMSerializable,
         *      com.valmeren.transport.groupmembership.messages.GroupMessageVersion,
         *      com.valmeren.transport.groupmembership.messages.PID)
         */
        protected void handleIncomingMessage(NOMSerializable msg, GroupMessageVersion messageVersion, PID senderID) {
            // Runs under this object's monitor, the same one serialize() takes, so a state
            // snapshot is not written while a message is being handled and queued.
            synchronized (this) {
                m_parent.handleMessage(messageVersion, msg);
            }
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#deserialize(java.io.InputStream)
         */
        protected void deserialize(InputStream s) {
            try {
                // The stream only resolves byte arrays ('[B'), matching what getSerializedState
                // and serialize write; any other class fails with InvalidClassException and the
                // state is not applied.
                ObjectInputStream ois = new ObjectInputStream(s) {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // The state stream only carries byte arrays
                        if (!"[B".equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in state stream");
                        }
                        return super.resolveClass(desc);
                    }
                };

                // Reads the version first, then the state, the order both writers use.
                byte[] gmvBytes = (byte[]) ois.readObject();
                this.m_version = (GroupMessageVersion) new SerializationImpl().deserialize(gmvBytes, gmvBytes.length);
                byte[] state = (byte[]) ois.readObject();
                // The parent's own registry is updated before any listener.
                m_parent.setNewState(this.m_version, state);

                Iterator it;
                synchronized (m_parent.m_syncUpClients) {
                    // The listener list is copied under its lock and iterated outside it, so a
                    // slow listener does not hold the lock and concurrent adds or removes cannot
                    // break the iteration.
                    it = new ArrayList(m_parent.m_syncUpClients).iterator();
                }
                while (it.hasNext()) {
                    try {
                        ((IMasterSyncupClient) it.next()).setNewState(this.m_version, state);
                    } catch (Exception e) {
                        // Continue setting states to the other's
                        if (logger.isWarningEnabled()) {
                            // A failing listener is logged and skipped; the remaining listeners
                            // still receive the state.
                            logger.warn("Could not set the new state to a client.", e);
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure while reading the stream or updating the parent is only logged, and
                // then no listener receives this state.
                if (logger.isErrorEnabled()) {
                    logger.error("One or more State-Registries, could not update the new-state.", ex);
                }
            }
        }

        /**
         * @see com.valmeren.transport.groupmembership.GroupApp#serialize(java.io.OutputStream)
         */
        protected void serialize(OutputStream s) {
            // Locked like handleIncomingMessage, so the version and the state written together
            // come from the same point in the message stream.
            synchronized (this) {
                try {
                    byte[] state = null;
                    // The stream belongs to the caller; it is flushed but not closed here.
                    ObjectOutputStream oos = new ObjectOutputStream(s);

                    // Writes the layout deserialize expects: serialized version bytes, then the
                    // state from the parent's registry.
                    oos.writeObject(new SerializationImpl().serialize(this.getVersion()));
                    state = m_parent.getState();
                    oos.writeObject(state);
                    oos.flush();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The ClientHandling thread, for sending the messages to all the clients
     */
    private class ClientHandlingThread extends Thread {

        /**
         * Constructor
         */
        public ClientHandlingThread() {
        }

        /**
         * Thread body
         */
        public void run() {
            // Loops until stop() interrupts this thread.
            while (!Thread.currentThread().isInterrupted()) {
                // Entries are handled in queue order, so listeners see messages and membership
                // states in the order they were queued.
                MessageVersionObject msgVersion = (MessageVersionObject) m_msgQueue.get();
                if (Thread.currentThread().isInterrupted()) {
                    // Interrupted while waiting; the message is not delivered
                    break;
                }
                // A snapshot array is used so listeners removed inside the loop do not disturb the
                // iteration.
                IMasterSyncupClient[] listeners = (IMasterSyncupClient[]) (m_syncUpClients.toArray(new IMasterSyncupClient[0]));
                for (int i = 0; i < listeners.length; i++) {
                    IMasterSyncupClient listener = listeners[i];
                    // Discard the message
                    if (msgVersion.m_obj != null && !listener.canHandleMessage(msgVersion.m_obj)) {
                        // A listener that rejects an object message just skips it; this
                        // per-listener filter is separate from the dispatcher-level one in
                        // MasterSyncUp.handleMessage.
                        continue;
                    }
                    try {
                        // A null m_obj means the entry came from changeMembership and carries
                        // state bytes.
                        if (msgVersion.m_obj == null) {
                            listener.handleMessage(msgVersion.m_controlCode, msgVersion.m_version, msgVersion.m_msg);
                        } else {
                            listener.handleMessage(msgVersion.m_controlCode, msgVersion.m_version, msgVersion.m_obj);
                        }
                    } catch (SyncUpException ex) {
                        // A listener that throws SyncUpException is unregistered and gets
                        // setDispatcher(null), so it receives no further entries; the loop goes on
                        // with the rest of the snapshot.
                        removeGroupListener(listener);
                    }
                }
            }
        }
    }
}
