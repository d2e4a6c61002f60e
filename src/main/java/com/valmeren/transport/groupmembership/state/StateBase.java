package com.valmeren.transport.groupmembership.state;

import com.valmeren.transport.groupmembership.GroupMembershipException;
import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.membership.MembershipData;
import com.valmeren.transport.groupmembership.messages.DeliveryType;
import com.valmeren.transport.groupmembership.messages.IJoinMessage;
import com.valmeren.transport.groupmembership.messages.IMessage;
import com.valmeren.transport.groupmembership.messages.IRegularMessage;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.RegularMessage;
import com.valmeren.transport.groupmembership.token.ICommitToken;
import com.valmeren.transport.groupmembership.token.IRegularToken;
import com.valmeren.transport.groupmembership.util.RMPLogger;
import com.valmeren.util.logger.CordysLogger;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * This is the base class for all group membership states.
 * It contains common methods for dealing with a majority of events.
 */
public abstract class StateBase {
	protected static CordysLogger tokenStatsLogger = RMPLogger
			.getTokenStatsTraceLogger();
	protected static CordysLogger windowingLogger = RMPLogger
			.getWindowingTraceLogger();
	protected static CordysLogger eldershipLogger = RMPLogger
			.getEldershipTraceLogger();
	protected static CordysLogger groupAppLogger = RMPLogger
			.getGroupAppTraceLogger();
	protected static CordysLogger membershipLogger = RMPLogger
			.getMembershipTraceLogger();

	private static boolean quiet = false;
	private static boolean veryQuiet = false;
	private static long timeQuiet;
	private static long hiWater = 0;

	/**
	 * Holds all the membership data.
	 */
	protected MembershipData data;

	public StateBase(MembershipData memberData, StateBase oldState) {
		data = memberData;
		if (oldState != null) {
			this.writeTraceMessage(oldState.getClass().getName()
					+ " --- Transition " + data.m_serverInfo.m_tokenAddress
					+ "--- " + this.getClass().getName());
		}
	}

	public void dispatchMessage(IMessage msg) throws GroupMembershipException {
		// Only messages whose system ID matches ours are handled.
		if (!msg.getSenderInfo().m_memberID.getSystemID().equals(
				data.m_serverInfo.m_memberID.getSystemID())) {
			// Ignore messages from other group.
			return;
		}

		if (msg instanceof IJoinMessage) {
			this.handleMessage((IJoinMessage) msg);
		}
		else if (msg instanceof ICommitToken) {
			this.handleMessage((ICommitToken) msg);
		}
		else if ((msg.getRingID().equals(data.getRingID()) || msg.getRingID()
				.equals(data.m_ringSeq))
				&& (setContainsMember(data.m_myDeliverMemb, msg
						.getSenderInfo()) >= 0)) {

			if (msg instanceof IRegularToken) {
				this.handleMessage((IRegularToken) msg);
			}
			else if (msg instanceof IRegularMessage) {
				// Piece of an action -> Send it to the queue if not delivered
				// yet

				this.handleMessage((IRegularMessage) msg);
			}
		}
		else {
			this.handleForeignMessage(msg);
		}
	}

	/** Stats */
	private long lastRegularTokenTimeClicks = 0;
	private long lastTokenMessageTimeClicks = 0;
	private double messageIntervalS = 5;
	private int tokenCount = 0;
	private double tokenTimeS = 0;
	private double maxS = Double.MIN_VALUE;
	private double minS = Double.MAX_VALUE;
	private boolean firstTime = true;

