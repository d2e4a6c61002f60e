/*
 * Handles a multipart upload whose form fields carry a SOAP method XML, the organization, an
 * encode flag, a timeout and numbered files. service calls initialize to parse the body and build
 * the request XML. Each Upload:FileNameN placeholder becomes the file's name, and each
 * Upload:FileContentN placeholder becomes the file's content, either parsed XML or Base64 text.
 * initialize stores the results in a RequestDataStruct attached to the extension control block,
 * keyed by this class. The methods that take a SOAPTransaction look that struct up again and raise
 * a recorded initialization failure as a SOAP fault. setResponseXML wraps the reply in an HTML
 * page.
 */
package com.valmeren.web.tools.upload;

import com.valmeren.management.IManagedComponent;
import com.valmeren.management.counters.CounterFactory;
import com.valmeren.management.counters.IEventValueCounter;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.soap.Gateway;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.ByteArrayInputStream;

import java.util.Base64;

public class Upload extends Gateway 
{
	
	static CordysLogger uploadLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.Upload");
	/**
	 * One document per gateway instance, used to load the method XML and file content and to
	 * create the Base64 text nodes.
	 */
	Document doc	 = new Document();
	/**
	 * Stays null until createPerformanceCounters runs, which is why addData checks it first.
	 */
	private IEventValueCounter m_uploadSizeCounter; 
	
	/**
	 * These four arrays are written in order around the response XML, so the reply is an HTML page
	 * holding an xml element that calls window.parent.upLoadStateChanger.
	 */
	private final static byte[] htmlPrefix = "<html><head><meta Http-Equiv=\"Content-Type\" Content=\"text/html; Charset=UTF-8\"></head><body>".getBytes();
	private final static byte[] xmlPrefix = "<xml onreadystatechange=\"window.parent.upLoadStateChanger(this)\">".getBytes();
	private final static byte[] xmlPost = "</xml>".getBytes();
	private final static byte[] htmlPost = "</body></html>".getBytes();
	
	   /**
	    * The class object is cached lazily and used as the key for the struct attached to each
	    * control block.
	    */
	   static Class  uploadClass ;
	   
	   protected String getManagedComponentType() {
		return "UploadGatewayWebApplication";
		}
		    
	protected void createPerformanceCounters(IManagedComponent managedComponent) {
		super.createPerformanceCounters(managedComponent);
		m_uploadSizeCounter = (IEventValueCounter) 
			managedComponent.createPerformanceCounter("uploadSize", "Tracks the upload size", CounterFactory.EVENT_VALUE_COUNTER);
		
	}
    public void service(ExtensionControlBlock ecb) 
	{
			try
			{
          // Failures inside initialize's inner try are recorded in the struct instead of being
          // thrown, so the transaction is still created and can report them.
          RequestDataStruct requestData =  initialize(ecb);
        if(uploadLogger.isDebugEnabled())
        	uploadLogger.debug("Inialization Completed");

		// Prepare the Envelope information for the transaction
requestData.analyzer = new UploadEnvelopeAnalyzer(requestData.requestXMLRoot);
      
      if(uploadLogger.isDebugEnabled())
      requestData.publishToSpy();
      
       // create the transaction
       new UploadSOAPTransaction(ecb, this, requestData.analyzer);
       
      
		// Clean up the request XML.
	   if(requestData.requestXMLRoot > 0)                                         
	        Node.delete(requestData.requestXMLRoot);
		
			}catch(Exception exc)
			{
	        			if(uploadLogger.isErrorEnabled())
					uploadLogger.error("Upload Exception ", exc);
			}
	}

	
	private RequestDataStruct initialize(ExtensionControlBlock ecb) throws Exception
	{
		
		RequestDataStruct requestDataStruct = new RequestDataStruct();
		
		// The struct is attached before any parsing, so the lookups by SOAPTransaction find it
		// even when initialization fails.
		ecb.setAssociatedData((uploadClass == null ? (uploadClass = classForName("com.valmeren.web.tools.upload.Upload")) : uploadClass), requestDataStruct);
		
		Request request = ecb.getRequest();
		String contentType = request.getServerVariable("CONTENT_TYPE");
		// The nine characters of "boundary=" are skipped and "--" is put in front, so
		// "multipart/form-data; boundary=XYZ" gives "--XYZ".
		String boundary = "--" +  
		contentType.substring(contentType.indexOf("boundary=") + 9) ;
		byte[] httpRawData = request.binaryRead();
		try
		{
			if(uploadLogger.isDebugEnabled())
			uploadLogger.debug("Request data  \n" + new String(httpRawData, "UTF-8"));
		
		requestDataStruct.httpRequestParser = new HTTPRequestReader(boundary);
		requestDataStruct.httpRequestParser.parseFormData(httpRawData);
		
		requestDataStruct.OrganizationString = requestDataStruct.httpRequestParser.getFieldValueString("organizationalcontext");

		if(requestDataStruct.OrganizationString == null)
			throw new Exception("Organization Context is not specified during upload"); 
		
		byte[] methodXMLbytes  = requestDataStruct.httpRequestParser.getFieldValue("methodXML");
		if(uploadLogger.isDebugEnabled())
			uploadLogger.debug(" methodXML : " + new String(methodXMLbytes));
		if(methodXMLbytes == null)
			throw new Exception("SOAP Request not found"); 
			
		requestDataStruct.requestXMLRoot = doc.load(methodXMLbytes);
		
		String strEncode = requestDataStruct.httpRequestParser.getFieldValueString("encode");
		// A case-insensitive "true" selects Base64 text for file content; any other value parses
		// the content as XML.
		requestDataStruct.encode = strEncode.equalsIgnoreCase("true");

		String timeoutValue = requestDataStruct.httpRequestParser.getFieldValueString("timeout");
		// A missing or non-numeric timeout makes parseLong throw, and that failure is recorded
		// like the others.
		requestDataStruct.timeout = Long.parseLong(timeoutValue);
		
		// This must run before the finally block clears the parser, because addData reads the file
		// bytes from it.
		appendFiles(requestDataStruct);
		
		}catch(Exception ex)
		{
	        			if(uploadLogger.isWarningEnabled())
					uploadLogger.warn("Exception during Intialization : " + ex.getMessage(), ex);
			// Only the message is kept; the getters turn it into a SOAP fault later.
			requestDataStruct.hasExceptionOccured = true;
	        requestDataStruct.excMessage = ex.getMessage();
			return(requestDataStruct);
		}finally
		{
			// The parser is cleared on both success and failure, so the file bytes do not stay
			// attached to the struct.
			requestDataStruct.httpRequestParser.clear();
			requestDataStruct.httpRequestParser = null;
			if(uploadLogger.isDebugEnabled())
				uploadLogger.debug("UPLOAD  Cleaning Process...");
		}

		return(requestDataStruct); 

	}
	
