/*
 * Runs forever, serving reads from client connections through one selector. Each pass replaces the
 * selector if it has been closed, re-registering the remembered channels on the new one. It then
 * registers channels newly queued in the connection list and blocks in select. When select returns
 * it may send a test packet over the pinger socket, then hands each ready key to serveRequest.
 * That method reads into a pooled buffer and passes the bytes, the super list and the key to the
 * client request builder. A channel that reaches end of stream or throws is cancelled, forgotten
 * and closed.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.communication.NetworkPingerSocket;
import com.valmeren.applicationconnector.catsclouder.interfaces.IBuildClientRequest;
import com.valmeren.applicationconnector.catsclouder.interfaces.IHandleError;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * 
 * This class is used by the system to read requests off the clients connected
 * to the connector service instance.
 * 
 * </p>
 * 
 */
class ReadWriteThread extends Thread {
    private SocketChannel channel = null;
    private Selector readSelector = null;
    private ConnectionList acceptedConnections = null;
    private SuperList superList = null;
    private IBuildClientRequest clientRequestBuilder = null;
    private final int BUFF_SIZE = 4096;
    private int hitNumber = 0;
    /**
     * Goes up once for each channel registered and down once for each channel closed in
     * serveRequest; reaching zero closes the selector.
     */
    private int numOfChannels = 0;
    private IHandleError errorHandler = null;
    /**
     * Holds every registered open channel, keyed by its toString, so the channels can be
     * registered again on a new selector.
     */
    private Hashtable oldChannels = new Hashtable();

