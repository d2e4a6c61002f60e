package com.valmeren.util.syncup.internal;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

public class LDAPConfiguration implements IConfiguration
{
    private final LDAPDirectory m_ldap;
    private final String m_monitorName;
    /**
     * One shared document for all instances. Every temporary node built here must be deleted, or
     * it stays in that document.
     */
    private static final Document s_doc = new Document();

    /**
     * Create a new instance of this class with a given ldap connection.
     *
     * @param ldap
     *            The ldap connection.
     */
    public LDAPConfiguration(LDAPDirectory ldap)
    {
        m_ldap = ldap;
        // Without a monitor name, getXml collects the remote hosts of all monitors.
        m_monitorName = null;
    }

    /**
     * Create a new instance of this class with a given ldap connection and monitor name.
     *
     * @param ldap
     *            The ldap connection.
     * @param monitorName
     *            The monitor name.
     */
    public LDAPConfiguration(LDAPDirectory ldap, String monitorName)
    {
        m_ldap = ldap;
        m_monitorName = monitorName;
    }

    /**
     * Gets the syncup configuration info from the LDAP.
     *
     * @return The configuration info from the LDAP, 0 if there is no LDAP directory connection.
     * @throws SyncUpException
     *             If there is no syncup configuration, or if there are problems retrieving the
     *             configuration.
     */
    @Override
    public int getXml() throws SyncUpException
    {
        if (m_ldap == null)
        {
            // No directory means no search at all, and the result is 0.
            return 0;
        }

        int syncupConfig = 0;

        LDAPEntry[] monitorEntries = null;
        try
        {
            // Search failures leave monitorEntries null, which later ends in
            // SyncUpNotConfiguredException.
            monitorEntries = m_ldap.search("cn=soap nodes,o=system,"
                    + m_ldap.getDirectorySearchRoot(), 2, "&(cn=monitor@*)(objectclass=bussoapprocessor)", null, false);
        }
        catch (DirectoryException e)
        {
            // Ignore
        }

        // Get the described monitor's configuration
        if (m_monitorName != null)
        {
            syncupConfig = retrieveMonitorInfo(monitorEntries);
        }
        // Otherwise get all monitor info
        else
        {
            syncupConfig = retrieveRemoteInfo(monitorEntries);
        }
        return syncupConfig;
    }

    /**
     * Retrieves all remote information from all monitor configurations.
     * 
     * @param monitorEntries
     *            The monitor entries.
     * @return All remote information from all monitor configurations.
     * @throws SyncUpNotConfiguredException
     *             If no sync up is configured.
     */
    private int retrieveRemoteInfo(LDAPEntry[] monitorEntries) throws SyncUpException
    {
        // Builds a syncup element whose remote child receives a copy of each monitor's host
        // element.
        int syncupConfig = s_doc.createElement("syncup");
        int remoteNode = Node.createElement("remote", syncupConfig);
        if (monitorEntries != null)
        {
            for (int i = 0; i < monitorEntries.length; i++)
            {
                int monitorConfigNode = LDAPUtil.getXMLNode(monitorEntries[i], "bussoapprocessorconfiguration", LDAPConfiguration.s_doc);
                int hostNode = Find.firstMatch(monitorConfigNode, "<configurations><configuration><syncup><remote><host>");
                Node.duplicateAndAppendToChildren(hostNode, hostNode, remoteNode);
                // Frees the per-monitor copy from the shared document once the host has been
                // copied out.
                Node.delete(monitorConfigNode);
            }
        }

        // No host collected from any monitor: free the new tree, then report the sync-up as not
        // configured.
        if (Node.getNumChildren(remoteNode) == 0)
        {
            Node.delete(syncupConfig);
            throw new SyncUpNotConfiguredException("SyncUp is not configured.");
        }
        return syncupConfig;
    }

    /**
     * Retrieves the monitor information for the given monitor entry, while verifying that all
     * monitors have a syncup configured.
     * 
     * @param monitorEntries
     *            The monitor entries.
     * @return The syncup info from the requested monitor.
     * @throws SyncUpNotConfiguredException
     *             If the to sync with monitor is not configured.
     * @throws SyncUpException
     *             If a monitor is not configured with a syncup.
     */
    private int retrieveMonitorInfo(LDAPEntry[] monitorEntries) throws SyncUpException
    {
        // Rules: either every monitor has a syncup section or none does, and those that do must
        // share the multicast address and port. A monitor without both attributes yields ":",
        // which mismatches any monitor that has them.
        boolean allConfiguredSyncUp = true;
        boolean allNotConfiguredSyncUp = true;
        String notConfiguredMonitor = null;
        String broadcastPort = null;
        boolean broadcastPortConsistent = true;
        int syncupConfig = 0;
        try
        {
            // First check if all nodes are enabled for syncup's
            for (int i = 0; (monitorEntries != null) && (i < monitorEntries.length); i++)
            {
                int monitorConfigNode = LDAPUtil.getXMLNode(monitorEntries[i], "bussoapprocessorconfiguration", LDAPConfiguration.s_doc);
                int syncupConfigNode = Find.firstMatch(monitorConfigNode, "<configurations><configuration><syncup>");
                if (syncupConfigNode == 0)
                {
                    allConfiguredSyncUp = false;
                    notConfiguredMonitor = monitorEntries[i].getDN();
                }
                else
                {
                    allNotConfiguredSyncUp = false;

                    // Check if the broadcast port and address are the same on all nodes
                    final int multicastNode = Find.firstMatch(syncupConfigNode, "<><groupmembership><groupconfiguration><multicastaddress>");
                    final String thisBroadCastPort = Node.getAttribute(multicastNode, "ipaddress", "") + ":" + Node.getAttribute(multicastNode, "port", "");
                    if (broadcastPort == null)
                    {
                        broadcastPort = thisBroadCastPort;
                    }
                    else if (!broadcastPort.equals(thisBroadCastPort))
                    {
                        broadcastPortConsistent = false;
                    }

                    // Check if this is the monitor for which we are retrieving information
                    if (m_monitorName.equals(monitorEntries[i].getDN()))
                    {
                        // Keep a copy, because the original goes away with its config node below.
                        syncupConfig = Node.duplicate(syncupConfigNode, syncupConfigNode);
                    }
                }
                Node.delete(monitorConfigNode);
            }

            // Mixed configuration is an error. When no monitor, or no entry at all, has a syncup
            // section, the code falls through to the not-configured check.
            if ((!allConfiguredSyncUp) && (!allNotConfiguredSyncUp))
            {
                throw new SyncUpException("SyncUp is not configured on all monitors: '" + notConfiguredMonitor + "'.");
            }
            else if ((allConfiguredSyncUp) && (!broadcastPortConsistent))
            {
                throw new SyncUpException("SyncUp broadcast address is not configured same on all monitors: '" + broadcastPort + "'.");
            }

            // The named monitor was not among the entries with a syncup section.
            if (syncupConfig == 0)
            {
                throw new SyncUpNotConfiguredException("SyncUp is not configured at monitor '" + m_monitorName + "'");
            }
        }
        catch (Throwable e)
        {
            // Free any copy made before the failure, so the shared document does not keep it, then
            // rethrow.
            Node.delete(syncupConfig);
            throw e;
        }
        return syncupConfig;
    }
}
