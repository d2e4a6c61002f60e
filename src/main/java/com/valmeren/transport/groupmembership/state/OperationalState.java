package com.valmeren.transport.groupmembership.state;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.membership.MembershipData;
import com.valmeren.transport.groupmembership.messages.DiscoveryMessage;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;

/**
 * Title: OperationalState
 */

public class OperationalState extends StateBase 
{
  /**
   * Counts token resends since the last matching token; more than one points at a failed
   * predecessor.
   */
  private int retransmissions = 0;
  private MemberInfo predecessor = null;
  /**
   * Set by the discovery timer and used on the next token, so the broadcast goes out while this
   * member holds the token.
   */
  private boolean sendDiscovery = false;

  /**
   * Constructor for internal use only
   * @param memberData MembershipData to represent
   * @param oldState <code>StateBase</code> that preceded this state
   */
  public OperationalState(MembershipData memberData, StateBase oldState) 
  {
    super(memberData, oldState);
    transition();
  }

  /** * @see StateBase#transition() */
  protected void transition() 
  {
    // update and bind all timers
    rebindAllTimers();

    
    // Delivery ends at the lower of the highest delivered sequence and our own ARU, so nothing
    // past what every member holds is delivered.
    writeTraceMessage("Transition --->>> OPERATIONAL");
  
    // end the transition in the messaging layer
    data.m_messaging.endTransition(
      java.lang.Math.min(data.m_highRingDelivered, data.m_serverInfo.m_procAru),
      data.getRingID(), 
      data.m_ringSeq, 
      data.m_myTransMemb, 
      data.m_myNewMemb, 
      data.m_myInstallSeq + 1, 
      // true if there are no elders
      data.m_myElderIndex == -1);

    // set our ring_id to the new ring_id
    data.m_serverInfo.m_ringID = data.m_ringSeq;
    
    // assign the new ring_id to membership and assign the
    //   m_myMemb and m_myProcSet and m_myFailSet values
    // to this representation of our membership
    MemberInfo[] theMembership = new MemberInfo[data.m_myNewMemb.length];
    // Each member is cloned before its ring ID is set, so the new ring ID is not written into the
    // shared new-membership entries.
    try 
    {
      for (int i = 0; i < data.m_myNewMemb.length; i++) 
      {
        theMembership[i] = (MemberInfo) data.m_myNewMemb[i].clone();
        theMembership[i].m_ringID = data.m_serverInfo.m_ringID;
      }
    }
    catch (CloneNotSupportedException e) 
    {
    }
    // If a clone fails, later entries stay null and are still installed.
    data.m_myMemb = theMembership;
    // initialize/clear the procset
    data.m_myProcSet.clear();
    // and fill it again from the membership
    try 
    {
      for (int i = 0; i < data.m_myMemb.length; i++) 
      {
        MemberInfo info = data.m_myMemb[i];
        writeTraceMessage("Operational: member["+i+"]: {0}", new Object[] {info});
        data.m_myProcSet.put(info.clone(), Boolean.TRUE);
      }
    }
    catch (CloneNotSupportedException e) 
    {
    }
    // A new ring starts with an empty fail set; members fail again only through later evidence.
    data.m_myFailSet.clear();

    if (data.m_myDeliverMemb != null) 
    {
      // find "my" index in the membership delivered
      int ourIndex = setContainsMember(data.m_myDeliverMemb, data.m_serverInfo);
      // The predecessor is the entry before ours, wrapping round: at index 0 in a list of 4 it is
      // index 3. If we are missing (index -1) this gives -2 and throws.
      int destinationIndex = ourIndex - 1;
      if (destinationIndex == -1) 
      {
        destinationIndex = data.m_myDeliverMemb.length - 1;
      }
      // preceded is "my" predecessor in the installed topology
      predecessor = data.m_myDeliverMemb[destinationIndex];
    }

    // rearm all our timers
    data.m_tokenLossTimeout.restart();
    data.m_tokenRetransmitTimeout.restart();
    data.m_discoveryTimeout.restart();
  }

  /** * @see StateBase#handleMessage(IRegularToken token) */
  protected void handleMessage(IRegularToken t) throws GroupMembershipException
  {
          // Only a token from the current ring with the sequence we last sent resets the counter,
          // showing our resend arrived.
          if (t.getRingID().equals(data.m_ringSeq))
          {
                  if ((retransmissions > 0) && (t.getTokenSequenceNr() == data.m_tokenSeq))
                  {
                          retransmissions = 0;
                          writeTraceMessage("Reset retransmission counter");
                  }
          }
          if (sendDiscovery)
          {
                  // discovery message carries our ring-id, our own info and our membership
                  DiscoveryMessage disco = new DiscoveryMessage(data.getRingID(), data.m_serverInfo, data.m_myMemb);
                  try
                  {
                          data.m_com.broadcastMessage(disco);
                  }
                  catch (GroupMembershipException ex)
                  {
                          writeTraceMessage("Failed to send discovery message: {0}", 
                                  new Object[] { ex });
                  }
                  sendDiscovery = false;
          }
          // The regular-token handling of the base class runs after the discovery check, so it
          // applies to every token.
          super.handleMessage(t);  
  }

