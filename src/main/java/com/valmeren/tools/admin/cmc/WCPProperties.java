/*
 * Shows the key/value pairs of a properties file in an editable two-column table inside an
 * internal frame, and writes the table back to that file. The constructor asks for a logon when
 * the middleware session is not authenticated, builds the toolbar and table, then loads the file
 * and records its last-modified time in date. Adding or editing a row only sets isChanged, and the
 * save button writes only while it is set. Save and delete both rewrite the whole file from the
 * table rows, but only when a file was loaded and its timestamp still equals date. Otherwise save
 * offers a reload instead.
 */
package com.valmeren.tools.admin.cmc;

import com.valmeren.tools.admin.ldap.LogonForm;
import com.valmeren.transport.Middleware;
import com.valmeren.util.system.EIBProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
* Internal Frame for managing Configuration Parameters.  
* A grid of the selected entry's Properties is displayed. The  
* user can add, edit and delete a Property.
*/
public class WCPProperties extends JInternalFrame {

	/**
	 * A new dialog is created on each add or edit, and its fields and flag are read after show
	 * returns.
	 */
	EditProperties edit;
	public JFrame frame;
	CordysManagementConsole cmc;
	/**
	 * Set by add and edit, and cleared after a successful write or a reload; save does nothing
	 * while it is false.
	 */
	boolean isChanged = false;// boolean for table editted
	
	
	/**Constructor
	 * @param cmc
	 */
	public WCPProperties(CordysManagementConsole cmc)
	{   
	   	// Set the resizable , iconifiable, closable & maximizable properties of the frame
		super("BCP Properties",false , true , false, false);
		
		this.cmc = cmc;	
	   	// Set the frame icon     
	   	setFrameIcon(new ImageIcon((cordysManagementConsoleClass != null ? cordysManagementConsoleClass : (cordysManagementConsoleClass = loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole")))
			.getResource("wcp-properties.gif")) );
	
		String userName = System.getProperty("user.name");
	
		// When the middleware is not authenticated, a logon form is shown and the constructor does
		// not continue until the form reports a user name.
		if (!Middleware.isAuthenticated())
		{
				LogonForm logon = new LogonForm(new JFrame(), true);
				logon.show();
				while((userName = logon.getUser())==null)	{}
				logon.dispose();
		}
		
		// Build the components	
	 	initComponents();
		
		// Must follow initComponents, which creates the model that this call clears and fills; it
		// also records the timestamp that save and delete later compare against.
		displayProperties();	          
	}
	
	/**
	* Add controls to the frame. Initialize the components those will appear on the form.
	*/
	private void initComponents()
	{
		// Runs before any component is created so the UIManager font defaults apply to them.
		setDefaultFont();
		jToolBar1 = new javax.swing.JToolBar();
		AddRowbutton = new javax.swing.JButton();
		saveButton = new javax.swing.JButton();
		deleteButton = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		tableData = new Object[2];
			
		jToolBar1.setFloatable(false);

		// Parses the first three characters of java.vm.version as a float: "1.4.2_05" gives 1.4,
		// which is above 1.3, so rollover is enabled. A version string whose first three
		// characters are not a number is taken as a later runtime, so rollover is enabled too.
		try
		{
			if(new Float(System.getProperty("java.vm.version").substring(0,3)).compareTo(new Float("1.3"))>0)
			{	
				jToolBar1.setRollover(true);		
			}
		}
		catch(NumberFormatException nfe)
		{
			jToolBar1.setRollover(true);
		}
		// Only the closed event is handled: it calls back into the console to reset the foreground
		// colour of the button tied to this frame.
		this.addInternalFrameListener(new InternalFrameListener()
			{
				public void internalFrameActivated(InternalFrameEvent ie) {}
				public void internalFrameClosed(InternalFrameEvent ie)
				{
					cmc.setForegroundColor(cmc.wcpPropertiesButton, false);					
				}
				public void internalFrameClosing(InternalFrameEvent ie) {}
				public void internalFrameDeactivated(InternalFrameEvent ie) {}
				public void internalFrameDeiconified(InternalFrameEvent ie) {}
				public void internalFrameIconified(InternalFrameEvent ie) {}
				public void internalFrameOpened(InternalFrameEvent ie) {}
                             
			});		

		// All three button icons are resolved relative to another class, whose Class object is
		// cached in a static field on first use so later lookups skip the forName call.
		AddRowbutton = new javax.swing.JButton(new ImageIcon((adminRepositoryManagerClass != null ? adminRepositoryManagerClass : (adminRepositoryManagerClass = loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager")))
                .getResource("CCMU new.gif")));
		AddRowbutton.setToolTipText("Add Property");
		AddRowbutton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) 
			{
				AddRowbuttonActionPerformed(evt);	
			}
		});
		jToolBar1.add(AddRowbutton);
		
		saveButton = new javax.swing.JButton(new ImageIcon((adminRepositoryManagerClass != null ? adminRepositoryManagerClass : (adminRepositoryManagerClass = loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager")))
                .getResource("CCMU save.gif")));
		saveButton.setToolTipText("Save Properties");
		saveButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});
		jToolBar1.add(saveButton);
		
		deleteButton = new javax.swing.JButton(new ImageIcon((adminRepositoryManagerClass != null ? adminRepositoryManagerClass : (adminRepositoryManagerClass = loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager")))
                .getResource("CCMU delete.gif")));
		deleteButton.setToolTipText("Delete Property");
		deleteButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) {
				deleteButtonActionPerformed(evt);
			}
		});
		jToolBar1.add(deleteButton);
				
		getContentPane().add(jToolBar1, BorderLayout.NORTH);
	
		model = new DefaultModel();        // Create an empty model      
		String[] columnNames = {"Name", "Value"};
		// Column 0 holds the name and column 1 the value; every other method reads cells by these
		// indexes and casts them to String.
		model.setColumnIdentifiers(columnNames);

		jTable1 = new JTable(model);
		jTable1.setBackground(new Color(212, 208, 200));
		// Single selection, so getSelectedRow names the one row that delete and edit act on.
		jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Double-click on a row opens it for editing
		jTable1.addMouseListener(new MouseListener()
		{			
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					editData();
			}
		});	
		jScrollPane1.setViewportView(jTable1);		
		getContentPane().add(jScrollPane1, BorderLayout.CENTER);
		
