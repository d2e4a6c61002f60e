/*
 * Loads business method sets. For each <busmethodset> under the given node it builds an LDAP
 * Update request, assigns DNs to the method set entry and its method entries, and sends the
 * request through the inherited connector. Any SOAP envelopes inside the set are then passed to a
 * new ISVSOAPManager. The DNs come from the inherited origin and root values, so these must be set
 * before load runs.
 */
package com.valmeren.contentmanagement;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class ISVMethodSetManager extends ISVContentManager {

	private ISVPackage isvPackage;

	/**
	 * Shared by every instance of this class. It is taken from the first method set node seen and
	 * then reused to create all later elements.
	 */
	static Document document;

	public void load(ISVPackage isvPackage, int methodSetsNode,
			int logcontentItem) throws Exception {

		this.isvPackage = isvPackage;

		if (!connector.isOpen())
			connector.open();

		connector.setTimeout(0);

		// Zero or less means there is no method sets section, but the connector has already been
		// opened by this point.
		if (methodSetsNode <= 0)
			return;

		int[] busmethodsets = Find.match(methodSetsNode,
				"<busmethodsets><busmethodset>");

		int noOfBusMethodSets = busmethodsets.length;
		int request = 0;

		for (int i = 0; i < noOfBusMethodSets; i++) {

			request = prepareSOAPMessage(busmethodsets[i]);
			updateUserDetails(request);

			if (isvpLogger.isDebugEnabled()) {
				isvpLogger.debug(new StringBuffer()
						.append("while loading \n").append(
								Node.writeToString(request, true)).toString());
			}

			// A request handle of zero or less is not sent, but the SOAP envelope step below still
			// runs for this set.
			if (request > 0)
				connector.sendAndWait(request);

			int wsdlSoapEnv = Find.firstMatch(busmethodsets[i],
					"?<SOAP:Envelope>");

			if (wsdlSoapEnv > 0) {
				ISVSOAPManager isvSOAPManager = new ISVSOAPManager();
				isvSOAPManager.setConnector(connector);
				isvSOAPManager.setCurrentUserDN(currentUserDN);
				isvSOAPManager.load(isvPackage, busmethodsets[i], logcontentItem);
			}
		}
	}

	@Override
	public void unload(ISVPackage isvPackage, int methodsetsNode,
			int logcontentItem) throws Exception {
		if (!isRolledBack) {
			super.unload(isvPackage, methodsetsNode, logcontentItem);
		}
	}

	private int prepareSOAPMessage(int methodsetNode) throws Exception {

		int request = 0;

		request = connector.createSOAPMethod("o=system,"
				+ EIBProperties.getProperty("ldap.root"),
				"http://schemas.cordys.com/1.0/ldap", "Update");

		if (document == null)
			document = Node.getDocument(methodsetNode);

		// The first matched entry is the method set itself. Any further entries are its methods,
		// whose DNs nest under the method set DN.
		int[] entry = Find.match(methodsetNode, "?<entry>");
		int noOfEntries = entry.length;

		if (noOfEntries > 0) {
			String methodsetName = Find.firstData(entry[0],
					"<entry><cn><string>", "");
			// For a name MS1 the DN becomes cn=MS1,<origin>,<root>.
			String methodsetDN = new StringBuffer().append("cn=").append(
					methodsetName).append(",").append(origin).append(",")
					.append(root).toString();

			Node.setAttribute(entry[0], "dn", methodsetDN);
			int newNode = document.createElement("new", document.createElement(
					"tuple", request));
			Node.appendToChildren(entry[0], newNode);

			// process the methods

			String methodName = null;
			String methodDN = null;

			for (int method = 1; method < noOfEntries; method++) {
				methodName = Find.firstData(entry[method],
						"<entry><cn><string>", "");
				methodDN = new StringBuffer().append("cn=").append(methodName)
						.append(",").append(methodsetDN).toString();
				Node.setAttribute(entry[method], "dn", methodDN);
				int newmethodNode = document.createElement("new", document
						.createElement("tuple", request));

				for (int child = Node.getFirstChild(entry[method]); child > 0; child = Node
						.getNextSibling(child)) {
					// Only a return type with a string child is rewritten. For cn=T,cn=Old,o=x the
					// text before the first comma is kept, giving cn=T,<method set DN>.
					if (Node.getName(child).equals("busmethodreturntype")
							&& Node
									.getName(Node.getFirstChild(child))
									.equals(
											"string")) {
						String returnTypeDN = Node.getData(Node
								.getFirstChild(child), "");
						String returnDN = new StringBuffer().append(
								returnTypeDN.substring(0, returnTypeDN
										.indexOf(',')))
								.append(",").append(methodsetDN).toString();
						Node.setDataElement(child, "string", returnDN);
					}
				}
				Node.appendToChildren(entry[method], newmethodNode);
			}
		}
		// Returns the root of the request rather than the method node, so load sends and logs the
		// whole message.
		return Node.getRoot(request);
	}
}
