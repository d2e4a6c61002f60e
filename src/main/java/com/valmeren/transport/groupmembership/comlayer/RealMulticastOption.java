/*
 * Carries a multicast group address, a local address and a time-to-live, as read by
 * MulticastClient.joinMulticastGroup.
 */
package com.valmeren.transport.groupmembership.comlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RealMulticastOption {

    private InetSocketAddress m_group;
    
    private InetAddress m_localAddress;
    
    private int m_timeToLive;
    
    public InetSocketAddress getLocalAddress() {
        // Pairs the local address with the group's port, e.g. group port 5000 gives local:5000.
        return new InetSocketAddress(m_localAddress, m_group.getPort());
    }
    public InetSocketAddress getMulticastAddress() {
        return m_group;
    }
    public int getTimeToLive() {
        return m_timeToLive;
    }
    public RealMulticastOption(InetSocketAddress group, InetAddress localAddress, int timeToLive) {
        this.m_group = group;
        m_localAddress = localAddress;
        m_timeToLive = timeToLive;
    }
    
}
