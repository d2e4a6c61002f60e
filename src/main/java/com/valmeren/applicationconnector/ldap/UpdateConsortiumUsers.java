/*
 * Handles an UpdateConsortiumUsers request that adds, changes or removes consortium user entries
 * in an LDAP directory, one request tuple at a time. prepare runs an inner LDAPUpdate for each
 * tuple. Each LDAPUpdate builds the entry DN from the name and consortium values, checks the
 * directory, and records either a new entry, a list of attribute modifications or a delete. The
 * first tuple that fails stops the request with a SOAP fault in the response. commit must only run
 * after prepare returned true; it replays the prepared changes in tuple order and drops each
 * written DN from the directory cache. The LDAPUpdate instances share the enclosing method's
 * response, directory connection and transaction, and they write fault details and error elements
 * into the request tree.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.StringSorter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class UpdateConsortiumUsers extends LDAPMethod {
	/**
	 * One prepared change per request tuple, filled by prepare in tuple order and replayed by
	 * commit; it is never assigned when the request has no tuple.
	 */
	private LDAPUpdate[] updates;
	static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

	/**
	 * Returns true only when the connection is bound and every tuple prepared without a fault; on
	 * false the response already holds a SOAP fault. A request with no tuple child fails without
	 * any directory access.
	 */
	boolean prepare() {
		/* First make sure of at least one tuple */
		int[] tuples = Find.match(requestInterface, "fChild<tuple>");

		if (tuples.length == 0) {
			int soapDetails = response.createSOAPFault(
					"Server.Application",
					"Specify at least one tuple for the UpdateConsortiumUsers request.");

			Node
					.getDocument(soapDetails)
					.createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);

			Node.getDocument(soapDetails).createTextElement("errordescription",
					"Invalid credentials", soapDetails);

			return false;
		} else {
			// Made before any tuple is prepared; on success its children are appended to the
			// response node, and every path in this branch deletes it before returning.
			int dummy = Node.duplicate(requestInterface);

			/* Prepare all tuples and return error at first problem tuple. */
			updates = new LDAPUpdate[tuples.length];

			// Tuples are prepared only over a bound connection, since preparation reads the
			// directory.
			if (directory.getConnection().isBound()) {
				for (int i = 0; i < tuples.length; i++) {
					updates[i] = new LDAPUpdate(tuples[i]);

					// A non-zero result is the handle of the fault detail created by
					// LDAPUpdate.prepare; zero means the tuple is ready to commit.
					int detail = updates[i].prepare();

					if (detail != 0) {
						// Attaches the tuples from the failing one through the last one to the
						// fault detail. Tuples before it were already prepared and their
						// notifications stay added.
						Node.appendToChildren(tuples[i], tuples[tuples.length - 1], detail);
						Node.delete(dummy);

						return false;
					}

					// Registers the entry DN with the transaction during prepare, before any
					// directory write happens in commit.
					transaction.addNotification(updates[i].dn);
				}

				Node.appendToChildren(Node.getFirstChild(dummy), Node.getLastChild(dummy), response
						.getXMLNode());
				Node.delete(dummy);

				return true;
			} else {
				// An unbound connection gets the same fault text and codes as an empty request,
				// with all tuples attached to the fault detail.
				int soapDetails = response.createSOAPFault("Server.Application",
						"Specify at least one tuple for the UpdateConsortiumUsers request.");

				Node.appendToChildren(tuples[0], tuples[tuples.length - 1], soapDetails);
				Node.delete(dummy);
				Node
						.getDocument(soapDetails)
						.createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);

				Node.getDocument(soapDetails).createTextElement("errordescription",
						"Invalid credentials", soapDetails);

				return false;
			}
		}
	}

	/**
	 * Assumes prepare returned true, since updates is only filled there. Each LDAPUpdate.commit
	 * catches its own LDAPException, so a failed tuple does not stop later ones and earlier writes
	 * are not undone.
	 */
	void commit() {
		for (int i = 0; i < updates.length; i++) {
			updates[i].commit();
		}
	}

	/* Escapes the characters that have a special meaning inside an LDAP filter value. */
	private static String escapeFilterValue(String value) {
		// Backslash, asterisk, both parentheses and NUL each become a backslash followed by the
		// character's two-digit hex code, as LDAP search filters require; for example a(b)*
		// becomes a\28b\29\2a. A backslash already in the input is escaped too, so it cannot start
		// an escape of its own.
		StringBuffer escaped = new StringBuffer();

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}

		return escaped.toString();
	}

	/**
	 * Holds one tuple's state between prepare and commit. Which of old and new are present picks
	 * the operation: only new is an add, both is a modify, only old is a delete. commit uses the
	 * same test to choose the LDAP call.
	 */
	class LDAPUpdate {
		/**
		 * Handles of the old and new consortiumusers elements in the tuple; zero means that
		 * element is absent.
		 */
		private int original;
		private int proposal;
		private int tuple;
		int node;
		int top;
		int clazz;
		/**
		 * DN that commit writes to: the new-side DN for add and modify, the old-side DN for
		 * delete. optimisticLockCheck reads this DN too.
		 */
		String dn;
		String user;
		String consortium;
		/**
		 * Entry for the directory: built from the new element for an add, otherwise read from the
		 * server; optimisticLockCheck overwrites it with its own read of dn.
		 */
		private LDAPEntry ldapEntry;
		String originalDN;
		String proposedDN;
		String consortiumCN;
		/**
		 * LDAPModification objects collected by the modify case and sent together in one modify
		 * call at commit.
		 */
		Vector modifications = new Vector();

		LDAPUpdate(int tuple) {
			this.tuple = tuple;
		}

		/**
		 * Returns 0 when the tuple is ready to commit, otherwise the handle of the SOAP fault
		 * detail it created.
		 */
		int prepare() {
			original = Find.firstMatch(tuple, "<tuple><old><consortiumusers>");
			proposal = Find.firstMatch(tuple, "<tuple><new><consortiumusers>");

			if (original == 0 && proposal == 0) {
				int soapDetails = response.createSOAPFault(
						"Server.Application",
						"Specify at least one tuple for the UpdateConsortiumUsers request.");

				Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005",
						soapDetails);

				Node.getDocument(soapDetails).createTextElement("errordescription",
						"Invalid credentials", soapDetails);

				return soapDetails;
			} else if (original == 0) {
				/* Insert */
				user = Node.getDataElement(proposal, "name", "");
				consortiumCN = Node.getDataElement(proposal, "consortium", "");

				if (user == null || consortiumCN == null) {
					int soapDetails = response.createSOAPFault("Server.Application",
							"Specify the old and new tuples.");

					Node.getDocument(soapDetails).createTextElement("errorcode",
							"WCP-LDAP-5-0005", soapDetails);

					Node.getDocument(soapDetails).createTextElement("errordescription",
							"Invalid credentials", soapDetails);

					return soapDetails;
				}

				// The values are appended as given. For example, name ann, consortium c1 and
				// search root o=acme give consortium cn=c1,cn=consortia,o=acme and dn
				// cn=ann,cn=consortium users,cn=c1,cn=consortia,o=acme. A DN that fails isValidDN
				// is refused before any directory read.
				consortium = new StringBuffer("cn=").append(consortiumCN).append(",").append(
						"cn=consortia,").append(directory.getDirectorySearchRoot()).toString();
				dn = new StringBuffer("cn=").append(user).append(",cn=consortium users,").append(
						consortium).toString();

				if (!DN.isValidDN(dn)) {
					int soapDetails = response
							.createSOAPFault("Server.Application",
									"The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");

					Node.getDocument(soapDetails).createTextElement("errorcode",
							"WCP-LDAP-5-0005", soapDetails);

					Node.getDocument(soapDetails).createTextElement("errordescription",
							"Invalid credentials", soapDetails);

					return soapDetails;
				}

				/* The entry must not exist yet */
				try {
					// A successful read that returns a DN means the entry exists, and the insert
					// is refused. Any LDAPException, including not-found, is ignored and the
					// insert goes on.
					LDAPEntry ldapEntry = directory.getConnection().read(dn);

					if (ldapEntry.getDN() != null) {
						String msg = "Object already exists";

						int soapdetails = response.createSOAPFault("Server.Application",
								new StringBuffer("'").append(dn).append(
										"' already exists on the LDAP server.").toString());

						Node.getDocument(soapdetails).createTextElement("errorcode",
								"WCP-LDAP-5-0007", soapdetails);
						Node.getDocument(soapdetails).createTextElement("errordescription",
								"Object already exists in LDAP", soapdetails);

						return soapdetails;
					}
				} catch (LDAPException le) {
				}

				/* The referenced user must exist */
				String orgDN = Node.getDataElement(proposal, "userdn", "");

				// userdn must name an existing entry; a read failure of any kind is reported as a
				// missing user.
				try {
					directory.getConnection().read(orgDN);
				} catch (LDAPException ldapException) {
					String msg = "User does not exist in LDAP";

					int soapdetails = response.createSOAPFault("Server.Application",
							new StringBuffer("'").append(orgDN).append(
									"' does not exist on the LDAP server.").toString());

					Node.getDocument(soapdetails).createTextElement("errorcode",
							"WCP-LDAP-5-0007", soapdetails);
					Node.getDocument(soapdetails).createTextElement("errordescription",
							"Specified user does not exists in LDAP", soapdetails);

					return soapdetails;
				}

				try {
					// The value placed in the filter is userdn after two getParent calls, escaped
					// with escapeFilterValue.
					String org = DN.getDN(orgDN).getParent().getParent().toString();

					String filter = new StringBuffer("(&(objectclass=busconsortium)(o=")
							.append(escapeFilterValue(org)).append("))").toString();

					// Searches the whole subtree under the consortium DN for a busconsortium entry
					// whose o attribute matches that value; no match refuses the insert. An
					// LDAPException here is ignored and the insert continues.
					LDAPSearchResults consortiumUser = directory.getConnection().search(consortium,
							LDAPConnection.SCOPE_SUB, filter, null, false);

					if (!consortiumUser.hasMore()) {
						String msg = "Organization does not exists in consortium";

						int detail = response.createSOAPFault("Server.Application",
								new StringBuffer("'").append(org).append(
										"' does not exist on the LDAP server.").toString());

						Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0077",
								detail);
						Node.getDocument(detail)
								.createTextElement("errordescription",
										"Specified organization does not exist in consortium",
										detail);

						return detail;
					}
				} catch (LDAPException le) {

				}

				// The new element gets the computed DN as its dn attribute, loses its consortium
				// child and gains the objectclass values top and busconsortiauser, before XMLEntry
				// builds from it the entry that commit adds.
				node = Find.firstMatch(proposal, "?<consortiumusers>");
				Node.setAttribute(node, "dn", dn);

				int consortiumNode = Find.firstMatch(proposal, "?<consortium>");
				Node.delete(consortiumNode);

				Document document = Node.getDocument(proposal);
				top = document.createTextElement("objectclass", "top", proposal);
				clazz = document.createTextElement("objectclass", "busconsortiauser", proposal);

				this.ldapEntry = XMLEntry.getEntry(proposal);
			} else {
				// Both sides are present: an update. Each side's DN is built from its own name and
				// consortium values, in the same form as for an insert.
				if (proposal != 0) {
					String originalUser = Node.getDataElement(original,
							"name", "");
					String proposedUser = Node.getDataElement(proposal,
							"name", "");
					String orginalConsortium = Node.getDataElement(original,
							"consortium", "");
					String proposedConsortium = Node.getDataElement(proposal,
							"consortium", "");

					if (originalUser == null || proposedUser == null || orginalConsortium == null
							|| proposedConsortium == null) {
						int soapDetails = response.createSOAPFault("Server.Application",
								"Specify the old and new tuples.");

						Node.getDocument(soapDetails).createTextElement("errorcode",
								"WCP-LDAP-5-0005", soapDetails);

						Node.getDocument(soapDetails).createTextElement("errordescription",
								"Invalid request", soapDetails);

						return soapDetails;
					}

					String orgConsortiumDN = new StringBuffer("cn=").append(orginalConsortium)
							.append(",").append("cn=consortia,").append(
									directory.getDirectorySearchRoot()).toString();
					originalDN = new StringBuffer("cn=").append(originalUser).append(
							",cn=consortium users,").append(orgConsortiumDN).toString();

					String propConsortiumDN = new StringBuffer("cn=").append(proposedConsortium)
							.append(",").append("cn=consortia,").append(
									directory.getDirectorySearchRoot()).toString();
					dn = new StringBuffer("cn=").append(proposedUser).append(",cn=consortium users,")
							.append(propConsortiumDN).toString();

					if (DN.isValidDN(dn) && DN.isValidDN(originalDN)) {
						try {
							// The old entry must still exist. This read fills ldapEntry, which
							// optimisticLockCheck then replaces with its own read of dn.
							this.ldapEntry = directory.getConnection().read(originalDN);
						} catch (LDAPException ldap) {
							int soapDetails = response.createSOAPFault("Server.Application",
									new StringBuffer("'").append(originalDN).append(
											"' does not exist on the LDAP server.").toString());

							Node.getDocument(soapDetails).createTextElement("errorcode",
									"WCP-LDAP-5-0005", soapDetails);

							Node.getDocument(soapDetails).createTextElement("errordescription",
									"Object does not exist", soapDetails);

							return soapDetails;
						}

						// Both elements get a dn attribute and the two objectclass values and lose
						// their consortium child. This way the attribute lists compared below are
						// built the same way on both sides.
						node = Find.firstMatch(proposal, "?<consortiumusers>");
						Node.setAttribute(node, "dn", dn);

						Document doc = Node.getDocument(proposal);
						this.top = doc.createTextElement("objectclass", "top", proposal);
						this.clazz = doc.createTextElement("objectclass", "busconsortiauser",
								proposal);

						this.node = Find.firstMatch(original, "?<consortiumusers>");
						Node.setAttribute(this.node, "dn", originalDN);

						Document doc1 = Node.getDocument(original);
						this.top = doc1.createTextElement("objectclass", "top", original);
						this.clazz = doc1.createTextElement("objectclass", "busconsortiauser",
								original);

						int conNode1 = Find.firstMatch(proposal, "?<consortium>");
						Node.delete(conNode1);

						int conNode2 = Find.firstMatch(original, "?<consortium>");
						Node.delete(conNode2);

						// The old values must still match the server. On failure the old element
						// is replaced by the server entry and the new element is rewritten from
						// the entry built out of it, so the tuple sent back carries the server's
						// current values.
						if (!optimisticLockCheck("update")) {
							if (ldapEntry != null) {
								int old = Node.getParent(original);
								Node.delete(original, 0);

								LDAPEntry proposedEntry = XMLEntry.getEntry(proposal);
								int newNode = Node.getParent(proposal);
								Node.delete(proposal, 0);

								EntryToXML.appendToChildren(ldapEntry, old);
								EntryToXML.appendToChildren(proposedEntry, newNode);
							}

							String msg = "Optimistic lock check failed";

							int detail = response
									.createSOAPFault("Server.Application",
											new StringBuffer("'").append(originalDN).append(
													"' has been modified on the LDAP server.")
													.toString());

							Node.getDocument(detail).createTextElement("errorcode",
									"WCP-LDAP-5-0006", detail);
							Node.getDocument(detail)
									.createTextElement("errordescription",
											"Object is changed by other user in LDAP", detail);

							return detail;
						}

						// Diffs new against old, matching names case-insensitively. A name on both
						// sides with different values gives REPLACE, a name only in new gives ADD,
						// and a name only in old gives DELETE with the old values. For example,
						// old {description: x, mail: a} and new {mail: b, telephonenumber: 1} give
						// REPLACE mail, ADD telephonenumber and DELETE description.
						LDAPAttribute[] newAttributeValues = XMLEntry.getAttributes(proposal);
						LDAPAttribute[] oldAttributeValues = XMLEntry.getAttributes(original);

						for (int i = 0; i < newAttributeValues.length; i++) {
							String attributeName = newAttributeValues[i].getName();
							boolean foundInOld = false;

							for (int j = 0; j < oldAttributeValues.length; j++) {
								if (oldAttributeValues[j].getName().equalsIgnoreCase(attributeName)) {
									if (equalAttributes(newAttributeValues[i],
											oldAttributeValues[j])) {
										if (ldapLogger.isDebugEnabled()) {
											ldapLogger
													.debug(new StringBuffer("The '").append(
															attributeName).append(
															"' attribute does not have new values.")
															.toString());
										}
									} else {
										if (ldapLogger.isDebugEnabled()) {
											ldapLogger.debug(new StringBuffer("The '").append(
													attributeName).append(
													"' attribute has new values.").toString());
										}

										LDAPModification modification = new LDAPModification(
												LDAPModification.REPLACE, newAttributeValues[i]);
										modifications.addElement(modification);
									}

									// Set whether or not the values differ, so a name present in
									// old never also becomes an ADD.
									foundInOld = true;
								}
							}

							if (!foundInOld) {
								if (ldapLogger.isDebugEnabled()) {
									ldapLogger.debug(new StringBuffer("The '").append(attributeName)
											.append("' attribute will be added.").toString());
								}

								LDAPModification modification = new LDAPModification(
										LDAPModification.ADD, newAttributeValues[i]);
								modifications.addElement(modification);
							}
						}

						for (int i = 0; i < oldAttributeValues.length; i++) {
							String attributeName = oldAttributeValues[i].getName();
							boolean foundInNew = false;

							for (int j = 0; j < newAttributeValues.length; j++) {
								if (newAttributeValues[j].getName().equalsIgnoreCase(attributeName)) {
									foundInNew = true;
								}
							}

							if (!foundInNew) {
								if (ldapLogger.isDebugEnabled()) {
									ldapLogger.debug(new StringBuffer("The '").append(attributeName)
											.append("' attribute will be deleted.").toString());
								}

								LDAPModification modification = new LDAPModification(
										LDAPModification.DELETE, oldAttributeValues[i]);
								modifications.addElement(modification);
							}
						}

						// The update path ends here; the insert and delete paths reach the final
						// return 0.
						return 0;
					} else {
						int soapDetails = response
								.createSOAPFault("Server.Application",
										"The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");

						Node.getDocument(soapDetails).createTextElement("errorcode",
								"WCP-LDAP-5-0005", soapDetails);

						Node.getDocument(soapDetails).createTextElement("errordescription",
								"Invalid credentials", soapDetails);

						return soapDetails;
					}
				} else {
					// Only the old side is present: a delete, with the DN built from the old name
					// and consortium values.
					user = Node.getDataElement(original, "name", "");
					consortiumCN = Node.getDataElement(original, "consortium", "");

					if (user == null || consortiumCN == null) {
						int soapDetails = response.createSOAPFault("Server.Application",
								"Specify the old and new tuples.");

						Node.getDocument(soapDetails).createTextElement("errorcode",
								"WCP-LDAP-5-0005", soapDetails);

						Node.getDocument(soapDetails).createTextElement("errordescription",
								"Invalid request", soapDetails);

						return soapDetails;
					}

					consortium = new StringBuffer("cn=").append(consortiumCN).append(",").append(
							"cn=consortia,").append(directory.getDirectorySearchRoot()).toString();
					dn = new StringBuffer("cn=").append(user).append(",cn=consortium users,")
							.append(consortium).toString();

					if (!DN.isValidDN(dn)) {
						int soapDetails = response
								.createSOAPFault("Server.Application",
										"The DN is invalid. Either It contains special characters '\\ / : * ? ; , \" ' & < > | # +' or invalid format.");

						Node.getDocument(soapDetails).createTextElement("errorcode",
								"WCP-LDAP-5-0005", soapDetails);

						Node.getDocument(soapDetails).createTextElement("errordescription",
								"Invalid credentials", soapDetails);

						return soapDetails;
					}

					try {
						// The entry must still exist; a failed read is reported as deleted, with
						// only the fault string and no errorcode element.
						this.ldapEntry = directory.getConnection().read(dn);
					} catch (LDAPException ldap) {
						int soapDetails = response.createSOAPFault("Server.Application",
								new StringBuffer("'").append(dn).append("' has been deleted.")
										.toString());

						return soapDetails;
					}

					XMLEntry.getEntry(original);

					node = Find.firstMatch(original, "?<consortiumusers>");
					Node.setAttribute(node, "dn", dn);

					Document doc = Node.getDocument(original);
					this.top = doc.createTextElement("objectclass", "top", original);
					this.clazz = doc.createTextElement("objectclass", "busconsortiauser", original);

					int conNode = Find.firstMatch(original, "?<consortium>");
					Node.delete(conNode);

					// The delete goes ahead only if every old attribute still matches the server.
					// Otherwise the old element is replaced by the server entry in the abstract
					// XML format, and an error element is added to the tuple.
					if (!optimisticLockCheck("delete")) {
						if (ldapEntry != null) {
							int old = Node.getParent(original);
							Node.delete(original, 0);

							EntryToAbstractXMLFormat.appendToChildren(ldapEntry, old);
						}

						String msg = "Optimistic lock check failed";

						Node.getDocument(tuple).createTextElement("error", msg, tuple);

						int detail = response
								.createSOAPFault("Server.Application",
										new StringBuffer("'").append(dn).append(
												"' has been modfied on the LDAP server.").toString());

						Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006",
								detail);
						Node.getDocument(detail).createTextElement("errordescription",
								"Object is changed by other user in LDAP", detail);

						return detail;
					}
				}
			}

			// Reached by successful insert and delete preparations.
			return 0;
		}

		/*
		 * Commit the data from the XML structure to LDAP.
		 */
		void commit() {
			try {
				// The same presence test as prepare picks the operation, and each write is
				// followed by removing its DN from the directory cache. An insert always adds a
				// notification update; a delete or modify adds one only when isLDAPFailOver is
				// true.
				if (original == 0) {
					if (ldapLogger.isDebugEnabled()) {
						ldapLogger.debug(new StringBuffer("'").append(dn).append("' is being added"
								+ " to the LDAP server.").toString());
					}

					directory.getConnection().add(ldapEntry);
					directory.getCache().remove(ldapEntry.getDN());

					transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
				} else if (proposal == 0) {
					if (ldapLogger.isDebugEnabled()) {
						ldapLogger.debug(new StringBuffer("Deleting '").append(dn).append(
								"' from the LDAP server.").toString());
					}

					directory.getConnection().delete(dn);
					directory.getCache().remove(dn);

					if (isLDAPFailOver()) {
						transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
					}
				} else {
					if (ldapLogger.isDebugEnabled()) {
						ldapLogger.debug(new StringBuffer("Modifications to '").append(dn).append(
								"' are being saved.").toString());
					}

					// The collected modifications are copied into an array, so all changes for the
					// entry go to the server in one modify request on dn.
					LDAPModification[] modification = new LDAPModification[modifications.size()];
					modifications.copyInto(modification);

					directory.getConnection().modify(dn, modification);
					directory.getCache().remove(dn);

					if (isLDAPFailOver()) {
						transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
					}
				}
			} catch (LDAPException e) {
				/* Record the failed tuple in the fail-over log */
				try {
					// On any LDAPException the record is appended to PrimaryFailOverLog.txt in the
					// install directory: a "commit level failed" line, the tuple, then two blank
					// lines. The file is opened in append mode, so earlier records stay, and a
					// failure to write it is ignored.
					String fileName = new StringBuffer().append(EIBProperties.getInstallDir())
							.append("/PrimaryFailOverLog.txt").toString();
					FileOutputStream fos = new FileOutputStream(fileName, true);
					PrintWriter writer = new PrintWriter(fos);
					writer.println("commit level failed");
					writer.println(Node.writeToString(tuple, true));
					writer.println();
					writer.println();
					writer.close();
				} catch (IOException ioe) {

				}

				String msg = "Commit level failed";

				// The fault is created after the log write, and only an errordescription element
				// is added to it.
				int detail = response.createSOAPFault("Server.Application", new StringBuffer("'")
						.append(dn).append("' could not be updated.").toString());

				Node.getDocument(detail).createTextElement("errordescription",
						"Commit level failed for the update", detail);

				if (ldapLogger.isErrorEnabled()) {
					ldapLogger.error("Committing to the LDAP server failed because it could"
							+ " not be accessed. ");
				}

				/* Stop the processor when the LDAP server cannot be reached */
				if (LDAPException.CONNECT_ERROR == e.getResultCode()) {
					stopProcessor();
				}
			}

			// Logged whether the commit succeeded or failed, and shows the whole response.
			if (ldapLogger.isInfoEnabled()) {
				ldapLogger.info(new StringBuffer("Response from LDAP Service is ...\n").append(
						Node.writeToString(response.getXMLNode(), true)).toString());
			}
		}

		/* Checks access on the entry; if it cannot be read, the check is done on its DN. */
		private int readAndCheckAccess(String method) throws ACLException {
			// Returns 0 when checkAccess allows the method, otherwise the handle of an
			// access-denied fault detail. If the entry at dn cannot be read, the check is made on
			// the DN string instead; an ACLException propagates to the caller.
			try {
				if (!checkAccess(directory.getConnection().read(dn), method)) {
					int detail = response.createSOAPFault("Client.AccessDenied", new StringBuffer("'")
							.append(dn).append("' could not be accessed.").toString());

					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);

					Node.getDocument(detail).createTextElement("errordescription",
							"Access denied on specified object", detail);

					return detail;
				}

				return 0;
			} catch (LDAPException le) {
				if (!checkAccess(dn, method)) {
					int detail = response.createSOAPFault("Client.AccessDenied", new StringBuffer("'")
							.append(dn).append("' could not be accessed.").toString());

					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);

					Node.getDocument(detail).createTextElement("errordescription",
							"Access denied on specified object", detail);

					return detail;
				}

				return 0;
			}
		}

		private boolean optimisticLockCheck(String method) {
			if (ldapLogger.isDebugEnabled()) {
				ldapLogger.debug("Starting the optimistic-lock test.");
			}

			// Returns true only when every attribute of the old element exists on the server entry
			// at dn with equal values. Server attributes that the old element lacks are not
			// checked. Each false result has already created a SOAP fault and added an error
			// element to the tuple.
			try {
				this.ldapEntry = directory.getConnection().read(dn);

				LDAPAttribute[] clientAttributeValues = XMLEntry.getAttributes(original);
				LDAPAttributeSet serverAttributeValues = ldapEntry.getAttributeSet();

				for (int i = 0; i < clientAttributeValues.length; i++) {
					String attributeName = clientAttributeValues[i].getName();

					if (ldapLogger.isDebugEnabled()) {
						ldapLogger.debug(new StringBuffer("Comparing the '").append(attributeName)
								.append("' attribute.").toString());
					}

					LDAPAttribute serverAttribute = serverAttributeValues
							.getAttribute(attributeName);

					// An attribute the client sent that the server no longer has counts as deleted
					// by another user.
					if (serverAttribute == null) {
						if (ldapLogger.isWarningEnabled()) {
							ldapLogger.warn(new StringBuffer(
									"Optimictsic locking failed for '").append(dn).append(
									"', because the '").append(attributeName).append(
									"' attribute has been modifed.").toString());
						}

						String msg = new StringBuffer("Attribute '").append(attributeName).append(
								"' has been deleted by other user").toString();

						int detail = response
								.createSOAPFault("Server.Application", new StringBuffer("'")
										.append(attributeName).append("' of '").append(dn).append(
												"' has been deleted on the LDAP server.").toString());

						Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006",
								detail);
						Node.getDocument(detail).createTextElement("errordescription",
								"Object is changed by other user in LDAP", detail);
						Node.getDocument(tuple).createTextElement("error", msg, tuple);

						return false;
					}

					if (!equalAttributes(clientAttributeValues[i], serverAttribute)) {
						if (ldapLogger.isWarningEnabled()) {
							ldapLogger.warn(new StringBuffer(
									"Optimictsic locking failed for '").append(dn).append(
									"', because the '").append(attributeName).append(
									"' attribute has been modifed.").toString());
						}

						String msg = new StringBuffer("Attribute '").append(attributeName).append(
								"' has been modified by other user").toString();

						int detail = response
								.createSOAPFault("Server.Application", new StringBuffer("'")
										.append(attributeName).append("' of '").append(dn).append(
												"' has been modified on the LDAP server.").toString());

						Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006",
								detail);
						Node.getDocument(detail).createTextElement("errordescription",
								"Object is changed by other user in LDAP", detail);
						Node.getDocument(tuple).createTextElement("error", msg, tuple);

						return false;
					}
				}

				if (ldapLogger.isDebugEnabled()) {
					ldapLogger.debug(new StringBuffer("'").append(dn).append(
							"' has been modifed on the LDAP server.").toString());
				}

				return true;
			} catch (LDAPException le) {
				// A missing entry is reported as deleted. Any other LDAP error becomes a fault
				// whose text is the exception string. In both cases ldapEntry keeps its earlier
				// value, because the read did not complete.
				if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
					if (ldapLogger.isWarningEnabled()) {
						ldapLogger.warn(new StringBuffer("Optimictsic locking failed for '")
								.append(dn).append("', because it has been deleted.").toString(), le);
					}

					String msg = "Object deleted by other user";

					int detail = response.createSOAPFault("Server.Application", new StringBuffer(
							"'").append(dn).append("' has been deleted on the LDAP server.")
							.toString());

					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006",
							detail);
					Node.getDocument(detail).createTextElement("errordescription",
							"Object is changed by other user in LDAP", detail);

					Node.getDocument(tuple).createTextElement("error", msg, tuple);

					return false;
				} else {
					if (ldapLogger.isErrorEnabled()) {
						ldapLogger.error(new StringBuffer("Optimistic locking failed for '").append(
								dn).append("', because an LDAP exception occurred.").toString(), le);
					}

					String msg = le.toString();

					int detail = response.createSOAPFault("Server.Application", msg);

					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006",
							detail);
					Node.getDocument(detail).createTextElement("errordescription",
							"Object is changed by other user in LDAP", detail);

					Node.getDocument(tuple).createTextElement("error", msg, tuple);

					return false;
				}
			}
		}

		private boolean equalAttributes(LDAPAttribute newAttribute, LDAPAttribute oldAttribute) {
			if (ldapLogger.isDebugEnabled()) {
				ldapLogger.debug(new StringBuffer("Comparing '").append(newAttribute).append(
						"' to '").append(oldAttribute).append("'").toString());
			}

			// Order of values does not matter, but their count and case do. After a length check,
			// both value lists are passed through StringSorter.sort and compared pairwise with
			// equals. For example, [b, a] and [a, b] match, [a] and [a, a] fail the length test,
			// and [A] and [a] fail on equals.
			if (newAttribute.getStringValueArray().length != oldAttribute.getStringValueArray().length) {
				return false;
			}

			Enumeration newValues = StringSorter.sort(newAttribute.getStringValues());
			Enumeration oldValues = StringSorter.sort(oldAttribute.getStringValues());

			while (newValues.hasMoreElements()) {
				String newValue = (String) newValues.nextElement();
				String oldValue = (String) oldValues.nextElement();

				if (!newValue.equals(oldValue)) {
					return false;
				}
			}

			return true;
		}
	}
}
