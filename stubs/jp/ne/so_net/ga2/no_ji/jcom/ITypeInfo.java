// Stand-in for the COM bridge's ITypeInfo: describes the public methods of a stand-in automation
// object's Java class as dispatch functions with VT_ types.
package jp.ne.so_net.ga2.no_ji.jcom;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ITypeInfo
{
	private final Method[] methods;

	ITypeInfo(Class<?> type)
	{
		List<Method> list = new ArrayList<Method>();
		for (Method m : type.getMethods())
			if (m.getDeclaringClass() != Object.class)
				list.add(m);
		methods = list.toArray(new Method[0]);
		// The functions are ordered by name and then parameter count. This order comes from the
		// stub's sorting, not from any type library.
		Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
	}

	public ITypeLib getTypeLib() throws JComException
	{
		return new ITypeLib(this);
	}

	public TypeAttr getTypeAttr() throws JComException
	{
		return new TypeAttr(methods.length);
	}

	public FuncDesc getFuncDesc(int index) throws JComException
	{
		if (index < 0 || index >= methods.length)
			throw new JComFailException("TYPE_E_ELEMENTNOTFOUND");
		return new FuncDesc(methods[index]);
	}

	static String vt(Class<?> c)
	{
		if (c == void.class) return "VT_VOID";
		if (c == int.class || c == Integer.class) return "VT_I4";
		if (c == short.class || c == Short.class) return "VT_I2";
		if (c == byte.class || c == Byte.class) return "VT_UI1";
		if (c == float.class || c == Float.class) return "VT_R4";
		if (c == double.class || c == Double.class) return "VT_R8";
		if (c == boolean.class || c == Boolean.class) return "VT_BOOL";
		if (c == String.class) return "VT_BSTR";
		if (c == java.util.Date.class) return "VT_DATE";
		if (c == Object.class) return "VT_VARIANT";
		if (c == int[].class) return "VT_PTR+VT_I4";
		if (c == double[].class) return "VT_PTR+VT_R8";
		if (c == boolean[].class) return "VT_PTR+VT_BOOL";
		if (c == String[].class) return "VT_PTR+VT_BSTR";
		return "VT_DISPATCH";
	}

	public static class TypeAttr
	{
		private final int funcs;

		TypeAttr(int funcs)
		{
			this.funcs = funcs;
		}

		public int getFuncs()
		{
			return funcs;
		}
	}

	public static class ElemDesc
	{
		private final String typeDesc;

		ElemDesc(String typeDesc)
		{
			this.typeDesc = typeDesc;
		}

		public String getTypeDesc()
		{
			return typeDesc;
		}
	}

	public static class FuncDesc
	{
		private final Method method;

		FuncDesc(Method method)
		{
			this.method = method;
		}

		/** 1 is INVOKE_FUNC: every described member is a plain method. */
		public int getInvokeKind()
		{
			return 1;
		}

		public String[] getNames()
		{
			// Parameters get the made-up names p1, p2 and so on, where a real type library gives
			// the names it declares.
			String[] names = new String[method.getParameterCount() + 1];
			names[0] = method.getName();
			for (int i = 1; i < names.length; i++)
				names[i] = "p" + i;
			return names;
		}

		public ElemDesc getFunc()
		{
			return new ElemDesc(vt(method.getReturnType()));
		}

		public ElemDesc[] getParams()
		{
			Class<?>[] types = method.getParameterTypes();
			if (types.length == 0)
				return null;
			ElemDesc[] params = new ElemDesc[types.length];
			for (int i = 0; i < types.length; i++)
				params[i] = new ElemDesc(vt(types[i]));
			return params;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder("FUNC ").append(method.getName()).append('(');
			Class<?>[] types = method.getParameterTypes();
			for (int i = 0; i < types.length; i++)
				sb.append(i == 0 ? "" : ",").append("[in]").append(vt(types[i])).append(" p").append(i + 1);
			return sb.append(')').append(vt(method.getReturnType())).toString();
		}
	}
}
