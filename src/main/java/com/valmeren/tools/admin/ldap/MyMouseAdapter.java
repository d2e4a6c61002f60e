/*
 * Keeps the attribute list and the value editor of an LDAPViewer in step through the viewer's
 * htChanged map, which maps attribute names to their edited lines. A click on the list loads that
 * attribute's lines into the text area. The inner key listener writes the text back as lines on
 * every key release and sets flagChanged.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

class MyMouseAdapter extends MouseAdapter {
    LDAPViewer viewer;
    MyMouseAdapter(LDAPViewer admin) {
	viewer = admin;
    }// Constructor

    public void mouseClicked(MouseEvent me) {
	if (viewer.listEntries.getSelectedIndices().length == 0)
            return;
	
        // objectclass values are shown read-only; every other attribute can be edited.
        if (viewer.listEntries.getSelectedValue().equals("objectclass"))
            viewer.textAreaValue.setEditable(false);
        else
            viewer.textAreaValue.setEditable(true);
	
        viewer.textAreaValue.setText("");
	
        // An attribute with no entry in the map leaves the text area empty.
        String[] lines =
            (String[]) viewer.htChanged.get(viewer.listEntries.getSelectedValue());
	
        if (lines != null)
            for (int i = 0; i < lines.length; i++)
                viewer.textAreaValue.append(lines[i] + "\n");
    }//mouseClicked()
    
    class TextAreaKeyListener extends KeyAdapter {
        LDAPViewer viewer;
        public TextAreaKeyListener (LDAPViewer admin) {
            viewer = admin;
        }
        public void keyReleased(KeyEvent ke) {
            if (viewer.listEntries.getSelectedIndex() >= 0) {
                viewer.htChanged.put((String)viewer.listEntries.getSelectedValue(),
                        getLines(viewer.textAreaValue.getText()));
                viewer.flagChanged = true;
            }
        }
    }//TextAreaKeyListener()

    /**
     * Splits on newlines with StringTokenizer, which drops empty lines, so "a\n\nb\n" gives {"a",
     * "b"} and an empty string gives an empty array.
     */
    public String[] getLines(String string) {
	    StringTokenizer st = new StringTokenizer(string, "\n");
	    int i = 0; 
            String str[]=new String[st.countTokens()];
            while(st.hasMoreElements()) {
	        str[i] = (String)st.nextElement();
                i++ ;
            }//while
            return str;
        }//getLines()
}
