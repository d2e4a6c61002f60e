package com.valmeren.transport.msmq;

import com.valmeren.exception.BusException;
import com.valmeren.transport.URI;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

/**
 * Implements the MSMQ transactions for a given queue.
 * It opens the MSMQ queue and performs the read/write operations on it.
 */
class MessageQueue {
    /**
     * Bit flags that may be combined; the constructor keeps them for open().
     */
    static final int TRANSACTIONAL = 1;
    static final int READ_ACCESS = 2;
    static final int WRITE_ACCESS = 4;

    // Path of the queue
    private String pPathName;

    // Handle of the opened queue
    private int hQueue;

    private int flags;
    /**
     * Read timeout in milliseconds, used unless the bus.queue.read.timeout property overrides it.
     */
    private int timeout = 1000;

    static CordysLogger msmqLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.Transport.MSMQ");

    /**
     * Creates a message queue object
     * @param uri Defines the location of the MSMQ queue and has following format: msmq://<machine>/private$/<queue>.
     * @exception BusException
     */
    MessageQueue(URI uri, int flags) throws BusException {
        this.flags = flags;

        // Host and path are both required, because together they form the native path name.
        if ((uri.getHost() == null) || (uri.getHost().length() == 0)) {
            throw new BusException("URI " + uri + " does not contain a valid MSMQ server name.");
        }

        if ((uri.getPath() == null) || (uri.getPath().length() == 0)) {
            throw new BusException("URI " + uri + " does not contain a valid MSMQ queue name.");
        }

        // Convert URI in a Path Name for the queue
        pPathName = (new String(uri.getHost() + "\\" + uri.getPath())).replace('/', '\\');
        // Drops one trailing backslash, so "host" plus "private$/q/" gives "host\private$\q".
        if (pPathName.lastIndexOf('\\') == pPathName.length() - 1) {
            pPathName = pPathName.substring(0, pPathName.length() - 1);
        }

        if (msmqLogger.isInfoEnabled()) {
            msmqLogger.info("Converting URI " + uri + " into MSMQ queue name results in queue name "
                    + pPathName);
        }

        // Set the read timeout. It defaults to 1000 ms, but can be customized using properties.
        try {
            // A missing property or one that is not a number leaves the 1000 ms default in place.
            timeout = Integer.parseInt(EIBProperties.getProperty("bus.queue.read.timeout"));
        } catch (NullPointerException npe) {}
        catch (NumberFormatException nfe) {}

        // Open the queue
        open();

        if (msmqLogger.isInfoEnabled()) {
            msmqLogger.info("Opened the queue" + pPathName);
        }
    }


    /**
     * Tries to open the queue
     */
    void open() throws BusException {
        hQueue = MSMQHost.open(pPathName, flags);
    }


    /**
     * Closes the queue.
     */
    void close() {
        MSMQHost.close(hQueue);
    }


    /**
     * Writes a message to the queue
     * @param message Byte array containing the message to write to the queue.
     * @exception BusException
     */
    void write(byte[] message) throws BusException {
        MSMQHost.write(hQueue, message);
    }


    /**
     * Reads a message from the queue
     * @return Byte array containing the message that was read.
     * @exception BusException
     */
    byte[] read() throws BusException {
        return MSMQHost.read(hQueue, timeout);
    }

}
