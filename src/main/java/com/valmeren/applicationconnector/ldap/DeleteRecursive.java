package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.security.ac.ACLException;
import com.valmeren.util.StringSorter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Use this class to perform recursive delete operations to delete an LDAP entry and all its child entries. The child
 * entries can be leaf entries and non-leaf entries.
 */
class DeleteRecursive extends LDAPMethod {

	/**
	 * Stores client's DeleteRecursive request in an array.
	 * Each LDAPDeleteRecursive will hold the data to perform a single Recursive delete operation. 
	 */
	private LDAPDeleteRecursive []	deleteRecursive;
	
	/**
	 * Value of the request's deletereference element.
	 * If true, references to the deleted entries are removed as well.
	 */
	private boolean                     delRefForAlltuples		= false;

	/**
	 * Internal logger
	 */
	static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");	

	/**
	 * Analyzes the delete-recursive request protocol.
	 */	
	boolean prepare() {
		// The request-level flag defaults to true when the element is absent; it is combined with
		// each tuple's own flag, so references are removed only when both are true.
		delRefForAlltuples = new Boolean(Node.getDataElement(requestInterface, "deletereference", "true")).booleanValue();
		int []tuples = Find.match(requestInterface, "fChild<tuple>");
		if (tuples.length == 0) {
			int soapDetails=response.createSOAPFault("Server.Application", "Specify at least one tuple for the DeleteRecursive request.");
			Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
			Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials", soapDetails);
			if(ldapLogger.isWarningEnabled()){
				ldapLogger.warn("Specify at least one tuple for the DeleteRecursive request");}
			
			return false;
		} else {
			deleteRecursive = new LDAPDeleteRecursive[tuples.length];
			// Without a bound connection no read or access check can succeed, so the whole request
			// is rejected before any tuple is prepared.
			if (directory.getConnection().isBound()) {
				for (int i=0; i<tuples.length; i++) {
					deleteRecursive[i] = new LDAPDeleteRecursive(tuples[i], new Boolean(Node.getAttribute(tuples[i], "deletereference", "true")).booleanValue());
					int detail = deleteRecursive[i].prepare();
					if (detail == 0) {
						transaction.addNotification(deleteRecursive[i].dn);
					} else {
						// A tuple failed to prepare, so the remaining tuples from this one onward
						// are moved under the fault detail and preparation stops; later tuples are
						// never prepared.
						Node.appendToChildren(tuples[i], tuples[tuples.length - 1], detail);
						return false;
					}
				}
				// Moves all tuples into the response so the caller sees them echoed back; this
				// runs only after every tuple prepared successfully.
				Node.appendToChildren(tuples[0], tuples[tuples.length - 1], response.getXMLNode());
				return true;
			} else {
				int soapDetails=response.createSOAPFault("Server.Application", "The entries cannot be deleted because the credentials are invalid.");			
				Node.appendToChildren(tuples[0], tuples[tuples.length - 1], soapDetails);
				Node.getDocument(soapDetails).createTextElement("errorcode", "WCP-LDAP-5-0005", soapDetails);
				Node.getDocument(soapDetails).createTextElement("errordescription", "Invalid credentials", soapDetails);
				if(ldapLogger.isWarningEnabled())
					ldapLogger.warn("The entries cannot be deleted because the credentials are invalid.");
				return false;
			}
		}
	}
	
	
	/**
	 * Executes the prepared methods.
	 */
	void commit() {
		// Tuples are committed in request order; a failure in one tuple is handled inside its own
		// commit and does not stop the following tuples.
		for (int i=0; i<deleteRecursive.length; i++) {
			deleteRecursive[i].commit();
		}
	}

	/**
	 * Use this class to perform recursive delete operations on single LDAP entry.
	 */
	class LDAPDeleteRecursive {

		private int tuple;
		private int original;
		private int proposal;
		String	dn;
		private LDAPEntry ldapEntry;
		private Vector leafEntries;
		LDAPConstraints constraints = new LDAPConstraints();
		
		/**
		 * Controls whether references for this delete operation need to be deleted or not.
		 */
		private boolean  delReference = true;
		
