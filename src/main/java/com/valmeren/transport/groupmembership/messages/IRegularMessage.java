package com.valmeren.transport.groupmembership.messages;

import com.valmeren.transport.groupmembership.NOMSerializable;

/**
 * A RegularMessage is a regular and atomic multicast message to all members of
 * the group in a certain configuration.
 * <p/>
 * A message may or may not carry user data a payload. For example, when
 * installing a new configuration on a member, the member needs to be able to
 * determine the beginning and end of a configuration. Therefore, messages are
 * sent before a new configuration is installed, as well as after the install.
 * For this purpose, the payload may be null.
 *
 * @see PayloadMessage
 * @see RingIdentifier
 */
public interface IRegularMessage extends IMessage {

    /**
     * Type of the delivery this message requires.
     *
     * @return The delivery type.
     */
    public DeliveryType getDelivery();

    /**
     * The payload of this message; can be a {@link com.valmeren.transport.groupmembership.NOMSerializable } object or null.
     *
     * @return The payload.
     */
    public NOMSerializable getPayload();
}
