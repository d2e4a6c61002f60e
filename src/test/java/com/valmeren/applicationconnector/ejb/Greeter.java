package com.valmeren.applicationconnector.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the test session bean. */
public interface Greeter extends EJBObject
{
    /**
     * The business method the remote call names; it takes the request's name parameter.
     */
    String greet(String name) throws RemoteException;
}
