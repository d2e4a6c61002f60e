/*
 * Wraps a byte array for NOM serialization as an "SRM" element with a "d" child; deserialize reads
 * back exactly the names that serialize writes.
 */
package com.valmeren.util.syncup.statereg;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

public class StateRegistryMessage implements NOMSerializable {

    private byte[] m_data;

    public StateRegistryMessage(byte[] data) {
        this.m_data = data;
    }

    /**
     * Starts with an empty array so deserialize can fill the instance.
     */
    public StateRegistryMessage() {
        this.m_data = new byte[0];
    }

    public byte[] getData() {
        return m_data;
    }

    public int serialize(int parentNode, NOMSerialization xmlSer) {
        int myNode = xmlSer.serializeNode("SRM", parentNode);
        xmlSer.serialize("d", m_data, myNode);
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        int myNode = xmlSer.deserializeNode("SRM", parentNode);
        m_data = xmlSer.deserializeByteArray("d", myNode);
        return myNode;
    }
}
