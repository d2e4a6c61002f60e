/*
 * Sends a SOAP bootstrap request over multicast and blocks until a matching response arrives or a
 * timeout passes. The constructor finds the multicast group and port, opens up to two retriever
 * threads (one on the network, one bound to the loopback interface) and loads the request envelope
 * into the shared document. sendAndWait starts these threads, which resend the request every two
 * seconds. The first listener to see a GetBootStrapInfoResponse stores its node and wakes the
 * caller through the client's monitor. Both retrievers are then closed, and a stored node of zero
 * ends in a SocketTimeoutException.
 */
package com.valmeren.directory.soap;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.multicast.MulticastProtocol;
import com.valmeren.util.multicast.SOAPMulticastListener;
import com.valmeren.util.multicast.SOAPMulticastPoint;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/**
 * <p>Title: Multicast Client for LDAP</p>
 * <p>Description: Basic Multicast client used by LDAP Directory for sending and waiting for responses</p>
 * 
 * @see MulticastProtocol
 */
public class LDAPMulticastClient {
    private InetAddress multicastGroup;
    private int multicastPort;
    private Document document;
    private MulticastInfoRetriever multicastLocalloopRetriever = null;
    private MulticastInfoRetriever multicastNetworkRetriever = null;
    /**
     * Node number of the loaded request; stays 0 if loading the envelope fails.
     */
    private int requestNode = 0;
    /**
     * Stays 0 until a response is received; sendAndWait treats any value above 0 as success.
     */
    private int responsenode = 0;
    private static final String DIRECTORY_BOOT_STRAP = "DirectoryBootstrap";
    private static NetworkInterface localLoopInterface;

    static CordysLogger directoryLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP.Directory");

    public LDAPMulticastClient(Document document) throws java.net.UnknownHostException, java.io.IOException {
        this.document = document;
        initialize();
        prepareMulticastRequest(document);
    } // end of the constructor

    private void initialize() throws java.net.UnknownHostException, java.io.IOException {
        multicastGroup = MulticastProtocol.getMulticastGroup();
        multicastPort = MulticastProtocol.getMulticastPort();
        // Ports below 1024 are replaced, so a configured port of 80 becomes 3899.
        if (multicastPort < 1024)
            multicastPort = 3899;

        try {
          // The network retriever exists only when bus.socket.localloop is false; its IOException
          // is only logged, so the loopback retriever can still be tried.
          if (!EIBProperties.getBoolean("bus.socket.localloop")) {   
            multicastNetworkRetriever = new MulticastInfoRetriever(new SOAPMulticastPoint(multicastGroup, multicastPort, document),
                                                           "MulticastInfoRetriever");
          }
        }
        catch (IOException ioe){
          if (directoryLogger.isErrorEnabled()) directoryLogger.error("IOException", ioe );
        }
        
        try{
          multicastLocalloopRetriever = new MulticastInfoRetriever(new SOAPMulticastPoint( multicastGroup, 
                                                                    multicastPort, 
                                                                    document, 
                                                                    getLocalLoopInterface()), "MulticastInfoRetriever-localloop");               
        }
        catch ( IOException ioe ){
          // A loopback failure is rethrown only when no network retriever exists, so construction
          // fails only if neither retriever could be opened.
          if (multicastNetworkRetriever == null)
            throw ioe;
        }

    } // end of initialize

    /* Prepare the SOAP bootstrap request that is sent when requesting */
    private void prepareMulticastRequest(Document xmlDoc) {
        String strRequest = "<SOAP:Envelope " +
                								"xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                              "<SOAP:Body>" +
                                "<GetBootStrapInfo xmlns=\"http://schemas.cordys.com/1.1/bootstrap\">" +
                                "</GetBootStrapInfo>" +
                                "</SOAP:Body>" +
                              "</SOAP:Envelope>";
        byte[] requestBytesTemplate = null;
        try {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            requestBytesTemplate = strRequest.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
          requestBytesTemplate = strRequest.getBytes();
        }
        try {
            requestNode = xmlDoc.load(requestBytesTemplate);
        } catch (com.valmeren.xml.nom.XMLException xmle) {
        }
    } // end of prepareMulticastRequest

    /**
     * The loopback interface is looked up once and cached in a static field; synchronized so
     * concurrent clients share a single lookup.
     */
    private static synchronized NetworkInterface getLocalLoopInterface() throws IOException {
        if (localLoopInterface == null) {
            localLoopInterface = NetworkInterface.getByInetAddress(InetAddress
                    .getByName("127.0.0.1"));
        }
        return localLoopInterface;
    }
    
