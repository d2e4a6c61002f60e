package com.valmeren.tools.admin.cmc;

import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPDN;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.util.DN;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
* Internal class for maintaining Worker Process entities in the system.  
* Each WorkerProcessItem contains information about:
* <ul>Machine running it<li> Started / stopped state<li> Mode of running<li> Logging information<br> 
* Also it maintains the LDAPConnection used to read and modify 
* the entries that are stored in the repository.
*/
class WorkerProcessItem {

	/**
	 * Column indexes into items; index 0 holds the display name.
	 */
	private static final int COMPUTER_COLUMN = 1;
	private static final int STATUS_COLUMN = 2;
	private static final int PROCESS_ID_COLUMN = 3;
	private static final int STARTUP_TYPE_COLUMN = 4;
	private static final int LOGGING_COLUMN = 5;
	private static final int BUSDOCS_COLUMN = 6;
	private static final int LAST_TIME_COLUMN = 7;
	
	
	
	/**
	 * Cache keyed by the normalized DN string. Entries are never removed here, even after delete
	 * or rename.
	 */
	static  Hashtable instances = new Hashtable();

	private LDAPConnection connection;
	private String name;
	private String searchRoot;
	private Document document = new Document();
	private boolean changed;
	private String computer = "";
	private String status = "";
	private String processId = "";
	private String startupType = "";
	private String xmlMappers = "";
	private String remarks = "";
	private String logging = "";
	private String busdocs = "";
	private String processingTime = "";
	private String lastTime = "";
	private String oldName = "";
	


	/**
	 * Retrieves WorkerProcessItem entity with specified name from a cache. 
	 * If such instances does not exist in the cache then new instance is
	 * created and stored in the cache and returned.
	 * @param name Name of this instance.
	 */
	static WorkerProcessItem getInstance(
		LDAPConnection connection,
		String ldapSearchRoot,
		String name) {
		// Normalizes the DN so differently spelled forms of the same DN map to one cache entry.
		name = new DN(name).toString();
		WorkerProcessItem wpi = (WorkerProcessItem)instances.get(name);
		if (wpi == null) {
			wpi = new WorkerProcessItem(connection, ldapSearchRoot, name);
			instances.put(name, wpi);
		}

		// A cached item created without a connection is bound to the first non-null connection and
		// loaded at that point.
		if (wpi.connection == null) {
			wpi.connection = connection;
			wpi.searchRoot = ldapSearchRoot;
			wpi.loadDefinition();
		}

		return wpi;
	}

	static Enumeration getInstances()
	{
		return instances.elements();
	}

	/**
	 * Constructs new instance of WorkerProcessItem.
	 * @param connection Connection to the repository.
	 * @param ldapSearchRoot Search root in the repository.
	 * @param name Distinguished name of this item in the repository. 
	 */
	private WorkerProcessItem(
		LDAPConnection connection,
		String ldapSearchRoot,
		String name) {
		this.connection = connection;
		this.searchRoot = ldapSearchRoot;
		this.name = name;
		
		items = new String[8];
		// Display name is the first RDN value without its type, e.g. "cn=wp1,o=x" gives "wp1".
		setSubItem(0, LDAPDN.explodeDN(name, true)[0]);
		
		loadDefinition();
	}

	private void loadDefinition() {
		if (connection == null) {
			return;
		}
		try {
			LDAPEntry entry = connection.read(name);
			setComputer(LDAPUtil.getStringValue(entry, "computer", ""));

			String automaticStart =
				LDAPUtil.getStringValue(entry, "automaticstart", "false");
			setStartupType(automaticStart.equalsIgnoreCase("true") ? "Automatic" : "Manual");

			// Stays 0 when the attribute does not parse; the spy attributes then fall back to
			// their defaults, showing "Disabled".
			int configurations = 0;
			try {
				configurations =
					document.load(
						LDAPUtil.getBytesValue(entry, "bussoapprocessorconfiguration"));
			} catch (XMLException e) {
			}

			setLogging(
				Node.getAttribute(configurations, "spyPublish", ""),
				Node.getAttribute(configurations, "spyFile", null));
		} catch (LDAPException e) {
			e.printStackTrace();
		}
	}

	public void setSubItem(int index, String value) {
		items[index] = value;
	}
	/**
	 * Sets name of this item.
	 */
	public void setName(String value) {
		// oldName must be taken before items[0] is overwritten, because rename uses it to find the
		// text to replace in the DN.
		oldName = getName();
		items[0] = value;
		rename(value);
	}
	
	/**
	 * Retrieves name of this item.
	 */
	public String getName() {
		return items[0];
	}

	String[] items;

	/**
	 * Refreshes display status of this item.
	 */
	void refresh() {

		if (changed) {

			setSubItem(COMPUTER_COLUMN, computer);
			setSubItem(STATUS_COLUMN, status);
			setSubItem(PROCESS_ID_COLUMN, processId);
			setSubItem(STARTUP_TYPE_COLUMN, startupType);
			setSubItem(LOGGING_COLUMN, logging);
			setSubItem(BUSDOCS_COLUMN, busdocs);
			setSubItem(LAST_TIME_COLUMN, convertTime( lastTime ) );
			changed = false;

		}

	}

	private String convertTime( String sTime ) {
		if( sTime.trim().equals("") ) return "";
		try {
			long time = Long.parseLong( sTime );
			// Values up to 10000 are shown as they are; larger ones are divided by 1000, e.g.
			// "25000" gives "25". Non-numeric text is returned unchanged.
			if (  time <= 10000 ) {
				return sTime;
			} else {
				return ""+(time/1000);
			}
		} catch( NumberFormatException nfe ) {
		}
		return sTime;
	}
	