	public int getRequestXMLRoot(SOAPTransaction soapTransaction)
	{
		RequestDataStruct requestDataStruct = (RequestDataStruct) soapTransaction.getExtensionControlBlock().getAssociatedData((uploadClass == null ? (uploadClass = classForName("com.valmeren.web.tools.upload.Upload")) : uploadClass));
		assert requestDataStruct != null;
		if(requestDataStruct.hasExceptionOccured)
		{
			soapTransaction.raiseSOAPFault("Upload Exception",requestDataStruct.excMessage);
		}
		return requestDataStruct.requestXMLRoot;
	}

	public long getTimeout(SOAPTransaction soapTransaction)
	{
		RequestDataStruct requestDataStruct = (RequestDataStruct) soapTransaction.getExtensionControlBlock().getAssociatedData((uploadClass == null ? (uploadClass = classForName("com.valmeren.web.tools.upload.Upload")) : uploadClass));
		assert requestDataStruct != null;
		if(requestDataStruct.hasExceptionOccured)
		{
			soapTransaction.raiseSOAPFault("Upload Exception  :" ,requestDataStruct.excMessage);
		}
		// A timeout of zero or less is replaced by 30000 and stored for later calls.
		if(requestDataStruct.timeout <= 0)
			requestDataStruct.timeout = 30*1000;
		return requestDataStruct.timeout;
	}
	

	public String getOrganizationalContext(SOAPTransaction soapTransaction)
	{
		RequestDataStruct requestDataStruct = (RequestDataStruct) soapTransaction.getExtensionControlBlock().getAssociatedData((uploadClass == null ? (uploadClass = classForName("com.valmeren.web.tools.upload.Upload")) : uploadClass));
		assert requestDataStruct != null;
		
        if(requestDataStruct.hasExceptionOccured)
        {
        	soapTransaction.raiseSOAPFault("Upload Failed", requestDataStruct.excMessage);
        	
        }
			return requestDataStruct.OrganizationString;
	}

	public void setResponseXML(SOAPTransaction soapTransaction, byte[] responseXML)
	{

		ExtensionControlBlock ecb = soapTransaction.getExtensionControlBlock();
		
		Response response = ecb.getResponse();
		

		if(uploadLogger.isInfoEnabled())
			uploadLogger.info("XML Response : " + new String(responseXML) );
		response.write(htmlPrefix);
		response.write(xmlPrefix);
		response.write(responseXML);
		response.write(xmlPost);
		response.write(htmlPost);
		// The reply is written in full before finished is called on the control block.
		finished(ecb);
	}
	