	/**
	 * This method recognize operational ring messages.
	 *
	 * @param t is the regular token.
	 */
	protected void handleMessage(IRegularToken t)
			throws GroupMembershipException {
		// Tokens from another ring sequence are dropped.
		if (!t.getRingID().equals(data.m_ringSeq)) {
			return;
		}

		// Tokens whose sequence number is at or below the last one processed are dropped, so a
		// repeated or delayed copy of the token is handled only once.
		if (t.getTokenSequenceNr() <= data.m_tokenSeq) {
			return;
		}

		if (tokenStatsLogger != null && tokenStatsLogger.isDebugEnabled()) {
			long now = System.currentTimeMillis();
			double secs = (double) (now - lastRegularTokenTimeClicks) / 1000;
			lastRegularTokenTimeClicks = now;

			if (firstTime == false) {
				if (secs > maxS) {
					maxS = secs;
				}

				if (secs < minS) {
					minS = secs;
				}

				tokenTimeS += secs;
				tokenCount++;

				double timeSinceLastMessage = (double) (now - lastTokenMessageTimeClicks) / 1000;

				if (timeSinceLastMessage >= messageIntervalS) {
					tokenStatsLogger.debug(MessageFormat.format(
							"Token Stats: {0} in {1}s, avg {2}s, min {3}, max {4}",
							new Integer(tokenCount),
							new Double(tokenTimeS),
							new Double(tokenTimeS / (double) tokenCount),
							new Double(minS),
							new Double(maxS)));

					// Reset stats
					lastTokenMessageTimeClicks = now;
					tokenCount = 0;
					tokenTimeS = 0;
					// The reset uses the Integer bounds, while the initial values use
					// Double.MIN_VALUE and Double.MAX_VALUE. In both cases the first new sample
					// replaces the stored value.
					maxS = Integer.MIN_VALUE;
					minS = Integer.MAX_VALUE;
				}
			}

			firstTime = false;
		}

		data.m_tokenSeq = t.getTokenSequenceNr();

		IRegularToken nextToken = (IRegularToken) t
				.getNextToken(data.m_serverInfo);

		// Order matters: retransmissions are counted first, because that count reduces the
		// new-broadcast limit. The aru is updated after the new messages raise the token's
		// sequence number. The token is forwarded last.
		int nrRetransmitted = this.handleRetransmitions(nextToken);

		this.handleNewMessages(nextToken, nrRetransmitted);

		this.handleToken(nextToken);

		this.forwardToken(nextToken);

		// Both timers restart only after a valid new token has been processed, so dropped tokens
		// do not postpone token-loss detection.
		data.m_tokenLossTimeout.restart();
		data.m_tokenRetransmitTimeout.restart();
	}

	/**
	 * Adds a regular message to the message queue.
	 *
	 * @param msg The regular message.
	 */
	protected void handleMessage(IRegularMessage msg)
			throws GroupMembershipException {
		// Piece of an action -> Send it to the queue if not delivered yet
		try {
			data.m_messaging.addNewMessage(msg);
		}
		catch (GroupMembershipException e) {
			writeTraceMessage(
					"Exception thrown while handling message in OPERATIONAL state: {0}",
					e);
			data.m_messaging.onExecutionException(e);
		}
	}

	protected abstract void handleMessage(ICommitToken msg);

	protected abstract void handleMessage(IJoinMessage msg);

	protected void handleForeignMessage(IMessage msg) {
		this.writeTraceMessage("Foreign message ignored...: "
				+ msg.getClass().getName());
		this.writeTraceMessage("	Sender Info: {0}", msg.getSenderInfo());
		this.writeTraceMessage("	State: {0}", this.getClass().getName());
	}

	/**
	 * Called in case of token loss. Every state must implement this method.
	 */
	public abstract void tokenLossTimeout();

	/**
	 * Called in case of token retransmit timeout.
	 */
	public abstract void tokenRetransmitTimeout();

	/**
	 * Called in case of join timeout.
	 */
	public abstract void joinTimeout();

	/**
	 * Called in case of consensus reaching timeout.
	 */
	public abstract void consensusTimeout();

	public abstract void discoveryTimeout();

	/**
	 * Resets all timers and binds them to this state.
	 */
	protected void rebindAllTimers() {
		data.m_joinTimeout.reset(this);
		data.m_consensusTimeout.reset(this);
		data.m_tokenLossTimeout.reset(this);
		data.m_tokenRetransmitTimeout.reset(this);
		data.m_discoveryTimeout.reset(this);
	}

