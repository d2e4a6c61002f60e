package com.valmeren.security.sandbox;

/**
 * Implements <code>Permission</code>.
 * 
 * Permission class uses getUser(), getSOAPmethod(), getNamespace() and getService() to
 * store the permissions in <code>Permissions</code> store
 * 
 */
public abstract class Permission {

    /**
     * This stays false until AccessController.checkPermission records a result.
     */
    private boolean isAllowed = false;

    /**
     * returns the identity of the user
     * 
     * @return the <code>DN</code> of the web service consumer(user) which is
     *         part of SOAP request
     */
    public abstract String getUser();

    /**
     * returns the namespace of the web service
     * 
     * @return the <code>namespace</code> of the web service
     */
    public abstract String getNamespace();

    /**
     * returns the <code>Method</code> of the SOAP request
     * 
     * @return the <code>Method</code> of the SOAP request
     */
    public abstract String getSOAPMethod();

    /**
     * returns the service of the request
     * 
     * @return the service, empty by default
     */
    public String getService() {
        // An empty service makes AccessController use the method-only check.
        return "";
    }

    /**
     * Final and package-private, so only code in this package can record the result.
     */
    final void setAllowed(boolean isAllowed) {
        this.isAllowed = isAllowed;
    }

    /**
     * returns the boolean object to indicate whether the requested permission
     * is allowed or denied
     * 
     * @return whether the permission is allowed or denied
     */
    public final boolean isAllowed() {
        return this.isAllowed;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        // An object that is not a Permission makes the cast throw ClassCastException. Null values
        // from the getters throw NullPointerException.
        Permission that = (Permission) obj;

        return getUser().equals(that.getUser())
                && getNamespace().equals(that.getNamespace())
                && getSOAPMethod().equals(that.getSOAPMethod())
                && getService().equals(that.getService());
    }

    /**
     * This string is the key in Permissions, so equal fields share one entry. With an empty
     * service it looks like "user:ns:method:".
     */
    public String toString() {
        return getUser() + ":" + getNamespace() + ":" + getSOAPMethod() + ":" + getService();
    }
}