	private void appendFiles(RequestDataStruct requestDataStruct) throws Exception
    {
		String filefullpath = null;
		int fileCount = requestDataStruct.httpRequestParser.getFileCount();
			
		// File fields are numbered from 1, so two files use filename1/file1 and filename2/file2.
		for(int index=1;index<=fileCount;index++)
		{
			filefullpath = requestDataStruct.httpRequestParser.getFileNameValue("filename"+index);

			// Everything up to the last backslash is dropped, so "C:\docs\a.xml" gives "a.xml";
			// with no backslash, lastIndexOf returns -1 and the whole string is kept.
			requestDataStruct.fileName = filefullpath.substring(filefullpath.lastIndexOf('\\') + 1, filefullpath.length());	
			if(uploadLogger.isInfoEnabled())
					uploadLogger.info("UpLoad FileName : " + requestDataStruct.fileName);
						
			findReplace(requestDataStruct, "Upload:FileName"+index, requestDataStruct.fileName, false);
			// The content placeholder is handed the form field name "fileN"; addData reads the
			// bytes from that field.
			findReplace(requestDataStruct, "Upload:FileContent"+index, "file"+index, true);
		}
    }
	
	private int findReplace(RequestDataStruct requestDataStruct, String findString, String replaceString, boolean isFileContent) throws Exception
    {
		try
		{
			int root = requestDataStruct.requestXMLRoot;
			setDataNode(requestDataStruct,root,findString, replaceString, isFileContent);
			
			return root;
		}catch(Exception exc)
    	{
    		// Failures are rethrown as a plain Exception with the same message, which initialize
    		// then records.
    		throw new Exception(exc.getMessage());
    	}
    }
	
	/**
	 * Walks the tree depth first. A node with children has its attributes checked first, then a
	 * matching first child of type 16, then the first child's subtree. After that, every node has
	 * its attributes checked and its next sibling visited. A return ends only the current call.
	 */
	private void setDataNode(RequestDataStruct requestDataStruct, int node, String findString, String replaceString, boolean isFileContent) throws Exception
    {
	   	int fChild = Node.getFirstChild(node);
	   	if(fChild != 0)
	   	{
	   		if(checkAttribute(node,findString,replaceString))
	   		{
    			if(uploadLogger.isDebugEnabled())
				uploadLogger.debug("Found " + replaceString + "as attribute.");
	   			return;
	   		}
	   		else if(Node.getType(fChild) == 16)
	   		{
	   			
		   		String getDataVal = Node.getData(fChild);
		   		int i = 0;
		   		// Only the first occurrence in this text is replaced.
		   		if((i=getDataVal.indexOf(findString)) >= 0 )
		   		{
		   			if(uploadLogger.isDebugEnabled())
		   				uploadLogger.debug("Found " + replaceString + "as Element....");
			   		String currentVal = null;
			   		if(isFileContent)
			   		{
			   			// For file content, the placeholder text is emptied and the file data is
			   			// appended at this child.
			   			Node.setData(fChild,"");
			   			addData(requestDataStruct, fChild, replaceString);
			   		}
			   		else
			   		{
			   			// Replacing "Upload:FileName1" in "dir/Upload:FileName1" with "a.xml"
			   			// gives "dir/a.xml".
			   			currentVal = replaceValue(i, (i + findString.length()), getDataVal, replaceString);
			   			Node.setData(fChild,currentVal);
			   		}
		   			
		   			return;
		   		}
	   		}
	   		setDataNode(requestDataStruct, fChild, findString, replaceString, isFileContent);
	   	}

	   	int sibNode = Node.getNextSibling(node);
	   	if(checkAttribute(node,findString,replaceString))
	   	{
	   		if(uploadLogger.isDebugEnabled())
	   			uploadLogger.debug("Found " + replaceString + "as attribute.");
	   		return;
	   	}
	   	if(sibNode != 0)
   			setDataNode(requestDataStruct, sibNode, findString, replaceString, isFileContent);
	 }

	 private static String replaceValue(int statIndex, int endIndex, String strValue, String replaceString)
	 {
	   	StringBuffer sb = new StringBuffer(strValue);
	   	sb.replace(statIndex, endIndex, replaceString);   	
	   	return sb.toString();
	 }
	 