	/**
	 * Handles the retransmission requests in a token. It tries to satisfy any
	 * retransmission request and also makes new requests, for which there are
	 * holes in its queue.
	 *
	 * @param	t	the token to handle
	 * @return		Number of retransmitted packets.
	 */
	protected int handleRetransmitions(IRegularToken t) {
		int retransmitCount = 0;

		if (t.getRetransmit() != null) {
			long[] arrMissing = t.getRetransmit();

			// In this array we collect the indexes we have retransmitted
			long[] removeList = new long[arrMissing.length];
			int removeListCursor = 0;

			for (int i = 0; i < arrMissing.length; i++) {
				// Negative entries are skipped and left in the list.
				if (arrMissing[i] >= 0) {
					IRegularMessage msg = data.m_messaging
							.getMessageToRetransmit(arrMissing[i]);

					if (msg != null) {
						try {
							data.m_com.broadcastMessage(msg);
						}
						catch (GroupMembershipException ex) {
							this.writeTraceMessage(
									"Failed to send broadcast message {0}: {1}",
									new Object[] { msg.getClass().getName(),
											ex });

							ex.printStackTrace();
						}

						// Remember we have retransmited that one
						removeList[removeListCursor++] = arrMissing[i];
						retransmitCount++;

						writeTraceMessage(
								"--- MESSAGE {0} RETRANSMITED ON RingID={1}",
								new Object[] { new Long(arrMissing[i]),
										data.m_ringSeq });
					}
					else {
						writeTraceMessage(
								"---- CAN NOT SATISFY RETRANSMITION REQUEST FOR MESSAGE {0} ON RingID={1} ----",
								new Object[] { new Long(arrMissing[i]),
										data.m_ringSeq });
					}
				}
			}

			// Remove the lines for which we have retransmitted messages
			arrMissing = remove(arrMissing, removeList, removeListCursor);
			t.setRetransmit(arrMissing);

			this.writeTraceMessage(
					"--- {0} MESSAGES RETRANSMITED ON RingID={1}",
					new Object[] { new Integer(retransmitCount),
							data.m_ringSeq });
		}

		long[] myMissingList = data.m_messaging.getMissingIndexes();

		// Requests every sequence number between our high water index and the token's sequence
		// number. Example: token seq 12, high water 9 gives 10, 11, 12. If the token is behind us
		// the length is clamped to 0.
		long[] addList = new long[Math.max(
				0,
				(int) (t.getSequenceNr() - data.m_messaging.getHighWaterIndex()))];

		for (int i = 0; i < addList.length; i++) {
			addList[i] = data.m_messaging.getHighWaterIndex() + 1 + i;
		}

		myMissingList = append(myMissingList, addList);

		// Merge the token's list of unsatisfied retransmissions request with
		// the current list of missed messages
		if (myMissingList.length > 0) {
			if (t.getRetransmit() == null) {
				t.setRetransmit(myMissingList);
			}
			else {
				// merge relies on both inputs being sorted ascending; a merge of unsorted input
				// may keep duplicates.
				t.setRetransmit(merge(t.getRetransmit(), myMissingList));
			}

			this.writeTraceMessage(
					"--- {0} RETRANSMITIONS REQUESTED ON RingID={1}",
					new Object[] { new Integer(myMissingList.length),
							data.m_ringSeq });
		}

		// An empty request list is stored as null so later visits treat "no requests" through a
		// single null check.
		if ((t.getRetransmit() != null) && (t.getRetransmit().length == 0)) {
			t.setRetransmit(null);
		}

		return retransmitCount;
	}

	/**
	 * Merges two lists., removing duplicates.
	 *
	 * @param	list1					The first list to merge.
	 * @param	list2					The second list to merge.
	 * @return							The resulting list.
	 */
	private long[] merge(long[] list1, long[] list2) {
		long[] tmpResult = new long[list1.length + list2.length];

		int cursor = 0;

		int index1 = 0;
		int index2 = 0;
		while (index1 < list1.length || index2 < list2.length) {
			if (index1 < list1.length) {
				// Standard sorted merge that drops duplicates by comparing with the last value
				// written. This works only when both lists are sorted ascending. Example: {2,5}
				// and {2,3,5} give {2,3,5}.
				if (index2 == list2.length || list1[index1] <= list2[index2]) {
					if (cursor == 0
							|| tmpResult[cursor - 1] != list1[index1]) {
						tmpResult[cursor++] = list1[index1];
					}
					index1++;
					continue;
				}
			}

			if (cursor == 0 || tmpResult[cursor - 1] != list2[index2]) {
				tmpResult[cursor++] = list2[index2];
			}
			index2++;
		}

		long[] result = new long[cursor];
		System.arraycopy(tmpResult, 0, result, 0, cursor);

		return result;
	}

