/*
 * Keeps NOM nodes and documents reachable from native code through numeric handles held in two
 * static tables, and implements the tree operations performed on them. Nodes get an int handle
 * lazily, the first time handle() is asked for one, while documents get a long handle when created
 * and leave their table once their reference count drops to zero. Each document records its
 * parentless trees in roots, and every structural helper keeps that set in step: detach adds a
 * node, adopt removes it, and the link helpers add it back when the new position still has no
 * parent. Parsing turns SAX events into a fresh tree through the nested Builder, and writing
 * serialises a sibling run back to UTF-8 bytes. The synchronized methods take the class lock;
 * detach, the link helpers, copy, setData and the writer do not take it themselves.
 */
package com.valmeren.xml.nom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

import com.valmeren.xml.dom.DOMWriter;

/**
 * The Java side of the NOM natives: a global table of int node handles and long document
 * handles, tree building, parsing and writing. Every method runs under the class lock, so the
 * trees may be used from any thread, and a handle is valid in every document until the node is
 * deleted. Handles are never reused.
 */
final class NomStore {
    private NomStore() {
    }

    /**
     * Handle-to-node table; a node is here only after handle() has numbered it, and free removes
     * the node and its whole subtree again.
     */
    private static final HashMap<Integer, NomNode> s_nodes = new HashMap<Integer, NomNode>();
    private static final HashMap<Long, NomDocument> s_documents = new HashMap<Long, NomDocument>();
    /**
     * Both counters start at 1 because 0 stands for no node: node(0) returns null and handle(null)
     * returns 0.
     */
    private static int s_nextNode = 1;
    private static long s_nextDocument = 1;
    static volatile boolean s_exceptionsEnabled = false;
    /**
     * Volatile so the switch can be flipped without the class lock; when set, newly built nodes
     * record where they were allocated.
     */
    static volatile boolean s_trackAllocations = false;

    // ------------------------------------------------------------------ handles

    static synchronized NomNode node(int handle) {
        // A deleted node's handle is gone from the table, so it resolves to null just like 0.
        return handle == 0 ? null : s_nodes.get(Integer.valueOf(handle));
    }

    static synchronized int handle(NomNode n) {
        if (n == null) {
            return 0;
        }
        // Nodes built by the parser or by copy carry handle 0 until first asked; with s_nextNode
        // at 5 the first call stores 5 and moves the counter to 6, and later calls return 5 again.
        if (n.handle == 0) {
            int h = s_nextNode++;
            // Past Integer.MAX_VALUE the counter turns negative, so it is reset to keep handles
            // positive and non-zero.
            if (s_nextNode <= 0) {
                s_nextNode = 1;
            }
            n.handle = h;
            s_nodes.put(Integer.valueOf(h), n);
        }
        return n.handle;
    }

    static synchronized NomDocument document(long handle) {
        return s_documents.get(Long.valueOf(handle));
    }

    static synchronized long createDocument() {
        // Post-increment, so the first document gets handle 1.
        NomDocument d = new NomDocument(s_nextDocument++);
        s_documents.put(Long.valueOf(d.handle), d);
        return d.handle;
    }

    static synchronized int increaseRefCount(long handle) {
        // Returns the new count, or 0 when the handle is unknown.
        NomDocument d = document(handle);
        if (d == null) {
            return 0;
        }
        return ++d.refCount;
    }

    /** Drops one reference; at zero the document leaves the table, its live nodes stay valid. */
    static synchronized void deleteDocument(long handle) {
        NomDocument d = document(handle);
        if (d != null && --d.refCount <= 0) {
            s_documents.remove(Long.valueOf(handle));
        }
    }

    /** The document handle of a node's document, registering it again if it was released. */
    static synchronized long documentOf(int node) {
        NomNode n = node(node);
        if (n == null) {
            return 0;
        }
        // A released document comes back with refCount 0, so one later deleteDocument takes it to
        // -1 and removes it again.
        if (!s_documents.containsKey(Long.valueOf(n.doc.handle))) {
            n.doc.refCount = 0;
            s_documents.put(Long.valueOf(n.doc.handle), n.doc);
        }
        return n.doc.handle;
    }

