package com.valmeren.util.multicast;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *
 * A multicast class used to send and receive SOAP messages between backend
 * instances in a multi-server setup.
 * 
 * Usage of this class is given below.
 * 
 * For sending a message, you can just instantiate an object of SOAPMulticastPoint
 * and simply publish the message on any topic. In this case, no additional registration
 * is necessary. Usage is as follows:
 * <pre>
 * 	<code>
 * 		// Instantiate a document
 * 		Document doc = new Document();
 * 		// Instantiate the SOAPMulticastPoint
 * 		SOAPMulticastPoint multicastSender = new SOAPMulticastPoint(multicastGroup, multicastPort, doc);
 * 		
 * 		// Send the message with topic TOPIC1
 * 		multicastSender.send("TOPIC1", nodeToPublish);
 * 	</code>
 * </pre>
 * 
 * For receiving messages published to a topic:
 * <pre>
 *  <code>
 *  	public class SubscriptionHandler implements SOAPMulticastListener
 *  	{
 *  		SOAPMulticastPoint 		multicastReceiver;
 *  
 *  		// Topic on which the object is listening
 *  		public static final String TOPIC1 = "TOPIC1";
 *  
 *  		public SubscriptionHandler() throws IOException
 *  		{
 *  			// Instantiate a document
 *  			Document doc = new Document();
 *  
 *  			// Instantiate the SOAPMulticastPoint
 *  			multicastReceiver = new SOAPMulticastPoint(multicastGroup, multicastPort, doc);
 *  
 *  			// Open the point for listening
 *  			multicastReceiver.open();
 *  
 *  			// Register interest in Listening to this topic
 *  			multicastReceiver.registerListener(TOPIC1, this);
 *  		}
 *  
 *  		// Implement the "onReceive" method
 *  		public boolean onReceive(int soapNode)
 *  		{	
 *  			// Do something with the node
 *  			...
 *  			// Returning true lets the multicast point delete the node
 *  			return true;
 *  		}
 *  
 *  		// When done at shutdown, you should call the "close" method
 *  		public void close(boolean shared) throws IOException
 *  		{
 *  			multicastReceiver.close();
 *  		}
 *  	}
 *  </code>
 * </pre>
 */
public class SOAPMulticastPoint 
{
	/**
	 * Read once at class load. Senders and receivers must use the same size, since receive buffers
	 * and all length checks depend on it.
	 */
	private static int packetSize;
	private static final int DEFAULT_PACKET_SIZE = 2048;
	// A series still incomplete after this many milliseconds lost a packet.
	private static final long SERIES_TIMEOUT = 60000;
	/**
	 * Every packet starts with this byte. Packets without it are dropped.
	 */
	private static final byte MAGIC_NUMBER = 0x0f;

	private String soapMulticastTopic = "SOAPMulticast";

	static CordysLogger multicastLogger = CordysLogger
			.getCordysLogger("Cordys.Integrator.Util");

	private InetAddress multicastGroup;
	private int multicastPort;

	private MulticastSocket multicastSocket;
	private PacketListener packetListener;
	private Document document;
	/**
	 * Maps topic to listener. Hashtable methods are synchronized, so the receive thread can read
	 * it without the point's lock.
	 */
	private Hashtable listeners = new Hashtable();
	private NetworkInterface neif;
	private InetSocketAddress iNetSocketAddress;

	static
	{
		// check if the JVM property is set
		packetSize = EIBProperties.getInteger(
				"com.valmeren.util.multicast.packet.size", DEFAULT_PACKET_SIZE);

		// if the property is not set or invalid set it to default packet size.
		if (packetSize <= 0)
		{
			packetSize = DEFAULT_PACKET_SIZE;
		}
	}

