/*
 * Keeps the viewer subscribed to the event service of the organization selected in
 * EventLogViewerForm, so LogEvent messages reach an EventLogViewer listener. run calls subscribe
 * over and over, sleeping between passes for an interval that subscribe picks: 60 seconds after a
 * pass that succeeds, 5 seconds after one that fails. subscribe opens the connector lazily, looks
 * up the service node and builds a Subject, subscribes at the middleware address, and reports the
 * outcome through the form's eventServiceName and repaintEventServiceStatus fields. Any failure
 * clears the connector, service and subject, so the next pass rebuilds all three.
 */
package com.valmeren.tools.elv;

import com.valmeren.applicationconnector.event.Subject;
import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This is the main thread the does all the work
 */
public class EventLogSubcriberThread extends Thread {
	private static final int TIMER_INTERVAL_WHEN_EVENTSERVICE_IS_UP = 60000;
	private static final int TIMER_INTERVAL_WHEN_EVENTSERVICE_IS_DOWN = 5000;//5 seconds

	private Subject eventSubject = null;
	private Connector subscribeConnector = null;
	private LDAPDirectory directory = null;
	private EventLogViewer eventListener = null;
	private String eventService = null;
	private EventLogViewerForm eventLogViewerForm= null;
	private int sleepTime = TIMER_INTERVAL_WHEN_EVENTSERVICE_IS_DOWN;

//	 Constructor
	public EventLogSubcriberThread (EventLogViewerForm eventLogViewerForm)
	{
		this.eventLogViewerForm = eventLogViewerForm;
		eventListener = new EventLogViewer(eventLogViewerForm);
		setName("Subscriber for CordysWCP Event Log Viewer");
	}
	/**
	 * These hold the last subscription's organization and address, so that after a fresh lookup
	 * the old address can be unsubscribed.
	 */
	private String previousOrganization;
	private String previousAddress;
	private boolean blnExecThread = true;
//	 The main run method. It calls the helper methods
	public void run() {
		try {
			// Every path through subscribe sets sleepTime, so each sleep uses the interval chosen
			// by the pass that just ran.
			while(blnExecThread){
				subscribe();
				Thread.sleep(sleepTime);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

//	 Method to subscribe the Cordys Event Service
	public void subscribe(){
		try {

			// With an open connector and a known service, a message is sent to the service on each
			// pass with a 500 ms wait, and its failures are ignored here.
			if(subscribeConnector!= null){
				if(eventService != null){
					int busdoc = subscribeConnector.createSOAPMessage (eventService,null);
					try{
						subscribeConnector.sendAndWait(busdoc,500L);
					}catch(Exception e){
						//Do nothing
					}
				}
			}else if (subscribeConnector== null) {
				// This runs on the first pass or after a failure reset; the directory is taken
				// from the new connector's middleware for the lookup below.
				subscribeConnector = Connector.getInstance ("Event Log Viewer");
				directory = subscribeConnector.getMiddleware().getDirectory();
				subscribeConnector.open();
			}

			// A lookup happens only when the service or subject was cleared, which is the first
			// time or after a failure.
			if ((eventService == null)|| (eventSubject == null)) {
				//Look for a new organization
				eventService = directory.findSOAPNode (eventLogViewerForm.getSelectedOrganization(), "http://schemas.cordys.com/1.0/eventservice", "Subscribe");
				eventSubject = new com.valmeren.applicationconnector.event.Subject(subscribeConnector, eventService,"LogEvent", eventListener);

				//Unsubscribe the previous organization
				if(previousOrganization != null)
					eventSubject.unsubscribe(previousAddress);
				eventLogViewerForm.setVisible(true);
				previousOrganization = eventLogViewerForm.getSelectedOrganization();
			}

			//Subscribe the Event Service
			if(eventSubject != null){
				// Subscription is repeated on every successful pass, not only after a new lookup.
				eventSubject.subscribe(subscribeConnector.getMiddleware().getAddress());
				previousAddress = subscribeConnector.getMiddleware().getAddress();
			}

			eventLogViewerForm.eventServiceName = eventService;
			eventLogViewerForm.repaintEventServiceStatus = true;
			//Check the Event Service once in a minute
			sleepTime = TIMER_INTERVAL_WHEN_EVENTSERVICE_IS_UP;//60 seconds

		} catch (DirectoryException directoryException) {
			// 32 is the LDAP no-such-object result, so the dialog appears only when the
			// organization has no event service entry.
			if (directoryException.getLDAPResultCode() == 32){
				JOptionPane.showMessageDialog(new JFrame(),"Event Service not found for the organization \n" + eventLogViewerForm.getSelectedOrganization(), "Event Service Unavailable", JOptionPane.ERROR_MESSAGE);
				new JFrame().setVisible(false);
			}
			eventLogViewerForm.eventServiceName = null;
			eventLogViewerForm.repaintEventServiceStatus = true;
			//Check the Event Service once every 5 seconds
			sleepTime = TIMER_INTERVAL_WHEN_EVENTSERVICE_IS_DOWN;
			// Clearing these forces a new lookup, and nulling the connector forces it to reopen on
			// the next pass.
			eventService = null;
			eventSubject = null;

			if (subscribeConnector != null) {
				try {
					subscribeConnector.close();
				} catch (Exception ee) {
				}
				subscribeConnector = null;
			}

		} catch (Exception e) {
			eventLogViewerForm.eventServiceName = null;
			eventLogViewerForm.repaintEventServiceStatus = true;
			sleepTime = TIMER_INTERVAL_WHEN_EVENTSERVICE_IS_DOWN;
			eventService = null;
			eventSubject = null;

			if (subscribeConnector!= null) {
				try {
					subscribeConnector.close();
				} catch (Exception ee) {
				}
				subscribeConnector = null;
			}
		}
	}
	
	public void stopSubscriberThread(){
		try{
			if (subscribeConnector != null) {
				try {
					subscribeConnector.close();
				} catch (Exception e) {
				}
				subscribeConnector = null;
			}
			// The flag is read only at the top of the loop, so run ends after the current sleep
			// finishes.
			blnExecThread =  false;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void finalize(){
		if (subscribeConnector != null) {
			try {
				subscribeConnector.close();
			} catch (Exception e) {
			}
		}
	}
}
