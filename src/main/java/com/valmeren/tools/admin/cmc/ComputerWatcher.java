package com.valmeren.tools.admin.cmc;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * One thread per computer, registered in a static table under the normalized computer name; each
 * thread asks that computer's monitor for its worker process list every refreshInterval
 * milliseconds.
 */
public class ComputerWatcher extends Thread
{
	private static Hashtable instances = new Hashtable();
	private static Connector connector;
	private static LDAPConnection connection;
	private static String ldapSearchRoot;
	private static String serverName = "";
	private static JTable tableWorkerProcess;

	/**
	 * Initializes the static variables used by all instances of ComputerWatcher. All instances of ComputerWatcher currently
	 * running are removed.
	 * 
	 */
	static void initialize(LDAPConnection connection, String ldapSearchRoot, Connector connector, JTable tableWorkerProcess)
	{
		// clearAll interrupts the registered watchers before removing them from the table.
		clearAll();
		ComputerWatcher.connection = connection;
		ComputerWatcher.connector = connector;
		connector.getMiddleware().getDirectory().switchToDirectConnection(connection);
		ComputerWatcher.ldapSearchRoot = ldapSearchRoot;
		ComputerWatcher.tableWorkerProcess = tableWorkerProcess;
		ComputerWatcher.tableWorkerProcess.getTableHeader().setReorderingAllowed(false);
		serverName = EIBProperties.getLDAPServer();
		// Drops a port suffix, e.g. "ldaphost:389" becomes "ldaphost". A colon at index 0 leaves
		// the name unchanged.
		int TwoDots = serverName.indexOf(':');
		if (TwoDots > 0)
		{
			serverName = serverName.substring(0, TwoDots);
		}

	}

	/**
	 * Refresh the process list of all computers
	 */
	static void refreshAll()
	{
		Enumeration enumeration = getInstances();
		while (enumeration.hasMoreElements())
		{
			ComputerWatcher watcher = (ComputerWatcher) enumeration.nextElement();
			watcher.refreshAsynchronously();
		}

	}

	/**
	 * Removes all instances of ComputerWatcher (e.g., stops their threads)
	 */
	static void clearAll()
	{
		// Interrupting ends the sleep in run, which leaves the loop and sets stopped.
		for (Enumeration e = getInstances(); e.hasMoreElements();)
		{
			((Thread) e.nextElement()).interrupt();
		}
		instances.clear();
	}

	private static Hashtable computerMapping = null;

	/**
	 * Returns the computer name without any domain information.
	 * 
	 * @param computer The computer name, optionally with domain information.
	 * @return The computer name without any domain information (the part before the first dot).
	 */
	private static String normalizeComputerName(String computer)
	{
		if (computer == null || computer.length() == 0)
			return "";
		// Results are cached per raw name, and "localhost" is preset to "". Example:
		// "node1.corp.local" becomes "node1". A name starting with a dot is kept whole.
		String result = (String) computerMapping.get(computer);
		if (result == null)
		{
			int firstDot = computer.indexOf('.');
			if (firstDot > 0)
				result = computer.substring(0, firstDot);
			else
				result = computer;
			computerMapping.put(computer, result);
		}
		return result;
	}

	static
	{
		// This block must stay below the field's null initializer; static initializers run in text
		// order, so the null would otherwise replace this table.
		computerMapping = new Hashtable();
		// "localhost" maps to an empty name, so no watcher is created for it.
		computerMapping.put("localhost", "");

	}

	/**
	 * Returns an instance of ComputerWatcher monitoring a given computer, or <code>null</code> if the computer name is empty.
	 * 
	 * @param computer
	 * @return The watcher for the computer
	 */
	public static ComputerWatcher getInstance(String computer)
	{
		// Empty, null and "localhost" all normalize to "", so no watcher is created for them.
		computer = normalizeComputerName(computer);
		if (computer.length() == 0)
			return null;

		ComputerWatcher cw = (ComputerWatcher) instances.get(computer);
		if (cw == null)
		{
			cw = new ComputerWatcher(computer);
			// The thread is started before it is put in the table, so its first refresh may run
			// before getInstances lists it.
			cw.start();
			instances.put(computer, cw);
		}
		return cw;
	}

