package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

/**
 * This enumeration describes the delivery type with which the
 * {@link RegularMessage} should be delivered.
 * <p/>
 * The Totem Single Ring Protocol allows 3 levels of message delivery type:
 * unordered, agreed order, and safe order. In the current implementation,
 * unordered does not exist. Thus, this enumeration just specifies an Agreed and
 * a Safe delivery type.
 * <p/>
 * Agreed order means that a message will be delivered to all members of the
 * group only after all messages with a lower sequence number have been
 * delivered to all. The complexity of Agreed order is that a token holder can
 * be forced to wait for token commit. In worst case, the waiting time can grow
 * to a full rotation until the token is released. This means that a token
 * holder can be blocked up to the total message transmission delay in an Agreed
 * order. In the best case, a token holder will receive the commit immediately
 * after the message is sent and therefore has zero delay in message delivery.
 * <p/>
 * Safe order means that a message can be delivered only after the members of
 * the group have confirmed the fact that it has been received by all group
 * members. Thus, even if a token holder delivers the message, the members of
 * the ring can't be sure the message will reach all group members if the token
 * holder fails. This mode imposes a significant delay for message delivery,
 * because a token holder waits at least two full rotations before delivering a
 * message during Safe delivery.
 * 
 * @see RegularMessage
 * @see TransportFacade
 */
public class DeliveryType implements NOMSerializable {
    /**
     * Characterizes the type of delivery in human-readable form.
     */
    private String m_type = null;

    /**
     * Only the two shared instances use this constructor, so within a process each delivery type
     * has one object.
     */
    private DeliveryType(String type) {
        m_type = type;
    }

    /**
     * Default constructor that is needed for the deserialization of NOM objects
     */
    public DeliveryType() {
    }

    /**
     * Gets a {@link DeliveryType} instance, specifying an Agreed order.
     * 
     * @return An instance of {@link DeliveryType} with Agreed order.
     */
    public static DeliveryType newAgreed() {
        // Returns the shared instance, not a new one, even though the name suggests otherwise.
        return AGREED;
    }

    /**
     * Gets a {@link DeliveryType} instance, specifying a Safe order.
     * 
     * @return An instance of {@link DeliveryType} with Safe order.
     */
    public static DeliveryType newSafe() {
        return SAFE;
    }

    /**
     * Returns true if this {@link DeliveryType} instance specifies agreed
     * delivery.
     * 
     * @return true if this {@link DeliveryType} instance specifies agreed
     *         delivery, false if not.
     */
    public boolean isAgreed() {
        // The check compares the string, not the reference, because deserialized instances are
        // separate objects from AGREED and SAFE. An instance made with the default constructor and
        // not yet deserialized has a null type, and this call then throws.
        return m_type.equals(AGREED_STR);
    }

    /**
     * Returns true if this {@link DeliveryType} instance specifies safe
     * delivery.
     * 
     * @return true if this {@link DeliveryType} instance specifies safe
     *         delivery, false if not.
     */
    public boolean isSafe() {
        return m_type.equals(SAFE_STR);
    }

    /**
     * These strings are written to the wire by serialize, so changing them breaks compatibility
     * with peers that still read the old values.
     */
    private static final String AGREED_STR = "Agreed";

    private static final String SAFE_STR = "Safe";

    private static final DeliveryType AGREED = new DeliveryType(AGREED_STR);

    private static final DeliveryType SAFE = new DeliveryType(SAFE_STR);

    public int serialize(int parentNode, NOMSerialization xmlSer) {
        int myNode = xmlSer.serializeNode("dt", parentNode);
        xmlSer.serialize("t", m_type, myNode);
        return myNode;
    }

    public int deserialize(int parentNode, NOMSerialization xmlSer) throws NOMSerializationException {
        int myNode = xmlSer.deserializeNode("dt", parentNode);
        m_type = xmlSer.deserializeString("t", myNode);
        return myNode;
    }
}
