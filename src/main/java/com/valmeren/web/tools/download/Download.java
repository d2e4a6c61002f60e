/*
 * Turns a multipart form post into a SOAP request and sends one base64 content element from the
 * SOAP response back to the browser as a file. intialize runs inside getOrganizationalContext,
 * parses the form, and stores a RequestDataStruct on the extension control block under the key
 * Download.class. getRequestXML, getTimeout, setResponseXML and writeFileContent read that struct
 * back and assert it exists, so they depend on it having been stored earlier for the same
 * transaction. Every failure is written as an HTML page that wraps fault XML in an element whose
 * onreadystatechange calls downloadError in a parent window. m_doc is one Document per gateway
 * instance and is shared by all responses it loads.
 */
package com.valmeren.web.tools.download;

import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventValueCounter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.soap.Gateway;
import com.valmeren.web.tools.upload.HTTPRequestReader;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;

import java.util.Base64;

public class Download extends Gateway {
	private static final String SEARCH_XMLDOC_TYPE_ATTR = "contenttype";
	/**
	 * Used when the client sends an empty contentType field.
	 */
	private static final String DEFAULT_CONTENTTYPE = "application/octet-stream";
	private static final String DOWNLOAD_ERROR = "Download.Error";
	/**
	 * Static, so one value is shared by every instance and request; writeFileContent sets it when
	 * writing the content fails.
	 */
	private static boolean soapFaultRaised = false;// Flag to check if soap
													// fault is raised

	private Document m_doc = new Document();
	/**
	 * Created in createPerformanceCounters and null until then, so writeFileContent checks for
	 * null before using it.
	 */
	private IEventValueCounter m_downloadSizeCounter;

	/**
	 * Package-level static so the nested RequestDataStruct can log through it.
	 */
	static CordysLogger downLoadLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.Download");

	/**
	 * The error page is written in this order: htmlPrefix, one of the two xml prefixes, the fault
	 * XML, xmlPost, then htmlPost.
	 */
	private static final byte[] htmlPrefix = "<html><head><meta Http-Equiv=\"Content-Type\" Content=\"text/html; Charset=UTF-8\"></head><script src=\"/cordys/wcp/application.js\"></script><body>".getBytes();
	private static final byte[] xmlOpenPrefix = "<xml  onreadystatechange=\"window.parent.downloadError(this)\">".getBytes();
	/**
	 * Chosen when openInNewWindow was "true": it reports to the opener's parent window and then
	 * closes the popup.
	 */
	private static final byte[] xmlHiddenPrefix = "<xml  onreadystatechange=\"window.parent.opener.parent.downloadError(this);window.parent.close()\">".getBytes();
	private static final byte[] xmlPost = "</xml>".getBytes();
	private static final byte[] htmlPost = "</body></html>".getBytes();

	protected String getManagedComponentType() {
		return "DownloadGatewayWebApplication";
	}

	protected void createPerformanceCounters(IManagedComponent managedComponent) {
		super.createPerformanceCounters(managedComponent);

		// Receives the total decoded byte count of each download that writes all its chunks.
		m_downloadSizeCounter = (IEventValueCounter) managedComponent.createPerformanceCounter("downloadSize", "Tracks the download size", CounterFactory.EVENT_VALUE_COUNTER);
	}

	/**
	 * 
	 * @see com.valmeren.web.soap.Gateway#getRequestXML(com.valmeren.web.gateway.SOAPTransaction)
	 */
	@Override
	public byte[] getRequestXML(SOAPTransaction socTran) {
		// Reads the struct that intialize stored under the key Download.class.
		RequestDataStruct rds = (RequestDataStruct) socTran.getExtensionControlBlock().getAssociatedData(Download.class);
		assert rds != null;
		if (downLoadLogger.isInfoEnabled())
			downLoadLogger.info("Request received for downloading is  :\n" + new String(rds.requestXML));

		// Sends the soapMessage form field bytes exactly as posted.
		return rds.requestXML;
	}

