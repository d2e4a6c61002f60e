package com.valmeren.transport.groupmembership;

import com.valmeren.transport.groupmembership.membership.GroupMessageListener;
import com.valmeren.transport.groupmembership.membership.IProvideInitialState;
import com.valmeren.transport.groupmembership.messageordering.GroupMessageEventArgs;
import com.valmeren.transport.groupmembership.messageordering.IGroupMessaging;
import com.valmeren.transport.groupmembership.messageordering.MessageOrderer;
import com.valmeren.transport.groupmembership.messages.GroupMessageVersion;
import com.valmeren.transport.groupmembership.messages.IConfigChangeMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.logger.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.LinkedList;

/**
 * De class die door een GroupApplication moet worden gesubclassed. Deze klasse bevat generieke functionaliteit
 * voor de abstracties aangeboden door deze package.
 *
 */
public abstract class GroupApp implements IWriteAppState, IStartable, GroupMessageListener
{
    private boolean m_initialized = false;
    public boolean isInitialized() { return m_initialized; }

    private boolean m_joinedGroup = false;
    public boolean isMember()
    {
        synchronized(this)
        {
            return m_joinedGroup;
        }
    }
    
    /* YIKES : THEY SAY YOU CAN'T ASSUME THAT SOMETHING IS LOCKED FOR SURE WHEN USING PRIMITIVE TYPES !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!*/	    
    private LinkedList m_queue = new LinkedList();
    /**
     * Starts at 1 so that messages arriving before initialize() are only queued; initialize()
     * lowers it to 0 and flushes them. While it is above 0, a state snapshot is in progress and
     * delivery waits.
     */
    private volatile int m_serializingCount = 1;

    private long prevRecSeqNumber = -1;

    // The classs which implements the functionality of the application with the group membership

    protected IGroupMessaging m_messaging;

	private final GroupAppDefaultState m_defaultState;
	
    /**
	 * @throws ConfigurationException
	 */
	public GroupApp(GroupAppDefaultState defaultState,int xmlConfig, int startPort) throws ConfigurationException
	{
		this.m_defaultState = defaultState;
		this.m_messaging = new MessageOrderer(xmlConfig, this, startPort);
	}
    /**
	 * @throws ConfigurationException
	 */
	GroupApp(GroupAppDefaultState defaultState,int xmlConfig, int startPort, MessageOrderer mo) throws ConfigurationException
	{
		this.m_defaultState = defaultState;
		this.m_messaging = mo;
	}
	
	void setMessaging(MessageOrderer mo){
		this.m_messaging = mo;
	}
	
	/**
	 * @throws ConfigurationException
	 */
	public GroupApp(GroupAppDefaultState defaultState,int xmlConfig) throws ConfigurationException
	{
		this(defaultState,xmlConfig, 0);
	}
	
    protected void finalize()
    {
        dispose();
    }

    public void dispose()
    {
        synchronized(this)
        {
            if(m_messaging != null)
            {
                m_messaging.removeGroupMessageListener(this);
                m_messaging = null;
            }
        }
    }

	public void initialize() throws ConfigurationException
	{
		writeTraceMessage("Starting initialization, messagingProvider is: {0}",
						  new Object[]{m_messaging == null ? null : m_messaging.getClass().getName()}, Severity.DEBUG);

		if(m_messaging == null)
			throw new ConfigurationException("Group Messaging provider is required");
		m_messaging.addGroupMessageListener(this);
		// Reaching this point with a count of 0 or less means initialize() has already run.
		if(m_serializingCount <= 0)
			throw new IllegalArgumentException("serialization count is invalid");
		try
		{
			InputStream is = getInitialState();
			deserialize(is);
			// If reading the initial state throws IOException, m_initialized stays false, but the
			// count is still lowered and queued messages are flushed.
			is.close();
			m_initialized = true;
		}
		catch (IOException e)
		{
			// HOW DO I HANDLE THIS??????
		}
		catch(GroupMembershipException ex)
		{
			throw new ConfigurationException("Failed to retrieve initial state during initialization", ex);
		}
		// The count is lowered under the same lock that onReceiveGroupMessage uses, so no message
		// can slip in between the decrement and the flush.
		synchronized(this)
        {
			m_serializingCount--;
			writeTraceMessage("Going to flush first set of messages", null, Severity.DEBUG);
            flushMessages();
        }
	}
    
