package com.valmeren.applicationconnector.catsclouder.heartbeat;

/**
 *
 * This interface is an abstraction of a builder for a heartbeat packet.
 */
public interface IBuildHeartbeatPacket {
	public void register();

	
	public byte[] buildHeartbeatPacket();

}
