package com.valmeren.configure.service;

import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

/**
 * The SOAPNode class defines the methods of accessing a 'bussoapnode' objectclass.
 *
 */
public class SOAPNode
{
	/**
	 * Holds the attributes used for the initial add; the wrapping constructors leave it null.
	 */
	private LDAPAttributeSet attrSet;
	/**
	 * Non-null only for directory-based instances. createSOAPProcessor uses it to choose which
	 * SOAPProcessor constructor to call.
	 */
	private LDAPDirectory directory;
	private LDAPConnection connection;
	private String soapNodeDN;
	private String root;

	/**
	  * Creates the DS entry of a specified name under the default context of the
	  * authenticated user. The attributes of the DS 'cn', and 'objectclass' are set
	  * to <code>soapNode</code> and 'bussoapnode' respectively.
	  *
	  * @param soapNode the object's name
	  * @param directory the BIS ldap directory
	  * 
	  * @throws LDAPException
	  */
	public SOAPNode(String soapNode,
		            LDAPDirectory directory) throws LDAPException
	{
		// Passing null makes the three-argument directory constructor resolve the user's default
		// context.
		this(soapNode,
			 null,
			 directory);
	}

	/**
	  * Creates the DS entry of a specified name under a given organizational unit.
	  * The attributes of the DS 'cn', and 'objectclass' are set to <code>soapNode</code>
	  * and 'bussoapnode' respectively.
	  *
	  * @param soapNode the object's name
	  * @param organizationalContext the DN of the organizational unit under which the node will reside
	  * @param ldapConnection the ldap connection
	  * 
	  * @throws LDAPException
	  */
	public SOAPNode(String soapNode,
		            String organizationalContext,
		            LDAPConnection ldapConnection) throws LDAPException {
		this.connection = ldapConnection;
		// Nodes are always placed under a "cn=soap nodes" container below the given context. That
		// container must exist before the add.
		this.soapNodeDN = "cn=" + soapNode + ",cn=soap nodes," + organizationalContext;
		this.attrSet = new LDAPAttributeSet();
		this.attrSet.add(new LDAPAttribute("cn", soapNode));
		this.attrSet.add(new LDAPAttribute("objectclass", new String[] { "top", "bussoapnode"}));
		// The entry is written during construction. A duplicate name or a missing parent makes the
		// constructor throw, so no instance is returned.
		this.connection.add(new LDAPEntry(this.soapNodeDN, this.attrSet));
		// This repeats the assignment above with the same inputs, so soapNodeDN does not change.
		this.soapNodeDN = "cn=" + soapNode + ",cn=soap nodes," + organizationalContext;
	}

	/**
	 * Wraps an entry that already exists in the DS.
	 * 
	 * @param existsInLDAP
	 * @param soapNodeDN
	 * @param directory
	 * @throws LDAPException
	 */
	private SOAPNode(boolean existsInLDAP, String soapNodeDN, LDAPDirectory directory)
	throws LDAPException {
		// Does not read or write the directory; the caller must already know the entry exists.
		this.soapNodeDN = soapNodeDN;
		this.directory = directory;
		// getConnection may throw LDAPException, which the constructor passes on.
		this.connection = this.directory.getConnection();
	}
		
	/**
	 * Wraps an entry that already exists in the DS.
	 * 
	 * @param existsInLDAP
	 * @param soapNodeDN
	 * @param ldapConnection
	 * @throws LDAPException
	 */
	private SOAPNode(boolean existsInLDAP, String soapNodeDN, LDAPConnection ldapConnection)
	throws LDAPException {
		this.soapNodeDN = soapNodeDN;
		// The existsInLDAP flag is not read; it only separates these signatures from the public
		// constructors.
		this.connection = ldapConnection;
	}

