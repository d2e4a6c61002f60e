package com.valmeren.security.ac;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * An AccessControlRequest object contains all details needed for an access evaluation. A AccessControlRequest contains
 * a tree of objects and the method that must be executed. When the user provides both the objecttree and the method, 
 * the ACL library can determine the access permissions for the user.
 * <p>
 * Example in JavaScript:<br>
 * <pre>
 * var applicationName = "Orders";
 * var aclRequest = registration.createAccessControlRequest();
 * 
 * // Add the root object to the access control request.
 * var root = aclRequest.addObject("http://soapnode.example", 0);
 * {
 *     // Add the application Orders as an object of root
 *     var root2 = aclRequest.addObject(applicationName, root);
 *     
 *     aclRequest.addObject("orderheader", root2);
 *     aclRequest.addObject("orderline", root2);
 * }
 * try
 * {
 *   // Pass the updated aclRequest to the evaluate function.
 *   registration.evaluate("sample user", aclRequest);
 *   alert( "Ok" );
 * }
 * catch(e)
 * {
 *   alert( "Fail: " + e );
 * }
 * </pre>
 */
public class AccessControlRequest
{
    private Document document;
    
    private int rootObject;
    private String methodName;
    
    /**
     * The function creates an access request that can be passed to Registration.evaluate. The function
     * specifies an empty root object.
     * @param document a document that is used to create sub-elements to the access control request.
     */
    public AccessControlRequest(Document document)
    {
        this.document = document;
        rootObject = addObject( "", 0 );
    }    

    /**
     * The function creates an access request that can be passed to Registration.evaluate.
     * @param rootObject the name of the root object.
     * @param document a document that is used to create sub-elements to the access control request.
     */
    public AccessControlRequest(String rootObject, Document document)
    {
        this.document = document;
        this.rootObject = addObject( rootObject, 0 );
    }
    
    /**
     * Deletes the whole object tree when collected, so node ids from addObject must not be used
     * after the request is gone.
     */
    protected void finalize()
    {
        Node.delete(rootObject,rootObject);
    }

    /**
     * Return the node id of the root access control object. Use this id to add additional sub-objects to the request.
     * @return The root object.
     */
    public int getRootObject()
    {
        return rootObject;
    }

    /**
     * Return the name of the method for which the permissions must be checked.
     * @return The method name in expanded notation.
     */
    public String getMethod()
    {
        return methodName;
    }

    /**
     * This function specifies whether the acl attribute of the object node, or of the nearest parent object that
     * has a deciding acl, is set to 'open' or 'default'. A 'blocked' acl closes the object.
     * @param node The node to test.
     * @return True if the object is open. 
     */
    public boolean isOpen( int node )
    {
        // A null node is closed.
        if (node == 0)
            return false;
        String acl = Node.getAttribute(node, "acl" ,""); 
        if (acl.equals("open")||acl.equals("default"))
            return true;
        if (acl.equals("blocked"))
            return false;
        return isOpen(Node.getParent(node));
    }


    /**
     * Function tests if there is any node in the ACL tree that is open.
     * @see AccessControlRequest#isOpen(int)
     * @return If no ACL is enabled in the tree (so no object has 'open' or 'default' ACL) then the result will be false.
     */
    public boolean isOpen()
    {
        // Unlike isOpen(int), this looks only at the acl attributes themselves without
        // inheritance, so a single open or default object anywhere under the root makes it true.
        int[] allnodes = Find.match(rootObject, "<object acl>");
        
        for( int i = 0; i < allnodes.length; i++ )
        {
            if (Node.getAttribute(allnodes[i], "acl").equals("open") || 
                   Node.getAttribute(allnodes[i], "acl").equals("default"))
                return true;
        }
        return false;
     }
    
    /**
     * Set the method to be evaluated.
     * @param methodName the method name in expanded notation
     */
    public void setMethod( String methodName )
    {
        this.methodName = methodName;
    }

    /**
     * Adds an object element with the specified id to the request and returns the new element.
     * @param name The id of the object.
     * @param parentNode The node id returned by getRootObject or addObject, or 0 to use the root object.
     * @return The node to which sub-elements can be added.
     */
    public int addObject( String name, int parentNode )
    {
        // Passing 0 attaches the object to the root; the constructors call this while rootObject
        // is still 0, which creates a parentless root element.
        if (parentNode == 0) 
            parentNode = rootObject;
        
        int node = document.createElement("object",parentNode);
        Node.setAttribute(node,"id",name);
        return node;
    }
}
