package com.valmeren.tools.admin.ldap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.event.UndoableEditEvent;

/**
 * This class is used by the plugin to display the details about the errors and
 * corresponding warnings.
 */
public class ShowMessage extends javax.swing.JDialog implements javax.swing.event.UndoableEditListener
{
	
	/**
	 * Table or diagnostics plugin on to which this window is called
	 */
	private JTable table;
	
	/**
	 * Parent frame whose icon is set to match the type of the selected message
	 */
	private JFrame tempEditor;
	
	private static int row = 0;
	
	/**
	 * Variable to detect wheather changes happened in this window
	 */

	private boolean documentChanged = false;


	public boolean flag = false;
	
	/**
	 * Constructor for ShowMessage Dialog
	 * 
	 * @param frame
	 * 				JFrame frame
	 * @param modal
	 * 				boolean value for modal
	 * @param table
	 * 				JTable instance of table
	 */


	public ShowMessage(javax.swing.JFrame frame, boolean modal, JTable table) {
		super(frame, modal);
		this.tempEditor = frame;
		this.table = table;
		
		initComponents();
		
	}
	
	private void initComponents() {
		
		northPanel = new JPanel();
		southPanel = new JPanel();
		leftPanel = new JPanel();
		rightPanel = new JPanel();
		jTextArea1 = new javax.swing.JTextArea();
		jButton1 = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		jButton2 = new javax.swing.JButton();
		jButton3 = new javax.swing.JButton();
		
		getContentPane().setLayout(new BorderLayout());
		northPanel.setLayout(new GridLayout(1,2));
		
		
		
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event
			.WindowEvent evt) {
				closeDialog(evt);
			}
		});
		
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setLineWrap(true);
		jTextArea1.setEnabled(true);
		jTextArea1.setBorder(new LineBorder(Color.gray));
		getContentPane().add(jTextArea1,BorderLayout.CENTER);
		
		// setBounds calls have no lasting effect here, because BorderLayout and FlowLayout
		// position the components themselves.
		jTextArea1.setBounds(0,40,273,170);
		jButton1.setText("OK");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});
		
		southPanel.add(jButton1);
		jButton1.setBounds(110,220,51,27);
		
		jLabel1.setText("Description");
		
		jLabel1.setBounds(0,10,180,17);
		
		
		leftPanel.add(jLabel1,0);
		
		// Icons are loaded relative to the class named in loadClass. If that class cannot be
		// found, NoClassDefFoundError is thrown.
		jButton2.setIcon(new ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("up.gif")));
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});
		jButton2.setBounds(188,10,41,27);
		rightPanel.add(jButton2);
		
		jButton3.setIcon(new ImageIcon(loadClass("com.valmeren.tools.admin.ldap.AdminRepositoryManager").getResource("down.gif")));
		jButton3.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton3ActionPerformed(evt);
			}
		});
		jButton3.setBounds(230,10,41,27);
		rightPanel.add(jButton3);
		
		// pack runs before the north and south panels are added. The fixed 370x275 size set below
		// decides the final size.
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		northPanel.add(leftPanel);
		northPanel.add(rightPanel);
		
		getContentPane().add(northPanel,BorderLayout.NORTH);
		getContentPane().add(southPanel,BorderLayout.SOUTH);
		
		setSize(new Dimension(370,275));
		// Centres the dialog on the screen using the same 370x275 size, so the two numbers must
		// change together.
		setLocation( (screenSize.width-370)/2, (screenSize.height-275)/2 );
		
		
	}
	
	private void jButton3ActionPerformed(ActionEvent evt) {

		// Moves the selection one row down. On the last row it wraps to row 0, since rowCount -
		// (rowCount - 1) - 1 is 0. With 5 rows, row 4 goes to 0 and row 2 goes to 3. If nothing is
		// selected, row is -1, which becomes 0.
		int row = table.getSelectedRow();


		if(row == (table.getRowCount()-1) )
			row = table.getRowCount()-row-1;
		else
			row = row+1;

		

		// The selection has to change before setIconForParent runs, because that method reads
		// column 1 of the currently selected row, not the row passed in.
		table.changeSelection(row,2,false,false);

		setIconForParent((String)table.getValueAt(row,0));

		String str = (String)table.getValueAt(row,2);

		jTextArea1.setText(str);

		

	}
	
	/**
	 * Moves the selection one row up. From row 0 it wraps to the last row, so with 5 rows, 0
	 * becomes 4. If nothing is selected, -1 becomes -2 and the getValueAt call fails.
	 */
	private void jButton2ActionPerformed(ActionEvent evt) {

		int row = table.getSelectedRow();

				

		if(row == 0)

			row = table.getRowCount()-1 ;

		else

			row = row-1;

		

		table.changeSelection(row,2,false,false);

		setIconForParent((String)table.getValueAt(row,0));

		String str = (String)table.getValueAt(row,2);

		jTextArea1.setText(str);

		

	}
	
	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		
		// OK and the window close button both hide and dispose the dialog. Nothing here reads or
		// saves the edited text.
		this.setVisible(false);
		this.dispose();
	}
	
	/**
	 * Closes this dialog
	 */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		
		this.setVisible(false);
		this.dispose();
	}
	
	/**
	 * Allows to set the description text in the description window
	 * 
	 * @param string
	 * 			String parameter as java.lang.String
	 */
	public void setTextForTextArea(String string) {
		
		// Appends instead of replacing, so calling this twice joins the texts together. The up and
		// down buttons use setText instead.
		jTextArea1.append(string);
	}
	
	/**
	 * Allows the set the error message in the description window
	 * 
	 * @param string
	 * 			String parameter as java.lang.String
	 */
	public void setLabelText(String string)
	{
		
		
		// A listener is added on every call, so moving through rows registers this dialog again
		// and again. Each later edit then fires undoableEditHappened once per registration.
		jTextArea1.getDocument().addUndoableEditListener(this);
		jLabel1.setText(string);
	}
	
	
	/**
	 * Exists as a method to sense any canges or changes to document happened
	 * or notwhen user explicitly trys to edit the message in the text area
	 */
	public void undoableEditHappened(UndoableEditEvent e)
	{
		// The OK button is never disabled anywhere in this class, so this setEnabled call has no
		// visible effect.
		jButton1.setEnabled(true);
		documentChanged = true;
	}
	
	/**
	 * Returns true if user tries to make any changes else returns false
	 * 
	 * @return
	 * 		boolean value whether document is changed property
	 */
	public boolean isDocumentChanged()
	{
		return documentChanged;
	}

	/**
	 * Allows to retrive the changed document if any as an array of
	 * strings, one per line of the ShowMessage description window
	 * 
	 * @return
	 * 		lines of the description Text
	 */
	public String [] getCurrentItemsTextArea(){
		
		String textDocument = jTextArea1.getText();
		Vector temp = new Vector();
		// StringTokenizer treats several newlines in a row as one separator, so blank lines are
		// dropped. An empty text gives an empty array.
		StringTokenizer stk = new StringTokenizer(textDocument,"\n");
		
		while( stk.hasMoreElements() )
		{
			temp.addElement(stk.nextElement());
		}
		
		String[] currentSelectedItems = new String[temp.size()];
		temp.copyInto( currentSelectedItems );
		
		return currentSelectedItems;
	}
	
	/**
	 * Retrives the icon from the plug in to show it corresponding to the error
	 * represented by it
	 * 
	 * @param string
	 * 			message type
	 */
	
	public void setIconForParent(String string){

		setTitle(string);
		// Reads from the selected row, so callers must update the table selection first, or the
		// label will show text from the wrong row.
		String labelText = (String)table.getValueAt(table.getSelectedRow(),1);
		setLabelText(labelText);

 	    // The type is matched ignoring case, and anything other than the three known types gets
 	    // the default icon. A null type throws here.
 	    if(string.equalsIgnoreCase("Information"))

		tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics").getResource("information.gif")));

	    else if(string.equalsIgnoreCase("Warning"))

                tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics").getResource("warning.gif")));

 	    else if(string.equalsIgnoreCase("Exception"))

                tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics").getResource("error.gif")));

	    else
		tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage(loadClass("com.valmeren.tools.admin.ldap.TableModelForDiagnostics").getResource("CCMU.gif")));

	}
	
	javax.swing.JTextArea jTextArea1;
	javax.swing.JButton jButton1;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton jButton2;
	private javax.swing.JButton jButton3;
	private javax.swing.JPanel northPanel;
	private javax.swing.JPanel southPanel;
	private javax.swing.JPanel leftPanel;
	private javax.swing.JPanel rightPanel;
	

/**
 * Turns a missing class into an Error, so callers do not need to handle a checked exception.
 */
static Class loadClass(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        /* Something is wrong with the packaging */
        throw new NoClassDefFoundError(e.getMessage());
    }
}
}
