package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A message that is part of a split message.
 *
 */
public class SplitMessage {

    /**
     * The first byte of a packet marks it as a split part.
     */
    static byte SPLIT_MSG_BYTE = (byte) 'b';
    static final int SPLIT_MESSAGE_OVERHEAD = 60;
    /**
     * Number of this part of the split message.
     */
    int partNr;
    /**
     * Total number of parts of this split message.
     */
    int total;
    /**
     * Data in this part.
     */
    byte[] msgData;
    /**
     * GUID of this splitted message.
     */
    String guid;
    
    
    /**
     * Creates a new <code>SplitMessage</code>.
     * @param partNr (Number of this part of the split message)
     * @param total (Total number of parts of this split message)
     * @param msgData (Data in this part) 
     * @param guid (GUID of this splitted message)
     */
    SplitMessage(int partNr, int total, byte[] msgData, String guid) {
      // The length is read before the null check below, so a null msgData throws
      // NullPointerException here.
      GroupCommunicator.writeTrace(RMPLogger.getMessageTraceLogger(), "Constructed split message, with data of {0} bytes", new Object[]{new Integer(msgData.length)}, null, Severity.DEBUG);
        this.partNr = partNr;
        this.total = total;
        this.msgData = msgData;
        // The GUID is interned, so parts of the same message share one String instance.
        this.guid = guid.intern();
    }

    /**
     * Get part number
     * @return Number of this part of the split message
     */
    public int getPartNr() {
        return partNr;
    }

    /**
     * Get total number of parts
     * @return the number of parts the split message consists of
     */
    public int getTotal() {
        return total;
    }

    /**
     * Get the message data.
     * @return the message data contained in this part
     */
    public byte[] getMessageData() {
        return msgData;
    }

    /**
     * Get the GUID
     * @return the GUID of the splitted message
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Serialise this part of a split message.
     * @return the serialised message
     * @throws GroupMembershipException - A runtime exception occured
     */
    public byte[] serialize() throws GroupMembershipException {
      
        // Header format: "part;total;guid;". For example, part 2 of 5 with GUID "abc" gives
        // "2;5;abc;", which is 8 bytes, making the packet 2 + 8 + data length bytes.
        String appendedString = "" + partNr + ";" + total + ";" + guid + ";";
        // The 2 extra bytes are the type byte and the header-length byte.
        int byteLength = 2 + appendedString.getBytes().length + msgData.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(byteLength);
        // The header length is written as a single byte, which keeps only the low 8 bits. A header
        // over 255 bytes is written with the wrong length.
        try {
            // Write the packet type
            bos.write(SPLIT_MSG_BYTE);
            // Write the packet data length
            bos.write(appendedString.getBytes().length);
            // Write the packet data
            bos.write(appendedString.getBytes());
            bos.write(msgData);

            bos.flush();
        } catch (IOException ex) {
            throw new GroupMembershipException("Failed to serialize message: " + ex, ex);
        }
        // The size is checked only after the packet is built. Callers must size msgData so that
        // the header and 2 bytes still fit.
        if (bos.size() > MulticastClient.s_MAX_UDP_PACKET_SIZE) {
            throw new GroupMembershipException("Failed to serialize message, serialized size (" + bos.size() + ")bigger than max UDP packet size (" + MulticastClient.s_MAX_UDP_PACKET_SIZE + ")");
        }
        return bos.toByteArray();
    }

    /**
     * Load Split Message from byte array.
     * 
     * @param bytes Bytes representing Message object
     * @param size Amount of bytes in the bytes array
     * @return Application message
     * @throws GroupMembershipException A runtime exception occured.
     */
    public static SplitMessage deserialize(byte[] bytes, int size) throws GroupMembershipException {

        try {
            // Create a new reader
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 0, size);

            // Read the format type
            bis.read();

            // Read the header info
            int infoStrLen = bis.read();
            // read() returns -1 for an empty stream. That makes the array size negative, and the
            // error is wrapped below.
            byte[] infoString = new byte[infoStrLen];
            bis.read(infoString, 0, infoStrLen);
            // The default charset is used on both sides, so sender and receiver must share it.
            String infoStr = new String(infoString);
            // split drops the trailing empty field, so a valid header yields exactly 3 entries. A
            // GUID containing ';' is rejected.
            String[] splitted = infoStr.split(";");
            if (splitted.length != 3) {
                throw new GroupMembershipException("Failed to deserialize message: invalid # entries in header (" + splitted.length + ")");
            }
            int partNr = Integer.parseInt(splitted[0]);
            int total = Integer.parseInt(splitted[1]);
            String guid = splitted[2];

            // Read the rest of stream, which is the data
            byte[] data = new byte[bis.available()];
            bis.read(data);
            return new SplitMessage(partNr, total, data, guid);
        } catch (Exception ex) {
            // Any failure, including a bad number or a short header, is reported as
            // GroupMembershipException.
            throw new GroupMembershipException("Failed to deserialize message: " + ex, ex);
        }
    }
}
