package com.valmeren.transport.socket;

import com.valmeren.transport.Message;
import com.valmeren.util.logger.CordysLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 *
 * This class implements the protocol to transfer messages via a socket, including compression.
 *
 */
class SocketProtocol
{
    /**
     * This is the value InputStream.read() returns at end of stream.
     */
    private static final int STREAM_CLOSED = -1;
    /**
     * The first byte of every frame is one of these tags, and both ends must use the same values.
     */
    private static final byte MAGIC_UNCOMPRESSED = 5;
    private static final byte MAGIC_COMPRESSED = 10;
    final static byte MAGIC_SSL = 20;
    static CordysLogger socketLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Socket");

    /**
     * Write the message into the provided OutputStream
     *
     * @param os outputStream
     * @param m message to be sent
     * @param compress perform compression or not
     *
     * @throws IOException When write problems occur
     */
    public static void write(DataOutputStream os, Message m, boolean compress) throws IOException
    {
        byte[] uncompressed = m.getText();
        int uncompressedSize = uncompressed.length;
        int actualPacketSize = uncompressed.length;
        byte[] actualPacket = uncompressed;
        if(compress)
        {
            // Deflated data can be slightly larger than the input, so leave room for it.
            actualPacket = new byte[uncompressedSize + (uncompressedSize >> 12) + (uncompressedSize >> 14) + 64];
            // For 100000 bytes the buffer is 100000 + 24 + 6 + 64 = 100094. deflate() writes only
            // what fits, and that count becomes the sent length.
            actualPacketSize = compress(uncompressed, actualPacket);
        }

        // Ints are big-endian. A plain frame is tag, length, body. A compressed frame is tag,
        // compressed length, original length, body. The lock keeps the header and body of
        // concurrent writers together, and compression happens before the lock is taken.
        synchronized(os)
        {
            if(compress)
            {
                os.write(MAGIC_COMPRESSED);
                os.writeInt(actualPacketSize);
                os.writeInt(uncompressedSize);
            }
            else
            {
                os.write(MAGIC_UNCOMPRESSED);
                os.writeInt(uncompressedSize);
            }
            os.write(actualPacket, 0, actualPacketSize);
        }
        os.flush();
    }

    /**
     * Read a message from the provided InputStream
     *
     * Will wait until a complete messages is read
     *
     * @param is inputStream
     * @return The message read
     * @throws SocketClosedException When the socket has been closed
     * @throws IOException If read operation fails
     * @throws DataFormatException When the incoming data is invalid
     */
    public static Message read(DataInputStream is) throws IOException, DataFormatException,
                                                          SocketClosedException
    {
        // This blocks until a byte arrives. A socket read timeout shows up as an
        // InterruptedIOException.
        int protocol = is.read();
        // If the stream ends before a frame starts, the connection was closed cleanly; it is not a
        // format error.
        if(protocol == STREAM_CLOSED)
        {
            throw new SocketClosedException();
        }

        
        int sizeToAllocate = 0;
        // The first int is read before the tag is checked, so an unknown tag still consumes four
        // bytes before failing.
        int actualPacketSize = is.readInt();
        if(protocol == MAGIC_UNCOMPRESSED)
        {
            sizeToAllocate = actualPacketSize;
        }
        else if(protocol == MAGIC_COMPRESSED)
        {
            // The original length limits how much inflate() may produce.
            sizeToAllocate = is.readInt();
        }
        else
        {
            throw new IOException("Client uses invalid or outdated protocol");
        }

        if(protocol == MAGIC_COMPRESSED)
        {
            byte[] socketBytes = readPacket(is, actualPacketSize);
            return new Message(inflate(socketBytes, sizeToAllocate));
        }


        byte[] socketBytes = readPacket(is, actualPacketSize);
        return new Message(socketBytes);
    }

