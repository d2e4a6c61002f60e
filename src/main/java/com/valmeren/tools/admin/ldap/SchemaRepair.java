/*
 * Checks and repairs the LDAP server's schema from a diagnostics window. The constructor opens a
 * second connection with the netscape SDK, using the host, port and bind DN of the given novell
 * connection, and takes the table model and info panel from the parent frame. checkSchema probes
 * cn=schema. If the read works, it fetches the schema, runs SchemaChecker against two definition
 * sets and repairs the schema when it is incomplete. If the read throws, it installs every
 * attribute and object class of a fallback definition instead. Progress and failures are reported
 * as rows in the diagnostics table.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.util.system.EIBProperties;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;


public class SchemaRepair
{
  private JLabel label;
  private JTable table;
  private TableModelForDiagnostics model;
  private String[] row;
  private static int count=0;
  private DiagnosticsFrame frame;
  private EventViewer panel; 
  InformationPanel lpanel;
  /**
   * Created unconnected; the constructor connects it, and if that fails, isConnected in
   * checkSchema is false, so no check or repair runs.
   */
  LDAPConnection ldapConnection = new LDAPConnection();
  LDAPTreeViewer treeViewer;
  private String type="CARS";
  LDAPSchema schema = new LDAPSchema();
  SchemaChecker schemaChecker = new SchemaChecker();  
  
  
  
 public SchemaRepair(com.novell.ldap.LDAPConnection ldapConnect,DiagnosticsFrame parant)
 {
 	
 	    // Only the host, port and bind DN come from the given connection; the password is read
 	    // from properties and passed through decode before binding.
 	    String user = ldapConnect.getAuthenticationDN();
 	    String server = ldapConnect.getHost();
	    int port = ldapConnect.getPort();
	    try{
	    ldapConnection.connect(server, port);
	    String pwd =EIBProperties.getProperty("bus.administrator.pwd");
	    ldapConnection.authenticate(user, decode(pwd));
	    }
	    catch(Exception e)
	    {
	    	// Connect or bind failures are only printed, so construction continues and the panels
	    	// below are still wired up.
	    	e.printStackTrace();
	    }   
  
  	// Assumes the frame's split pane holds an EventViewer on the right and an InformationPanel on
  	// the left; any other component types throw ClassCastException here.
  	panel = (EventViewer)parant.jSplitPane1.getRightComponent();
  	lpanel = (InformationPanel)parant.jSplitPane1.getLeftComponent();
  	table = panel.getTable();
  	model = (TableModelForDiagnostics)table.getModel();
  	lpanel.fillTextArea("SchemaRepair :"+"\n");
  	lpanel.fillTextArea("Verifies the existing LDAP content and updates it to make it current."+"\n");
	  
 }	
  
 void diagnoseSchema()
 { 	
 	// The label turns red before the check and green afterwards, even when checkSchema returned
 	// early after reporting an exception.
 	lpanel.setLabelColor("Schema Repair",Color.red);
 	checkSchema();
 	row = new String[]{"Information","Schema Repair","Check Acme Schema is completed."};   
  	model.addRow(row);
  	table.updateUI();
  	lpanel.setLabelColor("Schema Repair",Color.green);
     JFrame parentFrame = new JFrame();
     parentFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(SchemaRepair.class.getResource("CCMU.gif")));
 }
 
static void modifyObjectClass(LDAPConnection ldapConnection, LDAPSchema currentSchema, LDAPObjectClassSchema newDef) throws LDAPException {
 	// Looks the class up by name in the fetched schema: if the server lacks it, it is added;
 	// otherwise the old definition is modified into newDef.
 	LDAPObjectClassSchema oldDef = currentSchema.getObjectClass(newDef.getName());
 	if (oldDef == null) {
 		newDef.add(ldapConnection);
 	} else {
 		oldDef.modify(ldapConnection, newDef);
 	}
 }
 
