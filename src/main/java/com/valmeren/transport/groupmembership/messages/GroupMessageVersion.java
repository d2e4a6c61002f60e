package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

import java.text.MessageFormat;

/**
 * A GroupMessageVersion is the version of a message sent on the network. It
 * consists of the configuration under which a message was sent along with a
 * sequence number. <p/> In an environment in which multiple configurations can
 * be established dynamically, it is possible to reuse a sequence number in
 * different configurations. During configuration changes, it is required to
 * synchronize the messages between processors (which might not have been
 * present in a previous configuration when these messages were sent). To
 * express this we introduce the notion of a {@link GroupMessageVersion}, which
 * is a combination of a sequence number and a configuration ID.
 * 
 * @see MessageID
 * @see RingIdentifier
 */
public class GroupMessageVersion implements Comparable, NOMSerializable {
    /**
     * ID of the configuration during which a message is being transmitted.
     */
    private RingIdentifier m_ringID;

    /**
     * Sequence number used to stamp the message.
     */
    private long m_sequenceNumber;

    public GroupMessageVersion() {
        m_ringID = null;
        m_sequenceNumber = 0;
    }

    public GroupMessageVersion(RingIdentifier ringID, long sequenceNumber) {
        m_ringID = ringID;
        m_sequenceNumber = sequenceNumber;
    }

    /**
     * Compares two group message versions.
     * 
     * @param a The first version to use in the comparison.
     * @param b The second version to use in the comparison.
     * @return true if a is smaller than b, false otherwise
     */
    public static boolean smallerThan(GroupMessageVersion a, GroupMessageVersion b) {
        // a must not be null, and its ring ID must not be null either, or compareTo throws.
        return a.compareTo(b) < 0;
    }

    /**
     * Compares two group message versions.
     * 
     * @param a The first version to use in the comparison.
     * @param b The second version to use in the comparison.
     * @return true if a is the same as b, false otherwise
     */
    public static boolean equals(GroupMessageVersion a, GroupMessageVersion b) {
        // Two nulls count as equal; exactly one null counts as unequal.
        boolean isRef1Null = (null == a);
        boolean isRef2Null = (null == b);
        if (isRef1Null && isRef2Null) {
            return true;
        } else if (!isRef1Null && !isRef2Null) {
            return a.equals(b);
        } else {
            return false;
        }
    }

    /**
     * Compares this group message version to another and returns true if it is
     * greater than the other.
     * 
     * @param b The second version to use in the comparison.
     * @return true if this is greater than b, false otherwise.
     */
    public boolean greaterThan(GroupMessageVersion b) {
        return this.compareTo(b) > 0;
    }

    /**
     * Compares this group message version to another and returns true if it is
     * greater than or equal to the other.
     *
     * @param b The second version to use in the comparison.
     * @return true if this is greater than or equal to b, false otherwise.
     */
    public boolean greaterOrEqual(GroupMessageVersion b) {
        return this.compareTo(b) >= 0;
    }

    /**
     * Compares two group message versions.
     * 
     * @param a The first version to use in the comparison.
     * @param b The second version to use in the comparison.
     * @return true if a is smaller than or equal to b, false otherwise
     */
    public static boolean smallerOrEqual(GroupMessageVersion a, GroupMessageVersion b) {
        return a.compareTo(b) <= 0;
    }

    public boolean equals(Object other) {
        if (other instanceof GroupMessageVersion) {
            GroupMessageVersion otherGMV = (GroupMessageVersion) other;
            // Ring IDs are compared by value, so two equal RingIdentifier objects held in
            // separate instances count as equal, as they do under compareTo.
            return (this.m_ringID == null ? otherGMV.m_ringID == null : this.m_ringID.equals(otherGMV.m_ringID))
                    && this.m_sequenceNumber == otherGMV.m_sequenceNumber;

        } else
            return false;
    }

    public int compareTo(Object obj) {
        if (!(obj instanceof GroupMessageVersion)) {
            // Any object that is not a GroupMessageVersion, null included, sorts below this one.
            return 1;
        }
        GroupMessageVersion version = (GroupMessageVersion) obj;

        // Configuration (config)
        int ringCompare = this.m_ringID.compareTo(version.m_ringID);
        // The configuration decides first, so every message of an earlier ring sorts before any
        // message of a later ring, whatever their sequence numbers.
        if (0 != ringCompare) {
            return ringCompare;
        }

        // Sequence number
        return (int) (this.m_sequenceNumber - version.m_sequenceNumber);
    }

    public int hashCode() {
        // XOR with the low 32 bits of the sequence number. This throws if the ring ID is null, as
        // in a default-constructed instance.
        return this.m_ringID.hashCode() ^ (int) this.m_sequenceNumber;
    }

    public String toString() {
        // The sequence number comes first, without grouping separators, and the ring follows in
        // parentheses, for example "Version: 5.(3)". parse reads the number from the first part split on dots.
        return MessageFormat.format("Version: {0,number,#}.({1})", new Object[] { new Long(m_sequenceNumber), m_ringID });
    }

    public static GroupMessageVersion parse(String version) {
        // The "Version: " prefix written by toString is stripped, so its output reads back.
        if (version.startsWith("Version: ")) {
            version = version.substring("Version: ".length());
        }
        // Splitting on dots gives the sequence number as part 0 and the ring as part 1. If there
        // is no dot, part 1 is missing and the call throws.
        String[] parts = version.split("\\.");

        long seqNum = Long.parseLong(parts[0]);

        String ringIdStr = parts[1].trim();

        // Leading "(" and trailing ")" are stripped, so "5.(3)" gives the ring string "3".
        while (ringIdStr.startsWith("(")) {
            ringIdStr = ringIdStr.substring(1);
        }
        while (ringIdStr.endsWith(")")) {
            ringIdStr = ringIdStr.substring(0, ringIdStr.length() - 1);
        }
        RingIdentifier ringID = RingIdentifier.parse(ringIdStr);

        return new GroupMessageVersion(ringID, seqNum);
    }

    public int serialize(int parentNode, NOMSerialization xmlSer) {
        int myNode = xmlSer.serializeNode("GMV", parentNode);
        xmlSer.serialize("ID", m_ringID, myNode);
        xmlSer.serialize("sn", m_sequenceNumber, myNode);
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        int myNode = xmlSer.deserializeNode("GMV", parentNode);
        m_ringID = (RingIdentifier) xmlSer.deserializeXml("ID", myNode);
        m_sequenceNumber = xmlSer.deserializeLong("sn", myNode);
        return myNode;
    }

    public long getSequenceNumber() {
        return m_sequenceNumber;
    }

}
