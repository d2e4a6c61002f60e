package com.valmeren.transport.groupmembership.state;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.membership.MembershipData;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;
import com.valmeren.transport.groupmembership.token.CommitToken;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.util.alert.CordysAlert;
import com.valmeren.util.alert.IntegratorAlerts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

/**
 * Title: GatherState
 * Description: State of figuring out what the membership of the processor group should be 
 */

public class GatherState extends StateBase 
{

  /**
   * Elder group this member currently backs: it starts as the installed membership and is replaced
   * by a larger, newer or older ring learned from agreeing join messages.
   */
  private MemberInfo[] theEldersGroup;

  /**
   * Constructor for internal use only
   * @param memberData MembershipData to represent
   * @param oldState <code>StateBase</code> that preceded this state
   */
  public GatherState(MembershipData memberData, StateBase oldState) 
  {
    // The superclass constructor runs first, so transition() sees the shared membership data and
    // timers already bound to this state.
    super(memberData, oldState);
    transition();
  }
  
  /** * @see StateBase#transition() */
  protected void transition() 
  {
    // update and bind all timers
    rebindAllTimers();

    writeTraceMessage("Transition --->>> GATHER");

    // update our server's info
    updateServerInfo();

    // The array itself is adopted, not copied; later reassignments only swap the reference and
    // never modify the array.
    theEldersGroup = data.m_myMemb;
    writeEldershipTraceMessage("Initial eldership:", null);
    dumpSetToEldershipTrace(theEldersGroup);

    // Seeded from the clock, so members entering at the same millisecond may draw the same delay
    // and correction.
    Random rnd = new Random(System.currentTimeMillis());

    // add a random delay to the beginning so that the members
    // don't all broadcast their join messages at the same moment
    int delay = Math.abs(rnd.nextInt() % 90) + 10;

    // Sleeps for 10 to 99 ms, e.g. nextInt() % 90 = -37 gives abs 37 + 10 = 47 ms, blocking the
    // calling thread before the join is sent.
    try
    {
      Thread.sleep(delay);
    }
    catch (InterruptedException ex1) 
    {
      // Restores the interrupt flag and continues, so an interrupt only shortens the delay and the
      // join is still broadcast.
      Thread.currentThread().interrupt();
    }

    // create and broadcast our join message
    IJoinMessage join = data.createJoinMessage(); 
    writeTraceMessage("\tBroadcasting Join Message");
    // A failed broadcast is only traced; the join timer restarted below triggers the next attempt.
    try 
    {
        data.m_com.broadcastMessage(join);
    }
    catch (GroupMembershipException e1) 
    {
        writeTraceMessage("\tFailed to broadcast Join Message");
    }

    // set all elements of the procSet to false
    Iterator iter = data.m_myProcSet.keySet().iterator();
    // Only values are replaced, never keys, so updating through the key iterator does not alter
    // the map's structure.
    while (iter.hasNext())
    {
      Object key = iter.next();
      data.m_myProcSet.put(key, Boolean.FALSE);
    }

    // assign our own member it's value in ProcSet as TRUE
    data.m_myProcSet.put(data.m_serverInfo, Boolean.TRUE);

    // make sure that we don't all have simultaneous timeouts
    // randomize the join timeout to help ensure success
    int fluctRange = (int)(data.m_joinTimeout.getTimeoutMiliseconds() / 10);
    // Gives a value in (-2*range, range) because % keeps the sign of nextLong(); a 2000 ms timeout
    // gives range 200 and -399..199 ms. A timeout under 10 ms makes range 0 and % throws
    // ArithmeticException.
    long correction = rnd.nextLong() % (2 * fluctRange) - fluctRange;

    // start our timers
    data.m_joinTimeout.restart(1500 + correction);
    // The consensus timer bounds the whole gather round; when it fires, members still marked FALSE
    // move to the fail set.
    data.m_consensusTimeout.restart();
  }

