package com.valmeren.connector.dom;

import com.valmeren.bdf.TypesafeDocument;
import com.valmeren.bdf.soap.Envelope;
import com.valmeren.transport.Message;
import com.valmeren.util.guid.Guid;
import com.valmeren.xml.dom.DOMWriter;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * This class represents a wrapper class for TypesafeDocument, which makes easier access possible.
 * This means the newly created or received message and their message id's are all
 * related to this SOAPMessage object. It contains the Envelope and Header objects,
 * as well as methods to obtain and set various parts in the stream.
 * <br>
 * Structure of the SOAP envelope:
 *  <pre>
 *  &lt;SOAP:Envelope&gt;
 *  &lt;SOAP:Header&gt;
 *      &lt;SOAP:valmeren&gt;
 *          &lt;messageID/&gt;
 *          &lt;SOAP:sender&gt;
 *              &lt;component/&gt;
 *              &lt;replyto/&gt;
 *              &lt;user/&gt;
 *          &lt;/SOAP:sender&gt;
 *          &lt;SOAP:receiver&gt;
 *              &lt;component/&gt;
 *              &lt;sentto/&gt;
 *          &lt;/SOAP:receiver&gt;
 *      &lt;/SOAP:valmeren&gt;
 *  &lt;/SOAP:Header&gt;
 *  &lt;SOAP:Body&gt;
 *     ...
 *  &lt;/SOAP:Body&gt;
 * &lt;/SOAP:Envelope&gt;
 * </pre>
 *
 * A SOAPMessage is an object which can be used to send over a connector. It represents a SOAP
 * envelope, and contains the valmeren XML tags.
 */
public class SOAPMessage
{
    private TypesafeDocument document = new TypesafeDocument();
    private Envelope envelope;
    /**
     * Counters only name documents for diagnostics; they are static and incremented without
     * synchronization.
     */
    private static int parsedDocumentsCounter = 1;
    private static int createdDocumentsCounter = 1;
    
    static Class envelopeClass;
    static {
        // Registers Envelope as the class for the SOAP envelope element, so parsing and
        // createElementNS yield Envelope objects; the casts below rely on this.
        TypesafeDocument.putRegisteredClass(
                        "http://schemas.xmlsoap.org/soap/envelope/", "SOAP:Envelope", 
                        envelopeClass     == null ? (envelopeClass     = loadClass("com.valmeren.bdf.soap.Envelope"))     : envelopeClass);
    }
    
    /**
     * 
     * Creates a new SOAPMessage object by the given xml.
     * 
     * @param  xml A byte array of XML which conforms to a SOAP message.
     * @exception  SAXException When the XML cannot be parsed as a correct SOAP message.
     * @exception  IOException When the byte array cannot be read.
     */
    SOAPMessage(byte[] xml)
        throws SAXException, IOException
    {
        // Received documents are named "RCVD-1", "RCVD-2" and so on.
        document.setName("RCVD-" + (parsedDocumentsCounter++));
        document.load(xml);
        // Any root other than an Envelope is reported as a parse error, so callers handle a single
        // exception type.
        if (document.getDocumentElement() instanceof Envelope) {
            envelope = (Envelope) document.getDocumentElement();
        } else {
            throw new SAXException("Incoming document could not be parsed into a proper Envelope object");
        }
    }
    
    /**
     * Creates a new and empty SOAPMessage.
     */
    SOAPMessage()
    {
        // Created documents are named "SENT-1", "SENT-2" and so on.
        document.setName("SENT-" + (createdDocumentsCounter++));
        envelope = (Envelope) document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP:Envelope");
    }
    
    /**
     * 
     * When a SOAPMessage must be converted into a message, this method will do that.
     * It will write the content of the message to the {@link com.valmeren.xml.dom.DOMWriter DOMWriter}
     * class, which will produce a byte array.
     * <br>
     * The receiver information is written into the 
     * {@link com.valmeren.transport.Message} object.
     * 
     * @return The message which is created from the XML contained in this object.
     */
    public Message toMessage()
    {
        byte[] xml = new DOMWriter(envelope).getBytes();
        // Passing true creates the header, valmeren header and receiver if missing, so these lookups
        // never return null.
        String receiverUri = envelope.getHeader(true).getEIBHeader(true).getReceiver(true).getSentTo();
        String receiverName = envelope.getHeader(true).getEIBHeader(true).getReceiver(true).getComponent();
        // The address list puts the sent-to uri first and the component name second.
        return new Message(xml, new String[] { receiverUri, receiverName });
    }
    
    /**
     * Returns the SOAP Envelope as a DOM object.
     * 
     * @return Returns the SOAP Envelope.
     */
    public Envelope getEnvelope()
    {
        return envelope;
    }

    /**
     * Returns the SOAP message id. A SOAP message id is used as a correlation Id between the
     * message callback and the calling class.
     * 
     * @return The message id which is specified in the SOAP envelope.
     */
    String getMessageId()
    {
        // May return null when no id has been set; callers then create one.
        return envelope.getHeader(true).getEIBHeader(true).getMessageId();
    }

    /**
     * Sets the sender information of the current SOAP message. 
     * 
     * @param component The name of the component to be sent.
     * @param uri       The uri for which the component is returned.
     * @param user      The user who sends the message.
     */
    void setSender(String component, String uri, String user)
    {
        envelope.getHeader(true).getEIBHeader(true).getSender(true).setComponent(component);
        envelope.getHeader(true).getEIBHeader(true).getSender(true).setReplyTo(uri);
        envelope.getHeader(true).getEIBHeader(true).getSender(true).setUser(user);
    }

    /**
     * Sets the receiver information of the current SOAP message.
     * 
     * @param component The name of the component to be sent.
     * @param uri       The uri for which the component is returned.
     */
    void setReceiver(String component, String uri)
    {
        envelope.getHeader(true).getEIBHeader(true).getReceiver(true).setComponent(component);
        envelope.getHeader(true).getEIBHeader(true).getReceiver(true).setSentTo(uri);
    }

    /**
     * Creates a message id using the createGuid() function of the Guid class and
     * stores it in the SOAP header.
     * 
     * @return The newly created message id.
     */
    String createMessageId()
    {
        // The same guid string is stored and returned, so the caller's key matches the header
        // value.
        Guid guid = Guid.createGuid();
        envelope.getHeader(true).getEIBHeader(true).setMessageId(guid.toString());
        return guid.toString();
    }

    /**
     * This method will load the class using the {@link java.lang.Class#forName(java.lang.String)} method.
     */
    static Class loadClass(String className) 
    {
        try 
        {
            // Failure becomes an Error, which makes class initialization fail instead of
            // continuing without an Envelope type.
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
