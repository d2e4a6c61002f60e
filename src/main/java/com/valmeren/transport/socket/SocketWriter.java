/*
 * Opens and owns one outgoing TCP connection and writes framed messages to it through
 * SocketProtocol.write, optionally compressed and optionally over TLS. The constructor reads
 * compression and security from the URI's protocol prefix and connects. If the socket is plain and
 * the URI remainder starts with "#ssl", it sends the SSL magic byte and upgrades the same
 * connection; the peer's SocketReader then wraps its side in client mode. Before each write, send
 * asks shouldBeClosed whether the writer is disabled, has unexpected inbound data, has failed or
 * has been idle too long. close disables the writer for good.
 */
package com.valmeren.transport.socket;

import com.valmeren.exception.BusException;
import com.valmeren.transport.Message;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * SocketWriter takes care of maintaining 1 socket-connection, and sending
 * messages over the connection.
 * On the remote side there is 1 socket listening, and
 * for every connection a SocketReader thread is created.
 *
 */
class SocketWriter implements ISocketWriter
{
    /**
     * Shared counter used to number writer names; each constructor call takes the next value.
     */
    private static int threadInstance = 0;

    /**
     * Same output buffer size as SocketReader.BUFFER_SIZE on the reading side.
     */
    private static final int BUFFER_SIZE = 100000;

    private Socket writerSocket;
    private DataOutputStream outputStream;
    /**
     * Used only by shouldBeClosed to probe for inbound bytes or a broken socket; it is replaced
     * together with outputStream after a TLS upgrade.
     */
    private InputStream inputStream;
    private boolean compress;
    private boolean secure;
    /**
     * Time of the last write in milliseconds; it stays 0 until something is written, and while it
     * is 0 the idle check in shouldBeClosed is skipped.
     */
    private long lastWritten;
    private String name;
    private URI uri;
    /**
     * Cleared by close and volatile, so shouldBeClosed on another thread sees the writer as
     * disabled.
     */
    private volatile boolean enabled = true;
    private String remainder = "";
    private String host;
    private int port;
    private SSLConfiguration sslConfiguration;
    static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");