    // ------------------------------------------------------------------ structure

    private static NomNode newNode(NomDocument doc, int type, String name, String value) {
        NomNode n = new NomNode(doc, type, name, value);
        // Every new node starts as a rooted tree of its document until it is linked under a
        // parent.
        doc.roots.add(n);
        if (s_trackAllocations) {
            n.allocationTrace = Document.getStackTraceXML(4, "AllocationStackTrace");
        }
        return n;
    }

    /** Takes n out of its parent and sibling run; it becomes a rooted tree of its document. */
    static void detach(NomNode n) {
        NomNode p = n.parent;
        // When n is the first or last child, the parent's first or last pointer moves to the
        // neighbour; in a parentless run there is no parent to update.
        if (n.prev != null) {
            n.prev.next = n.next;
        } else if (p != null) {
            p.first = n.next;
        }
        if (n.next != null) {
            n.next.prev = n.prev;
        } else if (p != null) {
            p.last = n.prev;
        }
        n.parent = null;
        n.prev = null;
        n.next = null;
        // The set ignores a node that is already there, so detaching a root leaves roots
        // unchanged.
        n.doc.roots.add(n);
    }

    private static void adopt(NomNode n, NomDocument target) {
        // Must run before the document changes: the node sits in its old document's set, and
        // removing it after setDoc would search the target's set instead.
        n.doc.roots.remove(n);
        if (n.doc != target) {
            setDoc(n, target);
        }
    }

    private static void setDoc(NomNode n, NomDocument d) {
        n.doc = d;
        // The whole subtree moves with the node, so descendants report the same document as their
        // top.
        for (NomNode c = n.first; c != null; c = c.next) {
            setDoc(c, d);
        }
    }

    /** Links a detached node n before ref. */
    static void linkBefore(NomNode n, NomNode ref) {
        // Expects n to be detached; n takes ref's parent, so with a parentless ref it joins that
        // run and becomes a root of ref's document.
        adopt(n, ref.doc);
        n.parent = ref.parent;
        n.prev = ref.prev;
        n.next = ref;
        if (ref.prev != null) {
            ref.prev.next = n;
        } else if (ref.parent != null) {
            ref.parent.first = n;
        }
        ref.prev = n;
        if (n.parent == null) {
            n.doc.roots.add(n);
        }
    }

    /** Links a detached node n after ref. */
    static void linkAfter(NomNode n, NomNode ref) {
        adopt(n, ref.doc);
        n.parent = ref.parent;
        n.next = ref.next;
        n.prev = ref;
        if (ref.next != null) {
            ref.next.prev = n;
        } else if (ref.parent != null) {
            ref.parent.last = n;
        }
        ref.next = n;
        if (n.parent == null) {
            n.doc.roots.add(n);
        }
    }

    static void linkLastChild(NomNode n, NomNode parent) {
        // The parent is never null here, so n stays out of roots after adopt removed it.
        adopt(n, parent.doc);
        n.parent = parent;
        n.prev = parent.last;
        if (parent.last != null) {
            parent.last.next = n;
        } else {
            parent.first = n;
        }
        parent.last = n;
    }

    static void linkFirstChild(NomNode n, NomNode parent) {
        // An empty parent has no first child to link before, so the last-child path sets both
        // first and last.
        if (parent.first == null) {
            linkLastChild(n, parent);
        } else {
            linkBefore(n, parent.first);
        }
    }

    /**
     * The run from first to last among first's following siblings. A last of 0 means up to the
     * end of the run; a last that is not first or one of its following siblings means first only.
     */
    static List<NomNode> range(NomNode first, int last) {
        // For siblings A, B, C: range(A, handle of C) gives A, B, C; range(A, 0) gives A, B, C up
        // to the end; range(B, handle of A) never meets A and falls back to B alone.
        List<NomNode> r = new ArrayList<NomNode>();
        if (first == null) {
            return r;
        }
        // An unknown last handle is treated as first, giving a one-node range.
        NomNode end = last == 0 ? null : node(last);
        if (last != 0 && end == null) {
            end = first;
        }
        for (NomNode n = first; n != null; n = n.next) {
            r.add(n);
            if (n == end) {
                return r;
            }
        }
        // Reached only when the walk ran off the end without meeting a given end node, so just
        // first is kept.
        if (end != null) {
            r.clear();
            r.add(first);
        }
        return r;
    }

