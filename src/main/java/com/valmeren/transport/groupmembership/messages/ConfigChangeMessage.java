package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * A ConfigChangeMessage announces a new regular or transitional configuration
 * of the Totem ring. This message contains the relevant information when
 * receiving a configuration of the group.
 */
public class ConfigChangeMessage extends Message implements IConfigChangeMessage {

    /**
     * Id of the configuration, which contains the members.
     */
    private RingIdentifier m_confID;

    /**
     * All group members
     */
    private MemberInfo[] m_membership;

    /**
     * Specifies whether the sender was elder before the configuration
     * change.
     */
    private boolean m_elder;

    /**
     * Defines if it is a transitional or a regular configuration.
     */
    private boolean m_regular;

    /**
     * Default constructor that is needed for the deserialization of NOM objects
     */
    public ConfigChangeMessage() {
        // The sender info stays null until deserialize fills it, so calls that read the sender
        // before then get null.
        super(new RingIdentifier(0), null);
    }

    public ConfigChangeMessage(RingIdentifier ringID, PID senderID, String appStateHash, RingIdentifier confID, MemberInfo[] memberList, InetSocketAddress localEndPoint, InetSocketAddress localStateServerEndPoint, boolean elder, boolean regular) {
        super(ringID, new MemberInfo(senderID, localEndPoint, localStateServerEndPoint, appStateHash));
        m_confID = confID;
        m_membership = memberList;
        m_elder = elder;
        m_regular = regular;
    }

    public RingIdentifier getConfID() {
        return m_confID;
    }

    public String getMessageID() {
        // The ID is ring ID, sequence number and configuration ID joined by dots. For example ring
        // "7", sequence 12 and configuration "9" give "7.12.9".
        return new StringBuffer().append(getRingID()).append(".").append(
                getSequenceNr()).append(".").append(getConfID()).toString();
    }

    public MemberInfo[] getMembership() {
        return m_membership;
    }

    public boolean isElder() {
        return m_elder;
    }

    public boolean isRegular() {
        return m_regular;
    }

    /**
     * The base Message node is written first and this "CCM" node hangs under it; deserialize must
     * read them in the same nesting.
     */
    public int serialize(int parentNode, NOMSerialization xmlSer) {
        parentNode = super.serialize(parentNode, xmlSer);
        int myNode = xmlSer.serializeNode("CCM", parentNode);
        xmlSer.serialize("ID", m_confID, myNode);

        {
            // TODO Create generic methods to serialize and deserialize arrays
            xmlSer.serialize("nrM", m_membership.length, myNode);
            // Each member goes under its own "m_" + index name, and the count "nrM" comes first,
            // so the reader knows how many indexed entries to look up.
            for (int x = 0; x < m_membership.length; x++) {
                xmlSer.serialize(new StringBuffer().append("m_").append(x).toString(), m_membership[x], myNode);
            }
        }

        xmlSer.serialize("e", m_elder, myNode);
        xmlSer.serialize("r", m_regular, myNode);
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        parentNode = super.deserialize(parentNode, xmlSer);
        int myNode = xmlSer.deserializeNode("CCM", parentNode);
        m_confID = (RingIdentifier) xmlSer.deserializeXml("ID", myNode);

        {
            // TODO Create generic methods to serialize and deserialize
            // arrays
            int nrMembership = xmlSer.deserializeInt("nrM", myNode);
            // The array is rebuilt from the count, so a count of zero gives an empty array rather
            // than null.
            ArrayList membership = new ArrayList();
            for (int x = 0; x < nrMembership; x++) {
                membership.add((MemberInfo) xmlSer.deserializeXml(new StringBuffer().append("m_").append(x).toString(), myNode));
            }
            m_membership = (MemberInfo[]) membership.toArray(new MemberInfo[membership.size()]);
        }

        m_elder = xmlSer.deserializeBoolean("e", myNode);
        m_regular = xmlSer.deserializeBoolean("r", myNode);
        return myNode;
    }
}
