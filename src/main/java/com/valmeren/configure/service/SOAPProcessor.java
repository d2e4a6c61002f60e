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
 * The SOAPProcessor class represents a 'bussoapprocessor' object class.
 * 
 */
public class SOAPProcessor {
	/**
	 * This is cn=<soapProcessorName>,<soapNodeDN>, and it is set only after a successful add.
	 */
	private String soapProcessorDN;
	private LDAPAttributeSet attrSet;
	/**
	 * Null for connection-based instances. createConnectionPoint uses it to choose which
	 * ConnectionPoint constructor to call.
	 */
	private LDAPDirectory directory;
	private LDAPConnection connection;

	/**
	 * Creates the DS entry, under a given soap node, of a specified name and
	 * host. The attributes of the DS 'cn', 'computer', and 'objectclass' are set
	 * to <code>soapProcessorName</code>, <code>computer</code>, and
	 * 'bussoapprocessor' respectively.
	 * 
	 * @param soapProcessorName
	 * @param soapNodeDN
	 * @param computer
	 * @param directory
	 * @throws LDAPException
	 */
	public SOAPProcessor(String soapProcessorName, String soapNodeDN, String computer,
			LDAPDirectory directory) throws LDAPException {
		this.directory = directory;
		this.attrSet = new LDAPAttributeSet();
		this.attrSet.add(new LDAPAttribute("cn", soapProcessorName));
		this.attrSet.add(new LDAPAttribute("objectclass", new String[] { "top", "bussoapprocessor" }));
		// computer is stored at creation so that createConnectionPoint can later read it back as
		// the host for socket URIs.
		this.attrSet.add(new LDAPAttribute("computer", computer));
		this.connection = this.directory.getConnection();
		// An existing DN or a missing SOAP node makes the add throw, so no instance is returned.
		this.connection.add(new LDAPEntry("cn=" + soapProcessorName + "," + soapNodeDN, this.attrSet));
		this.soapProcessorDN = "cn=" + soapProcessorName + "," + soapNodeDN;
	}

	/**
	 * Creates the DS entry, under a given soap node, of a specified name and
	 * host. The attributes of the DS 'cn', 'computer', and 'objectclass' are set
	 * to <code>soapProcessorName</code>, <code>computer</code>, and
	 * 'bussoapprocessor' respectively.
	 * 
	 * @param soapProcessorName
	 * @param soapNodeDN
	 * @param computer
	 * @param ldapConnection
	 * @throws LDAPException
	 */
	public SOAPProcessor(String soapProcessorName, String soapNodeDN,
			String computer, LDAPConnection ldapConnection) throws LDAPException {
		// Same layout as the directory constructor but with a caller-supplied connection;
		// directory stays null.
		this.connection = ldapConnection;
		this.attrSet = new LDAPAttributeSet();
		this.attrSet.add(new LDAPAttribute("cn", soapProcessorName));
		this.attrSet.add(new LDAPAttribute("objectclass", new String[] { "top", "bussoapprocessor" }));
		this.attrSet.add(new LDAPAttribute("computer", computer));
		this.connection.add(new LDAPEntry("cn=" + soapProcessorName + "," + soapNodeDN, this.attrSet));
		this.soapProcessorDN = "cn=" + soapProcessorName + "," + soapNodeDN;
	}
	
	/**
	 * Wraps an existing entry without reading or writing it; attrSet stays null.
	 */
	private SOAPProcessor(String soapProcessorDN, LDAPDirectory directory) throws LDAPException {
		this.soapProcessorDN = soapProcessorDN;
		this.directory = directory;
		this.connection = this.directory.getConnection();
	}
	
	private SOAPProcessor(String soapProcessorDN, LDAPConnection ldapConnection)
	throws LDAPException {
		this.soapProcessorDN = soapProcessorDN;
		this.connection = ldapConnection;
	}

	/**
	 * Returns the full DN of this SOAP processor.
	 * 
	 * @return
	 */
	public String getSOAPProcessorDN() {
		return this.soapProcessorDN;
	}

