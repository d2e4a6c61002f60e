/*
 * Shows a non-modal status dialog while a background thread copies one LDAP subtree from a primary
 * server to a secondary one. The caller builds the dialog, which is already visible when the
 * constructor returns, and then calls synchronizeLDAP, which starts a SynchronizationThread. That
 * thread reconnects to the primary's host and port and makes sure the secondary's schema holds the
 * required elements. It then deletes the secondary's entries below the root and copies the
 * primary's entries across. Add failures are counted in the dialog's shared noOfErrors field,
 * which picks the final message, and close then enables the Close button.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.util.system.EIBProperties;
import com.novell.ldap.LDAPConnection;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;

/**
* This class is used for displaying the synchronization status
*
*/
public class Synchronize extends JDialog
{
	private String searchRoot;  	
    /**
     * Entries the worker thread failed to copy. Only addContents increases it, and synchronizeLDAP
     * reads it once afterwards to choose between the failure and completion messages. Nothing
     * resets it.
     */
    int noOfErrors= 0;
	CordysManagementConsole cmc;
	/** 
	* Constructor for Synchronize.
	*/
	public Synchronize(CordysManagementConsole cmc)
	{
        // The dialog is non-modal, so construction returns to the caller, which can then start the
        // synchronization.
        super(cmc,false);
        this.cmc=cmc;
		initComponents();
	}

