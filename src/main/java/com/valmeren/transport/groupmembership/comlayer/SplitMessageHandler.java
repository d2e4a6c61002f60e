/*
 * Splits a serialized message into ordered parts small enough for one UDP packet each, and
 * rebuilds a deserialized IMessage once every part of a split message has arrived. On the sending
 * side, splitMessage gives every part the same guid, its index and the total part count. The guid
 * is built from a native GUID plus a per-handler counter. On the receiving side, combineMessage
 * deserializes one part and checks its index and total. It then finds or creates the collection
 * for that guid in a map shared under the map's own lock and stores the part. When the part count
 * reaches the total, it joins the payloads in index order and deserializes the result. Each
 * collection schedules a one-shot cleanup on a daemon timer 2000 ms after creation; either
 * completion or that timer removes it from the map.
 */
package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.system.Native;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplitMessageHandler
{

    /**
     * Payload limit per part; the part count and slice sizes in splitMessage are derived from it,
     * so it must stay positive.
     */
    private static final int s_maxContentsSplitMessage =
            MulticastClient.s_MAX_UDP_PACKET_SIZE - 60;   // leave room for the overhead of each split message

    /**
     * Appended to the guid of each split message and incremented once per splitMessage call.
     */
    private int m_seq = 0;

    SplitMessage[] splitMessage(byte[] msgBytes)
    {
        // Ceiling division: with a limit of 1000, a 2500-byte message gives 2 full parts plus a
        // remainder, so 3 parts; an empty array gives 0 parts and an empty result.
        int numParts = msgBytes.length / s_maxContentsSplitMessage;
        if (msgBytes.length % s_maxContentsSplitMessage > 0)
           numParts++;

        SplitMessage[] splitMsgs = new SplitMessage[numParts];

        // Computed once, so every part of this message carries the same guid and the receiver can
        // group them.
        String guid = Native.createGuid() + "-" + m_seq++;

        for (int i = 0; i < numParts; i++)
        {
            // The last part holds only the remainder: for 2500 bytes and a limit of 1000, part 2
            // gets min(2500 - 2000, 1000) = 500 bytes.
            byte[] msgBytesPart = new byte[Math.min(msgBytes.length - s_maxContentsSplitMessage*i, s_maxContentsSplitMessage)];
            System.arraycopy(msgBytes, i * s_maxContentsSplitMessage, msgBytesPart, 0, msgBytesPart.length);
            splitMsgs[i] = new SplitMessage(i, numParts, msgBytesPart, guid);

        }

        return splitMsgs;
    }

    // if message is new part: save, if complete, combine and deserialize message
    // returns null if not completed
    IMessage combineMessage(byte[] bytes, int length) throws GroupMembershipException
    {
         //check if all messages of token are here yet, if not return, if there are, combine them, et voila token
        GroupCommunicator.writeTrace(RMPLogger.getMessageTraceLogger(), "Got a splitted message", null, null, Severity.DEBUG);
        SplitMessage msg = SplitMessage.deserialize(bytes, length);
        int total = msg.getTotal();
        int partNr = msg.getPartNr();
        // A part whose index falls outside [0, total) is dropped before any collection is created.
        // This keeps every stored index within the range the reassembly loops read.
        if (total <= 0 || partNr < 0 || partNr >= total)
        {
            GroupCommunicator.writeTrace(RMPLogger.getMessageTraceLogger(), "Ignoring split message part {0} of {1}",
                                         new Object[] {new Integer(partNr), new Integer(total)}, null, Severity.DEBUG);
            return null;
        }
        // The total is only used if a new collection has to be created; an existing collection
        // keeps the total of the first part that arrived.
        SplitMessagesForGuid splittedMsgList = getSplittedMsgList(new GuidString(msg.getGuid()), total);
        // A part that disagrees with earlier parts about the total is dropped; otherwise the count
        // could never match a single total.
        if (splittedMsgList.m_total != total)
        {
            GroupCommunicator.writeTrace(RMPLogger.getMessageTraceLogger(), "Ignoring split message part {0} of {1}",
                                         new Object[] {new Integer(partNr), new Integer(total)}, null, Severity.DEBUG);
            return null;
        }
        // A repeated part replaces the stored one without raising the count. Reaching size() ==
        // total therefore means every index from 0 to total-1 is present.
        splittedMsgList.put(partNr, msg);
        if (splittedMsgList.size() == total)
        {
            GroupCommunicator.writeTrace(RMPLogger.getMessageTraceLogger(), "Got all splitted parts, reconstructing", null, null, Severity.DEBUG);
            // First pass sums the part lengths so the joined buffer is allocated at its exact
            // size.
            int totalBufSize = 0;
            for (int i = 0; i < splittedMsgList.size(); i++)
                totalBufSize += splittedMsgList.get(i).getMessageData().length;

            int copiedSoFar = 0;
            byte [] tokenBytes = new byte[totalBufSize];
            for (int j = 0; j < splittedMsgList.size(); j++)
            {
                SplitMessage tmpMsg = splittedMsgList.get(j);
                System.arraycopy(tmpMsg.getMessageData(), 0, tokenBytes, copiedSoFar, tmpMsg.getMessageData().length);
                copiedSoFar += tmpMsg.getMessageData().length;
            }
            // Cancels the cleanup timer and drops the collection from the map. A late repeated
            // part with this guid starts a new collection, which its own timer later discards.
            splittedMsgList.remove();

            return (IMessage)new SerializationImpl().deserialize(tokenBytes, tokenBytes.length);
        }
        else
        {
            return null;
        }
    }

    /**
     * Map key for a guid: the string is interned, so equality can compare references, and the hash
     * of equal strings still matches.
     */
    private class GuidString
    {
        private String m_guid;

        public GuidString(String guid)
        {
            // Interning makes equal guid strings the same object, which the reference comparison
            // in equals relies on.
            m_guid = guid.intern();
        }

        /**
         * Delegates to the typed overload so that HashMap lookups, which call equals(Object), use
         * the reference comparison.
         */
        public boolean equals(Object o)
        {
            if (o instanceof GuidString)
                return equals(((GuidString)o));
            return false;
        }

        public boolean equals(GuidString guidStr)
        {
            return (guidStr.m_guid == this.m_guid);
        }

        public int hashCode()
        {
            return m_guid.hashCode();
        }
    }

    /**
     * An instance field, so each handler owns one timer thread; it is a daemon thread and does not
     * keep the JVM running.
     */
    private final Timer s_timerObject = new Timer(true);
    /**
     * Maps GuidString to SplitMessagesForGuid; every access is synchronized on this map.
     */
    private Map m_allSplitMsgLists = new HashMap();

    /**
     * Get-or-create under the map lock. The constructor registers the new object in the map
     * itself, so the result is read back from the map in both cases.
     */
    private SplitMessagesForGuid getSplittedMsgList(GuidString guid, int totalNr)
    {
        synchronized (m_allSplitMsgLists)
        {
            if (!m_allSplitMsgLists.containsKey(guid))
                new SplitMessagesForGuid(guid, totalNr);
            return (SplitMessagesForGuid)m_allSplitMsgLists.get(guid);
        }
    }

    /**
     * Holds the received parts of one split message, keyed by part index, together with the
     * expected total and the count of distinct indices.
     */
    private class SplitMessagesForGuid
    {
        private static final int CLEANUP_TIMEOUT_MS = 2000;
        private GuidString m_key;
        private boolean m_disposed;
        private TimerTask m_timerTask;

        private Map m_splitMsgs;
        private int m_total;
        private int m_size;

        /**
         * Called with the map lock held. It registers itself and schedules cleanup 2000 ms after
         * creation; arriving parts do not postpone this deadline.
         */
        private SplitMessagesForGuid(GuidString guid, int totalNr)
        {
            m_key = guid;
            m_allSplitMsgLists.put(m_key, this);

            m_timerTask = new SplitMsgTimerTask(this);
            s_timerObject.schedule(m_timerTask, CLEANUP_TIMEOUT_MS);

            m_splitMsgs = new HashMap();
            m_total = totalNr;
            m_size = 0;
            m_disposed = false;
        }

        /**
         * Counts an index only the first time a part is stored for it, so m_size equals the number
         * of distinct indices.
         */
        public void put(int index, SplitMessage msg)
        {
            Integer key = new Integer(index);
            if (m_splitMsgs.get(key) == null)
                m_size++;

            m_splitMsgs.put(key, msg);
        }

        public int size()
        {
            return m_size;
        }

        public SplitMessage get(int index)
        {
            return (SplitMessage)m_splitMsgs.get(new Integer(index));
        }

        /**
         * Both completion and the timer task call this; the m_disposed flag, checked under this
         * object's lock, makes a second call do nothing. The lock order is this object, then the
         * map.
         */
        public void remove()
        {
            synchronized(this)
            {
                if(! m_disposed)
                {
                    m_timerTask.cancel();
                    synchronized (m_allSplitMsgLists)
                    {
                        m_allSplitMsgLists.remove(m_key);
                    }
                    // Releases the stored parts once the collection is disposed.
                    m_splitMsgs = null;

                    m_disposed = true;
                }
            }
        }


        private class SplitMsgTimerTask extends TimerTask
        {
            SplitMessagesForGuid m_msgMap;

            public SplitMsgTimerTask(SplitMessagesForGuid msgMap)
            {
                m_msgMap = msgMap;
            }

            /**
             * Cleanup for a message whose parts did not all arrive in time; a collection already
             * removed on completion is skipped.
             */
            public void run()
            {
                try
                {
                    if(! m_msgMap.m_disposed)
                    {
                        Integer size = new Integer(m_msgMap.m_total);
                        String guid = m_msgMap.m_key.m_guid;
                        GroupCommunicator.writeTrace(RMPLogger.getMessageTraceLogger(),
                                                     "SplitMessageHandler: removing split messages for guid {0}", new Object[] {guid}, null,
                                                     Severity.INFO);
                        m_msgMap.remove();

                    }

                }
                catch(Throwable t)
                {
                    // Catch all throwable because otherwise it will end the thread
                }
            }

        }

    }

}
