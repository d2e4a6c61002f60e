package com.valmeren.util.alert;

import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.Util;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class that represents a single alert message that is put out by Cordys.
 */
public class CordysAlert
{
	/**
	 * Singleton Document reference used to build the XML representation of the object
	 */
	private static final Document s_oDocument = new Document();

	/** Value used when information is not available */
	private static final String UNKNOWN = "--unknown--";

	/**
	 * Logger used only to report a failure while building the shared alert template.
	 */
	private static CordysLogger alertLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Util.Alert");

	/**
	 * Static XML tags for the Alert XML format
	 */
	private static final String ROOT_TAG = "CordysAlert";

	private static final String UNIQUEID = "UniqueID";

	private static final String TIME_STAMP = "TimeStamp";

	private static final String RESOURCE_ID = "AlertId";

	private static final String PROCESS_ID = "ProcessId";

	private static final String SEVERITY = "Severity";

	private static final String MACHINE_NAME = "MachineName";

	private static final String TRANS_STRING = "MessageInfo";

	private static final String SOURCE_LOCATION = "SourceLocation";

	private static final String PROCESSOR_NAME = "SOAPProcessorName";

	private static final String USER_CONTEXT = "UserInfo";

	private static final String COMPONENT_TAG = "ComponentName";

	private static final String IGNORABLE = "Ignorable";

	private static final String FORWARDED = "Forwarded";

	private static final String SOAPUSER = "SoapUser";

	private static final String MACHINEUSER = "MachineUser";

	private static final String MESSAGE_INFO = "MessageInfo";

	private static final String EXCEPTION = "Exception";

	private static final String MESSAGE = "Message";

	private static final String CLASSNAME = "Classname";

	private static final String PARAMETERS = "Parameters";

	private static final String PARAMETER = "Parameter";

	private static final String LOCALIZEDMESSAGE = "LocalizedMessage";

	private static final String DEFAULTMESSAGE = "DefaultMessage";

	/** Locale used to format the default message */
	private static final Locale s_odefaultLocale = new Locale("en", "US");

	/**
	 * Name of the machine on which the alert is generated
	 */
	private static String s_machineName;

	/**
	 * XML representation of an alert of this message
	 */
	private static int s_xmlalertTemplate;

	/**
	 * Alert message in an XML document
	 */
	private int m_xmlRepresentation = 0;

	private boolean m_isProcessed = false;

	private boolean m_isIgnorable = false;

	private boolean m_isForwarded = false;

	private boolean m_isFiltered = false;

	/** Exception cause for this alert, if any */
	private Throwable m_oException;

	private AlertID m_oAlertID;

	/** Parameters in the message */
	private Object[] m_oParameters;

	/**
	 * Construct an alert message
	 *
	 * @param oAlertID Alert identifier.
	 */
	public CordysAlert(AlertID oAlertID)
	{
		this(oAlertID, new Object[0], null);
	}

	/**
	 * Parameterized constructor
	 *
	 * @param oAlertID Alert identifier.
	 * @param oParameters Parameters in the message
	 */
	public CordysAlert(AlertID oAlertID, Object[] oParameters)
	{
		this(oAlertID, oParameters, null);
	}

	/**
	 * Util Alert constructor.
	 *
	 * @param oAlertID Alert identifier.
	 * @param oParameters Parameters in the message
	 * @param oThrowable Exception cause for this alert, if any
	 */
	public CordysAlert(AlertID oAlertID, Object[] oParameters, Throwable oThrowable)
	{
		m_oAlertID = oAlertID;
		m_oParameters = oParameters;
		m_oException = oThrowable;
		createAlertMessage();
	}

