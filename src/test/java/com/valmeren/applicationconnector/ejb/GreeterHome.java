package com.valmeren.applicationconnector.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Home interface of the test session bean. */
public interface GreeterHome extends EJBHome
{
    /**
     * The create method the home call names; it returns the remote object greet is called on.
     */
    Greeter create() throws CreateException, RemoteException;
}
