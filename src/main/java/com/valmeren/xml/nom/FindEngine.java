/*
 * Evaluates find expressions over NomNode trees by keeping a list of current nodes and replacing
 * it at each step. The nodes are reached through their first, next and parent links, so the caller
 * must hold the NomStore lock. Two pieces of state carry from one step to the next: mode, which
 * says where the next name step looks, and pendingChild, which marks an fChild no step has used
 * yet. Each step collects into a LinkedHashSet, which keeps the first-seen order and drops a node
 * reached twice. same compares two whole trees.
 */
package com.valmeren.xml.nom;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Evaluates the find expressions of Find. Steps are read left to right over a list of current
 * nodes, which starts as the base node:
 * <ul>
 * <li><code>&lt;name&gt;</code> selects elements of that name; the first one names the base node itself, each
 * later one the children of the nodes selected so far. <code>&lt;&gt;</code> (empty name) is any element.
 * Inside the brackets, <code>attr="value"</code> requires that attribute value and a bare
 * <code>attr</code> requires the attribute; an unclosed last step is accepted.</li>
 * <li><code>?</code> makes the next step search the current nodes and all their descendants.</li>
 * <li><code>fChild</code> (or <code>fChildE</code>) makes the next step search the children; with no step after it,
 * it selects every child element.</li>
 * <li><code>"text"</code> selects the data children whose text equals text.</li>
 * <li><code>.parent</code> goes to the parents; a name step after it names the current node again.</li>
 * <li><code>^&lt;name&gt;</code> goes to the nearest ancestor-or-self of that name.</li>
 * <li>An expression that is only a name, like <code>header</code>, is read as <code>?&lt;header&gt;</code>.</li>
 * </ul>
 * Results are in document order without duplicates.
 */
final class FindEngine {
    private FindEngine() {
    }

    /**
     * How a name step is applied: SELF tests the current nodes themselves, CHILD tests their
     * children, and DESC_OR_SELF tests the nodes and all their element descendants.
     */
    private static final int SELF = 0, CHILD = 1, DESC_OR_SELF = 2;