	/**
	 * Replaces the value of the single value 'computer' attribute.
	 * 
	 * @param computer
	 * @throws LDAPException
	 */
	public void setComputer(String computer) throws LDAPException {
		// When the DN or connection is null, the call silently does nothing.
		if (this.soapProcessorDN != null)
			if (this.connection != null) {
				// REPLACE keeps computer single-valued. Connection points created later pick up
				// the new host.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE,
				       		new LDAPAttribute("computer", computer)) };
				this.connection.modify(this.soapProcessorDN, ldapModificationSet);
			}
	}

	/**
	 * Sets the 'automaticstart' attribute of the Soap Processor DS entry.
	 * 
	 * @param automaticstart
	 * @throws LDAPException
	 */
	public void setAutomaticstart(boolean automaticstart) throws LDAPException {
		if (this.soapProcessorDN != null)
			if (this.connection != null) {
				// Stored as "true" or "false", which getAutomaticStart parses back.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE,
						new LDAPAttribute("automaticstart",String.valueOf(automaticstart))) };
				this.connection.modify(this.soapProcessorDN, ldapModificationSet);
			}
	}

	/**
	 * Sets the XML descriptor of configuration of this soap processor instance.
	 *
	 * @param information an XML string with the configuration of the SOAP processor.
	 * @throws LDAPException 
	 * 
	 */
	public void setBusSOAPProcessorConfiguration(String information) throws LDAPException {
		if (this.soapProcessorDN != null)
			if (this.connection != null) {
				// The whole configuration string replaces any previous value; it is not parsed or
				// validated here.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE,
						new LDAPAttribute("bussoapprocessorconfiguration", information)) };
				this.connection.modify(this.soapProcessorDN, ldapModificationSet);	
			}
	}

	/**
	 * Replaces the description values of the processor's DS attributes.
	 * 
	 * @param description
	 * @throws LDAPException
	 */
	public void setDescription(String[] description) throws LDAPException {
		if (this.soapProcessorDN != null)
			if (this.connection != null) {
				// REPLACE swaps out the complete set of description values.
				LDAPModification[] ldapModificationSet = { new LDAPModification(LDAPModification.REPLACE,
						new LDAPAttribute("description",description)) };
				this.connection.modify(this.soapProcessorDN, ldapModificationSet);
	    	}
	}

	/**
	 * Returns the value of the 'computer' attribute of the Soap processor DS
	 * entry.
	 * 
	 * @return String
	 * @throws LDAPException
	 */
	public String getComputer() throws LDAPException {
		LDAPEntry entry = this.connection.read(this.soapProcessorDN);
		// The raw bytes are decoded with the platform default charset.
		String attrValue = new String(LDAPUtil.getBytesValue(entry, "computer"));
		return attrValue;
	}

	/**
	 * Returns the value of the 'automaticstart' attribute of this DS entry.
	 * 
	 * @return boolean
	 * @throws LDAPException
	 */
	public boolean getAutomaticStart() throws LDAPException {
		LDAPEntry entry = this.connection.read(this.soapProcessorDN);
		String attrValue = new String(LDAPUtil.getBytesValue(entry, "automaticstart"));
		// Only a case-insensitive "true" yields true; anything else, including an empty value,
		// yields false.
		return (new Boolean(attrValue)).booleanValue();
	}

	/**
	 * Returns the XML configuration information of this soap processor.
	 * 
	 * @return
	 * @throws LDAPException
	 */
	public String getBusSOAPProcessorConfiguration() throws LDAPException {
		LDAPEntry entry = this.connection.read(this.soapProcessorDN);
		// The bytes are decoded with the platform default charset, so non-ASCII XML depends on
		// that setting.
		String attrValue = new String(LDAPUtil.getBytesValue(entry,
						"bussoapprocessorconfiguration"));
		return attrValue;
	}

	/**
	 * Returns all description values of the DS 'bussoapprocessor' entry.
	 * 
	 * @return
	 * @throws LDAPException
	 */
	public String[] getDescription() throws LDAPException {
		LDAPEntry entry = this.connection.read(this.soapProcessorDN);
		String[] attrValues = LDAPUtil.getStringValues(entry, "description");
		return attrValues;
	}

	/**
	 * Returns a <code>SOAPProcessor</code> object if it already
	 * exists in the DS or null otherwise.
	 * 
	 * @param soapProcessorDN
	 * @param directory
	 * @return
	 */
	public static SOAPProcessor getInstance(String soapProcessorDN, LDAPDirectory directory) {
		try {
			// A failed read throws LDAPException, which is caught below, so callers get null.
			LDAPEntry spEntry = directory.getConnection().read(soapProcessorDN);
			if ( spEntry == null )
				return null;
			SOAPProcessor soapProcessor = new SOAPProcessor(soapProcessorDN, directory);
			return soapProcessor;
		} catch (LDAPException ldapException) {
			return null;
		}
	}
	
	/**
	 * Returns a <code>SOAPProcessor</code> object if it already
	 * exists in the DS or null otherwise.
	 * 
	 * @param soapProcessorDN
	 * @param ldapConnection
	 * @return
	 */
	public static SOAPProcessor getInstance(String soapProcessorDN, LDAPConnection ldapConnection) {
		try {
			LDAPEntry spEntry = ldapConnection.read(soapProcessorDN);
			if ( spEntry == null )
				return null;
			SOAPProcessor soapProcessor = new SOAPProcessor(soapProcessorDN, ldapConnection);
			return soapProcessor;
		} catch (LDAPException ldapException) {
			return null;
		}
	}

	/**
	 * Creates a ConnectionPoint associated with this SOAP processor with a
	 * given name.
	 * 
	 * @param connectionpointName
	 * @return <code>ConnectionPoint</code>
	 * @throws LDAPException
	 */
	public ConnectionPoint createConnectionPoint(String connectionpointName)
	throws LDAPException {
		ConnectionPoint connectionPoint;
		// getComputer performs a directory read, so this throws if the processor entry lacks a
		// computer value. The returned ConnectionPoint is not written yet; a create method must
		// follow.
		if (this.directory != null)
			connectionPoint = new ConnectionPoint(connectionpointName, this.soapProcessorDN, getComputer(), this.directory);
		else
			connectionPoint = new ConnectionPoint(connectionpointName, this.soapProcessorDN, getComputer(), this.connection);
		return connectionPoint;
	}
	
	/**
	 * Performs run-time discovery of a <code>SOAPProcessor</code> object if it exists 
	 * in the DS or null otherwise. 
	 * 
	 * @param organization
	 * @param attrName
	 * @param attrValue
	 * @param ldapConnection
	 * 
	 * @return
	 */
	public static SOAPProcessor getInstance(String organization, String attrName, String attrValue, LDAPConnection ldapConnection) {
		try {
			// The subtree search matches bussoapprocessor entries where attrName equals attrValue.
			// The attribute name is inserted as given; filter special characters in the value are escaped.
			LDAPSearchResults results = ldapConnection.search(organization,
					LDAPConnection.SCOPE_SUB, "&(objectclass=bussoapprocessor)(" +
					attrName + "=" + LDAPDirectory.escapeFilterValue(attrValue) + ")", null, false);
			if (!results.hasMore())
				return null;
			// Only the first result is used; any further matches are ignored.
			LDAPEntry entry = results.next();
			return new SOAPProcessor(entry.getDN(), ldapConnection);
		} catch (LDAPException ldapException) {
			return null;
		}
	}
	
	/**
	 * Deletes this object and all its descendants from the LDAP Directory.
	 * 
	 * @throws LDAPException
	 */
	public void delete() throws LDAPException {
		// delete all sub entries recursively
		deleteRecursive(getSOAPProcessorDN());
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
		// Children, such as connection points, are deleted depth first, because an LDAP delete
		// fails on entries that still have children.
		while(results.hasMore()) {
			LDAPEntry entry = results.next();
			deleteRecursive(entry.getDN());
		}
		// delete the entry itself
		this.connection.delete(dn);
	}
}