    /**
     * Synchronized because notifyAll requires holding this client's monitor, the same one
     * sendAndWait waits on.
     */
    private synchronized void receivedResponse(int soapMessage){
        responsenode = soapMessage ;
        notifyAll();
    }
    
    /**
     * Send the bootstrap request via multicast, and wait for the response
     * @return resposne to the request
     * @throws java.net.SocketTimeoutException
     * @throws java.io.IOException
     */
    public int sendAndWait() throws java.net.SocketTimeoutException, java.io.IOException {
        // The timeout is in milliseconds; a property value of 0 or less falls back to 30000.
        long pendingPeriod = new Long(EIBProperties.getProperty("ldap.multicast.timeout", "30000")).longValue();
        if (pendingPeriod <= 0) 
            pendingPeriod = 30000;
        return sendAndWait(pendingPeriod);
    }
    
    /**
     * Send the bootstrap request via multicast, and wait for the response
     * @return resposne to the request
     * @throws java.net.SocketTimeoutException
     * @throws java.io.IOException
     */
    public int sendAndWait(long pendingPeriod) throws java.io.IOException {
        if (multicastLocalloopRetriever != null)
            multicastLocalloopRetriever.start();
            
        if (multicastNetworkRetriever != null)
            multicastNetworkRetriever.start();
        
        synchronized (this) {
          try {
            // Returns on notify from receivedResponse, on timeout, or spuriously; the outcome is
            // decided afterwards from responsenode, not from why the wait ended.
            wait(pendingPeriod);
          }
          catch (InterruptedException e) {
            // Restores the interrupt status for the caller, then still closes the retrievers and
            // checks for a response.
            Thread.currentThread().interrupt();
          }
        }
        // Closing clears each retriever's sending flag so its resend loop ends, and closes its
        // multicast point.
        if (multicastNetworkRetriever!=null)
            multicastNetworkRetriever.close();
        if (multicastLocalloopRetriever!=null)
            multicastLocalloopRetriever.close();
            
        if (responsenode > 0)
            return responsenode ;
            
        throw new SocketTimeoutException("LDAPMultiCastClient receive timeout: " + pendingPeriod + " ms");
    } // end of the sendAndWait method

    // ---------------------------------------------------------------------------
    // ------------------ Inner class MulticastInfoRetriever --------------------
    // ---------------------------------------------------------------------------

    class MulticastInfoRetriever extends Thread implements SOAPMulticastListener {
        /**
         * Volatile because it is cleared from onReceive or close on other threads and read by the
         * run loop.
         */
        private volatile boolean sendingFlag = true;
        SOAPMulticastPoint soapMulticastPointRetriever = null;

        MulticastInfoRetriever(SOAPMulticastPoint soapMulticastPointRetriever, String name) {
            super(name);
            this.soapMulticastPointRetriever = soapMulticastPointRetriever;
            // Registering under DIRECTORY_BOOT_STRAP routes incoming bootstrap messages to
            // onReceive.
            this.soapMulticastPointRetriever.registerListener(DIRECTORY_BOOT_STRAP, this);
            this.soapMulticastPointRetriever.open();
        }

        public void run() {
            // Each pass sends the request and sleeps 2000 ms, so with the default 30000 ms timeout
            // about 15 requests go out per retriever before giving up.
            while (sendingFlag && ! Thread.interrupted()) {
                try {
                    soapMulticastPointRetriever.send(DIRECTORY_BOOT_STRAP, requestNode);
                    Thread.sleep(2000);
                } catch (IOException ex) {
                } catch (InterruptedException ie) {
                  // Thread.sleep clears the interrupt status when it throws, so it is set again
                  // here to make the loop check exit.
                  interrupt();
                }
            }
        } // end of run method

        public boolean onReceive(int soapMessage) {
            // A result above 0 means the message contains a GetBootStrapInfoResponse element;
            // other messages leave the flag set and the resending continues.
            if (com.valmeren.xml.nom.Find.firstMatch(soapMessage, "?<GetBootStrapInfoResponse>") > 0) {
               sendingFlag = false;
               receivedResponse(soapMessage);
               return false;
            }
            else return true;
        } // end of onReceive method

        void close() throws IOException {
            this.sendingFlag = false;
            if (soapMulticastPointRetriever != null) {
                soapMulticastPointRetriever.close();
            }
        }
    }
} // end of the main class
