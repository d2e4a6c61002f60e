package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

import java.net.InetSocketAddress;

/**
 * A MemberInfo represents information about the nodes in the network. MemberInfos are used to keep
 * track of the status of the remote processors.
 * <p/>
 * <p/>
 * The Totem Single Ring Protocol describes how several processors assemble in a Totem ring and
 * exchange messages in the ring according to the Totem Ring Protocol. During this message exchange,
 * the communication layer needs to know to which IP and port it will forward messages, which messages
 * the local node has already seen, which messages the remote processor has not yet seen, etc.
 * </p>
 * <p/>
 * <p/>
 * When the communication layer seeks partners to exchange messages with, it gets based on
 * {@link PID} information about these members. {@link PID} information however does not contain
 * information about the IP/port number to which messages could be sent. Neither does it contain
 * information about the members' position in the Totem Ring Protocol. To fill this information in, a
 * {@link MemberInfo} is used. A MemberInfo wraps up information such as IP/port number, Totem status
 * of the remote processor and relevant Totem Ring Protocol fields and serves as a bidirectional table
 * to translate from {@link PID} to IP/port information and back. MemberInfos are moreover used to
 * transmit Totem Ring Protocol information across the network.
 * </p>
 *
 * @see RingIdentifier
 * @see PID
 */