		/**
		 * Basic constructor.
		 * @param tuple an int pointing to the connector's <tuple> element.
		 * @param deleteReference whether references to the deleted entries are to be removed.
		 */
		LDAPDeleteRecursive(int tuple,boolean deleteReference) {
			this.tuple = tuple;

			leafEntries = new Vector();
			delReference = deleteReference;
			//No Timelimit for this operation
			constraints.setTimeLimit(0);

		}
		
		  /**
	     * @return true if references for this tuple are to be deleted.
	     */
	    private boolean isRefDeleete()
	    {
	        return delReference;
	    }
		/**
		 * Prepares single LDAP delete operation.
		 * @return an int pointing to the error message if any.
		 */
		int prepare() {
			original = Find.firstMatch(tuple, "<tuple><old><entry>");
			proposal = Find.firstMatch(tuple, "<tuple><new><entry>");

			// A recursive delete accepts only an old entry; a tuple with a new entry, or with
			// neither, is rejected as malformed.
			if (	(proposal == 0) && (original != 0)) {
				dn = Node.getAttribute(original, "dn");

				if (!DN.isDN(dn)) {
					int detail=response.createSOAPFault("Server.Application","'"+dn+"' is not a valid DN.");
					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0002", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
					if(ldapLogger.isWarningEnabled())
						ldapLogger.warn("Specified Dn is Not a valid DN");
					
					return detail;
				}
				try {
					// Access is checked on the top entry only; child entries found below it are
					// not checked separately.
					int soapDetails = readAndCheckAccess("delete");
					if (soapDetails != 0) {
						return soapDetails;
					}
				} catch(ACLException ae) {
					int detail = response.createSOAPFault("Client.AccessDenied", "Could not check access control " + ae.toString());
					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Access denied on the specified object", detail);
					if (ldapLogger.isErrorEnabled()) {
						ldapLogger.error("Access denied on the specified object", ae);
					}
					return detail;
				}
				if (dn != null) {
					// The subtree is collected during prepare, so entries added below the DN
					// between prepare and commit are not deleted.
					findChildEntries(dn);
				}
				if (optimisticLockCheck()) {
					return 0;
				} else {
					// Return original entry.
					if (ldapEntry != null) {
						int old = Node.getParent(original);
						Node.delete(original, 0);
						EntryToXML.appendToChildren(ldapEntry, old);
					}
					String msg = "The LDAP entry you are trying to delete has been modified.";
					int soapdetails=response.createSOAPFault("Server.Application", msg);
					Node.getDocument(soapdetails).createTextElement("errorcode", "WCP-LDAP-5-0006", soapdetails);
					Node.getDocument(soapdetails).createTextElement("errordescription", "Object is changed by other user in LDAP", soapdetails);
					if(ldapLogger.isWarningEnabled()){
						ldapLogger.warn(msg);}
					
					return soapdetails;
				}
			} else {
				int detail=response.createSOAPFault("Server.Application", "Only <tuple><old> should be specified in the request protocol.");
				Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0002", detail);
				Node.getDocument(detail).createTextElement("errordescription", "Incorrect request protocol", detail);
				if(ldapLogger.isWarningEnabled()){
					ldapLogger.warn("Incorrect request protocol - Only <tuple><old> should be specified in the request protocol.");}
				
				return detail;
			}
		}

		/**
		 * tries to read the object and check specified operation permission
		 * @param permission the operation to check.
		 * @return 0 if allowed, otherwise an int pointing to the SOAP fault details.
		 */
		private int readAndCheckAccess(String permission) throws ACLException {
			try {
				LDAPEntry entry = directory.getConnection().read(dn);
				if (checkAccess(entry, permission)) {
					return 0;
				} else {
					int detail = response.createSOAPFault("Client.AccessDenied", "'" + permission + "' operation not allowed on '" + dn + "'");
					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Accesss denied on specified object", detail);
					return detail;
				}
			} catch(LDAPException le) {
				// If the entry cannot be read, check access on the DN itself.
				if (!checkAccess(dn, permission)) {
					int detail = response.createSOAPFault("Client.AccessDenied", "'" + permission + "' operation not allowed on '" + dn + "'");
					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0010", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Accesss denied on specified object", detail);
					return detail;
				}
			}
			return 0;
		}

