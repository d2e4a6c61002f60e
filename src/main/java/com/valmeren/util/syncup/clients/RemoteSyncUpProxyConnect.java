/*
 * Listens on the first configured local address that can be bound and turns each accepted
 * connection into a RemoteSyncUpProxy for the given MasterSyncUp. The constructor binds the server
 * socket, and run() then accepts connections until the thread is interrupted.
 */
package com.valmeren.util.syncup.clients;

import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.internal.IConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RemoteSyncUpProxyConnect extends Thread
{
    private InetSocketAddress[] m_myAddresses;
    private MasterSyncUp m_masterSyncUp;
    private ServerSocket m_sSocket;

    public RemoteSyncUpProxyConnect(MasterSyncUp master, IConfiguration config) throws SyncUpException
    {
        m_myAddresses = RemoteSyncUp.getRemoteAddresses(config, true);
        m_masterSyncUp = master;

        // Tries the addresses in configuration order and keeps the first one that binds; e.g. if
        // the first port is in use and the second is free, the second is used.
        for (int x = 0; x < m_myAddresses.length; x++)
        {
            try
            {
                m_sSocket = new ServerSocket(m_myAddresses[x].getPort(), 0, m_myAddresses[x].getAddress());
                break;
            }
            catch (IOException ex)
            {
                m_sSocket = null;
                continue;
            }
        }

        // An empty address list is not an error: the socket stays null and isEnabled reports
        // false.
        if ((m_sSocket == null) && (m_myAddresses.length != 0))
        {
            throw new SyncUpException("Failed to create serversocket on address " + (m_myAddresses.length == 0 ? "" : m_myAddresses[0])
                    + " (# addresses: " + m_myAddresses.length + ")");
        }
    }

    public boolean isEnabled()
    {
        return m_sSocket != null;
    }

    public void closeSocket()
    {
        try
        {
            m_sSocket.close();
        }
        catch (IOException ex)
        {
            // Ignore
        }
    }

    public void run()
    {
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                Socket sock = m_sSocket.accept();
                // The new proxy registers itself with the master, so no reference is kept here;
                // connections whose setup fails are dropped.
                new RemoteSyncUpProxy(sock, m_masterSyncUp);
            }
            catch (SyncUpException ex)
            {
                // Do nothing
            }
            catch (IOException ex)
            {
                // Do nothing
            }
        }
    }
}
