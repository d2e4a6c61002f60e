package com.valmeren.transport.groupmembership.membership;

import com.valmeren.transport.groupmembership.IWriteAppState;
import com.valmeren.transport.groupmembership.comlayer.IGroupCommunicator;
import com.valmeren.transport.groupmembership.messageordering.IMessageOrdering;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.JoinMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.PID;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;
import com.valmeren.transport.groupmembership.state.StateBase;
import com.valmeren.transport.groupmembership.timer.TimeoutListener;
import com.valmeren.transport.groupmembership.timer.TimerEvent;
import com.valmeren.transport.groupmembership.timer.Timers;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * The data used as part of the Totem SRTP, a lot of which implements the
 * membership protocol.
 * 
 * Contains the essential data required by the various states. This is shared by the 
 * MessageOrdering object.
 */
public class MembershipData {


	public IRegularToken m_token;		// Regular Token for this ring
	public long m_aruCount = 0;	// count of messages that have an agreedcount
	/**
	 * Starts at -1 so that the first token received, with any sequence of zero or more, is newer
	 * than anything seen.
	 */
	public long m_tokenSeq = -1;		// sequence number received on the token, used to check seq numbers for regular token

	public ICommitToken m_commitToken = null;


	// ring sequence number
	public RingIdentifier m_ringSeq;
	// our processor info
	public MemberInfo m_serverInfo;
	
	public final IGroupCommunicator m_com;


	// used by the Agreed/Safe message delivery protocol
	public final IMessageOrdering m_messaging;
	
	// Interface for the State Control of the Membership State Machine
	public final IMemberStateControl m_stateControler;

	/** This processors membership list */
	public MemberInfo[] m_myMemb = new MemberInfo[]{};

	/**
	 * When a new member is merged in ring, the one with lowest ring index becomes elder.
	 */
	public MemberInfo[] m_myElderList = new MemberInfo[]{};
	
	
	/** So that when passing the token around we know the right index for computing next target */
	public int m_myElderIndex = -1;
	

	/** newly found members list */
	public MemberInfo[] m_myNewMemb = new MemberInfo[]{};

	/** The transitional membership list */
	public MemberInfo[] m_myTransMemb = new MemberInfo[]{};

	/**
	 * The list of members in this servers ring to deliver packets to. This
	 * might not match the m_myTransMemb array if packets need to be
	 * recovered.
	 */
	public MemberInfo[] m_myDeliverMemb = null;

	/**
	 * Counts retransmissions made during recovery; starts at zero.
	 */
	public int m_myRetransCount = 0;

	/** Map of processors from which we are receiving and processing messages */
	public TreeMap m_myProcSet = new TreeMap();

	/** Map of processors from which we are not receiving messages */
	public TreeMap m_myFailSet = new TreeMap();

	/**
	 * The aru used when calculating m_lowRingAru. 
	 * This is not the aru of the server
	 */
	public long m_lowRingAru = 0;

	/** packets received in recovery previous to this trans. */
	public long m_highRingDelivered = 0;

	/**
	 * Starts at zero until a ring install sets it.
	 */
	public long m_myInstallSeq = 0;

	/* timer event type variables */

	public final TimerEvent m_tokenLossTimeout;
	public final TimerEvent m_tokenRetransmitTimeout;
	public final TimerEvent m_joinTimeout;
	public final TimerEvent m_consensusTimeout;
	public final TimerEvent m_discoveryTimeout;
	
	
	/**
	 * Returns a new map of every processor in the process set that is absent from the fail set,
	 * keeping the process-set values; changes to the result do not touch either set.
	 */
	public TreeMap getMyWorkingSet() {
		
		TreeMap myWorkingSet = new TreeMap();
		Set procIDs = m_myProcSet.keySet();
		Iterator iter = procIDs.iterator();
		
		while (iter.hasNext()) {
			
			MemberInfo info = (MemberInfo) iter.next();
			
			// Members are matched by MemberInfo key, so ordering and equality follow the TreeMap's
			// comparison of MemberInfo.
			if (!m_myFailSet.containsKey(info)) {
				
				myWorkingSet.put(info, m_myProcSet.get(info));
				
			}
		}
		
		return myWorkingSet;
	}

	public int m_thisBroadcast = 0;
	public int m_prevBroadcast = 0;
	public int m_thisBacklog = 0;
	public int m_prevBacklog = 0;

	
	public RingIdentifier getRingID() {
		return m_serverInfo.m_ringID;
	}
	
	public PID getProcessorID() {
		return m_serverInfo.m_memberID;
	}
	