	/**
	 * Returns a list of all computer names (without domain information) for which an instance of ComputerWatcher was created, so far.
	 * 
	 * @return All computer names with a ComputerWatcher instance
	 */
	public static Enumeration getComputers()
	{
		return instances.keys();
	}

	/**
	 * Returns all instances of ComputerWatcher created so far.
	 * 
	 * @return All ComputerWatcher instances
	 */
	public static Enumeration getInstances()
	{
		return instances.elements();
	}

	/**
	 * Specifies in milliseconds how often the monitor is consulted for new data. Applies to all ComputerWatcher instances.
	 * 
	 * @param interval The new refresh interval
	 */
	static void setRefreshInterval(long interval)
	{
		// Shared by all watchers. A running thread uses the new value only from its next sleep on.
		refreshInterval = interval;
	}

	/**
	 * Returns in milliseconds how often the monitor is consulted for new data.
	 */
	static long getRefreshInterval()
	{
		return refreshInterval;
	}

	private static long refreshInterval = 10000;

	/**
	 * The name of the computer for which this ComputerWatcher tracks the worker processes
	 */
	private String computer;
	/**
	 * Used by activate to build the dn elements.
	 */
	private Document document;

	/**
	 * Creates a new thread.
	 */
	private ComputerWatcher(String computer)
	{
		super("ComputerWatcher-" + computer);
		this.computer = computer;
		document = connector.getDocument();
	}

	/**
	 * Queries the system's monitor in regular time intervals.
	 */
	public void run()
	{
		try
		{
			while (true)
			{
				// The first refresh happens as soon as the thread starts, and later ones follow
				// each sleep.
				refreshAsynchronously();
				Thread.sleep(refreshInterval);
			}
		}
		catch (InterruptedException ie)
		{

		}
		finally
		{
			// Set on any exit so that repaints queued later by this watcher are skipped.
			stopped = true;
		}
	}

	/**
	 * Activates the given worker process
	 * 
	 * @param action The name of the monitor method to invoke.
	 * @param workerProcessNames The names of the worker processes on which that action is to be performed.
	 */

	void activate(String action, String[] workerProcessNames)
	{
		try
		{
			// Create a message addressed to the monitor soap node of the computer
			int busdoc = connector.createSOAPMessage("cn=monitorsoapnode@" + computer + ",cn=soap nodes,o=system," + ldapSearchRoot,
					null);
			// One dn element is added per worker process name. An empty array sends the action
			// without any dn.
			int actionMethod = connector.createSOAPMethod("http://schemas.cordys.com/1.0/monitor", action);
			for (int i = 0; i < workerProcessNames.length; i++)
				document.createTextElement("dn", workerProcessNames[i], actionMethod);

			// List is appended after the action so that the same reply also carries the updated
			// process list.
			int listMethod = connector.createSOAPMethod("http://schemas.cordys.com/1.0/monitor", "List");
			Node.appendToChildren(actionMethod, busdoc);
			Node.appendToChildren(listMethod, busdoc);

			int reply = connector.sendAndWait(busdoc);
			// The reply is handled on the calling thread before it is deleted.
			new MonitorInformation().onReceive(reply);
			Node.delete(reply);

		}
		catch (TimeoutException te)
		{
			JOptionPane.showMessageDialog(new JFrame(), "" + te, "Monitor at " + computer + " does not respond", JOptionPane.ERROR_MESSAGE);
		}
		catch (LDAPException te)
		{
			JOptionPane.showMessageDialog(new JFrame(), "" + te, "Monitor at " + computer + " does not respond", JOptionPane.ERROR_MESSAGE);

		}
		catch (ExceptionGroup eg)
		{
			JOptionPane.showMessageDialog(new JFrame(), "" + eg, "Cannot contact monitor at " + computer, JOptionPane.ERROR_MESSAGE);

		}
	}

