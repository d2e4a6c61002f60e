package com.valmeren.transport.socket;

import com.valmeren.exception.BusException;
import com.valmeren.exception.NestedBusException;
import com.valmeren.transport.IInboundQueue;
import com.valmeren.transport.MessageListener;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Listening thread for one URI. It accepts connections and hands each one to its own SocketReader,
 * which shares socketReaderAdministration with this queue.
 */
class InboundQueue extends Thread implements IInboundQueue {
  /* Class variables */
  private static int threadInstance = 0;

  /* Instance variables */
  private URI uri;
  private MessageListener listener;
  private ServerSocket socketServer;

  private int port = 0;
  private int backlog = 50; // Listen (max) 50 connections at a time on this server socket.

  private Vector socketReaderAdministration = new Vector();
  private TransportProvider transportProvider;
  // Whether this socket connection uses SSL; determined by the protocol of the uri.
  private boolean secure;
  private SSLConfiguration sslConfiguration;

  static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");

  InboundQueue(URI uri, MessageListener listener, TransportProvider transportProvider)
  throws BusException {
    // Create a unique name for the inbound queue thread. It holds a 'counter' of the number of
    // inbound socket-providers
    // within the JVM since its startup.

    super("TCP/IP-InboundQueue-" + threadInstance++);
    // Daemon, so an open queue does not keep the JVM alive.
    this.setDaemon(true);

    this.uri = uri;
    this.listener = listener;
    this.transportProvider = transportProvider;
    setPriority(3);

    // Both "ssl" and "zipssl" select TLS. Any other protocol gives a plain ServerSocket and leaves
    // sslConfiguration null.
    this.secure =
        uri.getProtocol().startsWith("ssl") || uri.getProtocol().startsWith("zipssl") ? true : false;

    if (this.secure) {
      // Built before initialize() because getServerSocket reads the keystore from it.
      this.sslConfiguration = new SSLConfiguration(uri);
    }
    initialize();
  }

  /**
   * Initializes the queue by creating a ServerSocket. It fails if the specified host is invalid (not
   * the current host).
   */
  private void initialize() throws BusException {
    String uriHostName = uri.getHost();
    port = uri.getPort();

    try {
      InetAddress localHostInetAddress = InetAddress.getLocalHost();

      if ((uriHostName != null) && (uriHostName.length() > 0)) {
        InetAddress uriInetAddress = InetAddress.getByName(uriHostName);

        // The uri may only name this machine, because a queue cannot listen on another host's
        // address.
        if (localHostInetAddress.equals(uriInetAddress) == false) {
          throw new BusException("Cannot create InboundQueue: host in uri '" + uri
              + "' and local host differ (local host=" + localHostInetAddress + ")");
        }
      }
      else {
        // With no host in the uri, the published uri gets the local host's IP address.
        uriHostName = localHostInetAddress.getHostAddress();
      }
    }
    catch (UnknownHostException uhe) {
      throw new NestedBusException(uhe, "Cannot create InboundQueue on uri " + uri);
    }

    // if the local looping parameter is set, then use the local host IP address for opening the
    // listening port.

    if (EIBProperties.getBoolean("bus.socket.localloop")) uriHostName = "127.0.0.1";

    // See whether the backlog information is available for us.
    try {
      // A missing or non-numeric property is swallowed, and the default backlog of 50 stays.
      backlog = Integer.parseInt(EIBProperties.getProperty("bus.connection.max.readers"));
    }
    catch (Exception ex) {
    }

    // A negative port is treated like 0, which means pick a free port from the anonymous range.
    if (port < 0) port = 0;

    try {
      // Port 0 becomes the actual bound port when the uri is rebuilt from
      // socketServer.getLocalPort() below, so getURI() reports an address that can be reached.
      socketServer = getServerSocket(port, backlog);
    }
    catch (Exception ex) {
      if (socketLogger.isErrorEnabled())
        socketLogger.error("Failed to open InboundQueue on uri " + uri, ex);
      throw new NestedBusException(ex, "Failed to open InboundQueue on uri " + uri);
    }

    // Do not touch the uri but intead use the remainder parameter and
    // create a new URI with modified IP address and port.
    uri = URI.createURI(uri.getProtocol(), uriHostName, socketServer.getLocalPort(), uri.getPath(),
        uri.getRemainder());

    if (socketLogger.isDebugEnabled())
      socketLogger.debug("Created InboundQueue on uri " + uri);
  }

