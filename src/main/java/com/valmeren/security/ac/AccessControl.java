package com.valmeren.security.ac;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The access control library behind Registration and AccessControlObject.
 * <p>
 * A registration keeps a cache of access control objects per organizational user and SOAP node;
 * marking a user or a role as updated drops the cached objects that hold its information.
 * An access control object is read through the ACLReader: the user's own access control
 * information (roles, menus and the object trees of its access control sets), then that of each
 * of its roles and their roles in turn, and the mapped user information. It is kept as
 * <pre>
 * &lt;accesscontrolobject id="user dn"&gt;
 *   &lt;acl id="user dn"&gt;&lt;role&gt;..&lt;/role&gt;&lt;object&gt;..tree..&lt;/object&gt;&lt;/acl&gt;
 *   &lt;acl id="role dn"&gt;..&lt;/acl&gt; ...
 * &lt;/accesscontrolobject&gt;
 * &lt;mappeduser&gt;&lt;username/&gt;&lt;password/&gt;&lt;profile/&gt;&lt;/mappeduser&gt;
 * </pre>
 * Evaluating a request sets the acl attribute ("open", "default" or "blocked") of each object of
 * the request that an object tree decides. A tree object decides a request object when the ids
 * on the path from the tree's top to it equal the ids on the path from the request root; its
 * method child with the request's method decides before its own acl attribute. A decision of
 * the user's own trees goes before those of its roles; among roles an opening decision goes
 * before a blocking one.
 */
final class AccessControl
{
    /**
     * Registrations and access control objects share one handle space. Handles start at 1, so 0
     * can mean failure to callers.
     */
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();

    private AccessControl()
    {
    }

    /** The cached access control objects of one registration. */
    private static final class RegistrationData
    {
        final Map<String, ObjectData> cache = new HashMap<String, ObjectData>();
    }

    /** An access control object; shared by the cache and every handle given out for it. */
    private static final class ObjectData
    {
        /**
         * Both trees are deleted when references falls to zero. The cache holds one reference and
         * each handle given out holds one more.
         */
        final int acl;
        final int mappedUser;
        /** The user and the roles whose information it holds (normalized) */
        final Set<String> principals;
        int references;

        ObjectData(int acl, int mappedUser, Set<String> principals, int references)
        {
            this.acl = acl;
            this.mappedUser = mappedUser;
            this.principals = principals;
            this.references = references;
        }

        synchronized void release()
        {
            if (--references == 0)
            {
                Node.delete(acl);
                Node.delete(mappedUser);
            }
        }
    }

    private static long newHandle(Object data)
    {
        long handle = nextHandle.incrementAndGet();
        handles.put(Long.valueOf(handle), data);
        return handle;
    }

    private static String cacheKey(String name, String soapNode)
    {
        // "\n" separates the parts; setACOCacheStatusToUpdated matches the SOAP node by this
        // suffix. Example: ("CN=Joe, O=Org", "Node1") gives "cn=joe,o=org\nnode1".
        return normalize(name) + "\n" + normalize(soapNode);
    }

    /** Ids (often DNs) are compared without case and without blanks around ',' and '='. */
    private static String normalize(String id)
    {
        if (id == null)
            return "";
        // Example: " CN = Joe , O=Org " becomes "cn=joe,o=org"; null becomes "".
        return id.trim().replaceAll("\\s*([,=])\\s*", "$1").toLowerCase();
    }

    static long create()
    {
        return newHandle(new RegistrationData());
    }

    static void delete(long registrationHandle)
    {
        // Drops only the cache's references. Objects still held by handles stay until those
        // handles are released.
        Object data = handles.remove(Long.valueOf(registrationHandle));
        if (data instanceof RegistrationData)
        {
            RegistrationData registration = (RegistrationData) data;
            synchronized (registration)
            {
                for (ObjectData aco : registration.cache.values())
                    aco.release();
                registration.cache.clear();
            }
        }
    }

    static void setACOCacheStatusToUpdated(long registrationHandle, String dn, String soapNode)
    {
        Object data = handles.get(Long.valueOf(registrationHandle));
        if (data instanceof RegistrationData)
        {
            RegistrationData registration = (RegistrationData) data;
            // The object of that user, and every object that holds the information of that role
            String suffix = "\n" + normalize(soapNode);
            List<ObjectData> updated = new ArrayList<ObjectData>();
            synchronized (registration)
            {
                for (Iterator<Map.Entry<String, ObjectData>> i = registration.cache.entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry<String, ObjectData> entry = i.next();
                    // Roles that could not be read are still principals, so marking such a role
                    // updated also drops the object.
                    if (entry.getKey().endsWith(suffix) && entry.getValue().principals.contains(normalize(dn)))
                    {
                        updated.add(entry.getValue());
                        i.remove();
                    }
                }
            }
            // Released after leaving the registration lock. Handles already given out keep their
            // objects alive.
            for (ObjectData aco : updated)
                aco.release();
        }
    }