 	/**
 	 * Builds the dialog with an absolute layout and shows it at the end. The Close button starts
 	 * disabled, and only close() enables it.
 	 */
 	private void initComponents(){
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jButton1 = new JButton();
        jLabel4 = new JLabel();
        getContentPane().setLayout(null);

        setTitle("Synchronize Status");
        // This handler does nothing, so closing from the window frame falls back to JDialog's
        // default close operation, which hides the dialog.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
            }
        });

        jLabel1.setText("Secondary LDAP :");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(30, 20, 110, 17);

        jLabel2.setText("");

        try
        {
	        // The secondary server name is read from ccmu.properties in the WCP folder of the
	        // install directory. If loading throws, returns null, or lacks the key, the label
	        // stays empty.
	        Properties props = EIBProperties.loadPropertiesFromFile(
	        	EIBProperties.getInstallDir() + File.separator + "WCP" +
	            	File.separator + "ccmu.properties");

			if(props != null) {
				jLabel2.setText(props.getProperty("bus.ccmu.secondary.ldap.server",""));
			}
		}
        catch(Exception e) {
			// we don't care.
		}

        getContentPane().add(jLabel2);
        jLabel2.setBounds(140, 20, 80, 17);

        jLabel3.setText("Synchronizing.....");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(30, 50, 180, 17);

        jButton1.setText("Close");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        getContentPane().add(jButton1);
        jButton1.setBounds(230, 120, 70, 27);
        jButton1.setEnabled(false);

        // The Class object is looked up once through loadClass and cached in the static field, so
        // getResource finds the image next to this class.
        jLabel4.setIcon(new ImageIcon((synchronizeClass == null ? (synchronizeClass = loadClass("com.valmeren.tools.admin.ldap.Synchronize"))
                : synchronizeClass).getResource("synchronize.gif")));
        getContentPane().add(jLabel4);
        jLabel4.setBounds(30, 80, 270, 25);

        pack();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // The fixed 342x191 size replaces the packed size and is then centred. On a 1920x1080
        // screen, for example, the corner is ((1920-342)/2, (1080-191)/2) = (789, 444).
        setSize(new Dimension(342,191));
        setLocation((d.width - 342) / 2, (d.height -191) / 2);
        setVisible(true);

 	}
    private JButton jButton1;
    private JLabel jLabel4;
    private JLabel jLabel3;
    private JLabel jLabel2;
    private JLabel jLabel1;
    static Class synchronizeClass;
        		
		
	/**
	 * Returns at once, and all LDAP work runs on the new thread. The primary connection supplies
	 * only its host and port; the data itself is read over a fresh connection.
	 */
	public void synchronizeLDAP(LDAPConnection primary, netscape.ldap.LDAPConnection secondary, String searchRoot){
        SynchronizationThread thread = new SynchronizationThread(this, primary,secondary, searchRoot);    
        thread.start();	
	}
		
    class SynchronizationThread extends Thread
    { 
    	LDAPConnection primary;
        netscape.ldap.LDAPConnection secondary;
        String searchRoot;
	 	Synchronize synchronize;
	 	    
	    SynchronizationThread(Synchronize synchronize, LDAPConnection primary, 
	                          netscape.ldap.LDAPConnection secondary, String searchRoot) { 
	        this.synchronize = synchronize;
		 	this.primary = primary;
	     	this.secondary = secondary;
	     	this.searchRoot = searchRoot;	              
	    }
	        
	    public void run()	{
    	    synchronizeLDAP(); 
	  	}
   			
    		 
    		/**
    		* This function synchronizes two LDAP Servers.
    		*                 
    		*
    		*/
    	public void synchronizeLDAP(){
    		String msg;
        	// A separate connection is opened to the primary's host and port with no credentials
        	// passed, and addContents reads from it. If it cannot connect, the user gets an error
        	// and the secondary is left untouched.
        	netscape.ldap.LDAPConnection newprimary=new netscape.ldap.LDAPConnection();
     		primary.getAuthenticationDN();
			String server = primary.getHost(); 	   
    		int port = primary.getPort();
        	try {
            	newprimary.connect(server,port);
        	}
        	catch(LDAPException le) {
           	    msg = "Synchronization failed.Cannot reconnect to LDAP.";
    			JOptionPane.showMessageDialog(null,msg,"Error",JOptionPane.ERROR_MESSAGE);
           	    return;
        	}

	     	 //Search Root is the primary Root + cordys tree
	     	searchRoot = "cn=cordys,"+searchRoot;

			// The root now carries the cn=cordys prefix, so o=example becomes cn=cordys,o=example
			// for both the delete and the add. Entries are deleted and copied only when the schema
			// step returns true, and deleting always comes first so copied entries meet an emptied
			// tree.
			if (checkSchema(secondary)) {
				deleteEntries(secondary);
		     	addContents(newprimary,secondary);
 				// Delete failures are swallowed in deleteEntries, so only add failures can turn
 				// the result into a failure.
 				if (this.synchronize.noOfErrors>0) {
		    		msg = "Synchronization failed.";
    				JOptionPane.showMessageDialog(null,msg,"Error",JOptionPane.ERROR_MESSAGE);	    		
		    		this.synchronize.close();    				
    			}			  
    			else {
    				msg = "Synchronization completed.";
    				JOptionPane.showMessageDialog(null,msg,"Information",JOptionPane.INFORMATION_MESSAGE);
    				this.synchronize.close();
    			}
				
			}

			else {
	    		msg = "Could not update the secondary LDAP schema.";
    			JOptionPane.showMessageDialog(null,msg,"Error",JOptionPane.ERROR_MESSAGE);
				
			}
     	}

                /**
 		* Update the schema of the Secondary LDAP with the Cordys Specific schema elements.
 		* This function first check whether the Secondary LDAP already has the Cordys Specific schema elements
 		* and add the elements only it is not there.
 		* If there is no schema in the LDAP display the warning message to the user.
 		*/
 

   		boolean checkSchema(netscape.ldap.LDAPConnection secondary){
        	// There are two paths. If cn=schema can be read, the fetched schema is checked against
        	// both required sets and repaired only when incomplete. If reading it throws, the
        	// CARSSchema definitions are written directly instead.
        	LDAPSchema schema= new LDAPSchema();
          	SchemaChecker schemaChecker = new SchemaChecker();
    	    //Check whether the connection to Secondary LDAP is still active
    	    //and proceed to update the schema.
    	    if (secondary.isConnected()) {
                		try {
                		    //read the cn=schema from LDAP
                		    secondary.read("cn=schema");
                	    	// If fetchSchema throws, checking still goes on with whatever the
                	    	// schema object holds.
                	    	try {
                				// Read the schema from the LDAP 
                	   			schema.fetchSchema(secondary);
                			} catch (LDAPException le) {
                				//Do nothing for the time being
                			}
            		    	schemaChecker.setSchema(schema);
                	    	//Check for the existence of Cordys Specific Attribute Types
                			schemaChecker.check(new CordysAttributeTypes());
                   			//Check for the existence of Cordys Specific Object Classes
            		    	schemaChecker.check(new CordysObjectClasses());
            		    	// Returns true without writing anything when every required element
            		    	// was found. Otherwise repair writes the missing parts, and an
            		    	// LDAPException from it yields false.
            		    	if(schemaChecker.isComplete()) {
            		    		return true;
                		    }
                			else {
                				try {
                					// Repair the schema as it was incomplete
                					schemaChecker.repair(secondary);
                		        	return true;
                	   			} catch (LDAPException le) {
                					return false;
                				}	
       		     			}
                		} catch (LDAPException ldapException) {
                			// Attribute types are added before object classes, because object
                			// class definitions refer to attribute types.
                			try {
                	            String msg;				                	

                				SchemaDefinition schemaDef = new com.valmeren.tools.admin.ldap.CARSSchema();
           
				          	
					          //Add all of the CARS attribute types to the repository.
                        	Enumeration e = schemaDef.getAttributeElements();

                        	while(e.hasMoreElements()) {
                            	LDAPAttributeSchema attributeSchema = (LDAPAttributeSchema) e.nextElement();
                           		// An LDAPException from any add here skips everything after it and
                           		// returns false through the outer catch.
                           		attributeSchema.add(secondary);
                        	}
                        	e = schemaDef.getObjectClassElements();
                        	// The schema is fetched after the attribute types have been added, so
                        	// the schema passed to modifyObjectClass already includes them.
                        	LDAPSchema currentSchema = new LDAPSchema();
                        	currentSchema.fetchSchema(secondary);
                        	while(e.hasMoreElements()) {
                            	    // Only the four classes named below go through
                            	    // SchemaRepair.modifyObjectClass; every other class is added
                            	    // as new.
                            	    LDAPObjectClassSchema objectClassSchema = (LDAPObjectClassSchema) e.nextElement();
                            
									//busauthenticationuser, busmethodset, busorganizationaluser and
									//busorganizationalobject are modified, all other object classes are added
									if(objectClassSchema.getName().equals("busauthenticationuser")) {
							             SchemaRepair.modifyObjectClass(secondary, currentSchema, objectClassSchema);                            
							        }
                            		else if (objectClassSchema.getName().equals("busmethodset")) {
                                		SchemaRepair.modifyObjectClass(secondary, currentSchema, objectClassSchema);
                                
                            		}
                            		else if(objectClassSchema.getName().equals("busorganizationaluser")) {
                                	    SchemaRepair.modifyObjectClass(secondary, currentSchema, objectClassSchema);
                                	
    	                        	} 
        	                    else if (objectClassSchema.getName().equals("busorganizationalobject")) {
            	                	SchemaRepair.modifyObjectClass(secondary, currentSchema, objectClassSchema);
                	            }    
                  	        else {           
                    	    	    objectClassSchema.add(secondary);
                      	    	}

                        	}

				  	        // The message dialog blocks this worker thread until OK is pressed, so
				  	        // copying waits until the user has restarted the service on the named
				  	        // host.
				  	        String client=secondary.getHost();
				  	        msg="If the vendor of the LDAP Server is Cordys Admin Repository Server 1.0.3 / 1.1 and is\n" +
						  		"running on Linux operating system,restart the slapd service on \'" + client + "\' and then\n" +
						  		"press OK to proceed with the installation.\n" +
						  		"This is mandatory for successful synchronization of LDAP content.\n\n"+
								"Command to restart slapd: /etc/init.d/slapd restart";            
									
    				    	   JOptionPane.showMessageDialog(null,msg,"Information",JOptionPane.INFORMATION_MESSAGE);


        	              	return true;	
              		  	  }
                		catch (LDAPException ldapExp) {
                		ldapExp.printStackTrace();
                		return false;
                		}
            		}
			}
			return false;			
		}
	 		 
 	/**
 	 * Empties the tree below searchRoot on the secondary but keeps the root entry itself. Each
 	 * direct child's subtree is collected in search order and deleted from the last entry back, so
 	 * when results list parents first, children go before their parents. Failed deletes and failed
 	 * searches are ignored silently.
 	 */
 	private void deleteEntries(netscape.ldap.LDAPConnection secondary){
		try {
			LDAPEntry entry;
			int itr=0;
			//Read the entries directly below the search root
			LDAPSearchResults searchResults = secondary.search(searchRoot, LDAPv2.SCOPE_ONE,"objectclass=*", null, false);
			while(searchResults.hasMoreElements()) {
				Object object = searchResults.next();
		 		if(object instanceof LDAPEntry) {       
                    //Get DN of the LDAPEntry and make a subtree search on it to find the sub trees of that node
                	String dn = ((LDAPEntry) object).getDN();
                    LDAPSearchResults search = secondary.search(dn, LDAPv2.SCOPE_SUB,"objectclass=*", null, false);
                    Vector entries=new Vector();
                	while(search.hasMoreElements()) {
            	        Object newObject = search.next();
        	            if(newObject instanceof LDAPEntry) {
    	                    entries.addElement((LDAPEntry)newObject);
	                    }
                        itr++;
                    }
                	LDAPEntry ldapEntry= new LDAPEntry();                 
                	//Delete the collected entries in reverse order, starting with the last one found
                	while(!entries.isEmpty()) {
     				    entry=(LDAPEntry)entries.lastElement();
                        try {
                            secondary.delete(entry.getDN());
                        }
                        catch (LDAPException le){
  							//if the entry is not deleted properly, continue.
                        }
                    	entries.removeElementAt(entries.size() - 1);
                    }
                    entries.removeAllElements();
                }
            }					
		}catch(LDAPException lde){  
	    }
	}

	/**
	 * Copies the root entry first, ignoring an error so an existing root is accepted, then each
	 * direct child's subtree in search order. Each failed entry add increments noOfErrors and
	 * shows an error naming its DN. A failed search increments it once and stops the copy.
	 */
	private void addContents(netscape.ldap.LDAPConnection primary,netscape.ldap.LDAPConnection secondary){
		LDAPEntry entry; 
        int itr=0;      
	
        	try{       
				LDAPSearchResults dnResults = primary.search(searchRoot, LDAPv2.SCOPE_BASE,"objectclass=*", null, false);
			    while(dnResults.hasMoreElements()) {
                	try {
                    	secondary.add(dnResults.next());
                	} catch (LDAPException le)  {
						//If the entry already exists, continue.
                	}
            	}     
          	 	LDAPSearchResults searchResults = primary.search(searchRoot, LDAPv2.SCOPE_ONE,"objectclass=*", null, false);
               	while(searchResults.hasMoreElements()) {
                	Object object = searchResults.next();
                	if(object instanceof LDAPEntry) {       
                		//Get DN of the LDAPEntry and make a WHOLESUBSEARCH to find the sub trees of that node
                    	String dn = ((LDAPEntry) object).getDN();
                   	 	LDAPSearchResults search = primary.search(dn, LDAPv2.SCOPE_SUB,"objectclass=*", null, false);
                    	Vector entries=new Vector();
		
                        //Store all the DNs in a temporary buffer to make sure that
                        //we add the parent DNs first, this avoids NO_SUCH_OBJECT(32) Exceptions
     					while(search.hasMoreElements()) {
                            Object newObject = search.next();                                                           
                            if(newObject instanceof LDAPEntry) {       
                                entries.addElement((LDAPEntry)newObject);       	  			
                            }
                        itr++;    
                		}					  
             		
						// Add every entry of the subtree to the secondary LDAP
						for(int i=0;i<entries.size();i++){
							// The error dialog is modal and runs on this thread, so copying pauses
							// until the user dismisses it.
							entry=(LDAPEntry)entries.elementAt(i);						
 							try {
								secondary.add(entry);
							} catch (LDAPException le){
                            this.synchronize.noOfErrors++;
		   					String msg="Could not add entry "+entry.getDN() +" ,\n" +le.toString();
     						JOptionPane.showMessageDialog(null,msg,"Error",JOptionPane.ERROR_MESSAGE);
							}					
 						}
                        entries.removeAllElements();
                	}
            	}           
        	}
        	catch (LDAPException le) {
            	this.synchronize.noOfErrors++;
    		   	JOptionPane.showMessageDialog(null,le.toString(),"Error",JOptionPane.ERROR_MESSAGE);
  			}
		}
	}
	
    /**
     * Called by the worker thread on both success and failure of the copy. It enables Close,
     * changes the status text and swaps the running image for the completion image.
     */
    public void close() {  
    	jButton1.setEnabled(true);
    	jLabel3.setText("Synchronization done");
        jLabel4.setIcon(new ImageIcon((synchronizeClass == null ? (synchronizeClass = loadClass("com.valmeren.tools.admin.ldap.Synchronize"))
                : synchronizeClass).getResource("CCMU completed.gif")));

    } 
	/**
	 * Reachable only after close() has enabled the button, and it disposes the dialog.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {
		this.dispose();
    }
	
     /**
      * Resolves a class by name and turns a missing class into NoClassDefFoundError. It fills the
      * static caches used for resource lookups.
      */
     static Class loadClass(String className){
        try {
             return (Class.forName(className));
         } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
         }
     }

}
