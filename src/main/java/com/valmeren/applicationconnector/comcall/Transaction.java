/*
 * Handles COMCall SOAP requests in one of two ways: it calls a method on a COM object through its
 * dispatch interface, or, for a GetTypeInfo request, it returns a description of the object's type
 * library. For a call, process copies the method implementation XML and fills each request child's
 * content into the matching parameter. It then hands the progID, type info, method and parameters
 * to MethodCall, which writes into the response node. Failures become SOAP faults with an error
 * code. The finally block releases the manager, marks it released and deletes the implementation
 * copy.
 */
package com.valmeren.applicationconnector.comcall;

import com.valmeren.applicationconnector.outlook.Manager;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.JComFailException;

class Transaction implements ApplicationTransaction {
	/**
	 * Passed to every IDispatch created here; it is pushed before a request only when an earlier
	 * request left it released, and the finally block releases it again.
	 */
	private Manager manager;
	static CordysLogger comLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.COMCallService");

	public Transaction(Manager manager) {
		this.manager = manager;
	}

	public void commit() {
	}

	public void abort() {
	}

	/**
	 * The match is exact and case-sensitive; a null name gives false.
	 */
	public boolean canProcess(String methodName) {
		return "COMCall".equals(methodName);
	}

	public boolean process(BodyBlock bodyIn, BodyBlock bodyOut) {
		int mResponseNode = bodyOut.getXMLNode();
		int mRequest = bodyIn.getXMLNode();
		
		// The first child is either the progID text of a GetTypeInfo request or the first
		// parameter element, whose siblings the copy loop walks.
		int class_or_cmd = Node.getFirstChild(mRequest);
		Document doc = null;
		int tmp_impl = 0;
		try {
			if (comLogger.isInfoEnabled()) {
				comLogger.info("Request received to COM Call Service is ..." + Node.writeToString(mRequest, true));
			}

			TypeInformation ti = new TypeInformation();
			if (manager != null) {
				if ((manager.getReleasedState()) && (manager != null))
					manager.push();
			}
			String reqName = Node.getLocalName(mRequest);
			// GetTypeInfo needs no method implementation: the request text is the progID, and the
			// whole type library is described and appended to the response.
			if ((reqName != null) && (reqName.equals("GetTypeInfo"))) {
				doc = Node.getDocument(class_or_cmd);
				String progID = Node.getData(class_or_cmd).trim();
				// A blank progID returns false with fault code WCP-5-0002 and no COM object is
				// created.
				if ((progID == null) || (progID.length() <= 0)) {
					if (comLogger.isErrorEnabled())
						comLogger.error("Missing progID");
					int fault = bodyOut.createSOAPFault("Server.NotImplemented", "Missing progID");
					doc.createTextElement("exception", "Missing progID", fault);
					doc.createTextElement("errorcode", "WCP-5-0002", fault);
					doc.createTextElement("errordescription", "Incorrect request protocol", fault);
					return false;
				}
				IDispatch dispatch = new IDispatch(this.manager, progID);
				int typeInfo = ti.getTypeInfo(dispatch, doc);
				Node.appendToChildren(typeInfo, mResponseNode);
				return true;
			}
			// The implementation is duplicated so this request's parameter values go into a
			// private copy; the copy is deleted in finally.
			int proto = bodyIn.getMethodDefinition().getImplementation();
			tmp_impl = Node.duplicate(proto);
			// Copy each request parameter into the matching parameter of the implementation copy
			while (class_or_cmd != 0) {
				String name = Node.getLocalName(class_or_cmd);
				// For a request child named amount, the path becomes fChild<parameters><amount>,
				// the child of the implementation's parameters element with the same name.
				int parm = Find.firstMatch(tmp_impl, new StringBuffer().append("fChild<parameters><").append(name).append(">").toString());
				// The content of the request element, starting at its first child, is duplicated
				// into that parameter.
				Node.duplicateAndAppendToChildren(Node.getFirstChild(class_or_cmd), 0, parm);
				class_or_cmd = Node.getNextSibling(class_or_cmd);
			}
			doc = Node.getDocument(tmp_impl);
			MethodCall methodcall = new MethodCall(mResponseNode);
			
			int cls = Find.firstMatch(tmp_impl, "fChild<progID>");
			methodcall.setClass(cls);
			String progID = Node.getData(cls);
			IDispatch dispatch = new IDispatch(this.manager, progID);
			
			// The type library description is built for every call, not only GetTypeInfo, and is
			// given to MethodCall with the progID, method and parameter nodes.
			int tinfo = ti.getTypeInfo(dispatch, doc);
			methodcall.setTypeInfo(tinfo);
			
			int mtd = Find.firstMatch(tmp_impl, "fChild<method>");
			methodcall.setMethod(mtd);
			
			int parms = Find.firstMatch(tmp_impl, "fChild<parameters>");
			methodcall.setParameters(parms);
			
			// MethodCall writes its result into mResponseNode, passed to its constructor; JCom
			// errors raised here become fault WCP-5-0001 below.
			methodcall.invoke(dispatch);
		} catch (JComFailException jf) {
			if (comLogger.isErrorEnabled()) {
				comLogger.error("com fail exception in com call", jf);
			}
			int fault = bodyOut.createSOAPFault("Server.NotImplemented", "Failed to call the method");
			doc.createTextElement("exception", "" + jf, fault);
			doc.createTextElement("errorcode", "WCP-5-0001", fault);
			doc.createTextElement("errordescription", "Unable to invoke the specified method", fault);
			return false;
		} catch (JComException jc) {
			if (comLogger.isErrorEnabled()) {
				comLogger.error("com fail exception in com call", jc);
			}
			int fault = bodyOut.createSOAPFault("Server.NotImplemented", "Failed to call the method");
			doc.createTextElement("exception", "" + jc, fault);
			doc.createTextElement("errorcode", "WCP-5-0001", fault);
			doc.createTextElement("errordescription", "Unable to invoke the specified method", fault);
			return false;
		} catch (Exception e) {
			if (comLogger.isErrorEnabled()) {
				comLogger.error("Exception in com call", e);
			}
			int fault = bodyOut.createSOAPFault("Server.NotImplemented", "UnKnown Error");
			// This branch falls back to the fault's own document because the exception may be
			// thrown before doc is assigned, for example while reading the request.
			if (doc == null)
				doc = Node.getDocument(fault);
			doc.createTextElement("exception", "" + e, fault);
			doc.createTextElement("errorcode", "WCP-5-0023", fault);
			doc.createTextElement("errordescription", "Unknown Error", fault);
			return false;
		} finally {
			// Runs on every exit, including the early GetTypeInfo and fault returns.
			this.manager.release();
			this.manager.setReleasedState(true);
			if (tmp_impl != 0)
				Node.delete(tmp_impl);
			doc = null;
		}
		// Only the COM call path reaches this log; GetTypeInfo and every fault return earlier.
		if (comLogger.isInfoEnabled()) {
			comLogger.info("Response from COM Call Service is ..." + Node.writeToString(mResponseNode, true));
		}

		return true;
	}
}