    private static void free(NomNode n) {
        // Drops the handles of n and its descendants so they no longer resolve; the nodes stay
        // linked to each other.
        if (n.handle != 0) {
            s_nodes.remove(Integer.valueOf(n.handle));
        }
        for (NomNode c = n.first; c != null; c = c.next) {
            free(c);
        }
    }

    static synchronized void delete(int node, int last) {
        // The range is collected before any detach, so unlinking does not change which nodes are
        // visited.
        for (NomNode n : range(node(node), last)) {
            detach(n);
            // detach has just added n to roots, so it is taken out again to leave no trace in the
            // document.
            n.doc.roots.remove(n);
            free(n);
        }
    }

    static synchronized int unlink(int node, int last) {
        List<NomNode> r = range(node(node), last);
        if (r.isEmpty()) {
            return 0;
        }
        // Each node after the first is chained behind the previous one, so the run leaves its
        // place as a parentless run in the same order and the first node's handle stays valid for
        // it.
        NomNode prev = null;
        for (NomNode n : r) {
            detach(n);
            if (prev != null) {
                linkAfter(n, prev);
            }
            prev = n;
        }
        return node;
    }

    /**
     * Placement codes for move and duplicateAndMove: before, after, after the last sibling of the
     * target, as first children or as last children of the target.
     */
    static final int INSERT = 0, ADD = 1, APPEND = 2, INSERT_IN_CHILDREN = 3, APPEND_TO_CHILDREN = 4;

    /** Moves the run node..last to the place where relative to target; returns node or 0. */
    static synchronized int move(int node, int last, int target, int where) {
        NomNode t = node(target);
        List<NomNode> r = range(node(node), last);
        if (t == null || r.isEmpty()) {
            return 0;
        }
        // A node cannot be placed at or under itself, so the move is refused when the target lies
        // inside any node of the run.
        for (NomNode n : r) {
            if (n.isAncestorOrSelfOf(t)) {
                return 0;
            }
        }
        place(r, t, where);
        return node;
    }

    private static void place(List<NomNode> r, NomNode t, int where) {
        // The whole run is detached first so the target's neighbours are read without the moving
        // nodes in them.
        for (NomNode n : r) {
            detach(n);
        }
        switch (where) {
        case INSERT:
            // Linking each node directly before the target keeps the run's order: A and B before T
            // gives A, B, T.
            for (NomNode n : r) {
                linkBefore(n, t);
            }
            break;
        case ADD: {
            NomNode after = t;
            for (NomNode n : r) {
                linkAfter(n, after);
                after = n;
            }
            break;
        }
        case APPEND: {
            NomNode after = t;
            while (after.next != null) {
                after = after.next;
            }
            for (NomNode n : r) {
                linkAfter(n, after);
                after = n;
            }
            break;
        }
        case INSERT_IN_CHILDREN: {
            // The first child is fixed before the loop, so every node goes in front of the
            // original first child and the run keeps its order.
            NomNode before = t.first;
            for (NomNode n : r) {
                if (before == null) {
                    linkLastChild(n, t);
                } else {
                    linkBefore(n, before);
                }
            }
            break;
        }
        // Covers APPEND_TO_CHILDREN and any other code: the nodes become the last children in
        // order.
        default:
            for (NomNode n : r) {
                linkLastChild(n, t);
            }
        }
    }

    static NomNode copy(NomNode n, NomDocument doc, boolean deep) {
        // The copy gets no handle and is not put into roots; callers register it.
        NomNode c = new NomNode(doc, n.type, n.name, n.value);
        c.cdata = n.cdata;
        if (n.attrNames != null) {
            // Attribute lists are copied so later attribute changes on one node do not show on the
            // other.
            c.attrNames = new ArrayList<String>(n.attrNames);
            c.attrValues = new ArrayList<String>(n.attrValues);
        }
        if (deep) {
            // Copied children are fresh nodes, so they are linked directly without the adopt and
            // roots handling the link helpers do.
            for (NomNode k = n.first; k != null; k = k.next) {
                NomNode kc = copy(k, doc, true);
                kc.parent = c;
                kc.prev = c.last;
                if (c.last != null) {
                    c.last.next = kc;
                } else {
                    c.first = kc;
                }
                c.last = kc;
            }
        }
        return c;
    }