		/**
		 * Checks to see if the LDAP entry can be modified. If the entry's attributes were changed on the server, then
		 * the optimistic locking check will fail.
		 * @return true only if the optimistic locking test succeeded.
		 */
		private boolean optimisticLockCheck() {
			if (ldapLogger.isDebugEnabled()) {
				ldapLogger.debug("Starting the optimistic-lock test.");
			}
			try {
				ldapEntry = directory.getConnection().read(dn);
				LDAPAttribute [] clientAttributeValues = XMLToEntry.getAttributes(original);
				LDAPAttributeSet serverAttributeValues = ldapEntry.getAttributeSet();
				// Only attributes the client sent are compared; attributes present only on the
				// server do not make the check fail.
				for (int i=0; i<clientAttributeValues.length; i++) {
					String attributeName = clientAttributeValues[i].getName();
					if (ldapLogger.isDebugEnabled()) {
						ldapLogger.debug("Comparing the '" + attributeName + "' attribute.");
					}
					LDAPAttribute serverAttribute = serverAttributeValues.getAttribute(attributeName);
					if (serverAttribute == null) {
						if (ldapLogger.isWarningEnabled()) {
							ldapLogger.warn("Optimistic lock failed for '" + dn + "', because the '" + attributeName + "' attribute has been modified.");
						}
						int detail = response.createSOAPFault("Server.Application", "'" + attributeName + "' of '" + dn + "' has been deleted on the LDAP server.");
						Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
						Node.getDocument(detail).createTextElement("errordescription", "Object is changed by other user in LDAP", detail);
						return false;
					}
					if (!equalAttributes(clientAttributeValues[i], serverAttribute)) {
						if (ldapLogger.isWarningEnabled()) {
							ldapLogger.warn("Optimistic lock failed for '" + dn + "', because the '" + attributeName + "' attribute has been modified.");
						}
						int detail = response.createSOAPFault("Server.Application", "'" + attributeName + "' of '" + dn + "' has been modified on the LDAP server.");
						Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
						Node.getDocument(detail).createTextElement("errordescription", "Object is changed by other user in LDAP", detail);
						return false;
					}
				}
				if (ldapLogger.isWarningEnabled()) {
					ldapLogger.warn("'" + dn + "' object has been modified on the LDAP server.");
				}
				return true;
			} catch(LDAPException le) {
				if (le.getResultCode() == LDAPException.NO_SUCH_OBJECT) {
					if (ldapLogger.isWarningEnabled()) {
						ldapLogger.warn("Optimistic lock failed for '" + dn + "', because it has been deleted.", le);
					}
					int detail = response.createSOAPFault("Server.Application", "'" + dn + "' has been deleted.");
					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Object is changed by other user in LDAP", detail);
					return false;
				} else {
					if (ldapLogger.isWarningEnabled()) {
						ldapLogger.warn("Optimistic lock failed for '" + dn + "', because an LDAP exception has occurred. ", le);
					}
					int detail = response.createSOAPFault("Server.Application", le.toString());
					Node.getDocument(detail).createTextElement("errorcode", "WCP-LDAP-5-0006", detail);
					Node.getDocument(detail).createTextElement("errordescription", "Object is changed by other user in LDAP", detail);
					return false;
				}
			}
		}

