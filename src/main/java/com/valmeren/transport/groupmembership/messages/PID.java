package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Process Identifier
 * Identifies a local process inside certain container or context.
 */
public class PID implements Comparable, NOMSerializable {

    /** The container or context of this process. */
    private String m_systemID;
    /** The process identifier, inside the container. */
    private String m_name;

    /** String representation of this object. */
    private String m_toStr = null;

    /** Construct from serialized XML. */
    public PID() {
        m_systemID = "";
        m_name = "";
    }

    /**
     * Constructor.
     * @param port port number that becomes part of the process name.
     * @param systemID the container or context of this process.
     */
    public PID(int port, String systemID) {
        // Interned so equal system IDs share one String instance; toString() relies on interning
        // for reference comparison in equals().
        m_systemID = systemID.intern();
        try {
            // If the local host name cannot be resolved, construction fails rather than
            // leaving m_name null.
            m_name = "PID_" +
                     InetAddress.getLocalHost().getHostName() +
                     "_" +
                     port;
        }
        catch (UnknownHostException ex) {
            throw new IllegalStateException("Local host name cannot be resolved", ex);
        }
    }

    /** Implements Comparable. */
    public int compareTo(Object other)
    {
        // Throws ClassCastException when other is not a PID.
        return compareTo((PID) other);
    }

    /** Comparison first by system, then by name. */
    public int compareTo(PID other) {
        int c = m_systemID.compareTo(other.m_systemID);
        // Orders by system ID first; the name only breaks ties, so PIDs from different systems
        // never interleave.
        return c != 0 ? c : m_name.compareTo(other.m_name);
    }

    /** String representation of this object. */
    public String toString() {
        // The string is built once and cached; deserialize() replaces both fields but leaves this
        // cache as it was.
        if (m_toStr == null) {
            // Interning makes equal representations the same instance, which is what lets
            // equals(PID) compare by reference.
            m_toStr = new StringBuffer().append(m_name).append("(").append(m_systemID).append(")").toString().intern();
        }
        return m_toStr;
    }

    /** Overrides Object. */
    public boolean equals(Object other) {
        if (other instanceof PID)
            return equals((PID) other);
        else
            return false;
    }

    /** Optimized version of equals() for PID's. */
    public boolean equals(PID other) {
        // The string representations are interned, compare by reference.
        return toString() == other.toString();
    }

    /** Overrides Object. */
    public int hashCode() {
        // Consistent with equals(), since both derive from the same cached string.
        return toString().hashCode();
    }

    /** Gets the System ID. */
    public String getSystemID() {
        return m_systemID;
    }

    /**
     * Serialization using specified serializer.
     * @param parentNode XML node (as integer pointer) of the parent node. If its 0, then the node will be added to the document root.
     * @param xmlSer serializer.
     * @return self node.
     */
    public int serialize(int parentNode, NOMSerialization xmlSer) {
        int self = xmlSer.serializeNode("PID", parentNode);
        xmlSer.serialize("sID", m_systemID, self);
        xmlSer.serialize("n", m_name, self);
        return self;
    }

    /**
     * Desrialization using specified serializer.
     * @param parentNode XML node (as integer pointer) of the parent node. If its 0, then the node will be searched in the document root.
     * @param xmlSer serializer.
     * @throws NOMSerializationException in case of various discrepancies in serialized data.
     * @return self node.
     */
    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        // If deserializeNode fails, an exception is thrown automatically.
        int self = xmlSer.deserializeNode("PID", parentNode);
        // Fields are read by the same tags "sID" and "n" that serialize() writes; renaming a tag
        // on one side breaks the other.
        m_systemID  = xmlSer.deserializeString ("sID", self);
        m_name      = xmlSer.deserializeString ("n", self);
        return self;
    }
}
