package com.valmeren.xml.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Child element look-up in a DOM tree.
 */
public class DOMUtils {
    private DOMUtils() {
    }

    /**
     * The first child element of parent whose local name (the name after any prefix) is name
     * and, when attrName is not null, whose attribute attrName equals attrValue; null if none.
     */
    public static Element getChildElement(Element parent, String name, String attrName, String attrValue) {
        if (parent == null) {
            return null;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String local = c.getLocalName();
            // getLocalName is null for nodes built without namespace support; the prefix is then
            // cut off, e.g. "soap:Body" gives "Body".
            if (local == null) {
                local = c.getNodeName().substring(c.getNodeName().indexOf(':') + 1);
            }
            if (!local.equals(name)) {
                continue;
            }
            Element e = (Element) c;
            // An absent attribute never matches, not even an attrValue of "".
            if (attrName == null || (e.hasAttribute(attrName) && e.getAttribute(attrName).equals(attrValue))) {
                return e;
            }
        }
        return null;
    }
}
