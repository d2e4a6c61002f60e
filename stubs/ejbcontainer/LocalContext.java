// Stand-in for an EJB container and its naming context. It deploys the session and entity beans
// described in META-INF/ejb-jar.xml of each jar in the deploy directory. lookup(ejb-name) returns
// the bean's home object; a home create method makes a new bean instance (the ejb-class), calls its
// matching ejbCreate method and returns the remote object, whose business methods are called on
// that instance. Only lookup is served; the other naming operations are not supported.
package ejbcontainer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class LocalContext implements Context
{
    /** ejb-name to {home, remote, ejb-class} */
    private final Map<String, String[]> beans = new HashMap<String, String[]>();
    private final Hashtable<Object, Object> environment;

    LocalContext(String deployDirectory, Hashtable<?, ?> environment) throws NamingException
    {
        this.environment = new Hashtable<Object, Object>(environment);
        File[] jars = new File(deployDirectory).listFiles();
        if (jars == null)
        {
            throw new NamingException("Deploy directory " + deployDirectory + " not found");
        }
        for (File jar : jars)
        {
            if (jar.getName().endsWith(".jar"))
            {
                deploy(jar);
            }
        }
    }

    private void deploy(File jar) throws NamingException
    {
        try (JarFile jarFile = new JarFile(jar))
        {
            JarEntry descriptor = jarFile.getJarEntry("META-INF/ejb-jar.xml");
            if (descriptor == null)
            {
                return;
            }
            try (InputStream in = jarFile.getInputStream(descriptor))
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // ejb-jar.xml files written for the EJB 1.1 and 2.0 DTDs begin with a DOCTYPE
                // declaration, which an EJB container accepts; with this feature set such a
                // descriptor fails to parse, and deploy then throws a NamingException for the
                // whole jar.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                org.w3c.dom.Document document = factory.newDocumentBuilder().parse(in);
                for (String kind : new String[] { "session", "entity" })
                {
                    NodeList list = document.getElementsByTagName(kind);
                    for (int i = 0; i < list.getLength(); i++)
                    {
                        Element bean = (Element) list.item(i);
                        beans.put(text(bean, "ejb-name"), new String[] { text(bean, "home"), text(bean, "remote"), text(bean, "ejb-class") });
                    }
                }
            }
        }
        catch (Exception e)
        {
            NamingException ne = new NamingException("Could not deploy " + jar + ": " + e);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static String text(Element parent, String tag)
    {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    public Object lookup(String name) throws NamingException
    {
        String[] bean = beans.get(name);
        if (bean == null)
        {
            throw new NameNotFoundException(name + " is not deployed");
        }
        try
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            final Class<?> home = Class.forName(bean[0], true, loader);
            final Class<?> remote = Class.forName(bean[1], true, loader);
            final Class<?> ejbClass = Class.forName(bean[2], true, loader);
            return Proxy.newProxyInstance(loader, new Class<?>[] { home }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (method.getDeclaringClass() == Object.class)
                    {
                        return objectMethod(proxy, method, args);
                    }
                    // Home methods not named create..., such as an entity home's findByPrimaryKey
                    // or the home remove methods that an EJB container serves, throw
                    // UnsupportedOperationException in this stub.
                    if (!method.getName().startsWith("create"))
                    {
                        throw new UnsupportedOperationException(method.getName() + " is not supported on the home");
                    }
                    // Only the no-argument constructor and ejbCreate run here. An EJB container
                    // gives a session or entity bean its context (setSessionContext or
                    // setEntityContext) before ejbCreate, and calls ejbPostCreate after an
                    // entity's ejbCreate; this stub calls neither.
                    Object instance = ejbClass.getDeclaredConstructor().newInstance();
                    String ejbCreate = "ejbC" + method.getName().substring(1);
                    call(instance, ejbCreate, method.getParameterTypes(), args);
                    return remote(instance, remote);
                }
            });
        }
        catch (ClassNotFoundException e)
        {
            NamingException ne = new NamingException("Bean class of " + name + " not found: " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static Object remote(final Object instance, Class<?> remote)
    {
        return Proxy.newProxyInstance(remote.getClassLoader(), new Class<?>[] { remote }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if (method.getDeclaringClass() == Object.class)
                {
                    return objectMethod(proxy, method, args);
                }
                if ("remove".equals(method.getName()) && method.getParameterCount() == 0)
                {
                    return call(instance, "ejbRemove", new Class<?>[0], null);
                }
                return call(instance, method.getName(), method.getParameterTypes(), args);
            }
        });
    }

    private static Object call(Object instance, String name, Class<?>[] types, Object[] args) throws Throwable
    {
        Method target;
        try
        {
            target = instance.getClass().getMethod(name, types);
        }
        catch (NoSuchMethodException e)
        {
            if (name.startsWith("ejb"))
            {
                return null; // life-cycle methods are optional
            }
            throw new UnsupportedOperationException(name + " is not implemented by " + instance.getClass().getName());
        }
        try
        {
            return target.invoke(instance, args);
        }
        catch (InvocationTargetException e)
        {
            // The bean's own exception is rethrown unchanged, whereas an EJB container reports a
            // system exception (a RuntimeException) to a remote client as
            // java.rmi.RemoteException.
            throw e.getCause();
        }
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args)
    {
        if ("equals".equals(method.getName()))
        {
            return proxy == args[0];
        }
        if ("hashCode".equals(method.getName()))
        {
            return System.identityHashCode(proxy);
        }
        return proxy.getClass().getInterfaces()[0].getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
    }

    public Object lookup(Name name) throws NamingException
    {
        return lookup(name.toString());
    }

    public Hashtable<?, ?> getEnvironment() throws NamingException
    {
        return environment;
    }

    public void close() throws NamingException
    {
    }

    private static NamingException unsupported()
    {
        return new OperationNotSupportedException("Only lookup is supported");
    }

    public void bind(Name name, Object obj) throws NamingException { throw unsupported(); }
    public void bind(String name, Object obj) throws NamingException { throw unsupported(); }
    public void rebind(Name name, Object obj) throws NamingException { throw unsupported(); }
    public void rebind(String name, Object obj) throws NamingException { throw unsupported(); }
    public void unbind(Name name) throws NamingException { throw unsupported(); }
    public void unbind(String name) throws NamingException { throw unsupported(); }
    public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }
    public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }
    public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }
    public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
    public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }
    public Context createSubcontext(String name) throws NamingException { throw unsupported(); }
    public Object lookupLink(Name name) throws NamingException { throw unsupported(); }
    public Object lookupLink(String name) throws NamingException { throw unsupported(); }
    public NameParser getNameParser(Name name) throws NamingException { throw unsupported(); }
    public NameParser getNameParser(String name) throws NamingException { throw unsupported(); }
    public Name composeName(Name name, Name prefix) throws NamingException { throw unsupported(); }
    public String composeName(String name, String prefix) throws NamingException { throw unsupported(); }
    public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw unsupported(); }
    public Object removeFromEnvironment(String propName) throws NamingException { throw unsupported(); }
    public String getNameInNamespace() throws NamingException { throw unsupported(); }
}
