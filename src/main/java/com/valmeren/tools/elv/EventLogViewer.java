package com.valmeren.tools.elv;

import com.valmeren.connector.nom.SOAPMessageListener;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.awt.Font;

/**
 * This is the implemetation for the event service. This class implements the SOAPMessageListener interface
 * and delegates the new Event Log entry to the EventLogViewerForm to be displayed. 
 */
public class EventLogViewer implements SOAPMessageListener {

	//Reference to the form that displays the events
	EventLogViewerForm elViewerForm;

	//Returns a font built from the configured unicode supported font name
	static Font getUnicodeSupportedFont() { // Determin a unicode supported font. 
		// The font name comes from the platform properties; the style is plain and the size 11.
		return new Font(EIBProperties.getFontName(), Font.PLAIN, 11);
	}



	//Constructor
	public EventLogViewer(EventLogViewerForm elvform){
		this.elViewerForm = elvform;
	}

	/*
	* This method receives the event from the event service.
	*/
	public boolean onReceive(int busdoc){
		// Messages with no LogEvent element are ignored, but true is still returned.
		int intLogEventNode = Find.firstMatch(busdoc, "?<LogEvent>");

		if (intLogEventNode != 0){

			String strTraceLevel = Node.getDataElement (intLogEventNode,"tracelevel",null);
			String strCategory = Node.getDataElement (intLogEventNode,"category",null);
			String strMessage = Node.getDataElement (intLogEventNode,"message",null);
			String strComputer = Node.getDataElement (intLogEventNode,"host",null);
			String strPid = Node.getDataElement (intLogEventNode,"pid",null);			
			String strConnectors = getConnectors(intLogEventNode);
			String strThread = Node.getDataElement (intLogEventNode,"thread",null);			
			// The receive time is used when the date element is missing or is not a number.
			long lngDate = System.currentTimeMillis();
			try{
				// The date is read as a long, taken as it arrives without conversion.
				lngDate = new Long(Node.getDataElement (intLogEventNode,"date",null)).longValue();
			}catch(Exception ex){
				//Do nothing
			}


			//Pass the Event details to the form to be displayed
			elViewerForm.event(strTraceLevel, strCategory, strMessage, strComputer, strPid, strConnectors, strThread, lngDate) ; 
		}
		return true;
	}

	/**
	 * Connector names are joined with slashes in document order, e.g. "a", "b" gives "a/b"; an
	 * empty string is returned when there are none.
	 */
	private static String getConnectors(int intLogEventNode){
		StringBuffer strConnectors = new StringBuffer();
		boolean blnFirst = true;

		int connector = Find.firstMatch(intLogEventNode, "<LogEvent><connectors><connector>");
		if(connector != 0){
			while(connector != 0){
				if(blnFirst){
					blnFirst = false;
				}else{
					strConnectors.append("/");
				}
				strConnectors.append(Node.getData(connector));
				// Every following sibling is joined in, whatever its element name.
				connector = Node.getNextSibling(connector);
			}
		}
		return strConnectors.toString();
	}
}
