/*
 * Applies the policy's deny-then-grant rule to a single permission and also serves as a unit of
 * work for the thread pool dispatcher. isAllowed passes a request when no deny entry matches it,
 * and otherwise only when a grant entry matches. hasAccess finds the object entry for the user, or
 * for the wildcard user, and then looks for a matching method set. The one-argument constructor
 * sets only the policy node and leaves user, namespace and method null.
 */
package com.valmeren.security.sandbox;

import com.valmeren.util.threadpool.Dispatcher;
import com.valmeren.util.threadpool.Work;
import com.valmeren.xml.nom.Find;

import java.util.Arrays;
import java.util.List;

/**
 * Evaluates a permission against the security policy
 * 
 */
public class AccessControllerContext implements Work {

	private String user;

	private String namespace;

	private String method;

	private int policyNode;

	private static final String ALL_NAMESPACE = "*";

	private static final String GRANT = "grant";

	private static final String DENY = "deny";

	AccessControllerContext(Permission permission, Policy policy) {
		this.user = permission.getUser();
		this.namespace = permission.getNamespace();
		this.method = permission.getSOAPMethod();
		this.policyNode = policy.getPolicyNode();
	}
	
	AccessControllerContext(Policy policy){
		this.policyNode = policy.getPolicyNode();
	}
	
	private boolean hasAccess(String user, String namespace, String method,
			String type) {
		String match = "?<security><" + type + "><object  dn=\"" + user
				+ "\">";
		int objectNode = Find.firstMatch(policyNode, match);
		// Only a lookup result of exactly zero counts as no entry for this user and switches the
		// search to the wildcard object entry.
		if (objectNode == 0) {
			user = ALL_NAMESPACE;
			objectNode = Find.firstMatch(policyNode,
					("?<security><" + type + "><object dn=\"" + user + "\">"));
		}

		if (objectNode > 0) {
			int methodSetNode = Find.firstMatch(objectNode,
					("?<object  dn=\"" + user + "\"><methodset namespace=\""
							+ namespace + "\">"));
			if (methodSetNode > 0) {
				String[] methods = Find.data(methodSetNode,
						"fChild<method>");
				// A method set with no method children matches nothing; the wildcard-namespace set
				// is tried only when no set exists for the request namespace.
				if (methods != null && methods.length > 0) {
					List list = Arrays.asList(methods);
					methods = (String[]) list.toArray(methods);
					if (list.contains(method) || list.contains("*")) {
						return true;
					}
				}
			} else {
				if (Find.firstMatch(objectNode,
						("?<object  dn=\"" + user
								+ "\"><methodset namespace=\"" + ALL_NAMESPACE
								+ "\">")) > 0) {
					Find.firstMatch(objectNode,
							("?<object  dn=\"" + user
							+ "\"><methodset namespace=\"" + ALL_NAMESPACE
							+ "\">"));
					return true;
				}
			}
		}
		return false;
	}

	boolean isAllowed() {
		if (!hasAccess(user, namespace, method, DENY)) {
			return true;
		}
		return hasAccess(user, namespace, method, GRANT);
	}
	
	public void execute(){
		System.out.println("Before Executing");
		hasAccess("cn=jdoe,cn=authenticated users,cn=acme,o=acme.example",
				"http://schemas.acme.example/1.0/ldap", "Update", "deny");
	}

	public static void main(String[] args) throws Exception {
		// Queues thirty works on the dispatcher, then waits for input on standard input so the
		// pool can run them before the program prints DONE.
		Dispatcher dispatcher = new Dispatcher("test", 10, 256, 0, 60 * 30 * 1000L);
		for(int i=0;i<30;i++){
			dispatcher.addWork(new AccessControllerContext(new Policy()));
		}
		System.in.read();
		System.out.println("DONE");
	}
}
