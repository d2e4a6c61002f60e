package com.valmeren.transport.groupmembership.state;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.membership.MembershipData;
import com.valmeren.transport.groupmembership.messages.DeliveryType;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.RegularMessage;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;
import com.valmeren.transport.groupmembership.token.RegularToken;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.CordysLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Recovery State
 * This class implements the Recovery State in the Group Membership Protocol.
 */
public class RecoveryState extends StateBase {

    public static CordysLogger recoveryTraceLogger = RMPLogger.getRecoveryTraceLogger();

    private boolean receivedFlag = false;

    /**
     * Messages of the old ring that still have to be retransmitted, keyed by sequence number.
     */
    private TreeMap retransmitQueue = new TreeMap();

    /**
     * Returns whether recovery tracing is enabled.
     */
    private boolean IsTracing () {
        return (recoveryTraceLogger != null && recoveryTraceLogger.isDebugEnabled());
    } // IsTracing

    /**
     * Creates a new instance of RecoveryState class.
     * Constructs a RecoveryState from the Data object.
     *
     * @param  memberData  the data object holding the services variables.
     * @param  oldState    the old state of the state controller.
     */
    public RecoveryState(MembershipData memberData, StateBase oldState) {
        super(memberData, oldState);
        transition();
    } // RecoveryState

    /**
     * <p>
     * Implements transition activities.
     * </p>
     */
    protected void transition() {
        rebindAllTimers();
        writeTraceMessage("Transition --- RECOVERY on RingSeq={0}", data.m_commitToken.getNextRingID());

        /* Set all retransmit information. */
        data.m_myInstallSeq  = -1;
        data.m_myRetransCount = 0;

        // Locate the old ring membership
        ArrayList oldMembList = new ArrayList();
        for (int i = 0; i < data.m_myMemb.length; i++) {
            oldMembList.add(data.m_myMemb[i]);
        }

        // Locate the new ring membership
        ArrayList newMembList   = new ArrayList();
        ArrayList transMembList = new ArrayList();
        MemberInfo[] members = data.m_commitToken.getMemberList();
        for (int i = 0; i < members.length; i++) {
            MemberInfo info = members[i];
            newMembList.add(info);
        } // for

        /* Lets see which nodes are common in the transition/delivery phase. */
        data.m_myNewMemb = (MemberInfo[])newMembList.toArray(new MemberInfo[0]);

        /* Calculate the transient membership. */
        for (int i = 0; i < data.m_myNewMemb.length; i++) {
            MemberInfo info = data.m_myNewMemb[i];

            // The transitional membership holds members that were in both the old and new rings
            // and still report our old ring ID. Only these members take part in recovering
            // old-ring messages.
            if (oldMembList.contains(info)) {

                /* Lets see if it is part of our ring still. */
                if (info.m_ringID.equals(data.getRingID())) {
                    transMembList.add(info);
                }
            }
        }
        data.m_myTransMemb = (MemberInfo[])transMembList.toArray(new MemberInfo[0]);

        /* Deliver in the new ring. */
        data.m_myDeliverMemb = data.m_myNewMemb;

        /*
         * <p> PHASE 2 of RECOVERY ALGORITHM
         * In order to clean out the old ring we have to find out where we are at this moment. Have we
         * already succeeded (in which case no more effort is required) or are we in the middle of doing the
         * phases. </p>
         */
        for (int i = 0; i < data.m_myTransMemb.length; i++) {
            MemberInfo info = data.m_myTransMemb[i];
            // Old-ring recovery is needed as soon as any transitional member has not received
            // everything. The break below ensures the queue is built only once.
            if (info.m_receivedAll == false) {
                if (IsTracing()) {
                    writeTraceMessage("Need to deliver on the old ring RingID={0}", data.getRingID());
                    writeTraceMessage("\tTransitional Membership List:");
                    for (int j = 0; j < data.m_myTransMemb.length; j++) {
                        MemberInfo member = data.m_myTransMemb[j];
                        writeTraceMessage("\t\t{0}", member);
                    }
                } // if

                /* Yes, we are getting the information about all the old messages, do so now. Compute the low
                 * ring aru. */
                data.m_lowRingAru = data.m_myTransMemb[0].m_procAru;
                for (int j = 1; j < data.m_myTransMemb.length; j++) {
                    data.m_lowRingAru = Math.min(data.m_lowRingAru, data.m_myTransMemb[j].m_procAru);
                }

                /* Find the highest sequence number delivered. */
                data.m_highRingDelivered = data.m_myTransMemb[0].m_highDelivered;
                for (int j = 1; j < data.m_myTransMemb.length; j++) {
                    data.m_highRingDelivered = Math.max(data.m_highRingDelivered,
                                                        data.m_myTransMemb[j].m_highDelivered);
                }

                /* Now that we know what we have and what we want, build our retransmit queue. */
                for (long j = data.m_lowRingAru + 1; j <= data.m_messaging.getHighWaterIndex(); j++) {
                    IRegularMessage msg = data.m_messaging.getMessageToRetransmit(j);
                    if (msg != null) {
                        // Sequence numbers that return no stored message are skipped.
                        retransmitQueue.put(new Long(msg.getSequenceNr()), msg);
                    }
                } // for
                if (IsTracing()) {
                    writeTraceMessage("\t\t{0} messages queued for retransmition on the old Ring",
                                      new Object[] {
                                          new Integer(retransmitQueue.size())
                                      });
                    writeTraceMessage("\t\tRetransmition details:");
                    writeTraceMessage("\t\t\tdata.lowRingAru: {0}", new Object[] {
                                          new Long(data.m_lowRingAru)
                                      });
                    writeTraceMessage("\t\t\tdata.highRingDelivered: {0}",
                                      new Object[] {
                                          new Long(data.m_highRingDelivered)
                                      });
                } // if

                break;
            } // if
        } // for

        /* Now we are ready for the transition. */
        data.m_messaging.startTransition();

        try {
            data.m_com.forwardToken(data.m_commitToken);
        } catch (GroupMembershipException ex) {
            writeTraceMessage("Failed to forward token: {0}", ex);
        }

        /* Reset the token counters. */
        data.m_aruCount = 0;
        data.m_tokenSeq = -1;

        // Restart our Timeouts as it was a token past
        data.m_tokenLossTimeout.restart();
        data.m_tokenRetransmitTimeout.restart();

    } // transition