    static long getAccessControlObject(long registrationHandle, ACLReader aclReader, String name, String soapNode, int reportNode)
    {
        Object data = handles.get(Long.valueOf(registrationHandle));
        Document document = Node.getDocument(reportNode);
        if (!(data instanceof RegistrationData))
        {
            document.createTextElement("error", "No access control registration", reportNode);
            return 0;
        }
        RegistrationData registration = (RegistrationData) data;
        String key = cacheKey(name, soapNode);
        synchronized (registration)
        {
            ObjectData aco = registration.cache.get(key);
            if (aco == null)
            {
                // Read under the registration lock, so a user is never read twice at once for the
                // same registration.
                aco = read(aclReader, name, soapNode, document, reportNode);
                if (aco == null)
                    return 0;
                registration.cache.put(key, aco);
            }
            synchronized (aco)
            {
                // One reference for the new handle, on top of the cache's.
                aco.references++;
            }
            return newHandle(aco);
        }
    }

    /** Reads the access control object of a user; null (with errors in the report) on failure. */
    private static ObjectData read(ACLReader aclReader, String name, String soapNode, Document document, int reportNode)
    {
        int root = document.createElement("accesscontrolobject");
        Node.setAttribute(root, "id", name);
        int mappedUser = document.createElement("mappeduser");

        // The user's acl is created first. evaluateRequest relies on it being the first acl child.
        int userAcl = document.createElement("acl", root);
        if (aclReader.readAccessControlInformation(name, soapNode, userAcl, reportNode) < 0
            || aclReader.readMappedUserInformation(name, soapNode, mappedUser, reportNode) < 0)
        {
            document.createTextElement("error", "Could not read the access control information of '" + name + "'", reportNode);
            Node.delete(root);
            Node.delete(mappedUser);
            return null;
        }

        // The roles of the user and of its roles, each read once
        Set<String> read = new HashSet<String>();
        read.add(normalize(name));
        List<String> roles = new ArrayList<String>();
        addRoles(userAcl, roles);
        // roles grows while looping, so roles named in a role's acl are read later, breadth first.
        // The read set stops repeats and cycles.
        for (int i = 0; i < roles.size(); i++)
        {
            String role = roles.get(i);
            // A role is marked read before its read is tried, so a role that fails still counts as
            // a principal.
            if (!read.add(normalize(role)))
                continue;
            int roleAcl = document.createElement("acl", root);
            // A role that can not be read grants nothing
            if (aclReader.readAccessControlInformation(role, soapNode, roleAcl, reportNode) < 0)
                Node.delete(roleAcl);
            else
                addRoles(roleAcl, roles);
        }
        // Starts with one reference, the cache's.
        return new ObjectData(root, mappedUser, read, 1);
    }

    private static void addRoles(int acl, List<String> roles)
    {
        for (int child = Node.getFirstChild(acl); child != 0; child = Node.getNextSibling(child))
        {
            if ("role".equals(Node.getName(child)))
                roles.add(Node.getData(child));
        }
    }

    static int evaluateRequest(long accessControlObjectHandle, int rootObject, String method, int report)
    {
        Object data = handles.get(Long.valueOf(accessControlObjectHandle));
        // Returns -1 on failure; the error names whichever input is missing.
        if (!(data instanceof ObjectData) || rootObject == 0)
        {
            Node.getDocument(report).createTextElement("error", data instanceof ObjectData ? "No request objects" : "No access control object", report);
            return -1;
        }
        ObjectData aco = (ObjectData) data;
        synchronized (aco)
        {
            // Order matters: index 0 is the user's own acl, followed by the roles in the order
            // they were read.
            List<Integer> principals = new ArrayList<Integer>();
            for (int child = Node.getFirstChild(aco.acl); child != 0; child = Node.getNextSibling(child))
            {
                if ("acl".equals(Node.getName(child)))
                    principals.add(Integer.valueOf(child));
            }
            evaluate(rootObject, new ArrayList<String>(), principals, method == null ? "" : method);
        }
        return 0;
    }