	/**
	 * Sends a Monitor "List" instruction to the monitor, with a callback that handles the response.
	 */
	void refreshAsynchronously()
	{
		// Starts at 0 so the finally block has a value even when createSOAPMessage throws.
		int busdoc = 0;
		try
		{
			busdoc = connector.createSOAPMessage("cn=monitorsoapnode@" + computer + ",cn=soap nodes,o=system," + ldapSearchRoot,
					null);
			int listMethod = connector.createSOAPMethod("http://schemas.cordys.com/1.0/monitor", "List");
			Node.appendToChildren(listMethod, busdoc);
			connector.sendAndCallback(busdoc, new MonitorInformation());
		}
		catch (ExceptionGroup eg)
		{
			// When the request cannot be sent, this computer's rows are cleared and shown as
			// inactive.
			updateDefinitionList();
		}
		catch (LDAPException eg)
		{
			updateDefinitionList();
		}
		catch (Exception e)
		{
			updateDefinitionList();
		}
		finally
		{
			Node.delete(busdoc);
		}

	}

	/**
	 * Set all defined worker processes to be inactive.
	 */
	private void updateDefinitionList()
	{
		synchronized (tableWorkerProcess)
		{
			Enumeration enumeration = WorkerProcessItem.getInstances();
			while (enumeration.hasMoreElements())
			{
				WorkerProcessItem item = (WorkerProcessItem) enumeration.nextElement();
				// Both sides are normalized, so an item stored as "host.domain" matches the
				// watcher for "host".
				if (normalizeComputerName(item.getComputer()).equals(normalizeComputerName(computer)))
				{
					// Set empty values
					item.setStatus("");
					item.setProcessId("");
					item.setBusDocs("");
					// Remarks are left unchanged.
					item.setLastTime("");
				}
			}
		}
		new MonitorInformation().updateUI();
	}

	/**
	 * Updates the list of worker processes with what is in the XML document
	 * 
	 * @param busdoc The monitor's List response
	 */
	private void updateActiveList(int busdoc)
	{
		// Locks the same table monitor as the repaint in updateUI, so a repaint never runs while
		// items are half updated.
		synchronized (tableWorkerProcess)
		{
			// Only workerprocess elements under ListResponse/tuple/old are read.
			int[] wps = Find.match(busdoc, "<SOAP:Envelope><SOAP:Body><ListResponse><tuple><old><workerprocess>");
			WorkerProcessItem item;
			for (int i = 0; i < wps.length; i++)
			{
				int wpNode = wps[i];
				// Each <workerprocess> element provides <name>, <process-id>, <status>,
				// <busdocs>, <last-time> and <remarks>.

				String name = Node.getDataElement(wpNode, "name", "");

				// A missing child element becomes "" and is not treated as an error.
				item = WorkerProcessItem.getInstance(null, null, name);
				item.setProcessId(Node.getDataElement(wpNode, "process-id", ""));
				item.setStatus(Node.getDataElement(wpNode, "status", ""));
				item.setBusDocs(Node.getDataElement(wpNode, "busdocs", ""));
				item.setLastTime(Node.getDataElement(wpNode, "last-time", ""));
				item.setRemarks(Node.getDataElement(wpNode, "remarks", ""));
			}
		}
	}

	private boolean stopped;

	/**
	 * This listener is informed whenever the list of active worker processes is updated.
	 */
	private class MonitorInformation implements SOAPMessageListener
	{
		/**
		 * Updates the console's GUI with the data returned by the monitor
		 */
		public boolean onReceive(int busdoc)
		{
			ComputerWatcher.this.updateActiveList(busdoc);
			updateUI();
			return true;
		}
		public void updateUI()
		{

			Runnable repaintTable = new Runnable()
			{
				public void run()
				{
					// Reads the enclosing watcher's flag, so tables of stopped watchers are not
					// repainted.
					if (!stopped)
					{
						synchronized (tableWorkerProcess)
						{
							tableWorkerProcess.repaint();
						}
					}
				}
			};

			SwingUtilities.invokeLater(repaintTable);

		}
	}

}