    /**
     * <p>
     * Implements the handling of a Regular Message.
     * </p>
     *
     * @param      msg  the Regular Message.
     *
     * @exception  GroupMembershipException  if message is not valid.
     */
    protected void handleMessage(IRegularMessage msg) throws GroupMembershipException {

        /* Make sure we are in the right Ring. */
        if (!msg.getRingID().equals(data.m_ringSeq)) {
            return;
        }

        /* Check if the message matches our retransmit queue. */
        Object payload = msg.getPayload();
        // Only wrapped old-ring messages can match the retransmit queue. Plain new-ring messages
        // skip straight to storage.
        if (payload != null && (payload instanceof RegularMessage)) {
            IRegularMessage innerMessage = (IRegularMessage)payload;

            /*
             * The message is definitely coming from our ring now, remove it from the retransmit queue.
             */
            if (innerMessage.getRingID().equals(data.getRingID())) {
                // This is a retransmission of one of our old-ring messages, now seen in the new
                // ring. It no longer needs to be resent, so it is dropped from the queue by its
                // old sequence number.
                retransmitQueue.remove(new Long(innerMessage.getSequenceNr()));
            }
        } // if

        // This message has made it into the message store, so process it.
        data.m_messaging.addNewMessage(msg);
    } // handleMessage

    /**
     * <p>
     * Implements the handling of a Commit Token.
     * </p>
     * PHASE 1 of RECOVERY : processing first rotation. If We are REPRESENTATIVE - forward messages (right now
     * there are not any) - transform commit to regular. Each Node forward messages and fills installseq.
     *
     * @param  ct  the Commit Token.
     */
    protected void handleMessage(ICommitToken ct) {
        writeTraceMessage("Commit Token received in RECOVERY State");

        // Get the representative of the new ring
        if ((ct.getNextRingID().equals(data.m_ringSeq)) && setContainsMember(data.m_myNewMemb,
                                                                             ct.getSenderInfo()) >= 0) {
            writeTraceMessage("NEW REPRESENTATIVE: Transforming Commit Token into a new Regular Token");

            /* The commit token has made its round, transform it into a new Regular Token. */
            IRegularToken newToken = new RegularToken(data.m_ringSeq, data.m_serverInfo);

            // The token starts with the retransmit flag raised, owned by this member, when it
            // still has old messages to resend.
            newToken.setRetransmitFlag(retransmitQueue.size() > 0 ? true : false);
            if (newToken.getRetransmitFlag()) {
                newToken.setRetransmitFlagID(data.getProcessorID());
            }
            data.m_token = newToken;

            /* Lets forward this token in the ring. */
            data.m_token.setDestination(data.getTokenDestination());
            try {
                data.m_com.forwardToken(data.m_token);
            } catch (GroupMembershipException ex1) {
                writeTraceMessage("Failed to forward token: {0}", ex1);
            }
            if (IsTracing()) {
                writeTraceMessage("NEW REPRESENTATIVE: Forwarding new Regular Token to {0}",
                                  data.m_token.getDestination());
            } // if

            // Restart our Timeouts as it was a token past
            data.m_tokenRetransmitTimeout.restart();
            data.m_tokenLossTimeout.restart();
        } // if
    } // handleMessage

