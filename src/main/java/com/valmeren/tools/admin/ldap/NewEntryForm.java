/*
 * Modal dialog that collects the name and object class for a new directory entry and reports which
 * button closed it through the static result field. Callers build it, call initialize with the
 * connection, DN suffix, schema and preselected class, and then call showDialog, which blocks
 * until the dialog is disposed. Afterwards result, getObjectClass and getDN give the outcome. For
 * classes other than organization and organizationalUnit, getDN returns the parent text that
 * composeDN fills, so composeDN must run first for those classes.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.util.StringSorter;
import com.novell.ldap.LDAPConnection;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class NewEntryForm extends JDialog implements ActionListener,ComponentListener {
    /**
     * Because it is static, all instances share it: it is 1 after Next with a non-empty name and 2
     * after Cancel. Closing by Escape or by the window's close box leaves whatever value an
     * earlier dialog set.
     */
    static int result = 0;
    private JPanel contentPane;

    /**
     * Appends the schema's object class names to the combo box in sorted order and selects
     * schemaType. The name is stored as the suffix that follows the comma in every DN this dialog
     * builds.
     */
    public void initialize (LDAPConnection conn, String name,
        Schema schema, String schemaType)
    {
        connection = conn;
        this.name = name;
        this.schema = schema;

        Enumeration e = StringSorter.sort(schema.getObjectClassNames());
        while(e.hasMoreElements() )
            comboBoxObjectClass.addItem(e.nextElement() );

        // Because the combo box is editable, a schemaType that is not among the names still
        // becomes the selected text.
        comboBoxObjectClass.setSelectedItem(schemaType);

        textFieldName.setText("");

        textFieldName.grabFocus();

        textFieldName.requestFocus();

        // The parent field is display-only; its text comes from composeDN.
        textAreaParentinDS.setEditable( false );
    }

    public NewEntryForm (Frame parent, boolean modal) {
        super( parent, true );
        // Enabling window events lets processWindowEvent receive them even though no
        // WindowListener is registered.
        enableEvents( AWTEvent.WINDOW_EVENT_MASK );
        try {
            jbInit();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
	contentPane=(JPanel)getContentPane();
        border1 = BorderFactory.createBevelBorder(
            BevelBorder.LOWERED,Color.white,Color.white,
            new Color(124,124,124),new Color(178, 178, 178));
        labelName.setRequestFocusEnabled(false);
        labelName.setText("Name");
        labelName.setForeground(Color.black);
        labelName.setBounds( new Rectangle( 15, 8, 90, 25 ) );
        // With no layout manager, each component sits at the absolute bounds set here, and the
        // dialog's fixed size below must fit them all.
        contentPane.setLayout( null );
        setResizable(false);
        setTitle("Add");

        textFieldName.setBounds( new Rectangle( 15, 30, 240, 21 ) );
        textFieldName.addKeyListener( new KeyListenerEvent( this ));

        labelObjectClass.setRequestFocusEnabled(false);
        labelObjectClass.setText( "Object Class" );
        labelObjectClass.setForeground(Color.black);
        labelObjectClass.setBounds( new Rectangle( 15, 52, 104, 25 ) );

        parentInDS.setRequestFocusEnabled(false);
        parentInDS.setText( "Parent in Directory Service" );
        parentInDS.setForeground(Color.black);
        parentInDS.setBounds(new Rectangle( 15, 105, 180, 25));

        textAreaParentinDS.setBorder( border1 );
        textAreaParentinDS.setRequestFocusEnabled(false);
        textAreaParentinDS.setBounds(new Rectangle(15, 130, 242, 58));
        textAreaParentinDS.setLineWrap(true);

        buttonOk.setRequestFocusEnabled(false);
        buttonOk.setText( "Next" );
        buttonOk.setBounds( new Rectangle( 60,210,75,25));
        buttonOk.addActionListener(this);

        buttonCancel.setRequestFocusEnabled(false);
        buttonCancel.setText( "Cancel" );
        buttonCancel.setBounds( new Rectangle( 160, 210, 75, 25));
        buttonCancel.addActionListener(this);

        comboBoxObjectClass.setEditable(true);
        comboBoxObjectClass.setBounds(new Rectangle(15, 74, 243, 22));

        contentPane.setRequestFocusEnabled(false);
        contentPane.add(labelName, null);
        contentPane.add(labelObjectClass, null);
        contentPane.add(parentInDS, null);
        contentPane.add(textAreaParentinDS, null);
        contentPane.add(textFieldName, null);
        contentPane.add(buttonCancel, null);
        contentPane.add(comboBoxObjectClass,null);
        contentPane.add(buttonOk, null);
        textFieldName.requestFocus();

        // Escape hides and disposes the dialog without setting result.
        addKeyListener( new KeyAdapter() {
            public void keyReleased( KeyEvent ke ) {
                if( ke.getKeyCode()==KeyEvent.VK_ESCAPE ) {
                    setVisible(false);
                    dispose();
                }
            }
        });

        // Focus that arrives on the dialog is passed on to the name field, so typing goes there.
        addFocusListener( new FocusAdapter() {
            public void focusGained( FocusEvent fe ) {
                textFieldName.grabFocus();
            }
            public void focusLost( FocusEvent e ) {
            }
        });

        setModal(true);
        addComponentListener( this );
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        this.setSize(new Dimension(280,275));
        // The dialog is centred on the screen: on a 1920 by 1080 screen its top-left corner lands
        // at (820, 402).
        this.setLocation((d.width-280)/2,(d.height-275)/2);
    }

    protected void processWindowEvent( WindowEvent e ) {
        super.processWindowEvent(e);
        // Closing the window disposes it, which returns control from the blocking showDialog call
        // without changing result.
        if( e.getID()==WindowEvent.WINDOW_CLOSING ) {
            dispose();
        }
    }

    public void actionPerformed (ActionEvent ae) {
        if( ae.getSource() == buttonCancel ) {
            result = 2;
            dispose();
        } else if( ae.getSource()==buttonOk ) {
            // An empty name keeps the dialog open after the error message, so result becomes 1
            // only when a name was typed.
            if( textFieldName.getText().length() < 1 ) {
                JOptionPane.showMessageDialog( null, "No name specified",
                    "Error",JOptionPane.ERROR_MESSAGE);
                return;
            }
            result = 1;
            dispose();
        }
    }

    public void componentShown(ComponentEvent componentEvent) {
        textFieldName.grabFocus();
    }
    public void componentMoved(ComponentEvent componentEvent){}
    public void componentResized(ComponentEvent componentEvent){}
    public void componentHidden(ComponentEvent componentEvent) {}

    public String getDN() {
	// The organization check is case-sensitive while the organizationalUnit check ignores case, so
	// a typed "Organization" falls through to the last branch.
	if (((String)comboBoxObjectClass.getEditor().getItem()).
            equals("organization") ) {
            return "o=" + textFieldName.getText() + "," + name;
        }

	else if (((String)comboBoxObjectClass.getEditor().getItem()).
                 equalsIgnoreCase("organizationalunit") ) {
            // With suffix "o=acme" and the name field "sales", this gives "ou=sales,o=acme".
            return "ou=" + textFieldName.getText() + "," + name;
    	}

	else {
            // For every other class the DN is whatever composeDN last wrote into the parent text
            // area; that text stays unchanged if composeDN has not run.
            return (textAreaParentinDS.getText());
        }
    }

    public String getObjectClass() {
        // Reads the editor's text rather than the selected list item, so a class typed into the
        // editable box is returned even if it is not in the list.
        return ((String)comboBoxObjectClass.getEditor().getItem());
    }

    /**
     * Sets leftRDN from the chosen class, using the same case rules as getDN. Only the cn branch
     * writes the parent text area: class person, name "admin" and suffix "o=acme" give
     * "cn=admin,o=acme".
     */
    void composeDN() {
        if (((String)comboBoxObjectClass.
             getEditor().getItem()).equals("organization") ) {
            leftRDN = "o";
        }

        else if (((String)comboBoxObjectClass.getEditor().getItem()).
                 equalsIgnoreCase("organizationalunit") ){
	    leftRDN = "ou" ;
	}
	else {
            // Other classes always use "cn" as the RDN attribute.
            leftRDN = "cn";
            textAreaParentinDS.setText ( leftRDN + "=" +
                textFieldName.getText() + "," + name);
        }
    }

    public void showDialog () {
        // show blocks while this modal dialog is open, so setResizable runs only after it closes.
        show();
        setResizable(false);
    }

    //Declarations
    private JLabel labelName = new JLabel();
    private JTextField textFieldName = new JTextField();
    private JLabel labelObjectClass = new JLabel();
    private JLabel parentInDS = new JLabel();
    private JTextArea textAreaParentinDS = new EditTextArea();
    private JButton buttonOk = new JButton();
    private JButton buttonCancel = new JButton();
    private Border border1;
    private JComboBox comboBoxObjectClass = new javax.swing.JComboBox();
    private LDAPConnection connection;
    private String name;
    private Schema schema;
    /**
     * Starts as cn and is changed only by composeDN.
     */
    private String leftRDN = "cn";
}
