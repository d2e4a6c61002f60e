package com.valmeren.transport.socket;

import com.valmeren.exception.BusException;
import com.valmeren.transport.Message;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.NotHandledException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * This class is a thread which reads from a socket, interprets the
 * incoming data as a message, and forwards this message to a listener.
 *
 *
 */
class SocketReader
    implements Runnable
{
    private static final int INVALID = 0;   //prereq for new SocketReader()
    private static final int OPENED = 1;    //after start(), before close()
    private static final int CLOSED = 2;    //after close()

    private Socket readingSocket;
    private MessageListener listener;
    private Vector readerAdministration;
    private DataInputStream is;
    private Thread thread;
    private String name;
    /**
     * Volatile so run() sees CLOSED set by another thread.
     */
    private volatile int state = INVALID;
    static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");
    /**
     * The timeout period for the socket in milliseconds.
     */
    public static final int SOCKET_TIMEOUT = EIBProperties.getInteger("bus.transport.socket.sotimeout", 100000);

    private static int threadInstance = 0;

    // Use same buffer size for the reading socket as writing socket.
    static final int BUFFER_SIZE = 100000;

    /**
     * SocketReader : Constructor for the SocketReader Thread.
     *
     * @param readingSocket
     * @param listener
     * @param readerAdministration
     *
     * @throws BusException - if failed to open the input stream.
     */
    SocketReader(Socket readingSocket, MessageListener listener, Vector readerAdministration)
        throws BusException
    {
        name = "SocketReaderThread-" + threadInstance++;
        
        this.readingSocket = readingSocket;
        try
        {
            // Disables Nagle so small frames are sent without waiting for more data.
            readingSocket.setTcpNoDelay(true);
        }
        catch(SocketException se)
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("Could not set tcp-no-delay for the reading socket " + readingSocket, se);
            }
        }
        this.listener = listener;
        this.readerAdministration = readerAdministration;
        
        try
        {
            is = new DataInputStream(new BufferedInputStream(readingSocket.getInputStream(), BUFFER_SIZE));
            // The timeout is set before the first read. If the peer never sends a byte, the
            // constructor returns after SOCKET_TIMEOUT ms with the reader closed.
            readingSocket.setSoTimeout(SOCKET_TIMEOUT);
            // Blocks the constructing thread until the first byte. For a plain connection, it also
            // delivers the first message to the listener on this thread. Its failures are handled
            // inside, so they never reach the catch below.
            readProtocol(is);
        }
        catch(IOException ioe)
        {
            throw new BusException("Could not open stream on current serving socket " + ioe);
        }
        try
        {
            // Linger 0 makes close() reset the connection and discard unsent data.
            readingSocket.setSoLinger(true, 0);
        }
        catch(SocketException se)
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("Could not enable socket linger for the reading socket " + readingSocket, se);
            }
        }
    }

    /**
     * start : Start the reader thread
     */
    public void start()
    {
        thread  = new Thread(this, name);
        // Daemon, so an idle reader does not keep the JVM alive.
        thread.setDaemon(true);
        synchronized(this)
        {
            state = OPENED;
        }
        thread.start();
        if(socketLogger.isDebugEnabled())
        {
        	socketLogger.debug("Ready to listen on the socket " + readingSocket);
        }
    }

    /**
     * run: Implementation of run() method of Runnable interface.
     */
    public void run()
    {

        try
        {
            // State is checked only between messages. close() closes the socket so that a blocked
            // read fails and the loop ends.
            while(state!=CLOSED)
            {
                try
                {
                    Message message = SocketProtocol.read(is);
                    if(socketLogger.isDebugEnabled())
                    {
                    	socketLogger.debug("Received a message of size " +
                                         message.getText().length + " on " +
                                         readingSocket + ": " + message.toString());
                    }

                    if(listener != null) //Allow message to be discarded.
                    {
                        try
                        {
                            listener.onReceive(message);
                        }
                        catch(NotHandledException nhe)
                        {
                            if(socketLogger.isWarningEnabled())
                            {
                                socketLogger.warn("Received a message which cannot be handled by listener.Ignoring it.", nhe);
                            }
                        }
                    }
                }
                catch(SocketClosedException ignorableException)
                {
                    // A close, a read timeout or any other IOException ends the thread quietly.
                    // The finally block still cleans up.
                    return;
                }
                catch(InterruptedIOException iioe)
                {
                    return; 
                    //probably the reader timed out, waiting for a new message
                }
                catch(IOException ioe)
                {
                    return;
                    // problem with the socket
                }
            }
        }
        catch(ThreadDeath td)
        {
            // Rethrown so the thread really stops. The finally block still runs.
            throw td;
        }
        catch(Throwable t)
        {
            if(socketLogger.isErrorEnabled())
            {
            	socketLogger.error("UnExpected Exception occurred while listening for messages. ", t);
            }
        }
        finally
        {
            // Runs on every exit, so a finished reader is always removed from the administration.
            closeSocketAndRemoveReaderFromAdministration();
        }

    }

    /**
     * Method close()
     * Closes the reader socket and marks the reader as closed. The reader thread
     * then gets a socket exception which causes it to stop.
     */
    void close()
    {
        // This does not deregister the reader; the reader thread does that when its blocked read
        // fails.
        try
        {
            if(readingSocket != null)
            {
                readingSocket.close();
                if(socketLogger.isDebugEnabled())
                {
                	socketLogger.debug("Stoped listening on the socket " + readingSocket);
                }
                // Nulled so the reader thread's cleanup does not close it again.
                readingSocket = null;
            }
        }
        catch(IOException ioe)
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("Failed to close serving socket " + readingSocket, ioe);
            }
        }
        synchronized(this)
        {
            state=CLOSED;
        }
    }


    /**
     * Closes the reader socket, marks the reader as closed and removes it
     * from the reader administration.
     *
     * Called when the reader thread stops and when reading the protocol fails.
     */
    private void closeSocketAndRemoveReaderFromAdministration()
    {
        if(socketLogger.isDebugEnabled())
        {
        	socketLogger.debug("Stopped listening on the socket " + readingSocket);
        }
        try
        {
            if(readingSocket != null)
            {
                readingSocket.close();
                readingSocket = null;
            }
        }
        catch(IOException ioe)
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("Failed to close serving socket  " + readingSocket, ioe);
            }
        }
        synchronized(this)
        {
            state=CLOSED;
        }
        // Vector methods are synchronized. Removing an element that is already gone does nothing,
        // so repeated cleanup only logs and resets state.
        readerAdministration.removeElement(this);
    }


    public String toString()
    {
        return readingSocket.toString();
    }

    /**
     * The server wants to turn the connection into a SSL connection.Setup SSL for the reading
     * socket.
     *
     * @throws IOException If failed to setup the SSL socket
     */
    private void switchToSSL()
        throws IOException
    {
        // The peer sent MAGIC_SSL, so the existing connection is wrapped instead of opening a new
        // one.
        String host = readingSocket.getInetAddress().getHostName();
        int port = readingSocket.getPort();

        SSLSocketFactory sockFactory = SSLConfiguration.getDefaultSocketFactory();

        // With autoClose true, closing the SSL socket also closes the plain socket underneath.
        SSLSocket sslSocket = (SSLSocket)sockFactory.createSocket(readingSocket,host,port,true);
        // Client mode pairs with server mode in SocketWriter: the side that accepted the
        // connection is the TLS client.
        sslSocket.setUseClientMode(true); //Will do the handshake
        // The socket keeps its default enabled cipher suites.
        readingSocket = sslSocket;
        // Create the new inputstream based on setup ssl socket.
        is = new DataInputStream(new BufferedInputStream(readingSocket.getInputStream(), BUFFER_SIZE));
    }


    /**
     * Read the protocol and depending on protocol, switch to SSl
     * if necessary and wait for reading the message.
     * @param is 	input stream
     *
     */
    private void readProtocol(DataInputStream is)
    {
        try
        {
            // This byte is either MAGIC_SSL or the tag of the first frame. A frame tag has then
            // already been consumed and must be passed on.
            byte socket_protocol = is.readByte();
            if(socket_protocol == SocketProtocol.MAGIC_SSL)
            {
                switchToSSL();
                // If switchToSSL throws, the reader was never added, and the cleanup below removes
                // nothing.
                readerAdministration.addElement(this);

            }
            else
            {
                // Added before the read so that the cleanup below can remove it if the read fails.
                readerAdministration.addElement(this);
                Message message = SocketProtocol.read(is,socket_protocol);
                if(socketLogger.isDebugEnabled())
                {
                	socketLogger.debug("Received a message of size " +
                                     message.getText().length + " on " +
                                     readingSocket + ": " + message.toString());
                }

                if(listener != null) //Allow message to be discarded.
                {
                    try
                    {
                        listener.onReceive(message);
                    }
                    catch(NotHandledException nhe)
                    {
                        if(socketLogger.isWarningEnabled())
                        {
                            socketLogger.warn("Received a message which cannot be handled by listener.Ignoring it.", nhe);
                        }
                    }
                }

            }
        }
        catch(SocketClosedException ignorableException)
        {
            // Every failure closes and deregisters here, so the constructor still returns normally
            // with the socket set to null.
            closeSocketAndRemoveReaderFromAdministration();
        }
        catch(InterruptedIOException iioe)
        {
            closeSocketAndRemoveReaderFromAdministration();
            //probably the reader timed out, waiting for a new message
        }
        catch(IOException ioe)
        {
            closeSocketAndRemoveReaderFromAdministration();
            // problem with the socket
        }
        catch(ThreadDeath td)
        {
            closeSocketAndRemoveReaderFromAdministration();
            throw td;
        }
        catch(Throwable t)
        {
            if(socketLogger.isErrorEnabled())
            {
            	socketLogger.error("UnExpected Exception occurred while listening for messages. ", t);
            }
            closeSocketAndRemoveReaderFromAdministration();
        }
    }
}
