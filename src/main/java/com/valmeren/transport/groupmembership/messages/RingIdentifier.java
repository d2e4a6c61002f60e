package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

/**
 * Ring identifier, used to globally identify a member set.
 */
public class RingIdentifier implements Comparable, NOMSerializable {

    /** Ring sequence number. */
    private int m_ringNumber;

    /** Representative member of the ring. */
    private MemberInfo m_ringRepresentative;

    /**
     * Returns the representative of this ring.
     */
    public MemberInfo getMemberInfo(){
        return m_ringRepresentative;
    }

    /**
     * Returns the ring number of this ring.
     */
    public int getRingNumber(){
        return m_ringNumber;
    }

    /** Creates a RingID without representative. */
    public RingIdentifier(int ringNumber) {
        this(ringNumber, null);
    }

    /** Creates a null RingID. */
    public RingIdentifier() {
        this(0, null);
    }

    /** Creates a RingIdentifier. */
    public RingIdentifier(int ringNumber, MemberInfo ringRepresentative) {
        m_ringNumber = ringNumber;
        m_ringRepresentative = ringRepresentative;
    }

    public boolean equals(Object obj) {
        if(obj instanceof RingIdentifier){
            return equals((RingIdentifier)obj);
        }
        return false;
    }

    public boolean equals(RingIdentifier info) {
        if(info == null){
            return false;
        }
        return (this.compareTo(info) == 0);
    }

    public int hashCode() {
        // Uses only the ring number, so identifiers that differ only in representative share a
        // hash code, which stays consistent with equals().
        return m_ringNumber * getClass().hashCode();
    }

    public int compareTo(Object obj)
    {
        return compareTo((RingIdentifier)obj);
    }

    public int compareTo(RingIdentifier other){
    	// A non-null identifier sorts after null, so greaterOrEqual(null) and greaterThan(null)
    	// are true.
    	if(other == null){
    		return 1;
    	}
    	
        // Subtraction can overflow for ring numbers of opposite sign far apart, e.g.
        // Integer.MAX_VALUE minus -1.
        if (m_ringNumber != other.m_ringNumber)
            return m_ringNumber - other.m_ringNumber;

        // With equal numbers, a missing representative sorts before any present one, and two
        // missing ones are equal.
        if (m_ringRepresentative == null && other.m_ringRepresentative == null)
            return 0;

        if (m_ringRepresentative == null)
            return -1;

        // Reached only when this representative is non-null; the other's may still be null and is
        // passed on as is.
        return m_ringRepresentative.compareTo(other.m_ringRepresentative);
    }

    /**
     * More or equal.
     */
    public boolean greaterOrEqual(RingIdentifier other) {
        return compareTo(other) >= 0;
    }

    /**
     * Strictly more.
     */
    public boolean greaterThan(RingIdentifier other) {
        return compareTo(other) > 0;
    }


    public String toString() {
        // Produces "number:memberID", or "number:null" without a representative, e.g. "5:null".
        return new StringBuffer().append(m_ringNumber)
                                 .append(":")
                                 .append(m_ringRepresentative != null ? m_ringRepresentative.m_memberID : null)
                                 .toString();

    }

    /**
     * Only the ring number is recovered; the representative is always dropped, so
     * parse(x.toString()) equals x only when x has no representative.
     */
    public static RingIdentifier parse(String str) {
        String[] spl = str.split(":");
        // Throws NumberFormatException if the text before the first ':' is not an integer.
        int number = Integer.parseInt(spl[0]);
        return new RingIdentifier(number, (MemberInfo)null);
    }

    /**
     * Serialization using specified serializer.
     * @param parentNode XML node (as integer pointer) of the parent node.
     * If its 0, then the node will be added to the document root.
     * @param xmlSer serializer.
     * @return self node.
     */
    public int serialize (int parentNode, NOMSerialization xmlSer) {
        int self = xmlSer.serializeNode("RI", parentNode);
        xmlSer.serialize("n", m_ringNumber, self);
        xmlSer.serialize("rr", m_ringRepresentative, self);
        return self;
    }

    /**
     * Desrialization using specified serializer.
     * @param parentNode XML node (as integer pointer) of the parent node
     * If its 0, then the node will be searched in the document root.
     * @param xmlSer serializer.
     * @throws NOMSerializationException in case of various discrepancies in serialized data.
     * @return self node.
     */
    public int deserialize (int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        int self = xmlSer.deserializeNode("RI", parentNode);
        m_ringNumber = xmlSer.deserializeInt ("n", self);
        m_ringRepresentative = (MemberInfo)xmlSer.deserializeXml("rr", self);
        return self;
    }
}
