/*
 * Creates an EJB remote object and calls business methods on it by reflection. createRemoteObject
 * resolves the bean name to metadata through the execution environment, looks up the home object
 * in that environment's naming context, narrows it to the home interface class, and calls the
 * named home method to get the remote object. invokeRemote then calls methods on that stored
 * remote object. The execution environment must be set and createRemoteObject must succeed before
 * invokeRemote is called. Each failure is logged and rethrown as EJBCallException.
 */
package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.logger.CordysLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

/**
 * This class provides methods for invoking an EJB
 */
class EJBCall {
    /**
     * Supplies the metadata and the naming context; it must be set through setExecutionEnvironment
     * before createRemoteObject, which uses it directly.
     */
    private EJBExecutionEnvironment _ejbExec;
    /**
     * Key for the metadata lookup; createRemoteObject refuses to run while it is null.
     */
    private String _ejbName;
    // the Home Object which created the remote object
    private Object _activeHomeEJBObject;
    // the remote EJBObject in which you can invoke business logic
    private Object _activeRemoteEJBObject;

    static CordysLogger ejbLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    EJBCall(String ejbName) {
        _ejbName = ejbName;
    }

    void setExecutionEnvironment(EJBExecutionEnvironment ejbExec) {
        _ejbExec = ejbExec;
    }

    void setEJBName(String ejbName) {
        _ejbName = ejbName;
    }

    String getEJBName() {
        return _ejbName;
    }

    /**
     * On success this replaces both the home and the remote object fields. If it fails after the
     * home lookup, the home field already holds the new home while the remote field keeps its
     * earlier value.
     */
    void createRemoteObject(String method, Object[] parameters, Class[] parameterTypes) throws EJBCallException {
        EJBObjectMetaData foundMD = null;
        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug("createRemoteObject() with method:" + method);
        }

        if (_ejbName == null || method == null) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("The ejbName or the method is not set");
            }
            throw new EJBCallException("createRemoteObject: the ejbName or method is not set");
        }

        try {
            // Metadata lookup failures are rethrown as EJBCallException; a null result is handled
            // by its own check below.
            foundMD = _ejbExec.getMetaData(_ejbName);
        } catch (EJBExecutionEnvironmentException eEx) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("createRemoteObject: could not find the MetaData.", eEx);
            }
            throw new EJBCallException("createRemoteObject: could not find the MetaData:" + eEx.getMessage());
        }

        if (foundMD == null) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("Could not find the EJBObjectMetaData for " + _ejbName);
            }
            throw new EJBCallException("createRemoteObject: did not find the EJBObjectMetaData");
        }

        try {
            // try to lookup the Home Object
            Context jndiContext = _ejbExec.getNamingContext();
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Performing Lookup Operation with " + foundMD.getName());
            }
            // The metadata name serves as the JNDI name. The home interface class is loaded by
            // name and the reference is narrowed to it. Any exception in this block, including a
            // missing class, becomes a single EJBCallException.
            Object ref = jndiContext.lookup(foundMD.getName());
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("Cast the Home with PortableRemoteObject to " + foundMD.getRemoteHomeName());
            }
            Class refHomeClass = Class.forName(foundMD.getRemoteHomeName());
            _activeHomeEJBObject = PortableRemoteObject.narrow(ref, refHomeClass);
        } catch (Exception e) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("Lookup or creation of the Home Object failed.", e);
            }
            throw new EJBCallException("createRemoteObject: lookup or creation of the Home Object failed :" +
                                       e.getMessage());
        }

        try {
            // Counts are compared only when both arrays are given. This exception is not caught by
            // the handlers below, so it reaches the caller unchanged; for example, two parameters
            // with one type fail here.
            if (parameters != null && parameterTypes != null) {
                if (parameters.length != parameterTypes.length) {
                    if (ejbLogger.isWarningEnabled()) {
                        ejbLogger.warn("Mismatch in the number of ParameterTypes & Parameters.");
                    }
                    throw new EJBCallException("Mismatch in the number of ParameterTypes & Parameters.");
                }
            }

            // The loaded class is discarded; this line only makes a missing remote interface class
            // fail through the ClassNotFoundException handler below.
            Class.forName(foundMD.getRemoteName());

            // getMethod matches public methods by name and exact parameter types. For example,
            // "create" with types {String.class} finds create(String), and null types mean a
            // no-argument method.
            Method createMethod = _activeHomeEJBObject.getClass().getMethod(method, parameterTypes);
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("invoke the " + method + " method on the home interface");
            }
            // The returned object becomes the target of every later invokeRemote call until
            // createRemoteObject succeeds again.
            _activeRemoteEJBObject = createMethod.invoke(_activeHomeEJBObject, parameters);
        } catch (NoSuchMethodException e) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error(
                        "createRemoteObject: the " + method + " method on the Home Object is not found" + e.getMessage(), e);
            }
            throw new EJBCallException("createRemoteObject: the " + method + " method on the Home Object is not found");
        } catch (IllegalAccessException e) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("createRemoteObject: it is not allowed to access this " + method + " method", e);
            }

            throw new EJBCallException("createRemoteObject: it is not allowed to access this " + method + " method");
        } catch (InvocationTargetException e) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("createRemoteObject: could not invoke the create " + method, e);
            }
            // The home method itself threw, and only its cause's message is kept; the cause is not
            // chained.
            throw new EJBCallException("createRemoteObject: could not invoke the " + method + " cause:" +
                                       e.getCause().getMessage());
        } catch (ClassNotFoundException e) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("createRemoteObject: could not find the class:" + foundMD.getRemoteName(), e);
            }
            throw new EJBCallException("createRemoteObject: could not find the class:" + foundMD.getRemoteName());
        }
    }

    /**
     * Calls a business method on the object from the last successful createRemoteObject and
     * returns its result, which is null for void methods.
     */
    Object invokeRemote(String method, Object[] parameters, Class[] parameterTypes) throws EJBCallException {
        Object retObject = null;
        if (parameters != null && parameterTypes != null) {
            if (parameters.length != parameterTypes.length) {
                if (ejbLogger.isWarningEnabled()) {
                    ejbLogger.warn("Mismatch in the number of ParameterTypes & Parameters.");
                }
                throw new EJBCallException("invokeRemote: Mismatch in the number of ParameterTypes & Parameters.");
            }
        }

        // Enforces the call order: without a prior createRemoteObject there is no target to invoke
        // on.
        if (_activeRemoteEJBObject == null) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("There is no active Remote Object, please call createRemoteMethod first");
            }
            throw new EJBCallException(
                    "invokeRemote: there is no active Remote Object, please call createRemoteObject first");
        }

        try {
            // The lookup uses the runtime class of the remote object, so only its public methods
            // are found.
            Method invokeMethod = _activeRemoteEJBObject.getClass().getMethod(method, parameterTypes);

            retObject = invokeMethod.invoke(_activeRemoteEJBObject, parameters);
        } catch (NoSuchMethodException e) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("The " + method + " method is not found.", e);
            }
            throw new EJBCallException("invokeRemote: the " + method + " method is not found");
        } catch (IllegalAccessException e) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("It is not allowed to access this " + method + " method.", e);
            }
            throw new EJBCallException("invokeRemote: it is not allowed to access this " + method + " method");
        } catch (InvocationTargetException e) {
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("Could not invoke the " + method + " method.", e);
            }
            // Exceptions thrown by the business method reach the caller only as their cause's
            // message text.
            throw new EJBCallException("could not invoke the " + method + " method cause:" + e.getCause().getMessage());
        }
        return retObject;
    }
}
