/*
 * Serves one SOAP request by fetching a single mail from a POP3 server and writing it into the
 * SOAP response as XML. prepare reads the mapped credentials and the requested messageId, then
 * opens the POP3 connection, or writes a SOAP fault and returns false. commit fetches the message
 * by number, has createSOAPResponse build the tuple/old/mail tree, and always closes the
 * connection. Body and attachments come from appendBody, which sends either every part of a
 * multipart message or the message itself through handlePart.
 */
package com.valmeren.applicationconnector.email;

import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import java.util.Base64;

/**
 *  This class implements the GetMail SOAP method on the POP3 interface. It 
 *  returns mails back to the SOAP Node from the POP3 Server.
 */
class GetMail extends MailMethod {

    /**
     * Created and connected in prepare; commit and its finally block use it, so commit relies on
     * prepare having run first.
     */
    private POP3Client pop3Client;  // POP3Client object
    private MimeMessage msg;        // The message object which will be passed back to the requestor
    /**
     * Stays at -1 until prepare parses the request, and only values of 1 or more pass validation.
     */
    int iMessageId = -1;            // Message Id

    /**
     * This is an implementation of the method where the operation is prepared. 
     * The request is validated and the connection to the POP3 server is opened here.
     */
    boolean prepare()
    {
        try    
        {
            String sUserName = soapTransaction.getUserCredentials().getMappedUserName();
            String sPassword = soapTransaction.getUserCredentials().getMappedUserPassword();
        
            // Both the mapped user name and password are required
            if( sUserName == "" || sPassword == "")
            {
                // createSOAPFault returns the fault's detail node, and each fault in this class
                // puts an errorcode and an errordescription element under it.
                int detail = response.createSOAPFault("InvalidProfile", "User Profile not found or invalid");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0038", detail);
                Node.getDocument(detail).createTextElement("errordescription", "User profile not found or incorrect", detail);
                return false;
            }

            // Decryption is keyed on the user name as well, so it happens only after both values
            // have passed the presence check.
            sPassword = getDecryptedPassword(sPassword, sUserName);
    
            pop3Client = new POP3Client(connector.sPop3Server, connector.sPop3Port);
            int requestNode = request.getXMLNode(); 
            // The empty-string default turns a missing messageId element into the mandatory-field
            // fault below.
            String sMessageId = Find.firstData(requestNode, "fChild<messageId>", "");
            if(sMessageId.equals("")) 
            {
                int detail = response.createSOAPFault("Error", "MessageId is mandatory");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0002", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Incorrect Request protocol", detail);
                return false;
            }
            // A non-numeric id makes parseInt throw NumberFormatException, which the generic catch
            // turns into a WCP-5-0040 fault.
            iMessageId = Integer.parseInt(sMessageId);
            // POP3 message numbers start at 1, so 0 and negative ids are rejected before any
            // connection is made.
            if( iMessageId < 1) 
            {
                int detail = response.createSOAPFault("Error", "MessageId should be > 0");
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0039", detail);
                Node.getDocument(detail).createTextElement("errordescription", "Invalid MessageId", detail);
                return false;
            }
        
            // Connecting is the last step, so a request that fails validation never opens a
            // session.
            pop3Client.connect(sUserName,sPassword);
            return true;
        }
    
