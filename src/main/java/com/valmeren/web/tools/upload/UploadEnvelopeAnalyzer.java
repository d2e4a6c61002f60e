/*
 * Reads a SOAP envelope that is already parsed into a node tree, learns the namespace prefixes of
 * its Envelope and Body tags, and reports whether the envelope can be used for an upload request.
 * The constructor sets both prefixes once. The method, namespace and SOAP-prefix getters then
 * build their searches from those prefixes. createHeader uses the envelope prefix to insert a
 * routing header into the same tree. getMessage wraps that tree, so a header inserted before the
 * message is written becomes part of its text. The validity flag and the error text are set by the
 * two prefix checks that run during construction.
 */
package com.valmeren.web.tools.upload;

import com.valmeren.transport.Message;
import com.valmeren.transport.Middleware;
import com.valmeren.util.system.Native;
import com.valmeren.web.gateway.EnvelopeAnalyzer;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class UploadEnvelopeAnalyzer extends EnvelopeAnalyzer {
	
	
	
	/**
	 * Set by createHeader from the caller's id or from a new GUID; null until createHeader runs.
	 */
	private String messageId;

	private int xmlRoot = 0;
	
	/**
	 * Holds the trailing colon, e.g. "SOAP:", and stays empty when the Body check fails.
	 */
	private String bodyBlockPrefix = "";
	
	private String envelopePrefix = "";
	
	private String errorMessage = "";
	
	private Document doc = null;
	
	private boolean isValid = true;
	
	public UploadEnvelopeAnalyzer(int root) {
		// The analyzer works on the node tree rather than on raw bytes, so the base class is given
		// an empty array.
		super(new byte[0]);
		this.xmlRoot = root;
		doc = Node.getDocument(xmlRoot);
		// The envelope prefix is set before the Body prefix. Only the Body check clears isValid;
		// the envelope check sets just the error text.
		setEnevelopePrefix();
		setBodyBlockPrefix();
	}
	
	@Override
	protected String getSOAPPrefix()
    {
        return this.envelopePrefix;
    }

	protected String getSOAPNamespace() {
		return "http://schemas.xmlsoap.org/soap/envelope/";
	}

	protected String getNamespace() {
		StringBuffer bodyBlockSearch = new StringBuffer();
		// For prefix "SOAP:" the pattern is "?<SOAP:Body>fChild". A result of 0 means no match,
		// and the method then returns an empty string.
		bodyBlockSearch.append("?<").append(this.bodyBlockPrefix).append("Body>fChild");
		int methodNode = Find.firstMatch(this.xmlRoot, bodyBlockSearch.toString());
		if (methodNode != 0) {
			return Node.getAttributeNamespaceURI(methodNode,1);
		}else
			return "";
	}

	protected String getMethod() {
		StringBuffer bodyBlockSearch = new StringBuffer();
		// Uses the same search as getNamespace, but returns the matched node's name instead of a
		// namespace URI.
		bodyBlockSearch.append("?<").append(this.bodyBlockPrefix).append("Body>fChild");
		int methodNode = Find.firstMatch(this.xmlRoot, bodyBlockSearch.toString());
		if (methodNode != 0) {
			return Node.getName(methodNode);
		}else
			return "";
	}
	
	protected String getBodyBlockPrefix(){
		return this.bodyBlockPrefix;
	}
	
	protected String getMessageId() {
		return messageId;
	}
	
	protected boolean isValidEnvelope()
	{
		return isValid;
	}
	
	protected String getErrorMessage()
	{
		return errorMessage;
	}
	
	void setEnevelopePrefix()
	{
		// Runs only when a document was found for the root node.
		if(doc != null){
			String envelopeTag = Node.getName(this.xmlRoot);
			String [] splitArray = splitString(envelopeTag,":");
			try
			{
				// A tag such as "SOAP:Envelope" splits into "SOAP" and "Envelope", which gives the
				// prefix "SOAP:". An unprefixed "Envelope" yields a single token, so index 1
				// throws and the catch records the same error text.
				if(splitArray[1].equals("Envelope"))
				{
					this.envelopePrefix = splitArray[0]+":";
				}else
					errorMessage = "Tag Envelope not found";
				
			}catch(Exception e)
			{
				errorMessage = "Tag Envelope not found";
			}
			
		}
	}
	
	private String[] splitString(String headerString,String delimter)
	{
		// StringTokenizer skips empty tokens, so "a::b" gives two tokens and a name with no colon
		// gives one.
		StringTokenizer spliter = new StringTokenizer(headerString, delimter);
        int noOfTokens = spliter.countTokens();
        String[] splitedStr = new String[ noOfTokens ];
        for( int i = 0; i < noOfTokens; i++ )
        {
            splitedStr[ i ] = spliter.nextToken();
        }
        return splitedStr;
	}
	
	void setBodyBlockPrefix()
	{
		// The Body must be the root's first child. If a Header or any other element comes first,
		// the envelope is marked invalid.
		int bodyNode = Node.getFirstChild(xmlRoot);
		if(bodyNode != 0)
		{
			String bodyPrefix = Node.getName(bodyNode);
			String [] splitArray = splitString(bodyPrefix,":");
			try
			{
				if(splitArray[1].equals("Body"))
				{
					this.bodyBlockPrefix = splitArray[0]+":";
				}else{
					isValid = false;
					errorMessage = "Tag Body not found";
				}
			}catch(Exception e)
			{
				isValid = false;
				errorMessage = "Tag Body not found";
			}
				
		}else{
			isValid = false;
			errorMessage = "Tag Body not found";
		}	
	}
	
	protected Message getMessage(String[] targets) {
		return new UploadSOAPMessage(xmlRoot,targets);
	}
	
	protected void createHeader(String user, String msgId,
            Middleware middleware, String receiverComponent) throws Exception {
        
        try
        {
            // A null msgId is replaced with a fresh GUID, and the chosen id is kept for
            // getMessageId.
            messageId = msgId != null ? msgId : Native.createGuid();
            StringBuffer sb = new StringBuffer();
            // The inner header element resets the default namespace with xmlns="". Every value is
            // escaped, so caller text cannot open or close elements.
            sb.append("<").append(envelopePrefix).append("Header><header xmlns=\"\"><msg-id>")
              .append(escapeXml(messageId)).append("</msg-id>");
            sb.append("<sender><component>")
              .append(escapeXml(middleware.getName())).append("</component>");
            sb.append("<reply-to>")
              .append(escapeXml(middleware.getAddress()))
              .append("</reply-to>");
            sb.append("<user>").append(escapeXml(user)).append("</user>");
            sb.append("</sender><receiver><component>");
            sb.append(escapeXml(receiverComponent));
            sb.append("</component></receiver></header></").append(envelopePrefix).append("Header>");
            // The header is parsed into the same document as the envelope. It is then inserted
            // using the root's first child, the Body, as the position.
            int soapHeaderNode = doc.parseString(sb.toString());
            Node.insert(soapHeaderNode, Node.getFirstChild(xmlRoot));
        }
        catch (UnsupportedEncodingException Uex)
        {
            // Both exceptions are rethrown unchanged and reach the caller through the throws
            // clause.
            throw Uex;
        }
        catch (XMLException ex)
        {
            throw ex;
        }
    }

	private static String escapeXml(Object value)
	{
		// String.valueOf turns null into the text "null". Example: a&b<c becomes a&amp;b&lt;c.
		String text = String.valueOf(value);
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}


}
