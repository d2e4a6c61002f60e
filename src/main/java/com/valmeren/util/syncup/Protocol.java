package com.valmeren.util.syncup;

/**
 * This class is a helper class for the syncup utility. It is used to indicate
 * which protocol to use to connect to. 
 */
public class Protocol {
	/** Connect as local client. */
	public static final Protocol LOCAL =  new Protocol("Local");
	/** Connect as master client. */
	public static final Protocol MASTER = new Protocol("Master");
	/** Connect as remote client. */
	public static final Protocol REMOTE = new Protocol("Remote");
	
	/**
	 * Private constructor.
	 */
	private Protocol(String protName) {
		// The name is kept but never read, so instances are told apart only by identity, as SyncUp
		// compares them with ==.
		m_protName = protName;
	}
	
	/**
	 * Only the three shared constants exist because the constructor is private.
	 */
	private String m_protName;
}