		// setMaximum can be vetoed; the exception is ignored and the frame opens at its normal
		// size.
		try
		{
			setMaximum(true);
		}
		catch(Exception e) {}
	}

	/**
	 * Appends the dialog's name and value as a new row even when the name already exists. Save
	 * puts rows into a Properties object in table order, so the later row wins: with rows a=1 and
	 * then a=2, the file gets a=2.
	 */
	private void AddRowbuttonActionPerformed(ActionEvent evt)
	{
		try
		{
			boolean hasProperty=false;
			edit = new EditProperties(cmc,true);
			edit.show();
			if(edit.flag)
			{
				Name = edit.nameTF.getText();
				// Case-sensitive comparison, so "Port" and "port" are treated as different names.
				for(int i =0; i<=model.getRowCount()-1;i++)
				{			
					String txt =(String)(model.getValueAt(i,0));
				
					if(txt.equals(Name))
					{
						hasProperty= true;
					}
				}

				Value = edit.valueTF.getText();
				tableData = new Object[2];
				tableData[0] = Name;
				tableData[1] = Value;
				model.addRow(tableData);
				// Adding only marks the table changed; nothing is written until save.
				isChanged = true;
	
				if(hasProperty)
				{
					JOptionPane.showMessageDialog(frame,"Property "+Name+" already exists. If saved the previous value will be overwritten","INFORMATION",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while adding closes the whole frame after the message.
			JOptionPane.showMessageDialog(frame,"Error while adding properties","ERROR",JOptionPane.ERROR_MESSAGE);
			dispose();
		}
	}
 
	/**
	 * Needs a selected row. After confirmation, the row leaves the table at once, and the file is
	 * rewritten from the remaining rows only if a file was loaded and is unchanged on disk.
	 * Otherwise only the table changes.
	 */
	private void deleteButtonActionPerformed(ActionEvent evt)
	{
		int rowNo,colNo;
		rowNo = jTable1.getSelectedRow();
		colNo = 1;
		String sName="";
		String sValue="";

		if (rowNo == -1)
		{
			JOptionPane.showMessageDialog(frame,"Select a row to delete","Information",JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			sName = (String)jTable1.getValueAt(rowNo,0);
			sValue = (String)jTable1.getValueAt(rowNo,1);

			int option=JOptionPane.showConfirmDialog(this,"Are you sure you want to delete this property? ","Confirmation",JOptionPane.YES_NO_OPTION);
		
			if ( option  == JOptionPane.YES_OPTION )
			{
					

				try
				{				
					  model.removeRow(rowNo);
					  String wcpPath = getWCPPath();
					  // date stays 0 until displayProperties succeeds, and File.lastModified
					  // returns 0 for a missing file, so both cases skip the write.
					  if(date > 0)
					  {
						  long latestModified = new File(wcpPath).lastModified();
						  if(latestModified == date)
						  {
								  Properties p = new Properties();
								  String sTmpName="",sTmpValue = "";
								 								
								  // Rows are walked forward, as in save, so if two rows share a
								  // name, the later row's value is the one written.
								  for(int i = 0 ;i<=model.getRowCount()-1;i++)
								  {
									  sTmpName  =(String)(model.getValueAt(i,0));
									  sTmpValue  =(String)(model.getValueAt(i,1));
									  p.setProperty(sTmpName,sTmpValue);
								  }
								  EIBProperties.savePropertiesToFile(p, wcpPath);
								  // Taking the new timestamp keeps this frame's own write from
								  // looking like an outside change on the next save.
								  date = new File(wcpPath).lastModified();
								  isChanged = false;
							 
						  }
					 }
				}
				catch(Exception e)	{JOptionPane.showMessageDialog(frame,"Error while deleting.","ERROR",JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					}
			}
			else
			{
					 // When the user declines, the two cells get back the values read before the
					 // dialog.
					 jTable1.setValueAt(sName,rowNo,0);
					 jTable1.setValueAt(sValue, rowNo,1);
			}
		}
	}
	
	private void saveButtonActionPerformed(ActionEvent evt)
	{
		if (isChanged == true)
		{
			saveProperties();		
		}
	}

	/**
	 * Timestamp of the properties file as of this frame's last load or write, 0 before any. Writes
	 * go ahead only when the file's current lastModified equals it exactly.
	 */
	long date;

	/**
	* Retrieves the Configurations Parameters in the grid.
	*/
	public void displayProperties()
	{
		String wcpPath = getWCPPath();
		try
		{
			// Rows are removed from last to first so the indexes of the rows still to be removed
			// do not shift.
			for(int i = model.getRowCount() -1 ;i>=0;i--)
			{
					model.removeRow(i);
			}
			Properties wcpProperties = EIBProperties.loadPropertiesFromFile(wcpPath);
			// Properties is hash-based, so the order of propertyNames is not the file's order, and
			// rows may appear in a different order on each load.
			Enumeration enums = wcpProperties.propertyNames();
			while (enums.hasMoreElements())
			{
				String Name = (String)enums.nextElement();
				String Value = wcpProperties.getProperty(Name);
				tableData = new Object[2];
				tableData[0] = Name;
				tableData[1] = Value;
				model.addRow(tableData);
			}
			// Read after a successful load; if loading throws, date keeps its previous value.
			date = new File(wcpPath).lastModified();
			
		}
		catch(Exception e) { JOptionPane.showMessageDialog(frame,"Error while displaying properties","ERROR",JOptionPane.ERROR_MESSAGE);	e.printStackTrace();
		}
	}
	
	/**
	* Saves the Configuaration Parameters from grid to the wcp.properties file.
	*/
	public void saveProperties()
	{
		try{ 
			String wcpPath = getWCPPath();

			// Nothing is written when no file was ever loaded.
			if(date <= 0)
			{
				return; // No properties file so return without doing anything.
			}
			long latestModified = new File(wcpPath).lastModified();
			// Exact equality: any timestamp change, even a rewrite with the same contents, counts
			// as an outside modification.
			if(latestModified == date)
			{	
							Properties p = new Properties();
							String sName="",sValue="";
							for(int i = 0 ;i<=model.getRowCount()-1;i++)
							{
								sName  =(String)(model.getValueAt(i,0));
								sValue  =(String)(model.getValueAt(i,1));
								p.setProperty(sName,sValue);
							}
							EIBProperties.savePropertiesToFile(p, wcpPath);
							// Reloading after the write makes the table match the file, so
							// duplicate names collapse into one row.
							displayProperties();
							date = new File(wcpPath).lastModified();
							isChanged = false;
							JOptionPane.showMessageDialog(frame,"Saved successfully","Information",JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				// Answering no keeps the edits and isChanged, and because date is unchanged, the
				// next save shows this prompt again.
				int option = JOptionPane.showConfirmDialog(this,"Properties file has been modified by another process do you want to reload? ","Warning",JOptionPane.YES_NO_OPTION);
	
				if ( option  == JOptionPane.YES_OPTION )
				{
					displayProperties();
					isChanged = false;
				}
				return;
			}
		}
		catch(Exception eSave)
		{
			JOptionPane.showMessageDialog(frame,"Error While Saving.","ERROR",JOptionPane.ERROR_MESSAGE);
			eSave.printStackTrace();
		}
	}
	
	/**
	* Method to retrieve the complete path for the wcp.properties file
	* @return Path of wcp.properties file
	*/
	public String getWCPPath()
	{
		String wcpPath = "";
		String fileSeparator =  File.separator;
		try
		{
			String osName = System.getProperty("os.name");
			
			// On Windows the file sits under the install directory. Elsewhere the path is fixed:
			// with "/" as the separator it is "/opt/etc/wcp.properties". If an exception occurs,
			// the empty string set above is returned.
			if (osName.toLowerCase().startsWith("windows"))
			{
				wcpPath = EIBProperties.getInstallDir() + fileSeparator + "wcp.properties";
			}
			else
			{
				wcpPath = fileSeparator + "opt" + fileSeparator + "etc" + fileSeparator + "wcp.properties";
			}
		}
		catch(Exception e)	{ e.getMessage();}
		return wcpPath;	
	}
	
	
	/**
	* Edit the selected row in the grid using the Edit Configuration Parameter form.
	*/	
	public void editData()
	{
		if (jTable1.getRowCount() ==0)
		{	
			return;
		}
		int rowNo,colNo;
		rowNo = jTable1.getSelectedRow();
		colNo = 1;
		String name = (String)jTable1.getValueAt(rowNo,0);
		String value = (String)jTable1.getValueAt(rowNo,1);
		
		edit = new EditProperties(cmc,true);
		edit.nameTF.setText(name);
		edit.valueTF.setText(value);
		edit.setTitle("Edit Property");
		edit.show();
		
		// The selected row is overwritten in place, so its name may change, and isChanged is set
		// even when the values were left the same.
		if(edit.flag)
		{
			Name = edit.nameTF.getText();
			Value = edit.valueTF.getText();
			jTable1.setValueAt(Name,rowNo,0);	//use setValueAt() method to set a new value to the cell
			jTable1.setValueAt(Value,rowNo,1);
			isChanged = true;
		}
	}

	/**
	* Set the font for all the elements of the frame.
	*/
	public void setDefaultFont()
	{
		// These are global UIManager defaults, so they affect components created afterwards
		// anywhere in the application, not only this frame.
		UIManager.put("TextField.font",getFont());
		UIManager.put("TextArea.font",getFont());
		UIManager.put("ScrollPane.font",getFont());
		UIManager.put("Panel.font",getFont());
		UIManager.put("Label.font",getFont());
		UIManager.put("List.font",getFont());
		UIManager.put("CheckBox.font",getFont());
		UIManager.put("Tree.font",getFont());
		UIManager.put("OptionPane.font",getFont());
		UIManager.put("TableHeader.font",getFont());
		UIManager.put("MenuBar.font",getFont());
		UIManager.put("Button.font",getFont());
		UIManager.put("InternalFrame.titleFont",getFont());
		UIManager.put("MenuItem.font",getFont());
		UIManager.put("ToolTip.font",getFont());
		UIManager.put("Table.font",getFont());
		UIManager.put("ComboBox.font",getFont());
		UIManager.put("ToolBar.font",getFont());
		UIManager.put("SplitPane.font",getFont());
		UIManager.put("Viewport.font",getFont());
		UIManager.put("Menu.font",getFont());
		UIManager.put("InternalFrame.font",getFont());
		UIManager.put("MenuBar.font",getFont());
		UIManager.put("PasswordField.font",getFont());
		UIManager.put("TextPane.font",getFont());
	}

	/**
	* Retrieves the font to be used for the internal frame
	* @return Font to be used for the internal frame.
	*/
	public Font getFont()
	{
		String fontName = EIBProperties.getFontName();
		// Style 0 is Font.PLAIN, at 12 points, in the font family named by the properties helper.
		Font font = new Font(fontName, 0, 12);

		return font;
	}

	/**
	* Method to Load class. 
	* @param className Name of the class
	* @return the required class.
	*/
	private static Class loadClass (String className) 
	{
		// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
		// icon-loading expressions can call this inline.
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}		
	}
	
	/**
	 * Shared by display, add, edit, delete and save; jTable1 is a view of it, so changes made
	 * through either show in both.
	 */
	DefaultModel model;
	Object[] tableData;	
	/**
	 * Name and Value hold the last values taken from a dialog by add or edit.
	 */
	String Name="";
	String Value="";
	private javax.swing.JButton deleteButton;// delete button
	private javax.swing.JScrollPane jScrollPane1;//jScrollPane
	private JTable jTable1;// properties will be displayed in this
	private javax.swing.JButton saveButton;// save button
	private javax.swing.JButton AddRowbutton;// Add button
	private javax.swing.JToolBar jToolBar1;// tool bar
	

	/**
	 * Class objects used only to locate icon resources, filled lazily and shared by all instances.
	 */
	static Class cordysManagementConsoleClass;
	static Class adminRepositoryManagerClass;
}