	/**
	 * @see com.valmeren.web.soap.Gateway#getOrganizationalContext(com.valmeren.web.gateway.SOAPTransaction)
	 */
	@Override
	public String getOrganizationalContext(SOAPTransaction socTran) {
		RequestDataStruct rds = null;

		try {
			// The whole form is parsed here, so this hook is where the transaction's struct is
			// created.
			rds = intialize(socTran);//Intialize the parameetrs to RDS object

			if (downLoadLogger.isDebugEnabled()) {// For SPYING the Data in the
				// request
				rds.publishToSpy();
			}
		} catch (Exception e) {
			if (downLoadLogger.isErrorEnabled())
				downLoadLogger.error(new StringBuffer().append("Exception").append(e.getMessage()).toString(), e);

			String stress = "Exception  :";
			String errorMessage = e.getMessage();
			// Missing fields or parse errors become a SOAP fault carrying the exception message,
			// and no context is returned.
			socTran.raiseSOAPFault(stress, errorMessage);
			return null;
		}

		// For an empty request body this is the default "" because intialize returns before
		// reading any field.
		return rds.organizationalContext;
	}

	public long getTimeout(SOAPTransaction socTran) {
		RequestDataStruct rds = (RequestDataStruct) socTran.getExtensionControlBlock().getAssociatedData(Download.class);

		assert rds != null;

		// A zero or negative value, such as a posted "0", becomes 30000 and is written back to the
		// struct.
		if (rds.timeOut <= 0)
			rds.timeOut = 30000;

		return rds.timeOut;

	}

	@Override
	public void setResponseXML(SOAPTransaction socTran, byte[] responseDocument) {
		RequestDataStruct rds = (RequestDataStruct) socTran.getExtensionControlBlock().getAssociatedData(Download.class);

		assert rds != null;

		handleSoapResponse(rds, socTran, responseDocument);

		// The loaded response tree is freed here after handleSoapResponse returns, whether or not
		// an error page was written.
		Node.delete(rds.responseNode);

		if (downLoadLogger.isInfoEnabled()) {
			downLoadLogger.debug("Response send to the user & deleted XML Response");
		}
	}

	/**
	 * Intialize the RDS object with the Parameters passed from client in the
	 * multipart form data of the request
	 * 
	 * @param socTran
	 * @return RequestDataStruct
	 * @throws Exception
	 */
	private RequestDataStruct intialize(SOAPTransaction socTran) throws Exception {

		RequestDataStruct rds = new RequestDataStruct();
		// Stored before any parsing so later hooks can find it even if parsing throws.
		socTran.getExtensionControlBlock().setAssociatedData(Download.class, rds);
		String soapMsg = "";

		Request request = socTran.getExtensionControlBlock().getRequest();

		String req_contentType = request.getServerVariable("CONTENT_TYPE");

		// For example, "multipart/form-data; boundary=abc" gives "--abc", the delimiter that
		// HTTPRequestReader splits on.
		String boundary = "--" + req_contentType.substring(req_contentType.indexOf("boundary=") + "boundary=".length());

		byte requestData[] = request.binaryRead();

		// An empty body ends the request at once and returns a struct with default fields,
		// skipping validation.
		if (requestData.length == 0) {
			finished(socTran.getExtensionControlBlock());

			return rds;
		}

		if (downLoadLogger.isDebugEnabled())
			downLoadLogger.debug("Request data is  \n" + new String(requestData, "UTF-8"));

		HTTPRequestReader httpRequestParser = new HTTPRequestReader(boundary);
		httpRequestParser.parseFormData(requestData);// Parse the form DATA

		// The SOAP message is kept as raw bytes, while the other fields are read as strings.
		rds.requestXML = httpRequestParser.getFieldValue("soapMessage");
		rds.searchPath = httpRequestParser.getFieldValueString("searchPath");
		rds.contentType = httpRequestParser.getFieldValueString("contentType");
		rds.organizationalContext = httpRequestParser.getFieldValueString("organizationalContext");
		rds.displayFileName = httpRequestParser.getFieldValueString("fileName");

		String winOpenValue = httpRequestParser.getFieldValueString("openInNewWindow");
		// Any value other than "true", compared without case, leaves the error page in open-window
		// mode.
		rds.isHidden = winOpenValue.equalsIgnoreCase("true");

		String strTimeOut = httpRequestParser.getFieldValueString("timeOut");
		try {
			// A non-numeric value falls back to 30000; parsed values of zero or less are corrected
			// later in getTimeout.
			rds.timeOut = Long.parseLong(strTimeOut);
		} catch (NumberFormatException ne) {
			if (downLoadLogger.isWarningEnabled())
				downLoadLogger.warn("NumberFormatException Occured .So Set Timeout to defaultValue 30000");
			rds.timeOut = 30000;// Default Value
		}

		// Only requestXML and searchPath are required; the other fields keep their "" defaults.
		String exceptionMesg = validateFields(rds);
		if (exceptionMesg != null) {
			throw new IllegalStateException(exceptionMesg);
		}

		return rds;
	}

