package com.valmeren.management;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.MalformedObjectNameException;

/**
 * A factory to create an {@link IManagedComponent} that is used for managing
 * components, such as pipelines and services, through JMX and
 * providing persistence.
 * <p>
 * Please take note that only static methods are provided, and
 * thus objects of this class may never be instantiated.
 */
public class ManagedComponentFactory {
    /** The root component */
    private static IManagedComponent s_rootComponent;
    /** Remembers initialization hooks for later use */
    private static List s_initHooks;

    /**
     * Private constructor to avoid object from being created.
     */
    private ManagedComponentFactory() {
    }
    
    /**
     * Creates a managed root component with a <tt>Name</tt> attribute for
     * identifying the root.
     * <p>
     * <em>The managed component can be created only once.</em>
     * 
     * @param type The type of this component.
     * @param name The name of this component.
     * @param desc A description (leave <code>null</code> if no description is wanted).
     * @param componentImpl An implementation for this component.
     * @return A managed component that acts as the "root" component
     *         under which other sub components may be registered.
     * @exception IllegalArgumentException If invalid arguments are passed in,
     *                including null/empty names, or names violating JMX Object name standards.
     * @exception IllegalStateException If the root component already has been created.
     * @exception ManagedComponentException Wraps an {@link IntrospectionException}
     *             or {@link MalformedObjectNameException}
     */
    public static synchronized IManagedComponent createRootComponent(String type, String name, String desc, Object componentImpl) {
        // Only one root may exist for the life of the class; a second call fails before any
        // argument checks.
        if(s_rootComponent != null) throw new IllegalStateException("Root component is already created");

        ManagedComponent.validateName(name);

        if(componentImpl == null) {
            throw new IllegalArgumentException("componentImpl cannot be null");
        }
        
        try {
            // Reflection and naming failures are turned into the unchecked
            // ManagedComponentException.
            s_rootComponent = new ManagedComponent(type, name, desc, componentImpl, null);
        } catch (IntrospectionException ex) {
            throw new ManagedComponentException(ex);
        } catch (MalformedObjectNameException ex) {
            throw new ManagedComponentException(ex);
        }
        
        //Perform init hooks if any
        if(s_initHooks != null) {
            Iterator iter = s_initHooks.iterator();
            while(iter.hasNext()) {
                IInitializationHook initHook = (IInitializationHook)iter.next();
                initHook.doInitialization(s_rootComponent);
            }
        }
        
        return s_rootComponent;
    }
    
    /**
     * Gets the root component, which may be <code>null</code> if it has not been
     * created.
     * 
     * @return The root component or <code>null</code> if it has not been created or assigned.
     */
    public static IManagedComponent getRootComponent() {
        return s_rootComponent;
    }
    
    /**
     * Adds an initialization hook used to initialize the root component.
     * The hook is remembered and invoked when the root component is created
     * through {@link #createRootComponent}, or invoked directly if the root
     * component has already been created.
     * 
     * @param initHook The initialization hook
     * @exception NullPointerException if <code>null</code> is passed in
     */
    public static synchronized void addInitializationHook(IInitializationHook initHook) {
        if(initHook == null) {
            throw new NullPointerException("initHook cannot be null");
        }
        if(s_initHooks == null) {
            s_initHooks = new ArrayList();
        }
        // The hook is kept even when the root exists, which is harmless because the root can only
        // be created once.
        s_initHooks.add(initHook);
        
        if(s_rootComponent != null) {
            // With the root already present, the hook runs at once, under the same lock as
            // creation, so it is never run twice nor skipped.
            initHook.doInitialization(s_rootComponent); //Directly call hook
        }
    }
}
