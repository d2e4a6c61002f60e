/*
 * Builds an XML description of a COM object's type library. Starting from the dispatch's type
 * info, it visits every type info in the library. For each plain function other than the IUnknown
 * and IDispatch methods, it appends a tuple/old/function element holding the function name, its
 * return type and its numbered parameters, with types mapped to Java-like names by getJavaType.
 * The current type info and the target document are kept in fields between getTypeInfo and
 * getFuncDesc, so calls made at the same time on one instance overwrite each other's state.
 */
package com.valmeren.applicationconnector.comcall;

import com.valmeren.xml.nom.Document;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.ITypeInfo;
import jp.ne.so_net.ga2.no_ji.jcom.ITypeLib;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;

public class TypeInformation {
	/**
	 * Reassigned to each type info of the library in turn; getFuncDesc reads the current one.
	 */
	private ITypeInfo typeInfo;
	private Document document;

	/**
	 * Returns a typeInfoResponse element created in doc but not attached; the caller appends it
	 * where it is needed.
	 */
	public int getTypeInfo(IDispatch dispatch, Document doc) throws JComException {
		this.typeInfo = dispatch.getTypeInfo();
		ITypeLib iTypeLib = this.typeInfo.getTypeLib();
		int cTypeInfoCount = iTypeLib.getTypeInfoCount();
		this.document = doc;
		int typeInfoResponse = doc.createElement("typeInfoResponse");
		// A library with no type infos yields an empty typeInfoResponse element.
		for (int cTypeInfo = 0; cTypeInfo < cTypeInfoCount; cTypeInfo++) {

			this.typeInfo = iTypeLib.getTypeInfo(cTypeInfo);
			getFuncDesc(typeInfoResponse);
		}
		return typeInfoResponse;
	}

	private void getFuncDesc(int typeInfoResponse) throws JComException {
		ITypeInfo.TypeAttr tAttr = this.typeInfo.getTypeAttr();
		int FuncCount = tAttr.getFuncs();
		for (int cFunc = 0; cFunc < FuncCount; cFunc++) {
			ITypeInfo.FuncDesc fDesc = this.typeInfo.getFuncDesc(cFunc);
			if (fDesc != null) {
				// Invoke kind 1 is the plain function kind, so property getters and setters are
				// not listed.
				if (fDesc.getInvokeKind() == 1) {
					// Skip the standard IUnknown and IDispatch methods
					if (!"FUNC QueryInterface([in]VT_PTR+VT_USERDEFINED(1000000):GUID riid,[out]VT_PTR+VT_PTR+VT_VOID ppvObj)VT_VOID".equals(fDesc.toString())) {
						if (!"FUNC AddRef()VT_UI4".equals(fDesc.toString())) {
							if (!"FUNC Release()VT_UI4".equals(fDesc.toString()) && !"FUNC GetTypeInfoCount([out]VT_PTR+VT_UINT pctinfo)VT_VOID".equals(fDesc.toString()) && !"FUNC GetTypeInfo([in]VT_UINT itinfo,[in]VT_UI4 lcid,[out]VT_PTR+VT_PTR+VT_VOID pptinfo)VT_VOID".equals(fDesc.toString()) && !"FUNC GetIDsOfNames([in]VT_PTR+VT_USERDEFINED(2000000):GUID riid,[in]VT_PTR+VT_PTR+VT_I1 rgszNames,[in]VT_UINT cNames,[in]VT_UI4 lcid,[out]VT_PTR+VT_I4 rgdispid)VT_VOID".equals(fDesc.toString()) && !"FUNC Invoke([in]VT_I4 dispidMember,[in]VT_PTR+VT_USERDEFINED(2000000):GUID riid,[in]VT_UI4 lcid,[in]VT_UI2 wFlags,[in]VT_PTR+VT_USERDEFINED(2000064):DISPPARAMS pdispparams,[out]VT_PTR+VT_VARIANT pvarResult,[out]VT_PTR+VT_USERDEFINED(20000c8):EXCEPINFO pexcepinfo,[out]VT_PTR+VT_UINT puArgErr)VT_VOID".equals(fDesc.toString())) {
								int tuple = this.document.createElement("tuple", typeInfoResponse);
								int old = this.document.createElement("old", tuple);
								int functionNode = this.document.createElement("function", old);
								String[] sDispID = fDesc.getNames();
								// Only the first entry of getNames is used, as the function name.
								this.document.createTextElement("name", sDispID[0], functionNode);
								String arg_type = getJavaType(fDesc.getFunc().getTypeDesc());
								this.document.createTextElement("dataType", arg_type, functionNode);
								ITypeInfo.ElemDesc[] elemDesc = fDesc.getParams();
								int parameters = this.document.createElement("parameters", functionNode);
								if (elemDesc != null) {
									for (int cElem = 0; cElem < elemDesc.length; cElem++) {
										// Parameters are named by their 1-based position, so the
										// third becomes param3, whatever name it was declared
										// with.
										int cnt = cElem + 1;
										int parameter = this.document.createElement("parameter", parameters);
										this.document.createTextElement("name", new StringBuffer().append("param").append(Integer.toString(cnt++)).toString(), parameter);

										String dataType = getJavaType(elemDesc[cElem].getTypeDesc());
										this.document.createTextElement("dataType", dataType, parameter);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private String getJavaType(String type) throws JComException {
		if (type.equals("VT_INT"))
			return "int";
		if (type.equals("VT_UI1"))
			return "byte";
		if (type.equals("VT_I2"))
			return "short";
		if (type.equals("VT_I4"))
			return "int";
		if (type.equals("VT_R4"))
			return "float";
		if (type.equals("VT_R8"))
			return "double";
		if (type.equals("VT_BSTR"))
			return "string";
		if (type.equals("VT_VOID"))
			return "void";
		if (type.equals("VT_VARIANT"))
			return "Object";
		if (type.equals("VT_BOOL"))
			return "boolean";
		if (type.equals("VT_DISPATCH"))
			return "IDispatch";
		if (type.equals("VT_UNKNOWN"))
			return "IUnknown";
		if (type.equals("VT_DATE"))
			return "date";
		if (type.equals("VT_PTR+VT_I4"))
			return "int[]";
		if (type.equals("VT_PTR+VT_R8"))
			return "double[]";
		if (type.equals("VT_PTR+VT_BOOL"))
			return "boolean[]";
		if (type.equals("VT_PTR+VT_BSTR"))
			return "String[]";
		if (type.startsWith("VT_PTR+VT_USERDEFINED")) {
			String clsname = type.substring(type.indexOf(':') + 1);
			return new StringBuffer().append("@@@").append(clsname).toString();
		}
		// A user-defined type that is not behind a pointer is reported as int.
		if (type.startsWith("VT_USERDEFINED"))
			return "int";
		// Any other type keeps its own text behind the @@@ marker, e.g. VT_I8 becomes @@@VT_I8.
		return new StringBuffer().append("@@@").append(type).toString();
	}
}
