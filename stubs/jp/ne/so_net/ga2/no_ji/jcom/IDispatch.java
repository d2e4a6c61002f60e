// Stand-in for the COM bridge's IDispatch (no COM host on this machine). A ProgID is resolved
// through the system property "jcom.progid.<ProgID>" to a Java class whose public methods and
// bean properties act as the automation interface; an unregistered ProgID gives a generic
// automation object that keeps the properties put on it, each method call on it yielding a new
// child object (an item, a collection entry, ...).
package jp.ne.so_net.ga2.no_ji.jcom;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class IDispatch
{
	private final ReleaseManager manager;
	private final Object target;
	private final Map<String, Object> properties = new HashMap<String, Object>();
	volatile boolean released;

	public IDispatch(ReleaseManager manager, String progID) throws JComException
	{
		this(manager, instantiate(progID));
	}

	private IDispatch(ReleaseManager manager, Object target)
	{
		this.manager = manager;
		this.target = target;
		if (manager != null)
			manager.add(this);
	}

	private static Object instantiate(String progID) throws JComException
	{
		if (progID == null || progID.trim().length() == 0)
			throw new JComFailException("Invalid class string");
		String className = System.getProperty("jcom.progid." + progID.trim());
		if (className == null)
			return null;
		try
		{
			return Class.forName(className).getConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new JComFailException("Cannot create " + progID + ": " + e);
		}
	}

	private void check() throws JComException
	{
		if (released)
			throw new JComException("Object has been released");
	}

	public synchronized Object get(String name) throws JComException
	{
		check();
		if (target != null)
			return wrap(invoke(target, new String[] {"get" + name, "is" + name, name}, new Object[0]));
		// A property name that a generic object has never held gives a new child object, which is
		// then kept. A real COM object fails a call on a name it does not know.
		Object value = properties.get(name);
		if (value == null)
		{
			value = new IDispatch(manager, (Object) null);
			properties.put(name, value);
		}
		return value;
	}

	public synchronized void put(String name, Object value) throws JComException
	{
		check();
		if (target != null)
			invoke(target, new String[] {"set" + name}, new Object[] {value});
		else
			properties.put(name, value);
	}

	public synchronized Object method(String name, Object[] args) throws JComException
	{
		check();
		if (args == null)
			args = new Object[0];
		if (target != null)
			return wrap(invoke(target, new String[] {name}, args));
		// "Item" returns the same member for the same key; every other call makes a new object
		String key = name.equals("Item") && args.length == 1 ? "Item:" + args[0] : null;
		Object child = key == null ? null : properties.get(key);
		if (child == null)
		{
			child = new IDispatch(manager, (Object) null);
			if (key != null)
				properties.put(key, child);
		}
		return child;
	}

	public ITypeInfo getTypeInfo() throws JComException
	{
		check();
		// A generic object is described as java.lang.Object. Object's own methods are filtered
		// out, so its type lists no functions, unlike a real COM object, which gives its own type
		// information.
		return new ITypeInfo(target == null ? Object.class : target.getClass());
	}

	private Object wrap(Object value)
	{
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
			|| value instanceof Character || value instanceof java.util.Date || value.getClass().isArray())
			return value;
		return new IDispatch(manager, value);
	}

	private static Object invoke(Object target, String[] names, Object[] args) throws JComException
	{
		for (String name : names)
		{
			for (Method m : target.getClass().getMethods())
			{
				if (!m.getName().equalsIgnoreCase(name) || m.getParameterCount() != args.length
					|| m.getDeclaringClass() == Object.class)
					continue;
				Class<?>[] types = m.getParameterTypes();
				Object[] converted = new Object[args.length];
				try
				{
					for (int i = 0; i < args.length; i++)
						converted[i] = convert(args[i], types[i]);
				}
				catch (IllegalArgumentException e)
				{
					continue;
				}
				try
				{
					return m.invoke(target, converted);
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					throw new JComFailException(String.valueOf(e.getTargetException()));
				}
				catch (IllegalAccessException e)
				{
					throw new JComFailException(e.toString());
				}
			}
		}
		throw new JComFailException("Unknown name: " + names[0]);
	}

	private static Object convert(Object value, Class<?> type)
	{
		if (value == null || type.isInstance(value))
			return value;
		if (value instanceof IDispatch && ((IDispatch) value).target != null && type.isInstance(((IDispatch) value).target))
			return ((IDispatch) value).target;
		String s = value.toString().trim();
		if (type == String.class || type == Object.class) return value.toString();
		if (type == int.class || type == Integer.class) return Integer.valueOf(s);
		if (type == long.class || type == Long.class) return Long.valueOf(s);
		if (type == short.class || type == Short.class) return Short.valueOf(s);
		if (type == byte.class || type == Byte.class) return Byte.valueOf(s);
		if (type == double.class || type == Double.class) return Double.valueOf(s);
		if (type == float.class || type == Float.class) return Float.valueOf(s);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
		throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
	}
}
