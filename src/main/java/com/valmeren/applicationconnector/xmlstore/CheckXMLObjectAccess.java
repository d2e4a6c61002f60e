package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.security.ac.ACLException;
import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.security.ac.AccessControlRequest;
import com.valmeren.security.ac.Registration;
import com.valmeren.util.logger.CordysLogger;

/**
 * This class is used to check whether the user has proper permission on an xml object on X-Store.
 */
public class CheckXMLObjectAccess {

	/**
	 * The method used to check the object.
	 */
	private String method;

	/**
	 * The object used to check the ACL.
	 */
	private AccessControlObject accessControlObject;

	/**
	 * Creates a checker for the given method and access control object.
	 * @param method
	 * @param accessControlObject
	 */
	public CheckXMLObjectAccess(String method, AccessControlObject accessControlObject) {
		// initialize
		this.accessControlObject = accessControlObject;
		this.method = method;
	}

	/**
	 * Checks whether the given permission is open for the current request.
	 * @param permission 
	 * @param accessControlRequest 
	 * @param registration 
	 * @return -true if permission is open.
	 */
	boolean hasAccess(int permission, AccessControlRequest accessControlRequest,
			Registration registration) {
		try {
			accessControlRequest.setMethod(method);
			// An ACL exception is only logged. The answer then depends on whatever state the
			// request has after the failed evaluation.
			registration.evaluate(accessControlObject, accessControlRequest);
		} catch (ACLException aclException) {
			CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");
			if (xmlstoreLogger.isErrorEnabled()) {
				xmlstoreLogger.error("ACL Exception", aclException);
			}
		}
		// Only the given permission bit is tested, and a closed or unevaluated request yields
		// false.
		if (accessControlRequest.isOpen(permission)) {
			return true;
		}
		return false;
	}
}