	private void handleSoapResponse(RequestDataStruct rds, SOAPTransaction socTran, byte[] responseDocument) {

		ExtensionControlBlock ecb = socTran.getExtensionControlBlock(); // Complete
		// Context
		// of
		// request
		// httpGateway

		Response response = ecb.getResponse();
		int contentNode = 0;

		if (downLoadLogger.isDebugEnabled())
			downLoadLogger.debug("Handling SoapResponse ");

		Document receiveDoc = new Document();

		try {
			// The node handle is kept in rds so setResponseXML can delete it after handling.
			rds.responseNode = m_doc.load(responseDocument);
		} catch (XMLException e) {
			exceptionHandler(ecb, rds, prepareSOAPFault(DOWNLOAD_ERROR, e.getMessage(), null, null));
			return;
		}

		// A match means the service already returned a fault, which is passed on unchanged inside
		// the error page.
		int soapFault = Find.firstMatch(rds.responseNode, "?<SOAP:Fault>");
		if (soapFault > 0) {
			exceptionHandler(ecb, rds, responseDocument);
			return;
		}
		// When it returns 0, lookForContentNode has already written the error page and finished
		// the request.
		contentNode = lookForContentNode(ecb, rds);
		if (contentNode == 0) {
			return;
		}
		// Headers are set before writeFileContent starts writing the body.
		addResponseHeader(rds, response);
		writeFileContent(socTran, contentNode);

	}

	/**
	 * Validate the filds set by the client
	 *
	 * @param rds
	 * @return the error message, or null if all required fields are set
	 */
	private String validateFields(RequestDataStruct rds) {

		if (rds.requestXML == null)
			return "requestXML is not set";

		if (rds.searchPath == null)
			return "searchPath is not set";

		return null;
	}

	/**
	 * Search for the content node in the SOAP Response
	 * 
	 * @param ecb
	 * @param rds
	 * @return the content node, or 0 if it was not found
	 */
	private int lookForContentNode(ExtensionControlBlock ecb, RequestDataStruct rds) {
		String contentErrorString = "";

		// The client's searchPath is used with the same "?" prefix as the fault lookup.
		int contentNode = Find.firstMatch(rds.responseNode, "?" + rds.searchPath);

		if (contentNode == 0) {
			// For example, fileName "report.pdf" gives "report.pdf content not found in response".
			contentErrorString = rds.displayFileName + " content not found in response";

			if (downLoadLogger.isWarningEnabled())
				downLoadLogger.warn("DOWNLOAD_ERROR" + contentErrorString);

			exceptionHandler(ecb, rds, prepareSOAPFault(DOWNLOAD_ERROR, contentErrorString, null, null));

			return 0;
		}

		if (downLoadLogger.isWarningEnabled())
			downLoadLogger.warn("Content Node " + rds.searchPath + " Found in Soap Resonse ");

		return contentNode;
	}