	/**
	 * Creates a multicast point to publish and listen multicast messages.
	 * Listening starts only after <code>open()</code> is called.
	 * 
	 * @param multicastGroup
	 *            InetAddress of the group
	 * @param multicastPort
	 *            Port number
	 * @param document
	 *            Reusable Document to be used for creating SOAP message
	 * @throws IOException
	 *             Thrown when multicast group or multicast port are not
	 *             accessible
	 */
	public SOAPMulticastPoint(	InetAddress multicastGroup,
								int multicastPort,
								Document document		) 
	throws IOException
	{
		this.multicastGroup = multicastGroup;
		this.multicastPort = multicastPort;

		// The socket joins the group at construction, but packets are only read after open().
		multicastSocket = new MulticastSocket(multicastPort);
		multicastSocket.setTrafficClass(0x14); // IPTOS_LOWDELAY |
												// IPTOS_RELIABILITY
		multicastSocket.joinGroup(multicastGroup);

		this.document = document;
	}
	
	/**
	 * Creates a multicast point to publish and listen multicast messages
	 * on the given network interface.
	 * 
	 * @param multicastGroup
	 *            InetAddress of the group
	 * @param multicastPort
	 *            Port number
	 * @param document
	 *            Reusable Document to be used for creating SOAP message
	 * @param neif
	 * 			  NetworkInterface on which this multicast point is receiving messages         
	 * @throws IOException
	 *             Thrown when multicast group or multicast port are not
	 *             accessible
	 */
	public SOAPMulticastPoint(	InetAddress multicastGroup,
								int multicastPort,
								Document document,
								NetworkInterface neif) 
	throws IOException
	{
		this.multicastGroup = multicastGroup;
		this.multicastPort = multicastPort;
		this.neif = neif;
		
		multicastSocket = new MulticastSocket(multicastPort);
		multicastSocket.setTrafficClass(0x14); // IPTOS_LOWDELAY | IPTOS_RELIABILITY
		iNetSocketAddress = new InetSocketAddress(multicastGroup, multicastPort);
		multicastSocket.joinGroup(iNetSocketAddress, neif);
		// Outgoing packets leave on the same interface that receives.
		multicastSocket.setNetworkInterface(neif);

		this.document = document;
	}


	/**
	 * Start listening for incoming messages. If a listener is listening on a
	 * topic, parse incoming XML messages, and call the callback method to
	 * process them. If no listener is registered for a topic, no XML
	 * parsing will be performed.
	 * 
	 * @see SOAPMulticastListener
	 */
	public void open()
	{
		if (multicastSocket != null)
		{
			// A daemon thread, so it does not keep the JVM alive.
			packetListener = new PacketListener(multicastSocket);
			packetListener.start();
		}
	}

	/**
	 * Send a multicast message. Messages that do not fit in one packet are
	 * split into several packets and sent using the datagram socket.
	 * 
	 * @param topic
	 *            The topic to which the message is being sent.
	 * @param soapMessage
	 *            Node representing the multicast SOAP message.
	 * @throws IOException
	 *             Thrown on failure to write the message.
	 */
	public void send(String topic, int soapMessage) throws IOException 
	{
		prepareMulticastRequestAndSend(topic, soapMessage);
	}
	
	/**
	 * Reads an Integer value
	 * 
	 * 
	 * @param byteArray
	 *            The packet
	 * @param offset
	 *            Current offset in the packet
	 * 
	 * @return an Integer read from the packet
	 */
	private int readInteger (byte[] byteArray, int offset)
	{
		// Big-endian, the same byte order writeInteger produces. For example, bytes 00 00 01 00
		// read as 256.
		int i   =
			(
			    (
			       (byteArray[(offset + 0)] & 0x000000ff) << 24
			    )
			  | (
			       (byteArray[(offset + 1)] & 0x000000ff) << 16
			    )
			  | (
			       (byteArray[(offset + 2)] & 0x000000ff) << 8
			    )		
			  | (
			       (byteArray[(offset + 3)] & 0x000000ff) << 0
			    )
			);
		return i;
	}
	
