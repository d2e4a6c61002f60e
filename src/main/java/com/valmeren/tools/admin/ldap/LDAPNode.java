package com.valmeren.tools.admin.ldap;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Tree node for one directory entry. The tree shows it by its cn.
 */
public class LDAPNode
{
	private String cn, dn;
   private ImageIcon icon;
   private Schema schema;
   public static String ldapRoot;
   
   static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");
   
   //constructor:to set the name of the node and the details about the node.
   public LDAPNode(String cn, String dn, ImageIcon icon)
   {
      this.cn = cn;
	   this.dn = dn; // to get the details about the node
      this.icon = icon;
   }
	
	//method to return the name of the node
	public String getCN()
   {
      return (this.cn);
   }
	
	//method to return the distinguished name of the node
	public String getDN()
   {
      return (this.dn);
   }
   //method to return the node icon
   public ImageIcon getIcon()
   {
      return (this.icon);
   }
   
   //method to set the name of the node
   public void setCN(String cn)
   {
   	this.cn = cn;
   }
   
   //the node is shown by its name
	public String toString()
   {
		return cn;
   }
   
   //to show the details of the node
   public void showProperties(LDAPConnection connection, String dn, AdminRepositoryManager manager)
   {  
   	try
      {
      	//to read the specified entry from the directory
         LDAPEntry entry = connection.read(dn);
         // The schema is fetched once per node and then reused on later calls to showProperties.
         if(schema == null)
         {
           	schema = new OpenLDAPSchema();
           	schema.fetchSchema(connection);
         }

        	LDAPViewer viewer = new LDAPViewer(connection,schema);
        	viewer.setEntry(entry);

        	manager.getSplitPane().setRightComponent(viewer);
     	}   
     	catch(LDAPException le)
     	{
     		JOptionPane.showMessageDialog(manager,"LDAP Error. Exception is:\n"+le, "Error", JOptionPane.ERROR_MESSAGE);
     	}
   }
   
   //to delete the selected directory item 
	boolean delete(LDAPConnection connection, String dn, AdminRepositoryManager manager)
   {
      try
      {
        	int selectedOption = JOptionPane.showConfirmDialog(manager, "Delete "+dn +"?", "Delete", JOptionPane.YES_NO_OPTION);
        	// Only YES passes this check, because OK_OPTION and YES_OPTION share the same value.
        	// NO or closing the dialog returns false without deleting.
        	if(selectedOption != JOptionPane.OK_OPTION)
        		return false;
        	connection.delete(dn);
        	return true;
      }
      catch(LDAPException le)
      {
      	JOptionPane.showMessageDialog(manager, le.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      	return false;
      }
	}
	
	/**
	 * The ldap.root property wins when it is set and not blank. Otherwise the root becomes "o="
	 * plus the local host name with its first label removed, so host.example.com gives
	 * "o=example.com". A name with no dot is used whole. Every call rereads the property and
	 * overwrites the static ldapRoot.
	 */
	public static String getDirectorySearchRoot()
	{
		ldapRoot = EIBProperties.getProperty("ldap.root");
		if(ldapRoot == null || ldapRoot.trim().length() == 0)
		{
			try
			{
				String ipAddr = InetAddress.getLocalHost().getHostAddress();
			
				InetAddress.getLocalHost();
				InetAddress fullyQualifiedName = InetAddress.getByName(ipAddr);
				
				// domain part of the host name
				ldapRoot = "o="+fullyQualifiedName.getHostName().substring(fullyQualifiedName.getHostName().indexOf(".") + 1);
			}
			catch(UnknownHostException uhe)
			{
				if(ldapLogger.isWarningEnabled())
				{
					ldapLogger.warn("Failed to set proper search root for directory service. Cannot find domain for this computer.");
					ldapLogger.warn("Directory Search functions may not function as expected.", uhe);				
				}
				// Returns null if the local host cannot be resolved, so callers must handle a null
				// root.
				return null; 
			}			
		}
		return ldapRoot;
	}
}