  /**
   * With a fixed port > 0 there is one attempt, and a bind failure propagates. Otherwise ports are
   * scanned from bus.anonymous.ports.minValue to maxValue, default 0..65535.
   */
  ServerSocket getServerSocket(int port, int backlog) throws Exception {
    if (port > 0) {
      // in case of fixed port.
      if (secure) {
        // Null trust managers and a null random source make SSLContext fall back to the platform
        // defaults.
        KeyManagerFactory kmfPrivate = KeyManagerFactory.getInstance("SunX509");
        kmfPrivate.init(sslConfiguration.getPrivateKeystore(), sslConfiguration
            .getPrivateStorePassword().toCharArray());

        SSLContext scContext = SSLContext.getInstance("TLS");
        scContext.init(kmfPrivate.getKeyManagers(), null, null);
        SSLServerSocketFactory ssfFactory = scContext.getServerSocketFactory();

        return ssfFactory.createServerSocket(port, backlog);
      }
      else
        return new ServerSocket(port, backlog);
    }
    else {
      // anonymously assigned port. Keep trying until opening ServerSocket becomes successful, or the
      // list of ports to search within is exhausted.
      int min = Integer.parseInt(EIBProperties.getProperty("bus.anonymous.ports.minValue", "0"));
      int max =
          Integer.parseInt(EIBProperties.getProperty("bus.anonymous.ports.maxValue", "65535"));

      ServerSocket socketServer = null;
      // The range is inclusive. With the default min of 0 the first attempt binds port 0, which
      // lets the OS choose a free port, so the loop normally ends at once.
      for (int tempPort = min; tempPort <= max; tempPort++) {
        try {
          if (secure) {
            // The SSL context is rebuilt, and the keystore reloaded, on every attempt.
            KeyManagerFactory kmfPrivate = KeyManagerFactory.getInstance("SunX509");

            kmfPrivate.init(sslConfiguration.getPrivateKeystore(), sslConfiguration
                .getPrivateStorePassword().toCharArray());

            SSLContext scContext = SSLContext.getInstance("TLS");

            scContext.init(kmfPrivate.getKeyManagers(), null, null);

            SSLServerSocketFactory ssfFactory = scContext.getServerSocketFactory();

            socketServer = ssfFactory.createServerSocket(tempPort, backlog);
            break;
          }
          else {
            socketServer = new ServerSocket(tempPort, backlog);
            if (socketLogger.isDebugEnabled())
              socketLogger.debug("Opened server socket on the port : " + tempPort);
            break;
          }
        }
        catch (BindException be) {
          // port already occupied, try next one.
          continue;
        }
        catch (Exception e) {
          // Only BindException moves on to the next port; any other failure, such as keystore
          // loading, ends the scan.
          throw new NestedBusException(e, "Error while binding anonymous ports");

        }
      }
      // Reached when every port in min..max was taken, or when min > max and the loop never ran.
      if (socketServer == null) {
        throw new Exception("Unable to open any port in the range between " + min + " and " + max);
      }
      return socketServer;
    }
  }

  /**
   * Opens the queue for messages and starts listening for incoming messages. The queue must not be
   * opened more than once.
   */
  public void open() {
    // Thread.start throws IllegalThreadStateException on a second call.
    start();
  }

  /**
   * Listen to socket calls and forward the messages to the MessageListener.
   */
  public void run() {
    try {
      if (socketLogger.isDebugEnabled())
        socketLogger.debug("Opened InboundQueue on uri " + uri + " for incoming documents");

      // Without a listener no connection is ever accepted and the thread ends at once.
      if (listener != null) {
        while (true) {
          try {
            // Blocks until a peer connects; closing socketServer makes it throw IOException, which
            // ends the loop.
            Socket incomingMessage = socketServer.accept();

            // Pass the new connection on to a reader thread and then listen
            // for more incoming messages yourself.
            SocketReader sr = new SocketReader(incomingMessage, listener, socketReaderAdministration);

            // Each connection gets its own thread so a slow reader never holds up accept. A
            // BusException while building a reader drops only that connection.
            sr.start();

          }
          catch (BusException be) {
            // Maybe logging should be done.......
          }
          catch (IOException e) {
            // when server socket is closed, the thread is dead...
            break;
          }
        }
      }
    }
    catch (ThreadDeath td) {
      // Rethrown so that stop() in close() ends the thread instead of being logged as an error
      // below.
      throw td;
    }
    catch (Throwable t) {
      if (socketLogger.isErrorEnabled())
        socketLogger.error("Unknown Error occurred while listening for documents.", t);
    }
  }

  /**
   * Closes the queue.
   */
  public void close() {
    if (socketLogger.isDebugEnabled())
      socketLogger.debug("Closed InboundQueue on uri " + uri);

    // Stop the listening thread and close the server socket.
    stop();
    try {
      // Closing the server socket also unblocks accept() if stop() has not taken effect yet.
      socketServer.close();
    }
    catch (IOException e) {
      if (socketLogger.isWarningEnabled())
        socketLogger.warn("Could not close ServerSocket of InboundQueue on uri " + uri, e);
    }

    // Close all readers of this queue.
    // Close them starting with the end of the vector in order to
    // avoid possible synchronization problems (an active reader
    // may delete itself from this vector when it's being closed).
    int numReaders = socketReaderAdministration.size();
    for (int i = numReaders - 1; i >= 0; i--) {
      SocketReader sr = (SocketReader) socketReaderAdministration.elementAt(i);
      sr.close();
    }

    // Yield the processor.
    Thread.currentThread();
    Thread.yield();

    // Unregister this queue with the transport provider.
    transportProvider.unregisterInboundQueue(this);
  }

  /**
   * @see com.valmeren.transport.IInboundQueue#getURI()
   */
  public URI getURI() {
    // Returns the rebuilt uri, with the resolved host and the bound port, not the uri given to the
    // constructor.
    return (uri);
  }
}
