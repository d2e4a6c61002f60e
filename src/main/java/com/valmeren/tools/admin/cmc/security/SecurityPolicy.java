package com.valmeren.tools.admin.cmc.security;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;

/**
 * Keeps one security policy document, shared by all instances in static state. Its root holds a
 * grant list and a deny list, and each entry is an object element keyed by its dn attribute.
 */
public class SecurityPolicy  {
	private static String loadedPropertiesFileName = null;
	private	static Document document = new Document();

	private static int root = 0;

	static {
		try {
			loadedPropertiesFileName = EIBProperties.getInstallDir() + File.separator+"securitypolicy.xml";
		    File file=new File(EIBProperties.getInstallDir() + File.separator + "securitypolicy.xml");
			// createNewFile returns true only when the file did not exist. Only then is a skeleton
			// with empty grant and deny written, so an existing policy is never overwritten.
			boolean success = file.createNewFile();
			
			if (success) {
   				int grant;
			        root = document.createElement("security");	
			        grant = document.createElement("grant");
			        int deny = document.createElement("deny");
			        Node.appendToChildren(grant, root);
				Node.appendToChildren(deny, root);
				
				
				saveToFile();
				
			} 
		// Reloads from disk even after the skeleton was just written. From here on, root is the
		// loaded document's node, not the one built above.
		root = document.load(loadedPropertiesFileName);
			
	
		
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
	}


	/**
	 * Writes the security policy document to the policy file
	 * @throws XMLException if an error occurs while writing the node
	 */
	protected static synchronized void saveToFile() throws XMLException {
		Node.writeToFile(root, root,loadedPropertiesFileName ,1);
	}

	/**
	 * Deletes the user's node from the grant list.
	 */
	

	
	protected synchronized void deleteUserGrantNode(String nodeName){
		
		// getGrantNode returns 0 when no object has that dn, so a positive handle is the only case
		// to delete.
		int nodeToDelete = getGrantNode(nodeName);
		if(nodeToDelete > 0){
			Node.delete(nodeToDelete);			
		}
		
		try {
			saveToFile();
		} 
		catch (XMLException xe) {
			xe.printStackTrace();
		}
	}
	protected synchronized void deleteUserDenyNode(String nodeName){
		
		int nodeToDelete = getDenyNode(nodeName);
		if(nodeToDelete > 0){
			Node.delete(nodeToDelete);			
		}
		
		try {
			saveToFile();
		} 
		catch (XMLException xe) {
			xe.printStackTrace();
		}
	}
	
	
	
	
	/*
	 * Adds the user node to the grant list and saves the file.
	 */
	protected void setUserGrantNode(String nodeName, int userNode){
		
		// Looks up the grant list before the delete below. That delete only removes a child, so
		// this handle stays usable.
		int grantNode=Find.firstMatch(root, "?<security><grant>");
		/*
		 * Delete the user if already present in the grant list, so that duplications are avoided.
		 */
		deleteUserGrantNode(nodeName);
		// The caller gives up userNode to the grant list. Pass a fresh or duplicated node, not one
		// still attached elsewhere.
		Node.appendToChildren(userNode, grantNode);		
		try {
			saveToFile();
		} 
		catch (XMLException xe) {
			xe.printStackTrace();
		}
	}
	
	
	
	/*
	 * Adds the user node to the deny list and saves the file.
	 */
	protected void setUserDenyNode(String nodeName, int userNode){
		
		int denyNode=Find.firstMatch(root, "?<security><deny>");
		/*
		 * Delete the user if already present in the deny list, so that duplications are avoided.
		 */
		deleteUserDenyNode(nodeName);
		
		Node.appendToChildren(userNode, denyNode);		
		try {
			saveToFile();
		} 
		catch (XMLException xe) {
			xe.printStackTrace();
		}
	}
	
	/*
	 * This method is used to retrieve the granted user's node based on the user DN
	 */
		private int getGrantNode(String userDN){
		int k; 
			int[] grantNode=Find.match(root, "?<security><grant><object>");
			for(k=0;k<grantNode.length;k++){
				 // Throws if an object element has no dn attribute, because equals is called on
				 // the attribute value.
				 if ((Node.getAttribute(grantNode[k], "dn")).equals(userDN)){
					 return grantNode[k];
					 
				 }
				
			
			}
			return 0;
	}
	private int getDenyNode(String userDN){
		int k;
			int[] denyNode=Find.match(root, "?<security><deny><object>");
			for(k=0;k<denyNode.length;k++){
				 if (Node.getAttribute(denyNode[k], "dn").equals(userDN))
				 {
					 return denyNode[k];
					 
				 }
				
			
			}
			return 0;
	}	
	
	
	/**
	 * This method is used to retrieve a copy of the node based on the user DN
	 */
	
	protected int getUserGrantNode(String userDN){
		int[] grantNode1=Find.match(root, "?<security><grant><object>");
		for(int k=0;k<grantNode1.length;k++){
			if((Node.getAttribute(grantNode1[k], "dn")).equals(userDN)){
				// Returns a duplicate, so callers can edit it without changing the stored policy
				// until they pass it back to a set method.
				return Node.duplicate(grantNode1[k]);
	
			}
		}
		return 0;
	}
	
	
	protected int getUserDenyNode(String userDN){
		int[] denyNode1=Find.match(root, "?<security><deny><object>");
		for(int k=0;k<denyNode1.length;k++){
			if((Node.getAttribute(denyNode1[k], "dn")).equals(userDN)){
				return Node.duplicate(denyNode1[k]);
	
			}
		}
		return 0;
	}
	
}