		/**
		 * Checks that attributes have the same values.
		 * @return true only if the two attributes have the same values. Otherwise false;
		 */
		private boolean equalAttributes(LDAPAttribute newAttribute, LDAPAttribute oldAttribute) {
			if (ldapLogger.isDebugEnabled()) {
				ldapLogger.debug("Comparing '" + newAttribute + "' to '" + oldAttribute + "'");
			}
			// Values are compared as sorted lists, so value order does not matter, but duplicates
			// do: {a,a,b} and {a,b,b} have equal length and differ after sorting.
			if (newAttribute.getStringValueArray().length != oldAttribute.getStringValueArray().length) {
				return false;
			} else {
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

		/**
		 * Use this method to find an LDAP entry's child leaf nodes.
		 * @param dn the string representation of the LDAP entry's DN to read.
		 */
		private void findChildEntries(String dn) {
			// The parent is added before its children, so the list is in pre-order; commit walks
			// it backwards to delete children before parents, since LDAP refuses to delete a
			// non-leaf entry.
			leafEntries.addElement(dn);
			// A failed search yields an empty array rather than null, so an unreadable subtree is
			// treated as having no children.
			LDAPEntry[] entries = getLDAPEntries(dn, LDAPConnection.SCOPE_ONE, "objectclass=*", null, false);
			if (entries != null) {
				for (int i = 0 ; i < entries.length; i++) {
					findChildEntries(entries[i].getDN());
				}
			} else {
				return;
			}
		}

	    /**
	     * Returns all the LDAP entries below specified base that match the search filter. The
	     * returned entries only contain specified LDAP attributes.
	     * @param base the string representation of the LDAP entry root of the search filter.
	     * @param scope the scope of the search. See SCOPE_XXX in LDAPConnection.
	     * @param filter the search filter.
	     * @param attributes the attributes to return.
	     * @param withValues the complexity of the search. This can reduce overhead if set to false significantly.
	     * @return the filtered entries; empty if nothing was found or the search failed.
	     */
	    private LDAPEntry[] getLDAPEntries(String base, int scope, String filter, String[] attributes, boolean withValues) {
	    	Vector temp = new Vector();
			try {
				LDAPSearchResults searchResults = directory.getConnection().search(base, scope, filter, attributes, withValues);
				while (searchResults.hasMore()) {
					LDAPEntry entry = searchResults.next();
					temp.addElement(entry);
				}
			} catch (LDAPException le) {
				// Do nothing.
			}
			LDAPEntry [] entryArray = new LDAPEntry[temp.size()];
			temp.copyInto(entryArray);
			return entryArray;
		}

		/**
		 * Escapes the characters that have a special meaning in an LDAP search filter value.
		 */
		private String escapeFilterValue(String value) {
			StringBuffer escaped = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
					// The backslash case must stay in this table so escapes produced for the other
					// characters cannot be read as part of the original value, e.g. "a*b" becomes
					// "a\2ab".
					case '\\': escaped.append("\\5c"); break;
					case '*': escaped.append("\\2a"); break;
					case '(': escaped.append("\\28"); break;
					case ')': escaped.append("\\29"); break;
					case 0: escaped.append("\\00"); break;
					default: escaped.append(c);
				}
			}
			return escaped.toString();
		}

		/**
		 * Commits the delete operation.
		 */
		void commit() {
			try {
				if (ldapLogger.isDebugEnabled()) {
					ldapLogger.debug("'" + dn + "' is being deleted from the LDAP server.");
				}
				// Reverse order deletes leaves first; with the pre-order list from
				// findChildEntries the top DN is deleted last.
				for (int i = leafEntries.size() - 1 ; i >= 0; i--) {
					String deleteDN = (String)leafEntries.elementAt(i);
					directory.getConnection().delete(deleteDN, this.constraints);
					// Each deleted DN is dropped from the cache and reported right after its own
					// delete, so a failure part-way leaves earlier deletions already notified.
					directory.getCache().remove(deleteDN);
					transaction.addNotification(deleteDN);
						//deleting references only if enabled for the request and for this tuple
							
					if(delRefForAlltuples && isRefDeleete())
					{
						// Reference cleanup runs after each single delete; an LDAPException from
						// it aborts the remaining deletes just like a failed delete.
						deleteReferences(deleteDN);
						deleteConsortiumReferences(deleteDN);
					}
				}
				if (isLDAPFailOver()) {
					transaction.addNotificationUpdate(tuple, siteID, getSequenceNumber());
				}
			} catch(LDAPException le) {
				// log the failure to the failover log
                
				try{
				// The failure is appended to a log in the install directory together with the
				// tuple XML; write errors are ignored so the SOAP fault is still produced.
				String fileName = EIBProperties.getInstallDir() + "/PrimaryFailOverLog.txt";
				FileOutputStream fos = new FileOutputStream(fileName,true);
	
				PrintWriter writer = new PrintWriter(fos); 
				writer.println( "commit level failed for " + dn);
				writer.println(le.getLDAPErrorMessage());
				
				//Write the XML to a string and add it here!
				writer.println(Node.writeToString(tuple, true));
				writer.println();
				writer.println();
				writer.close();            
                }
                catch(IOException ioe)
                {
                    //Ignore the exception
                }
                
				response.createSOAPFault("Server.Application", "commit level failed for '" +dn+"' "+le.toString());
				if(ldapLogger.isErrorEnabled()){
					ldapLogger.error( "commit level failed for '"+dn+"' ", le);}
				
				// Only a lost connection stops the processor; other LDAP errors just fault this
				// tuple.
				if(LDAPException.CONNECT_ERROR == le.getResultCode()) {
					stopProcessor();
				}
			}
			if(ldapLogger.isInfoEnabled()){
				ldapLogger.info("Respone from LDAP Service is ...\n"+Node.writeToString(response.getXMLNode(), true));}
			
		}
		