  /** * @see StateBase#handleMessage(ICommitToken commitToken) */
  protected void handleMessage(ICommitToken ct) 
  {
    // check if the member_lists of the CommitToken and MY_Proc_List are the same
    boolean setsEqual = true;
    // Checks that every token member is in our working set and that both hold the same number
    // of members.
    TreeMap myWorkingSet = data.getMyWorkingSet();
    MemberInfo[] members = ct.getMemberList();
    for (int i = 0; i < members.length; i++) 
    {
      if (!myWorkingSet.containsKey(members[i])) 
      {
        setsEqual = false;
        break;
      }
    }
    if (members.length != myWorkingSet.size())
    {
      setsEqual = false;
    }

    // if the sets are equal then switch to the commit state, else
    //  print a warning and discard the message
    if (setsEqual)
    {
      // if the ring-id of the Commit Token is greater than the current ring-id
      //   then accept it
      if (ct.getNextRingID().greaterThan(data.m_ringSeq))
      {
        writeTraceMessage("Commit Token received in GATHER State");
        writeTraceMessage("Commit Token Sender: {0}", ct.getSenderInfo());

        // set our CommitToken
        data.m_commitToken = ct;

        // switch to COMMIT state
        data.m_stateControler.shiftToCommit();
      }
      else 
      {
        // A token whose ring is not newer than our current ring is dropped without leaving GATHER.
        writeTraceMessage(
          "Commit Token received in GATHER State, ringID of token ({0}) smaller than own ringID ({1})",
          new Object[] {ct.getNextRingID(), data.m_ringSeq});
      }
    }
    else 
    {
      writeTraceMessage("Commit Token received in GATHER State: not same working sets");
    }
  }

  /** * @see StateBase#handleMessage(IJoinMessage join) */
  protected void handleMessage(IJoinMessage join) 
  {
    // get the join's proc_list and fail_list
    MemberInfo[] joinProcSet = join.getProcSet();
    MemberInfo[] joinFailSet = join.getFailSet();

    // if the incomming message's sets are equal to the one in our data then
    //   we have agreement on the ProcSet and FailSet
    //   -- therefore go to COMMIT state and create a CommitToken
    if (setsEqual(data.m_myProcSet, joinProcSet) &&
        setsEqual(data.m_myFailSet, joinFailSet)) 
    {
      // Records the sender's latest info before marking it as agreeing.
      updateForeignServerInfo(join.getSenderInfo()); 
      // make the join's sender info have a true value in our Proc
      data.m_myProcSet.put(join.getSenderInfo(), Boolean.TRUE);

      // log the message
      writeTraceMessage("Join Message received in GATHER State");
      writeTraceMessage("Join Message Sender: {0}", join.getSenderInfo());
      writeTraceMessage("Join Message Sender Agrees!!!");

      // Our own join comes back to us as well; skipping it leaves the elder group unchanged.
      if (!join.getSenderInfo().m_memberID.equals(data.m_serverInfo.m_memberID))
      {
              writeEldershipTraceMessage("Retrieving elder info from the biggest (oldest, ...) ring on {0}.", new Object[]{data.m_serverInfo.m_memberID});
              collectElderInfo(join.getMembership());
      }

      // if we are the representative and a consensus exists then
      //   implement agreed membership:
      //   - create a CommitToken
      //   - go to COMMIT state
      TreeMap workingSet = data.getMyWorkingSet();
      // Only the member chosen by getRepresentative from the working set creates the commit token,
      // so only one token exists per round.
      MemberInfo newRepresentative = getRepresentative(workingSet);
      if (data.m_serverInfo.equals(newRepresentative) && 
          consensusReached(workingSet)) 
      {
        writeTraceMessage("AGREEMENT reached");
        writeTraceMessage("NEW REPRESENTATIVE: {0}", data.m_serverInfo);
        if (data.m_commitToken != null) 
        {
          // advance the ring_id's number
          data.m_commitToken = new CommitToken(data.getRingID(), data.m_serverInfo);
        } 
        else 
        {
          // advance the ring_id's number
          data.m_commitToken = new CommitToken(data.getRingID(), data.m_serverInfo);
        }
        // next ring number: 4 beyond the highest of our own and the sender's ring
        int ringNumber = java.lang.Math.max(data.m_ringSeq.getRingNumber(), 
                join.getRingSeq().getRingNumber())+4;
        // unless the communication is paused, also skip one number per working set member
        if (!data.m_com.isPaused())
        {
          // The ring number is raised past any number the current ring could use, and further by
          // the member count while communication runs.
          ringNumber+=workingSet.size();
        }
        data.m_commitToken.setNextRingID(new RingIdentifier(ringNumber, data.m_serverInfo));
        // Both branches above build the same fresh token, so any earlier token is replaced.
        writeTraceMessage("NEW REPRESENTATIVE: Creating Commit Token for RingSeq={0}", new Object[] {new Integer(data.m_commitToken.getNextRingID().getRingNumber())});

        // add all members from ProcSet to the commit_token
        Iterator iter  = workingSet.keySet().iterator();
        while (iter.hasNext()) 
        {
          MemberInfo info = (MemberInfo) iter.next();
          writeTraceMessage("Adding member {0} to Commit Token", new Object[] {info});
          data.m_commitToken.addNewMemberInfo(info);
        }
        // The elder list is filled after all members are added because it is checked against the
        // token's member list.
        fixElderList((CommitToken)data.m_commitToken);
        data.m_stateControler.shiftToCommit();
      }
    }
    else 
    {
      // if our sets are really subsets (Consensus) of join's, no point sending a 
      //  message (void action)
      if (isSubset(data.m_myProcSet, joinProcSet) &&
          isSubset(data.m_myFailSet, joinFailSet)) 
      {
        // Our sets are already covered by the sender's, so nothing changes and we stay in GATHER
        // without restarting.
        return;
      }


      // otherwise, we need to update our membership and MY_Proc_Set/MY_Fail_Set
      //   according to the join message received and log it
      else 
      {
        // only execute this section of code if the sender isn't in our fail set
        if (data.m_myFailSet.containsKey(join.getSenderInfo())) 
        {
          // Joins from a failed member are ignored so they cannot pull it back into our sets.
          return;
        }
        writeTraceMessage("Join Message received in GATHER State");
        writeTraceMessage("Join Message Sender: {0}", join.getSenderInfo());

        // if the sender tries to distantiate from us
        boolean markedBad = false;
        // A sender that lists us as failed cannot agree with us, so we fail it in return.
        MemberInfo[] failSet = join.getFailSet();
        for (int i = 0; i < failSet.length; i++) 
        {
          MemberInfo info = failSet[i];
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
                // if we got this message but reached consensus ourselves,
                // then this message is ignored
                if (consensusReached(data.getMyWorkingSet()))
                {
                  // We already agree with our own working set, so we keep our sets instead of
                  // taking the sender's.
                  return;
                }
                // we are not distantiating but can't reach agreement ourselves
                // Make our proc list a subset of the joining member's
          makeSubset(data.m_myProcSet, join.getProcSet());
          // Both sets merge in the sender's view so that the later join reports a combined view.
          makeSubset(data.m_myFailSet, join.getFailSet());
        }
      }

      // now as we have done housekeeping, change state to start over and
      //   eventually reach consensus
      data.m_stateControler.shiftToGather();
    }
  }