    /**
     * <p>
     * Implements the handling of a Join Message.
     * </p>
     *
     * @param  join  the Join Message.
     */
    protected void handleMessage(IJoinMessage join) {

        // If this join message is sent from myself, ignore it.
        if (data.m_serverInfo.equals(join.getSenderInfo())) {
            return;
        } // if

        // Only react if the sender is in the new membership and its ring sequence is not older than ours
        if ((setContainsMember(data.m_myNewMemb, join.getSenderInfo()) >= 0) &&
                join.getRingSeq().greaterOrEqual(data.m_ringSeq)) {
            if (IsTracing()) {
                writeTraceMessage("Join Message received in RECOVERY State");
                writeTraceMessage("Join Message Sender: {0}", join.getSenderInfo());
            } // if

            // If we are being marked as a bad proc
            boolean markedBad = false;
            MemberInfo[] members = join.getFailSet();
            for (int i = 0; i < members.length; i++) {
                MemberInfo info = members[i];

                if (info.equals(data.m_serverInfo)) {
                    markedBad = true;

                    break;
                }
            }
            // If the sender lists this member as failed, the sender is kept in both sets with the
            // value FALSE rather than having its sets merged in.
            if (markedBad) {
                data.m_myProcSet.put(join.getSenderInfo(), Boolean.FALSE);
                data.m_myFailSet.put(join.getSenderInfo(), Boolean.FALSE);
                if (IsTracing()) {
                    writeTraceMessage("------ DISTANTIATING FROM {0}",
                                      join.getSenderInfo().m_memberID);
                }
            } else {

                // Union of procSet
                StateBase.makeSubset(data.m_myProcSet, join.getProcSet());

                // Union of failSet
                StateBase.makeSubset(data.m_myFailSet, join.getFailSet());
            }
        } else {
            return;
        }

        // Abandon the transition
        data.m_messaging.abandonTransition();

        // Go to Gather
        data.m_stateControler.shiftToGather();
    } // handleMessage

    /**
     * <p>
     * This method should be called when the token loss time out occurs.
     * </p>
     */
    public void tokenLossTimeout() {
        writeTraceMessage("TokenLossTimeout in RECOVERY State");

        // Abandon the transition
        data.m_messaging.abandonTransition();

        // Go to Gather
        data.m_stateControler.shiftToGather();
    } // tokenLossTimeout

    /**
     * <p>
     * This method should be called when the token retransmit timeout occurs.
     * </p>
     */
    public void tokenRetransmitTimeout() {
        // Until a token exists, only the timer is restarted.
        if (data.m_token != null) {
            if (IsTracing()) {
                writeTraceMessage("TokenRetrasmitTimeout in RECOVERY State");
                writeTraceMessage("\tReForwarding Token to: {0}",
                                  data.m_token.getDestination());
            } // if

            try {
                data.m_com.forwardToken(data.m_token);
            } catch (GroupMembershipException ex1) {
                writeTraceMessage("Failed to forward token: {0}", ex1);
            }
        }

        // Restart our Timeouts as it was a token past
        data.m_tokenRetransmitTimeout.restart();
    } // tokenRetransmitTimeout

    /**
     * <p>
     * This method should be called when the join timeout occurs.
     * </p>
     */
    public void joinTimeout() {
        // Not handled in this state
    } // joinTimeout

    /**
     * <p>
     * This method should be called when the consensus timeout occurs.
     * </p>
     */
    public void consensusTimeout() {
        // Not handled in this state
    } // consensusTimeout

    /**
     * <p>
     * This method should be called when the discovery timeout occurs.
     * </p>
     */
    public void discoveryTimeout() {
        // Not handled in this state
    } // discoveryTimeout