	/**
	 * Builds the alert template once for all alerts
	 */
	static
	{
		try
		{
			java.net.InetAddress addr = InetAddress.getLocalHost();
			s_machineName = addr.getHostName();
		}
		catch (UnknownHostException e)
		{
			s_machineName = "--unknown--";
		}

		// The machine name is fixed into the template once, so every alert built from it carries
		// the same host name without looking it up again.
		StringBuffer oBuffer = new StringBuffer();
		oBuffer.append("<" + ROOT_TAG + ">"); // Root tag of the alert document
		oBuffer.append("<" + UNIQUEID + "/>"); // unique ID
		oBuffer.append("<" + TIME_STAMP + "/>");

		oBuffer.append("<" + MACHINE_NAME + ">" + s_machineName + "</" + MACHINE_NAME + ">");
		oBuffer.append("<" + PROCESS_ID + "/>"); // Process ID
		oBuffer.append("<" + MESSAGE_INFO + ">"); // Tag for constants
		oBuffer.append("<" + RESOURCE_ID + "/>"); // Alert ID

		oBuffer.append("<" + LOCALIZEDMESSAGE + "/>");
		oBuffer.append("<" + DEFAULTMESSAGE + "/>");
		oBuffer.append("</" + MESSAGE_INFO + ">");
		oBuffer.append("<" + SEVERITY + "/>");
		oBuffer.append("<" + SOURCE_LOCATION + "/>");

		oBuffer.append("<" + USER_CONTEXT + ">");
		oBuffer.append("<" + SOAPUSER + "/>");
		oBuffer.append("<" + MACHINEUSER + "/>");
		oBuffer.append("</" + USER_CONTEXT + ">");
		oBuffer.append("<" + EXCEPTION + ">");
		oBuffer.append("<" + MESSAGE + "/>");
		oBuffer.append("<" + CLASSNAME + "/>");
		oBuffer.append("</" + EXCEPTION + ">");
		oBuffer.append("</" + ROOT_TAG + ">");

		try
		{
			// If loading fails the error is only logged and the template handle stays 0, so every
			// later Node.clone in createAlertMessage works on handle 0.
			s_xmlalertTemplate = s_oDocument.load(oBuffer.toString().getBytes());
		}
		catch (XMLException e)
		{
			if (alertLogger.isErrorEnabled())
			{
				alertLogger.error(
						"Encountered problems while loading creating alert template :" + e.getMessage());
			}
		}
	}

	/**
	 * Creates an XML representation of the alert message.
	 */
	private void createAlertMessage()
	{
		// Each alert takes its own deep copy of the shared template, so filling in fields never
		// changes the template or other alerts; the copy is freed in finalize.
		m_xmlRepresentation = Node.clone(s_xmlalertTemplate, true);
		// Order matters only in that the clone must exist first; every setter below looks up its
		// element inside m_xmlRepresentation.
		setID();
		setUniqueID();
		setTimestamp();
		setSourceLocation();
		setProcessID();
		setSeverity();
		setUserInformation();
		setException();
	}

	/**
	 * Gets the node associated with the element name
	 *
	 * @param strTagName Name of the tag to return
	 *
	 * @return The node with the element name.
	 */
	private final int getNode(String strTagName)
	{
		// The "?<tag>" pattern returns the first element with that name anywhere below the root.
		// MESSAGE_INFO and TRANS_STRING share one tag name, so both reach the same element.
		return Find.firstMatch(m_xmlRepresentation,
				new StringBuffer().append("?<").append(strTagName).append(">").toString());
	}

	/**
	 * Sets the Alert ID
	 */
	private void setID()
	{
		Node.setDataElement(getNode(RESOURCE_ID), "", m_oAlertID.getID());

		// Fill in the id and default message
		MessageFormat oFormatter = new MessageFormat(m_oAlertID.getDefaultMessage(),
				s_odefaultLocale);

		// Placeholders are filled from the parameters in the en_US locale, e.g. "Process Launched
		// : {0}" with {"x.exe"} gives "Process Launched : x.exe". The one-argument constructor
		// passes an empty array, so such a placeholder is left as "{0}".
		String strFormattedoutput = oFormatter.format(m_oParameters);
		Node.setDataElement(getNode(DEFAULTMESSAGE), "", strFormattedoutput);
	}

	/**
	 * Sets the Unique ID
	 */
	private void setUniqueID()
	{
		Node.setDataElement(getNode(UNIQUEID), "", Native.createGuid());
	}

