package com.valmeren.transport.socket;

import com.valmeren.transport.Message;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * NIO writer: the connect blocks, then writes run non-blocking and are driven by a selector.
 */
class NSocketWriter implements ISocketWriter {
  /**
   * Messages are written in chunks of at most this size; e.g. 20000 bytes go out as 8192 + 8192 +
   * 3616.
   */
  private static final int BUFFER_SIZE = 8192;
  private static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");

  /* variables */
  private URI uri;
  private long lastWritten;
  private boolean compress;
  private volatile boolean enabled = true;

  private Selector writeSelector = null;
  private Selector readSelector = null;

  private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

  private SocketChannel channel;

  NSocketWriter(URI uri) throws IOException {
    this.uri = uri;

    // The "zip" prefix also matches "zipssl", so both compress.
    this.compress = uri.getProtocol().startsWith("zip");

    String host = uri.getHost();
    if (host == null) {
      if (socketLogger.isErrorEnabled())
        socketLogger.error("Host name not specified in the uri " + uri);
      // A missing host is reported as UnknownHostException, so callers see it as an IOException.
      throw new UnknownHostException("Host not specified in uri " + uri);
    }

    if (EIBProperties.getBoolean("bus.socket.localloop")) host = "127.0.0.1";

    int port = uri.getPort();
    // Port 0 is rejected here, unlike InboundQueue, where it means pick a free port.
    if (port <= 0) {
      if (socketLogger.isErrorEnabled())
        socketLogger.error("Invalid port number ( " + port + " ) specified in the  uri " + uri);
      throw new IOException("Missing or negative port number in uri " + uri);
    }

    channel = SocketChannel.open();
    channel.connect(new InetSocketAddress(host, port));

    // Since the write Operation is a non blocking one,
    // the finishconnect ensures that the connect is established.
    // before using the channel for operations.
    channel.finishConnect();
    // Must precede register, which throws IllegalBlockingModeException on a blocking channel.
    channel.configureBlocking(false);

    writeSelector = Selector.open();
    channel.register(writeSelector, SelectionKey.OP_WRITE);

    // This selector is used to detect the peer has closed the socket pretty early
    // than the first select on any write.
    // for other alternatives. With a channel in non blocking mode,
    // the isconnected and remoteaddress is not reliable checks.
    readSelector = Selector.open();
    // This writer never reads, so any read readiness (incoming bytes or end of stream) makes
    // shouldBeClosed return true.
    channel.register(readSelector, SelectionKey.OP_READ);

    // Set the TCP no delay property for this socket
    // and set the linger to 0 (i.e close the socket immediately
    Socket writerSocket = channel.socket();

    try {
      writerSocket.setTcpNoDelay(true);
    }
    catch (SocketException se) {
      if (socketLogger.isWarningEnabled())
        socketLogger.warn("Could not set tcp-no-delay for the writing socket  " + writerSocket, se);
    }

    // if the linger is set, then the no of seconds has to be
    // specified as the second parameter, otherwise 0.
    try {
      // Linger 0 makes close reset the connection at once, discarding unsent data.
      writerSocket.setSoLinger(true, 0);
    }
    catch (SocketException se) {
      if (socketLogger.isWarningEnabled())
        socketLogger.warn("Could not enable socket linger for the writing socket " + writerSocket, se);
    }
  }

  public URI getURI() {
    return (uri);
  }

  /**
   * Returns true if the writer is closed, the peer has sent data or closed the socket, or the
   * socket has been idle for longer than 90% of the socket timeout.
   */
  public boolean shouldBeClosed() {
    try {
      // selectNow never blocks.
      if (!enabled || readSelector.selectNow() > 0) {
        return true;
      }
    }
    catch (IOException ioe) {
      return true;
    }

    // lastWritten stays 0 until the first send, so a fresh writer never expires for idleness.
    if (lastWritten > 0) {
      long periodSinceLastUsed = System.currentTimeMillis() - lastWritten;
      // e.g. a SOCKET_TIMEOUT of 60000 gives a limit of 54000 ms.
      long maximumPeriod = (long) ((double) SocketReader.SOCKET_TIMEOUT * 0.90d);

      if (periodSinceLastUsed > maximumPeriod) {
        return true;
      }
    }

    return false;
  }

  /**
   * Sends a message across the socket. An IOException is thrown if the writer should be closed or
   * the message could not be written.
   */
  public void send(Message message) throws IOException {

    // A bare IOException tells OutboundQueue to retry or reconnect.
    if (shouldBeClosed()) throw new IOException();

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(os);

    // The whole message is serialized in memory first, so its length is known before chunking.
    SocketProtocol.write(dos, message, compress);
    dos.flush();

    byte[] dataToSend = os.toByteArray();
    interruptableSend(dataToSend);

    lastWritten = System.currentTimeMillis();
  }

  /**
   * Writes the data in chunks of the buffer size through the non blocking channel. Writing stops
   * when the writer is closed from another thread.
   */
  private synchronized void interruptableSend(byte[] dataToSend) throws IOException {
    // Synchronized so that close() waits for a write in progress before closing the channel.
    int cursor = 0;
    while (enabled && (cursor < dataToSend.length)) {

      buffer.clear();
      int batchSize = Math.min(buffer.capacity(), dataToSend.length - cursor);
      buffer.put(dataToSend, cursor, batchSize);
      // Together with rewind this acts like flip(): position 0, limit at the bytes just put.
      buffer.limit(batchSize);
      buffer.rewind();

      cursor += batchSize;

      while (enabled && buffer.remaining() != 0) {
        // Returns when the channel is writable or close() calls wakeup; after a wakeup no key is
        // selected and enabled is checked again.
        writeSelector.select();

        Set selectedKeys = writeSelector.selectedKeys();
        Iterator it = selectedKeys.iterator();

        if (it.hasNext()) {
          SelectionKey selKey = (SelectionKey) it.next();
          it.remove();

          if (selKey.isValid() && selKey.isWritable()) {
            SocketChannel wChannel = (SocketChannel) selKey.channel();
            // A non-blocking write may take only part of the buffer; the loop selects again for
            // the rest.
            wChannel.write(buffer);
          }
        }
      }
    }

    // All data has been written.
    if (buffer.remaining() <= 0 && cursor >= dataToSend.length) {
      return;
    }

    // the socket must have been closed in other thread.
    throw new SocketException("Problem occurred when writing to the socket");
  }

  /**
   * Closes this writer.
   */
  public void close() {
    // Cleared before wakeup so the woken select loop sees it and leaves interruptableSend,
    // releasing the lock taken below.
    enabled = false;
    writeSelector.wakeup();
    synchronized (this) {
      closeQuietly(writeSelector);
      closeQuietly(readSelector);
      closeQuietly(channel);
    }
  }

  private static void closeQuietly(Closeable resource) {
    try {
      resource.close();
    }
    catch (IOException ioe) {
      if (socketLogger.isWarningEnabled())
        socketLogger.warn("Could not close the writer resource " + resource, ioe);
    }
  }

  protected void finalize() throws Throwable {
    writeSelector.close();
    readSelector.close();
    channel.close();
  }

}