    /** Copies the run node..last into a parentless run of the same document; returns the first copy. */
    static synchronized int duplicate(int node, int last) {
        List<NomNode> r = range(node(node), last);
        if (r.isEmpty()) {
            return 0;
        }
        NomNode firstCopy = null, prev = null;
        for (NomNode n : r) {
            // Copies stay in the same document as their source and start as rooted trees.
            NomNode c = copy(n, n.doc, true);
            n.doc.roots.add(c);
            if (s_trackAllocations) {
                c.allocationTrace = Document.getStackTraceXML(4, "AllocationStackTrace");
            }
            if (prev == null) {
                firstCopy = c;
            } else {
                linkAfter(c, prev);
            }
            prev = c;
        }
        // Only the first copy gets a handle here; the others are numbered when asked for.
        return handle(firstCopy);
    }

    static synchronized int duplicateElement(int node) {
        NomNode n = node(node);
        if (n == null) {
            return 0;
        }
        // A shallow copy keeps name, attributes and a non-element's value, but an element's text
        // lives in child nodes and is not copied.
        NomNode c = copy(n, n.doc, false);
        n.doc.roots.add(c);
        return handle(c);
    }

    static synchronized int duplicateAndMove(int node, int last, int target, int where) {
        NomNode t = node(target);
        if (t == null) {
            return 0;
        }
        int copy = duplicate(node, last);
        if (copy == 0) {
            return 0;
        }
        // The copies form their own parentless run, so a range to its end covers exactly the
        // copied nodes.
        place(range(node(copy), 0), t, where);
        return copy;
    }

    // ------------------------------------------------------------------ creation

    private static NomDocument docFor(long docHandle, NomNode parent) {
        // A parent's document wins over the given handle, which is why callers with a parent pass
        // 0L.
        if (parent != null) {
            return parent.doc;
        }
        return document(docHandle);
    }

    private static int created(NomNode n, NomNode parent) {
        if (parent != null) {
            linkLastChild(n, parent);
        }
        return handle(n);
    }

    static synchronized int createElement(long docHandle, String tag, int parent) {
        NomNode p = node(parent);
        NomDocument d = docFor(docHandle, p);
        // A non-zero parent handle that no longer resolves gives 0 rather than a new rooted
        // element.
        if (d == null || tag == null || (parent != 0 && p == null)) {
            return 0;
        }
        // newNode puts the element into roots, and linking it under a parent takes it out again.
        return created(newNode(d, NomNode.ELEMENT, tag, null), p);
    }

    static synchronized int createData(long docHandle, String data, int parent, boolean cdata) {
        NomNode p = node(parent);
        NomDocument d = docFor(docHandle, p);
        if (d == null || (parent != 0 && p == null)) {
            return 0;
        }
        NomNode n = newNode(d, NomNode.DATA, null, data);
        n.cdata = cdata;
        return created(n, p);
    }

    static synchronized int createDataElement(long docHandle, String tag, String data, int parent, boolean cdata) {
        int e = createElement(docHandle, tag, parent);
        NomNode n = node(e);
        if (n != null && data != null) {
            // The text node is built without newNode, so it gets no allocation trace; null data
            // leaves the element empty.
            NomNode t = new NomNode(n.doc, NomNode.DATA, null, data);
            t.cdata = cdata;
            n.doc.roots.add(t);
            linkLastChild(t, n);
        }
        return e;
    }

    // ------------------------------------------------------------------ data

    static synchronized String getData(int node, String defaultData, boolean emptyIsDefault) {
        NomNode n = node(node);
        if (n == null) {
            return defaultData;
        }
        // An element's data is the concatenation of its direct data children, so text "a" and "b"
        // yield "ab"; other nodes use their own value.
        String v = n.type == NomNode.ELEMENT ? n.childData() : n.value;
        if (v == null && n.type == NomNode.ELEMENT) {
            // an element that exists but holds no text has empty data
            v = "";
        }
        // For example, an element without text gives "" when emptyIsDefault is false and
        // defaultData when it is true; an unknown handle or a non-element with a null value also
        // gives defaultData.
        if (v == null || (emptyIsDefault && v.length() == 0)) {
            return defaultData;
        }
        return v;
    }