	/**
	 * Removes elements from a list.
	 *
	 * @param	list					The list from which the elements should be removed.
	 * @param	removeList				The elements to remove.
	 * @param	removeListLength		The length of the removeList.
	 * @return							The result, i.e. the old list with removed elements.
	 */
	private long[] remove(long[] list, long[] removeList, int removeListLength) {
		int removeListCursor = 0;
		int cursor = 0;
		for (int i = 0; i < list.length; i++) {
			// Works only when removeList's entries are in the same order as they appear in list,
			// with a single pass through both. It compacts list in place, so the caller's array is
			// overwritten.
			if (removeListCursor < removeListLength
					&& list[i] == removeList[removeListCursor]) {
				removeListCursor++;
				continue;
			}
			list[cursor++] = list[i];
		}

		long[] result = new long[cursor];
		System.arraycopy(list, 0, result, 0, cursor);

		return result;
	}

	private long[] append(long[] myMissingList, long[] addList) {
		long[] result = new long[myMissingList.length + addList.length];
		System.arraycopy(myMissingList, 0, result, 0, myMissingList.length);
		System.arraycopy(addList, 0, result, myMissingList.length,
				addList.length);
		return result;
	}

	/**
	 * Handles new messages in the membership module.
	 *
	 * @param	t	The token to handle
	 * @param	nrRetransmitted	The number of retransmitted packets
	 *
	 * @throws GroupMembershipException
	 */
	protected void handleNewMessages(IRegularToken t, int nrRetransmitted)
			throws GroupMembershipException {
		/*
		 * Backlog calculation
		 */

		data.m_prevBacklog = data.m_thisBacklog;
		data.m_thisBacklog = data.m_messaging.getOutPending();

		/*
		 * Flow control: Allowed broadcasts number calculation
		 */

		int broadcast = 10;
		int backlogCalc;

		// The per-visit limit is 10, but the token's running broadcast total is capped at 1000; if
		// the token already carries 995, only 5 may be sent. A token total above 1000 makes this
		// negative.
		broadcast = broadcast < 1000 - t.getBroadcast() ? broadcast : 1000
				- t.getBroadcast();

		// The token backlog still holds our previous contribution, so it is swapped for the
		// current one before use. Example: token 40, prev 5, this 8 gives 43.
		backlogCalc = t.getBacklog() + data.m_thisBacklog - data.m_prevBacklog;
		int ourShare = 1000;

		if (backlogCalc > 0) {
			// The multiplication is done before the division, so ourShare is this member's
			// proportional part of 1000. Example: thisBacklog 3, backlogCalc 7 gives 3000 / 7 = 428.
			ourShare = (1000 * data.m_thisBacklog) / backlogCalc;
		}

		data.m_prevBroadcast = data.m_thisBroadcast;
		int thisBroadcastLimit = broadcast < ourShare ? broadcast : ourShare;

		if (nrRetransmitted > 0) {
			// Retransmissions use up the same budget, so the limit can become zero or negative,
			// and then no new messages are sent on this visit.
			thisBroadcastLimit -= nrRetransmitted;

			this.writeWindowingTraceMessage(
					"!!!!!! Got retransmissions ({0} pieces), decreased number of broadcasts",
					new Object[] { new Integer(nrRetransmitted) });
		}

		this
				.writeWindowingTraceMessage(
						"!!!!!! Allowed to broadcast {0} messages",
						new Object[] { new Integer(thisBroadcastLimit) });

		/*
		 * Broadcast data
		 */

		int msgCounter = 0;
		if (thisBroadcastLimit > 0) {
			while ((data.m_messaging.getOutPending() > 0)
					&& (msgCounter < thisBroadcastLimit)) {
				NOMSerializable msgPayload = data.m_messaging
						.getMessageToBroadcast();

				// Create RegularMessage with payload

				t.setSequenceNr(t.getSequenceNr() + 1);

				RegularMessage msg = new RegularMessage(t, DeliveryType
						.newAgreed(), msgPayload);

				msg.setRingID(this.data.getRingID());

				msg.setSequenceNr(t.getSequenceNr());

				// Send it
				try {
					data.m_com.broadcastMessage(msg);
				}
				catch (GroupMembershipException ex) {
					this.writeTraceMessage("Failed to broadcast message", ex);
				}

				msgCounter++;

				// Add it to the outgoing Queue
				try {
					data.m_messaging.addNewMessage(msg);
				}
				catch (GroupMembershipException ex) {
					this.writeTraceMessage(
							"Failed to add broadcasted message in internal queue!",
							ex);

					throw ex;
				}
			}
		}

		// Retransmitted packets count toward this member's broadcast total on the token, even
		// though they were not sent in the loop above.
		msgCounter += nrRetransmitted;

		data.m_thisBroadcast = msgCounter;

		/*
		 * Update token fields related to flow control
		 */

		int tokenBroadcast = t.getBroadcast();

		// Replaces what this member added on its previous visit with what it added now, so the
		// token keeps a rolling total over one rotation rather than growing without bound.
		tokenBroadcast -= data.m_prevBroadcast;
		tokenBroadcast += data.m_thisBroadcast;

		t.setBroadcast(tokenBroadcast);

		int tokenBacklog = t.getBacklog();

		tokenBacklog -= data.m_prevBacklog;
		tokenBacklog += data.m_thisBacklog;

		t.setBacklog(tokenBacklog);

		this.writeWindowingTraceMessage("!!!!!! {0} messages broadcast",
				msgCounter);
		this.writeWindowingTraceMessage("!!!!!! {0} messages Local Backlog",
				data.m_thisBacklog);
		this.writeWindowingTraceMessage("!!!!!! {0} messages Total Backlog", t
				.getBacklog());

		this.writeWindowingTraceMessage();
	}

