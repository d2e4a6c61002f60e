package com.valmeren.web.gateway.security;

import com.valmeren.security.sandbox.Permission;

/**
 * This class defines the permission class for the Web Gateway.
 */
public class GatewayPermission extends Permission
{
    /**
     * The user which makes the request
     */
    private String user;
    /**
     * The namespace which is request
     */
    private String namespace;
    /**
     * The SOAP method
     */
    private String method;
    /**
     * The service which provides the functionality
     */
    private String service;

    /**
     * Create a new permission for the name.
     *
     * @param user the user which sends the request
     * @param namespace the namespace of the request
     * @param method the SOAP method of the request
     */
    public GatewayPermission(String user, String namespace, String method)
    {
        // Values are stored as given; null user, namespace or method are kept and returned
        // unchanged by the getters.
        this.user = user;
        this.namespace = namespace;
        this.method = method;
    }
    
    /**
     * Create a new permission for the user, namespace, method and service.
     *
     * @param user the user which sends the request
     * @param namespace the namespace of the request
     * @param method the SOAP method of the request
     * @param service the specific service which will be called
     */
    public GatewayPermission(String user, String namespace, String method, String service)
    {
        // Delegates so user, namespace and method are set the same way in both constructors;
        // service is then the only extra field.
        this(user, namespace, method);
        this.service = service;
    }

    /**
     *Get the user part of this permission.
     *
     * @return user The user which sends the request
     */
    public String getUser()
    {
        return this.user;
    }

    /**
     *get the namespace part of this permission.
     *
     * @return namespace The namespace which is part of the request
     */
    public String getNamespace()
    {
        return this.namespace;
    }

    /**
     * Get the SOAP method of this permission
     *
     * @return method The method name
     */
    public String getSOAPMethod()
    {
        return this.method;
    }

    /**
     * Get the service part of this permission
     *
     * @return service requested by the user
     */
    public String getService()
    {
        // The three-argument constructor leaves service null, so callers always get an empty
        // string rather than null for a permission built without a service.
        return (this.service ==null) ? "" : this.service;
    }
    
}