  /** * @see StateBase#handleForeignMessage(IMessage msg) */
  protected void handleForeignMessage(IMessage msg) 
  {
    // Only senders not yet known trigger a restart; known senders would otherwise restart GATHER
    // repeatedly.
    if (!data.m_myProcSet.containsKey(msg.getSenderInfo()))
    {
            writeEldershipTraceMessage("foreign Message received in GATHER State", null);
            writeEldershipTraceMessage("foreign Message Sender: {0}", new Object[] {msg.getSenderInfo()});
      // The new sender is added as FALSE, counting as present but not yet agreeing.
      data.m_myProcSet.put(msg.getSenderInfo(), Boolean.FALSE);
      data.m_stateControler.shiftToGather();
    }
  }

  /** Retrieves the eldership information that other group members have. */
  private void collectElderInfo(MemberInfo[] membership)
  {
    // Order of preference: larger group, then higher ring number of the first entry, then older
    // minimum age, then the first member ID that sorts lower. Ties on all keep our current group.
    if (setsEqual(theEldersGroup, membership))
    {
            writeEldershipTraceMessage("Elder groups are equal", new Object[0]);
            return;
    }
    if (membership.length > theEldersGroup.length)
    {
            writeEldershipTraceMessage("Accepting foreign eldership since the group is larger", null);
            dumpSetToEldershipTrace(membership);
            theEldersGroup = membership;
    }
    else if ((membership.length == theEldersGroup.length) && (membership.length > 0))
    {
            // Empty groups of equal length skip this check, so entry 0 is only read when it
            // exists.
            if (membership[0].m_ringID.getRingNumber() > theEldersGroup[0].m_ringID.getRingNumber())
            {
              writeEldershipTraceMessage("Accepting foreign eldership since the RingID is greater", null);
              dumpSetToEldershipTrace(membership);
              theEldersGroup = membership;
            }
            else if (membership[0].m_ringID.getRingNumber() == theEldersGroup[0].m_ringID.getRingNumber())
            {
              long foreignAge = membership[0].m_age;
              for (int i=0;i<membership.length;i++)
              {
                MemberInfo mi = membership[i];
                foreignAge = java.lang.Math.min(foreignAge , mi.m_age);
              }
              long currentAge = theEldersGroup[0].m_age;
              for (int i=0;i<theEldersGroup.length;i++)
              {
                MemberInfo mi = theEldersGroup[i];
                currentAge = java.lang.Math.min(currentAge, mi.m_age);
              }
              if (foreignAge > currentAge)
              {
                writeEldershipTraceMessage("Accepting foreign eldership since membership is older (Age={0})", new Object[] {new Long(foreignAge)});
                dumpSetToEldershipTrace(membership);
                theEldersGroup = membership;
              }
              else if (foreignAge == currentAge)
              {
                // Compares member IDs as strings, so the result depends on toString() and not on
                // any numeric order.
                if (membership[0].m_memberID.toString().compareTo(theEldersGroup[0].m_memberID.toString()) < 0)
                {
                  writeEldershipTraceMessage("Accepting foreign eldership since representativr name alphabeticaly preceding", null);
                  dumpSetToEldershipTrace(membership);
                  theEldersGroup = membership;
                }
              }
            }
    }

  }

