/*
 * A worker thread that drains queued SOAP message nodes. For each node it records the message ID
 * against the sending user in a static cache, then counts the message as a request and a sent
 * message on that user's UserSession. The static cache is the hand-off to SOAPResponse, which
 * looks replies up by message ID to find the user. Nodes are deleted after counting. The sender
 * and receiver helpers resolve a message's endpoint host, falling back to a directory lookup when
 * the message names no address.
 */
package com.valmeren.security.blacklist;

import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.transport.MalformedURIException;
import com.valmeren.transport.URI;
import com.valmeren.util.MRUCache;
import com.valmeren.util.Queue;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.net.InetAddress;
import java.net.UnknownHostException;

class SOAPRequest extends Thread
{
    /**
     * Static, so that SOAPResponse, a subclass running as its own thread, reads the same
     * ID-to-user map.
     */
    protected static  MRUCache massageIDCache  =  new MRUCache(Integer.MAX_VALUE);

    private LDAPDirectory directory;
    Queue soaprequests= new Queue(Integer.MAX_VALUE);

    SOAPRequest()
    {
    	// The creator starts the thread once the object is built, subclass fields included.
    }
    
    public void run()
    {
    	while(!Thread.interrupted())
    	{
    		// The node is counted before it is deleted, because the statistics are read from it.
    		// Only positive handles are deleted.
    		int request = ((Integer)soaprequests.get()).intValue();
    		updateStattistics(request);
            if(request > 0)
                Node.delete(request);
    	}
    }
    
    String getUser(int node)
    {
    	String user = SOAPMessage.getUser(node);
    	return user;
    }
    
    protected InetAddress getSender(int node)throws DirectoryException,UnknownHostException,MalformedURIException
    {
    	String sender;
    	sender = SOAPMessage.getSentTo(node);
        // When there is no sent-to address, the first connection point found under the sender
        // component supplies the URI from its labeleduri attribute.
        if(sender == null || sender.equals(""))
        {
        	String senderComponent = SOAPMessage.getSenderComponent(node);
        	directory = new LDAPDirectory();
        	LDAPEntry[] entries;
        	entries = directory.search(senderComponent,LDAPConnection.SCOPE_SUB,"objectclass=busconenctionpoint",null, false);
        	sender = LDAPUtil.getStringValue(entries[0], "labeleduri", "");
        }
    	URI uri;
    	uri =  URI.createURI(sender);
    	// Only the host part of the URI is resolved; the port and path are dropped.
    	return InetAddress.getByName(uri.getHost());
    }
    
    protected InetAddress getReceiver(int node)throws DirectoryException,UnknownHostException,MalformedURIException
    {
    	String reciever;
    	reciever = SOAPMessage.getReplyTo(node);
        if(reciever == null || reciever.equals(""))
        {
            String senderComponent = SOAPMessage.getReceiverComponent(node);
            directory = new LDAPDirectory();
        	LDAPEntry[] entries;
        	entries = directory.search(senderComponent,LDAPConnection.SCOPE_SUB,"objectclass=busconenctionpoint",null, false);
        	reciever = LDAPUtil.getStringValue(entries[0], "labeleduri", "");
        }
        URI uri;
    	uri =  URI.createURI(reciever);
    	return InetAddress.getByName(uri.getHost());
    }
    
    protected String getMessageID(int node)
    {
    	return SOAPMessage.getMessageId(node);
    }
    
	public void updateSOAPRequest(int node)
	{
		soaprequests.put(new Integer(node));
	}
	
	private void updateStattistics(int node)
	{
		String messageID = getMessageID(node);
		String  user = getUser(node);
		// This must run before the matching response is processed, otherwise SOAPResponse will not
		// find the user for this ID.
		massageIDCache.put(messageID, user);
		UserSession session = UserSession.getSession(user);
		// Each request counts once toward numRequests and once toward numMessagesSent.
		session.numRequests++;
		session.numMessagesSent++;	
	}
}