	public String getInitAppStateHash() {
		// Cast assumes the message ordering object also implements IWriteAppState; otherwise this
		// throws ClassCastException.
		return ((IWriteAppState) m_messaging).getInitialAppStateHash();
	}

	/**
	 * Creates the membership data and registers the timeout listeners with the
	 * state control.
	 */
	
	public MembershipData(IGroupCommunicator com, 
			IMessageOrdering messaging, 
			IMemberStateControl stateControler, 
			MemberInfo senderInfo,
			Timers timers) {
		
		

		m_serverInfo = senderInfo;
		m_com = com;

		m_messaging = messaging;
		m_stateControler = stateControler;
		
		// Timer periods are fixed here in milliseconds: token loss 7000, token retransmit 2400,
		// join 1500, consensus 15000, discovery 500.
		m_tokenLossTimeout = timers.createTimerEvent(7000L,     null);
		m_tokenRetransmitTimeout = timers.createTimerEvent(2400L, null);
		m_joinTimeout = timers.createTimerEvent(1500L,             null);
		m_consensusTimeout = timers.createTimerEvent(15000L,       null);
		m_discoveryTimeout = timers.createTimerEvent(500L,       null);


		// Must follow the assignment of m_serverInfo, since the ring sequence is read from the
		// server's own member info.
		m_ringSeq = this.getRingID();

		// install ourselves into the process set
		m_myProcSet.put(m_serverInfo, Boolean.FALSE);

		// Add call backs for timers
		m_tokenLossTimeout
				.addListener(new TimeoutListenerForStateControl(stateControler) {
					public void timeout(Object state) {
						this.stateControler.tokenLossTimeout(state);
					}
				});

		m_tokenRetransmitTimeout
				.addListener(new TimeoutListenerForStateControl(stateControler) {
					public void timeout(Object state) {
						this.stateControler.tokenRetransmitTimeout(state);
					}
				});

		m_joinTimeout
				.addListener(new TimeoutListenerForStateControl(stateControler) {
					public void timeout(Object state) {
						this.stateControler.joinTimeout(state);
					}
				});

		m_consensusTimeout
				.addListener(new TimeoutListenerForStateControl(stateControler) {
					public void timeout(Object state) {
						this.stateControler.consensusTimeout(state);
					}
				});

		m_discoveryTimeout
				.addListener(new TimeoutListenerForStateControl(stateControler) {
					public void timeout(Object state) {
						this.stateControler.discoveryTimeout(state);
					}
				});


	}

	/**
	 * This class is used to encapsulate Timer Handling to make the FSM cleaner.
	 */
	private abstract class TimeoutListenerForStateControl implements TimeoutListener {
		
		/**
		 * Held per listener so the anonymous subclasses can call the state control on timeout.
		 */
		IMemberStateControl stateControler = null;
		
		TimeoutListenerForStateControl(IMemberStateControl stateControler) {
			this.stateControler = stateControler;
		}
	}

	/**
	 * Works out and returns the processor that should get the token next.
	 * @return The member info of the processor that should get the token next; null if there is none
	 */
	public MemberInfo getTokenDestination() {
		// Stays null until a delivery membership is installed, so callers must handle a null
		// destination.
		if(m_myDeliverMemb == null){
			return null; // no delivery membership; no-one to give the token to 
		}
		// A negative index means this server is not in the delivery membership, so there is no
		// successor to compute.
		int ourIndex = StateBase
				.setContainsMember(m_myDeliverMemb, m_serverInfo);
		if(ourIndex < 0){
			return null; // we are not a deliverable member currently
		}
		// Successor in ring order; with members A,B,C and us at index 2, the index wraps to 0 so A
		// gets the token, and a single-member ring hands the token back to itself.
		int destinationIndex = ourIndex + 1;
		if(destinationIndex == m_myDeliverMemb.length){
			destinationIndex = 0; // we were last in the ring order so cycle round to start of list
		}
		
		return m_myDeliverMemb[destinationIndex];
	}
	
	/**
	 * Creates a Join Message with the current processor set and failure set
	 */
	public IJoinMessage createJoinMessage() {
		
		// Process and fail sets are copied into arrays in key order, so the message carries a
		// snapshot rather than the live maps.
		IJoinMessage join = new JoinMessage(getRingID(), m_serverInfo, m_ringSeq,
				(MemberInfo[])m_myProcSet.keySet().toArray(new MemberInfo[m_myProcSet.keySet().size()]), 
				(MemberInfo[])m_myFailSet.keySet().toArray(new MemberInfo[m_myFailSet.keySet().size()])); 
		// The current membership list is attached separately from the constructor arguments.
		join.setMembership(m_myMemb);
		
		return join;
	}
	
}
