/*
 * Discovery membership state. On entry it broadcasts a discovery message carrying the ring ID, its
 * own member info and its membership, then restarts the discovery and join timers. In this state,
 * tokens and regular messages are ignored. The sender of any join or foreign message is added to
 * the processor set if it is not already there. Each discovery timeout rebroadcasts and restarts
 * only the discovery timer, so the join timeout eventually fires and moves the member to the
 * gather state.
 */
package com.valmeren.transport.groupmembership.membership;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.messages.DiscoveryMessage;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.state.StateBase;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;

class DiscoveryState extends StateBase
{

    /**
     * The state enters itself on construction: creating the object runs the transition at once.
     */
    public DiscoveryState(MembershipData data, StateBase oldState)
    {
        super(data, oldState);
        transition();
    }

    protected void transition()
    {
        rebindAllTimers();
        writeTraceMessage("Transition --- DISCOVERY");

        // A failed broadcast is only traced. The timers are still restarted, so the next discovery
        // timeout retries the broadcast.
        try
        {
            broadcastDiscoveryMessage();
        }
        catch (GroupMembershipException ex)
        {
            writeTraceMessage("Failed to send discovery message", ex);
        }

        data.m_discoveryTimeout.restart();
        data.m_joinTimeout.restart();
    }

    protected void handleMessage(ICommitToken t)
    {
        writeTraceMessage("Received CommitToken in Discovery State on {0}", new Object[]{data.m_serverInfo});
        // Ignore
    }

    protected void handleMessage(IRegularMessage msg)
    {
        // Ignore
    }

    protected void handleMessage(IRegularToken t)
    {
        // Ignore
    }

    protected void handleMessage(IJoinMessage msg)
    {
        extractSenderInfo(msg);
    }

    protected void handleForeignMessage(IMessage msg)
    {
        extractSenderInfo(msg);
    }

    /**
     * New senders are added with Boolean.FALSE; an existing entry keeps its current value.
     */
    private void extractSenderInfo(IMessage msg)
    {
        // Add a not yet known sender to the processor set
        if (!data.m_myProcSet.containsKey(msg.getSenderInfo()))
        {
            writeTraceMessage("Discovered Message Sender: {0}", new Object[]{msg.getSenderInfo()});
            data.m_myProcSet.put(msg.getSenderInfo(), Boolean.FALSE);
        }
    }


    private void broadcastDiscoveryMessage() throws GroupMembershipException
    {
        DiscoveryMessage disco = new DiscoveryMessage(data.getRingID(), data.m_serverInfo, data.m_myMemb);
        data.m_com.broadcastMessage(disco);
    }

    /**
     * Rebroadcasts and rearms only the discovery timer. The join timer keeps running from the
     * transition, which bounds how long discovery lasts.
     */
    public void discoveryTimeout()
    {
        // Broadcast the discovery message and start the timer again
        try
        {
            broadcastDiscoveryMessage();
        }
        catch (GroupMembershipException ex)
        {
            writeTraceMessage("Failed to send discovery message", ex);
        }

        data.m_discoveryTimeout.restart();
    }

    /**
     * Ends discovery: the member moves to gather with the set of senders collected so far.
     */
    public void joinTimeout()
    {
        data.m_stateControler.shiftToGather();
    }

    public void tokenLossTimeout()
    {
        // Timer not used - No Action
    }


    public void tokenRetransmitTimeout()
    {
        // Timer not used - No Action
    }

    public void consensusTimeout()
    {
        // Timer not used - No Action
    }
}
