/*
 * Turns a Start, Stop or Restart menu command into requests to each computer. It reads the rows
 * selected in the table, looks up each row's item in the model, and groups the items' dn values by
 * computer name. Each group is then passed in a single activate call on that computer's
 * ComputerWatcher. The table is a static field, so every listener acts on the table given to the
 * latest three-argument construction.
 */
package com.valmeren.tools.admin.cmc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;

class MenuActionListener implements ActionListener
{
    /**
     * Shared by all instances; each three-argument construction replaces it for every listener.
     */
    static JTable tableview;
    WorkerProcessModel model;
    int index;

    public MenuActionListener()
    {
    }

    public MenuActionListener(final JTable tableview, final WorkerProcessModel model, final int index)
    {
        MenuActionListener.tableview = tableview;
        this.model = model;
        this.index = index;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        String action = "";
        // Any other command falls through and does nothing.
        if (ae.getActionCommand().equals("Start") || ae.getActionCommand().equals("Stop") || ae.getActionCommand().equals("Restart"))
        {
            action = ae.getActionCommand();
            if (action.length() == 0)
                return;
            // With no selected rows the command does nothing.
            final int[] items = tableview.getSelectedRows();
            if (items.length == 0)
                return;
            // Maps each computer name to a Vector of dn strings in selection order; for example
            // rows 0 and 2 on host A and row 1 on host B give A two dns and B one, so two activate
            // calls follow.
            final Hashtable itemsPerComputer = new Hashtable();
            for (int i = 0; i < items.length; i++)
            {
                // The selected row indexes are used directly as model positions.
                final WorkerProcessItem item = (WorkerProcessItem) model.getElementAt(items[i]);
                final String computer = item.getComputer();
                Vector computerItems = (Vector) itemsPerComputer.get(computer);
                if (computerItems == null)
                {
                    computerItems = new Vector();
                    itemsPerComputer.put(computer, computerItems);
                }
                computerItems.addElement(item.getDN());
            }
            // Hashtable key order is unspecified, so computers may be handled in any order.
            final Enumeration computers = itemsPerComputer.keys();
            while (computers.hasMoreElements()) {
                final String computer = (String) computers.nextElement();
                final ComputerWatcher cw = ComputerWatcher.getInstance(computer);
                final Vector processesToDoActionOn = (Vector) itemsPerComputer.get(computer);
                final String[] strings = new String[processesToDoActionOn.size()];
                processesToDoActionOn.copyInto(strings);
                // One activate call per computer carries the dn of every selected process on it.
                cw.activate(action, strings);
                // Repaints after each computer's call, not once at the end.
                tableview.repaint();
            }
            return;
        }
    }
}
