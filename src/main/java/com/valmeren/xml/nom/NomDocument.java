package com.valmeren.xml.nom;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state behind one native document handle: its reference count, parse switches, lock and
 * the set of its parentless (rooted) trees.
 */
final class NomDocument {
    final long handle;
    int refCount = 1;
    boolean includeWhiteSpace = false;
    boolean includeComments = false;
    final ReentrantLock lock = new ReentrantLock();
    /**
     * Insertion order is kept, so used-node listings show trees in the order they became
     * parentless.
     */
    final LinkedHashSet<NomNode> roots = new LinkedHashSet<NomNode>();

    NomDocument(long handle) {
        this.handle = handle;
    }
}