    /** Must be called under the NomStore lock. */
    static List<NomNode> eval(NomNode base, String expr) {
        List<NomNode> cur = new ArrayList<NomNode>();
        if (base == null || expr == null) {
            return cur;
        }
        String e = expr.trim();
        // An expression with none of the step markers is wrapped, so "header" becomes "?<header>"
        // and searches the base and all of its descendants.
        if (e.length() > 0 && e.indexOf('<') < 0 && e.indexOf('"') < 0 && e.indexOf('?') < 0
                && !e.startsWith("fChild") && !e.startsWith(".")) {
            e = "?<" + e + ">";
        }
        cur.add(base);
        // Starts in SELF so that the first name step tests the base itself.
        int mode = SELF;
        // True while an fChild has been read but no name step has used it. If a different step
        // comes next, the children are taken first with anyChildren.
        boolean pendingChild = false;
        int i = 0;
        int n = e.length();
        // Stops early once no nodes are left, because no later step can select anything from an
        // empty list.
        while (i < n && !cur.isEmpty()) {
            char c = e.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '?') {
                mode = DESC_OR_SELF;
                i++;
            } else if (e.startsWith("fChild", i)) {
                // With two fChild in a row, the first one has no step of its own, so it selects
                // every child element. For example, "fChild fChild" on the base ends with all
                // element grandchildren.
                if (pendingChild) {
                    cur = anyChildren(cur);
                }
                i += 6;
                // Skips the optional 'E' of fChildE.
                if (i < n && e.charAt(i) == 'E') {
                    i++;
                }
                mode = CHILD;
                pendingChild = true;
            } else if (c == '.') {
                i++;
                // A '.' that is not followed by "parent" is passed over with no effect.
                if (e.startsWith("parent", i)) {
                    if (pendingChild) {
                        cur = anyChildren(cur);
                        pendingChild = false;
                    }
                    i += 6;
                    cur = parents(cur);
                    // SELF makes a name step right after .parent test the parent itself.
                    mode = SELF;
                }
            } else if (c == '"') {
                int end = e.indexOf('"', i + 1);
                // An unclosed quote takes the rest of the expression as the text.
                if (end < 0) {
                    end = n;
                }
                String text = e.substring(i + 1, end);
                i = Math.min(n, end + 1);
                if (pendingChild) {
                    cur = anyChildren(cur);
                    pendingChild = false;
                }
                // dataChildren always looks at the children of the current nodes, whatever the
                // mode, so a "?" before a text step does not widen it.
                cur = dataChildren(cur, text);
                mode = CHILD;
            } else if (c == '^' || c == '<') {
                boolean up = c == '^';
                if (up) {
                    i++;
                    // For '^', everything up to the next '<' is skipped. With no '<' the step body
                    // is empty, so ^ selects the nearest element ancestor-or-self.
                    while (i < n && e.charAt(i) != '<') {
                        i++;
                    }
                }
                // closing ignores a '>' inside quotes, so <a x="1>2"> ends at its last '>'.
                int end = closing(e, i + 1);
                Step s = new Step(e.substring(Math.min(i + 1, n), end));
                i = Math.min(n, end + 1);
                // An ancestor step ignores mode; a bracketed step applies it.
                cur = up ? ancestors(cur, s) : select(cur, s, mode);
                mode = CHILD;
                pendingChild = false;
            } else {
                // a bare name
                int end = i;
                // A bare name ends at '<', '"', '^', '?', '.' or a space.
                while (end < n && "<\"^?. ".indexOf(e.charAt(end)) < 0) {
                    end++;
                }
                cur = select(cur, new Step(e.substring(i, end)), mode);
                i = end;
                mode = CHILD;
                pendingChild = false;
            }
        }
        // A trailing fChild selects every child element of the current nodes.
        if (pendingChild) {
            cur = anyChildren(cur);
        }
        return cur;
    }

    /**
     * Returns the index of the first '>' at or after from that is not inside double quotes, or
     * e.length() when there is none; the caller then takes the rest of the expression as the step
     * body.
     */
    private static int closing(String e, int from) {
        boolean quoted = false;
        for (int i = from; i < e.length(); i++) {
            char c = e.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '>' && !quoted) {
                return i;
            }
        }
        return e.length();
    }

    /** One bracketed step: a name (empty for any) and attribute conditions. */
    static final class Step {
        /**
         * An empty name matches any element.
         */
        String name = "";
        /**
         * attrNames and attrValues are parallel lists. A null value only requires the attribute to
         * exist.
         */
        final List<String> attrNames = new ArrayList<String>();
        final List<String> attrValues = new ArrayList<String>();

        /**
         * The first word without '=' becomes the name. Later bare words require an attribute, and
         * word=value pairs require that value. For example, `book lang="en" signed` means name
         * book, lang equal to en, and a signed attribute present. In `id="7"` the first word has
         * '=', so the name stays empty and any element with that id matches.
         */
        Step(String body) {
            int i = 0, n = body.length();
            boolean first = true;
            while (i < n) {
                while (i < n && Character.isWhitespace(body.charAt(i))) {
                    i++;
                }
                if (i >= n) {
                    break;
                }
                int start = i;
                // A word stops at '=' as well as at whitespace, so a=1 splits without spaces.
                while (i < n && !Character.isWhitespace(body.charAt(i)) && body.charAt(i) != '=') {
                    i++;
                }
                String word = body.substring(start, i);
                while (i < n && Character.isWhitespace(body.charAt(i))) {
                    i++;
                }
                if (i < n && body.charAt(i) == '=') {
                    i++;
                    while (i < n && Character.isWhitespace(body.charAt(i))) {
                        i++;
                    }
                    String value;
                    // A value may be quoted with ' or "; an unclosed quote takes the rest of the
                    // body. An unquoted value ends at whitespace.
                    if (i < n && (body.charAt(i) == '"' || body.charAt(i) == '\'')) {
                        char q = body.charAt(i);
                        int end = body.indexOf(q, i + 1);
                        if (end < 0) {
                            end = n;
                        }
                        value = body.substring(i + 1, end);
                        i = Math.min(n, end + 1);
                    } else {
                        int vs = i;
                        while (i < n && !Character.isWhitespace(body.charAt(i))) {
                            i++;
                        }
                        value = body.substring(vs, i);
                    }
                    attrNames.add(word);
                    attrValues.add(value);
                } else if (first) {
                    name = word;
                } else {
                    attrNames.add(word);
                    attrValues.add(null);
                }
                first = false;
            }
        }

        boolean matches(NomNode node) {
            if (node.type != NomNode.ELEMENT) {
                return false;
            }
            // The name is compared with the node's full name, including any prefix.
            if (name.length() > 0 && !name.equals(node.name)) {
                return false;
            }
            for (int i = 0; i < attrNames.size(); i++) {
                String v = node.getAttr(attrNames.get(i));
                // getAttr returning null means the attribute is absent, which fails both kinds of
                // condition.
                if (v == null) {
                    return false;
                }
                String want = attrValues.get(i);
                if (want != null && !want.equals(v)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static List<NomNode> select(List<NomNode> cur, Step s, int mode) {
        // Drops a node reached from several current nodes, for example one found by DESC_OR_SELF
        // both from itself and from its ancestor, while keeping the first-seen order.
        LinkedHashSet<NomNode> out = new LinkedHashSet<NomNode>();
        for (NomNode c : cur) {
            if (mode == SELF) {
                if (s.matches(c)) {
                    out.add(c);
                }
            } else if (mode == CHILD) {
                for (NomNode k = c.first; k != null; k = k.next) {
                    if (s.matches(k)) {
                        out.add(k);
                    }
                }
            } else {
                descend(c, s, out);
            }
        }
        return new ArrayList<NomNode>(out);
    }

    /**
     * Preorder: a node is added before its descendants, and the walk goes only into element
     * children.
     */
    private static void descend(NomNode n, Step s, LinkedHashSet<NomNode> out) {
        if (s.matches(n)) {
            out.add(n);
        }
        for (NomNode k = n.first; k != null; k = k.next) {
            if (k.type == NomNode.ELEMENT) {
                descend(k, s, out);
            }
        }
    }

    private static List<NomNode> anyChildren(List<NomNode> cur) {
        // Step("") matches every element child; data and comment children are left out.
        return select(cur, new Step(""), CHILD);
    }

    private static List<NomNode> parents(List<NomNode> cur) {
        LinkedHashSet<NomNode> out = new LinkedHashSet<NomNode>();
        for (NomNode c : cur) {
            if (c.parent != null) {
                out.add(c.parent);
            }
        }
        return new ArrayList<NomNode>(out);
    }

    private static List<NomNode> ancestors(List<NomNode> cur, Step s) {
        LinkedHashSet<NomNode> out = new LinkedHashSet<NomNode>();
        for (NomNode c : cur) {
            // The walk starts at c itself and stops at the first match. When two nodes share the
            // same nearest match, it is added once.
            for (NomNode p = c; p != null; p = p.parent) {
                if (s.matches(p)) {
                    out.add(p);
                    break;
                }
            }
        }
        return new ArrayList<NomNode>(out);
    }

    private static List<NomNode> dataChildren(List<NomNode> cur, String text) {
        LinkedHashSet<NomNode> out = new LinkedHashSet<NomNode>();
        for (NomNode c : cur) {
            for (NomNode k = c.first; k != null; k = k.next) {
                // The text must equal the node value exactly, with no trimming.
                if (k.type == NomNode.DATA && text.equals(k.value)) {
                    out.add(k);
                }
            }
        }
        return new ArrayList<NomNode>(out);
    }

    /** Deep comparison of two trees: names, attributes in order, data and children. */
    static boolean same(NomNode a, NomNode b) {
        // Two nulls are the same; a null and a non-null are not.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.type != b.type || !Objects.equals(a.name, b.name) || !Objects.equals(a.value, b.value) || a.numAttrs() != b.numAttrs()) {
            return false;
        }
        for (int i = 0; i < a.numAttrs(); i++) {
            if (!a.attrNames.get(i).equals(b.attrNames.get(i)) || !Objects.equals(a.attrValues.get(i), b.attrValues.get(i))) {
                return false;
            }
        }
        NomNode x = a.first, y = b.first;
        // Walks both child lists in step. If one list is longer, one pointer stays non-null after
        // the loop and the result is false.
        while (x != null && y != null) {
            if (!same(x, y)) {
                return false;
            }
            x = x.next;
            y = y.next;
        }
        return x == null && y == null;
    }
}
