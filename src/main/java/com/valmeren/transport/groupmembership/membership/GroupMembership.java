/*
 * Front object of the membership layer. It owns the current state object and the shared
 * MembershipData, starts and stops the communicator, and routes incoming messages and timer
 * expiries to the current state. Each state change replaces m_state with a new state object built
 * from the same data and the previous state. Changes are requested through the IMemberStateControl
 * methods, and discovery is also entered on start, on resume and on reset. Start, stop, reset,
 * message dispatch and the timer callbacks lock this instance. It also fetches serialized
 * application state from the current elder's state server and forwards application-state calls to
 * the messaging layer.
 */
package com.valmeren.transport.groupmembership.membership;

import com.valmeren.transport.groupmembership.ConfigurationException;
import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.IStartable;
import com.valmeren.transport.groupmembership.IWriteAppState;
import com.valmeren.transport.groupmembership.comlayer.GroupCommunicator;
import com.valmeren.transport.groupmembership.messageordering.IMessageOrdering;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;
import com.valmeren.transport.groupmembership.state.CommitState;
import com.valmeren.transport.groupmembership.state.GatherState;
import com.valmeren.transport.groupmembership.state.OperationalState;
import com.valmeren.transport.groupmembership.state.RecoveryState;
import com.valmeren.transport.groupmembership.state.StateBase;
import com.valmeren.transport.groupmembership.timer.Timers;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.CordysLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.MessageFormat;

