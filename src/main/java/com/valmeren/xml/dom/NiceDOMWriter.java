package com.valmeren.xml.dom;

import org.w3c.dom.Node;

/**
 * A DOMWriter that indents: every element without text of its own puts its child elements on
 * lines of their own.
 */
public class NiceDOMWriter extends DOMWriter {
    /**
     * Indents by 2 spaces per level, starting at level 0.
     */
    public NiceDOMWriter(Node node) {
        // Level 0 and 2 spaces: a child element is indented 2 spaces, a grandchild 4.
        this(node, 0, 2);
    }

    /**
     * @param level  The indent level the node starts at.
     * @param indent The number of spaces per level.
     */
    public NiceDOMWriter(Node node, int level, int indent) {
        super(node, true, level, indent);
    }
}
