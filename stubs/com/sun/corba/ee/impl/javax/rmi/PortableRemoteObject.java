// Stand-in for the ORB's implementation of javax.rmi.PortableRemoteObject (the delegate that the
// javax.rmi API of glassfish-corba-omgapi loads by this name). No ORB runs here: remote objects
// are plain in-process objects, so they are their own stubs and narrowing is a checked cast.
package com.sun.corba.ee.impl.javax.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

public class PortableRemoteObject implements PortableRemoteObjectDelegate
{
    public void exportObject(Remote obj) throws RemoteException
    {
        // in-process objects need no export
    }

    public Remote toStub(Remote obj) throws NoSuchObjectException
    {
        // This answers the object itself, even when it is unexported. javax.rmi throws
        // NoSuchObjectException when no stub is found.
        return obj;
    }

    public void unexportObject(Remote obj) throws NoSuchObjectException
    {
        // nothing was exported
    }

    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException
    {
        if (narrowFrom == null)
        {
            return null;
        }
        if (narrowTo == null)
        {
            throw new NullPointerException("invalid argument");
        }
        if (!narrowTo.isInstance(narrowFrom))
        {
            throw new ClassCastException(narrowFrom.getClass().getName() + " cannot be narrowed to " + narrowTo.getName());
        }
        return narrowFrom;
    }

    public void connect(Remote target, Remote source) throws RemoteException
    {
        // in-process objects are always connected
    }
}