        // Populating the error details here.
        catch (SOAPFault soapEx)
        {
            // The fault code from the SOAPFault is kept, and its fault string is appended to the
            // message.
            int detail = response.createSOAPFault(soapEx.getFaultCode(), "Error occured while connecting to server : "+soapEx.getFaultString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0040", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to connect to the SMTP server", detail);
            return false;
        }
        catch (Exception ex) 
        {
            // Any other exception, including a bad messageId, becomes an "Error" fault carrying
            // the exception's toString.
            int detail = response.createSOAPFault("Error", "Error occured while connecting to server : "+ex.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0040", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to connect to the SMTP server", detail);
            return false;
        }
    }

    /**
     * This is an implementation of the method where the operations are performed on the commit. 
     * A SOAP format message is constructed by parsing the JAVAMail Message returned by the store and 
     * returned to SOAP node.
     */
    void commit()
    {
        try 
        {
            // Uses the number validated in prepare, so message 1 is the first message in the
            // mailbox.
            Message message = pop3Client.getMessage(iMessageId);
            
            // format the message information into the SOAP response.
            int responseNode = response.getXMLNode();
            Document document  = Node.getDocument( responseNode);
            createSOAPResponse( message, responseNode, document);
        }
        catch (Exception e) 
        {
            // A failure while building the response still writes a fault, but elements already
            // added under the response node stay in place.
            int detail = response.createSOAPFault("Error", "Error occured while retrieving the messages :" + e.toString());
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0041", detail);
            Node.getDocument(detail).createTextElement("errordescription", "Unable to retrieve the messages", detail);
        }
        finally
        {
            // Runs whether or not retrieval succeeded, so the POP3 session is closed after each
            // commit.
            pop3Client.closeConnection();
        }
    }

    /**
     * Function to create SOAP XML from the Message object under the response node.
     */
    private void createSOAPResponse( Message message, int responseNode, Document document) throws MessagingException, IOException
    {
        /*
         * Structure of SOAP:
         *      <tuple>
         *          <old>
         *              <mail>
         *                  <from>
         *                      <address>
         *                          <mailAddress />
         *                          <displayName />
         *                      </address>
         *                  </from>
         *                  <to>
         *                      <address>
         *                          <mailAddress />
         *                          <displayName />
         *                      </address>
         *                      <address> ... </address>
         *                  </to>
         *                  <cc>
         *                      <address>
         *                          ...
         *                      </address>
         *                  </cc>
         *                  <subject />
         *                  <body>
         *                      text of the first text/plain or text/html part
         *                  </body>
         *                  <attachments>
         *                      <attachment  name="....." >
         *                          base64 content
         *                      </attachment>
         *                  </attachments>
         *                  <sentDate />
         *              </mail>
         *          </old>
         *      </tuple>
         */
        int tupleNode = document.createElement("tuple",responseNode);
        // These three wrappers are created before any header is read, so they are present even if
        // every later section fails.
        int oldNode = document.createElement("old",tupleNode);
        int mailNode = document.createElement("mail",oldNode);
        String displayName, mailAddress;
        // put the from address here
        try
        {
            // Only the first From address is used; if getFrom returns null or an empty array the
            // exception comes before the from element is created, so it is left out and only a
            // warning is logged.
            InternetAddress address = (InternetAddress)(message.getFrom()[0]);
            int fromNode = document.createElement("from",mailNode);
            int addressNode = document.createElement("address",fromNode);
            displayName = address.getPersonal();
            mailAddress = address.getAddress();
            if(displayName == null || displayName.equals("")) displayName = mailAddress;
            document.createTextElement("mailAddress",mailAddress, addressNode);
            document.createTextElement("displayName",displayName, addressNode);
        }
        catch(Exception e)
        {
            if (emailLogger.isWarningEnabled()) emailLogger.warn("From address may not be valid or not found", e);
        }
            
        // put the to address here
        try
        {
            // If reading the recipients throws, the to element is not created at all.
            Address[] toRecipients = (message.getRecipients(Message.RecipientType.TO));
            int toNode = document.createElement("to",mailNode);
            // A null recipient array skips the loop, leaving an empty to element.
            for( int iCount = 0; toRecipients != null && iCount < toRecipients.length; iCount++)
            {
                InternetAddress toAddress = (InternetAddress)toRecipients[iCount];
                displayName = toAddress.getPersonal();
                mailAddress = toAddress.getAddress();
                if(displayName == null || displayName.equals(""))
                {
                    displayName = mailAddress; 
                }
                int addressNode = document.createElement("address", toNode);
                document.createTextElement ( "mailAddress", mailAddress, addressNode );
                document.createTextElement ( "displayName", displayName, addressNode);
            }
        }
        catch(MessagingException msgEx)
        {
            if (emailLogger.isWarningEnabled()) emailLogger.warn("One of the To addresses may not be valid", msgEx);
        }
        // put the CC recipients here.
        try
        {
            // Handled the same way as the To list: missing recipients give an empty cc element, a
            // MessagingException gives no cc element.
            Address[] ccRecipients  = message.getRecipients(Message.RecipientType.CC);
            int ccNode = document.createElement("cc", mailNode);
            for( int iCount = 0; ccRecipients != null && iCount < ccRecipients.length; iCount++)
            {
                InternetAddress ccAddress = (InternetAddress)ccRecipients[iCount];
                displayName = ccAddress.getPersonal();
                mailAddress = ccAddress.getAddress();
                if(displayName == null || displayName.equals(""))
                {
                    displayName = mailAddress; 
                }
                int addressNode = document.createElement("address", ccNode);
                document.createTextElement ( "mailAddress", mailAddress, addressNode );
                document.createTextElement ( "displayName", displayName, addressNode);
            }
        }
        catch(MessagingException msgEx)
        {
            if (emailLogger.isWarningEnabled()) emailLogger.warn("One of the CC addresses may not be valid", msgEx);
        }
        
        // put the remaining details here.
        try
        {
            // Subject, body, attachments and sentDate are written in this order, so an exception
            // part way through keeps the elements already added.
            document.createTextElement("subject", message.getSubject(), mailNode);
            int bodyNode = document.createElement("body",   mailNode);
            int attachmentsNode = document.createElement("attachments", mailNode);
            appendBody(message,bodyNode,attachmentsNode);
            // A message without a sent date throws NullPointerException here, after the body and
            // attachments have been written, and sentDate is left out.
            document.createTextElement("sentDate", message.getSentDate().toString(), mailNode);
        }
        catch(NullPointerException npe)
        {
            // Only NullPointerException is handled here; MessagingException and IOException from
            // this block reach commit's catch.
            if (emailLogger.isErrorEnabled()) emailLogger.error("Headers of the mail are not properly set", npe);
        }
    } // END OF CREATE SOAP RESPONSE METHOD.
    
    /**
     * Both container nodes are created by the caller, so body and attachments exist even when one
     * of them receives nothing.
     */
    private void appendBody( Message message, int bodyNode, int attachmentsNode) throws MessagingException, IOException
    {
        Object messageContent = message.getContent();
        
        // For a multipart message each top-level part is handled on its own, with its index
        // deciding whether it can be the body.
        if ( messageContent instanceof Multipart)
        {
            handleMultipart( (Multipart)messageContent, bodyNode, attachmentsNode);
        }
        else 
        {
            // A single-part message is passed with index 0, so a text message becomes the body and
            // any other content becomes one attachment.
            handlePart( message, bodyNode, attachmentsNode, 0);
        }
    }
    
    private void handleMultipart( Multipart multipart, int bodyNode, int attachmentsNode) throws MessagingException, IOException
    {
        // Parts are visited in order, so only the part at index 0 can go to the body.
        int n = multipart.getCount();
        
        for (int i = 0; i < n; i++)
        {
            handlePart( multipart.getBodyPart(i), bodyNode, attachmentsNode, i);
        }
    }
    
    /**
     * The first part, if it is text, becomes the body; every other part is added base64 encoded as an attachment.
     */
    private void handlePart( Part part, int bodyNode, int attachmentsNode, int i) throws MessagingException, IOException, UnsupportedEncodingException
    {

        String sFileContent = "";
        
        Object mailContent = part.getContent();
        
        Document document = Node.getDocument(bodyNode);
        part.getDisposition();
        int iFileNode = 0;
        
        // All three conditions must hold for the body; a text part at index 1 or later falls
        // through to the attachment branches.
        if( i == 0 && 
                (part.isMimeType("text/plain") || part.isMimeType("text/html")) && 
                    mailContent instanceof String)
        {
            sFileContent = (String)mailContent;
            // The text is added directly as text content of the body node, not as a child element.
            iFileNode = document.createText(sFileContent, bodyNode);
        }
        else if(mailContent instanceof InputStream)
        {
            // Content the mail library returns as a stream, such as binary data, is read byte by
            // byte into memory before encoding.
            InputStream is = (InputStream)mailContent;
            
            int read= 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
            while ((read = is.read()) != -1)
            {
                baos.write(read);
            }
            
            // The MIME encoder wraps output in lines of at most 76 characters separated by CRLF,
            // so each full line carries 57 input bytes; 3 bytes become 4 characters.
            Base64.Encoder encoder = Base64.getMimeEncoder(); 
            sFileContent = encoder.encodeToString(baos.toByteArray());
            // Each attachment becomes its own element under attachments, in part order.
            iFileNode = document.createTextElement("attachment", sFileContent, attachmentsNode);

            // The name attribute is only set when the part carries a file name, so unnamed parts
            // give an attachment without it.
            if(part.getFileName() != null) 
                Node.setAttribute(iFileNode, "name", part.getFileName());
            is.close();
            baos.close();
        }
        else
        {
            // Reached for content that is neither first-part text nor a stream, such as a nested
            // Multipart or a text part after index 0; the part's raw bytes are encoded instead of
            // its parsed content.
            InputStream is = part.getInputStream();
            int read= 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
            while ((read = is.read()) != -1)
            {
                baos.write(read);
            }
            
            // Same encoding as the stream branch, so both branches give the same attachment
            // layout.
            Base64.Encoder encoder = Base64.getMimeEncoder(); 
            sFileContent = encoder.encodeToString(baos.toByteArray());
            iFileNode = document.createTextElement("attachment", sFileContent, attachmentsNode);

            if(part.getFileName() != null) 
                Node.setAttribute(iFileNode, "name", part.getFileName());
            is.close();
            baos.close();
        }        
    }

    /**
     * Override the abstract method in the super class.
     */
    void abort()
    {
    }
}