public class MemberInfo
        implements Comparable, Cloneable, NOMSerializable {

    /**
     * ID of the member in the network.
     * <p/>
     * Uniquely identifies a specific host on the network without referring to the computer name,
     * macaddr address, IP etc. This ensures that the system can operate when machines migrate onto
     * different IPs.
     */
    public PID m_memberID;

    /**
     * Token, Join and membership address of the processor.
     */
    public InetSocketAddress m_tokenAddress;

    /**
     * Address of the state server application on the processor.
     */
    public InetSocketAddress m_stateServerAddress;

    /**
     * HASH of the initial application state.
     */
    public String m_initialAppStateHash;

    /**
     * Id of the configuration of which processorID wanted to be a member.
     * This is usually the configuration id in the last Join message received
     * from this remote processor, or the current ring id of the last
     * configuration commit sent to this remote processor.
     */
    public RingIdentifier m_ringID;

    /**
     * A member that stays too long without receiving all the member-ARU information,
     * because of a problem in reception of a specific processor's messages, will be
     * removed from the next successful gather. This attribute is equal to the age of
     * the processor and is reset to zero after a successful gather.
     */
    public long m_age;

    /**
     * Sequence number of the last member in the ring known
     * to have received all messages up to aru (the message
     * with the sequence number equal to aru).
     * This is the individual ARU, as opposed to the aru
     * which is computed for the whole ring. This individual
     * ARU is to be calculated only during a gather and
     * will be transmitted to other boxes during this gather
     * phase within join messages as part of the member
     * info block.
     */
    public long m_procAru;

    /**
     * Sequence number of the last message that was
     * delivered to the application transport. This member
     * is to be set only during a rotation when the
     * individual ARU is not initialized. (procAru = -1)
     * After the ARU is calculated, this value inherits
     * that information. Prior to a gather this is
     * transmitted from other boxes within join messages as
     * part of the member info block.
     */
    public long m_highDelivered;

    /**
     * Whether all the messages of the member referenced by this member info
     * have been received or not. This is true if and only if procAru equals
     * to aru of the ring during last gather phase.
     */
    public boolean m_receivedAll;

    /**
     * This is for deserialization only. m_memberID stays null, so hashCode and compareTo throw
     * until deserialize fills it.
     */
    public MemberInfo() {
        m_memberID = null;
        m_tokenAddress = null;
        m_stateServerAddress = null;
        m_initialAppStateHash = null;
    }

    /**
     * Builds up a MemberInfo with an explicit ProcessorID.
     *
     * @param memberID          ProcessorID uniquely identifying the remote
     *                          processor; must not be null.
     * @param tokenAddress      The token/join/membership address where messages to the
     *                          processor will have to be sent to.
     * @param stateServerAddress The address of the state server that processes sync messages for the current application.
     * @param appStateHash      The HASH of the initial application state.
     */
    public MemberInfo(PID memberID, InetSocketAddress tokenAddress, InetSocketAddress stateServerAddress, String appStateHash) {
        // These checks mean every instance built with this constructor has all four identity
        // fields filled in.
        if (null == memberID) {
            throw new RuntimeException("processorID cannot be null!");
        }

        if (null == tokenAddress) {
            throw new RuntimeException("tokenAddresses cannot be null!");
        }
        if (null == stateServerAddress) {
            throw new RuntimeException("stateServerAddresses cannot be null!");
        }
        if (null == appStateHash) {
            throw new RuntimeException("appStateHash cannot be null!");
        }

        m_memberID = memberID;
        m_tokenAddress = tokenAddress;
        m_stateServerAddress = stateServerAddress;
        m_initialAppStateHash = appStateHash;
    }

    /**
     * Returns a clone of this MemberInfo object.
     *
     * @return The result of clone; never null.
     */
    public Object clone() throws CloneNotSupportedException {
        // The clone is shallow, so the ID, addresses and ring ID objects are shared with the
        // original.
        return super.clone();
    }

    /**
     * Determines whether this MemberInfo and a specified object, which must also be a MemberInfo object,
     * have the same processor ID.
     *
     * @param obj MemberInfo to compare to this instance.
     * @return True if the processorIDs of obj and this instance are the same; false otherwise.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MemberInfo) {
            // The cast sends the call to equals(MemberInfo). Without the cast it would call itself
            // again and never end.
            return this.equals((MemberInfo) obj);
        } else {
            return false;
        }

    }

    /**
     * Determines whether this MemberInfo and a specified MemberInfo have the same processor ID.
     *
     * @param mInfo Object to compare to this instance.
     * @return True if the processorIDs of obj and this instance are the same; false otherwise.
     */
    public boolean equals(MemberInfo mInfo) {
        // Equality depends only on the member ID; address, ring, ARU and age are ignored. An
        // instance with a null ID equals nothing, not even itself.
        if (null == mInfo || null == this.m_memberID) {
            return false;
        }

        return this.m_memberID.equals(mInfo.m_memberID);
    }

    /**
     * Returns the hash code for this instance.
     *
     * @return A 32-bit signed integer hash code for this instance.
     */
    public int hashCode() {
        // Hashing only the member ID keeps this consistent with equals. It throws if the ID is
        // null.
        return this.m_memberID.hashCode();
    }

    /**
     * Compares this instance with a specified object and indicates
     * whether this instance precedes, follows, or appears in the same position in the sort order
     * as the specified object.
     *
     * @param obj An object to compare with this instance.
     * @return Less than zero, if this instance precedes obj in the sort order.
     *         Zero, if this instance occurs in the same position as obj in the sort order. Greater than zero,
     *         if this instance follows obj in the sort order.
     */

    public int compareTo(Object obj) {
        // Passing an object that is not a MemberInfo causes a ClassCastException.
        return compareTo((MemberInfo) obj);
    }

    /**
     * Compares this instance with a specified MemberInfo and indicates whether
     * this instance precedes, follows, or appears in the same position in the
     * sort order as the specified object.
     *
     * @param info A MemberInfo to compare with this instance.
     * @return Less than zero, if this instance precedes obj in the sort order.
     *         Zero, if this instance occurs in the same position as obj in the sort order. Greater than zero,
     *         if this instance follows obj in the sort order.
     */
    public int compareTo(MemberInfo info) {
        // Null sorts below any member.
        if (info == null) {
            return 1;
        }
        // Ordering uses the string form of the IDs, so the sort is lexical. For example "10" sorts
        // before "9". DiscoveryMessage relies on this order to choose its representative.
        return m_memberID.toString().compareTo(info.m_memberID.toString());
    }

    /**
     * Returns the ToString value of this instance.
     *
     * @return The ToString value of this instance; never null.
     */
    public String toString() {
        // Only the hash is replaced by the text "null"; StringBuffer already prints a null object
        // as "null".
        String initAppHash = "null";
        if (null != m_initialAppStateHash) {
            initAppHash = m_initialAppStateHash;
        }
        return new StringBuffer().append(m_memberID).append(":").append(
                m_tokenAddress).append("/RingID=").append(m_ringID).append(
                "/Aru=").append(m_procAru).append("/Dlvr=").append(
                m_highDelivered).append("/Rcv=").append(m_receivedAll).append(
                "/Age=").append(m_age).append("/StateHash=").append(initAppHash).toString();
    }

    public int serialize(int parentNode, NOMSerialization xmlSer) {

        // The field names written here must match the ones read in deserialize; the order of
        // writes is the order of the node's children.
        int myNode = xmlSer.serializeNode("MI", parentNode);
        xmlSer.serialize("ID", m_memberID, myNode);
        xmlSer.serialize("ta", m_tokenAddress, myNode);
        xmlSer.serialize("ssa", m_stateServerAddress, myNode);
        xmlSer.serialize("rID", m_ringID, myNode);
        xmlSer.serialize("age", m_age, myNode);
        xmlSer.serialize("pa", m_procAru, myNode);
        xmlSer.serialize("hd", m_highDelivered, myNode);
        xmlSer.serialize("ra", m_receivedAll, myNode);
        xmlSer.serialize("hash", m_initialAppStateHash, myNode);
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {

        int myNode = xmlSer.deserializeNode("MI", parentNode);
        m_memberID = (PID) xmlSer.deserializeXml("ID", myNode);
        m_tokenAddress = xmlSer.deserializeInetSocketAddress("ta", myNode);
        m_stateServerAddress = xmlSer.deserializeInetSocketAddress("ssa", myNode);
        m_ringID = (RingIdentifier) xmlSer.deserializeXml("rID", myNode);
        m_age = xmlSer.deserializeLong("age", myNode);
        m_procAru = xmlSer.deserializeLong("pa", myNode);
        m_highDelivered = xmlSer.deserializeLong("hd", myNode);
        m_receivedAll = xmlSer.deserializeBoolean("ra", myNode);
        m_initialAppStateHash = xmlSer.deserializeString("hash", myNode);

        return myNode;
    }

}