	/**
	 * Writes an Integer value
	 * 
	 * 
	 * @param byteArray
	 *            The packet
	 * @param offset
	 *            Current offset in the packet
	 * @param numberToWrite
	 *            The number to write to the packet
	 */
	private void writeInteger(byte[] byteArray, int offset,  int numberToWrite)	
	{
	
		byteArray[(offset + 0)] = (byte) ((numberToWrite >>> 24) & 0x000000ff);
		byteArray[(offset + 1)] = (byte) ((numberToWrite >>> 16) & 0x000000ff);
		byteArray[(offset + 2)] = (byte) ((numberToWrite >>> 8) & 0x000000ff);
		byteArray[(offset + 3)] = (byte) ((numberToWrite >>> 0) & 0x000000ff);
		
	}
	
	/**
	 * Registers a listener to be invoked when a message in a given topic is
	 * received.
	 * 
	 * @param topic
	 *            Topic name.
	 * @param listener
	 *            Listener to invoke
	 */
	public synchronized void registerListener(String topic,
			SOAPMulticastListener listener)
	{
		// One listener per topic. Registering a topic again replaces the earlier listener.
		listeners.put(topic, listener);
	}

	/**
	 * Unregisters the listener invoked when a message in a given topic is received.
	 * 
	 * @param topic
	 *            Topic to unregister.
	 */
	public synchronized void unRegisterListener(String topic)
	{
		listeners.remove(topic);
	}

	/**
	 * Worker thread that loops to get datagram packets from given multicast
	 * socket and forward the SOAP message to subscribed listeners.
	 */
	private class PacketListener extends Thread
	{
		private volatile boolean receiveMessage;
		private MulticastSocket multicastSocket;
		
		/**
		 * Partial series keyed by guid. It is used only on this thread.
		 */
		private Hashtable multiplexedPackets = new Hashtable();

		/**
		 * Constructor
		 * 
		 * @param soc
		 *            Socket to use
		 */
		PacketListener(MulticastSocket soc)
		{
			receiveMessage = true;
			this.multicastSocket = soc;
			setDaemon(true);
		}

