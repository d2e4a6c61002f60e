package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.transport.groupmembership.token.IRegularToken;

/**
 * A message sent during the operational state.
 */
public class RegularMessage
    extends Message
    implements IRegularMessage {

    /** Delivery spec. */
    private DeliveryType m_delivery;

    /** Application Message. */
    private NOMSerializable m_payload = null;

    /**
     * Create an "empty" Regular Message to be filled by the XmlSerializer.
     */
    public RegularMessage() {
        // Ring 0 with no sender is a placeholder; deserialize() overwrites the base fields.
        super (new RingIdentifier(0), null);
        // Default used until deserialization replaces it with the serialized value.
        m_delivery = DeliveryType.newSafe(); // Default delivery.
    }

    /**
     * Construct RegularMessage without application data.
     * @param t previously received token with all ID's and retransmit numbers.
     * @param delivery delivery spec.
     */
    public RegularMessage (IRegularToken t, DeliveryType delivery) {
        // The message inherits the ring and sender of the token it answers, tying it to that ring.
        super (t.getRingID(), t.getSenderInfo());
        m_delivery = delivery;
    }

    /**
     * Construct RegularMessage with application data.
     * @param t previously received token with all ID's and retransmit numbers.
     * @param delivery delivery spec.
     * @param content the application data.
     */
    public RegularMessage (IRegularToken t, DeliveryType delivery, NOMSerializable content) {
        this(t, delivery);
        m_payload = content;
    }

    /**
     * Returns the delivery spec.
     */
    public DeliveryType getDelivery() {
        return m_delivery;
    }

    /**
     * Returns the payload.
     */
    public NOMSerializable getPayload() {
        return m_payload;
    }

    /**
     * Serializes the RegularMessage
     *
     * @param xmlSer the NOM-serializer
     * @param parentNode the node to use as parent
     *
     * @return The produced Node
     */
    public int serialize(int parentNode, NOMSerialization xmlSer) {

        // The base message node is written first and becomes the parent of the "RM" node, so
        // deserialize() must read the base part first, in the same nesting.
        parentNode = super.serialize(parentNode, xmlSer);

        int self = xmlSer.serializeNode("RM", parentNode);
            xmlSer.serialize ("d",  m_delivery, self);
            // The payload may be null for messages built without application data; it is handed to
            // the serializer as is.
            xmlSer.serialize ("p",  m_payload,  self);

        return self;
    }


    /**
     * Deserializes the RegularMessage
     *
     * @param xmlSer the NOM-serializer
     * @param parentNode the parent node
     *
     * @throws NOMSerializationException if there is an error when deserializing.
     *
     * @return The deserialized node.
     */
    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {

        // Mirrors serialize(): the base part returns the node under which "RM" is searched.
        parentNode = super.deserialize(parentNode, xmlSer);

        int self = xmlSer.deserializeNode("RM", parentNode);

        // The cast fails if the "d" element holds anything other than a DeliveryType.
        m_delivery = (DeliveryType)xmlSer.deserializeXml("d", self);
        m_payload  = xmlSer.deserializeXml("p", self);

        return self;
    }
}
