/*
 * Bridges one accepted socket to a MasterSyncUp so that a remote client takes part in sync-up like
 * a local group listener. Every frame on the wire is a boxed Integer control code followed by zero
 * or more objects. handleMessage, setNewState and sendHandshake write frames from the calling
 * thread, while a daemon reader thread acts on incoming codes 1, 2 and 5. The constructor opens
 * the streams, starts the reader, registers with the master and sends the handshake, in that
 * order. Incoming messages go to the master's sendMessage, and a received CanHandleMessage becomes
 * the filter used by canHandleMessage.
 */
package com.valmeren.util.syncup.clients;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.transport.groupmembership.comlayer.SerializationImpl;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.syncup.ConnectionClosedException;
import com.valmeren.util.syncup.SyncUpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteSyncUpProxy implements IMasterSyncupClient
{
    /**
     * Reads frames until interrupted or until the stream fails, using the outer proxy's streams
     * and master directly; m_parent refers to that same proxy.
     */
    private class ProxyInputReader extends Thread
    {
        private RemoteSyncUpProxy m_parent;

        /**
         * Creates a new instance of ProxyInputReader.
         * @param parent
         */
        private ProxyInputReader(RemoteSyncUpProxy parent)
        {
            m_parent = parent;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // A separate instance from the outer m_serImpl, so this thread does not share one with
            // callers that serialize through m_serImpl.
            SerializationImpl serImpl = new SerializationImpl();
            
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    // Blocks until the remote side writes an object; classes rejected by the
                    // filter built in the constructor surface here as ClassNotFoundException,
                    // which is skipped.
                    Object obj = m_oiStream.readObject();
                    // Anything that is not a control code is skipped, and the loop reads the next
                    // object.
                    if (!(obj instanceof Integer))
                    {
                        continue;
                    }

                    int controlCode = (Integer) obj;
                    switch (controlCode)
                    {
                        // Disconnect
                        case 1:
                            // Echoes code 1 back and flushes it, then gives the remote side 500 ms
                            // to read it before stop() closes the socket.
                            m_parent.sendControlCode(1);
                            m_ooStream.flush();
                            Thread.sleep(500);
                            m_parent.stop();
                            return;

                            // Message coming in
                        case 2:
                            // Only byte[] passes the stream's class filter, so the message travels
                            // as bytes and is decoded here with SerializationImpl.
                            byte[] msgBytes = (byte[]) m_oiStream.readObject();
                            NOMSerializable objMsg = serImpl.deserialize(msgBytes, msgBytes.length);
                            m_parent.m_masterSyncup.sendMessage(objMsg);
                            break;

                            // a can handle coming in
                        case 5:
                            byte[] chmBytes = (byte[]) m_oiStream.readObject();
                            CanHandleMessage proxy = (CanHandleMessage) serImpl.deserialize(chmBytes, chmBytes.length);
                            // Replaces any earlier filter; canHandleMessage uses the newest one.
                            m_parent.setProxy(proxy);
                            break;
                    }
                }
                catch (InterruptedException ex)
                {
                    // Restores the interrupt flag cleared by sleep, so the while condition ends
                    // the loop.
                    Thread.currentThread().interrupt();
                }
                catch (NOMSerializationException ex)
                {
                    // A payload that fails to decode is reported to the master, and the loop
                    // continues with the next frame.
                    m_masterSyncup.onExecutionException(new SyncUpException("Failed to deserialize message: " + ex, ex));
                }
                catch (SyncUpException ex)
                {
                    m_masterSyncup.onExecutionException(ex);
                }
                catch (ClassNotFoundException ex)
                {
                    // continue
                }
                catch (IOException ex)
                {
                    // Any stream failure, including the one raised when the socket is closed under
                    // a blocked readObject, ends the proxy: the connection is closed and the proxy
                    // is unregistered from the master.
                    close();
                    m_masterSyncup.removeGroupListener(m_parent);
                    return;
                }
            }
        }
    }

    private ObjectOutputStream m_ooStream;
    private InputStream m_iStream;
    private OutputStream m_oStream;
    private ObjectInputStream m_oiStream;
    private Socket m_sock;
    private ProxyInputReader m_inputReader = null;
    /**
     * Version of the last state written by setNewState; null before the first one.
     */
    private GroupMessageVersion m_currVersion;
    /**
     * Filter sent by the remote side with code 5; null until then.
     */
    private CanHandleMessage m_chmProxy = null;
    
    /**
     * Used by the writing methods; the reader thread has its own instance.
     */
    private SerializationImpl m_serImpl = new SerializationImpl();
    private MasterSyncUp m_masterSyncup = null;
    
    private static final CordysLogger s_logger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.SyncUp");

    /**
     * Creates a new instance of RemoteSyncUpProxy.
     * @param sock
     * @param master
     * @throws SyncUpException
     */
    RemoteSyncUpProxy(Socket sock, MasterSyncUp master) throws SyncUpException
    {
        m_sock = sock;
        try
        {
            m_oStream = sock.getOutputStream();
            // The output stream is created before the input stream because ObjectOutputStream
            // writes its header on construction, while ObjectInputStream blocks until it reads the
            // peer's header; if both ends opened input first, each would wait on the other.
            m_ooStream = new ObjectOutputStream(m_oStream);
            m_iStream = sock.getInputStream();
            m_oiStream = new ObjectInputStream(m_iStream)
            {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    // Only Integer (with its superclass Number) and byte[] may be deserialized
                    // from the socket; any other class, and any dynamic proxy below, is rejected
                    // with ClassNotFoundException before it is loaded.
                    if (!"java.lang.Integer".equals(name) && !"java.lang.Number".equals(name) && !"[B".equals(name))
                    {
                        throw new ClassNotFoundException(name);
                    }
                    return super.resolveClass(desc);
                }

                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                {
                    throw new ClassNotFoundException("proxy");
                }
            };
            m_inputReader = new ProxyInputReader(this);
            // The name carries the local port, e.g. a connection accepted on port 5000 gives
            // RemoteGroupAppListenerProxy_5000.
            m_inputReader.setName("RemoteGroupAppListenerProxy_" + m_sock.getLocalPort());
            // Daemon, so an open connection does not keep the JVM alive.
            m_inputReader.setDaemon(true);
            m_inputReader.start();
        }
        catch (IOException ex)
        {
            if ((m_inputReader != null) && m_inputReader.isAlive())
            {
                m_inputReader.interrupt();
            }

            throw new SyncUpException("Failed to create remote groupapp listener proxy: " + ex, ex);
        }

        m_masterSyncup = master;
        m_masterSyncup.addGroupListener(this);
        
        // An IOException in the handshake reaches the constructor's caller as
        // ConnectionClosedException.
        sendHandshake();
    }

    public boolean canHandleMessage(NOMSerializable obj)
    {
        // The remote side has not sent a filter yet, so nothing is accepted.
        if (m_chmProxy == null)
        {
            return false;
        }
        return m_chmProxy.canHandleMessage(obj);
    }

    /**
     * Sends the control code, version and raw message to the remote client.
     */
    public void handleMessage(int controlCode, GroupMessageVersion version, byte[] msg) throws SyncUpException
    {
        try
        {
            // Frame: control code, the version serialized to bytes, then the message bytes as
            // given.
            sendControlCode(controlCode);
            m_ooStream.writeObject(m_serImpl.serialize(version));
            m_ooStream.writeObject(msg);
            m_ooStream.flush();
            // flush sends the whole frame; reset clears the stream's back-reference table, so the
            // next frame writes its objects in full and the table does not grow over the
            // connection's life.
            m_ooStream.reset();
        }
        catch (IOException ex)
        {
            // Unlike setNewState, an I/O failure here does not close the connection; the caller
            // only gets ConnectionClosedException.
            throw new ConnectionClosedException("Connection has been closed due to error: " + ex, ex);
        }
        catch (NOMSerializationException ex)
        {
            throw new SyncUpException("Failed to send message: " + ex, ex);
        }
    }

    /**
     * Sends the control code, version and serialized message to the remote client.
     */
    public void handleMessage(int controlCode, GroupMessageVersion version, NOMSerializable msg) throws SyncUpException
    {
        try
        {
            sendControlCode(controlCode);
            m_ooStream.writeObject(m_serImpl.serialize(version));
            // Same frame as the byte[] overload, except that the message is serialized here first.
            m_ooStream.writeObject(m_serImpl.serialize(msg));
            m_ooStream.flush();
            m_ooStream.reset();
        }
        catch (IOException ex)
        {
            throw new ConnectionClosedException("Connection has been closed due to error: " + ex, ex);
        }
        catch (NOMSerializationException ex)
        {
            throw new SyncUpException("Failed to send message: " + ex, ex);
        }
    }

    /**
     * @throws SyncUpException 
     */
    public void sendHandshake() throws SyncUpException
    {
        try
        {
            // Handshake frame: code 6 followed by the master's PID.
            sendControlCode(6);
            m_ooStream.writeObject(m_masterSyncup.getMyPID());
            m_ooStream.flush();
            m_ooStream.reset();
        }
        catch (IOException ex)
        {
            throw new ConnectionClosedException("Connection has been closed due to error: " + ex, ex);
        }
    }

    /**
     * Stops this proxy when the dispatcher is removed.
     */
    public void setDispatcher(MasterSyncUp p_master)
    {
        if (p_master == null)
        {
            // Only removal (null) has an effect; a non-null master is ignored, and the proxy keeps
            // the one passed to its constructor.
            stop();
        }
    }

    /**
     * Sends the new state to the remote client.
     */
    public void setNewState(GroupMessageVersion version, byte[] newState) throws SyncUpException
    {
        try
        {
            sendControlCode(4);
            m_ooStream.writeObject(m_serImpl.serialize(version));
            m_ooStream.writeObject(newState);
            m_ooStream.flush();
            m_ooStream.reset();

            // Recorded only after the frame was flushed, so getVersion does not report a state
            // whose frame failed to write.
            m_currVersion = version;
        }
        catch (IOException ex)
        {
            // A write failure here also tears down the connection before it is reported.
            close();
            throw new ConnectionClosedException("Connection has been closed due to error: " + ex, ex);
        }
        catch (NOMSerializationException ex)
        {
            throw new SyncUpException("Failed to set new state: " + ex, ex);
        }
    }

    /**
     * @return version for which the current state is the resulting state
     */
    public GroupMessageVersion getVersion()
    {
        return m_currVersion;
    }

    /**
     * Closes the connection due to disconnect.
     */
    private void close()
    {
        try
        {
            // Code 7 tells the remote side that the connection is going down; a failure is only
            // logged, because the streams below are closed regardless.
            sendControlCode(7);
            m_ooStream.flush();
        }
        catch (Exception ex)
        {
            if (s_logger.isWarningEnabled())
            {
                s_logger.warn("Failed to send graceful shutdown of the client.", ex);
            }
        }

        // Each stream and the socket are closed in their own try, so one failure does not leave
        // the rest open.
        try
        {
            m_ooStream.close();
        }
        catch (IOException ie)
        {
            if (s_logger.isWarningEnabled())
            {
                s_logger.warn("Failed to close the object-output-stream.", ie);
            }
        }

        try
        {
            m_oStream.close();
        }
        catch (IOException ie)
        {
            if (s_logger.isWarningEnabled())
            {
                s_logger.warn("Failed to close the output-stream.", ie);
            }
        }

        try
        {
            m_oiStream.close();
        }
        catch (IOException ie)
        {
            if (s_logger.isWarningEnabled())
            {
                s_logger.warn("Failed to close the object-input-stream.", ie);
            }
        }

        try
        {
            m_iStream.close();
        }
        catch (IOException ie)
        {
            if (s_logger.isWarningEnabled())
            {
                s_logger.warn("Failed to close the input-stream.", ie);
            }
        }

        try
        {
            m_sock.close();
        }
        catch (Exception ex)
        {
            if (s_logger.isWarningEnabled())
            {
                s_logger.warn("Failed to close the socket.", ex);
            }
        }
    }

    /**
     * Stops this proxy by interrupting the reader thread, closing the streams and closing the socket
     */
    private void stop()
    {
        // Interrupting first makes the reader's loop condition false; close() then shuts the
        // socket, which ends a readObject blocked in the reader, and join waits at most 500 ms for
        // it to exit.
        m_inputReader.interrupt();

        close();
        try
        {
            m_inputReader.join(500);
        }
        catch (InterruptedException ex)
        {
            // We don't care about this
        }
    }

    /**
     * Sends the given control code to the remote ref. This will throw an exception if sending the
     * control code fails.
     * 
     * @param controlCode
     * @throws IOException
     */
    private void sendControlCode(int controlCode) throws IOException
    {
        // No flush here: the code goes out with the rest of the frame when the caller flushes.
        m_ooStream.writeObject(new Integer(controlCode));
    }
    
    /**
     * Set the CanHandleMessage proxy
     * @param proxy
     */
    private void setProxy(CanHandleMessage proxy)
    {
        // Written by the reader thread while it holds this proxy's lock.
        synchronized (this)
        {
            m_chmProxy = proxy;
        }
    }
}