	/**
	 * Returns true if process is running.
	 */
	boolean isStarted() {
		return status.equals("Running") || status.equals("Started");
	}

	/**
	 * Sets status of this item.
	 */
	synchronized void setStatus(String status) {
		if( this.status.equals(status) ) return;
		this.status = status;
		// Reassigns the parameter to the value just stored, so the cell gets the same string.
		status = getStatus();

		items[STATUS_COLUMN] = status;
		changed = true;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Sets process identifier.
	 */
	synchronized void setProcessId(String processId) {
		if( this.processId.equals(processId) ) return;
		this.processId = processId;
		items[PROCESS_ID_COLUMN] = processId;
		changed = true;
	}

	synchronized void setBusDocs( String busdocs ) {
		if( this.busdocs.equals(busdocs) ) return;
		this.busdocs = busdocs;
		items[BUSDOCS_COLUMN] = busdocs;
		changed = true;
	}
	
	synchronized void setLastTime( String lastTime ) {
		if( this.lastTime.equals(lastTime) ) return;
		this.lastTime = lastTime;
		items[LAST_TIME_COLUMN] = convertTime(lastTime);
		changed = true;
	}
			
	/**
	 * Sets the remarks for this worker process.
	 */
	void setRemarks(String remarks) {
		if( this.remarks.equals(remarks) ) return;
		this.remarks = remarks;
		changed = true;
	}
	/**
	 * Sets mode of running for this worker process.
	 */
	private void setStartupType(String startupType) {
		if( this.startupType.equals(startupType) ) return;
		this.startupType = startupType;
		items[STARTUP_TYPE_COLUMN] = startupType;
		changed = true;
	}

	/**
	 * Sets logging status for this worker process.
	 */
	private void setLogging(String spyPublish, String spyFile) {
		// A spyFile attribute that exists but is empty still enables logging and is shown as
		// "<stdout>". Publish and file are shown together, e.g. "On/<stdout>" on Unix.
		boolean enabled = spyPublish.equals("true") || (spyFile != null);
		String showedValue = "";
		if (enabled) {
			if (spyPublish.equals("true")) {
				showedValue += "On";
			}
			if (spyPublish.equals("true") && (spyFile != null)) {
				showedValue += File.separator;
			}
			if (spyFile != null) {
				if (spyFile.trim().length() == 0) {
					showedValue += "<stdout>";
				} else {
					showedValue += spyFile;
				}
			}
		} else {
			showedValue = "Disabled";
		}
		
		// The cell is updated even when the value is unchanged; only the changed flag depends on
		// the comparison.
		items[LOGGING_COLUMN] = showedValue;
		if( logging.equals(showedValue) ) return;
		logging = showedValue;
		changed = true;
	}

	private void setComputer(String computer) {
		this.computer = computer;
		items[COMPUTER_COLUMN] = computer;
		changed = true;
	}

	String getComputer() {
		return computer;
	}

	/**
	 * Retrieves Distinguished Name of this worker process entity.
	 */
	String getDN() {
		return name;
	}

	/**
	 * Reloads the definition of this worker process if its entry is a busworkerprocess.
	 */
	void showProperties() {
		if (connection == null) {
			return;
		}
		try {
			if (!LDAPDN.isValid(name)) {
				return;
			}

			LDAPEntry entry = connection.read(name);
			if (LDAPUtil.containsStringValue(entry,
											 "objectclass",
											 "busworkerprocess",
											 false)) {
				loadDefinition();
			}

		} catch (LDAPException e) {

			JOptionPane.showMessageDialog(new JFrame(),
				"LDAPERROR:\n" + e,
				"ERROR", JOptionPane.ERROR_MESSAGE);

		}
	}

	/**
	 * Deletes this entry from the repository after confirmation and removes
	 * the corresponding row from the WorkerProcessModel.
	 * @param wpm Model which will be used for updating of dynamic GUI.
	 * @param index Row to delete.
	 * @param jTable1 Table instance from which row will be removed.
	 */
	void delete(WorkerProcessModel wpm, int index, JTable jTable1) {
		if (connection == null) {
			return;
		}
		try {
			if (JOptionPane.showConfirmDialog(
				new JFrame(),
				"Delete " + name + "?",
				"Confirm",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Deletes from the directory first; the table row is removed only when the delete
				// succeeds.
				connection.delete(name);
				wpm.deleteRow(index);
				jTable1.repaint();

			}
		} catch (LDAPException e) {
			JOptionPane.showMessageDialog(
				new JFrame(),
				"LDAP Error. Exception is:\n" + e,
				"Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	boolean rename(String newName) {
		if (connection == null) { return false; }

		boolean result = false;
		if( newName == null || newName.length() == 0 ) return false;
		// The case-insensitive match means a case-only rename is skipped, even though items[0]
		// already holds the new text.
		if( newName.equalsIgnoreCase(oldName) ) return false;
		
		try {
			if (LDAPDN.isValid(name)) {
				connection.rename(
					name,
					"cn=" + newName,
					true);
				result = true;
				// Replaces the first occurrence of oldName anywhere in the DN string, which may
				// not be the cn value. The cache key in instances stays the old DN.
				int pos = name.indexOf(oldName);
				name =  name.substring(0, pos) + newName + name.substring(pos+oldName.length());
			}
		} catch (LDAPException e) {
			JOptionPane.showMessageDialog(new JFrame(), "Exception:\n"+e, "Failed to rename", JOptionPane.ERROR_MESSAGE );
		}
		return result;
	}
}
