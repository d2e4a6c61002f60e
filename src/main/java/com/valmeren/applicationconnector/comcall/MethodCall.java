package com.valmeren.applicationconnector.comcall;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;

/**
 * One call of a method of a COM object. The arguments are the parameter elements of the
 * implementation, in their order, converted to the types that the object's type information
 * gives for the method; the result goes into the response as tuple/old/<method>.
 */
class MethodCall {
	private final int response;
	private final Document document;
	private String progID;
	private int typeInfo;
	private String methodName;
	private int parameters;

	MethodCall(int response) {
		this.response = response;
		this.document = Node.getDocument(response);
	}

	void setClass(int classNode) {
		progID = Node.getData(classNode, "");
	}

	void setTypeInfo(int typeInfoNode) {
		typeInfo = typeInfoNode;
	}

	void setMethod(int methodNode) {
		methodName = Node.getData(methodNode, "").trim();
	}

	void setParameters(int parametersNode) {
		parameters = parametersNode;
	}

	void invoke(IDispatch dispatch) throws JComException {
		if (methodName.length() == 0)
			throw new JComException("No method specified for " + progID);
		int function = 0;
		int[] functions = Find.match(typeInfo, "?<function>");
		Vector params = new Vector();
		for (int p = Node.getFirstChild(parameters); p != 0; p = Node.getNextSibling(p))
			if (Node.getLocalName(p) != null)
				params.addElement(Integer.valueOf(p));
		for (int i = 0; i < functions.length && function == 0; i++) {
			if (methodName.equals(Node.getDataElement(functions[i], "name", ""))
					&& Find.match(functions[i], "<function><parameters><parameter>").length == params.size())
				function = functions[i];
		}
		if (function == 0)
			throw new JComException("Unknown method " + methodName + " with " + params.size() + " parameters");
		int[] types = Find.match(function, "<function><parameters><parameter><dataType>");
		Object[] args = new Object[params.size()];
		for (int i = 0; i < args.length; i++)
			args[i] = toValue(Node.getData(((Integer) params.elementAt(i)).intValue(), ""), Node.getData(types[i], ""));
		Object result = dispatch.method(methodName, args);

		int tuple = document.createElement("tuple", response);
		int old = document.createElement("old", tuple);
		int businessElement = document.createElement(methodName, old);
		if (result != null && !"void".equals(Node.getDataElement(function, "dataType", "")))
			document.createTextElement(methodName, result.toString(), businessElement);
		for (int i = 0; i < args.length; i++) {
			int node = ((Integer) params.elementAt(i)).intValue();
			Node.duplicateAndAppendToChildren(node, node, businessElement);
		}
	}

	private static Object toValue(String text, String dataType) throws JComException {
		String s = text.trim();
		try {
			if (dataType.equals("int"))
				return Integer.valueOf(s);
			if (dataType.equals("short"))
				return Short.valueOf(s);
			if (dataType.equals("byte"))
				return Byte.valueOf(s);
			if (dataType.equals("float"))
				return Float.valueOf(s);
			if (dataType.equals("double"))
				return Double.valueOf(s);
			if (dataType.equals("boolean"))
				return Boolean.valueOf(s);
		} catch (NumberFormatException e) {
			throw new JComException("Invalid " + dataType + " value: " + text);
		}
		return text;
	}
}
