/*
 * Sends messages to one remote URI through a replaceable socket writer whose class is chosen once
 * per JVM by bus.socket.nio. A failed send is retried once on the current writer, then once on a
 * freshly connected writer. If that also fails, the queue stamps invalidAt and refuses sends for
 * MINIMUM_DOWN_TIME milliseconds. After that window the next send's isInvalidatedRecently call
 * rebuilds the writer first. disable and enable toggle a flag that both send and createWriter
 * check.
 */
package com.valmeren.transport.socket;

import com.valmeren.exception.BusException;
import com.valmeren.exception.NestedBusException;
import com.valmeren.transport.IOutboundQueue;
import com.valmeren.transport.Message;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.IOException;

class OutboundQueue implements IOutboundQueue {

  private static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");

  /* class variables */
  private URI uri;
  private ISocketWriter writer;
  /**
   * Read once at class load, so later changes to bus.socket.nio affect no queue. "true" in any
   * letter case selects NSocketWriter; anything else selects SocketWriter.
   */
  private static boolean useNSocketWriter =
      new Boolean(EIBProperties.getProperty("bus.socket.nio", "false")).booleanValue();
  /**
   * -1 means usable; otherwise the time in milliseconds when a failed reconnect or disable() last
   * invalidated the queue.
   */
  private volatile long invalidAt = -1;
  /**
   * Length in milliseconds of the window after invalidation in which sends fail at once (default
   * 2000).
   */
  private final static int MINIMUM_DOWN_TIME =
      EIBProperties.getInteger("bus.socket.minimumdowntime", 2000);
  private volatile boolean enabled = true;

  /**
   * Create an instance of OutboundQueue for the specified URI.
   */
  OutboundQueue(URI uri) throws BusException {
    this.uri = uri;
    try {
      createWriter();
    }
    catch (IOException ioe) {
      throw new NestedBusException(ioe, "Could not create Socket Writer for URI '" + uri + "'");
    }
    if (socketLogger.isDebugEnabled())
      socketLogger.debug("Created OutboundQueue on uri " + uri);
  }

  /**
   * @see com.valmeren.transport.IOutboundQueue#send(com.valmeren.transport.Message)
   */
  public void send(Message message) throws BusException {
    long startTime = System.currentTimeMillis();

    // This check runs before the enabled check and may itself reconnect. With the default 2000, an
    // invalidAt 1500 ms ago makes this send throw, while 2500 ms ago triggers a new writer and the
    // send goes on.
    if (isInvalidatedRecently())
      throw new BusException("Could not create Socket Writer for URI '" + uri
          + "', because queue was closed before " + (System.currentTimeMillis() - invalidAt)
          + " milliseconds back.");

    if (!enabled)
      throw new BusException("Could not create Socket Writer for URI '" + uri
          + "', because queue is disabled.");

    if (socketLogger.isDebugEnabled()) {
      socketLogger.debug("Now sending " + message.getText().length + " bytes to " + uri);
    }

    try {
      writer.send(message);
    }
    catch (IOException ioe) {
      // The lock stops concurrent failing senders from each replacing the writer. A thread that
      // waited here re-checks invalidation, because another thread may have just marked the queue
      // down.
      synchronized (this) {
        if (isInvalidatedRecently())
          throw new BusException("Could not create Socket Writer for URI '" + uri
              + "', because queue was closed before " + (System.currentTimeMillis() - invalidAt)
              + " milliseconds back.");

        // Reads the writer field again, so if another thread replaced the writer while this one
        // waited, the retry uses the new one.
        try {
          writer.send(message);
        }
        catch (IOException e) {
          // A BusException from createWriter on a disabled queue is not caught below and passes
          // straight out of send.
          try {
            writer.close();
            createWriter();
            writer.send(message);
          }
          catch (IOException ioe2) {
            if (socketLogger.isWarningEnabled())
              socketLogger.warn(" Failed to create new socket. Thread called by "
                  + Thread.currentThread().getName() + ". Time taken is "
                  + (System.currentTimeMillis() - startTime));
            // Starts the down window, during which sends fail fast without touching the network.
            invalidAt = System.currentTimeMillis();
            throw new NestedBusException(ioe2, "Could not create Socket Writer for URI '" + uri + "'");
          }
        }
      }
    }
  }

  /**
   * Returns true only inside the down window. Once it has passed, it reconnects under the lock and
   * returns false, or restarts the window and throws if the reconnect fails.
   */
  boolean isInvalidatedRecently() throws BusException {

    if (invalidAt == -1) {
      return false;
    }
    else if (System.currentTimeMillis() - invalidAt <= MINIMUM_DOWN_TIME) {
      return true;
    }
    else {
      synchronized (this) {
        try {
          createWriter();
        }
        catch (IOException exception) {
          invalidAt = System.currentTimeMillis();
          throw new NestedBusException(exception, "Could not create Socket Writer for URI '" + uri
              + "'");
        }
      }
      return false;
    }
  }

  boolean shouldBeClosed() {
    return writer.shouldBeClosed();
  }

  void close() {
    writer.close();

    if (socketLogger.isDebugEnabled())
      socketLogger.debug("Closed OutboundQueue on uri  " + uri);
  }

  /**
   * @see com.valmeren.transport.IOutboundQueue#getURI()
   */
  public URI getURI() {
    return (uri);
  }

  /**
   * Disable the queue and close the writer. Until it is enabled no other server interaction will be
   * issued.
   */
  public void disable() {
    enabled = false;
    // Sends then fail fast for MINIMUM_DOWN_TIME; after that, the rebuild in isInvalidatedRecently
    // throws because the queue is disabled, until enable() is called.
    invalidAt = System.currentTimeMillis();
    writer.close();
  }

  /**
   * Enables the outbound queue. This will let it in an ACTIVE state
   */
  public void enable() {
    enabled = true;
    invalidAt = -1;
  }

  private void createWriter() throws IOException, BusException {
    if (!enabled) {
      throw new BusException("Could not create Socket Writer for URI '" + uri
          + "', because queue is disabled.");
    }

    if (useNSocketWriter)
      writer = new NSocketWriter(uri);
    else
      writer = new SocketWriter(uri);

    // A successful connect clears any invalidation, so later sends proceed normally.
    invalidAt = -1;
  }

}
