/*
 * Connects this node as a client to a master SyncUp over a TCP socket, sending Java-serialized
 * Integer control codes, each followed by its payload as NOM-serialized byte arrays. start calls
 * internalConnect, which tries each configured address in turn, starts an InputReader thread for
 * the socket and one shared InputMessageDispatcher thread, then waits for the master's handshake
 * before it marks the connection as up. The reader decodes incoming codes: received messages pass
 * through the bounded m_inputMsgQueue to the dispatcher, which hands them to doHandleMessage,
 * while new states go straight to doSetNewState. Writers lock m_ooStream so that a code and its
 * payload stay together, and a lost connection sends the old reader thread into reconnect2Master
 * until a new connection is up or stop is called.
 */
package com.valmeren.util.syncup.clients;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.transport.groupmembership.comlayer.SerializationImpl;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.util.Queue;
import com.valmeren.util.syncup.ConnectionClosedException;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.internal.IConfiguration;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RemoteSyncUp extends SyncUp {

    /**
     * Capacity of m_inputMsgQueue, read from a system property that defaults to 100.
     */
    private static final int MAX_NUM_PENDING_MESSAGES_2_APPLICATION = EIBProperties.getInteger("com.valmeren.util.remotesyncup.maxapplicationpendingmessages", 100);

    /**
     * When true, getRemoteAddresses keeps only the configured addresses that name this host.
     */
    private boolean m_onlyLocal;
    private InputReader m_inputReader = null;
    private InputMessageDispatcher m_inputMsgDispatcher = null;
    /**
     * The InputReader fills this queue and the InputMessageDispatcher drains it, so the socket
     * read loop does not run the application's message handling itself. The queue outlives
     * reconnects, because only the reader thread is replaced.
     */
    private Queue m_inputMsgQueue = new Queue(MAX_NUM_PENDING_MESSAGES_2_APPLICATION);
    private volatile OutputStream m_outputStream = null;
    private volatile ObjectOutputStream m_ooStream = null;
    private volatile Socket m_sock = null;

    /**
     * Remembered so that internalConnect can send it to the master again after each successful
     * connect.
     */
    private CanHandleMessage m_chmProxy = null;

    private volatile boolean m_isConnected = false;

    /**
     * Taken from the String that follows HANDSHAKE_MSG.
     */
    protected String m_masterPID = null;
    
    /**
     * Written by the reader thread and read by the connecting thread; volatile so that the wait
     * loop in internalConnect sees the change.
     */
    private volatile boolean m_handshaked = false;

    /**
     * Set by stop so that a reader whose read fails, or a running reconnect loop, exits instead of
     * connecting again.
     */
    private volatile boolean m_stopped = false;

    private SerializationImpl m_nomSer = new SerializationImpl();

    /**
     * Codes written as Integer objects ahead of any payload; InputReader.run switches on the same
     * values.
     */
    static final int STOP_MSG = 0x01;
    static final int SEND_MSG = 0x02;
    static final int RECEIVE_MSG = 0x03;
    static final int SET_NEW_STATE_MSG = 0x04;
    static final int SET_CAN_HANDLE_PROXY_MSG = 0x05;
    static final int HANDSHAKE_MSG = 0x06;
    static final int MASTER_STOP_MSG = 0x07;
    
    /**
     * Delays in milliseconds: the wait before reconnecting after a failed read, the wait after
     * MASTER_STOP_MSG (also the join limit in stop), and the read timeout while a handshake is
     * pending.
     */
    static final int DEFAULT_TIME_FOR_RECONNECTION = 1000;
    static final int TIME_FOR_GRACEFUL_RECONNECTION = 500;
    static final int TIME_FOR_HANDSHAKE = 10000;

    public RemoteSyncUp(IConfiguration config) {
    	this(config, false);
    }
    
    /**
     * Package-private; the public constructor passes false, so there every configured address is
     * used.
     */
    RemoteSyncUp(IConfiguration config, boolean onlyLocal) {
        super(config);
        m_onlyLocal = onlyLocal;
    }

    /**
     * m_stopped is cleared before connecting so that readers of the new connection reconnect when
     * a read fails. super.start runs only once a handshaked connection exists, because
     * internalConnect throws otherwise.
     */
    public void start() throws SyncUpException {
        m_stopped = false;
        internalConnect();
        super.start();
    }
    
    private void internalConnect()throws SyncUpException{
        boolean ok = false;
        this. m_handshaked = false;
        // Addresses that name this host come first in this array, so they are tried first.
        InetSocketAddress[]remoteAddresses = getRemoteAddresses(m_config, m_onlyLocal);
        for (int x = 0; x < remoteAddresses.length; x++) { 
            try {
                m_sock = new Socket(remoteAddresses[x].getAddress(), remoteAddresses  [x].getPort());
                // Reads time out until the master's handshake has come, so a master that accepts
                // but never answers gives way to the next address.
                m_sock.setSoTimeout(TIME_FOR_HANDSHAKE);
                m_outputStream = m_sock.getOutputStream();
                // Constructing the ObjectOutputStream writes the stream header, which the master's
                // ObjectInputStream has to read before any object.
                m_ooStream = new ObjectOutputStream(m_outputStream);
                m_handshaked = false;

                // The InputReader constructor builds an ObjectInputStream, which reads the
                // master's stream header. It therefore blocks until the master sends one, or until
                // the 10 s timeout throws, and that moves the loop on to the next address.
                m_inputReader = new InputReader(m_sock.getInputStream(), this);
                m_inputReader.setName( "RemoteSyncUp_" + remoteAddresses  [x].getHostName() + "_" + remoteAddresses  [x].getPort());
                m_inputReader.setDaemon(true);
                m_inputReader.start();

                // The dispatcher is created by the first attempt that gets this far and is reused
                // by every later connect, so its name carries that first address.
                if (m_inputMsgDispatcher == null) {
                    m_inputMsgDispatcher = new InputMessageDispatcher();
                    m_inputMsgDispatcher.setName("RemoteSyncUp_msg_dispatcher" + remoteAddresses  [x].getHostName() + "_" + remoteAddresses[x].getPort());
                    m_inputMsgDispatcher.setPriority(Thread.NORM_PRIORITY + 1);
                    m_inputMsgDispatcher.setDaemon(true);
                    m_inputMsgDispatcher.start();
                }

                // Blocks until the InputReader thread sees HANDSHAKE_MSG, sets m_handshaked and
                // notifies this object, or ends because its read failed or timed out before the
                // handshake. The 250 ms timeout only guards against a missed notify.
                synchronized (this) {
                    while (!this.m_handshaked && m_inputReader.isAlive()) {
                        this.wait(250);
                    }
                }
                if (!this.m_handshaked) {
                    throw new SyncUpException("No handshake from Master SyncUp " + remoteAddresses[x].getHostName() + ":" + remoteAddresses[x].getPort());
                }

                // The flag is set before the stored proxy is sent again over the new stream. If
                // that send throws, close clears the flag again and the catch below moves on to
                // the next address.
                this.  m_isConnected = true;
                if (m_chmProxy != null) {
                    setCanHandleMessageProxy(m_chmProxy);
                }
                ok = true;
                if (logger.isInfoEnabled())
                    logger.info("Connected successfully to Master SyncUp " +remoteAddresses[x].getHostName()+":"+remoteAddresses[x].getPort());
                break;
            } catch (Exception t) {
                // we'll continue and try the next configured address
            }
        }

        if (! ok)
            throw new SyncUpException("Failed to connect to remote port ("+remoteAddresses[0].getAddress()+ ":"+remoteAddresses[0].getPort()+"), number configured addresses is: " + remoteAddresses  .length);
    }

    //Picks up one hostname from the configuration which is this syncup's host name,
    //move that to the first position in array, and rest to the end
    static InetSocketAddress[] getRemoteAddresses(IConfiguration config, 
    		boolean onlyLocal) throws SyncUpException {
        // The configuration XML is referred to by an int handle, which Find.match and
        // Node.getAttribute take.
        int xmlConfig = config.getXml();
        List addressList = new ArrayList();

        final String localHostName;
        final String hostameWithoutDomainSuffix;

        {
            // If the local host lookup fails, both names stay "- unknown -", so only an entry
            // named "localhost" counts as local.
            String tmpHost = "- unknown -";
            String tmpHost2 = "- unknown -";
            try {
                InetAddress addr = InetAddress.getLocalHost();
                tmpHost = addr.getHostName();
                // For a host name such as myhost.example.org the short form is myhost; a name with
                // no dot, or one that starts with a dot, is kept whole.
                int firstDot = tmpHost.indexOf('.');
                tmpHost2 = (firstDot > 0) ? tmpHost.substring(0, firstDot)
                                            : tmpHost;
            } catch (UnknownHostException ex) { }
            localHostName = tmpHost;
            hostameWithoutDomainSuffix = tmpHost2;
        }

        // find all syncup-nodes
        int[] remoteConfigs = Find.match(xmlConfig, "?<syncup><remote><host>");
        // for all syncup-addresses
        for ( int x = 0; x < remoteConfigs.length; x++ ) { 
            // Missing name and port attributes default to localhost and 8432; a port that is not
            // numeric throws NumberFormatException out of this method.
            String remoteHostname = Node.getAttribute(remoteConfigs[x], "name", "localhost");
            int remotePort = Integer.parseInt(Node.getAttribute(remoteConfigs[x], "port", "8432"));
            boolean isLocal = "localhost".equalsIgnoreCase(remoteHostname)
                    || localHostName.equalsIgnoreCase(remoteHostname)
                    || hostameWithoutDomainSuffix.equalsIgnoreCase(remoteHostname);
            // With onlyLocal set, entries that are not local are skipped.
            if ( (!onlyLocal) || isLocal) {

                try {
                    // A host name that does not resolve is dropped without a message.
                    InetSocketAddress newAddress = new InetSocketAddress(InetAddress.getByName(remoteHostname), remotePort);
                    // Each local address is inserted at index 0, so among several local entries
                    // the last one configured ends up first. Remote ones keep their configured
                    // order behind them.
                    if (isLocal) { // assume localhost as "preferred address"
                        addressList.add(0, newAddress);
                    } else {
                        addressList.add(newAddress);                        
                    }
                } catch (UnknownHostException ex) { }
            }
        }

        // build the address-array
        if (addressList.size() == 0) { //if not configured or invalid hosts are configured then we try to use environment properties
            // The fallback reads SYNCUP_REMOTE_HOST and SYNCUP_REMOTE_PORT with the same defaults.
            // If that host does not resolve either, the returned array is empty.
            String remoteHostname = EIBProperties.getProperty("SYNCUP_REMOTE_HOST", "localhost" );
            int remotePort = Integer.parseInt(EIBProperties.getProperty("SYNCUP_REMOTE_PORT", "8432"));
            try {
                addressList.add(new InetSocketAddress(InetAddress.getByName(remoteHostname), remotePort));
            } catch (UnknownHostException ex) { }
        }

       return (InetSocketAddress[]) addressList.toArray(new InetSocketAddress[addressList.size()]);
    }

    /**
     * Sends STOP_MSG to the master. The reader returns when it reads STOP_MSG, or when its read
     * fails after closeConnection below; in both cases m_stopped keeps it from reconnecting.
     */
    public void stop() {
        m_stopped = true;
        if (m_ooStream != null) {
            try {
                // flush pushes the code onto the socket. reset clears the stream's table of
                // objects already written, so that later writes are not sent as back references to
                // earlier ones.
                synchronized (m_ooStream) {
                    sendControlCode(STOP_MSG);
                    m_ooStream.flush();
                    m_ooStream.reset();
                }
            } catch (IOException ex) {
            }
        }

        if (m_inputReader != null) {
            try {
                // Waits at most 500 ms for each thread. The dispatcher is interrupted first, and
                // its loop checks that flag before it handles another message.
                m_inputReader.join(TIME_FOR_GRACEFUL_RECONNECTION);
            } catch (InterruptedException ex) {
            }
        }
        if (m_inputMsgDispatcher != null) {
            try {
                m_inputMsgDispatcher.interrupt();
                m_inputMsgDispatcher.join(TIME_FOR_GRACEFUL_RECONNECTION);
            } catch (InterruptedException ex) {
            }
        }

        // Closing the streams and the socket after the joins makes a reader that is still blocked
        // on a read fail and return.
        if (m_inputReader != null) {
            m_inputReader.closeConnection();
        }

        super.stop();
    }
    
    public boolean isConnected(){
        return m_isConnected;
    }
   
    /**
     * Callers already hold the m_ooStream lock so that the code and its payload go out together;
     * Java monitors are reentrant, so this nested lock does not block.
     */
    private void sendControlCode(int controlCode) throws IOException {
        synchronized (m_ooStream) {
            m_ooStream.writeObject(new Integer(controlCode));
        }
    }

    /**
     * The proxy is stored before the send, so a later reconnect resends it even if this send
     * fails. An IOException here closes the socket and clears m_isConnected.
     */
    protected void setCanHandleMessageProxy(CanHandleMessage msg) throws SyncUpException {
        this.m_chmProxy = msg;
        try {
            synchronized (m_ooStream) {
                sendControlCode(SET_CAN_HANDLE_PROXY_MSG);
                m_ooStream.writeObject(m_nomSer.serialize(m_chmProxy));
                m_ooStream.flush();
                m_ooStream.reset();
            }
        } catch (IOException ex) {
            close();
            throw new ConnectionClosedException("Failed to send the proxy object, connection closed: " + ex, ex);
        } catch (NOMSerializationException ex) {
            throw new SyncUpException ("Failed to deserialize CanHandleMessageProxy: " + ex, ex);
        }
    }

    /**
     * Holding the m_ooStream lock keeps other writers out, so the SEND_MSG code and the serialized
     * bytes are adjacent on the wire.
     */
    protected void sendMessage(NOMSerializable msg) throws SyncUpException {
        try {
            synchronized (m_ooStream) {
                sendControlCode(SEND_MSG);
                m_ooStream.writeObject(m_nomSer.serialize(msg));
                m_ooStream.flush();
                m_ooStream.reset();
            }
        } catch (NOMSerializationException ex) {
            throw new SyncUpException("Failed to send message due to serialization error: " + ex, ex);
        } catch (IOException ex) {
            // Closing the connection makes the reader's blocked read fail, and the reader then
            // starts the reconnect. The message is not sent, and the caller is told so.
            m_inputReader.closeConnection();
            if (logger != null && logger.isWarningEnabled()) {
                logger.warn( "Failed to send the message, connection closed. Will try to reconnect automatically." , ex);
            }
            // Reconnection handled in InputReader
            throw new ConnectionClosedException("Failed to send the message, connection closed: " + ex, ex);
        }
    }

    /**
     * Clears m_isConnected, which keeps reconnect2Master's loop retrying, and closing the socket
     * ends any read that is blocked on it.
     */
    private void close() {
        this.m_isConnected = false;
        try {
            m_sock.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Carries a message together with its version from the reader thread, through the queue, to
     * the dispatcher.
     */
    private class InputMessage {
        private GroupMessageVersion m_version;
        private NOMSerializable m_msg;

        private InputMessage(GroupMessageVersion version, NOMSerializable msg) {
            m_version = version;
            m_msg = msg;
        }
    }

    private class InputMessageDispatcher extends Thread {

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                InputMessage msg = (InputMessage) m_inputMsgQueue.get();
                // Skips a message that was taken after stop interrupted this thread.
                if (!Thread.currentThread().isInterrupted())
                    doHandleMessage(msg.m_version, msg.m_msg);
            }
        }
    }

    private class InputReader extends Thread {

        private InputStream m_inStream;
        private RemoteSyncUp m_parent;
        private ObjectInputStream m_oiStream;

        private SerializationImpl m_xmlSer = new SerializationImpl();

        private InputReader(InputStream inStream, RemoteSyncUp parent) throws SyncUpException {
            m_inStream = inStream;
            m_parent = parent;
            try {
                // Only Integer, its superclass Number, String and byte[] are resolved. Any other
                // class in the stream raises InvalidClassException, which run's generic catch
                // treats like a failed read.
                m_oiStream = new ObjectInputStream(m_inStream) {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!"java.lang.Integer".equals(name)
                                && !"java.lang.Number".equals(name)
                                && !"java.lang.String".equals(name)
                                && !"[B".equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in SyncUp stream");
                        }
                        return super.resolveClass(desc);
                    }
                };
            } catch (IOException ioEx) {
                // If the master's header can't be read, the socket is closed, and the
                // SyncUpException reaches internalConnect's catch, which moves on to the next
                // address.
                m_parent.close();
                throw new SyncUpException("Failed to create object input stream: " + ioEx, ioEx);
            }
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Objects that are not Integer, and unknown codes, are ignored. Each case
                    // reads the payload objects of its code right after the code itself.
                    Object obj = m_oiStream.readObject();
                    if (obj instanceof Integer) {
                        int controlCode = ((Integer) obj).intValue();
                        switch (controlCode) {
                            case STOP_MSG: {
                                // STOP_MSG ends the thread without a reconnect.
                                return;
                            }
                            case MASTER_STOP_MSG: {
                                if (SyncUp.logger.isWarningEnabled()) {
                                   SyncUp.logger.warn("Master SyncUp closed gracefully.");
                                }
                                m_isConnected = false;
                                // reconnect2Master runs on this thread; once it returns, a new
                                // reader owns the connection and this one ends.
                                reconnect2Master(TIME_FOR_GRACEFUL_RECONNECTION);
                                return;
                            }
                            case SET_NEW_STATE_MSG: {
                                // A state arrives as two byte arrays: the NOM-serialized version,
                                // then the raw state, which is passed on undecoded. It is applied
                                // on the reader thread rather than through the queue.
                                byte[] gmvBytes = (byte[]) m_oiStream.readObject();
                                GroupMessageVersion gmv = (GroupMessageVersion) m_xmlSer.deserialize(gmvBytes, gmvBytes.length);
                                byte[] newState = (byte[]) m_oiStream.readObject();
                                m_parent.doSetNewState(gmv, newState);
                                break;
                            }
                            case RECEIVE_MSG: {
                                byte[] gmvBytes = (byte[]) m_oiStream.readObject();
                                byte[] msgBytes = (byte[]) m_oiStream.readObject();
                                GroupMessageVersion gmv = (GroupMessageVersion) m_xmlSer.deserialize(gmvBytes, gmvBytes  .length);
                                NOMSerializable msg = m_xmlSer.deserialize(msgBytes, msgBytes.length);

                                // The size check only logs a warning when the queue is exactly
                                // full; the message is still put.
                                if (m_inputMsgQueue.size() == MAX_NUM_PENDING_MESSAGES_2_APPLICATION) {
                                    SyncUp.logger.warn("Input queue has reached its maximum limit! Maximum limit is: " + MAX_NUM_PENDING_MESSAGES_2_APPLICATION);
                                }

                                m_inputMsgQueue.put(new InputMessage(gmv, msg));
                                break;
                            }
                            case HANDSHAKE_MSG: {
                                // m_masterPID and the read timeout are set before m_handshaked.
                                // The notify runs under the parent's lock, the same lock
                                // internalConnect waits on.
                                m_masterPID = (String) m_oiStream.readObject();
                                // From here on the reader waits for the master as long as it takes.
                                m_sock.setSoTimeout(0);
                                m_handshaked = true;
                                synchronized (m_parent) {
                                    m_parent.notify();
                                }
                                break;
                            }
                            default:
                        }
                    }
                } catch (java.lang.ClassNotFoundException ex) {
                } catch (com.valmeren.transport.groupmembership.comlayer.NOMSerializationException ex) {
                    // A payload that fails to decode is reported, and reading goes on with the
                    // next object.
                    m_parent.onExecutionException(new SyncUpException("Failed to deserialize message contents: " + ex, ex));
                } catch (Exception ex) {
                    // After stop, a failed read just ends the thread.
                    if (m_stopped) {
                        return;
                    }
                    // Before the handshake, the connect still waits on this reader; it gives up
                    // this address and tries the next one.
                    if (!m_handshaked) {
                        closeConnection();
                        return;
                    }
                    if (SyncUp.logger.isWarningEnabled()) {
                        SyncUp.logger.warn("Failed to read from Master SyncUp. Connection closed ungracefully.", ex);
                    }
                    reconnect2Master(DEFAULT_TIME_FOR_RECONNECTION);
                    return;
                }
            }
        }

        /**
         * Closes both object streams, the raw output and input streams, and then the socket
         * through m_parent.close. Each failure is ignored, so the remaining closes still run.
         */
        void closeConnection() {
            if (logger.isInfoEnabled()) {
                logger.info("Closing connection to the Master.");
            }
            try {
                m_ooStream.close();
            } catch (IOException ex) {
            }
            try {
                m_outputStream.close();
            } catch (IOException ex) {
            }
            try {
                m_oiStream.close();
            } catch (IOException ex) {
            }
            try {
                m_inStream.close();
            } catch (IOException ex) {
            }
            m_parent.close();
        }

        /**
         * This runs on the old reader thread. internalConnect starts a new reader, and this thread
         * ends once it returns, or once stop is called. A timeout of 0 or less falls back to 10 ms
         * between attempts.
         */
        private void reconnect2Master(int timeout) {
            // onConnectionLost is called once per lost connection, before the first attempt to
            // reconnect.
            closeConnection();
            onConnectionLost();
            // A failed internalConnect is logged and the loop sleeps and tries again. A successful
            // one has started a new reader, and this method returns.
            while (!m_isConnected) {
                try {
                    if (timeout > 0) {
                        Thread.sleep(timeout);
                    } else {
                        Thread.sleep(10);
                    }
                    if (m_stopped) {
                        return;
                    }
                    internalConnect();
                    return;
                } catch (SyncUpException ex) {
                    if (SyncUp.logger != null && SyncUp.logger.isWarningEnabled()) {
                        SyncUp.logger.warn("Failed to reconnect to the Master SyncUp.", ex);
                    }
                } catch (InterruptedException ex) {
                    if (SyncUp.logger != null && SyncUp.logger.isWarningEnabled()) {
                        SyncUp.logger.warn("Failed to reconnect to the Master SyncUp due to thread interruption.", ex);
                    }
                    this.interrupt();
                }
            }
        }
    }
}