  /** Add the proper members to the overtaking group. */
  private void fixElderList(CommitToken ct)
  {
          writeEldershipTraceMessage("Populating Commit Token elders list", null);
  
          MemberInfo[] members = ct.getMemberList();
  
          writeEldershipTraceMessage(new StringBuffer().append("Current elders: ").append(theEldersGroup.length).toString(), null);
          dumpSetToEldershipTrace(theEldersGroup);
  
          for (int i = 0; i < members.length; i++) 
          {
            MemberInfo member = members[i];
            // A member counts as an elder only if it is in the elder group and still reports that
            // group's ring ID.
            int memberIndex = setContainsMember(theEldersGroup, member);
            writeEldershipTraceMessage("Elder index of member {0}: {1}", new Object[] {member, new Integer(memberIndex)});
            if (memberIndex >= 0)
            {
              if (member.m_ringID.equals(theEldersGroup[memberIndex].m_ringID))
              {
                ct.addElderInfo(member);
                writeEldershipTraceMessage("     Adding {0}", new Object[] {member.m_tokenAddress});
              }
              else
              {
                writeEldershipTraceMessage("     Removing due to RingID mismatch {0} - old RingID={1}", new Object[] {member, theEldersGroup[memberIndex].m_ringID});
              }
            }
          }
          // if at least one was found it's all set
          if (ct.getElderList().length > 0)
                  return;
          
          // No member carried over from the elder group, so elders are chosen from the initial
          // application-state hash instead.
          writeEldershipTraceMessage("Elder list is empty!", null);
  
          // still no elder found, check if all records on the operational ring 
          // are equal (initial application state hash)
          ArrayList elders = new ArrayList();
          String hash = null;
          boolean inconsistency = false;

          members = ct.getMemberList();
          for (int i=0; i<members.length;i++)
          {
                  MemberInfo mi = members[i];
                  String miHash = mi.m_initialAppStateHash;
                  // Members with a null or empty hash are skipped and neither add an elder nor
                  // cause a mismatch.
                  if ((miHash != null) && (miHash.length() > 0))
                  {
                          if (hash == null)
                          {
                          	  hash = miHash;
                          	  elders.add(members[i]);
                          }
                          else
                          {
                                  if (hash.equals(miHash))
                                  {
                                          elders.add(members[i]);
                                  }
                                  else
                                  {
                                          inconsistency = true;
                                          break;
                                  }
                          }
                  }
          }
          // If hashes differ, or no member has one, the token requests an emergency shutdown.
          if (inconsistency || hash == null)
          {
                  writeEldershipTraceMessage("NEW REPRESENTATIVE: Initial Application State Hash inconsistency amongst the elders. Raising emrgency-shutdown flag!!!", null);
                  ct.setEmergencyShutdown();
          }
          else
          {
                  // All members must carry the same hash; if some carry none, the elder list stays
                  // empty.
                  if (ct.getMemberList().length == elders.size())
                  {
                          // all members carry the same hash: add them all as elders
                          Iterator iter = elders.iterator();
                          while (iter.hasNext())
                          {
                            MemberInfo mi = (MemberInfo)iter.next();
                            ct.addElderInfo(mi);
                            writeEldershipTraceMessage(new StringBuffer().append("Fixing by adding: ").append(mi.m_tokenAddress).toString(), null);
                          }
                  }
                  else
                  {
                          writeEldershipTraceMessage("Elder list stays empty since all members are elders.", null);
                  }
          }
  }
  