    static void setData(NomNode n, String data, boolean cdata) {
        if (n.type != NomNode.ELEMENT) {
            n.value = data;
            return;
        }
        // Every direct data child, plain or CDATA, is removed and loses its handle; element,
        // comment and PI children stay.
        NomNode c = n.first;
        while (c != null) {
            // The next sibling is saved first because detach clears c.next.
            NomNode next = c.next;
            if (c.type == NomNode.DATA) {
                detach(c);
                n.doc.roots.remove(c);
                free(c);
            }
            c = next;
        }
        // New text becomes the first child; null data leaves the element with no text.
        if (data != null) {
            NomNode t = new NomNode(n.doc, NomNode.DATA, null, data);
            t.cdata = cdata;
            n.doc.roots.add(t);
            linkFirstChild(t, n);
        }
    }

    static synchronized int setDataElement(int element, String name, String text, boolean cdata) {
        NomNode e = node(element);
        if (e == null || name == null) {
            return 0;
        }
        // an empty name sets the data of the element itself (as xqyjdbc and util/alert use it)
        NomNode c = name.length() == 0 ? e : e.childElement(name);
        // A missing child element is created as the last child of element, carrying the text, and
        // its handle is returned.
        if (c == null) {
            return createDataElement(0L, name, text, element, cdata);
        }
        setData(c, text, cdata);
        return handle(c);
    }

    // ------------------------------------------------------------------ parsing

