/*
 * Checks web service requests against the loaded security policy through a lazily created
 * singleton. checkPermission builds an inner context from the permission and the policy root node
 * and asks it for a verdict. It stores the verdict on the permission, records the permission in
 * the Permissions cache, and throws SecurityException on denial. The context applies a
 * deny-then-grant rule, and a named service can match before any method sets are checked.
 */
package com.valmeren.security.sandbox;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.XMLException;

import java.util.Arrays;
import java.util.List;

/**
 * Checks permissions of web service requests against the security policy
 */
public class AccessController {

	private static AccessController accessController;

	private Policy policy;

	private Permissions permissions;

	/**
	 * AccessController method creates an object for this class. This method
	 * enable to create the AccessController class as a singleton object.
	 */
	public static synchronized AccessController getAccessController()
			throws SecurityException {
		// Class-level synchronization makes the null check and the creation atomic, so concurrent
		// first calls share one instance; any exception is rethrown as a new SecurityException
		// that carries only its text.
		try {
			if (accessController == null) {
				accessController = new AccessController();
			}
		} catch (Exception exception) {
			throw new SecurityException(exception.toString());
		}
		return accessController;
	}

	/**
	 * Constructor for the AccessController object
	 */
	protected AccessController() throws SecurityException {
		try {
			// Constructing a Policy loads the policy file, and constructing Permissions starts its
			// cache-clearing thread.
			policy = new Policy();
			permissions = new Permissions();
		} catch (XMLException xmlException) {
			throw new SecurityException(xmlException.getMessage(), xmlException
					.getCause());
		}
	}

	/**
	 * Checks the permission against the policy, records the result and throws
	 * a SecurityException if it is denied
	 */
	public void checkPermission(Permission permission)
			throws SecurityException {
		AccessControllerContext accessControllerContext = new AccessControllerContext(
				permission, policy);
		boolean isAllowed = accessControllerContext.isAllowed();
		// The verdict is set before caching, so the cached entry carries the result even for a
		// denied request that then throws.
		permission.setAllowed(isAllowed);
		permissions.addPermission(permission);
		if (!isAllowed) {
			throw new SecurityException("Permission denied for "
					+ permission.getSOAPMethod());
		}
	}

	class AccessControllerContext {

		private String user;

		private String namespace;

		private String method;

		private String service;

		private int policyNode;

		private static final String ALL_NAMESPACE = "*";

		private static final String GRANT = "grant";

		private static final String DENY = "deny";

		AccessControllerContext(Permission permission, Policy policy) {
			this.user = permission.getUser();
			this.namespace = permission.getNamespace();
			this.method = permission.getSOAPMethod();
			this.service = permission.getService();
			this.policyNode = policy.getPolicyNode();
		}

		private boolean hasAccess(String user, String namespace, String method,
				String type) {
			String match = "?<security><" + type + "><object  dn=\"" + user
					+ "\">";
			// A lookup result of zero or less means there is no object entry for this user, so the
			// search falls back to the wildcard object entry.
			int objectNode = Find.firstMatch(policyNode, match);
			if (objectNode <= 0) {
				user = ALL_NAMESPACE;
				objectNode = Find.firstMatch(policyNode,
						("?<security><" + type + "><object dn=\"" + user + "\">"));
			}

			if (objectNode > 0) {
				int methodSetNode = Find.firstMatch(objectNode,
						("?<object  dn=\"" + user + "\"><methodset namespace=\"" + namespace + "\">"));
				if (methodSetNode > 0) {
					// The request matches when the method set for its namespace lists the method
					// itself or the wildcard; otherwise a method set for the wildcard namespace
					// matches any method.
					String[] methods = Find.data(methodSetNode,
							"fChild<method>");
					List list = Arrays.asList(methods);
					methods = (String[]) list.toArray(methods);
					if (list.contains(method) || list.contains("*")) {
						return true;
					}
				}
				if (Find.firstMatch(objectNode,
								("?<object  dn=\"" + user + "\"><methodset namespace=\"" + ALL_NAMESPACE + "\">")) > 0) {
					Find.firstMatch(objectNode,
							("?<object  dn=\"" + user + "\"><methodset namespace=\"" + ALL_NAMESPACE + "\">"));
					return true;
				}
			} 
			return false;
		}

		private boolean isAllowed() {
			// A null or empty service, which is what Permission returns by default, uses only the
			// method-based check.
			if (service != null && !service.equals("")) {
				if (!hasAccess(user, namespace, method, service, DENY)) {
					return true;
				}
				return hasAccess(user, namespace, method, service, GRANT);
			}
			if (!hasAccess(user, namespace, method, DENY)) {
				return true;
			}
			return hasAccess(user, namespace, method, GRANT);
		}

		private boolean hasAccess(String user, String namespace, String method,
				String service, String type) {
			String match = "?<security><" + type + "><object  dn=\"" + user
					+ "\">";
			int objectNode = Find.firstMatch(policyNode, match);
			if (objectNode <= 0) {
				user = ALL_NAMESPACE;
				objectNode = Find.firstMatch(policyNode,
						("?<security><" + type + "><object dn=\"" + user + "\">"));
			}

			if (objectNode > 0) {
				// A service entry under the matched object entry is enough on its own; without
				// one, the method-set check decides.
				if (Find.firstMatch(objectNode,
						("?<object  dn=\"" + user + "\"><service dn=\""
								+ service + "\">")) > 0) {
					return true;
				}
				return hasAccess(user, namespace, method, type);
			}
			return false;
		}
	}
}
