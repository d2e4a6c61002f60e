/*
 * Shows a right-click menu for a security policy tree, with one item chosen from the labels of the
 * node under the pointer and of its parent and grandparent. A "Soap Services" or "Method Sets"
 * node directly under "Grant Permission" or "Deny" gets an Add item that opens ListSOAPServices or
 * ListMethodSets on that node. Children of "Soap Services" and "Method Sets", and grandchildren of
 * "Method Sets", get Remove. showPopup selects the clicked row and stores selectedNode; the Add
 * actions pass selectedNode on, and Remove acts on the tree's current selection.
 */
package com.valmeren.tools.admin.cmc.security;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.valmeren.tools.admin.ldap.LogonForm;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class NodeMenu extends MouseAdapter
{
        JTree tree;
        JPopupMenu popup;
        CordysManagementConsole cmc;
        LogonForm logonForm;
        /**
         * Set on every popup; the Add dialogs receive this node and append their results to it.
         */
        DefaultMutableTreeNode selectedNode;

    public NodeMenu( JTree tree, CordysManagementConsole cmc, LogonForm logonForm )
    {
        this.tree = tree;
        this.popup = new JPopupMenu( "node menu" );
        this.cmc = cmc;
        this.logonForm = logonForm;
    }

    /**
     * Both press and release are checked because the event that counts as a popup trigger differs
     * between platforms.
     */
    public void mousePressed( MouseEvent e )
    {
                if( e.isPopupTrigger() )
                {
                    showPopup( e.getPoint() );
                }
    }

    public void mouseReleased( MouseEvent e )
    {
                if( e.isPopupTrigger() )
                {
        showPopup(e.getPoint());
                }
    }

    private void showPopup( Point p )
    {
        String nodeName = "";
        String parentName = "";
        String grantParentName = "";
        DefaultMutableTreeNode node = null;
        DefaultMutableTreeNode parent = null;
        DefaultMutableTreeNode grantParent = null;

        // The closest path is used, so a click below the last row still selects the nearest node;
        // selecting it lets Remove find the node later.
        TreePath path = tree.getClosestPathForLocation( p.x, p.y );
        tree.setSelectionPath( path );

        if( popup.getComponentCount() > 0 )
        {
            popup.remove( 0 );
        }

        node = ( DefaultMutableTreeNode )path.getLastPathComponent();
        selectedNode = node;
        // Assumes every node's user object is a String; any other type throws ClassCastException
        // here.
        nodeName = ( String )node.getUserObject();

        parent = (DefaultMutableTreeNode)node.getParent();

        if( parent != null )
        {
            grantParent = (DefaultMutableTreeNode)parent.getParent();
        }

        // The branches are tried in order and the first match wins; a node that matches none gets
        // no menu at all.
        if( parent != null && ( parent.getUserObject().equals("Grant Permission") || parent.getUserObject().equals("Deny") ) && nodeName.equals("Soap Services") )
        {
            JMenuItem item = new JMenuItem( new StringBuffer().append( "Add " ).append( nodeName ).toString() );

            item.addActionListener( new java.awt.event.ActionListener()
            {

                public void actionPerformed( java.awt.event.ActionEvent evt )
                {
                    AddSoapServiceToGrant();
                }

            } );

            // Clearing the menu first ensures it holds exactly one item each time it is shown.
            popup.removeAll();
            popup.add( item );
            popup.show( tree, p.x, p.y );

        }
        else if( parent != null && parent.getUserObject().equals("Soap Services") )
        {
            JMenuItem item = new JMenuItem( "Remove" );

            item.addActionListener( new java.awt.event.ActionListener()
            {
                public void actionPerformed( java.awt.event.ActionEvent evt )
                {
                    Remove();
                }
            } );

            popup.removeAll();
            popup.add( item );
            popup.show( tree, p.x, p.y );
        }
        else if  ( parent != null && (parent.getUserObject().equals("Grant Permission") || parent.getUserObject().equals("Deny") ) && nodeName.equals("Method Sets") )
        {
            JMenuItem item = new JMenuItem( new StringBuffer().append( "Add " ).append( nodeName ).toString() );

            item.addActionListener( new java.awt.event.ActionListener()
            {

                public void actionPerformed( java.awt.event.ActionEvent evt )
                {
                    AddMethodSets();
                }

            } );

            popup.removeAll();
            popup.add( item );
            popup.show( tree, p.x, p.y );
        }
        else if ( parent != null &&  parent.getUserObject().equals("Method Sets") )
        {
            JMenuItem remove = new JMenuItem( "Remove" );

            remove.addActionListener( new java.awt.event.ActionListener()
            {

                    public void actionPerformed( java.awt.event.ActionEvent evt )
                    {
                        Remove();
                    }
            } );

            popup.removeAll();
            popup.add( remove );
            popup.show( tree, p.x, p.y );
        }
        else if ( grantParent != null && grantParent.getUserObject().equals("Method Sets")  )
        {
            JMenuItem remove = new JMenuItem( "Remove" );

            remove.addActionListener( new java.awt.event.ActionListener()
            {

                    public void actionPerformed( java.awt.event.ActionEvent evt )
                    {
                        Remove();
                    }
            } );

            popup.removeAll();
            popup.add( remove );
            popup.show( tree, p.x, p.y );
        }

    }


    /**
     * Opens the services dialog on selectedNode; show blocks because the dialog is modal, and
     * updateUI then redraws the nodes it appended.
     */
    private void AddSoapServiceToGrant()
    {
         JFrame frame = new JFrame();
                         try
                         {
                             // The dialog changes selectedNode directly instead of going through
                             // the tree model, so no model events are fired for the new children.
                             ListSOAPServices adduser = new ListSOAPServices( cmc,
                                                                                true,
                                                                                logonForm.getConnection(),
                                                                                selectedNode );
                        adduser.setTitle("Add Soap Services");
                        adduser.show();
                        tree.updateUI();
                         }
                         catch( Exception e )
                         {
                             // Any exception from building or showing the dialog ends up in this
                             // single generic message.
                             JOptionPane.showMessageDialog( frame, "Error while adding properties", "ERROR", JOptionPane.ERROR_MESSAGE );
                         }
    }

    /**
     * Opens ListMethodSets on selectedNode, then redraws the tree once the modal dialog returns.
     */
    private void AddMethodSets()
    {
        ListMethodSets listMethodsets = new ListMethodSets( cmc,
                                                            true,
                                                            logonForm.getConnection(),
                                                            selectedNode );

        listMethodsets.setTitle("Add Method Sets");
        listMethodsets.show();
        tree.updateUI();
    }

    /**
     * Removes the selected node through the model, which fires the removal event; showPopup
     * selected this node when the menu opened.
     */
    private void Remove()
    {
        DefaultTreeModel model = ( DefaultTreeModel )tree.getModel();
        DefaultMutableTreeNode node = ( DefaultMutableTreeNode ) tree.getSelectionPath().getLastPathComponent();
        model.removeNodeFromParent( node );
        tree.updateUI();
    }
}