	/**
	 * Handles the regular token for this processor.
	 *
	 * @param	t	the token to handle.
	 */
	protected void handleToken(IRegularToken t) {
		long my_aru;
		my_aru = data.m_messaging.getLowWaterIndex();

		// A member may lower the token's aru, or set it again if it set it last or no one has.
		// Otherwise a higher value from another member would mask this member's own gaps.
		if (my_aru < t.getAru() || t.getAruID() == null
				|| data.m_serverInfo.equals(t.getAruID())) {
			t.setAru(my_aru);

			// When aru equals the sequence number, every member has every message, so no member
			// holds the aru.
			if (t.getAru() == t.getSequenceNr()) {
				t.setAruID(null);
			}
			else {
				t.setAruID(data.m_serverInfo);
			}
		}

		if (data.m_token != null) {
			// The aru from the previous visit is safe once the current token's aru has reached it.
			// Both rotations must have seen it before messages are marked as received by all.
			if (data.m_messaging.getSafeIndex() < data.m_token.getAru()
					&& data.m_token.getAru() <= t.getAru()) {
				data.m_messaging.allReceivedUpTo(data.m_token.getAru());
			}

			if (t.getAru() == data.m_token.getAru() && t.getAruID() != null
					&& t.getAru() < t.getSequenceNr()) {
				data.m_aruCount++;
			}
			else {
				data.m_aruCount = 0;
			}
		}

		// After more than 10 consecutive rotations with the aru stuck below the sequence number,
		// the member holding it is marked failed and membership gathering starts again. A member
		// never marks itself this way.
		if (data.m_aruCount > 10
				&& !data.m_serverInfo.equals(t.getAruID())) {
			// If we're stuck on this processorInfo
			data.m_myFailSet.put(t.getAruID(), Boolean.FALSE);

			this.writeTraceMessage(
					"A processor failed to receive too many times!!! "
							+ "\n\t\t ProcessorInfo: {0}",
					new Object[] { t.getAruID() });

			data.m_stateControler.shiftToGather();
			return;
		}
	}

	/**
	 * Forwards the token to our neighbour.
	 *
	 * @param	t	the token to forward.
	 */
	protected void forwardToken(IRegularToken t) {
		try {
			// The state is quiet when the high water index has not moved since the last forward
			// and the token carries no broadcast, backlog or retransmit flag. After 1 second of
			// quiet, forwarding is slowed to 1000 ms divided by the number of live members, for
			// example 250 ms with 4 members. These flags are static, so they are shared by all
			// state instances.
			if ((hiWater == data.m_messaging.getHighWaterIndex())
					&& (t.getBroadcast() == 0) && (t.getBacklog() == 0)
					&& !t.getRetransmitFlag()) {
				long now = System.currentTimeMillis();
				if (!quiet) {
					timeQuiet = now;
					quiet = true;
				}

				if ((veryQuiet == true)
						|| ((quiet == true) && (now - timeQuiet >= 1000))) {
					veryQuiet = true;
					// This count subtracts failed members from the process set and can be zero or
					// negative; in that case a fixed 500 ms is used.
					int memberCount = data.m_myProcSet.size()
							- data.m_myFailSet.size();
					if (memberCount > 0) {
						Thread.sleep(1000 / memberCount);
					}
					else {
						Thread.sleep(500);
					}
				}
			}
			else {
				veryQuiet = false;
				quiet = false;
				hiWater = data.m_messaging.getHighWaterIndex();
				Thread.sleep(0);
				// A ring with a single member would otherwise pass the token to itself in a tight
				// loop.
				if (data.m_myProcSet.size() <= 1) {
					Thread.sleep(20);
				}
			}

			// The token that was sent is kept, because handleToken compares the next token with
			// it.
			data.m_token = t;
			data.m_token.setDestination(data.getTokenDestination());
			try {
				data.m_com.forwardToken(data.m_token);
			}
			catch (GroupMembershipException ex) {
				this.writeTraceMessage("Failed to forward the token", ex);
			}
		}
		catch (InterruptedException e) {
			// The interrupt flag is restored. In that case the token is not forwarded during this
			// call.
			Thread.currentThread().interrupt();
		}
	}