	public void start() throws GroupMembershipException
    {
        // start, stop, pause and resume all depend on initialize() having succeeded.
        if (!isInitialized())
            throw new GroupMembershipException("Attempt to start GroupApp before initializing it");

        m_messaging.start();
    }
    
	public void stop()
	{
        if (isInitialized())
            m_messaging.stop();
	}

    public void pause()
    {
        if (isInitialized())
            m_messaging.setPaused(true);
    }

    public void resume()
    {
        if (isInitialized())
        {
            m_messaging.setPaused(false);
        }
    }
            

	public void onReceiveGroupMessage(Object sender, GroupMessageEventArgs args)
	{
		writeTraceMessage("Message {0} received from {1}",
						  new Object[]{String.valueOf(args.m_sequenceNumber), args.m_originatingMember},
						  Severity.DEBUG);
		synchronized(this)
		{
			GroupMessageVersion mv =
				new GroupMessageVersion(args.m_ringID,args.m_sequenceNumber);
			// Messages are always queued first and delivered only through flushMessages, which
			// keeps them in arrival order and holds them back while serializing.
			m_queue.addLast(new QueuedMessage(args.m_msg, mv, args.m_originatingMember));
            			
			flushMessages();
		}
	}
     
	public abstract void onCatastrophicException(GroupMembershipException ex);
    
	public abstract void onExecutionException(GroupMembershipException ex);
	    

	public void writeSerializedState(OutputStream os)
	{
        synchronized(this)
		{
			// Raising the count stops flushMessages from applying messages while serialize writes
			// the state, so the snapshot does not change mid-write.
			m_serializingCount++;
		}
        try
		{
			writeTraceMessage("Starting with serializing the state",null, Severity.DEBUG);
			serialize(os);
			writeTraceMessage("Ready with serializing the state",null, Severity.DEBUG);
		}
		finally
		{
            // The finally block always lowers the count again and delivers any messages held back
            // during the snapshot, even if serialize throws.
            synchronized(this)
			{
                m_serializingCount--;
                flushMessages();
            }
        }
	}

	public String getInitialAppStateHash()
	{
		return m_defaultState.getStateHash();
	}


	public String getPID()
	{
		return m_messaging.getPID().toString();
	}
    

	/**
	 * A state obtained from the messaging layer takes precedence; the default state is used only
	 * when none is available.
	 */
	private InputStream getInitialState() throws GroupMembershipException
	{
		InputStream is = getSerializedState();
		if(is == null)
		{
			is = m_defaultState.getSerializedState();
		}
		return is;
	}

