/*
 * Runs the commit phase of a ring membership protocol. On construction it adopts the commit
 * token's next ring ID, adds this server to the token and forwards it to the next member in the
 * token's list, wrapping to the first. If a commit token with the same sequence number comes back,
 * the elder list and elder index are set while holding the lock on the shared data, and the state
 * shifts to recovery. A join from a member of the new membership on the current or a newer ring,
 * or a token loss timeout, shifts to gather. A join timeout rebroadcasts a join message.
 */
package com.valmeren.transport.groupmembership.state;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.membership.MembershipData;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;

public class CommitState extends StateBase {

    public CommitState (MembershipData memberData, StateBase oldState) {
        super (memberData, oldState);
        transition();
    }

    protected void transition () {
        rebindAllTimers();

        // The ring sequence is taken from the commit token first, so the join filter below
        // compares incoming joins against the new ring.
        data.m_ringSeq = data.m_commitToken.getNextRingID();
        writeTraceMessage("Transition --->>> COMMIT on RingSeq={0}", data.m_ringSeq);
        int i = 0;
        MemberInfo[] memberList = data.m_commitToken.getMemberList();
        // The loop body is empty; it only leaves i at this server's position in the token's member
        // list.
        for (; i < memberList.length && !memberList[i].equals(data.m_serverInfo); i++) {;}

        // Updates server PID and ring ID.
        updateServerInfo();

        // Add myself to commit token
        data.m_commitToken.addNewMemberInfo(data.m_serverInfo);

        // Send to next member
        int next = i+1;
        // Wraps around the ring: with three members and this server at index 2, next becomes 3 and
        // is reset to 0, so the token goes back to the first member.
        if(next == memberList.length){
            next = 0;
        }
        data.m_commitToken.setDestination(memberList[next]);
        writeTraceMessage("Forwarding Commit Token to {0}", new Object[] { data.m_commitToken.getDestination() });
        try {
            data.m_com.forwardToken(data.m_commitToken);
        }
        catch (GroupMembershipException ex) {
            writeTraceMessage("Failed to forward Commit Token to {0}: {1}",
                              new Object[] { data.m_commitToken.getDestination(), ex});
        }

        // Both timers restart after forwarding even if forwarding failed, so a token that never
        // returns ends in tokenLossTimeout and a shift to gather.
        data.m_tokenLossTimeout.restart();
        data.m_tokenRetransmitTimeout.restart();

        // The emergency flag is checked only after the token has been forwarded, so the other
        // members still receive it.
        if(data.m_commitToken.getEmergencyShutdown())
        	data.m_messaging.onCatastrophicException(new GroupMembershipException("Initial app state hash mismatch!"));
    }

    // -------------------------------------------------------------------------
    // Message handler methods.
    // Overridden from StateBase.
    // -------------------------------------------------------------------------

    protected void handleMessage (IRegularToken token) { }

    protected void handleMessage (ICommitToken token) {
        writeTraceMessage("Commit Token received in COMMIT State");
        // Only the token carrying the same sequence number as the one this state forwarded
        // completes the commit; any other is ignored.
        if (token.getSequenceNr() == data.m_commitToken.getSequenceNr()) {
            // The lock on the shared data makes the elder list and elder index change together for
            // other code that also locks it.
            synchronized (data) {
                data.m_myElderList = token.getElderList();
                // At this moment the consensus has been reached, so we may determine our elder number!
                if (data.m_myElderList.length == 0 || StateBase.setContainsMember(data.m_myElderList, data.m_serverInfo) >= 0) {
                    data.m_myElderIndex = -1;
                } else {
                    // Otherwise the index is this server's position in m_myMemb, clamped to the
                    // elder list: position 5 with three elders gives 2, and not found gives 0.
                    data.m_myElderIndex = StateBase.setContainsMember(data.m_myMemb, data.m_serverInfo);
                    if (data.m_myElderIndex < 0) data.m_myElderIndex = 0;
                    else if (data.m_myElderIndex >= data.m_myElderList.length) data.m_myElderIndex = data.m_myElderList.length - 1;
                }
                writeEldershipTraceMessage("Elder Index is {0} of the following list:", new Object[] { new Integer (data.m_myElderIndex)});
                dumpSetToEldershipTrace(data.m_myElderList);
            }
            data.m_stateControler.shiftToRecovery();
        }
    }

    protected void handleMessage (IJoinMessage join) {
        if (data.m_serverInfo.equals(join.getSenderInfo()))
            return; // My own message, ignore.

        // Only react to joins from members of the new membership on a current or newer ring.
        if (join.getRingSeq().greaterOrEqual(data.m_ringSeq)
            && StateBase.setContainsMember(data.m_myNewMemb, join.getSenderInfo()) >= 0) {

            writeTraceMessage("Join Message received in COMMIT State");
            writeTraceMessage("Join Message Sender: {0}", join.getSenderInfo());

            // We find out that the other side has broken the
            // communication upon this Join message. Therefore
            // we must blackball the other side
            boolean markedBad = false;
            // If the sender's fail set names this server, the sender is marked FALSE in this
            // server's process and fail maps; otherwise its process and fail sets are passed to
            // makeSubset with this server's own sets.
            MemberInfo [] fs = join.getFailSet();
            for(int i = 0; i < fs.length; i++){
                if(fs[i].equals(data.m_serverInfo)){
                    markedBad = true;
                    break;
                }
            }
            if(markedBad){
                data.m_myProcSet.put(join.getSenderInfo(), Boolean.FALSE);
                data.m_myFailSet.put(join.getSenderInfo(), Boolean.FALSE);
                writeTraceMessage("------ DISTANTIATING FROM {0}", join.getSenderInfo().m_memberID);
            }
            else{
                makeSubset(data.m_myProcSet, join.getProcSet());
                makeSubset(data.m_myFailSet, join.getFailSet());
            }

            // Both branches end in gather, so a valid join always ends the commit phase.
            data.m_stateControler.shiftToGather();
        }
    }

    // -------------------------------------------------------------------------
    // Timeout handler methods
    // Overridden from StateBase.
    // -------------------------------------------------------------------------

    public void tokenLossTimeout () {
        writeTraceMessage("TokenLossTimeout in COMMIT State");
        data.m_stateControler.shiftToGather();
    }

    /**
     * Token retransmit, discovery and consensus timeouts do nothing in this state.
     */
    public void tokenRetransmitTimeout () { }

    public void discoveryTimeout () { }

    public void joinTimeout () {
        writeTraceMessage("JoinTimeout in COMMIT State: Broadcasting new Join Message");
        updateServerInfo();
        IJoinMessage join = data.createJoinMessage();
        try {
            data.m_com.broadcastMessage(join);
        }
        catch (GroupMembershipException ex) {
            writeTraceMessage("Failed to broadcast joinmessage: {1}", new Object[] { ex});
        }
        // The timer restarts even after a failed broadcast, so a join is sent again on every join
        // timeout while in this state.
        data.m_joinTimeout.restart();
    }

    public void consensusTimeout () { }

}