		/**
		 * Method ran when the thread initializes. Reads from the defined
		 * socket.
		 */
		public void run()
		{
			while (receiveMessage && !Thread.interrupted())
			{
				try
				{
					fetchPacket();
					if (!receiveMessage)
					{
						// Turns the cleared flag into an interrupt so the loop condition ends the
						// thread.
						throw new InterruptedException();
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}

		/**
		 * Reads a packet from the receive socket.
		 */
		private void fetchPacket()
		{
			try
			{
				byte[] packetArray = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(packetArray, packetArray.length);
				// Blocks until a packet arrives. After close() shuts the socket this throws, and
				// the loop then sees the cleared flag.
				multicastSocket.receive(packet);

				int offset = 0;
				
				// The first byte is a Magic Number.
				// Ignore the packet if it is different then the magic number.
				if (packetArray[offset] != MAGIC_NUMBER) 
				{
					if (multicastLogger.isWarningEnabled()) 
					{
						multicastLogger.warn("Multicast -Received wrong packet");
					}
					return;
				}
				offset ++;
				
				// Read the length of the topic.
				
				int topicLength = readInteger (packetArray, offset);
				offset += 4;
				
				// The topic is followed by at least the guid length and the
				// message length.
				if (topicLength < 0 || topicLength > (packetSize - offset - 8)) 
				{
					if (multicastLogger.isWarningEnabled()) 
					{
						multicastLogger.warn("Multicast -Received wrong packet");
					}
					return;
				}

				String topic = new String(packetArray, offset, topicLength, "UTF8");
				offset += topicLength;
				
				// The topic is checked before any reassembly, so packets for unregistered topics
				// are dropped without being stored.
				SOAPMulticastListener listener = (SOAPMulticastListener) listeners.get(topic);

				if (listener == null) 
				{
					if(multicastLogger.isWarningEnabled()) 
					{
						multicastLogger.warn("Multicast - Ignoring listener for topic " + topic);
					}
					// The message is ignored if no listener is registered.
					return;
				}

				// Read the guid length
				int guidLength = readInteger (packetArray, offset);
				offset += 4;
				
				// A guid is followed by the series length, the serial number
				// and the message length.
				if (guidLength < 0 || (guidLength > 0 && guidLength > (packetSize - offset - 12))) 
				{
					if (multicastLogger.isWarningEnabled()) 
					{
						multicastLogger.warn("Multicast - Received wrong packet");
					}
					return;
				}
				
				if (guidLength > 0)
				{
					String guid = new String(packetArray, offset, guidLength, "UTF8");
					offset += guidLength;
					
					// Read length of series
					int seriesLength = readInteger (packetArray, offset);
					offset += 4;
					
					int serialNumber = readInteger (packetArray, offset);
					offset += 4;
					
					int messageLength = readInteger (packetArray, offset);
					offset += 4;
					
					if (messageLength < 0 || messageLength > (packetSize - offset)) 
					{
						if (multicastLogger.isWarningEnabled()) 
						{
							multicastLogger.warn("Multicast - Received wrong packet");
						}
						return;
					}
					
					// A message is at most Integer.MAX_VALUE bytes and every
					// packet of a series but the last one is filled completely.
					int maxSeriesLength = (Integer.MAX_VALUE / Math.max(1, packetSize - offset)) + 1;
					
					if (seriesLength <= 0 || seriesLength > maxSeriesLength
						|| serialNumber < 0 || serialNumber >= seriesLength) 
					{
						if (multicastLogger.isWarningEnabled()) 
						{
							multicastLogger.warn("Multicast - Received wrong packet");
						}
						return;
					}
					
					PacketSeries packetSeries = (PacketSeries) multiplexedPackets.get(guid);
					
					// Stale series are purged only when a new guid arrives. The 60 seconds count
					// from the first packet of a series.
					if (packetSeries == null)
					{
						// Drop the series that lost a packet and so never completed.
						long now = System.currentTimeMillis();
						Iterator series = multiplexedPackets.values().iterator();
						while (series.hasNext())
						{
							if (now - ((PacketSeries) series.next()).created > SERIES_TIMEOUT)
							{
								series.remove();
							}
						}
						// The series length is taken from the first packet seen for the guid.
						packetSeries = new PacketSeries(guid, seriesLength);
						multiplexedPackets.put(guid, packetSeries);
					}

					byte[] messageArray = new byte[messageLength];
					System.arraycopy(packetArray, offset, messageArray, 0, messageLength);
					offset += messageLength;	
					
					// A repeated serial number overwrites the earlier payload for that slot.
					boolean complete = packetSeries.addPacket(messageArray, serialNumber);
					
					if (complete)
					{
						// Removed before parsing, so a parse failure still discards the series.
						multiplexedPackets.remove(guid);
						// Parse the message into new Node.
						// If there is a parse error, we just ignore the message.
						int node = -1;
						try
						{
							node = document.load(packetSeries.getCompleteMessage());
							boolean dispose = listener.onReceive(node);
							if (dispose)
							{
								// The node is deleted only when the listener returns true.
								// Otherwise the listener owns it.
								Node.delete(node);
							}							
						}
						catch (XMLException xe)
						{
							// Do nothing
						}
					}
				}
				else if (packetArray[0] == MAGIC_NUMBER)
				{
					// Read length of message
					int messageLength = readInteger (packetArray, offset);
					offset += 4;
					
					if (messageLength < 0 || messageLength > (packetSize - offset)) 
					{
						if (multicastLogger.isWarningEnabled()) 
						{
							multicastLogger.warn("Multicast - Received wrong packet");
						}
						return;
					}
							
					byte[] messageArray = new byte[messageLength];
					System.arraycopy(packetArray, offset, messageArray, 0, messageLength);
					offset += messageLength;
						
					// Parse the message into new Node.
					// If there is a parse error, we just ignore the message.
					int node = -1;
					try
					{
						node = document.load(messageArray);
						boolean dispose = listener.onReceive(node);
						if (dispose)
						{
							Node.delete(node);
						}							
					}
					catch (XMLException xe)
					{
						// Do nothing
					}
				}
				else
				{
					if (multicastLogger.isWarningEnabled()) 
					{
						multicastLogger.warn("Multicast - Received wrong packet");
					}
				}
			}
			catch (IOException ioe)
			{
				// Receive failures are ignored.
			}
		}

		/**
		 * Disables the multicast infinite loop.
		 */
		private void disableReceiveMessage()
		{
			receiveMessage = false;
		}

	}
	
	private class PacketSeries
	{
		private String guid;
		private int seriesLength;
		
		private Object[] packets;
		/**
		 * Creation time that the series timeout is measured from.
		 */
		private long created = System.currentTimeMillis();
		
		PacketSeries (String guid, int seriesLength)
		{
			this.guid = guid;
			this.seriesLength = seriesLength;
			packets = new Object[seriesLength];
		}
		
		boolean addPacket (byte[] packet, int serialNumber)
		{
			if (serialNumber < 0 || serialNumber >= seriesLength) 
			{
				return false;
			}
			packets[serialNumber] = packet;
			return isComplete();
		}
		
		boolean isComplete ()
		{
			boolean returnValue = true;
			for (int i = 0; i < packets.length; i ++)
			{
				if (((byte[])packets[i]) == null)
				{
					returnValue = false;
					break;
				}
			}
			return returnValue;
		}
		
		/**
		 * Payloads are joined in serial-number order. This is only called once every slot is
		 * filled.
		 */
		byte[] getCompleteMessage ()
		{
			int messageLength = 0;
			
			for (int i = 0; i < packets.length; i ++) 
			{
				messageLength += ((byte[])packets[i]).length;
			}
			
			byte[] message = new byte[messageLength];
			
			int offset = 0;
			for (int i = 0; i < packets.length; i ++) 
			{
				int packetLength = ((byte[])packets[i]).length;
				
				System.arraycopy(((byte[])packets[i]), 0, message, offset, packetLength);
				
				offset += packetLength;
			}
			
			return message;
		}
		
	}

	private void prepareMulticastRequestAndSend(String topic, int soapMessage) throws IOException
	{
		// The topic might be null, in that case use SOAPMulticast
		if (topic == null)
		{
			topic = soapMulticastTopic;
		}

		byte[] topicBytes = topic.getBytes("UTF8");
		int topicLength = topicBytes.length;

		byte[] messageBytes = Node.write(soapMessage, false);
		int messageLength = messageBytes.length;
		
		// If the message does not fit in one packet, it is split up into a
		// series of packets identified by a guid.
		if ((1                 // Magic Number
			 + 4               // Topic Length
			 + topicLength 
			 + 4               // Guid length (0)
			 + 4               // Length of the message
			 + messageLength) > packetSize)
		{
			byte[] guidBytes = Native.createGuid().getBytes();
			int guidLength = guidBytes.length;
			
			int packetOverhead =    1    // Magic number
			                      + 4    // Length of the topic
			                      + topicLength
			                      + 4    // Length of guid
			                      + guidLength
			                      + 4    // Length of series
			                      + 4    // Serial number
			                      + 4;   // Length of the message
			                      
			// For example, a 6-byte topic and a 36-byte guid give 63 bytes of overhead, leaving
			// 1985 per packet. A 5000-byte message then takes 2 full packets and 1030 bytes, so 3
			// packets.
			int partialMessageLength = packetSize - packetOverhead;
			
			int seriesLength = messageLength / partialMessageLength;
			
			int remainderLength = messageLength % partialMessageLength;
					
			if (remainderLength > 0)
			{
				seriesLength += 1;
			}
												
			int messageOffset = 0; // Where we are in message
			
			// Now we need to split the message into
			// seriesLength pieces.
			for (int serialNumber = 0; serialNumber < seriesLength; serialNumber ++)
			{
				byte[] datagramBytes = new byte[packetSize];

				int offset = 0; 

				datagramBytes[offset] = MAGIC_NUMBER;
				offset ++;

				writeInteger (datagramBytes, offset, topicLength);
				offset += 4;
				
				System.arraycopy(topicBytes, 0, datagramBytes, offset, topicLength);
				offset += topicLength;
												
				writeInteger (datagramBytes, offset, guidLength);
				offset += 4;
	
				System.arraycopy(guidBytes, 0, datagramBytes, offset, guidLength);
				offset += guidLength;
											
				writeInteger (datagramBytes, offset, seriesLength);
				offset += 4;
												
				writeInteger (datagramBytes, offset, serialNumber);
				offset += 4;
												
				int sizeOfMessageInThisPacket = partialMessageLength;
				
				if (serialNumber == (seriesLength - 1))
				{
					// The last packet carries what is left. For an exact multiple, that is a full
					// partialMessageLength.
					sizeOfMessageInThisPacket = messageLength - messageOffset;
				}
				
				writeInteger (datagramBytes, offset, sizeOfMessageInThisPacket);
				offset += 4;
				
				System.arraycopy(messageBytes, messageOffset, 
						datagramBytes, offset, sizeOfMessageInThisPacket);
				offset += sizeOfMessageInThisPacket;
				
				messageOffset += sizeOfMessageInThisPacket;
	
				// The full packetSize is always sent with zero padding. Receivers rely on the
				// length fields, not on the datagram length.
				send(datagramBytes, packetSize);
			}
		}		 
		else
		{			
			byte[] datagramBytes = new byte[packetSize];

			int offset = 0; 

			datagramBytes[offset] = MAGIC_NUMBER;
			offset ++;

			writeInteger (datagramBytes, offset, topicLength);
			offset += 4;
			
			System.arraycopy(topicBytes, 0, datagramBytes, offset, topicLength);
			offset += topicLength;
							
			// A guid length of 0 marks a message that fits in one packet.
			writeInteger (datagramBytes, offset, 0);
			offset += 4;
											
			writeInteger (datagramBytes, offset, messageLength);
			offset += 4;
					
			System.arraycopy(messageBytes, 0, datagramBytes, offset, messageLength);
			offset += messageLength;

			
			send(datagramBytes, packetSize);			
		}
	}


	/**
	 * Sends the datagram bytes to the multicast group.
	 */
	public void send(byte[] datagramBytes, int packetSize) throws IOException
	{
		DatagramPacket packet = new DatagramPacket(datagramBytes,
				packetSize, multicastGroup, multicastPort);

		multicastSocket.send(packet);
	}


	/**
	 * Removes all listeners, stops the packet listener and leaves the
	 * multicast group.
	 * 
	 * @throws IOException
	 *             Thrown if anything bad happens when closing.
	 */
	public void close() throws IOException
	{
		Enumeration e = listeners.keys();

		while (e.hasMoreElements())
		{
			listeners.remove(e.nextElement());
		}

		// Disable the packetListener to prevent new messages from being
		// processed
		if (packetListener != null)
		{
			// Only clears the flag. The thread stops once its blocked receive returns, which
			// closing the socket below forces.
			packetListener.disableReceiveMessage();
		}

		// The group is left in the same form it was joined, with or without the interface.
		if ((multicastSocket != null) && (neif == null))
		{
			multicastSocket.leaveGroup(multicastGroup);
			multicastSocket.close();
		}
		else if ((multicastSocket != null) && (neif!= null))
		{
			multicastSocket.leaveGroup(iNetSocketAddress, neif);
			multicastSocket.close();
		}
	}		
}