    /** Sets the decided acl on a request object and goes on with its object children. */
    private static void evaluate(int requestObject, List<String> path, List<Integer> principals, String method)
    {
        // path holds the normalized ids from the request root down to this object; it is popped
        // again at the end.
        path.add(normalize(Node.getAttribute(requestObject, "id", "")));

        String decision = null;
        boolean rolesBlock = false;
        boolean rolesDefault = false;
        for (int i = 0; i < principals.size() && decision == null; i++)
        {
            String acl = decide(principals.get(i).intValue(), path, method);
            if (acl == null)
                continue;
            // The user's own decision ends the loop whatever it is; among roles, only open ends
            // it.
            if (i == 0 || acl.equals("open"))
                decision = acl;
            else if (acl.equals("blocked"))
                rolesBlock = true;
            else if (acl.equals("default"))
                rolesDefault = true;
        }
        // Among roles, default goes before blocked. Example: the user is silent and two roles say
        // blocked and default, which gives "default".
        if (decision == null && rolesDefault)
            decision = "default";
        if (decision == null && rolesBlock)
            decision = "blocked";
        // An undecided object keeps whatever acl attribute it already had.
        if (decision != null)
            Node.setAttribute(requestObject, "acl", decision);

        for (int child = Node.getFirstChild(requestObject); child != 0; child = Node.getNextSibling(child))
        {
            if ("object".equals(Node.getName(child)))
                evaluate(child, path, principals, method);
        }
        path.remove(path.size() - 1);
    }

    /** The decision of one principal's trees on the object at the path, or null. */
    private static String decide(int principal, List<String> path, String method)
    {
        String decision = null;
        for (int tree = Node.getFirstChild(principal); tree != 0; tree = Node.getNextSibling(tree))
        {
            if (!"object".equals(Node.getName(tree)))
                continue;
            // A tree's top object without id only holds the trees
            String acl = Node.getAttribute(tree, "id") == null
                ? decideChildren(tree, path, 0, method)
                : decide(tree, path, 0, method);
            decision = better(decision, acl);
        }
        return decision;
    }

    /** The decision that stands of two: an opening one goes before any other, any other before a block. */
    private static String better(String decision, String acl)
    {
        // Examples: (default, blocked) gives default, (blocked, default) gives default and
        // (default, open) gives open.
        return acl != null && (decision == null || acl.equals("open") || decision.equals("blocked")) ? acl : decision;
    }

    private static String decideChildren(int parent, List<String> path, int depth, String method)
    {
        String decision = null;
        for (int child = Node.getFirstChild(parent); child != 0; child = Node.getNextSibling(child))
        {
            if (!"object".equals(Node.getName(child)))
                continue;
            decision = better(decision, decide(child, path, depth, method));
        }
        return decision;
    }

    private static String decide(int treeObject, List<String> path, int depth, String method)
    {
        // Ids must match the path level by level. Method and acl are consulted only at the path's
        // last id, so a decision never passes down to deeper request objects.
        if (!normalize(Node.getAttribute(treeObject, "id", "")).equals(path.get(depth)))
            return null;
        if (depth < path.size() - 1)
            return decideChildren(treeObject, path, depth + 1, method);

        for (int child = Node.getFirstChild(treeObject); child != 0; child = Node.getNextSibling(child))
        {
            // The method id is compared exactly, not normalized; a method with an empty acl is
            // passed over.
            if ("method".equals(Node.getName(child)) && method.equals(Node.getAttribute(child, "id", ""))
                && Node.getAttribute(child, "acl", "").length() > 0)
                return Node.getAttribute(child, "acl", "");
        }
        String acl = Node.getAttribute(treeObject, "acl", "");
        // An empty acl attribute means undecided.
        return acl.length() > 0 ? acl : null;
    }

    static int getMappedUserProperties(long accessControlObjectHandle)
    {
        Object data = handles.get(Long.valueOf(accessControlObjectHandle));
        // The tree stays owned by the object and is deleted with its last release.
        return data instanceof ObjectData ? ((ObjectData) data).mappedUser : 0;
    }

    static void release(long accessControlObjectHandle)
    {
        // The handle is removed first, so a second release of the same handle does nothing.
        Object data = handles.remove(Long.valueOf(accessControlObjectHandle));
        if (data instanceof ObjectData)
            ((ObjectData) data).release();
    }
}
