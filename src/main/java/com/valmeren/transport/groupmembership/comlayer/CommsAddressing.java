package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.ConfigurationException;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Parses the XML in which the address/port information is stored.
 */
public class CommsAddressing {   
    
    private final boolean m_isMulticast;
    private final InetAddress m_endPoint;
    /**
     * Mutable only so setPorts can reassign it after construction; the other fields are fixed once
     * built.
     */
    private int m_port;
    private int m_ssPort;
    private final int m_timeToLive;
    
    /** 
     * Verifies and extracts information in the form of IP adress and port from
     * XML node and checks if all entries are valid
     * @param xmlConfig XML ComNode
     * @param isMulticast true if multicast
     * @throws ConfigurationException When the XML node is invalid
     */
    CommsAddressing(int xmlConfig, boolean isMulticast) throws ConfigurationException {
        final String hostName = Node.getAttribute(xmlConfig,"hostname");
        String ipAddress = Node.getAttribute(xmlConfig,"ipaddress"); 

        // A missing port or ssPort attribute defaults to 0, which passes the range checks below
        // even though the messages say the lower bound is 1.
        m_port = Node.getAttributeInt(xmlConfig,"port",0);
        m_ssPort = Node.getAttributeInt(xmlConfig,"ssPort",0);
        // A system property, when set, overrides the XML timetolive attribute; the attribute
        // itself defaults to 1.
        m_timeToLive = EIBProperties.getInteger("com.valmeren.transport.groupmembership.udp.ttl", 
                Node.getAttributeInt(xmlConfig, "timetolive", 1));
        
        if(m_port < 0 || m_port > 65535) {
            throw new ConfigurationException(
                    new StringBuffer("Invalid address string: " +
                            "port should be between 1 and 65535, but was: ").append(m_port).toString());
        }
        
        if(m_ssPort < 0 || m_ssPort > 65535) {
            throw new ConfigurationException(
                    new StringBuffer("Invalid address string: " +
                            "stateserver port should be between 1 and 65535, but was: ").append(m_ssPort).toString());
        }
        
        if(m_timeToLive < 1 || m_timeToLive > 255) {
            throw new ConfigurationException(
                    new StringBuffer("timeToLive argument is out of range. It should be between 1 and 255, but was: ").append(m_timeToLive).toString());
        }
        
       
        // Resolution order is explicit ipaddress, then hostname, then the local host address.
        if ( ipAddress == null || "".equals(ipAddress) ) {
            ////////////////////////////////////////////////////////////////////////// 
            // If the IP address is empty, resolve it based on the hostname field. //
            //////////////////////////////////////////////////////////////////////////
            try {
                InetAddress inetAddr = null;
                if ( hostName != null ) {
                    inetAddr = InetAddress.getByName(hostName);
                } 
                else {
                    inetAddr = InetAddress.getLocalHost();
                }
                ipAddress = inetAddr.getHostAddress();
            }
            catch(UnknownHostException ex) {
                throw new ConfigurationException(
                        new StringBuffer("Unable to resolve IP address for host ").append(hostName).toString());
            }            
        }
        
        // Only unicast addressing lets the property replace the address; a blank or
        // whitespace-only property value leaves the configured address in place.
        if ( !isMulticast ) {
            ////////////////////////////////////////////////////////////////////////////////////////// 
            // If the UDP network IP address is set in the properties, use that address.            //
            //////////////////////////////////////////////////////////////////////////////////////////
            String ip = EIBProperties.getProperty("com.valmeren.transport.groupmembership.udp.networkipaddress", ipAddress);
            if(ip != null && !ip.trim().equals("")) {
                ipAddress = ip;
            }
        }
                
        // The limit of 5 keeps any extra dotted part in the array, so "1.2.3.4.5" fails the length
        // check instead of being truncated. A host name that resolved above has already become
        // dotted text here.
        String[] IPParts = ipAddress.split("\\.",5);
        if(IPParts.length !=4) {
            throw new ConfigurationException(
                    new StringBuffer("Invalid address string. " +
                            "IP address should consists of 4 parts (e.g.: 127.0.0.1). It was configured as: ").append(ipAddress).toString());               
        }
        int[] parts = new int[4];
        // A non-numeric part throws NumberFormatException, not ConfigurationException.
        parts[0] = Integer.parseInt(IPParts[0]);
        parts[1] = Integer.parseInt(IPParts[1]);
        parts[2] = Integer.parseInt(IPParts[2]);
        parts[3] = Integer.parseInt(IPParts[3]);
        
        for(int i = 0; i < 4; i++) {
            if(parts[i] < 0 || parts[i] > 255) {
                throw new ConfigurationException(
                        new StringBuffer("Invalid address string. " +
                                "Each part of an IP address should range between 0 and 255 (e.g.: 127.0.0.1). It was configured as: ").append(ipAddress).toString());            
            }
        }
        m_isMulticast = isMulticast;
        if(m_isMulticast && (parts[0] < 224 || parts[0] > 244 || (parts[0] == 224 && parts[1] == 0 && parts[2] == 0 && parts[3] < 2)) ) {
            throw new ConfigurationException(
                    "Invalid multicast address string. It should range between 224.0.0.2 and 244.255.255.255");               
        }
            
        try {
            // The text is already a dotted numeric address here, so this builds the address
            // without a name lookup.
            m_endPoint = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            throw new ConfigurationException(
                    new StringBuffer("Could not resolve Inetaddress for IP address ").append(ipAddress).append(": ").append(e.getLocalizedMessage()).toString(), 
                    e);
        }
    }
    
    /**
     * Creates a new CommsAddressing instance using the specified information.
     * @param inetAddress 
     * @param isMulticast
     * @param timeToLive
     * @param ssPort
     */
    public CommsAddressing(InetSocketAddress inetAddress, boolean isMulticast, int timeToLive, int ssPort) {
        this.m_port = inetAddress.getPort();
        this.m_ssPort = ssPort;
        this.m_isMulticast = isMulticast;
        this.m_endPoint = inetAddress.getAddress();
        this.m_timeToLive = timeToLive;
    }

    /** 
     * Checks if address is multicast
     * @return m_isMulticast
     */
    public boolean isMultiCast() {        
        return m_isMulticast;
    }
    
    /**
     * @return the timeToLive
     */
    public int getTimeToLive() {
        return m_timeToLive;
    }

    /** 
     * Retrieves the endpoint of the address
     * @return m_endPoint
     */
    public InetSocketAddress getEndPoint() {
        // A new socket address is built on each call, so later setPorts calls are reflected.
        return new InetSocketAddress(m_endPoint, m_port);
    }
    /**
     * @return The port number of the embedded state server. 
     **/
    public int getStateServerPort() {
        return m_ssPort;
    }
    

    /** 
     * Set the port number; the state server port becomes the next port.
     * @param startPort
     */
    public void setPorts(int startPort) {
        m_port = startPort;
        m_ssPort = m_port + 1;
    }    
}
