/*
 * Wraps one multicast socket on the intercom port, joined to the group address the caller passes
 * in, unlike the other sockets, which use the shared cluster-manager group. It receives datagrams
 * of up to 1024 bytes and sends trimmed text to the same group and port. Failures are logged, not
 * thrown, except from receive.
 */
package com.valmeren.applicationconnector.catsclouder.communication;

import com.valmeren.applicationconnector.catsclouder.CatsClouderLogger;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

public class ClusterManagerInterComSocket {

	private MulticastSocket commSocket = null;

	/**
	 * Set from the constructor argument and used both to join and as the send destination.
	 */
	private String clusterCommAddress = null;

	private DatagramPacket dat = null;

	private int DEFAULT_LEN = 1024;
	private byte[] recvBuff = new byte[DEFAULT_LEN];
	private DatagramPacket recvPacket = new DatagramPacket(recvBuff, recvBuff.length);	

	public ClusterManagerInterComSocket(String multicastAddress) {
		try {
			// Assigned before the socket is created, so the address is recorded even if socket
			// setup fails.
			clusterCommAddress=multicastAddress;
			commSocket = new MulticastSocket(
					ClusterCommProperties.CLUSTER_MANAGER_INTERCOM_PORT);
			InetAddress group = InetAddress.getByName(clusterCommAddress);
			ClusterCommProperties.setCommInterface(commSocket);
			commSocket.joinGroup(group);
		} catch (Exception e) {
			CatsClouderLogger.logConsole(e);
		}
	}

	public void setSoTimeout(int timeOut) {
		try {
			commSocket.setSoTimeout(timeOut);
		} catch (Exception e) {
			CatsClouderLogger.logConsole(e);
		}
	}

	public byte[] receive() throws Exception {
		// Resets the length that the previous receive reduced, so each datagram can fill all 1024
		// bytes.
		recvPacket.setLength(DEFAULT_LEN);
		commSocket.receive(recvPacket);
		// A copy is needed because the receive buffer is shared across calls.
		return Arrays.copyOfRange(recvPacket.getData(), recvPacket.getOffset(),
				recvPacket.getOffset() + recvPacket.getLength());
	}

	public void sendData(byte[] data) {
		String temp = new String(data);
		// Trimming drops leading and trailing bytes up to space, so zero-padded input is sent
		// without its padding.
		String pack = temp.trim();
		try {
			dat = new DatagramPacket(pack.getBytes(), pack.getBytes().length,
					InetAddress.getByName(clusterCommAddress),
					ClusterCommProperties.CLUSTER_MANAGER_INTERCOM_PORT);
			commSocket.send(dat);
		} catch (Exception e) {
			CatsClouderLogger.logConsole(e);
		}
	}	
}
