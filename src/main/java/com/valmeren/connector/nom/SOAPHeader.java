package com.valmeren.connector.nom;

import com.valmeren.transport.Message;
import com.valmeren.util.guid.Guid;
import com.valmeren.xml.nom.Node;

/**
 * The bodies of the SOAPMessage natives. A message is a NOM tree:
 * <pre>
 * &lt;SOAP:Envelope xmlns:SOAP="http://schemas.xmlsoap.org/soap/envelope/"&gt;
 *   &lt;SOAP:Header&gt;
 *     &lt;header&gt;
 *       &lt;msg-id/&gt;
 *       &lt;sender&gt;&lt;component/&gt;&lt;reply-to/&gt;&lt;user/&gt;&lt;/sender&gt;
 *       &lt;receiver&gt;&lt;component/&gt;&lt;sent-to/&gt;&lt;/receiver&gt;
 *     &lt;/header&gt;
 *   &lt;/SOAP:Header&gt;
 *   &lt;SOAP:Body&gt;...&lt;/SOAP:Body&gt;
 * &lt;/SOAP:Envelope&gt;
 * </pre>
 * Envelope, Header and Body are found by local name, so any prefix works; parts that are
 * created take the envelope's prefix. Any node of the message may be passed.
 */
final class SOAPHeader {
	private SOAPHeader() {
	}

	static final String HEADER = "header";
	static final String MSG_ID = "msg-id";
	static final String SENDER = "sender";
	static final String RECEIVER = "receiver";
	static final String COMPONENT = "component";
	static final String REPLY_TO = "reply-to";
	static final String USER = "user";
	static final String SENT_TO = "sent-to";

	/**
	 * A null local name becomes "", so the equals comparisons below never see null.
	 */
	static String localName(int node) {
		String l = Node.getLocalName(node);
		return l == null ? "" : l;
	}

	/** The Envelope: the root if it is one, else the first Envelope below the root. */
	static int envelope(int node) {
		if (node == 0) {
			return 0;
		}
		return findEnvelope(Node.getRoot(node));
	}

	/**
	 * Depth first in document order; the first Envelope found wins.
	 */
	private static int findEnvelope(int node) {
		if (localName(node).equals("Envelope")) {
			return node;
		}
		for (int c = Node.getFirstElement(node); c != 0; c = nextElement(c)) {
			int e = findEnvelope(c);
			if (e != 0) {
				return e;
			}
		}
		return 0;
	}

	static int nextElement(int node) {
		int n = Node.getNextSibling(node);
		while (n != 0 && Node.getType(n) != 8) {
			n = Node.getNextSibling(n);
		}
		return n;
	}

	static int child(int parent, String local) {
		for (int c = Node.getFirstElement(parent); c != 0; c = nextElement(c)) {
			if (localName(c).equals(local)) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * "SOAP" gives "SOAP:"; no prefix gives "", so created names stay unprefixed.
	 */
	static String prefix(int envelope) {
		String p = Node.getPrefix(envelope);
		return p == null || p.length() == 0 ? "" : p + ":";
	}

	/** The SOAP Header, created as the envelope's first child when create is set. */
	static int soapHeader(int node, boolean create) {
		int env = envelope(node);
		if (env == 0) {
			return 0;
		}
		int h = child(env, "Header");
		if (h == 0 && create) {
			// createElement appends as the last child; moving the new element before the first
			// child keeps Header ahead of Body. When the envelope was empty, h is already first
			// and stays put.
			h = Node.createElement(prefix(env) + "Header", env);
			int first = Node.getFirstChild(env);
			if (first != h) {
				Node.insert(h, first);
			}
		}
		return h;
	}

	static int body(int node, boolean create) {
		int env = envelope(node);
		if (env == 0) {
			return 0;
		}
		int b = child(env, "Body");
		if (b == 0 && create) {
			// Appended as the envelope's last child.
			b = Node.createElement(prefix(env) + "Body", env);
		}
		return b;
	}

	/** The child element name of parent, created when create is set; 0 for no parent. */
	private static int element(int parent, String name, boolean create) {
		if (parent == 0) {
			return 0;
		}
		// Matched by full name, unlike Envelope, Header and Body, so header parts are looked up
		// without a prefix.
		int e = Node.getElement(parent, name);
		if (e == 0 && create) {
			e = Node.createElement(name, parent);
		}
		return e;
	}

	/** The header element inside the SOAP Header. */
	static int header(int node, boolean create) {
		return element(soapHeader(node, create), HEADER, create);
	}

	static int part(int node, String name, boolean create) {
		return element(header(node, create), name, create);
	}

	/** The data of header/part/name (or of header/name when part is null); null when absent. */
	static String get(int node, String part, String name) {
		int p = part == null ? header(node, false) : part(node, part, false);
		// Absent gives null and present but empty gives "", so callers can tell the two apart.
		if (p == 0 || Node.getElement(p, name) == 0) {
			return null;
		}
		return Node.getDataElement(p, name, "");
	}

	static void set(int node, String part, String name, String value) {
		int p = part == null ? header(node, true) : part(node, part, true);
		if (p != 0) {
			// A null value is stored as an empty element, so a later get returns "", not null.
			Node.setDataElement(p, name, value == null ? "" : value);
		}
	}

	static String createMessageId(int node) {
		// A fresh GUID becomes msg-id, and the header is created when missing.
		String id = Guid.createGuid().toString();
		set(node, null, MSG_ID, id);
		return id;
	}

	/** Writes the envelope; the targets are the receiver's sent-to and then its component. */
	static Message toMessage(int node) {
		int env = envelope(node);
		// Without an envelope, the given node itself is written. A target is null when the
		// receiver lacks that element.
		byte[] xml = Node.write(env == 0 ? node : env, false);
		return new Message(xml, new String[] { get(node, RECEIVER, SENT_TO), get(node, RECEIVER, COMPONENT) });
	}

	/** A new envelope, named and declared like the given one, holding only an empty header. */
	private static int newEnvelope(int env) {
		int n = Node.duplicateElement(env);
		Node.createElement(prefix(env) + "Header", n);
		return n;
	}

	/**
	 * The response envelope to a request, without Body: same message id and user; the sender is
	 * the given component (with the request's sent-to as reply-to) and the receiver is the
	 * request's sender, sent to its reply-to.
	 */
	static int createResponse(int request, String sender) {
		int env = envelope(request);
		if (env == 0) {
			return 0;
		}
		int response = newEnvelope(env);
		String id = get(request, null, MSG_ID);
		// The id is copied only when present. The other fields are always written, empty when the
		// request lacks them.
		if (id != null) {
			set(response, null, MSG_ID, id);
		}
		set(response, SENDER, COMPONENT, sender);
		set(response, SENDER, REPLY_TO, get(request, RECEIVER, SENT_TO));
		set(response, SENDER, USER, get(request, SENDER, USER));
		set(response, RECEIVER, COMPONENT, get(request, SENDER, COMPONENT));
		set(response, RECEIVER, SENT_TO, get(request, SENDER, REPLY_TO));
		return response;
	}

	/** A new envelope with a copy of the message's header and an empty Body. */
	static int duplicateMessageHeader(int node) {
		int env = envelope(node);
		if (env == 0) {
			return 0;
		}
		int copy = Node.duplicateElement(env);
		int h = soapHeader(env, false);
		if (h != 0) {
			Node.duplicateAndAppendToChildren(h, h, copy);
		}
		// The header is copied before the Body is created, so Header comes first.
		Node.createElement(prefix(env) + "Body", copy);
		return copy;
	}
}