    SocketWriter(URI uri) throws IOException, BusException
    {
        this.uri = uri;
        name = "SocketWriter-" + threadInstance++;

        // Example: protocol "zipssl" sets both compress and secure, "zip" sets only compress, and
        // "ssl" sets only secure.
        compress = uri.getProtocol().startsWith("zip");
        secure = uri.getProtocol().startsWith("ssl") || uri.getProtocol().startsWith("zipssl");
        remainder = uri.getRemainder();
        host = this.uri.getHost();

        if(host == null)
        {
            if(socketLogger.isErrorEnabled())
            {
		socketLogger.error("Host name not specified in the uri " + uri);
            }
            throw new UnknownHostException("Host not specified in uri " + uri);
        }
        // When this property is true, the URI's host is replaced by the loopback address, but the
        // check above still requires the URI to name a host.
        if(EIBProperties.getBoolean("bus.socket.localloop"))
        {
            host = "127.0.0.1";
        }

        port = uri.getPort();
	// Zero or negative ports are rejected before any connection is attempted.
	if(port <= 0)
	{
            if(socketLogger.isErrorEnabled())
            {
		socketLogger.error("Invalid port number ( " + port + " ) specified in the  uri " + uri);
            }
            throw new IOException("Missing or negative port number in uri " + uri);
        }

        // A secure socket is TLS from the start, so the later "#ssl" upgrade is skipped for it.
        if (secure)
        {
            SSLSocketFactory sockFactory = SSLConfiguration.getDefaultSocketFactory();
            writerSocket = sockFactory.createSocket(host,port);
        }
        else
        {
            writerSocket = new Socket(host,port);
        }


        try
        {
            writerSocket.setTcpNoDelay(true);
        }
        catch(SocketException se)
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("Could not set tcp-no-delay for the writing socket " + writerSocket, se);
            }
        }
        try
        {
            // A linger time of 0 makes close reset the connection and drop unsent data instead of
            // waiting for it to drain.
            writerSocket.setSoLinger(true, 0);
        }
        catch(SocketException se)
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("Could not enable socket linger for the writing socket " + writerSocket, se);
            }
        }
        // Create the output stream for BUFFER_SIZE length.
        outputStream = new DataOutputStream(new BufferedOutputStream(writerSocket
                                                                     .getOutputStream(), BUFFER_SIZE));
        inputStream = writerSocket.getInputStream();
        
        // Upgrade only a plain socket whose URI remainder asks for it.
        if(!(writerSocket instanceof SSLSocket))
        {
            if(remainder != null &&
                remainder.startsWith("#ssl"))
            {
            
                switchToSSL();
            }
        }
    }

    public URI getURI()
    {
        return this.uri;
    }

    /**
     * Any of these makes it true: the writer is disabled, input is waiting, the probe throws, or
     * the writer has been idle too long; send refuses to write when it is true.
     */
    public boolean shouldBeClosed()
    {
        if(!enabled)
        {
            return true;
        }
        try
        {
            //Do a non-blocking read, to see if the socket has been closed from
            //the other side
            int available = inputStream.available();
            // The reading side is not expected to send anything back on this connection, so
            // waiting bytes mean the stream is out of step.
            if(available > 0)
            {
                return true;
                //We have some input?!?! This means something wrong, so reopen
                //the socket. The first char read will be the first character
                //of our next message.
            }
        }
        catch(IOException ioe)
        {
            return true;
        }

        //Disconnect after socket reader timeout
        if(lastWritten > 0)
        {
            long periodSinceLastUsed = System.currentTimeMillis() - lastWritten;
            // With the default SOCKET_TIMEOUT of 100000 ms the limit is 90000 ms, so the writer
            // gives up before the peer's reader times out and closes the socket.
            long maximumPeriod = (long) (0.9 * SocketReader.SOCKET_TIMEOUT);
            if(periodSinceLastUsed > maximumPeriod)
            {
                return true;
            }
        }
        return false;
    }

    public void send(Message message)
        throws IOException
    {
        // The exception has no message; the caller must open a new writer.
        if(shouldBeClosed())
        {
            throw new IOException();
        }
        // write synchronizes on the stream and flushes, so concurrent sends do not interleave
        // frames.
        SocketProtocol.write(outputStream, message, compress);
        lastWritten = System.currentTimeMillis();
    }

    public void close()
    {
        // Set before closing, so the writer counts as closed even if socket.close fails.
        enabled = false;
        if(writerSocket != null)
        {
            try
            {
                writerSocket.close();
                // Nulled only on success, so the warning below can still report the local port.
                writerSocket = null;
            }
            catch(Exception ex)
            {
                if(socketLogger.isWarningEnabled())
                {
                	socketLogger.warn("Could not close the socket at port " + (writerSocket != null ?
                                                    writerSocket.getLocalPort() : 0), ex);
                }
            }
        }
        else
        {
            if(socketLogger.isWarningEnabled())
            {
            	socketLogger.warn("close() called when the socket is null by the thread  "
                                 + Thread.currentThread().getName());
            }
        }
    }

    /**
    * switchToSSL
    *
    * @throws IOException when something goes wrong opening the socket
    * @throws BusException when ssl configuration fails
    *
    */
    private void switchToSSL()
        throws IOException,BusException
    {
        // Write the protocol type.
        outputStream.write(SocketProtocol.MAGIC_SSL);
        // The flush must come before the handshake, so the reader gets MAGIC_SSL as a plain byte
        // and switches to TLS before any handshake bytes arrive.
        outputStream.flush();
        lastWritten = System.currentTimeMillis();

        SSLSocketFactory sockFactory = null;

        try
        {
            // The URI supplies the private keystore and password used to present this side's key.
            sslConfiguration = new SSLConfiguration(uri);
            KeyManagerFactory kmfPrivate = KeyManagerFactory
                .getInstance("SunX509");
            kmfPrivate.init(sslConfiguration.getPrivateKeystore(),
            sslConfiguration.getPrivateStorePassword().toCharArray());

            SSLContext scContext = SSLContext.getInstance("TLS");
            // Null trust managers and random source make the context use the platform defaults.
            scContext.init(kmfPrivate.getKeyManagers(), null,null);
            sockFactory = scContext.getSocketFactory();

        }
        catch(NoSuchAlgorithmException NoSuchAlgorithmException)
        {
            throw new BusException(NoSuchAlgorithmException);
        }	
        catch(KeyStoreException keyStoreException)
        {
            throw new BusException(keyStoreException);
        }
        catch(KeyManagementException keyManagementException)
        {
            throw new BusException(keyManagementException);
        }
        catch( UnrecoverableKeyException unrecoverableKeyException)
        {
            throw new BusException(unrecoverableKeyException);
        }

        // autoClose true means closing the TLS socket also closes the underlying plain socket.
        SSLSocket sslsocket = (SSLSocket)sockFactory.createSocket(writerSocket,host,port,true);
        // Enable the supported authenticated, encrypting cipher suites.
        sslsocket.setEnabledCipherSuites(authenticatedSuites(sslsocket.getSupportedCipherSuites()));
        // This side acts as the TLS server while SocketReader takes client mode; the two sides
        // must take opposite roles for the handshake to work.
        sslsocket.setUseClientMode(false);

        // Now change the writerSocket to SSLSocket to write the actual message
        writerSocket = sslsocket;
        
        //Do the handshake explicitly
        sslsocket.startHandshake();
        
        // The old streams wrote raw bytes to the plain socket; the new ones go through TLS.
        outputStream = new DataOutputStream(new BufferedOutputStream(writerSocket
                                                                     .getOutputStream(), BUFFER_SIZE));
        inputStream = writerSocket.getInputStream();
    }
    
    /**
     * Keeps only suites whose names contain neither "_anon_" nor "_NULL_". For example,
     * TLS_DH_anon_WITH_AES_128_CBC_SHA is dropped, while TLS_RSA_WITH_AES_128_CBC_SHA is kept.
     */
    private static String[] authenticatedSuites(String[] suites)
    {
        List<String> result = new ArrayList<String>();
        for (String suite : suites)
        {
            if (suite.indexOf("_anon_") < 0 && suite.indexOf("_NULL_") < 0)
            {
                result.add(suite);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Each close is tried on its own and its IOException is ignored, so one failure does not stop
     * the others.
     */
    protected void finalize()
    {
        try
        {
            if(outputStream != null)
            {
                outputStream.close();
            }
        }
        catch(IOException ioe){}
        try
        {
            if(inputStream != null)
            {
                inputStream.close();
            }
        }
        catch(IOException ioe){}
        try
        {
            if(writerSocket != null)
            {
                writerSocket.close();
            }
        }
        catch(IOException ioe){}
    }

}