		/**
		 * Removes the deleted DN from the attributes of all entries that reference it.
		 * @param deleteDN the DN of the deleted entry.
		 * @throws LDAPException
		 */
		void deleteReferences(String deleteDN) throws LDAPException
		{
				//find the entries whose attributes may reference the deleted DN
				LDAPEntry []refEntries = getLDAPEntries(directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB,
						                            "(|(role=*)(busmethodsets=*)(defaultcontext=*)(authenticationuser=*)" +
						                            "(accesscontrolset=*)(organizationalobject=*)(service=*)(acl=*)" +
						                            "(busosprocesshost=*)(busmethodreturntype=*)(o=*))",
                                                            null, false);
				
				 for (int i=0; i<refEntries.length;i++)                             
				 {
				 	LDAPAttributeSet attrs = refEntries[i].getAttributeSet();
					Iterator it = attrs.iterator();
					while (it.hasNext())
					{
						LDAPAttribute attr = (LDAPAttribute) it.next();
                        // Matching is done per attribute value; the whole attribute is then
                        // written back with REPLACE, carrying its remaining values.
                        if(LDAPUtil.containsStringValue(attr,deleteDN, true))
                        {
                        	attr.removeValue(deleteDN);
                        	LDAPModification mod = new LDAPModification(LDAPModification.REPLACE, attr);
                        	directory.getConnection().modify(refEntries[i].getDN(), mod,constraints);
                        	directory.getCache().remove(refEntries[i].getDN());
                        	transaction.addNotification(refEntries[i].getDN());
                        }	
					}
				 }
		}
		
		/**
		 * Make sure the corresponding consortium objects will be deleted
		 * @param deleteDN the DN of the deleted entry.
		 * @throws LDAPException
		 */
		void deleteConsortiumReferences(String deleteDN) throws LDAPException
		
		{
			String consortiumNode = "cn=consortia"+","+directory.getDirectorySearchRoot();	
			LDAPEntry []consEntries = getLDAPEntries(consortiumNode, LDAPConnection.SCOPE_SUB,
                    "(distinguishedName="+escapeFilterValue(deleteDN)+")",null, false);
			
			for(int i=0; i< consEntries.length; i++ )
			{
				// Entries under the consortia node that hold the consortium entry's DN are deleted
				// before the consortium entry itself.
				LDAPEntry [] wgEntries = getLDAPEntries(consortiumNode, LDAPConnection.SCOPE_SUB,
						"(distinguishedName="+ escapeFilterValue(consEntries[i].getDN())+")",
                    null, false); 
				
				for(int j=0; j < wgEntries.length; j++)
				{
					directory.getConnection().delete(wgEntries[j].getDN());
					directory.getCache().remove(wgEntries[j].getDN());
					transaction.addNotification(wgEntries[j].getDN());
				}
				//delete consortium object...
				directory.getConnection().delete(consEntries[i].getDN());
				transaction.addNotification(consEntries[i].getDN());
			}
		}	
	}
}
