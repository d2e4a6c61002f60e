package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * When a new processor on the Totem Single Ring Protocol initializes, it sends
 * a DiscoveryMessage to discover all the processors in its neighborhood. When
 * replying to this message, a processor includes all the members in Gather,
 * Commit or Operational state known to it in the DiscoveryMessage.
 * <p/>
 * The new processor can collect all the other processors in the neighborhood
 * and therefore there is no designated leader. The processor with the smallest
 * member ID in the neighborhood serves as a leader for the Gather/Commit phase
 * of the Totem Ring Protocol.
 */
public class DiscoveryMessage extends Message implements IDiscoveryMessage {

    /**
     * All members known to the sender of this DiscoveryMessage.
     */
    private TreeMap m_members;

    public DiscoveryMessage() {
        super(new RingIdentifier(0), null);
    }

    /**
     * Creates an instance based on a sender info block. The list of members
     * contains just the originator of the message.
     * 
     * @param info MemberInfo of the originator of the message.
     */
    public DiscoveryMessage(RingIdentifier ringID, MemberInfo info) {
        super(ringID, info);
        m_members = new TreeMap();
        // The key set is the member list; the Boolean value only lets a TreeMap act as a sorted
        // set.
        m_members.put(info, Boolean.TRUE);
    }

    /**
     * Creates an instance based on a sender info block and a list of members
     * the Originator of this message is aware of.
     * 
     * @param info MemberInfo of the originator of the message.
     * @param members All known members to the originator; if null or empty,
     *        results in a DiscoveryMessage with just the originator of the
     *        discovery message.
     */
    public DiscoveryMessage(RingIdentifier ringID, MemberInfo info, MemberInfo[] members) {
        super(ringID, info);
        m_members = new TreeMap();
        // A null or empty list falls back to just the originator, so the map never starts out
        // empty.
        if (null == members || 0 == members.length) {
            // add the originator to the list of members
            m_members.put(info, Boolean.TRUE);
        } else {
            for (int i = 0; i < members.length; i++) {
                // Members that compare equal collapse into one entry, so duplicates in the array
                // are dropped.
                m_members.put(members[i], Boolean.TRUE);
            }
        }
    }

    /**
     * Gets a list of all members known to the Originator of this discovery
     * message.
     * 
     * @return A list of all MemberInfo known to the Originator.
     */
    public MemberInfo[] getMembers() {
        // The keys come out in ascending compareTo order, which follows the member ID's string
        // form.
        ArrayList tespList = new ArrayList(m_members.keySet());
        return (MemberInfo[]) tespList.toArray(new MemberInfo[tespList.size()]);
    }

    /**
     * Gets the first known member in sort order as designated leader for
     * Gather and Commit in the Totem Operational Ring Protocol.
     * 
     * @return The first member in sort order known to this DiscoveryMessage.
     */
    public MemberInfo getRepresentative() {
        // firstKey throws on an empty map. The constructors always add at least one member, but a
        // deserialized message with a count of zero would have none.
        return (MemberInfo) m_members.firstKey();
    }

    /**
     * Returns the number of members known to the originator of the discovery
     * message.
     * 
     * @return The number of members known to the originator of the discovery
     *         message.
     */
    public int getMembersCount() {
        return m_members.size();
    }

    /**
     * Adds a discovered member to this message.
     * 
     * @param procID The new member.
     * @return true if procID was added, false if procID is null.
     */
    public boolean addMember(MemberInfo procID) {
        if (null == procID) {
            return false;

        }
        m_members.put(procID, Boolean.TRUE);

        return true;
    }

    public int serialize(int parentNode, NOMSerialization xmlSer) {
        parentNode = super.serialize(parentNode, xmlSer);
        int myNode = xmlSer.serializeNode("DM", parentNode);
        {
            // TODO Create generic methods to serialize and deserialize
            // TreeMaps

            xmlSer.serialize("nrM", m_members.keySet().size(), myNode);
            // The "mk_" and "mv_" entries share one index so that each key and its value can be
            // paired again on reading.
            int x = 0;
            for (Iterator it = m_members.keySet().iterator(); it.hasNext();) {
                MemberInfo key = (MemberInfo) it.next();
                xmlSer.serialize(new StringBuffer().append("mk_").append(x).toString(), key, myNode);
                xmlSer.serialize(new StringBuffer().append("mv_").append(x).toString(), ((Boolean) m_members.get(key)).booleanValue(), myNode);
                x++;
            }
        }
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        parentNode = super.deserialize(parentNode, xmlSer);
        int myNode = xmlSer.deserializeNode("DM", parentNode);
        // A fresh map is made so that entries from an earlier state are not kept.
        m_members = new TreeMap();
        {
            // TODO Create generic methods to serialize and deserialize
            // TreeMaps
            int nrMembers = xmlSer.deserializeInt("nrM", myNode);
            for (int x = 0; x < nrMembers; x++) {
                MemberInfo key = (MemberInfo) xmlSer.deserializeXml(new StringBuffer().append("mk_").append(x).toString(), myNode);
                boolean value = xmlSer.deserializeBoolean(new StringBuffer().append("mv_").append(x).toString(), myNode);
                m_members.put(key, Boolean.valueOf(value));

            }
        }
        return myNode;
    }

}
