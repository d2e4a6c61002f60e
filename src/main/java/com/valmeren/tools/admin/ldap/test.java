/*
 * Builds a 400x200 frame that shows the given list's strings in a scrollable JList allowing
 * single-interval selection, with the console icon; the constructor does not make it visible, so
 * the caller must.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class test extends JFrame {

    public test(ArrayList displaylist) {
        this.setIconImage(Toolkit.getDefaultToolkit().createImage(((cmcClass != null)
                ? cmcClass
                : (cmcClass = loadClass("com.valmeren.tools.admin.cmc.CordysManagementConsole"))).getResource("CCMU.gif")));
        String[] strarray = new String[displaylist.size()];
        for (int y = 0; y < displaylist.size(); y++) {
            // Each element is cast to String, so any other type throws ClassCastException.
            strarray[y] = (String) displaylist.get(y);
        }
        JList list = new JList(strarray);
        list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        list.setLayoutOrientation(list.VERTICAL);
        list.setVisibleRowCount(-1);
        JScrollPane scrollpane = new JScrollPane(list);
        getContentPane().add(scrollpane);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Place the frame near the middle of the screen
        this.setSize(new Dimension(400, 200));
        // The x offset subtracts 250 rather than the 400 width. Example: a 1920x1080 screen places
        // the frame at (835, 440).
        this.setLocation((screenSize.width - 250) / 2, (screenSize.height - 200) / 2);
    }

    // Used for caching
    static Class cmcClass; // "com.valmeren.tools.admin.cmc.CordysManagementConsole"

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ctnf) {
            throw new NoClassDefFoundError(ctnf.getMessage());
        }
    }
}
