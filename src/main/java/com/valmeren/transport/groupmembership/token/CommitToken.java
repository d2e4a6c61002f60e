package com.valmeren.transport.groupmembership.token;

import com.valmeren.transport.groupmembership.comlayer.NOMSerialization;
import com.valmeren.transport.groupmembership.comlayer.NOMSerializationException;
import com.valmeren.transport.groupmembership.messages.MemberInfo;
import com.valmeren.transport.groupmembership.messages.RingIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class CommitToken extends Token implements ICommitToken {

	/**
	 * Each MemberInfo is both key and value, so the map acts as a sorted set: duplicates collapse
	 * and order follows MemberInfo's ordering.
	 */
	private TreeMap m_memberList = new TreeMap();

	private TreeMap m_elderList = new TreeMap();

	private RingIdentifier m_nextRingID = new RingIdentifier(0);

	private boolean m_emergencyShutdown = false;

	protected CommitToken(CommitToken previous) {
		// Passing the token on keeps the base fields and carries over the member and elder lists,
		// the next ring id and the emergency shutdown flag.
		super(previous);
		m_memberList = new TreeMap(previous.m_memberList);
		m_elderList = new TreeMap(previous.m_elderList);
		m_nextRingID = previous.m_nextRingID;
		m_emergencyShutdown = previous.m_emergencyShutdown;
	}

	public CommitToken(RingIdentifier ringID, MemberInfo senderInfo) {
		super(ringID, senderInfo);
	}

	public CommitToken() {
		// A no-argument constructor gives deserialization an instance to fill in.
		super(new RingIdentifier(0), null);
	}

	public IToken getNextToken(MemberInfo senderInfo) {
		return new CommitToken(this);
	}

	public RingIdentifier getNextRingID() {
		return m_nextRingID;
	}

	public void setNextRingID(RingIdentifier value) {
		m_nextRingID = value;
	}

	public MemberInfo[] getMemberList() {
		ArrayList retArray = new ArrayList(m_memberList.values());
		// Returns a new array in sorted key order; changing it does not change the token.
		return (MemberInfo[]) retArray.toArray(new MemberInfo[retArray.size()]);
	}

	public MemberInfo[] getElderList() {
		ArrayList retArray = new ArrayList(m_elderList.values());
		return (MemberInfo[]) retArray.toArray(new MemberInfo[retArray.size()]);
	}

	public void addNewMemberInfo(MemberInfo info) {
		if (info == null)
			return;
		// Null entries are ignored, which also keeps the TreeMap from comparing against null.
		m_memberList.put(info, info);
	}

	public void addElderInfo(MemberInfo elderInfo) {
		if (elderInfo == null)
			return;
		m_elderList.put(elderInfo, elderInfo);
	}

	public boolean getEmergencyShutdown() {
		return m_emergencyShutdown;
	}

	public void setEmergencyShutdown() {
		m_emergencyShutdown = true;
	}

	/**
	 * Serialize a token into an xml structure. This method should be overriden
	 * by every RingMessage as it needs to serialize its own fields, but it
	 * should also be called by every overriding method.
	 * 
	 * @param parentNode
	 *            - the noe in the xml tree to which this object is to be added.
	 * @param xmlSer
	 *            - the object that contains the xml tree.
	 * @return int - the new node that was added by this token.
	 */
	public int serialize(int parentNode, NOMSerialization xmlSer) {
		// Add the node from the parent class.
		parentNode = super.serialize(parentNode, xmlSer);
		// Add the node for this CommitToken.
		int myNode = xmlSer.serializeNode("CT", parentNode);
		// Store the number of objects on the member list.
		xmlSer.serialize("nrM", m_memberList.keySet().size(), myNode);
		// Entries are written as mk_0 to mk_(n-1) in sorted order; deserialize reads them back by
		// these exact names, so the prefixes and count must stay in step.
		Iterator it = m_memberList.keySet().iterator();
		MemberInfo key;
		// Serialize all entries in the member list.
		int i = 0;
		while (it.hasNext()) {
			key = (MemberInfo) it.next();
			xmlSer.serialize("mk_" + i, key, myNode);
			i++;
		}
		xmlSer.serialize("nrE", m_elderList.keySet().size(), myNode);
		// Serialize all entries in the elder list.
		it = m_elderList.keySet().iterator();
		// The counter restarts so elder entries are named ek_0 onwards, independent of how many
		// members were written.
		i = 0;
		while (it.hasNext()) {
			key = (MemberInfo) it.next();
			xmlSer.serialize("ek_" + i, key, myNode);
			i++;
		}
		// Serialize the next ring id object.
		xmlSer.serialize("nrID", m_nextRingID, myNode);
		// Finally serialize the shut-down message flag.
		xmlSer.serialize("es", m_emergencyShutdown, myNode);

		// Return the node that was created.
		return myNode;
	}

	/**
	 * Deserialize the message from a xml structure into the object instance.
	 * This method should be overriden by every RingMessage as it needs to
	 * deserialize its own fields, but it should also be called by every
	 * overriding method.
	 * 
	 * @param parentNode
	 *            - the noe in the xml tree from which this object is to be
	 *            fetched.
	 * @param xmlSer
	 *            - the object that contains the xml tree.
	 * @return int - this deserialization's node in the xml tree.
	 * @exception NOMSerializationException
	 *                is thrown if the deserialization fails.
	 */
	public int deserialize(int parentNode, NOMSerialization xmlSer)
			throws NOMSerializationException {
		// Deserialize the data of the parent object.
		parentNode = super.deserialize(parentNode, xmlSer);
		// Child names and their order must match serialize exactly, reading the CT node after the
		// parent's fields.
		int myNode = xmlSer.deserializeNode("CT", parentNode);
		// Deserialize member list.
		int nrMemberlist = xmlSer.deserializeInt("nrM", myNode);
		// The maps are replaced rather than cleared, so arrays returned earlier by the getters are
		// unaffected.
		m_memberList = new TreeMap();
		MemberInfo key;
		for (int i = 0; i < nrMemberlist; i++) {
			key = (MemberInfo) xmlSer.deserializeXml("mk_" + i, myNode);
			m_memberList.put(key, key);
		}
		// Deserialize elder list.
		int nrElderList = xmlSer.deserializeInt("nrE", myNode);
		m_elderList = new TreeMap();

		for (int i = 0; i < nrElderList; i++) {
			key = (MemberInfo) xmlSer.deserializeXml("ek_" + i, myNode);
			m_elderList.put(key, key);
		}

		// Deserialize the next ring id.
		m_nextRingID = (RingIdentifier) xmlSer.deserializeXml("nrID", myNode);

		// Deserialize the emergency shutdown flag.
		m_emergencyShutdown = xmlSer.deserializeBoolean("es", myNode);

		// Returning this node lets a subclass add its own fields beneath it.
		return myNode;
	}
}