    /**
     * <p>
     * Implements the handle of a broadcast that is passed on to the Messaging Layer.
     * </p>
     * PHASE 2 of RECOVERY : processing second rotation. Retransmit undelivered messages from OLD RING Messages
     * will end up in Agreed Queue of Messaging layer.
     *
     * @param  t                  the current Regular Token.
     * @param  nrRetransmitted    the number of retransmitted messages.
     *
     * @exception  GroupMembershipException  if broadcast did not succeed.
     */
    protected void handleNewMessages(IRegularToken t, int nrRetransmitted) throws GroupMembershipException {
        data.m_prevBacklog = data.m_thisBacklog;
        data.m_thisBacklog = retransmitQueue.size();

        // The number of token pieces left
        int broadcast = Math.min(1000 - t.getBroadcast(), 10);

        // How much of the total backlog is ours?
        int currentRingBacklog = t.getBacklog() + data.m_thisBacklog - data.m_prevBacklog;
        int ourShare = 1000;
        if (currentRingBacklog > 0) {
            // The multiply runs before the integer division. With thisBacklog 3 and ring backlog 5
            // the share is 3000 / 5 = 600. With 5 and 5 it is 5000 / 5 = 1000.
            // When the ring backlog is zero or negative, the share stays 1000.
            ourShare = (1000 * data.m_thisBacklog) / currentRingBacklog;
        }

        // Remember what we broadcast last time.
        data.m_prevBroadcast = data.m_thisBroadcast;

        // At most 10 new pieces are sent per token visit, and never more than the ring's remaining
        // room below 1000.
        int thisBroadcastLimit = Math.min(ourShare, broadcast);
        // Adjust for the retransmissions on this token
        if (nrRetransmitted > 0) {
            // Retransmitted pieces use up part of this token's allowance, so the limit can drop to
            // zero or below. In that case the loop sends nothing.
            thisBroadcastLimit -= nrRetransmitted;
            writeWindowingTraceMessage("!!!!!! Got retransmissions ({0} pieces), decreased number of broadcasts",
                                       new Object[] {
                                           new Integer(nrRetransmitted)
                                       });
        } // if
        writeWindowingTraceMessage("!!!!!! Allowed to broadcast {0} messages", thisBroadcastLimit);

        int i = 0;
        Iterator iter = retransmitQueue.keySet().iterator();
        // TreeMap keys are sequence numbers, so old messages go out in ascending sequence order.
        // Anything past the limit stays queued for later tokens.
        while (iter.hasNext() && (i < thisBroadcastLimit)) {

            /* Lets grab the old message. */
            Long key = (Long)iter.next();
            IRegularMessage innerMessage = (IRegularMessage)retransmitQueue.get(key);

            /* Increase the token sequence number. */
            t.setSequenceNr(t.getSequenceNr() + 1);

            /* Set the appropriate information. */
            RegularMessage msg = new RegularMessage(t, DeliveryType.newAgreed(), innerMessage);
            msg.setRingID(data.m_ringSeq);
            msg.setSequenceNr(t.getSequenceNr());

            /* Broadcast the message in the ring */
            try { data.m_com.broadcastMessage(msg); } catch (GroupMembershipException ex) {
                writeTraceMessage("Failed to broadcast message.", ex);
            }

            /* Place this message into the messaging */
            try {
                data.m_messaging.addNewMessage(msg);
                // The counter only advances after the message is stored locally. A failed store is
                // rethrown and ends this pass.
                i++;
            } catch (GroupMembershipException ex) {
                writeTraceMessage("Failed to add broadcasted message in internal queue!", ex);
                throw ex;
            }
        }

        // Retransmissions already sent on this token count toward this member's broadcast total.
        // That keeps the token's broadcast field in line with the limit reduced above.
        i += nrRetransmitted;

        // The number we broadcasted
        data.m_thisBroadcast = i;

        // Do broadcast facks
        int t_broadcast = t.getBroadcast();
        // The token carries ring-wide totals. This member's previous contribution is subtracted
        // and its current one added, so each member is counted once per rotation. For example,
        // token 7, previous 2, now 4 gives 9.
        t_broadcast -= data.m_prevBroadcast;
        t_broadcast += data.m_thisBroadcast;

        t.setBroadcast(t_broadcast);

        // Do backlog facks
        int t_backLog = t.getBacklog();
        // This works the same way as the broadcast total, but for backlog. m_prevBacklog and
        // m_thisBacklog were rotated at method entry, so they must not be reassigned between there
        // and here.
        t_backLog -= data.m_prevBacklog;
        t_backLog += data.m_thisBacklog;

        t.setBacklog(t_backLog);

        writeWindowingTraceMessage("!!!!!! {0} messages broadcast", data.m_thisBroadcast);
        writeWindowingTraceMessage("!!!!!! {0} messages Local Backlog", data.m_thisBacklog);
        writeWindowingTraceMessage("!!!!!! {0} messages Total Backlog", t.getBacklog());
        writeWindowingTraceMessage();
    } // handleNewMessages

