package com.valmeren.connector.nom;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;
import java.util.Vector;

// Listens for cancel-request messages and sends a Restart request for the worker process
// that handles a cancelled request.

class CancelRequestWatcher implements SOAPMessageListener {
	/**
	 * Maps message ID to restart details for cancel-requests that arrived before any cancel call.
	 */
	private Hashtable			activeProcesses	= new Hashtable();
	/**
	 * Message IDs cancelled before their cancel-request arrived; an entry is removed once its cancel-request arrives.
	 */
	private Vector				processesToKill	= new Vector();
	private Connector			connector;

	CancelRequestWatcher(Connector c) {
		connector = c;
		connector.getListenerPool().setListener("cancel-request", this);
	}

	/**
	 * The two orders of arrival meet here: whichever of cancel and the cancel-request comes second
	 * triggers the restart.
	 */
	synchronized void cancel(String messageID) {
		KillInformation ki = (KillInformation)activeProcesses.remove(messageID);
		if (ki != null) {
			ki.kill();
		} else {
			//else remember the request so it is killed once its cancel-request arrives
			processesToKill.addElement(messageID);
		}
	}

	// Extract the message ID, worker process and computer from the cancel-request tuple.
	// If the request was already cancelled here, restart its worker process right away;
	// otherwise remember the information for a later cancel.

	public synchronized boolean onReceive(int n) {
		String messageID = Find.firstData(n, "<><update><tuple><old><cancel-request><msg-id>", "");
		String pid = Find.firstData(n, "<><update><tuple><old><cancel-request><worker-process>", "");
		// This path has no closing bracket on the last element, unlike the two above.
		String computer = Find.firstData(n, "<><update><tuple><old><cancel-request><computer", "");
		Find.firstMatch(n, "<><update><tuple><old><cancel-request><process-time>");
		if (processesToKill.removeElement(messageID)) {
			new KillInformation(messageID, pid, computer).kill();
		} else {
			// A later cancel-request with the same ID replaces the earlier entry.
			activeProcesses.put(messageID, new KillInformation(messageID, pid, computer));
		}
		// Returning true lets the Connector delete the received message.
		return true;
	}

	// Inner class that defines the actual restart message to create
	private class KillInformation {

		private String	pid;
		private String	computer;
		private String	messageID;

		KillInformation(String m, String p, String c) {
			messageID = m;
			pid = p;
			computer = c;
		}

		// Create a Restart method in the monitor namespace, put the worker process in its
		// text node and send it without waiting for a response.

		void kill() {
			try {
				// The computer and message ID are kept but not put in the request; only the worker
				// process is sent.
				int request = connector.createSOAPMethod("http://schemas.cordys.com/1.0/monitor", "Restart");
				Node.setDataElement(request, null, pid);
				// Fire-and-forget: failures are swallowed, so a cancel that cannot restart the
				// process goes unreported.
				connector.send(Node.getRoot(request));
			} catch (Exception e) {}
		}
	}

}
