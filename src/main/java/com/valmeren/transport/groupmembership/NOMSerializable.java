package com.valmeren.transport.groupmembership;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;

/**
 * All members of the Corbusier that can be serialized with a channel
 * (message or subxml) of type bus.handle must implement this interface.
 *
 * In addition to implementing this interface, methods must be added to
 * the NOMSerialization class, to facilitate the serialization.
 * 
 *
 */
public interface NOMSerializable {
	/**
	 * Serializes this object through a channel.
	 *
	 * @param root a handle to the message or subxml containing the bus.impl.handle channel.
	 * @param buf the serialization buffer to write to.
	 */
	public int serialize (int root,NOMSerialization buf);
	/**
	 * Deserializes this object through a channel.
	 *
	 * @param root a handle to the message or subxml containing the bus.impl.handle channel.
	 * @param buf the serialization buffer to read from.
	 */
	public int deserialize (int root,NOMSerialization buf) throws NOMSerializationException;
}
