/*
 * Wraps a MulticastSocket bound to the port of a given local endpoint and, when one is found, pins
 * it to the network interface that owns that endpoint's address. After construction,
 * joinMulticastGroup records the group and sets the time-to-live, and only then can send(data,
 * length) reach the group. The three-argument send works at any time. receive blocks for one
 * datagram and returns it in a fresh buffer of the configured maximum packet size. close leaves
 * the group if one was joined, closes the socket and clears the fields, and finalize calls close
 * as well.
 */
package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.ConfigurationException;
import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.EIBProperties;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * A class that encapsulates java's MulticastSocket class
 * to make it easier to handle multicastsockets for the
 * RMP protocol
 *
 */

public class MulticastClient
{
    
    /**
     * Read once at class load from a property, with 8192 as the default; a non-numeric value makes
     * Integer.parseInt throw during class initialization.
     */
    public static final int s_MAX_UDP_PACKET_SIZE = 
        Integer.parseInt(EIBProperties.getProperty("com.valmeren.transport.groupmembership.udp.maxpacketsize", "8192"));

    private InetSocketAddress m_group;    
    
    private InetSocketAddress m_localEndPoint;
    
    private NetworkInterface m_networkInterface = null;

    private MulticastSocket m_mcSocket;
    
    static {
        // Values below 4096 abort class initialization, so no client can be built with that
        // setting.
        if (s_MAX_UDP_PACKET_SIZE < 1024 * 4) {
            throw new IllegalArgumentException("Invalid value for com.valmeren.transport.groupmembership.udp.maxpacketsize in wcp.properties, it should be at least 4096");
        }
    }

    public InetSocketAddress getLocalEndPoint() {
        return m_localEndPoint;
    }

    public InetSocketAddress getGroup() {
        return m_group;
    }

    public MulticastClient(InetSocketAddress localEndpoint) throws ConfigurationException{
        try {
            // Binds only to the endpoint's port; the endpoint's address is used further down to
            // choose the network interface, not for binding.
            m_mcSocket = new MulticastSocket(localEndpoint.getPort());
        } catch (IOException ioEx) {
            throw new ConfigurationException(
                new StringBuffer("Failed to instantiate Multicast socket on end point ").append(localEndpoint).append(": ").append(ioEx.getLocalizedMessage()).toString() , 
                ioEx);
        }
        try {
            // Both buffers are sized for 100 maximum-size packets, e.g. 8192 * 100 = 819200 bytes;
            // a failure is only logged, and the socket keeps whatever sizes it had.
            m_mcSocket.setSendBufferSize(s_MAX_UDP_PACKET_SIZE * 100);
            m_mcSocket.setReceiveBufferSize(s_MAX_UDP_PACKET_SIZE * 100);
        } catch (SocketException soEx) {
            if (RMPLogger.getMessageTraceLogger().isWarningEnabled()) {
                RMPLogger.getMessageTraceLogger().warn("Could Not set buffer size." , soEx);
            }
        }
        if (RMPLogger.getMessageTraceLogger().isInfoEnabled()) {
            try {
                RMPLogger.getMessageTraceLogger().info(
                     new StringBuffer("Send Buffer Size=").append(m_mcSocket.getSendBufferSize()).append(":: Receive Buffer Size=").append(m_mcSocket.getReceiveBufferSize()).append(":: Maximum Packet size=").append(s_MAX_UDP_PACKET_SIZE).toString());
                
            }
            catch(SocketException soEx) {
                if (RMPLogger.getMessageTraceLogger().isWarningEnabled()) {
                    RMPLogger.getMessageTraceLogger().warn("Could Not Retreive buffer size" , soEx);
                }
            }
        }
        m_localEndPoint = localEndpoint;
        GroupCommunicator.writeTrace(RMPLogger.getCommunicationTraceLogger(), "MulticastClient: {0}", 
                new Object[]{m_localEndPoint}, 
                null,  
                Severity.DEBUG);                        
        try {
            // getByInetAddress returns null when no interface owns the address, for example a
            // wildcard address; the socket then keeps its default interface, and the null field is
            // passed on to joinGroup, which then uses that default.
            m_networkInterface = NetworkInterface.getByInetAddress(m_localEndPoint.getAddress());
            if (m_networkInterface != null) {
                m_mcSocket.setNetworkInterface(m_networkInterface);
            }
        } catch(SocketException sockEx) {
            throw new ConfigurationException(
                new StringBuffer("Failed to set the network interface for  Multicast socket on end point ").append(localEndpoint).append(": ").append(sockEx
                                             .getLocalizedMessage()).toString(), sockEx);
        }
    }
    
