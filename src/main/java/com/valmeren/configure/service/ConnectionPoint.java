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
 * This class represents a busconnectionpoint entry.
 * 
 */
public class ConnectionPoint {
	/**
	 * Holds cn and objectclass until a create method adds labeleduri and writes the entry; the
	 * private constructors leave it null.
	 */
	private LDAPAttributeSet attrSet;
	/**
	 * Set only by the constructors that take an LDAPDirectory. The second constructor and the
	 * connection-based private constructor leave it null.
	 */
	private LDAPDirectory directory;
	private LDAPConnection connection;
	/**
	 * This is cn=<connectionpointName>,<soapProcessorDN>, so the entry sits directly under its
	 * SOAP processor.
	 */
	private String connectionpointDN;
	/**
	 * Used only by createTCPIPConnectionPoint to build the host part of the socket URI.
	 */
	private String machineName;
	/**
	 * This flag belongs to each ConnectionPoint. Once this instance is created, or a getInstance
	 * lookup returns it, the guarded setters pass on this instance.
	 */
	private boolean isConnectionPointCreated = false;

	/**
	 * Constructs the instance. At this point, nothing is yet written to the
	 * directory. The labeleduri is set and the entry is written by the call to
	 * the <code>createXxxConnectionPoint</code> method.
	 * 
	 * @param connectionpointName
	 * @param soapProcessorDN
	 * @param machineName
	 * @param directory
	 * @throws LDAPException
	 */
	public ConnectionPoint(String connectionpointName, String soapProcessorDN,
			String machineName, LDAPDirectory directory) throws LDAPException {
		this.directory = directory;
		// Takes the connection once at construction, and every later read, add and modify goes
		// through it.
		this.connection = this.directory.getConnection();
		this.machineName = machineName;
		attrSet = new LDAPAttributeSet();
		attrSet.add(new LDAPAttribute("cn", connectionpointName));
		attrSet.add(new LDAPAttribute("objectclass", new String[] { "top",
		"busconnectionpoint" }));
		// Only the DN string is built here; no directory call is made, so a missing parent shows
		// up later at add time.
		connectionpointDN = "cn=" + connectionpointName + ","
		+ soapProcessorDN;
	}

	/**
	 * Constructs the instance. At this point, nothing is yet written to the
	 * directory. The labeleduri is set and the entry is written by the call to
	 * the <code>createXxxConnectionPoint</code> method.
	 * 
	 * @param connectionpointName
	 * @param soapProcessorDN
	 * @param machineName
	 * @param ldapConnection
	 * @throws LDAPException
	 */
	public ConnectionPoint(String connectionpointName, String soapProcessorDN,
			String machineName, LDAPConnection ldapConnection)
			throws LDAPException {
		// Unlike the directory-based constructor, this leaves directory null. No code in this
		// class reads directory after construction.
		this.connection = ldapConnection;
		this.machineName = machineName;
		attrSet = new LDAPAttributeSet();
		attrSet.add(new LDAPAttribute("cn", connectionpointName));
		attrSet.add(new LDAPAttribute("objectclass", new String[] { "top",
		"busconnectionpoint" }));
		connectionpointDN = "cn=" + connectionpointName + ","
		+ soapProcessorDN;
	}
	
	/**
	 * Wraps an entry that already exists, so attrSet and machineName stay null. Calling a create
	 * method on such an instance would dereference the null attrSet.
	 */
	private ConnectionPoint(String connectionpointDN, LDAPDirectory directory) throws LDAPException {
		this.connectionpointDN = connectionpointDN;
		this.directory = directory;
		this.connection = this.directory.getConnection();
	}
	
	private ConnectionPoint(String connectionpointDN, LDAPConnection ldapConnection)
	throws LDAPException {
		this.connectionpointDN = connectionpointDN;
		this.connection = ldapConnection;
	}
	
	
	public String getConnectionPointDN() {
		return connectionpointDN;
	}
	

	/**
	 * Replaces the description values of the DS connection point entry.
	 * 
	 * @param description
	 * @throws LDAPException
	 */
	public void setDescription(String[] description) throws LDAPException {
		// The check uses this instance's flag rather than a read of this entry, so it says only
		// that this connection point was written or found.
		if (!isConnectionPointCreated)
		throw new LDAPException("labeleduri not set for connectionpoint",
				LDAPException.NO_SUCH_OBJECT,
		"labeleduri not set for connectionpoint");
		// If the DN or connection is null the call returns without writing anything and without an
		// error.
		if (this.connectionpointDN != null) {
			if (this.connection != null) {
				// REPLACE swaps out all existing description values for the given array.
				LDAPModification[] ldapModificationSet = { new LDAPModification(
						LDAPModification.REPLACE,
						new LDAPAttribute("description", description)) };
				this.connection.modify(this.connectionpointDN,
						ldapModificationSet);
			}
		}
	}