	/**
	 * Creates the DS entry of a specified name under a given organizational unit.
	 * The attributes of the DS 'cn', and 'objectclass' are set to <code>soapNode</code>
	 * and 'bussoapnode' respectively.
	 *
	 * @param soapNode the object's name
	 * @param organizationalContext the DN of the organizational unit (if any) where the node resides. <br>
	 * If  <code>null</code> is passed then the default context of the authenticated user is used to resolve the full DN.
	 * @param directory the ldap directory
	 * @throws LDAPException 
	 * 
	 */
	public SOAPNode(String soapNode,
					String organizationalContext,
					LDAPDirectory directory) throws LDAPException {
		this.directory = directory;
		// Only this directory-based constructor substitutes the default context; the
		// connection-based one concatenates whatever it is given.
		if (organizationalContext == null)
			organizationalContext = getDefaultContext();
		this.attrSet = new LDAPAttributeSet();
		this.attrSet.add(new LDAPAttribute("cn", soapNode));
		this.attrSet.add(new LDAPAttribute("objectclass", new String[] { "top", "bussoapnode"}));
		// The connection is fetched only after attrSet is built, so a failure in getDefaultContext
		// happens before any directory write.
		this.connection = this.directory.getConnection();
		// The entry is added before soapNodeDN is assigned, so soapNodeDN is set only when the add
		// succeeds.
		this.connection.add(new LDAPEntry("cn=" + soapNode + ",cn=soap nodes," + organizationalContext, this.attrSet));
		this.soapNodeDN = "cn=" + soapNode + ",cn=soap nodes," + organizationalContext;
	}

	public String getSOAPNodeDN() {
		return this.soapNodeDN;
	}

	/**
	 * Returns the default context of the user.
	 *
	 * @return String
	 * @throws LDAPException
	 */
	private String getDefaultContext() throws LDAPException {
		// Needs this.directory, so this works only for directory-based instances.
		LDAPEntry entry = this.directory.getAuthenticationUser();
		String[] defaultContext = LDAPUtil.getStringValues(entry, "defaultcontext");
		// Takes the first defaultcontext value. Extra values are ignored, and an empty result
		// would throw.
		return defaultContext[0];
	}