	// -----------[ STATIC HELPERS ]-------------------

	/**
	 * Adds all members from <code>array</code> to <code>list</code> that are not present.
	 *
	 * @param list is the destination list.
	 * @param array is the array of members.
	 * @return true if the set a list were modified, false otherwise.
	 */
	public static boolean makeSubset(TreeMap list, MemberInfo[] array) {
		boolean changed = false;
		for (int i = 0; i < array.length; i++) {
			if (!list.containsKey(array[i])) {
				list.put(array[i], Boolean.FALSE);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Checks if every member in the second list is present in the first list.
	 *
	 * @param list1 is the list 1.
	 * @param list2 is the list 2.
	 *
	 * @return true if list2 is subset of list1, false otherwise.
	 */
	public static boolean isSubset(TreeMap list1, MemberInfo[] list2) {
		for (int i = 0; i < list2.length; i++) {
			if (!list1.containsKey(list2[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if the members in the sorted map equal the given set.
	 *
	 * @param	listSorted		The sorted set of members.
	 * @param	list2			The set of members to compare with.
	 * @return					True if both sets are equal, false otherwise.
	 */
	public static boolean setsEqual(TreeMap listSorted, MemberInfo[] list2) {
		Set tempList = listSorted.keySet();
		tempList.size();
		MemberInfo[] list1 = (MemberInfo[]) tempList.toArray(new MemberInfo[0]);
		// The comparison depends on order: the TreeMap keys come out sorted, so list2 must be in
		// the same sorted order to compare equal.
		return setsEqual(list1, list2);
	}

	/**
	 * Compares two MembersList objects an checks if they are equal.
	 *
	 * @param list1 is the list 1.
	 * @param list2 is the list 2.
	 *
	 * @return true if the two lists contain the same items, false otherwise.
	 */
	public static boolean setsEqual(MemberInfo[] list1, MemberInfo[] list2) {
		if (list1 == list2) {
			return true;
		}

		if (list1 == null || list2 == null) {
			return false;
		}

		if (list1.length != list2.length) {
			return false;
		}

		for (int i = 0; i < list1.length; i++) {
			if (!list1[i].equals(list2[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param	set			the set.
	 * @param	member		the member.
	 * @return				the position of the member in the set. -1 if the member is not in the set.
	 */
	public static int setContainsMember(MemberInfo[] set, MemberInfo member) {
		if (set == null || member == null) {
			return -1;
		}
		for (int i = 0; i < set.length; i++) {
			if (set[i].equals(member)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks if all processors in the working set reached agreement on
	 * the set definition.
	 *
	 * @return true if consensus reached, false other wise.
	 */
	public static boolean consensusReached(TreeMap workingSet) {
		if (workingSet.size() == 0) {
			return false;
		}

		Iterator iter = workingSet.keySet().iterator();

		MemberInfo info;

		while (iter.hasNext()) {
			info = ((MemberInfo) iter.next());

			// Every member must be marked TRUE. An empty set never counts as consensus.
			if (workingSet.get(info).equals(Boolean.FALSE)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Updates server info with the current ring information.
	 */
	protected void updateServerInfo() {
		// The highest delivered index is one below the start index of the message queue.
		this.data.m_serverInfo.m_highDelivered = data.m_messaging
				.getStartIndex() - 1;
		this.data.m_serverInfo.m_procAru = data.m_messaging.getLowWaterIndex();
		this.data.m_serverInfo.m_age = data.m_com.getTokenRotations();

		// With no stored token, receivedAll is reported as true.
		if ((this.data.m_token != null)
				&& (this.data.m_token.getSequenceNr() != this.data.m_serverInfo.m_procAru)) {
			this.data.m_serverInfo.m_receivedAll = false;
		}
		else {
			this.data.m_serverInfo.m_receivedAll = true;
		}

		writeTraceMessage(
				"ServerInfo Updated: RingID={0}, Aru={1}, Dlvr={2}, Rcv={3} Age={4}",
				new Object[] { data.m_serverInfo.m_ringID,
						new Long(data.m_serverInfo.m_procAru),
						new Long(data.m_serverInfo.m_highDelivered),
						new Boolean(data.m_serverInfo.m_receivedAll),
						new Long(data.m_serverInfo.m_age) });
	}

	/**
	 * Updates the stored information about a foreign member in the ring,
	 * or adds the member if it is not known yet.
	 */
	protected void updateForeignServerInfo(MemberInfo info) {
		boolean changed = false;

		Iterator iter = this.data.m_myProcSet.keySet().iterator();

		MemberInfo oldInfo = null;

		while (iter.hasNext()) {
			oldInfo = (MemberInfo) iter.next();
			if (oldInfo.equals(info)) {
				// The entry is updated in place rather than replaced, so the map key keeps its
				// position. This assumes none of the copied fields affect ordering or equality.
				oldInfo.m_age = info.m_age;
				oldInfo.m_highDelivered = info.m_highDelivered;
				oldInfo.m_procAru = info.m_procAru;
				oldInfo.m_receivedAll = info.m_receivedAll;
				oldInfo.m_ringID = info.m_ringID;
				changed = true;
				break;
			}
		}
		if (!changed) {
			this.data.m_myProcSet.put(info, Boolean.FALSE);
		}
	}

	/**
	 * Returns the MemberInfo of the representative of a given ring.
	 *
	 * The representative is the first member in the sorted map.
	 *
	 * @param members A TreeMap of MemberInfos representing the ring they belong to.
	 * @return A MemberInfo, representing the representative of the given ring.
	 */
	public static MemberInfo getRepresentative(TreeMap members) {
		MemberInfo[] arrMembers = new MemberInfo[members.size()];
		members.keySet().toArray(arrMembers);
		return getRepresentative(arrMembers);
	}

	/**
	 * Returns the MemberInfo of the representative of a given ring.
	 *
	 * The representative is the first member in the array.
	 *
	 * @param members
	 *            A array of MemberInfos representing the ring they belong to.
	 *
	 * @return A MemberInfo, representing the representative of the given ring.
	 */
	public static MemberInfo getRepresentative(MemberInfo[] members) {
		// Throws ArrayIndexOutOfBoundsException when the array is empty.
		return members[0];
	}

	/**
	 * Writes a debug trace message to the membership logger.
	 */
	protected void writeTraceMessage(String format) {
		this.writeTraceMessage(format, (Object[]) null);
	}

	protected void writeTraceMessage(String format, Object arg) {
		this.writeTraceMessage(format, new Object[] { arg });
	}

	protected void writeTraceMessage(String format, Object[] args) {
		if (membershipLogger != null && membershipLogger.isDebugEnabled()) {
			membershipLogger.debug(MessageFormat.format(format, args));
		}
	}

	protected void writeWindowingTraceMessage(String format, Object[] args) {
		// Unlike the other trace writers, this one does not check windowingLogger for null.
		if (windowingLogger.isDebugEnabled()) {
			windowingLogger.debug(MessageFormat.format(format, args));
		}
	}

	protected void writeWindowingTraceMessage(String format, int counter) {
		this.writeWindowingTraceMessage(format, new Object[] { new Integer(
				counter) });
	}

	protected void writeWindowingTraceMessage() {
		this.writeWindowingTraceMessage("", new Object[] {});
	}

	protected void writeEldershipTraceMessage(String format, Object[] args) {
		if (eldershipLogger != null && eldershipLogger.isDebugEnabled()) {
			eldershipLogger.debug(MessageFormat.format(format, args));
		}
	}

	protected void dumpSetToEldershipTrace(MemberInfo[] set) {
		for (int i = 0; i < set.length; i++) {
			MemberInfo info = set[i];

			this.writeEldershipTraceMessage(
					"     {0} Age={1} RingNumber={2}",
					new Object[] { info.m_memberID, new Long(info.m_age),
							new Integer(info.m_ringID.getRingNumber()) });
		}
	}
}