  /** * @see StateBase#handleMessage(ICommitToken commitToken) */
  protected void handleMessage(ICommitToken ct) 
  {
    // Void action
  }

  /** * @see StateBase#handleMessage(IJoinMessage join) */
  protected void handleMessage(IJoinMessage join) 
  {
    writeTraceMessage("Join Message received in OPERATIONAL State");
    writeTraceMessage("Join Message Sender: {0}", join.getSenderInfo());

    // if the sender tries to distantiate from us
    boolean markedBad = false;
    MemberInfo[] members = join.getFailSet();
    for (int i = 0; i < members.length; i++) 
    {
      MemberInfo info = members[i];
      if (info.equals(data.m_serverInfo)) 
      {
        markedBad = true;
        break;
      }
    }
    if (markedBad) 
    {
      // set the sender's value to FALSE (untrusted) in our ProcSet
      //   and add it to our FailSet
      data.m_myProcSet.put(join.getSenderInfo(), Boolean.FALSE);
      data.m_myFailSet.put(join.getSenderInfo(), Boolean.FALSE);
      writeTraceMessage("------ DISTANTIATING FROM {0}", join.getSenderInfo().m_memberID);
    }
    else 
    {
      // if we are not distantiating, 
      //  make our proc list a subset of the joining member's
      makeSubset(data.m_myProcSet, join.getProcSet());
      makeSubset(data.m_myFailSet, join.getFailSet());
    }

    // now as we have done housekeeping, change state to start over and eventually reach consensus
    data.m_stateControler.shiftToGather();
  }

  /** * @see StateBase#handleForeignMessage(IMessage msg) */
  protected void handleForeignMessage(IMessage msg) 
  {
    if (!data.m_myProcSet.containsKey(msg.getSenderInfo())) 
    {
      // we have a foreign message, if we receive it we get back to gather
      //  and mark the sender as bad, untill he proves otherwise  
      writeTraceMessage("Foreign Message received in OPERATIONAL State");
      writeTraceMessage("Foreign Message Sender: {0}", msg.getSenderInfo());
      data.m_myProcSet.put(msg.getSenderInfo(), Boolean.FALSE);
      data.m_stateControler.shiftToGather();
    }
  }

  /** * @see StateBase#discoveryTimeout() */
  public void discoveryTimeout() 
  {
          sendDiscovery = true;
          data.m_discoveryTimeout.restart();
  }

  /** * @see StateBase#tokenLossTimeout() */
  public void tokenLossTimeout() 
  {
    // A predecessor equal to ourselves (a single-member ring) is never failed.
    if (retransmissions > 1 && !data.m_serverInfo.equals(predecessor)) 
    {
      // we retransmitted more than once.  Looks like the member preceding us
      // on the token has a problem.  Let's mark it as bad and distantiate
      // from him
      writeTraceMessage("------ DISTANTIATING FROM {0} SINCE IT MOST PROBABLY FAILED", predecessor);
      // The predecessor is only put in the fail set; the join built in GATHER then reports it as
      // failed.
      data.m_myFailSet.put(predecessor, Boolean.FALSE);
    }

    writeTraceMessage("TokenLossTimeout in OPERATIONAL State");
    // switch back to GATHER state and let's see what happens
    data.m_stateControler.shiftToGather();
  }

  /** * @see StateBase#tokenRetransmitTimeout() */
  public void tokenRetransmitTimeout() 
  {
    writeTraceMessage("TokenRetransmitTimeout in OPERATIONAL State at: " + System.currentTimeMillis() + " retr " + retransmissions);

    // re-send the token
    try 
    {
      data.m_com.forwardToken(data.m_token);
    }
    catch (GroupMembershipException ex) 
    {
            writeTraceMessage("Failed to forward token to {0}: {1}", 
          new Object[] { data.m_token.getDestination().m_tokenAddress, ex });
    }
    data.m_tokenRetransmitTimeout.restart();
    // Counted after the restart, so the counter includes resends that failed to send.
    retransmissions++;
  }

  /** * @see StateBase#joinTimeout() */
  public void joinTimeout() 
  {
    // uneventive - only in gather state
  }

  /** * @see StateBase#consensusTimeout() */
  public void consensusTimeout() 
  {
    // uneventive - only in gather state
  }

}
