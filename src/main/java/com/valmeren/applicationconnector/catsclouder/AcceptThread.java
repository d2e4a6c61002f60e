/*
 * Listens on a non-blocking server socket bound to the cluster manager address and pushes each
 * accepted connection onto a shared ConnectionList. The constructor binds the channel and
 * registers it for accept readiness on the selector it is given. run then loops on select and
 * drains the selected keys through acceptPendingConnections until kill clears the enabled flag.
 */
package com.valmeren.applicationconnector.catsclouder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

class AcceptThread extends Thread {
    private ServerSocketChannel ssc = null;
    private Selector connectSelector = null;
    private ConnectionList acceptedConnections = null;
    /**
     * Loop flag for run; only kill clears it, through setState.
     */
    private boolean enabled = true;

    public AcceptThread(Selector connectSelector,
                        ConnectionList list,
                        int port) throws Exception {
        super("Acceptor");
        this.connectSelector = connectSelector;
        acceptedConnections = list;
        ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);
        InetSocketAddress address =
            new InetSocketAddress(InetAddress.getByName(ClusterManagerProperties.CLUSTER_MANAGER_IP),
                                  port);
        ssc.socket().bind(address);
        // Registration must come after configureBlocking(false), because a channel in blocking
        // mode cannot be registered with a selector.
        ssc.register(this.connectSelector, SelectionKey.OP_ACCEPT);
    }

    public void run() {
        if (CatsClouderLogger.ENABLED) {
            CatsClouderLogger.logConsole("started connection accept thread");
        }
        while (enabled) {
            try {
                if (CatsClouderLogger.ENABLED) {
                    CatsClouderLogger.logConsole(" In while loop of acceptthread of cluster manager");
                }
                // Blocks until the server channel is ready or the selector is woken; kill closes
                // the selector, which wakes this call.
                int readyKeys = connectSelector.select();
                if (readyKeys == 0) {
                    // select returned without ready keys: replace the selector
                    if (CatsClouderLogger.ENABLED) {
                        CatsClouderLogger.logConsole(" LOOKS LIKE A FAKE SELECTOR IN ACCEPT THREAD of cluster manager");
                    }
                    // From here on the thread uses its own new selector, not the one passed to the
                    // constructor.
                    connectSelector.close();
                    connectSelector = Selector.open();
                    ssc.register(connectSelector, SelectionKey.OP_ACCEPT);
                    if (CatsClouderLogger.ENABLED) {
                        CatsClouderLogger.logConsole("GOT A NEW SELECTOR IN ACCEPTTHREAD of cluster manager");
                    }
                }
                acceptPendingConnections();
            } catch (Exception ex) {
                if (CatsClouderLogger.ENABLED) {
                    CatsClouderLogger.logConsole(ex);
                }
            }
        }
    }

    protected void acceptPendingConnections() throws Exception {
        Set readyKeys = connectSelector.selectedKeys();
        Iterator i = readyKeys.iterator();
        while (i.hasNext()) {
            SelectionKey key = (SelectionKey)i.next();
            // The selector never clears its selected-key set itself, so without this removal the
            // same key would be handled again on the next pass.
            i.remove();
            ServerSocketChannel readyChannel = (ServerSocketChannel)key.channel();
            Socket incomingSocket = readyChannel.accept().socket();
            SocketChannel incomingChannel = incomingSocket.getChannel();
            acceptedConnections.push(incomingChannel);
            if (CatsClouderLogger.ENABLED) {
                CatsClouderLogger.logConsole("pushed in a connection");
            }
        }
    }

    /**
     * Closes the socket and channel and clears the flag before closing the selector, so the loop
     * wakes from select and finds enabled already false; any error is only logged.
     */
    public void kill() {
        try {
            if (CatsClouderLogger.ENABLED) {
                CatsClouderLogger.logConsole("killing acceptor thread");
            }
            ssc.socket().close();
            ssc.close();
            setState(false);
            connectSelector.close();
        } catch (Exception e) {
            if (CatsClouderLogger.ENABLED) {
                CatsClouderLogger.logConsole(e);
            }
        }
    }

    private void setState(boolean stateToSet) {
        this.enabled = stateToSet;
    }
}