	private InputStream getSerializedState() throws GroupMembershipException
	{
		InputStream is = null;
		if(m_messaging instanceof IProvideInitialState)
        {
            is = ((IProvideInitialState)m_messaging).getSerializedState();
        }
		return is;
	}
	private void reset()
	{
	}
	/**
	 * Delivers queued messages in order until the queue is empty or serialization is in progress.
	 * Messages with a version no newer than getVersion() count as already applied and go to
	 * handleDiscardableMessage.
	 */
	private synchronized void flushMessages()
	{
		writeTraceMessage("Flushing Messages, queue size {0}, serializing: {1}",
						  new Object[]{new Integer(m_queue.size()), new Integer(m_serializingCount)},
						  Severity.INFO);        
		while((m_queue.size() > 0) && (m_serializingCount == 0))
		{
            QueuedMessage qmsg = (QueuedMessage)m_queue.removeFirst();
            
			if(qmsg.m_messageVersion.compareTo(getVersion()) > 0)
			{
				long recSeqNumber = qmsg.m_messageVersion.getSequenceNumber();
				// The sequence number is expected to rise by one per message, e.g. 41 followed by
				// 42; 41 followed by 44 is logged as a gap but still processed.
				if(recSeqNumber != prevRecSeqNumber + 1)
					writeTraceMessage("Gap in sequenceNumbering! {0} -> {1}",
									  new Object[]{"" + prevRecSeqNumber, "" + recSeqNumber}, Severity.WARN);
				prevRecSeqNumber = recSeqNumber;
				
				// We hebben een bericht om te verwerken
				if(qmsg.m_msg instanceof IConfigChangeMessage)
				{
					writeTraceMessage("Handling ConfigChangeMessage",null, Severity.INFO);                    
					IConfigChangeMessage configMsg = (IConfigChangeMessage)qmsg.m_msg;
                    
					//S0: we mogen alleen iets doen bij regular configChangeMessages
					if(!configMsg.isRegular())
					{
						writeTraceMessage("Handling ConfigChangeMessage on transitional config -> discard",null, Severity.INFO);
						// Transitional configurations are dropped without setting m_joinedGroup.
						continue;
					}
					//Hier komen de aktivitetiten die moeten worden gedaan als er een membership change is
					MemberInfo[] members = configMsg.getMembership();
					PID[] memberIDs = new PID[members.length];
					for(int i=0;i<members.length;i++)
                    {
						memberIDs[i] = members[i].m_memberID;
					}
					//extra taak indien deze nieuw is en niet elder:
					if(!configMsg.isElder())
					{
						writeTraceMessage("ConfigChange -> refresh state, because not elder",null, Severity.INFO);
						InputStream is = null;
						try
                        {
							is = getSerializedState();
						}
						catch (GroupMembershipException ex)
                        {
							//geen probleem, wat hierna is doen we toch wel, oftewel: negeer
							ex.printStackTrace();
						}
						// With no state available, pending messages are cleared and messaging is
						// reset rather than applied to a stale state.
						if(is == null)
						{
							// NOG CHECKEN OF DIT ECHT ZO MOET
							m_queue.clear();
							m_messaging.reset();
						}
						else
						{						
                            
							writeTraceMessage("Starting with deserializing the state",null, Severity.DEBUG);
							deserialize(is);
							writeTraceMessage("Ready with deserializing the state",null, Severity.DEBUG);
							try {is.close();}catch(IOException e){}
						}
					}
					else
						writeTraceMessage("ConfigChange -> no refresh state, because elder",null, Severity.INFO);
					// After the refresh: the elder may have written its state before it handled this change,
					// and that state must not replace the new membership.
					handleMembershipChange(memberIDs, qmsg.m_messageVersion);
					// Membership is set only after a regular configuration change has been
					// handled.
					m_joinedGroup = true;
				}
				else
                {
					handleIncomingMessage(qmsg.m_msg, qmsg.m_messageVersion, qmsg.m_originatingMember);
				}
			}
			else
			{
				// oeps, obsolete bericht.
				handleDiscardableMessage(qmsg.m_msg, qmsg.m_messageVersion, qmsg.m_originatingMember);
			}
        }
    }

	private class QueuedMessage
    {
    	public NOMSerializable m_msg;
        public GroupMessageVersion m_messageVersion;
        public PID m_originatingMember;

        public QueuedMessage(NOMSerializable msg, GroupMessageVersion messageVersion, PID originatingMember)
        {
			super();
            m_msg = msg;
            m_messageVersion = messageVersion;
            m_originatingMember = originatingMember;
        }
	}
	    
	//abstracte methoden	
	
	//de versie van de state.
    //doortgifte uwv elke message, zodat de andere kant de (nieuwe) messages kan negeren
	//als deze een hogere versie hebben (dan wordt de nieuwe deserialized state
	//automatisch opgehaald)

	public abstract GroupMessageVersion getVersion();

	//serialiseer en deserialiseer de applicatietoestand

	protected abstract void serialize(OutputStream os);

	protected abstract void deserialize(InputStream is);
    
	//behandel het bericht

	protected abstract void handleIncomingMessage(NOMSerializable msg,
						   GroupMessageVersion versionInfo,
						   PID sender);
	//behandel het bericht dat weg gegooid mag worden.. dus
	// DUBBEL OPSLAAN IS (NOG) NIET NODIG


	protected abstract void handleDiscardableMessage(NOMSerializable msg,
										GroupMessageVersion versionInfo,
										PID sender);
    

	//deze functie kan overdragen worden om ook bij een 'succesvolle' membershipchange
	//bepaalde zaken te doen.

	protected void handleMembershipChange(PID[] senders, GroupMessageVersion versionInfo)
	{
	}

	protected void sendMessage(NOMSerializable msg)
	{
		m_messaging.sendApplicationMessage(msg);
	}

	protected void writeTraceMessage(String format,
									  Object[] args,
									  Severity severity)
	{
		CordysLogger logger = RMPLogger.getGroupAppTraceLogger();
		if (logger != null && logger.isEnabled(severity))
			logger.log(severity, MessageFormat.format(format, args));
	}

}
