package com.valmeren.transport;

import com.valmeren.exception.BusException;
import com.valmeren.exception.NestedBusException;
import com.valmeren.transport.socket.TransportProvider;
import com.valmeren.util.logger.CordysLogger;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class manages the different transport providers in a process.
 * 
 */
public class TransportProviderFactory
{
    private static Dictionary providers = new Hashtable();
    static CordysLogger middlewareLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Transport.Middleware");
    /**
     * Register a protocol provider.
     * 
     * @param  provider  The protocol provider to register.
     */
    public static void registerTransportProvider(ITransportProvider provider)
    {
        Enumeration protocols = provider.getSupportedProtocols();

        while (protocols.hasMoreElements())
        {
            // A provider listing a protocol that is already registered replaces the earlier
            // provider for that protocol.
            providers.put(protocols.nextElement(), provider);
        }
    }

    /**
     * Get a protocol provider.
     * 
     * @param  protocol         The protocol required.
     * 
     * @return                  The protocol provider for that protocol.
     * 
     * @throws NestedBusException  Could not find a provider for that protocol.
     */
    static ITransportProvider getTransportProvider(String protocol)
                                            throws NestedBusException
    {
        ITransportProvider provider = (ITransportProvider) providers.get(protocol);

        if (provider == null)
        {
            String className;

            // "catsqueue" is the only protocol whose package name differs from the protocol; for
            // any other, e.g. "socket", the class is com.valmeren.transport.socket.TransportProvider.
            if (protocol.equals("catsqueue"))
                className = "com.valmeren.transport.catsclouder.TransportProvider";
            else
                className = "com.valmeren.transport." + protocol + ".TransportProvider";

            try
            {
                provider = (ITransportProvider) Class.forName(className).newInstance();
            }
            catch (Exception e)
            {
                // Any failure to load or instantiate the class, including a missing class or a
                // missing no-argument constructor, is reported as a missing provider.
                throw new NestedBusException(e, "Could not find a TransportProvider for protocol [" +
                                 protocol + "]");
            }

            // Caches the new provider under every protocol it supports, not just the one
            // requested.
            registerTransportProvider(provider);
        }

        // open() is called on every lookup, including for providers already registered, so it must
        // tolerate being called repeatedly.
        provider.open();
        
        return provider;
    }
    
    /**
     * Opens all protocol providers.
     * 
     */
    static void open()
    {
        for (Enumeration transportProviders = providers.elements(); transportProviders.hasMoreElements();)
        {
            ITransportProvider provider = (ITransportProvider) transportProviders.nextElement();
            
            provider.open();
        }
    }    
    
    
    /**
     * Closes all protocol providers.
     * 
     */
    static void close()
    {
        for (Enumeration transportProviders = providers.elements(); transportProviders.hasMoreElements();)
        {
            ITransportProvider provider = (ITransportProvider) transportProviders.nextElement();
            
            provider.close();
        }
    }    
    
    
    public TransportProviderFactory(){}    
    static
    {
        registerTransportProvider(new TransportProvider());        
        try
        {
           // Failing to build this provider is logged as a warning only, so class initialisation
           // goes on without it.
           registerTransportProvider(new com.valmeren.transport.msmq.TransportProvider());
        }
        catch (BusException thrownIfMSMQIsNotInstalledOnThisMachine)
        {
           if (middlewareLogger.isWarningEnabled())
               middlewareLogger.warn("exception", thrownIfMSMQIsNotInstalledOnThisMachine);
        }                
        
    }    
    
    
}