    public ReadWriteThread(Selector readSelector,
	    ConnectionList acceptedConnections, SuperList superList,
	    IBuildClientRequest clientRequestBuilder, IHandleError errorHandler)
	    throws Exception {

	super("Reader-Writer");
	this.setPriority(Thread.NORM_PRIORITY - 1);
	this.readSelector = readSelector;
	this.acceptedConnections = acceptedConnections;
	this.superList = superList;
	this.clientRequestBuilder = clientRequestBuilder;
	this.errorHandler = errorHandler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
	NetworkPingerSocket nts = new NetworkPingerSocket();
	long current;
	long previous = System.currentTimeMillis();
	while (true) {

	    if (CatsClouderLogger.ENABLED)
		CatsClouderLogger
		.logConsole(" In while loop of readwritethread of clustermanager");
	    try {

		// The selector is closed either by the NoRouteToHostException handler below or by
		// serveRequest when the last channel closes, so the next pass always rebuilds it here.
		if (!this.readSelector.isOpen()) {
		    // the selector has been closed; replace it with a new one
		    if (CatsClouderLogger.ENABLED) {
			CatsClouderLogger.logConsole(" LOOKS LIKE A FAKE SELECTOR");
		    }
		    readSelector.close();
		    readSelector = Selector.open();
		    // The connection list gets the new selector before the old channels are re-registered
		    // on it.
		    this.acceptedConnections.updateSelector(readSelector);
		    reRegisterOldChannels(readSelector);
		    if (CatsClouderLogger.ENABLED) {
			CatsClouderLogger
			.logConsole("GOT A NEW SELECTOR in ReadWriteThread and also updated the connecionlist selector of cluster manager");
		    }
		}
		registerNewChannels();

		// Blocks until a registered channel is readable. The test send below runs only after
		// select returns, so the gap between sends can exceed 10 seconds. For example, with
		// previous at 0 and select returning at 12000 ms, data is sent and previous becomes 12000.
		int iKeysReady = this.readSelector.select();

		// send test data over the pinger socket at most every 10 seconds
		current = System.currentTimeMillis();
		if (current - previous > 10000L) {
		    nts.sendData("test_data".getBytes());

		    // update the current time
		    previous = current;
		}
		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger.logConsole("network is up");
		}
		if (iKeysReady > 0) {
		    acceptPendingRequests();
		}					
	    } catch (NoRouteToHostException nhe) {
		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger
		    .logConsole(" DETECTED A NETWORK BREAK");
		}
		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger.logConsole("CLOSING OUR SELECTOR");
		}
		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger.logConsole(nhe);
		}
		try {
		    readSelector.close();
		}
		catch (IOException ioe) {
		    if (CatsClouderLogger.ENABLED)
			CatsClouderLogger.logConsole("could not close selector");
		}
	    } catch (Exception ex) {
		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger.logConsole(ex);
		}
	    }
	} // while ends
    }

    protected void reRegisterOldChannels(Selector updatedSelector)
    throws Exception {

	SocketChannel[] oldChannelArr = new SocketChannel[oldChannels.size()];
	oldChannels.values().toArray(oldChannelArr);

	for (int i = 0; i < oldChannelArr.length; i++) {
	    oldChannelArr[i].register(updatedSelector, SelectionKey.OP_READ);
	}

	if (CatsClouderLogger.ENABLED) {
	    CatsClouderLogger.logConsole(" reregistered the old channels ********");
	}
    }

    protected void registerNewChannels() throws Exception {
	SocketChannel channel = null;

	// Drains the queue until removeFirst returns null.
	while (null != (channel = acceptedConnections.removeFirst())) {
	    // A channel must be non-blocking before it can be registered with a selector.
	    channel.configureBlocking(false);
	    channel.register(this.readSelector, SelectionKey.OP_READ);
	    oldChannels.put(channel.toString(), channel);
	    numOfChannels++;
	}
    }

    protected void acceptPendingRequests() throws Exception {
	Set readyKeys = this.readSelector.selectedKeys();
	Iterator i = readyKeys.iterator();

	while (i.hasNext()) {
	    SelectionKey key = (SelectionKey) i.next();
	    // Removing the key from the selected set stops it from being served again after the next
	    // select.
	    i.remove();
	    serveRequest(key);
	}
    }

    public void serveRequest(SelectionKey key) throws Exception {
	SocketChannel incomingChannel = (SocketChannel) key.channel();
	Exception catchedException = null;
	boolean channelClosed = false;
	try {
	    ByteBuffer readBuffer = ByteBufferPool.getFreeByteBuffer(BUFF_SIZE);
	    // A single read, so at most BUFF_SIZE (4096) bytes reach the builder per call.
	    int bytesRead = incomingChannel.read(readBuffer);
	    // Flipping lets the builder read from position 0 up to the bytes read. On end of stream
	    // the buffer is empty but is still passed on.
	    readBuffer.flip();
	    if (bytesRead < 0) {
		// the channel has been closed by the other end
		channelClosed = true;
	    }
	    clientRequestBuilder.buildClientRequest(readBuffer, superList,
		    key);
	} catch (CatsClouderException cce) {

	    if (CatsClouderLogger.ENABLED) {
		CatsClouderLogger.logConsole("catsclouder exception");
	    }

	    if (CatsClouderLogger.ENABLED) {
		CatsClouderLogger.logConsole(cce.getExceptionMessage());
	    }

	    // This path leaves catchedException null, so the channel stays open unless end of stream
	    // was also seen.
	    errorHandler.handleError(cce.getClientRequest(), cce);

	} catch (Exception e) {
	    catchedException = e;
	}
	// Cancel the key!!
	finally {
	    if (catchedException != null || channelClosed) {

		key.cancel();
		oldChannels.remove(incomingChannel.toString());
		incomingChannel.close();

		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger
		    .logConsole(" Cancelled the KEY --------------->");
		}

		numOfChannels--;

		if (CatsClouderLogger.ENABLED) {
		    CatsClouderLogger.logConsole(new StringBuffer().append(
			    " *****---->Number of channels open are ").append(
				    numOfChannels).toString());
		}

		if (numOfChannels == 0) {
		    readSelector.close();
		}

		// clean up the previous request
		this.clientRequestBuilder.dropLastRequest(key);

	    }
	}
    }
}