	/**
	 * Replaces the labeleduri values of the DS connection point entry.
	 * 
	 * @param labeleduri
	 * @throws LDAPException
	 */
	public void setLabeleduris(String[] labeleduri) throws LDAPException {
		if (!isConnectionPointCreated)
		throw new LDAPException("labeleduri not set for connectionpoint",
				LDAPException.NO_SUCH_OBJECT,
		"labeleduri not set for connectionpoint");
		if (this.connectionpointDN != null) {
			if (this.connection != null) {
				// REPLACE discards every existing labeleduri, including the one written by the
				// create method.
				LDAPModification[] ldapModificationSet = { new LDAPModification(
						LDAPModification.REPLACE,
						new LDAPAttribute("labeleduri", labeleduri)) };
				this.connection.modify(this.connectionpointDN,
						ldapModificationSet);
			}
		}
	}

	/**
	 * Writes the DS connection point entry with a socket (or zipsocket)
	 * labeleduri on a random port of the machine.
	 * 
	 * @param zipsocket
	 * @throws LDAPException
	 */
	public void createTCPIPConnectionPoint(boolean zipsocket)
	throws LDAPException {
		// Every create method adds one labeleduri to attrSet and then adds the entry. Calling a
		// second create method on the same instance therefore adds a second value and tries to add
		// the same DN again.
		String uri = "";
		// Each branch draws its own random port; only one branch runs, so the URI holds a single
		// draw.
		if (zipsocket)
			uri = "zipsocket://" + machineName + ":" + getRandomPort();
		else
			uri = "socket://" + machineName + ":" + getRandomPort();
		attrSet.add(new LDAPAttribute("labeleduri", uri));
		// The add fails with an LDAPException if the DN already exists or the parent is missing.
		// In that case the flag below stays unchanged.
		this.connection
		.add(new LDAPEntry(this.connectionpointDN, attrSet));
		// The flag is set only after the add returns, so a failed add does not open the setters.
		isConnectionPointCreated = true;
	}

	/**
	 * Generates a random port.
	 * 
	 * @return
	 */
	private String getRandomPort() {
		// Math.random() is in [0,1), so the product is in [0,55536). For example, 0.5 gives 27768.
		double port = Math.random() * 55536; // 2^16 - 10^4
		// Shifting by 10000 gives [10000,65536). The example becomes 37768.
		port += 10000;
		Double dport = new Double(port);
		// intValue truncates toward zero, so the result is 10000..65535 and always fits a TCP
		// port. The port is not checked for being free.
		Integer iport = new Integer(dport.intValue());
		return iport.toString();
	}

	/**
	 * Writes the DS connection point entry with an msmq labeleduri.
	 * This option requires knowledge of the Microsoft MSMQ computer name.
	 * 
	 * @param machineName
	 * @param queueName
	 * @throws LDAPException
	 */
	public void createMSMQConnectionPoint(String machineName, String queueName)
	throws LDAPException {
		// The machineName parameter shadows the field, so this URI uses the given MSMQ computer
		// name, not the one passed to the constructor.
		String uri = "msmq://" + machineName + "/" + queueName;
		attrSet.add(new LDAPAttribute("labeleduri", uri));
		this.connection
		.add(new LDAPEntry(this.connectionpointDN, attrSet));
		isConnectionPointCreated = true;
	}

	/**
	 * Writes the DS connection point entry with the given labeleduri.
	 * 
	 * @param uri
	 * @throws LDAPException
	 */
	public void createOtherConnectionPoint(String uri) throws LDAPException {
		// The URI is stored exactly as given; its scheme and form are not checked.
		attrSet.add(new LDAPAttribute("labeleduri", uri));
		this.connection
		.add(new LDAPEntry(this.connectionpointDN, attrSet));
		isConnectionPointCreated = true;
	}

	/**
	 * Sets the Private Point attribute for the connection point object.
	 * 
	 * @param bValue
	 * @throws LDAPException
	 */
	public void setBusPrivatePoint(boolean bValue) throws LDAPException {
		if (!isConnectionPointCreated)
		throw new LDAPException("labeleduri not set for connectionpoint",
				LDAPException.NO_SUCH_OBJECT,
		"labeleduri not set for connectionpoint");
		if (this.connectionpointDN != null) {
			if (this.connection != null) {
				// The boolean is stored as the string "true" or "false", which getBusPrivatePoint
				// parses back.
				LDAPModification[] ldapModificationSet = { new LDAPModification(
						LDAPModification.REPLACE,
						new LDAPAttribute("busprivatepoint", String
								.valueOf(bValue))) };
				this.connection.modify(this.connectionpointDN,
						ldapModificationSet);
			}
		}
	}