	/**
	 * Sets the machine name where the alert was generated.
	 */
	private void setMachineName()
	{
		Node.setDataElement(getNode(MACHINE_NAME), "", s_machineName);
	}

	/**
	 * Sets the time stamp to generation of the message
	 */
	private void setTimestamp()
	{
		Node.setDataElement(getNode(TIME_STAMP), "", Util.getStandardDateFormat().format(new Date()));
	}

	/**
	 * Sets the source location of the alert
	 */
	private void setSourceLocation()
	{
		// A fresh Throwable captures the current stack, and the location is the frame just below
		// the last CordysAlert frame, which is the code that constructed the alert.
		Node.setDataElement(getNode(SOURCE_LOCATION), "",
				LocationInfo.getLocationInfo(new Throwable(), CordysAlert.class.getName()));
	}

	/**
	 * Sets the name of the SP that generated the alert
	 */
	private void setSoapProcessorName()
	{
		Node.setDataElement(getNode(PROCESSOR_NAME), "", UNKNOWN);
	}

	/**
	 * Sets the process ID in which this alert was generated
	 */
	private void setProcessID()
	{
		Node.setDataElement(getNode(PROCESS_ID), "", Integer.toString(Native.getProcessId()));
	}

	/**
	 * Puts the stack trace of the associated exception, if any, in the alert message.
	 */
	private void setException()
	{
		if (null != m_oException)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			m_oException.printStackTrace(new PrintStream(baos));
			// This fills the Exception element itself; its Message and Classname children from the
			// template are left unset.
			Node.setDataElement(getNode(EXCEPTION), "", baos.toString());

			try
			{
				baos.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Get the Alert ID like CORDYS_INT_XXXX
	 *
	 * @return The alert ID; empty string if none.
	 */
	public String getID()
	{
		return Node.getDataWithDefault(getNode(RESOURCE_ID), "");
	}

	/**
	 * Returns the localized message
	 *
	 * @return The localized message; Empty string if none.
	 */
	public String getLocalizedMessage()
	{
		return Node.getDataWithDefault(getNode(LOCALIZEDMESSAGE), "");
	}

	/**
	 * Sets the localized message.
	 *
	 * @param strMessage The localized message
	 */
	public void setLocalizedMessage(String strMessage)
	{
		Node.setDataElement(getNode(LOCALIZEDMESSAGE), "", strMessage);
	}

	/**
	 * Returns the unique ID of this alert
	 *
	 * @return The unique ID
	 */
	public String getUniqueID()
	{
		return Node.getDataWithDefault(getNode(UNIQUEID), "");
	}

	/**
	 * Returns to the machine name where this message was generated
	 *
	 * @return The machine name; empty string if none.
	 */
	public String getMachineName()
	{
		return Node.getDataWithDefault(getNode(MACHINE_NAME), "");
	}

	/**
	 * Returns the timestamp for this alert.
	 *
	 * @return The timestamp.
	 */
	public String getTimestamp()
	{
		// Unlike the other getters this one falls back to null, not "".
		return Node.getDataWithDefault(getNode(TIME_STAMP), null);
	}

	/**
	 * Returns the severity of the alert.
	 *
	 * @return the severity of the alert
	 */
	public AlertSeverity getSeverity()
	{
		// An empty Severity element reads as INFORMATIONAL.
		return AlertSeverity.fromString(
				Node.getDataWithDefault(getNode(SEVERITY), AlertSeverity.INFORMATIONAL.toString()));
	}

	/**
	 * Get the SOAP user who operated in the SP context when this alert occurred
	 *
	 * @return the value in the user field
	 */
	public String getSOAPUser()
	{
		return Node.getDataWithDefault(getNode(SOAPUSER), "");
	}

	/**
	 * Returns the machine user who caused this event to occur.
	 *
	 * @return Machine user name
	 */
	public String getMachineUser()
	{
		return Node.getDataWithDefault(getNode(MACHINEUSER), "");
	}

	/**
	 * Sets the user information on the alert message. If this message happens in the SOAP transaction
	 * context, then the information from there is used to look up the SOAP user. If not, "unknown" is
	 * used.
	 */
	private void setUserInformation()
	{
		// Get SOAPUser information
		String soapUser = UNKNOWN;
		SOAPTransaction currentTransaction = SOAPTransaction.getCurrentSOAPTransaction();

		// Get user information
		if (currentTransaction != null)
		{
			// Outside a SOAP transaction, or when the request has no sender/user element, the SOAP
			// user stays "--unknown--".
			soapUser = Find
					.firstDataWithDefault(currentTransaction.getRequestEnvelope(),
							"?<sender><user>", UNKNOWN);
		}

		Node.setDataElement(getNode(SOAPUSER), "", soapUser);

		// Get machine user information
		Node.setDataElement(getNode(MACHINEUSER), "",
				com.valmeren.util.system.EIBProperties.getProperty("user.name"));
	}

	/**
	 * Returns the exception associated with this alert.
	 *
	 * @return Exception associated with this alert; null if there is none.
	 */
	public Throwable getException()
	{
		return m_oException;
	}

	/**
	 * Sets the ignorable flag for this alert.
	 *
	 * @param flag The new value of the ignorable flag
	 */
	public void setIgnorable(boolean flag)
	{
		m_isIgnorable = flag;
	}

	/**
	 * Sets the forwarded flag for this alert.
	 *
	 * @param flag The new value for the forwarded flag
	 */
	public void setForwarded(boolean flag)
	{
		m_isForwarded = flag;
	}

	/**
	 * Returns the parameters associated with the message
	 *
	 * @return Parameters associated with the message
	 */
	public Object[] getParameters()
	{
		return m_oParameters;
	}

	/**
	 * Returns the Ignorable flag for this alert.
	 *
	 * @return The Ignorable flag
	 */
	public boolean isIgnorable()
	{
		return m_isIgnorable;
	}

	/**
	 * Returns the forwarded flag for this alert
	 *
	 * @return The forward flag
	 */
	public boolean isForwarded()
	{
		return m_isForwarded;
	}

	/**
	 * Returns the processed flag for this alert.
	 *
	 * @return The processed flag
	 */
	public boolean isProcessed()
	{
		return m_isProcessed;
	}

	/**
	 * Returns the Filtered flag for this alert
	 *
	 * @return The filtered flag
	 */
	public boolean isFiltered()
	{
		return m_isFiltered;
	}

	/**
	 * Marks this alert as processed.
	 */
	void setProcessed()
	{
		m_isProcessed = true;
	}

	/**
	 * Sets the severity of the alert message from the alert ID.
	 */
	public void setSeverity()
	{
		Node.setDataElement(getNode(SEVERITY), "", m_oAlertID.getSeverity().toString());
	}

	/**
	 * Marks this alert as filtered.
	 */
	void setFiltered()
	{
		m_isFiltered = true;
	}

	/**
	 * Returns the XML Object representation of this message
	 *
	 * @return Message
	 */
	public int getMessage()
	{
		return m_xmlRepresentation;
	}

	/**
	 * Publishes the message to the system.
	 */
	public final synchronized void publish()
	{
		if (isProcessed())
			return;

		// The processed flag is not set here; setProcessed is package-private, so only code in
		// this package can mark the alert processed.
		AlertSystem.publishAlert(this);
	}

	/**
	 * Frees the XML representation of this alert.
	 */
	protected void finalize()
	{
		// The native XML node is not reclaimed by the Java garbage collector, so it is deleted
		// here; resetting to 0 keeps a second call from deleting it twice.
		if (m_xmlRepresentation != 0)
		{
			// Any handle got earlier from getMessage no longer points to this alert's node after
			// this runs.
			Node.delete(m_xmlRepresentation);
			m_xmlRepresentation = 0;
		}
	}

	/**
	 * Returns the alert ID of this alert.
	 *
	 * @return The alert ID
	 */
	public AlertID getAlertID()
	{
		return m_oAlertID;
	}
}
