// Stand-in for the .NET runtime that the .NET call connector's native Invoke hands requests to
// (no .NET host on this machine). The implementation names a type (<class>, mapped to a Java
// class through the system property "dotnet.type.<class>", else taken as a Java class name) and a
// public static <method>; the request's child elements are the arguments, in order, converted to
// the method's parameter types; the result is written to the response as <method>Result.
package com.valmeren.applicationconnector.dotnet;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DotNetRuntime
{
	public static boolean invoke(int request, int response, int implementation)
	{
		String type = Node.getData(Find.firstMatch(implementation, "?<class>"), "").trim();
		String methodName = Node.getData(Find.firstMatch(implementation, "?<method>"), "").trim();
		List<String> args = new ArrayList<String>();
		for (int c = Node.getFirstChild(request); c != 0; c = Node.getNextSibling(c))
			if (Node.getLocalName(c) != null)
				args.add(Node.getData(c, ""));
		Class<?> clazz;
		try
		{
			clazz = Class.forName(System.getProperty("dotnet.type." + type, type));
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			return false;  // the assembly or type cannot be loaded
		}
		for (Method m : clazz.getMethods())
		{
			if (!m.getName().equals(methodName) || m.getParameterCount() != args.size() || !Modifier.isStatic(m.getModifiers()))
				continue;
			Object[] values = new Object[args.size()];
			Class<?>[] types = m.getParameterTypes();
			try
			{
				for (int i = 0; i < values.length; i++)
					values[i] = convert(args.get(i), types[i]);
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			try
			{
				Object result = m.invoke(null, values);
				Node.createTextElement(methodName + "Result", result == null ? "" : result.toString(), response);
				return true;
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				Node.createTextElement("exception", String.valueOf(e.getTargetException()), response);
				return false;
			}
			catch (IllegalAccessException e)
			{
				return false;
			}
		}
		return false;
	}

	private static Object convert(String s, Class<?> type)
	{
		String t = s.trim();
		if (type == String.class || type == Object.class) return s;
		if (type == int.class || type == Integer.class) return Integer.valueOf(t);
		if (type == long.class || type == Long.class) return Long.valueOf(t);
		if (type == double.class || type == Double.class) return Double.valueOf(t);
		if (type == float.class || type == Float.class) return Float.valueOf(t);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(t);
		throw new IllegalArgumentException(type.getName());
	}
}