	 private void addData(RequestDataStruct requestDataStruct, int node, String replaceString) throws Exception
    {
		// 1500 is a multiple of 3, so only the last chunk's Base64 can carry padding, and the
		// chunks joined give the same encoding as the whole file.
		int limit 					= 1500;
		byte[] fileContentBuff 		= null; 
		byte[] temp_buff 			= null;
		
		try
		{
			fileContentBuff = requestDataStruct.httpRequestParser.getFieldValue(replaceString);
			if (m_uploadSizeCounter != null)
				m_uploadSizeCounter.addEvent(fileContentBuff.length);
			if(!requestDataStruct.encode)
			{
				if(uploadLogger.isDebugEnabled())
					uploadLogger.debug("Inserting Data without Encoding");
				try
				{
					// When encoding is off, the file must be well-formed XML; the error names the
					// file.
					int xmlContentNode = doc.load(fileContentBuff);
					Node.append(xmlContentNode, node);
				}catch(XMLException xexc)
				{
					throw new Exception(requestDataStruct.fileName + " is not well formated xml file.\n"+xexc.getMessage());
				}
			}
			else
			{
				if(uploadLogger.isDebugEnabled())
					uploadLogger.debug("Enoding Starting....");

				boolean endOfBuffer 			= false;
				int destinationNode 			= node;
				int numOfBytesRead     			= 0;
				int numOfBytesAvailable			= 0;
				int textElement 				= 0;
			
				temp_buff = new byte[limit];

				Base64.Encoder enc = Base64.getMimeEncoder();
				ByteArrayInputStream bo = new ByteArrayInputStream(fileContentBuff);

			
				do
				{
					numOfBytesAvailable = bo.available();
					// Full chunks are read while enough bytes remain; the remainder ends the loop.
					// 3200 bytes give chunks of 1500, 1500 and 200. For 3000 bytes, a final empty
					// chunk gives an empty text node.
					if(numOfBytesAvailable >= limit)
					{
						numOfBytesRead = bo.read(temp_buff,0,limit);
					}
					else
					{
						temp_buff = null;
						temp_buff = new byte[numOfBytesAvailable];
						numOfBytesRead = bo.read(temp_buff,0,numOfBytesAvailable);
						endOfBuffer =true;
					}
					textElement = doc.createText(enc.encodeToString(temp_buff));
					// Each new text node is appended to the node returned by the previous append.
					destinationNode = Node.append(textElement, destinationNode);
				}while(!endOfBuffer);
			}
		}catch(Exception exc)
		{
	    			if(uploadLogger.isErrorEnabled())
				uploadLogger.error("Upload Exception ", exc);
			throw new Exception(exc.getMessage());
		}finally
		{
			fileContentBuff = null;
			temp_buff = null;
		}

	 }

	private static boolean checkAttribute(int node, String findString, String replaceString)
	 {
	   	int numAttr = Node.getNumAttributes(node);

	   	if(numAttr == 0)
	   		return false;
	   	
	   	// Attribute indexes start at 1. Only the first attribute containing the placeholder is
	   	// changed, and only its first occurrence.
	   	for(int index=1;index<=numAttr; index++)
	   	{
	   		String attrName = Node.getAttributeName(node,index);
	   		String attrVal = Node.getAttribute(node,attrName);
	   		int i=0;
	   		
	   		if((i=attrVal.indexOf(findString)) >= 0 )
	   		{
		   		String currentVal = replaceValue(i, (i + findString.length()), attrVal, replaceString);
		   		Node.setAttribute(node, attrName, currentVal);
		   		return true;
	   		}
	   	}
	   	
	   	return false;
	 }
	
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException exc) {
            // A missing class is reported as an error rather than a checked exception, so the
            // inline lookups need no handler.
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }
	
	/**
	 * Per-request state created by initialize and shared through the control block with the
	 * methods that take a SOAPTransaction.
	 */
	private static class RequestDataStruct
	{
	      /**
	       * initialize overwrites this default when the encode field is present.
	       */
	      boolean encode			 			= true;
	      int requestXMLRoot;
	      long timeout;
		  String OrganizationString 			= "";
	      HTTPRequestReader httpRequestParser		= null;
	      UploadEnvelopeAnalyzer analyzer;
	      String fileName 					= null;
	      String excMessage                 = null;
	      boolean hasExceptionOccured       = false;
		    
		    /**
		     * Logs at debug level; service calls this only when debug logging is enabled.
		     */
		    void publishToSpy()
		    {
		    		uploadLogger.debug(" Organizational Context : " + OrganizationString);
		    		uploadLogger.debug(" Encode :  " + encode);
		    		uploadLogger.debug(" timeout : " + timeout);
		    		uploadLogger.debug(" RequsetXMLRoot : " + requestXMLRoot + Node.writeToString(requestXMLRoot,true) );
		    }
	}
}