    /**
     * Reads exactly size bytes. A size of 0 gives an empty array and a negative size is rejected.
     * Chunks of at most 8192 bytes mean a large declared size does not allocate memory up front.
     * If the stream ends mid-packet, an EOFException is thrown.
     */
    private static byte[] readPacket(DataInputStream is, int size) throws IOException
    {
        if(size < 0)
        {
            throw new IOException("Invalid packet size " + size);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(size, 8192)];
        int remaining = size;
        while(remaining > 0)
        {
            int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
            if(n < 0)
            {
                throw new EOFException();
            }
            bos.write(buffer, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Inflates raw deflate data, matching compress(). Output is capped at uncompressedSize, so any
     * extra data is ignored. The loop stops when inflate() returns 0, and a short result is then
     * reported as a DataFormatException.
     */
    private static byte[] inflate(byte[] compressed, int uncompressedSize)
        throws DataFormatException
    {
        Inflater i = new Inflater(true);
        i.setInput(compressed, 0, compressed.length);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int inflated = 0;
        while(inflated < uncompressedSize)
        {
            int n = i.inflate(buffer, 0, Math.min(buffer.length, uncompressedSize - inflated));
            if(n == 0)
            {
                break;
            }
            bos.write(buffer, 0, n);
            inflated += n;
        }
        if (inflated != uncompressedSize)
        {
            if(socketLogger.isErrorEnabled())
            {
                socketLogger.error("Decompression failed: expected " + uncompressedSize +
                          " bytes, decompressed only " + inflated + " bytes");
            }
            throw new DataFormatException(
                "Decompression failed: expected " + uncompressedSize +
                " bytes, decompressed only " + inflated + " bytes");
        }
        return bos.toByteArray();
    }

    /**
     * Raw deflate at level 8 with no zlib header, so the receiver must use a nowrap Inflater.
     * Returns the number of bytes written into compressed.
     */
    private static int compress(byte[] uncompressed, byte[] compressed)
    {
        Deflater d = new Deflater(8, true);
        d.setInput(uncompressed, 0, uncompressed.length);
        d.finish();
        return d.deflate(compressed);
    }

    /**
     * A single inflate call must fill the array exactly, so its length must equal the original
     * size.
     */
    private static void uncompress(byte[] compressed,byte[] uncompressed)
        throws DataFormatException
    {
        Inflater i = new Inflater(true);
        i.setInput(compressed, 0, compressed.length);
        int inflated = i.inflate(uncompressed);
        if (inflated != uncompressed.length) 
        {
        	if(socketLogger.isErrorEnabled())
        	{
                socketLogger.error("Decompression failed: expected " + uncompressed.length +
                          " bytes, decompressed only " + inflated + " bytes");
        	}
            throw new DataFormatException(
                "Decompression failed: expected " + uncompressed.length +
                " bytes, decompressed only " + inflated + " bytes");
        }
    }
    /**
    * Read a message from the provided InputStream using the provided protocol
    * as first byte
    *
    * Will wait until a complete messages is read
    *
    *
    * @param is inputStream
    * @param protocol first byte of the protocol
    * @return The message read
    * @throws SocketClosedException When the socket has been closed
    * @throws IOException If read operation fails
    * @throws DataFormatException When the incoming data is invalid
    */
    static Message read(DataInputStream is, int protocol) throws IOException, DataFormatException,
                                                          SocketClosedException
   {
        // Same as read(is), for when the tag byte was already consumed. A tag of -1 is still
        // treated as a closed stream.
        if(protocol == STREAM_CLOSED)
        {
            throw new SocketClosedException();
        }

        int sizeToAllocate = 0;
        int actualPacketSize = is.readInt();
        if(protocol == MAGIC_UNCOMPRESSED)
        {
            sizeToAllocate = actualPacketSize;
        }
        else if(protocol == MAGIC_COMPRESSED)
        {
            sizeToAllocate = is.readInt();
        }
        else
        {
            throw new IOException("Client uses invalid or outdated protocol");
        }

        if(protocol == MAGIC_COMPRESSED)
        {
            byte[] socketBytes = readPacket(is, actualPacketSize);
            return new Message(inflate(socketBytes, sizeToAllocate));
        }


        byte[] socketBytes = readPacket(is, actualPacketSize);
        return new Message(socketBytes);
    }

}