	/**
	 * Set the Response Header content type
	 * 
	 * @param rds
	 * @param response
	 */
	private void addResponseHeader(RequestDataStruct rds, Response response) {
		
		String contentTypeData = rds.contentType;
		
		StringBuffer sb = new StringBuffer();

		if (rds.contentType.equals(""))
			sb.append(DEFAULT_CONTENTTYPE);
		else
			sb.append(stripLineBreaks(rds.contentType));

		// The disposition is appended to the content-type value after CRLF, so "text/csv" and
		// "a.csv" give "text/csv\r\nContent-disposition:  filename=a.csv" as one value.
		if (!rds.displayFileName.trim().equals("")) {
			sb.append("\r\n");
			sb.append("Content-disposition:  filename=" + stripLineBreaks(rds.displayFileName));
		}

		response.setContentType(sb.toString().getBytes());

		if (downLoadLogger.isDebugEnabled()) {
			downLoadLogger.debug(" ContentType : " + sb.toString());
		}

	}

	/**
	 * Client values must not add extra header lines
	 */
	private static String stripLineBreaks(String value) {
		// Each CR and LF becomes a space, so "a\r\nX: y" becomes "a  X: y" and cannot start a new
		// header line.
		return value.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Write file content to the outputStream
	 * 
	 * @param socTran
	 * @param contentNode
	 */
	private void writeFileContent(SOAPTransaction socTran, int contentNode) {
		ExtensionControlBlock ecb = socTran.getExtensionControlBlock(); // Complete
		// Context
		// of
		// request
		// httpGateway

		Response response = ecb.getResponse();
		RequestDataStruct rds = (RequestDataStruct) socTran.getExtensionControlBlock().getAssociatedData(Download.class);
		
		assert rds != null;

		// Each child of the content node holds one base64 chunk; the first child is decoded, then
		// childNum - 1 following siblings.
		int childNum = Node.getNumChildren(contentNode);
		// The MIME decoder skips line separators and other characters outside the base64 alphabet,
		// so wrapped base64 text decodes.
		Base64.Decoder base64decoder = Base64.getMimeDecoder();
		byte bBuf[] = null;

		try {
			int childNode = Node.getFirstChild(contentNode);
			if (downLoadLogger.isDebugEnabled()) {
				downLoadLogger.debug("Starting to write File Content to Stream");
			}
			int fileSize = 0;

			bBuf = base64decoder.decode(Node.getData(childNode));
			fileSize = fileSize + bBuf.length;

			response.write(bBuf);

			// With 3 children the first is written above, then this loop runs twice as childNum
			// goes 3, 2, 1.
			while (childNum > 1) {
				childNode = Node.getNextSibling(childNode);

				bBuf = base64decoder.decode(Node.getData(childNode));
				fileSize = fileSize + bBuf.length;

				response.write(bBuf);

				childNum--;

			}

			// Reached only when every chunk has been written, so a failed download adds no size
			// event.
			if (m_downloadSizeCounter != null)
				m_downloadSizeCounter.addEvent(fileSize);

		} catch (IllegalArgumentException iae) {
			if (downLoadLogger.isErrorEnabled())
				downLoadLogger.error("Exception occured While Decoding " + iae.getMessage(), iae);

			soapFaultRaised = true;

			exceptionHandler(ecb, rds, prepareSOAPFault(DOWNLOAD_ERROR, iae.getMessage(), null, null));

		} catch (Exception e) {
			if (downLoadLogger.isErrorEnabled())
				downLoadLogger.error("Exception occured  " + e.getMessage(), e);

			soapFaultRaised = true;

			String exceptionMessage = "Exception : " + e.getMessage();
			exceptionHandler(ecb, rds, prepareSOAPFault(DOWNLOAD_ERROR, e.getMessage(), null, null));

		} finally {
			// Runs on every path; on the error paths exceptionHandler has already called finished
			// once.
			finished(ecb);

			if (downLoadLogger.isDebugEnabled())
				downLoadLogger.debug("Connection closed");
		}

	}

	/**
	 * Exception handler method
	 * 
	 * @param ecb
	 * @param rds
	 * @param responseData
	 */
	private void exceptionHandler(ExtensionControlBlock ecb, RequestDataStruct rds, byte[] responseData) {

		Response response = ecb.getResponse();

		if (downLoadLogger.isDebugEnabled()) {
			try {
				downLoadLogger.debug("Inside exceptionHandler" + " response Xml:" + new String(responseData, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				downLoadLogger.warn("UnsupportedEncodingException", e);
			}
		}

		response.write(htmlPrefix);

		// The callback script depends on whether the download was opened in a new window.
		if (rds.isHidden)
			response.write(xmlHiddenPrefix);
		else
			response.write(xmlOpenPrefix);

		response.write(responseData);
		response.write(xmlPost);

		response.write(htmlPost);

		// Ends the request after the error page has been written.
		finished(ecb);
	}

	@SuppressWarnings("unused")
	private byte[] prepareSOAPFault(String faultCodeParam, String faultStringParam, String faultActor, String detail) {
		try {

			String faultCode = faultCodeParam;
			// Null code and string become "", so the fault elements are still written.
			if (null == faultCode) {
				faultCode = "";
			}

			String faultString = faultStringParam;
			if (null == faultString) {
				faultString = "";
			}
			// Only the fault string is escaped; faultCode, faultActor and detail are inserted as
			// given.
			faultString = escapeXml(faultString);

			String ns = "SOAP:";
			String soapNs = "http://schemas.xmlsoap.org/soap/envelope/";
			String envNs = "xmlns";
			// "SOAP:" yields the namespace attribute name "xmlns:SOAP".
			if (ns.length() > 0) {
				envNs += ":" + ns.substring(0, ns.length() - 1);
			}

			String faultText;
			// Both values are non-null after the defaults above, so the Fault element is built
			// here.
			if (faultCode != null || faultString != null) {

				faultText = "";
				faultText += "\n\t<" + ns + "Fault>";

				if (faultCode != null) {
					faultText += "\n\t\t<" + ns + "faultcode>" + faultCode + "</" + ns + "faultcode>";
				}

				if (faultString != null) {
					faultText += "\n\t\t<" + ns + "faultstring>" + faultString + "</" + ns + "faultstring>";
				}

				// Actor and detail are added only when non-null; every call in this class passes
				// null for both.
				faultText += (faultActor != null ? "<" + ns + "actor>" + faultActor + "</" + ns + "actor>" : "");
				faultText += (detail != null ? "<" + ns + "detail>" + detail + "</" + ns + "detail>" : "");

				faultText += "\n\t</" + ns + "Fault>\n";
			} else {
				faultText = "";
			}

			// The result is a SOAP:Envelope declaring the SOAP 1.1 envelope namespace, with the
			// Fault inside SOAP:Body.
			String ret = "<" + ns + "Envelope " + envNs + "=\"" + soapNs + "\">" + "<" + ns + "Body>" + faultText + "</" + ns + "Body></" + ns + "Envelope>";

			return ret.getBytes("UTF-8");

		} catch (Exception ex) {
			// Any failure while building the fault falls back to this minimal text, encoded with
			// the platform default charset.
			return ("<SOAP:Fault>Exception while preparing soap fault \n " + ex.getMessage() + "/<SOAP:Fault>").getBytes();
		}
	}

	/**
	 * Escapes text so it can be embedded in the fault XML
	 */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 
	 * Inner Class Declaration REQUEST DATA STRUCT
	 *
	 */
	private static class RequestDataStruct {
		boolean encode = true;
		byte[] requestXML;
		String searchPath = "";
		String contentType = "";
		String displayFileName = "";
		String organizationalContext = "";
		/**
		 * 0 means no response has been loaded for this request.
		 */
		int responseNode = 0;
		boolean isHidden = false; // NewWindowFlag
		/**
		 * Stays 0 when the form had no timeout field and the body was empty; getTimeout then
		 * replaces it with 30000.
		 */
		long timeOut = 0;// Timeout passed from user

		/**
		 * Called only when debug logging is enabled, and only after intialize has filled the
		 * fields.
		 */
		private void publishToSpy() throws UnsupportedEncodingException {
			downLoadLogger.debug("Soap Request:" + new String(requestXML, "UTF-8"));
			downLoadLogger.debug("searchPath :" + searchPath);
			downLoadLogger.debug("ContentType :" + contentType);
			downLoadLogger.debug("Organization Context :" + organizationalContext);
			downLoadLogger.debug("DisplayFileName :" + displayFileName);
			downLoadLogger.debug("TimeOut  :" + timeOut);
		}

	}
}