    static synchronized int parse(long docHandle, InputSource in) throws XMLException {
        NomDocument d = document(docHandle);
        if (d == null) {
            throw new XMLException("Invalid document handle " + docHandle);
        }
        Builder b = new Builder(d);
        try {
            // Namespace awareness is off, so qName keeps the prefixed name and xmlns declarations
            // stay ordinary attributes, which lookupNamespace reads.
            SAXParserFactory f = SAXParserFactory.newDefaultInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            // External DTDs and external entities are not loaded; resolveEntity below also answers
            // any lookup with empty input.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser p = f.newSAXParser();
            // Routes comment and CDATA events to the Builder, which plain content-handler parsing
            // would not deliver.
            p.setProperty("http://xml.org/sax/properties/lexical-handler", b);
            p.parse(in, b);
        } catch (SAXParseException e) {
            // The partial tree was never added to roots or given handles, so dropping the root
            // leaves nothing reachable.
            b.discard();
            throw new XMLException("Line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
        } catch (SAXException e) {
            b.discard();
            throw new XMLException(e.getMessage());
        } catch (IOException e) {
            b.discard();
            throw new XMLException(e.toString());
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // The parser was never created here, so no tree exists to drop.
            throw new XMLException(e.toString());
        }
        // Input that parsed without error but held no element gives no root.
        if (b.root == null) {
            throw new XMLException("No root element");
        }
        if (s_trackAllocations) {
            b.root.allocationTrace = Document.getStackTraceXML(4, "AllocationStackTrace");
        }
        // Only the root enters roots; its descendants are reached through it.
        d.roots.add(b.root);
        return handle(b.root);
    }

    static int parseBytes(long docHandle, byte[] bytes, int len) throws XMLException {
        if (bytes == null) {
            throw new XMLException("No input");
        }
        // The length is clamped to the array, so len 100 over 60 bytes reads 60.
        return parse(docHandle, new InputSource(new ByteArrayInputStream(bytes, 0, Math.min(len, bytes.length))));
    }

    static int parseFile(long docHandle, String filename) throws XMLException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(filename).toPath());
        } catch (IOException e) {
            throw new XMLException("Cannot read file " + filename + ": " + e);
        } catch (RuntimeException e) {
            throw new XMLException("Cannot read file " + filename + ": " + e);
        }
        InputSource in = new InputSource(new ByteArrayInputStream(bytes));
        // Gives the parser the file's URI as base for relative references and error positions.
        in.setSystemId(new File(filename).toURI().toString());
        return parse(docHandle, in);
    }

    /** Builds NOM nodes from SAX events. */
    private static final class Builder extends DefaultHandler2 {
        /**
         * current is the open element that receives new children; text buffers character data,
         * which SAX may split across several characters calls, until the next structural event.
         */
        final NomDocument doc;
        NomNode root;
        NomNode current;
        final StringBuilder text = new StringBuilder();

        Builder(NomDocument doc) {
            this.doc = doc;
        }

        void discard() {
            root = null;
        }

        private void add(NomNode n) {
            if (current != null) {
                linkLastChild(n, current);
            }
        }

        private void flush() {
            if (text.length() == 0) {
                return;
            }
            String s = text.toString();
            text.setLength(0);
            // Text outside the root element is dropped.
            if (current == null) {
                return;
            }
            // Whitespace-only text such as a newline and indent between tags is dropped unless the
            // document keeps white space.
            if (!doc.includeWhiteSpace && s.trim().length() == 0) {
                return;
            }
            add(new NomNode(doc, NomNode.DATA, null, s));
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Pending text is flushed first so it lands before the new element.
            flush();
            NomNode e = new NomNode(doc, NomNode.ELEMENT, qName, null);
            for (int i = 0; i < atts.getLength(); i++) {
                e.setAttr(atts.getQName(i), atts.getValue(i));
            }
            // The first element with no open parent becomes the root; elements are otherwise added
            // under the open one.
            if (current == null) {
                if (root != null) {
                    return;
                }
                root = e;
            } else {
                add(e);
            }
            current = e;
        }

        public void endElement(String uri, String localName, String qName) {
            flush();
            // Moves back to the parent; after the root closes current is null again, so trailing
            // content is dropped.
            current = current == null ? null : current.parent;
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            // Reported only when a DTD marks whitespace as ignorable; kept under the same switch
            // as other whitespace.
            if (doc.includeWhiteSpace) {
                text.append(ch, start, length);
            }
        }

        public void startCDATA() {
            // Pending plain text is flushed so it is not merged into the CDATA node.
            flush();
        }

        public void endCDATA() {
            // The buffer now holds exactly the section's characters, stored as one CDATA node even
            // when empty.
            if (current != null) {
                NomNode n = new NomNode(doc, NomNode.DATA, null, text.toString());
                n.cdata = true;
                add(n);
            }
            text.setLength(0);
        }

        public void comment(char[] ch, int start, int length) {
            // Comments are kept only when the document asks for them and only inside the root.
            if (!doc.includeComments || current == null) {
                return;
            }
            flush();
            add(new NomNode(doc, NomNode.COMMENT, null, new String(ch, start, length)));
        }

        public void processingInstruction(String target, String data) {
            // Processing instructions outside the root are dropped; inside it they are always
            // kept.
            if (current == null) {
                return;
            }
            flush();
            add(new NomNode(doc, NomNode.PI, target, data));
        }

        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
            // Any external entity or DTD reference reads as empty input.
            return new InputSource(new java.io.StringReader(""));
        }
    }

    // ------------------------------------------------------------------ writing

    static synchronized byte[] write(int node, int last, int flags) {
        List<NomNode> r = range(node(node), last);
        // null rather than empty bytes, so writeToFile can tell an unknown node.
        if (r.isEmpty()) {
            return null;
        }
        boolean pretty = (flags & Node.WRITE_PRETTY) != 0;
        StringBuilder sb = new StringBuilder();
        if ((flags & Node.WRITE_HEADER) != 0) {
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            if (pretty) {
                sb.append('\n');
            }
        }
        // Each run member is written at level 0, with no separator between members.
        for (NomNode n : r) {
            write(sb, n, pretty, 0);
        }
        // The header declares utf-8, and the bytes are encoded to match.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void writeToFile(int node, int last, String filename, int flags) throws XMLException {
        byte[] bytes = write(node, last, flags);
        if (bytes == null) {
            throw new XMLException("Invalid node " + node);
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            out.write(bytes);
        } catch (IOException e) {
            throw new XMLException("Cannot write file " + filename + ": " + e);
        } finally {
            if (out != null) {
                // A failing close is ignored; a failing write still reaches the throw above.
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void indent(StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
    }

    static void write(StringBuilder sb, NomNode n, boolean pretty, int level) {
        switch (n.type) {
        case NomNode.DATA:
            if (n.cdata) {
                // A "]]>" inside the value would end the section early, so it is split across two
                // sections: "x]]>y" becomes "<![CDATA[x]]]]><![CDATA[>y]]>".
                sb.append("<![CDATA[").append(n.value == null ? "" : n.value.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
            } else {
                DOMWriter.escape(sb, n.value, false);
            }
            return;
        case NomNode.COMMENT:
            // Comment text is written as stored, without escaping.
            sb.append("<!--").append(n.value).append("-->");
            return;
        case NomNode.PI:
            sb.append("<?").append(n.name);
            if (n.value != null && n.value.length() > 0) {
                sb.append(' ').append(n.value);
            }
            sb.append("?>");
            return;
        default:
        }
        sb.append('<').append(n.name);
        for (int i = 0; i < n.numAttrs(); i++) {
            sb.append(' ').append(n.attrNames.get(i)).append("=\"");
            DOMWriter.escape(sb, n.attrValues.get(i), true);
            sb.append('"');
        }
        // A childless element is written self-closed, as in "<a/>".
        if (n.first == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Pretty output of a with children b and c is "<a>\n  <b/>\n  <c/>\n</a>"; with any data
        // child no newlines or indents are added inside the element or below it, so its text is
        // not changed.
        boolean mixed = false;
        for (NomNode c = n.first; c != null; c = c.next) {
            if (c.type == NomNode.DATA) {
                mixed = true;
                break;
            }
        }
        for (NomNode c = n.first; c != null; c = c.next) {
            if (pretty && !mixed) {
                sb.append('\n');
                indent(sb, level + 1);
            }
            write(sb, c, pretty && !mixed, level + 1);
        }
        if (pretty && !mixed) {
            sb.append('\n');
            indent(sb, level);
        }
        sb.append("</").append(n.name).append('>');
    }

    // ------------------------------------------------------------------ used nodes

    private static int count(NomNode n) {
        // Counts the node itself plus all its descendants.
        int c = 1;
        for (NomNode k = n.first; k != null; k = k.next) {
            c += count(k);
        }
        return c;
    }

    static synchronized int numUsedNodes(long docHandle, boolean print) {
        NomDocument d = document(docHandle);
        if (d == null) {
            return -1;
        }
        int total = 0;
        // Each rooted tree adds its full size; with print it is also shown in compact form behind
        // its handle, which handle() assigns if the root had none.
        for (NomNode r : d.roots) {
            total += count(r);
            if (print) {
                StringBuilder sb = new StringBuilder();
                write(sb, r, false, 0);
                System.out.println(handle(r) + ": " + sb);
            }
        }
        return total;
    }

    /** A new parentless element whose children hold the handles of the document's rooted trees. */
    static synchronized int usedNodesList(long docHandle) {
        NomDocument d = document(docHandle);
        if (d == null) {
            return 0;
        }
        // Snapshot of roots, since creating the list and its children adds to and removes from the
        // live set during the loop.
        List<NomNode> roots = new ArrayList<NomNode>(d.roots);
        // Parent 0 makes the list a rooted tree itself, so it appears in later counts and lists.
        int list = createElement(docHandle, "usednodes", 0);
        for (NomNode r : roots) {
            createDataElement(0L, "node", String.valueOf(handle(r)), list, false);
        }
        return list;
    }

    static synchronized String allocationTrace(int node) {
        NomNode n = node(node);
        // null unless tracking was on when the node was built.
        return n == null ? null : n.allocationTrace;
    }

    static synchronized void printAllocations() {
        // Only documents still in the table and only their rooted trees are printed, each with a
        // handle assigned if needed.
        for (NomDocument d : s_documents.values()) {
            for (NomNode r : d.roots) {
                if (r.allocationTrace != null) {
                    System.out.println("Node " + handle(r) + " of document " + d.handle + ":\n" + r.allocationTrace);
                }
            }
        }
    }
}
