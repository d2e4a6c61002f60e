package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * When a DiscoveryMessage is received during the Totem Ring Operational state, a processor will enter
 * Gather state and will broadcast a JoinMessage. The JoinMessage informs other processors in Gather
 * state that they have to agree on a new configuration.
 */
public class JoinMessage extends Message implements IJoinMessage {

    /**
     * Subset of group members that the sender of the JoinMessage considers that
     * are part of the configuration.
     */
    private MemberInfo[] m_procSet;

    /**
     * Subset of processors that the sender of the JoinMessage considers that
     * are no longer part of the configuration (missing or unreachable).
     */
    private MemberInfo[] m_failSet;

    /**
     * A list of the last memberships the sender observes.
     */
    private MemberInfo[] m_membership = new MemberInfo[0];

    /**
     * The ring sequence number for the sender.
     */
    private RingIdentifier m_ringSeq;

    /**
     * The sender stays null until deserialize runs, and procSet and failSet stay null until they
     * are set.
     */
    public JoinMessage() {
        super(new RingIdentifier(0), null);
    }

    public JoinMessage(RingIdentifier ringID, MemberInfo info, RingIdentifier ringSeq, MemberInfo[] procSet, MemberInfo[] failSet) {
        super(ringID, info);

        m_ringSeq = ringSeq;

        // The arrays are stored as passed. serialize reads their lengths, so a null procSet or
        // failSet makes serialize throw.
        m_procSet = procSet;
        m_failSet = failSet;
    }

    public JoinMessage(RingIdentifier ringID, PID processorID, InetSocketAddress senderEP, InetSocketAddress senderSSEP, RingIdentifier ringSeq, String initStateHash, MemberInfo[] procSet, MemberInfo[] failSet) {
        this(ringID, new MemberInfo(processorID, senderEP, senderSSEP, initStateHash), ringSeq, procSet, failSet);
    }

    /**
     * Gets the procSet considered in this JoinMessage.
     *
     * @return The procSet for this JoinMessage.
     */
    public MemberInfo[] getProcSet() {
        return m_procSet;
    }

    /**
     * Gets the failSet considered in this JoinMessage.
     *
     * @return The failSet for this JoinMessage.
     */
    public MemberInfo[] getFailSet() {
        return m_failSet;
    }

    /**
     * Gets a list of the last memberships the sender
     * observed.
     *
     * @return The old previous memberships of this sender.
     */
    public MemberInfo[] getMembership() {
        return m_membership;
    }

    /**
     * Updates the old previous memberships list.
     *
     * @param value The new value for the membership.
     */
    public void setMembership(MemberInfo[] value) {
        // Null becomes an empty array, so m_membership is never null and serialize can always read
        // its length.
        if (value == null) {
            m_membership = new MemberInfo[0];
        } else {
            m_membership = value;
        }
    }

    /**
     * Gets the ring sequence number for the sender.
     */
    public RingIdentifier getRingSeq() {
        return m_ringSeq;
    }

    /**
     * Entries are written in this order: the base node, then procSet, failSet, membership and ring
     * sequence, each list as a count followed by indexed entries. deserialize reads them back by
     * name in the same layout.
     */
    public int serialize(int parentNode, NOMSerialization xmlSer) {
        parentNode = super.serialize(parentNode, xmlSer);
        int myNode = xmlSer.serializeNode("JM", parentNode);

        // TODO Create generic methods to serialize and deserialize arrays

        xmlSer.serialize("nrP", m_procSet.length, myNode);
        for (int i = 0; i < m_procSet.length; i++) {
            xmlSer.serialize(new StringBuffer().append("pk_").append(i).toString(), m_procSet[i], myNode);
        }

        xmlSer.serialize("nrF", m_failSet.length, myNode);
        for (int i = 0; i < m_failSet.length; i++) {
            xmlSer.serialize(new StringBuffer().append("fk_").append(i).toString(), m_failSet[i], myNode);
        }
        xmlSer.serialize("nrM", m_membership.length, myNode);
        for (int x = 0; x < m_membership.length; x++) {
            xmlSer.serialize(new StringBuffer().append("m_").append(x).toString(), m_membership[x], myNode);
        }

        xmlSer.serialize("rs", m_ringSeq, myNode);
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        parentNode = super.deserialize(parentNode, xmlSer);
        int myNode = xmlSer.deserializeNode("JM", parentNode);
        {
            // TODO Create generic methods to serialize and deserialize
            // arrays
            int nrProcset = xmlSer.deserializeInt("nrP", myNode);
            // Each list is rebuilt from its count, so after deserialization no array is null,
            // though some may be empty.
            ArrayList procSet = new ArrayList();
            for (int i = 0; i < nrProcset; i++) {
                procSet.add((MemberInfo) xmlSer.deserializeXml(new StringBuffer().append("pk_").append(i).toString(), myNode));
            }
            m_procSet = (MemberInfo[]) procSet.toArray(new MemberInfo[procSet.size()]);
        }
        {
            // TODO Create generic methods to serialize and deserialize
            // arrays
            int nrFailSet = xmlSer.deserializeInt("nrF", myNode);
            ArrayList failSet = new ArrayList();
            for (int i = 0; i < nrFailSet; i++) {
                failSet.add((MemberInfo) xmlSer.deserializeXml(new StringBuffer().append("fk_").append(i).toString(), myNode));
            }
            m_failSet = (MemberInfo[]) failSet.toArray(new MemberInfo[failSet.size()]);
        }
        {
            int nrMembership = xmlSer.deserializeInt("nrM", myNode);
            ArrayList membership = new ArrayList();
            for (int x = 0; x < nrMembership; x++) {
                membership.add((MemberInfo) xmlSer.deserializeXml(new StringBuffer().append("m_").append(x).toString(), myNode));
            }
            m_membership = (MemberInfo[]) membership.toArray(new MemberInfo[membership.size()]);
        }
        // The ring sequence is read after all three lists.
        m_ringSeq = (RingIdentifier) xmlSer.deserializeXml("rs", myNode);
        return myNode;
    }
}