  /** * @see StateBase#tokenLossTimeout() */
  public void tokenLossTimeout() 
  {
    // Everyone but ourselves is reset to not agreeing, so each member must confirm again in the
    // next round.
    writeTraceMessage("TokenLossTimeout in GATHER State");

    // set all elements of the procSet to false
    Iterator iter = data.m_myProcSet.keySet().iterator();
    while (iter.hasNext()) 
    {
      Object key = iter.next();
      data.m_myProcSet.put(key, Boolean.FALSE);
    }

    // assign our own member TRUE in the ProcSet
    data.m_myProcSet.put(data.m_serverInfo, Boolean.TRUE);

    // switch to GATHER state
    data.m_stateControler.shiftToGather();
  }

  /** * @see StateBase#discoveryTimeout() */
  public void discoveryTimeout() 
  {
          // nothing to do!!
  }

  /** * @see StateBase#joinTimeout() */
  public void joinTimeout() 
  {
    writeTraceMessage("JoinTimeout in GATHER State: Broadcasting new Join Message");

    // update our server's info
    updateServerInfo();

    // create Join Message
    IJoinMessage join = data.createJoinMessage(); 
    try 
    {
        data.m_com.broadcastMessage(join);
    }
    catch (GroupMembershipException ex) 
    {
        writeTraceMessage("\tFailed to broadcast Join Message");
    }

    Random rnd = new Random(System.currentTimeMillis());
    // make sure that we don't all have simultaneous timeouts
    // randomize the join timeout to help ensure success
    long fluctRange = (int)(data.m_joinTimeout.getTimeoutMiliseconds() / 10);
    // Unlike transition(), abs() keeps the correction in [-range, range): a 2000 ms timeout gives
    // -200..199 ms. abs(Long.MIN_VALUE) stays negative, which leaves the rare result below that
    // range.
    long correction = Math.abs(rnd.nextLong()) % (2 * fluctRange) - fluctRange;
    // restart the join Timer
    data.m_joinTimeout.restart(1500 + correction);
  }

  /** * @see StateBase#consensusTimeout() */
  public void consensusTimeout() 
  {
          // The alert is raised on every consensus timeout, including the case where consensus was
          // reached.
          CordysAlert alert = new CordysAlert( IntegratorAlerts.SYNCUP_NEWRING_FAIL );
          alert.publish();

          if (!consensusReached(data.getMyWorkingSet())) 
          {
            // move all members that have not agreed in time
            //   to the fail set
            Iterator iter = data.m_myProcSet.keySet().iterator();
                  while (iter.hasNext())
                  {
                    MemberInfo info = (MemberInfo)iter.next();
                    // Unboxing throws NullPointerException if a key maps to null; entries here are
                    // always put as TRUE or FALSE.
                    if(!(Boolean)data.m_myProcSet.get(info))
                    {
                            if (StateBase.membershipLogger != null && StateBase.membershipLogger.isFatalEnabled())
                                    StateBase.membershipLogger.fatal( new StringBuffer().append("Consensus timeout. Failed Member is ").append(info.m_memberID.toString()).toString() );
          // Only the fail set changes while the proc set is being iterated, so the iteration stays
          // valid.
          data.m_myFailSet.put(info, Boolean.FALSE);
                    }
                  }
      // switch back to GATHER state and start over
      data.m_stateControler.shiftToGather();
    }
    else 
    {
      // set all elements of the procSet to false
      Iterator iter = data.m_myProcSet.keySet().iterator();
      while (iter.hasNext()) 
      {
        Object key = iter.next();
        data.m_myProcSet.put(key, Boolean.FALSE);
      }

      // assign our own member TRUE in the ProcSet
      data.m_myProcSet.put(data.m_serverInfo, Boolean.TRUE);

      // restart the TOKEN_LOSS_TIMEOUT and let's see what happens
      data.m_tokenLossTimeout.restart();
                  // Consensus exists but no commit token arrived, so the token-loss timer decides
                  // the next step from here.
                  if (StateBase.membershipLogger != null && StateBase.membershipLogger.isFatalEnabled())
          StateBase.membershipLogger.fatal( "Consensus timeout, though consensus reached. Cause: token loss." );
    }
  }

  /** * @see StateBase#tokenRetransmitTimeout() */
  public void tokenRetransmitTimeout() 
  {
    // uneventive - only in opertional state
  }

}