public class GroupMembership implements IStartable,
                                        IHandleIncomingGroupMessages,
                                        IMemberStateControl,
                                        IProvideInitialState,
                                        IWriteAppState
{
    /**
     * May be null; each use checks for that first.
     */
    protected static CordysLogger membershipTraceLogger = RMPLogger.getMembershipTraceLogger();

    public final static int MAX_MESSAGES = 10;

    public final static int WINDOW_SIZE  = 1000;


    public final static int FAIL_TO_RECEIVE_LIMIT = 10;

    /**
     * Timeout lengths in milliseconds; none of them is read in this class.
     */
    public final static int TOKEN_RETRANSMIT_TIMEOUT_MILLISECONDS = 2400;
    public final static int TOKEN_LOSS_TIMEOUT_MILLISECONDS   = 7000;
    public final static int JOIN_TIMEOUT_MILLISECONDS         = 1500;
    public final static int CONSENSUS_TIMEOUT_MILLISECONDS    = 15000;
    public final static int DISCOVERY_TIMEOUT_MILLISECONDS    = 500;


    /**
     * The current state; timer callbacks compare their state argument against it by identity.
     */
    private StateBase m_state;
    /**
     * Replaced as a whole by reset.
     */
    private MembershipData m_data;
    private boolean m_started = false;

    /**
     * One Timers instance is passed to every MembershipData this object creates, and stop shuts it
     * down.
     */
    private Timers m_timers = new Timers();
    private PID m_myPID = null;


    /**
     * Creates its own communicator from the config and start port; both advertised endpoints come
     * from that communicator.
     */
    public GroupMembership(IMessageOrdering messaging, RingIdentifier ringID, int xmlConfig, int startPort) 
        throws ConfigurationException
    {
        GroupCommunicator com = new GroupCommunicator(this, xmlConfig, startPort);
        m_myPID = new PID(com.getLocalEndpoint().getPort(), "ExampleApp");

        // messaging must be null or implement IWriteAppState, otherwise this cast throws
        // ClassCastException; null gives a null state hash.
        IWriteAppState appState = (IWriteAppState) messaging;

        MemberInfo ourInfo = new MemberInfo(m_myPID,
                                            com.getLocalEndpoint(), 
                                            com.getLocalStateServerEndpoint(), 
                                            appState != null ? appState.getInitialAppStateHash() : null);
        ourInfo.m_ringID = ringID;
        ourInfo.m_receivedAll = true;
        m_data = new MembershipData(com, messaging, this, ourInfo, m_timers);
    }

    // Takes the token and state server addresses from the member info of the ring identifier
    public GroupMembership(IMessageOrdering messaging, RingIdentifier ringID, GroupCommunicator com)
    {
        // The PID still uses the communicator's local port, while the advertised addresses come
        // from the ring identifier's member info.
        m_myPID = new PID(com.getLocalEndpoint().getPort(), "ExampleApp");

        IWriteAppState appState = (IWriteAppState) messaging;

        MemberInfo ourInfo = new MemberInfo(m_myPID,
                                            ringID.getMemberInfo().m_tokenAddress, 
                                            ringID.getMemberInfo().m_stateServerAddress,
                                            appState != null ? appState.getInitialAppStateHash() : null);
        ourInfo.m_ringID = ringID;
        ourInfo.m_receivedAll = true;
        m_data = new MembershipData(com, messaging, this, ourInfo, m_timers);
    }

    /**
     * Idempotent under the lock. The communicator starts before discovery so the discovery
     * broadcast can be sent, and m_started is set only if both steps return normally.
     */
    public void start() throws GroupMembershipException
    {
        synchronized (this)
        {
            if (m_started)
            {
                return;
            }
            m_data.m_com.start();
            shiftToDiscovery();
            m_started = true;
        }
    }

    public void stop()
    {
        synchronized (this)
        {
            if (!m_started)
            {
                return;
            }
            m_timers.shutdown();
            m_data.m_com.stop();
            m_started = false;
        }
    }

    public boolean isPaused()
    {
        return m_data.m_com.isPaused();
    }

    /**
     * Returns early if the pause flag would not change. Pausing only pauses the communicator;
     * resuming also re-enters discovery under the lock.
     */
    public void setPaused(boolean value)
    {
        if (m_data.m_com.isPaused() == value)
        {
            return;
        }

        m_data.m_com.setPaused(value);
        if (!value)
        {
            // Now we are starting up again, so perform discovery.
            synchronized (this)
            {
                shiftToDiscovery();
            }
        }
    }


    /**
     * Fresh membership data keeps the communicator, messaging layer, own member info and timers.
     * The new discovery state is still built from the old state object.
     */
    public void reset()
    {
        synchronized (this)
        {
            m_data = new MembershipData(m_data.m_com, m_data.m_messaging, this, m_data.m_serverInfo, m_timers);
            shiftToDiscovery();
        }
    }



    public InetSocketAddress getLocalEndpoint()
    {
        return m_data.m_com.getLocalEndpoint();
    }

    public InetSocketAddress getLocalStateServerEndpoint()
    {
        return m_data.m_com.getLocalStateServerEndpoint();
    }

    /**
     * Each shift builds the next state from the shared data and the one it replaces;
     * DiscoveryState's constructor shows a state running its entry steps at once.
     */
    public void shiftToGather()
    {
        m_state = new GatherState(m_data, m_state);
    }

    public void shiftToOperational()
    {
        m_state = new OperationalState(m_data, m_state);
    }

    public void shiftToCommit()
    {
        m_state = new CommitState(m_data, m_state);
    }

    public void shiftToRecovery()
    {
        m_state = new RecoveryState(m_data, m_state);
    }

    protected void shiftToDiscovery()
    {
        m_state = new DiscoveryState(m_data, m_state);
    }

    /**
     * The state argument names the state that armed the timer. A callback from a state that has
     * since been replaced is ignored. The check is repeated inside the lock because m_state can
     * change between the two reads.
     */
    public void tokenLossTimeout(Object state)
    {
        if(m_state == state)
        {
            synchronized (this)
            {
                if(m_state == state)
                {
                    m_state.tokenLossTimeout();
                }
            }
        }
    }

    public void tokenRetransmitTimeout(Object state)
    {
        if(m_state == state)
        {
            synchronized (this)
            {
                if(m_state == state)
                {
                    m_state.tokenRetransmitTimeout();
                }
            }
        }
    }

    public void joinTimeout(Object state)
    {
        if(m_state == state)
        {  // Check - avoid locking - suppose this function was called just before shifting to another state

            synchronized (this)
            {
                if(m_state == state)
                {
                    m_state.joinTimeout();
                }
            }
        }
    }

    public void consensusTimeout(Object state)
    {
        if (m_state == state)
        {
            synchronized (this)
            {
                if (m_state == state)
                {
                    m_state.consensusTimeout();
                }
            }
        }
    }

    public void discoveryTimeout(Object state)
    {
        if (m_state == state)
        {
            synchronized (this)
            {
                if (m_state == state)
                {
                    m_state.discoveryTimeout();
                }
            }
        }
    }

    /**
     * Messages go to the current state in array order. m_state is read again for each one, so a
     * state change caused by one message applies to the rest of the batch. An exception stops the
     * loop and the remaining messages are not dispatched.
     */
    public void onMessagesReceived(IMessage[] messages) throws GroupMembershipException
    {
        synchronized (this)
        {
            for(int i=0; i<messages.length; i++)
            {
                m_state.dispatchMessage(messages[i]);
            }
        }
    }


    //--------------------------------------------------------------------------
    // IProvideInitialState implementation
    //--------------------------------------------------------------------------

    public InputStream getSerializedState() throws GroupMembershipException
    {
        if(membershipTraceLogger != null && membershipTraceLogger.isDebugEnabled())
        {
          membershipTraceLogger.debug("Retrieving application state");
        }
        
        // The elder entry is read under the data lock, but the network fetch below runs outside
        // it.
        MemberInfo elderSource = null;
        synchronized(m_data)
        {
            // A negative elder index means no elder is known, and the caller gets null instead of
            // a stream.
            if (m_data.m_myElderIndex < 0)
                return null;
            elderSource = m_data.m_myElderList[m_data.m_myElderIndex];
        }
        
        InputStream result = null;
        
        if(membershipTraceLogger != null && membershipTraceLogger.isDebugEnabled())
        {
           membershipTraceLogger.debug(MessageFormat.format("Retrieving application state from {0} on {1}:{2} (networkIndex: {3})", 
                                                            elderSource.m_memberID,
                                                            elderSource.m_stateServerAddress.getAddress(), 
                                                            new Integer((elderSource.m_stateServerAddress.getPort()))));
        }       
         
        try
        { 
            // A failed fetch is logged as a warning and rethrown to the caller.
            result = m_data.m_com.getSerializedState(elderSource.m_stateServerAddress);
            return result;
        }
        catch(GroupMembershipException ex)
        {
            if(membershipTraceLogger != null && membershipTraceLogger.isWarningEnabled())
            {
                membershipTraceLogger.warn("Failed! Membership", ex);
            }

            throw ex;                
        }        
    }

    /**
     * The messaging layer must implement IWriteAppState here, unlike in the constructors, where
     * null is tolerated.
     */
    public void writeSerializedState(OutputStream s)
    {
        ((IWriteAppState)m_data.m_messaging).writeSerializedState(s);
    }
    
    public String getInitialAppStateHash()
    {
        return ((IWriteAppState)m_data.m_messaging).getInitialAppStateHash();
    }

    /**
     * Returns the PID of the node 
     * 
     * @return the PID of this node
     */
    public PID getPID()
    {
        return m_myPID;
    }

    /**
     * Execution exceptions are passed to the messaging layer unchanged.
     */
    public void onExecutionException(GroupMembershipException ex)
    {
        m_data.m_messaging.onExecutionException(ex);
    }


}