    /**
     * Join the multicast group specified in the multicast options.
     * @param option The multicast options.
     * @throws ConfigurationException IEC
     */
    public void joinMulticastGroup(RealMulticastOption option) throws ConfigurationException {
        if (option == null) {
            throw new ConfigurationException("Multicast options not specified.");
        }
        // Stored before the join so that the error message below can name the group.
        m_group = option.getMulticastAddress();
        try {
            m_mcSocket.joinGroup(m_group, m_networkInterface);
        } catch (IOException ioEx) {
            throw new ConfigurationException(new StringBuffer("Failed to join multicast group ").append(m_group).append(": ").append(ioEx.getLocalizedMessage()).toString(), ioEx);
        }
        
        try {
            // The time-to-live limits how many router hops outgoing multicast datagrams may take.
            m_mcSocket.setTimeToLive(option.getTimeToLive());
        } catch (IOException ioEx) {
            throw new ConfigurationException(new StringBuffer("Failed to set timetolive option for MulticastClient, configured timetolive was ").append(option.getTimeToLive()).append(": ").append(ioEx.getLocalizedMessage()).toString(), ioEx);
        }

        GroupCommunicator.writeTrace(RMPLogger.getCommunicationTraceLogger(), "MulticastClient: {0}: Joined multicast group {1}, timeToLive: {2}", 
                new Object[]{m_localEndPoint, m_group, new Integer(option.getTimeToLive())}, 
                null,  
                Severity.INFO);                        


    }

    /**
     * Send a message to the specified address.
     * @param data A byte array containing the serialization of a xml node.
     * @param length The length of the byte array.
     * @param address The destination address.
     * @throws GroupMembershipException IEC
     * @see com.valmeren.xml.nom.Node 
     */
    public void send(byte[] data, int length, InetSocketAddress address) throws GroupMembershipException {
        try {
            // length must not exceed data.length, or the DatagramPacket constructor throws;
            // because the catch takes any Exception, that error also surfaces as a
            // GroupMembershipException.
            DatagramPacket dgp = new DatagramPacket(data, length, address);
            m_mcSocket.send(dgp);
        } catch (Exception ex) {
            throw new GroupMembershipException(new StringBuffer("Failed to send datagrampacket to address ").append(address).append(": ").append(ex.getLocalizedMessage()).toString(), ex);
        }
    }

    /**
     * Send a multicast message.
     * @param data A byte array containing the serialized xml node.
     * @param length The length to send.
     * @throws GroupMembershipException IEC
     * @see com.valmeren.xml.nom.Node 
     */
    public void send(byte[] data, int length) throws GroupMembershipException {
        // Without a prior joinMulticastGroup there is no default destination, and after close the
        // group is null again.
        if (m_group == null) {
            throw new GroupMembershipException("No end point specified for this message, use send(data, length, address) or first join a multicast group");
        }
        try {
            DatagramPacket dgp = new DatagramPacket(data, length, m_group);
            m_mcSocket.send(dgp);
        } catch (Exception ex) {
            throw new GroupMembershipException(new StringBuffer("Failed to send datagrampacket to multicast group ").append(m_group).append(": ").append(ex.getLocalizedMessage()).toString(), ex);
        }
    }

    /**
     * Listen for multicast messages.
     * @return The received datagram packet.
     */
    
    public DatagramPacket receive() throws GroupMembershipException {
        // A new buffer is allocated on each call, so the returned packet owns its data; a datagram
        // longer than s_MAX_UDP_PACKET_SIZE is cut to that size, and getLength reports the bytes
        // actually kept.
        byte[] data = new byte[s_MAX_UDP_PACKET_SIZE];
        DatagramPacket dgp = new DatagramPacket(data, data.length);
        if (m_mcSocket == null) {
            throw new GroupMembershipException("Cannot receive messages, MulticastClient was already closed");
        }
        try {
            // Blocks until a datagram arrives; closing the socket from another thread makes this
            // call throw, which is wrapped as a GroupMembershipException.
            m_mcSocket.receive(dgp);
        } catch (IOException ex) {
            throw new GroupMembershipException(new StringBuffer("Failed to receive datagrampacket: ").append(ex.getLocalizedMessage()).toString(), ex);
        }
       
        return dgp;
    }

    /**
     * Releases the socket if the instance is garbage collected without close having been called.
     */
    protected void finalize() {
        close();
    }
    
    /**
     * close the multicast client.
     *
     */
    public void close() {
        // Makes close idempotent, so a second call, or the finalizer after an explicit close, does
        // nothing.
        if (m_mcSocket == null) {
            return;
        }
        try {
            if (m_group != null) {
                // A failure to leave the group is ignored so that the socket is still closed.
                m_mcSocket.leaveGroup(m_group.getAddress());
            }
        } catch (IOException ex) {
            //swallow exception.
        }
        m_mcSocket.close();
        // receive checks this null to report a closed client; the three-argument send has no such
        // check, but its catch wraps the resulting NullPointerException.
        m_mcSocket = null;
        m_group = null;
        m_localEndPoint = null;
    }

}
