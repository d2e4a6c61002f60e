/*
 * Builds a MIME message from an XML mail request and sends it through the connector's SMTP client
 * in two phases. prepare reads the mapped credentials, echoes the request's children into the
 * response, resolves the sender from the request or the user's profile, collects recipients and
 * subject, and assembles body and attachments. Each failure there writes a SOAP fault with an
 * error code and returns false. commit sends the prepared message with the same credentials, so it
 * relies on the fields prepare sets.
 */
package com.valmeren.applicationconnector.email;

import com.valmeren.soap.SOAPFault;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import java.util.Base64;

class SendMail extends MailMethod
{

    /**
     * State filled by prepare and read by commit for one request.
     */
    private SMTPClient smtpClient;
    private MimeMessage msg;
    private String sUserName;
    private String sPassword;
    private String sMailId;
    private String sDisplayName;
    private String replyTo;
    private int iProfile;
    private String contentType;

    boolean prepare()
    {
        int iWSNode;
        try
        {
            sUserName = soapTransaction.getUserCredentials().getMappedUserName();
            sPassword = soapTransaction.getUserCredentials().getMappedUserPassword();
            // The stored password is decrypted only when both it and the user name are non-empty;
            // otherwise it is passed on as read.
            if ((sPassword.length() > 0) && (sUserName.length() > 0))
                sPassword = getDecryptedPassword(sPassword, sUserName);
        }
        catch (SOAPFault soapFault)
        {
            iWSNode = response.createSOAPFault("InvalidProfile", soapFault.getFaultString());
            Node.getDocument(iWSNode).createTextElement("errorcode", "WCP-5-0038", iWSNode);
            Node.getDocument(iWSNode).createTextElement("errordescription", "User profile not found or incorrect", iWSNode);
            return false;
        }
        smtpClient = connector.smtpClient;
        int responseNode = response.getXMLNode();

        int configInfo = connector.getConfiguration();
        contentType = Find.firstData(configInfo, "?<contentType>", "");

        // The copy's children are moved into the response so the request keeps its own tree for
        // the lookups below; the emptied copy is then deleted.
        int requestNode = Node.duplicate(request.getXMLNode());

        Node.appendToChildren(Node.getFirstChild(requestNode), Node.getLastChild(requestNode),
                responseNode);
        Node.delete(requestNode);

        msg = new MimeMessage(smtpClient.getSession());
        try
        {
            int iMailNode = request.getXMLNode();

            /*
             * Get mail-id details from Request
             */
            int fromNode = Find.firstMatch(iMailNode, "?<from>");
            if (fromNode > 0)
            {
                sMailId = Find.firstData(fromNode, "?<emailAddress>", "");
                sDisplayName = Find.firstData(fromNode, "?<displayName>", sMailId);
                replyTo = Find.firstData(fromNode, "?<replyTo>", sMailId);
            }

            // The profile is used when the from block is missing or its emailAddress is empty;
            // reply-to then equals the profile mailId and the display name may be empty.
            if (!((fromNode > 0) && (sMailId != null && sMailId.length() != 0)))
            {
                // Check if profile is to be used
                iProfile = soapTransaction.getUserCredentials().getMappedUserProfile();
                if (iProfile <= 0)
                {
                    iWSNode = response.createSOAPFault("InvalidProfile",
                            "User Profile not found or invalid or no email address"
                                    + " specified in from field");
                    Node.getDocument(iWSNode).createTextElement("errorcode", "WCP-5-0038",
                            iWSNode);
                    Node.getDocument(iWSNode).createTextElement(
                            "errordescription",
                            "User profile not found or invalid "
                                    + "or no email address specified in from field", iWSNode);
                    return false;
                }
                sMailId = Find.firstData(iProfile, "?<mailId>", "");
                replyTo = sMailId;
                sDisplayName = Find.firstData(iProfile, "?<displayName>", "");
            }

            InternetAddress[] replyToArray = new InternetAddress[1];
            replyToArray[0] = new InternetAddress(replyTo, "");
            msg.setReplyTo(replyToArray);
            msg.setFrom(new InternetAddress(sMailId, sDisplayName));
            msg.setSentDate(new Date());
            int iToNode = Find.firstMatch(iMailNode, "fChild<to>");
            int iccNode = Find.firstMatch(iMailNode, "fChild<cc>");
            int ibccNode = Find.firstMatch(iMailNode, "fChild<bcc>");

            // Only the presence of a to, cc or bcc child is checked here; the addresses inside are
            // validated later by getAddresses.
            if (iToNode == 0 && iccNode == 0 && ibccNode == 0)
            {
                if (emailLogger.isWarningEnabled())
                {
                    emailLogger.warn("Receiver  Address not specified");
                }
                iWSNode = response.createSOAPFault("Error", "Receiver address not found");
                Node.getDocument(iWSNode).createTextElement("errorcode", "WCP-5-0002",
                        iWSNode);
                Node.getDocument(iWSNode).createTextElement("errordescription",
                                                            "Protocol Invalid request ", iWSNode);
                return false;
            }

            int iSubjectNode = Find.firstMatch(iMailNode, "fChild<subject>");
            String dataValue = "";
            // Without a subject node the subject stays empty after trimming.
            if (iSubjectNode != 0)
            {
                dataValue = Node.getData(iSubjectNode, "");
            }

            // getAddresses returns null when a list has no valid address, and
            // MimeMessage.setRecipients with null removes that header, so an absent cc leaves no
            // Cc line.
            InternetAddress[] toAddresses = getAddresses(iToNode);
            msg.setRecipients(Message.RecipientType.TO, toAddresses);

            InternetAddress[] ccAddresses = getAddresses(iccNode);
            msg.setRecipients(Message.RecipientType.CC, ccAddresses);

            InternetAddress[] bccAddresses = getAddresses(ibccNode);
            msg.setRecipients(Message.RecipientType.BCC, bccAddresses);

            msg.setSubject(dataValue.trim());

            // The body goes last because it needs the contentType read from configuration above.
            appendMessageBody(msg, iMailNode);
            return true;

        }

        catch (Exception exc)
        {
            // Any exception while building, such as a malformed sender in InternetAddress or bad
            // base64 in an attachment, ends as WCP-5-0046.
            iWSNode = response.createSOAPFault("Error", "Error occured while creating the message : "
                    + exc.toString());
            Node.getDocument(iWSNode).createTextElement("errorcode", "WCP-5-0046", iWSNode);
            Node.getDocument(iWSNode).createTextElement("errordescription",
                                                        "Unable to create the message", iWSNode);
            return false;
        }
    }