// The stored password is Base64 encoded; falls back to the raw value if decoding fails
private String decode (String instring) {
 	String klartext = "";
 	try {
 		java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
 		byte[] buffer = decoder.decode (instring);
 		klartext = new String (buffer, "UTF8");
 	} catch (Exception ex) { klartext = instring; }
 	return klartext;
 }
 
void checkSchema()
{
  if (ldapConnection.isConnected()) 
  {
  	try
  	{
  	  // The result is ignored; the read acts as a probe, and an LDAPException sends control to the
  	  // outer catch, which installs the fallback definition instead.
  	  ldapConnection.read("cn=schema");
  	  row = new String[]{"Information","Schema Repair","Checking for Netscape Acme Schema"};
      model.addRow(row);
      table.updateUI();
      try{
        schema.fetchSchema(ldapConnection);	
      }
      catch(LDAPException le)
      {
      	  row = new String[]{"Exception","Schema Repair",le.toString()};
      	  model.addRow(row);
      	  table.updateUI();
      	  return;
      }  	
      schemaChecker.setSchema(schema);	
                
      // Both calls accumulate into the same checker's lists, so isComplete and repair cover the
      // two definition sets together.
      schemaChecker.check(new CordysAttributeTypes());
      schemaChecker.check(new CordysObjectClasses());
      if(!schemaChecker.isComplete())
      {
      	try
      	{
          // repair first deletes the wrong definitions, then adds them back with the missing ones,
          // so an exception part-way leaves a partly repaired schema.
          schemaChecker.repair(ldapConnection);
        }
        catch(LDAPException le)
        {
      	  row = new String[]{"Exception","Schema Repair","Failed to repair schema. LDAP error is"+le.toString()};
      	  model.addRow(row);
      	  table.updateUI();
      	  return;        	
        }	
      }  	
  	}
  	catch(LDAPException ldapException) //the schema entry could not be read
  	{
  	  row = new String[]{"Information","Schema Repair","Checking for CARS Acme Schema"};
      model.addRow(row);
      table.updateUI();
  	  try
  	  {
  	  	SchemaDefinition schemaDef = new CARSSchema();
  	  	Enumeration e = schemaDef.getAttributeElements();
  	  	while (e.hasMoreElements()) 
        {
           LDAPAttributeSchema attributeSchema = (LDAPAttributeSchema)e.nextElement();
           // Each attribute is added without checking whether it exists; the first failing add
           // jumps to the catch and skips the rest, including all object classes.
           attributeSchema.add(ldapConnection);
       	
        }	
        e = schemaDef.getObjectClassElements();
        // Fetched after the attributes are added, so modifyObjectClass compares against the
        // server's schema as it stands now.
        LDAPSchema currentSchema = new LDAPSchema();
        currentSchema.fetchSchema(ldapConnection);
  	  	while (e.hasMoreElements()) 
        {
           LDAPObjectClassSchema objectClassSchema = (LDAPObjectClassSchema)e.nextElement();
           // These four object classes replace the server's current definition in place instead of
           // being added; every other class is added.
           if(objectClassSchema.getName().equals("busauthenticationuser"))
           {
           	 modifyObjectClass(ldapConnection,currentSchema,objectClassSchema);
           	 continue;
           }
           if(objectClassSchema.getName().equals("busmethodset"))
           {
           	 modifyObjectClass(ldapConnection,currentSchema,objectClassSchema);
           	 continue;
           }
           if(objectClassSchema.getName().equals("busorganizationaluser"))
           {
           	 modifyObjectClass(ldapConnection,currentSchema,objectClassSchema);
           	 continue;
           }
           if(objectClassSchema.getName().equals("busorganizationalobject"))
           {
           	 modifyObjectClass(ldapConnection,currentSchema,objectClassSchema);
           	 continue;
           }
           objectClassSchema.add(ldapConnection);
       	
        }
      }catch(LDAPException ldap){
      	 row = new String[]{"Exception","Schema Repair",ldap.toString()};
      	 model.addRow(row);
      	 table.updateUI();
      	 return;
      } 
  	}
  }	
}
}
