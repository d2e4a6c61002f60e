/*
 * Wraps one JavaMail SMTP session and transport for a configured host, port and auth flag. The
 * constructor checks the server once by connecting with empty credentials and then closes. send
 * either hands the message to the static Transport.send or, when auth is on, reconnects with the
 * caller's credentials for that one message. Every send failure reaches the caller as a SOAPFault.
 */
package com.valmeren.applicationconnector.email;

import com.valmeren.soap.SOAPFault;
import com.sun.mail.smtp.SMTPTransport;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;

class SMTPClient
{

    private Session session;
    private boolean auth;
    private String hostName;
    int port;

    private SMTPTransport smtpTransport;

    SMTPClient(String hostName, String port, String auth) throws NoSuchProviderException, MessagingException
    {
        this.hostName = hostName;
        Properties prop = new Properties();

        prop.put("mail.smtp.host", hostName);
        prop.put("mail.smtp.port", port);
        prop.put("mail.smtp.auth", auth);

        // A non-numeric port fails here with NumberFormatException, before any connection is
        // tried.
        this.port = Integer.parseInt(port);
        // Any value other than "true", in any case, turns authentication off, while the raw string
        // still goes to mail.smtp.auth.
        this.auth = auth.equalsIgnoreCase("true");

        session = Session.getDefaultInstance(prop);
        smtpTransport = (SMTPTransport) session.getTransport("smtp");
        try
        {
            // Empty credentials only probe that the host answers on this port; the connection is
            // closed right after.
            smtpTransport.connect(hostName, this.port, "", "");
        }
        catch (MessagingException messagingException)
        {
            // An authentication failure still means the server is reachable
            if (!(messagingException instanceof AuthenticationFailedException))
            {
                throw messagingException;
            }

        }
        smtpTransport.close();
    }

    public boolean send(Message message, String user, String password) throws SOAPFault
    {
        try
        {
            // Without auth this calls the static Transport.send, which saves changes and opens its
            // own connection from the session properties.
            if (!auth)
                smtpTransport.send(message);
            else
            {
                // sendMessage does not call saveChanges itself, so derived headers are updated
                // here before the explicit connect.
                message.saveChanges();
                smtpTransport.connect(hostName, port, user, password);
                try
                {
                    smtpTransport.sendMessage(message, message.getAllRecipients());
                }
                finally
                {
                    // Closing in finally frees the connection even when sending fails, so the next
                    // send can connect again.
                    smtpTransport.close();
                }
            }
        }
        catch (AuthenticationFailedException authEx)
        {
            // This catch must stay before the general one, or Java rejects it as unreachable.
            throw new SOAPFault("Error", "Authentication failed : " + authEx.toString());
        }
        catch (Exception e)
        {
            throw new SOAPFault("Error", "Error in smtp client : " + e.toString());
        }
        return true;
    }

    public Session getSession()
    {
        return session;
    }
}