	/**
	  * Sets the list of method sets of this configurable node.
	  *
	  * @param methodsets a valid String[] of the methods this 
	  * 				  configurable node is responsible for.
	  * 
	  * @throws LDAPException 
	  * 
	  */
	public void setMethodSets(String[] methodsets) throws LDAPException {
		// When the DN or connection is null, the call silently does nothing.
		if (this.soapNodeDN != null)
			if (this.connection != null) {
				// REPLACE overwrites every existing busmethodsets value with the given array.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE, 
           				new LDAPAttribute("busmethodsets", methodsets)) };
				this.connection.modify(this.soapNodeDN, ldapModificationSet);
		}
	}

	/**
	 * Replaces the description values of the node's DS attributes.
	 * 
	 * @param description
	 * @throws LDAPException
	 */
	public void setDescription(String[] description) throws LDAPException {
		if (this.soapNodeDN != null)
			if (this.connection != null) {
				// REPLACE swaps out the complete set of description values.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE,
						new LDAPAttribute("description",description)) };
				this.connection.modify(this.soapNodeDN, ldapModificationSet);
	    }
	}

	/**
	  * Replaces the uri/host information of the node's DS attributes.
	  *
	  * @param labeleduri the URIs
	  * @throws LDAPException
	  */
	public void setLabeleduris(String[] labeleduri) throws LDAPException {
		if (this.soapNodeDN != null) {
			if (this.connection != null) {
				// REPLACE overwrites all labeleduri values at once.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE, 
           				new LDAPAttribute("labeleduri", labeleduri)) };
				this.connection.modify(this.soapNodeDN, ldapModificationSet);
	    }
		}
	}

	/**
	 * Returns a <code>SOAPNode</code> object if it already
	 * exists in the DS or null otherwise.
	 * 
	 * @param soapNodeDN
	 * @param directory
	 * @return
	 * @throws LDAPException
	 */
	public static SOAPNode getInstance(String soapNodeDN, LDAPDirectory directory) throws LDAPException {
		try {
			// A failed read throws LDAPException, which is caught below, so callers get null.
			LDAPEntry snEntry = directory.getConnection().read(soapNodeDN);
			if (snEntry == null)
				return null;
			SOAPNode sNode = new SOAPNode(true, soapNodeDN, directory);
			return sNode;
		} catch (LDAPException ldapException) {
			return null;
		}
	}

	/**
	 * Returns a <code>SOAPNode</code> object if it already
	 * exists in the DS or null otherwise.
	 * 
	 * @param soapNodeDN
	 * @param ldapConnection
	 * @return
	 */
	public static SOAPNode getInstance(String soapNodeDN, LDAPConnection ldapConnection) {
		try {
			LDAPEntry snEntry = ldapConnection.read(soapNodeDN);
			if (snEntry == null)
				return null;
			SOAPNode sNode = new SOAPNode(true, soapNodeDN, ldapConnection);
			return sNode;
		} catch (LDAPException ldapException) {
			return null;
		}
	}

	/**
	 * Performs run-time discovery of a <code>SOAPNode</code> object if it exists 
	 * in the DS or null otherwise. 
	 * 
	 * @param organization
	 * @param attrName
	 * @param attrValue
	 * @param ldapConnection
	 * @return
	 */
	public static SOAPNode getInstance(String organization,
																	   String attrName,
																	   String attrValue,
																	   LDAPConnection ldapConnection) {
		try {
			// The subtree search matches bussoapnode entries where attrName equals attrValue. Both
			// values have filter special characters escaped before insertion.
			LDAPSearchResults results = ldapConnection.search(organization,
					LDAPConnection.SCOPE_SUB, "&(objectclass=bussoapnode)(" +
					LDAPDirectory.escapeFilterValue(attrName) + "=" + LDAPDirectory.escapeFilterValue(attrValue) + ")", null, false);
			if (!results.hasMore())
				return null;
			// Only the first result is returned, even when several nodes match.
			LDAPEntry entry = results.next();
			return new SOAPNode(true, entry.getDN(), ldapConnection);
		} catch (LDAPException ldapException) {
			return null;
		}
	}

  	/**
  	 * Deletes this object and all its descendants from the LDAP Directory.
  	 * 
   	 */
  	public void delete() throws LDAPException {
  		// delete all sub entries recursively
  		deleteRecursive(getSOAPNodeDN());
  	}
  	
  	/**
  	 * Deletes given DN and all its descendents.
  	 * 
  	 * @param dn
  	 * @throws LDAPException
  	 */
  	private void deleteRecursive(String dn) throws LDAPException {
  		// find and delete children
  		LDAPSearchResults results = this.connection.search(
  				dn,
  				LDAPConnection.SCOPE_ONE,
  				"objectclass=*",
  				null, 
  				false);
  		// Children are removed depth first, before the parent. An LDAP delete fails on entries
  		// that still have children.
  		while(results.hasMore()) {
  			LDAPEntry entry = results.next();
  			deleteRecursive(entry.getDN());
  		}
  		// delete the entry itself
  		this.connection.delete(dn);
  	}
	
	/**
	 * Returns the value of the multi-value 'busmethodsets' attribute of the node's DS entry
	 *
	 * @return String[]
	 * @throws LDAPException 
	 */
	public String[] getMethodSets() throws LDAPException {
		return getValues("busmethodsets");
	}

	/**
	 * Returns all labeleduri values of the DS 'bussoapnode' node.
	 *
	 * @return an array of the uri Strings
	 * @throws LDAPException 
	 */
	public String[] getLabeledURIs() throws LDAPException {
		return getValues("labeleduri");
	}

	/**
	 * Returns all description values of the DS 'bussoapnode' node.
	 *
	 * @return an array of the description Strings
	 * @throws LDAPException
	 */
	public String[] getDescription() throws LDAPException {
		return getValues("description");
	}
	
	/**
	 * Returns the values of the specified multi-valued attribute.
	 *
	 * @param attrName
	 * @return String[]
	 * @throws LDAPException 
	 */
	private String[] getValues(String attrName) throws LDAPException {
		// Reads the live entry on every call, so nothing is cached between calls.
		LDAPEntry entry = this.connection.read(this.soapNodeDN);
		String[] attrValues = LDAPUtil.getStringValues(entry, attrName);
		return attrValues;
	}

	/**
	 * Creates a SOAP processor DS entry under the auspices of this SOAP node with a specified name and on a given computer.
	 *
	 * @param soapProcessorName The object's name.
	 * @param computer
	 * @return the created SOAPProcessor instance
	 * @throws LDAPException 
	 *
	 */
	public SOAPProcessor createSOAPProcessor(String soapProcessorName, String computer) throws LDAPException {
		SOAPProcessor soapProcessor;
		// Uses the directory constructor when available, otherwise the connection constructor. The
		// processor is created under this node's DN.
		if (this.directory != null)
			soapProcessor = new SOAPProcessor(soapProcessorName, this.soapNodeDN, computer, this.directory);
		else
			soapProcessor = new SOAPProcessor(soapProcessorName, this.soapNodeDN, computer, this.connection);
		return soapProcessor;
	}
}