	/**
	 * Returns the value of the connection Private Point attribute of the
	 * connection point DS entry.
	 * 
	 * @return
	 * @throws LDAPException
	 */
	public boolean getBusPrivatePoint() throws LDAPException {
		// Reads the live entry each call, so the value reflects the directory rather than any
		// cached state.
		LDAPEntry entry = this.connection.read(this.connectionpointDN);
		String attrValue = new String(LDAPUtil.getBytesValue(entry,
		"busprivatepoint"));
		// Boolean parsing is case-insensitive "true"; any other text, including an empty value,
		// gives false.
		return (new Boolean(attrValue)).booleanValue();

	}

	/**
	 * Returns all labeleduri values of the DS connection point.
	 * 
	 * @return
	 * @throws LDAPException
	 */
	public String[] getLabeledURIs() throws LDAPException {
		return getValues("labeleduri");
	}

	/**
	 * Returns all description values of the DS connection point.
	 * 
	 * @return
	 * @throws LDAPException
	 */
	public String[] getDescription() throws LDAPException {
		return getValues("description");
	}

	/**
	 * Returns the values of the specified multi-valued attribute.
	 * 
	 * @param attrName
	 * @return
	 * @throws LDAPException
	 */
	private String[] getValues(String attrName) throws LDAPException {
		// A fresh read per call; the result is whatever LDAPUtil returns for the attribute on that
		// entry.
		LDAPEntry entry = this.connection.read(this.connectionpointDN);
		String[] attrValues = LDAPUtil.getStringValues(entry, attrName);
		return attrValues;
	}
	
	/**
	 * Returns a <code>ConnectionPoint</code> object if it already exists in the
	 * DS or null otherwise.
	 * 
	 * @param connectionPointDN
	 * @param directory
	 * @return
	 */
	public static ConnectionPoint getInstance(String connectionPointDN, LDAPDirectory directory) {
		try {
			// A failed read throws LDAPException, which this method turns into a null return.
			LDAPEntry cpEntry = directory.getConnection().read(connectionPointDN);
			if ( cpEntry == null )
				return null;
			ConnectionPoint connectionPoint = new ConnectionPoint(connectionPointDN, directory);
			// A successful lookup also sets the flag of the returned instance, which unlocks its
			// setters.
			connectionPoint.isConnectionPointCreated = true;
			return connectionPoint;
		} catch (LDAPException ldapException) {
			return null;
		}
	}
	
	/**
	 * Returns a <code>ConnectionPoint</code> object if it already exists in the
	 * DS or null otherwise.
	 * 
	 * @param connectionPointDN
	 * @param ldapConnection
	 * @return
	 */
	public static ConnectionPoint getInstance(String connectionPointDN, LDAPConnection ldapConnection) {
		try {
			LDAPEntry cpEntry = ldapConnection.read(connectionPointDN);
			if ( cpEntry == null )
				return null;
			ConnectionPoint connectionPoint = new ConnectionPoint(connectionPointDN, ldapConnection);
			connectionPoint.isConnectionPointCreated = true;
			return connectionPoint;
		} catch (LDAPException ldapException) {
			return null;
		}
	}
	
	/**
	 * Performs run-time discovery of a <code>ConnectionPoint</code> object if it exists in the
	 * DS or null otherwise. 
	 * 
	 * @param organization
	 * @param attrName
	 * @param attrValue
	 * @param ldapConnection
	 * @return
	 */
	public static ConnectionPoint getInstance(String organization, String attrName, String attrValue, LDAPConnection ldapConnection) {
		try {
			// The filter is built by concatenation of attrName and the escaped attrValue. The subtree
			// search starts at organization and considers only busconnectionpoint entries.
			LDAPSearchResults results = ldapConnection.search(organization,
					LDAPConnection.SCOPE_SUB, "&(objectclass=busconnectionpoint)(" +
					attrName + "=" + LDAPDirectory.escapeFilterValue(attrValue) + ")", null, false);
			if (!results.hasMore())
				return null;
			// Only the first match is used; any further matches are ignored.
			LDAPEntry entry = results.next();
			// Like the DN-based lookups, this path sets isConnectionPointCreated on the result.
			ConnectionPoint connectionPoint = new ConnectionPoint(entry.getDN(), ldapConnection);
			connectionPoint.isConnectionPointCreated = true;
			return connectionPoint;
		} catch (LDAPException ldapException) {
			return null;
		}
	}
	
	/**
	 * Deletes this object from the DS.
	 * 
	 * @throws LDAPException
	 */
	public void delete() throws LDAPException {
		// This is a single-entry delete, so it fails if the entry still has children.
		this.connection.delete(getConnectionPointDN());
	}
}
