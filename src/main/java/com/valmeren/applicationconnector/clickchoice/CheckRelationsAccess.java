/*
 * Builds a "read" access-control request as a chain of objects: root, then source URL, then target
 * URL, then one object for each named element found while descending the xpath node. Each
 * attribute under the final xpath position becomes a leaf of that chain. The constructor builds
 * the whole tree, so hasAccess can be called straight away. hasAccess evaluates the request
 * against the given AccessControlObject and requires every attribute leaf to be open.
 */
package com.valmeren.applicationconnector.clickchoice;

import com.valmeren.security.ac.ACLException;
import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.security.ac.AccessControlRequest;
import com.valmeren.security.ac.Registration;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.ArrayList;
import java.util.List;

public class CheckRelationsAccess {
    private String sourceURL;
    private String targetURL;
    private AccessControlObject accessControlObject;
    private AccessControlRequest accessControlRequest;
    private Registration registration;
    /**
     * A cursor into the xpath structure. createTreeForXPath moves it downward, and
     * createTreeForAttributes starts searching from wherever it stops.
     */
    private int xpathElement;
    /**
     * Holds the id of the most recently added object. It becomes the parent of the next addObject
     * call, and this is what chains the objects.
     */
    private int acr;
    /**
     * Stays 0 when no attribute leaf is added, and hasAccess treats 0 as "no attributes to check".
     */
    private int tempacrObject = 0;
    private List<Integer> attrObjects = new ArrayList<Integer>();

    public CheckRelationsAccess(String sourceURL, String targetURL, int element, AccessControlObject acObject, Registration registration) {
        this.sourceURL = sourceURL;
        this.targetURL = targetURL;
        this.accessControlObject = acObject;
        this.registration = registration;
        this.accessControlRequest = registration.createAccessControlRequest();
        this.xpathElement = Node.getFirstChild(element);
        // Must run after accessControlRequest and xpathElement are set, because it reads both.
        createRequestTree();
    }

    private void createRequestTree() {
        accessControlRequest.setMethod("read");
        acr = accessControlRequest.getRootObject();
        acr = accessControlRequest.addObject(sourceURL, acr);
        acr = accessControlRequest.addObject(targetURL, acr);
        createTreeForXPath();
        createTreeForAttributes();
    }

    private void createTreeForXPath() {
        // On each pass the cursor moves to its own first child, not to the found element's, and
        // the search repeats from there. The loop stops when Find.first returns 0 or less.
        int element = Find.first(xpathElement, "element");
        while (element > 0) {
            String attrName = Node.getAttribute(element, "name");
            acr = accessControlRequest.addObject(attrName, acr);
            xpathElement = Node.getFirstChild(xpathElement);
            element = Find.first(xpathElement, "element");
        }
    }

    private void createTreeForAttributes() {
        // Only the first attribute match is found by search. After it, every following sibling is
        // visited whatever its tag, and siblings without a name attribute (default null) are
        // skipped.
        int attrElement = Find.first(xpathElement, "attribute");
        while (attrElement > 0) {
            String attrValue = Node.getAttribute(attrElement, "name", null);
            if (attrValue != null) {
                // Every attribute hangs off the same parent, and each one added is kept,
                // so hasAccess checks all of them.
                tempacrObject = accessControlRequest.addObject(attrValue, acr);
                attrObjects.add(tempacrObject);
            }
            attrElement = Node.getNextSibling(attrElement);
        }
    }

    public boolean hasAccess() {
        try {
            // Evaluation sets the open state of the objects. An ACLException is printed, and the
            // method then returns false.
            registration.evaluate(accessControlObject, accessControlRequest);
            if (tempacrObject == 0) {
                return true;
            } else {
                // With three attribute leaves where the second is closed, the loop returns false
                // on the second. True is returned only if all of them are open.
                for (int attrObject : attrObjects) {
                    if (!accessControlRequest.isOpen(attrObject)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (ACLException aclException) {
            aclException.printStackTrace();
        }
        return false;
    }
}
