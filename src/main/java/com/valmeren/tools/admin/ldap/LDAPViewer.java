/*
 * Shows one LDAP entry as a list of attribute names, lets the user choose which schema attributes
 * to keep, and writes the result back. setEntry reads the entry's objectclass values and asks the
 * Schema for each class's required and optional attribute names. It builds one AttributeItem per
 * distinct name; each item owns a check box in the Attribute menu and, when shown, puts its values
 * into ht and htChanged. Toggling a check box adds the name to, or removes it from, the list and
 * htChanged. save either adds the whole entry from htChanged (new entry) or sends each item's
 * modification, and refresh reloads the entry by DN through setEntry.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class LDAPViewer extends JPanel implements ActionListener
{
    /**
     * Used for read, add, modify and disconnect; the same connection is handed in by the caller.
     */
    private LDAPConnection connection;
    private LDAPEntry entry;
    private Schema schema;
    /**
     * True sends save down the modify path, false down the add path; setEntry resets it to true,
     * so the refresh after a successful add turns later saves into modifications.
     */
    private boolean existingEntry = true;

    private String currentAttribute;
    /**
     * Maps attribute name to its AttributeItem and doubles as the duplicate check in setEntry,
     * because each AttributeItem registers itself here at the end of its constructor.
     */
    private Hashtable attributeItems;

    /**
     * Passed to Vector.toArray only for its element type; a zero-length array is returned as is
     * only when the Vector is empty, so nothing is ever written into this shared instance.
     */
    private static final LDAPModification[] EMPTY_MOD_ARRAY =  new LDAPModification[0];

    /**
     * Connection and schema are stored before jbInit builds the components; any exception from
     * jbInit is printed and not rethrown, so the panel keeps only the components built before the
     * failing step.
     */
    public LDAPViewer(LDAPConnection c, Schema s)
    {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try  {
            this.connection = c;
            this.schema = s;
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Save and Refresh menu items and tool-bar buttons all register this panel and are told
     * apart by identity; any other source reaching here does nothing.
     */
    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getSource() == menuItemSave || ae.getSource() == buttonSaveToolBar)
        {
            save();
        }
        else if(ae.getSource() == menuItemRefresh || ae.getSource() == buttonRefreshToolBar)
        {
            refresh();
        }
    }

    public void setNewEntry(LDAPEntry e)
    {
        // setEntry sets existingEntry to true, so the flag must be cleared after the call, not
        // before.
        setEntry(e);
        existingEntry = false;
    }

    /**
     * Rebuilds all state for e; items come from the schema's attribute names, not from the entry's
     * own attribute set, so an attribute that no listed class names is not shown.
     */
    public void setEntry(LDAPEntry e)
    {
        entry = e;
        existingEntry = true;

        // Clears list, attribute menu, item table and value tables so a refresh does not duplicate
        // entries from the previous entry.
        listItem.removeAllElements();
        menuItemAttribute.removeAll();
        attributeItems = new Hashtable();
        ht.clear();
        htChanged.clear();

        // One AttributeItem per name across all classes: a name listed by two classes keeps the
        // role it got first, and a class's required names are handled before its optional ones.
        String[] classes = LDAPUtil.getStringValues(entry, "objectclass");

        for(int i = 0; i < classes.length; i++)
        {
            LDAPObjectClass ocs = schema.getObjectClass(classes[i]);

            for(Enumeration req = ocs.getRequiredAttributeNames(); req.hasMoreElements();)
            {
                Object attr = req.nextElement();
                if(!attributeItems.containsKey(attr.toString()))
                {
                    new AttributeItem(attr.toString(), true, e);
                }
            }

            for(Enumeration opt = ocs.getOptionalAttributeNames(); opt.hasMoreElements();)
            {
                Object attr = opt.nextElement();
                if(!attributeItems.containsKey(attr.toString()))
                {
                    new AttributeItem(attr.toString(), false, e);
                }
            }
        }
    }

    /**
     * Ties one attribute name to its menu check box and its original values, and turns the current
     * state into at most one modification.
     */
    class AttributeItem implements ActionListener
    {
        String name;
        JMenuItem menuItem;
        boolean required;
        /**
         * Stays empty when the entry lacks the attribute, which getChange treats as never present.
         */
        String[] originalValues = new String[0];

        AttributeItem(String name, boolean required, LDAPEntry entry)
        {
            this.name = name;
            this.required = required;

            menuItem = new JCheckBoxMenuItem(name);
            menuItem.addActionListener(this);
            menuItemAttribute.add(menuItem);

            LDAPAttribute attribute = entry.getAttribute(name);
            // Present or required attributes start checked and listed; a required but absent one
            // is listed with an empty value array, and all others only get an unchecked menu item.
            if(attribute != null || required)  {
                if(attribute != null)
                {
                    originalValues = attribute.getStringValueArray();
                }
                show(originalValues, name);
            }

            attributeItems.put(name, this);
        }
        /**
         * Re-sets the list data after adding so the JList sees the new element, then stores the
         * same array as both the original values in ht and the current values in htChanged.
         */
        private void show(String[] values, String name)
        {
            listItem.add(name);
            listEntries.setListData(listItem);
            listEntries.repaint();
            this.menuItem.setSelected(true);
            ht.put (name, values);
            htChanged.put (name , values);
        }

        public void actionPerformed(ActionEvent ce)
        {
        	// Checking an attribute with nothing in ht stores a single empty string in both
        	// tables, for example an absent mail becomes {""}; one already in ht but dropped from
        	// htChanged gets its ht values back.
        	if(menuItem.isSelected())
            {
               	listItem.add(menuItem.getText());
               	listEntries.setListData(listItem);
               	if(ht.get(menuItem.getText()) == null){
               		ht.put( menuItem.getText() , new String[] {""});
               		htChanged.put( menuItem.getText() , new String [] {""});
               	}
               	else if(htChanged.get(menuItem.getText()) == null){
               		htChanged.put( menuItem.getText() , ht.get(menuItem.getText()));
               	}
                listEntries.setSelectedValue(menuItem.getText(), true);
                listEntries.repaint();
            }
            else
            {
            	// Only htChanged loses the values; ht keeps them so a later re-check restores
            	// them.
            	htChanged.remove(menuItem.getText());
               	listItem.remove(menuItem.getText());
               	listEntries.setListData(listItem);
               	listEntries.repaint();
            }
        }

        // Every attribute is reported as changed while flagChanged is set
        boolean changed()
        {
           return flagChanged;

        }

        /**
         * Example: cn loaded with {"x"} and then unchecked gives DELETE of all cn values; a mail
         * checked from the menu gives REPLACE mail with {""}.
         */
        void getChange(Vector changes)
        {
            // An attribute that had values and is unchecked is sent as DELETE; one never present
            // and left unchecked sends nothing.
            if(originalValues.length != 0 && !menuItem.isSelected())
            {
                changes.add(new LDAPModification(LDAPModification.DELETE,
                     new LDAPAttribute(name)));
            }
            else if (menuItem.isSelected() && changed())
            {
                // REPLACE with the htChanged values of a checked attribute.
                changes.add(new LDAPModification(LDAPModification.REPLACE,
                        new LDAPAttribute(name, (String[] )htChanged.get(name))));
            }
        }
    }

    /**
     * Built and wired in jbInit; the save and refresh sources are compared by identity in
     * actionPerformed.
     */
    JPanel contentPane;
    JMenuBar jMenuBar1 = new JMenuBar();
    JMenu jMenuFile = new JMenu();
    JMenuItem jMenuFileExit = new JMenuItem();
    JMenu menuItemAttribute = new JMenu();
    JToolBar jToolBar = new JToolBar();
    JButton buttonCloseToolBar = new JButton();
    JButton buttonSaveToolBar = new JButton();
    JButton buttonRefreshToolBar = new JButton();
    JList listEntries = new JList();
    JScrollPane scrollPaneListEntries = new JScrollPane(listEntries);
    JTextArea textAreaValue = new JTextArea();
    JScrollPane scrollPaneTextArea = new JScrollPane(textAreaValue);
    ImageIcon imageClose ;
  	ImageIcon imageSave;
  	ImageIcon imageRefresh;
    BorderLayout borderLayout1 = new BorderLayout();
    JSplitPane jSplitPane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, scrollPaneListEntries,scrollPaneTextArea);
    JMenuItem menuItemSave = new JMenuItem();
    JMenuItem menuItemRefresh = new JMenuItem();

    /**
     * Backs listEntries; each change is followed by setListData so the JList picks up the new
     * contents.
     */
    Vector listItem = new Vector();
    /**
     * Attribute name to values as first shown or first added from the menu; an uncheck does not
     * remove them.
     */
    Hashtable ht = new Hashtable ();
    /**
     * Attribute name to values of the currently checked attributes; save builds the new entry or
     * the REPLACE values from it.
     */
    Hashtable htChanged = new Hashtable ();
    /**
     * Read by every AttributeItem.changed; the shown code never clears it.
     */
    boolean flagChanged = true;
    /**
     * Static, so shared by all viewers: save sets it true after a successful add and false after a
     * failed one, and LDAPWizard reads it straight after save. Saving an existing entry leaves it
     * unchanged.
     */
    public static boolean flag = true;

    /**Component initialization*/
    private void jbInit() throws Exception
    {
    	// Icons are loaded as resources relative to this class's package.
    	imageClose = new ImageIcon(LDAPViewer.class.getResource("close.gif"));
      	imageSave = new ImageIcon(LDAPViewer.class.getResource("save-grey.gif"));
         imageRefresh = new ImageIcon(LDAPViewer.class.getResource("refresh-grey.gif"));
        this.setLayout(borderLayout1);
        this.setSize(new Dimension(400, 300));
        jMenuFile.setText("File");
        jMenuFileExit.setText("Close");
        textAreaValue.setLineWrap(true);
        textAreaValue.setWrapStyleWord(true);
        jMenuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, java.awt.Event.CTRL_MASK, false));
        menuItemAttribute.setText("Attribute");
        jMenuFileExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                jMenuFileExit_actionPerformed(e);
            }
        });
        buttonCloseToolBar.setIcon(imageClose);
        buttonCloseToolBar.setMargin(new Insets(2, 2, 2, 2));
        buttonCloseToolBar.setMnemonic('0');
        buttonCloseToolBar.setToolTipText("Close");
        buttonCloseToolBar.addActionListener(this);
        buttonSaveToolBar.setIcon(imageSave);
        buttonSaveToolBar.setMargin(new Insets(2, 2, 2, 2));
        buttonSaveToolBar.setToolTipText("Save");
        buttonSaveToolBar.addActionListener(this);
        buttonRefreshToolBar.setIcon(imageRefresh);
        buttonRefreshToolBar.setMargin(new Insets(2, 2, 2, 2));
        buttonRefreshToolBar.setToolTipText("Refresh");
     	buttonRefreshToolBar.addActionListener(this);
     	menuItemSave.setText("Save");
     	menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, java.awt.Event.CTRL_MASK, false));
     	menuItemSave.addActionListener(this);
     	menuItemRefresh.setText("Refresh");
       	menuItemRefresh.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, false));
       	menuItemRefresh.addActionListener(this);
        jToolBar.add(buttonCloseToolBar);
        textAreaValue.setLineWrap(true);
        jToolBar.add(buttonSaveToolBar);
        jToolBar.add(buttonRefreshToolBar);
        this.add(jSplitPane1, BorderLayout.CENTER);
        jMenuFile.add(menuItemSave);
        jMenuFile.add(menuItemRefresh);
        jMenuFile.add(jMenuFileExit);
        jMenuBar1.add(jMenuFile);
        // A fixed 160-pixel divider of zero width, so the list column cannot be dragged wider.
        jSplitPane1.setDividerLocation(160);
        jSplitPane1.setDividerSize(0);
        jMenuBar1.add(menuItemAttribute);

        listEntries.addMouseListener(new MyMouseAdapter(this));



    }

    /**File | Close action performed*/
    public void jMenuFileExit_actionPerformed(ActionEvent e)  {
            // Closing only disconnects the connection; a disconnect failure is printed and the
            // panel stays as it is.
            try {
				connection.disconnect();
			} catch (LDAPException e1) {
				e1.printStackTrace();
			}

    }

    /**Window closing is not acted upon*/
	protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        }
    }

        /**
         * Reads the entry again by its DN and rebuilds the whole view through setEntry, which also
         * marks it as existing; on failure the old view stays and an error dialog is shown.
         */
        private void refresh() {
        	try
        	{
        		setEntry(connection.read(entry.getDN()));
        	}
        	catch(LDAPException le)
        	{
        		JOptionPane.showMessageDialog(this,
        				"An error occured during the refresh operation:\n" + le,
        				"Error",
        				JOptionPane.ERROR_MESSAGE);
        	}
  }

        /**
         * Both paths refresh after success so the view shows what the server now holds.
         */
        public void save() {
        	// A new entry is added as a whole instead of being modified
        	if(!existingEntry) {
        		LDAPAttributeSet attributes = new LDAPAttributeSet();
        		// Only checked attributes are in htChanged, so unchecked ones are left out of the
        		// new entry.
        		for(Enumeration e = htChanged.keys(); e.hasMoreElements();) {
		    		String key = (String)e.nextElement();
		    		attributes.add(new LDAPAttribute(key, (String[])htChanged.get(key)));
        		}

        		try {
        			connection.add(new LDAPEntry(entry.getDN(), attributes));
        			flag = true;

        			refresh();
        		}
        		catch(LDAPException le) {
        			flag = false;
        			JOptionPane.showMessageDialog(this,
	        				"An error occured during the save operation:\n" + le,
	        				"Error",
	        				JOptionPane.ERROR_MESSAGE);
        		}

        		return;
        	}

        	// Returns without contacting the server when no item reports a change, which includes
        	// an empty attributeItems.
        	if(!changed())
            {
                return;
            }

            LDAPModification[] changes = getChanges();

            try
            {
                // All modifications go in one modify call; on failure no refresh happens, so the
                // user's edits stay on screen.
                connection.modify(entry.getDN(), changes);
                refresh();
            }
            catch(LDAPException le)
            {
                JOptionPane.showMessageDialog(this,
                                               "An error occured during the save operation:\n" + le,
                                               "Error",
                                               JOptionPane.ERROR_MESSAGE);
            }
        }

    /**
     * True as soon as any item reports a change.
     */
    private boolean changed()
    {
        for(Enumeration items = attributeItems.elements(); items.hasMoreElements(); )
        {
            if(((AttributeItem)items.nextElement()).changed()) return true;
        }
        return false;
    }

    /**
     * Gathers each item's modification in Hashtable order into a typed array.
     */
    private LDAPModification[] getChanges()
    {
        Vector changes = new Vector();
        for(Enumeration items = attributeItems.elements(); items.hasMoreElements(); )
        {
            ((AttributeItem)items.nextElement()).getChange(changes);
        }
        return (LDAPModification[]) changes.toArray(EMPTY_MOD_ARRAY);
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
     * same message.
     */
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)  {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