    /*
     * Builds the multipart content of the message from the body node and appends any
     * attachments of the request.
     */
    private void appendMessageBody(MimeMessage message, int iMailNode) throws MessagingException,
            SOAPFault, UnsupportedEncodingException, IOException
    {

        // The body part is always added first, even when the request has no body node, in which
        // case it is an empty plain-text part.
        Multipart mp = new MimeMultipart();
        int iBodyNode = Find.firstMatch(iMailNode, "fChild<body>");

        MimeBodyPart mbp = new MimeBodyPart();
        String dataValue = "";
        String bodyType = "";

        if (iBodyNode != 0)
        {
            dataValue = Node.getData(iBodyNode, "");
            // The type attribute defaults to the configured contentType; only an exact "html"
            // gives text/html, so "HTML" or "text" both become plain text.
            bodyType = Node.getAttribute(iBodyNode, "type", contentType);
        }

        if (bodyType.equals("html"))
        {
            mbp.setContent(dataValue.trim(), "text/html");
        }

        else
        {
            mbp.setText(dataValue.trim());
        }
        mp.addBodyPart(mbp);

        int[] iAttachmentNodes = Find.match(iMailNode, "fChild<attachments><attachment>");
        for (int iCount = 0; iCount < iAttachmentNodes.length; iCount++)
        {
            String sFileName = Node.getAttribute(iAttachmentNodes[iCount], "name");
            String sFileContent = Node.getData(iAttachmentNodes[iCount]);

            mbp = new MimeBodyPart();
            // Only encoded="true", in any case, is decoded; any other value stores the node's data
            // as a plain-text part.
            if ((Node.getAttribute(iAttachmentNodes[iCount], "encoded", "")).equalsIgnoreCase("true"))
            {
                // The MIME decoder skips characters outside the base64 alphabet, such as line
                // breaks, but can still throw IllegalArgumentException, which prepare turns into a
                // fault.
                Base64.Decoder decoder = Base64.getMimeDecoder();
                byte[] bFileContent = decoder.decode(sFileContent);
                mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(bFileContent, sFileName)));
            }
            else
            {
                mbp.setText(sFileContent);
            }
            // Every attachment part gets the name attribute as its file name, whichever branch
            // built it.
            mbp.setFileName(sFileName);
            mp.addBodyPart(mbp);
        }
        message.setContent(mp);
    }

    /**
     * Turns each emailAddress below the node into an InternetAddress paired with the displayName
     * sharing its parent, dropping and logging entries that fail, and returns null when none is
     * left.
     */
    private InternetAddress[] getAddresses(int addressNode)
    {
        int[] iToMails = Find.match(addressNode, "?<emailAddress>");
        int[] iToNames = Find.match(addressNode, "?<displayName>");
        Vector toAddresses = new Vector();
        for (int iCount = 0; iCount < iToMails.length; iCount++)
        {
            try
            {
                String toMail = Node.getData(iToMails[iCount]);
                // The name is looked up under the address's own parent so each entry gets its own
                // display name, or null when it has none.
                int iNameNode = Find.firstMatch(Node.getParent(iToMails[iCount]), "fChild<displayName>");
                String toName = (iNameNode != 0) ? Node.getData(iNameNode) : null;

                InternetAddress address = new InternetAddress(toMail, toName);
                // An address that fails syntax checks is skipped and the rest are kept, e.g. two
                // entries with one malformed give a one-element array.
                address.validate();
                toAddresses.addElement(address);

                if (emailLogger.isDebugEnabled())
                {
                    emailLogger.debug("E-mail : " + toMail + ", display name : " + toName);
                }
            }
            catch (Exception iee)
            {
                if (emailLogger.isErrorEnabled())
                {
                    emailLogger.error("Invalid emailaddress encountered " + "in the addresses.\n"
                            + Node.writeToString(addressNode, false), iee);
                }
            }
        }

        // Null rather than an empty array, so the caller's setRecipients drops the header.
        if (toAddresses.size() == 0)
            return null;

        InternetAddress[] addresses = new InternetAddress[toAddresses.size()];
        for (int iCount = 0; iCount < toAddresses.size(); iCount++)
        {
            addresses[iCount] = (InternetAddress) toAddresses.elementAt(iCount);
        }

        return addresses;

    }

    void commit()
    {
        try
        {
            // send either returns true or throws, so its result needs no check.
            smtpClient.send(msg, sUserName, sPassword);
        }

        catch (Exception e)
        {
            // Any failure from send, authentication included, is reported to the caller as
            // WCP-5-0047.
            int iWSNode = response.createSOAPFault("Error",
                                                   "Exception occured while sending the message : "
                                                           + e.toString());
            Node.getDocument(iWSNode).createTextElement("errorcode", "WCP-5-0047", iWSNode);
            Node.getDocument(iWSNode).createTextElement("errordescription",
                                                        "Unable to send the message", iWSNode);
            return;
        }

    }

    /**
     * Left empty; no mail leaves before commit, so there is nothing to roll back.
     */
    void abort()
    {
    }
}