    /**
     * <p>
     * This method will forward the token.
     * </p>
     * PHASE 3 of RECOVERY : processing third to whatever number of rotations that is required. Rejoins
     * operational mode after enough rotations without retransmissions. DOES NOT CHECK FOR REPRESENTATIVE.
     *
     * @param  t  the current Regular Token.
     */
    protected void forwardToken(IRegularToken t) {

        // A member with queued old messages claims the flag unless someone else already holds it.
        // Only the member whose ID is on the flag may clear it. This keeps the flag up while any
        // member still has work.
        if (retransmitQueue.size() > 0) {

            // We have stuff to retransmit and the token looks clean
            if (!t.getRetransmitFlag()) {
                // We have stuff to retransmit
                t.setRetransmitFlag(true);

                // Mark the token with our processor ID
                t.setRetransmitFlagID(data.getProcessorID());
            }
        } else if ((t.getRetransmitFlag()) && (data.getProcessorID().equals(t.getRetransmitFlagID()))) {
            // We set the flag and have nothing left to retransmit, so clear it
            t.setRetransmitFlag(false);
            t.setRetransmitFlagID(null);
        }

        /* Count consecutive rotations without retransmissions. */
        if (t.getRetransmitFlag() == false && t.getRetransmit() == null) {
            data.m_myRetransCount++;
        } // if
        else {
            data.m_myRetransCount = 0;
        } // else

        /* If this is the second successful rotation, just before the install seq. */
        if (data.m_myRetransCount == 2) {
            /* Record the install sequence. */
            data.m_myInstallSeq = t.getSequenceNr();
            if (IsTracing()) {
                writeTraceMessage("\t\tInstalling new sequence number = {0}",
                                  new Object[] {
                                      new Long(t.getSequenceNr())
                                  });
            } // if
        } // if

        /*
         * If the messaging level agreed delivered up to the install sequence number, then we can say that we
         * have all the messages from the old ring as install.
         */
        if (data.m_myRetransCount >= 2 && data.m_messaging.getLowWaterIndex() >= data.m_myInstallSeq &&
                receivedFlag == false) {
            receivedFlag = true;
        } // if

        /* Forward the current token */
        data.m_token = t;
        data.m_token.setDestination(data.getTokenDestination());
        if (IsTracing()) {
            writeTraceMessage("\tForwarding Regular Token in RECOVERY to {0}",
                              data.m_token.getDestination());
        }
        try {
            data.m_com.forwardToken(data.m_token);
        } catch (GroupMembershipException ex1) {
            writeTraceMessage("Failed to forward token: {0}", ex1);
        }

        if (IsTracing()) {
            writeTraceMessage("\t\tTokenRetransCount={0} InstallSeq={1} TokenAru={2}",
                              new Object[] {
                                  new Integer(data.m_myRetransCount), new Long(data.m_myInstallSeq),
                                  new Long(t.getAru())
                              });
        } // if

        /* Lets see if we can switch to operational mode already */
        if (data.m_myRetransCount >= 3 && data.m_token.getAru() >= data.m_myInstallSeq &&
                t.getAru() >= data.m_myInstallSeq) {
            data.m_stateControler.shiftToOperational();
        } // if
    } // forwardToken

    /*
     * @see com.valmeren.transport.groupmembership.state.StateBase#updateServerInfo()
     */
    protected void updateServerInfo() {
        // In recover we don't let the info change
    }

    /**
     * @see  com.valmeren.transport.groupmembership.state.StateBase#writeTraceMessage(java.lang.String,
     *       java.lang.Object[])
     */
    protected void writeTraceMessage(String format, Object[] args) {
        if (IsTracing()) {
            recoveryTraceLogger.debug(MessageFormat.format(format, args));
        }
    }
} // end RecoveryState
