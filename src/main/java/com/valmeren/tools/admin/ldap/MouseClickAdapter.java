/*
 * Handles mouse input on the LDAP tree of an LDAPTreeViewer. A click selects the nearest row and
 * puts that node's DN in the viewer's status bar. A single press, or a right release with no
 * Shift, Ctrl or Alt, reads the selected entry over the viewer's connection and shows its
 * attributes in a new AttributeViewer on the right of the split pane. The right release also opens
 * a New/Rename/Delete popup whose items call back into the viewer. Every tree node must hold an
 * LDAPNode as its user object, since each handler casts to it.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class MouseClickAdapter extends java.awt.event.MouseAdapter {
	LDAPTreeViewer viewer;
	/**
	 * These are static, so all instances share them; each click overwrites them with the latest
	 * pointer position in tree coordinates.
	 */
	static int x;
	static int y;
	CordysManagementConsole cmc;
	public MouseClickAdapter(LDAPTreeViewer viewer, CordysManagementConsole cmc) {
		this.cmc = cmc;
		this.viewer = viewer;
	}
	public void mouseClicked(java.awt.event.MouseEvent mouseEvent) {
		JTree tree = (JTree) mouseEvent.getSource();
		x = mouseEvent.getX();
		y = mouseEvent.getY();

		// The closest row is used so that a click beside or below the rows still selects one, for
		// instance the last row when clicking in the empty space under the tree.
		int point = tree.getClosestRowForLocation(x,y);
		tree.setSelectionRow(point);

		DefaultMutableTreeNode source = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		LDAPNode userObject = (LDAPNode)source.getUserObject();

		viewer.statusBar.setText(userObject.getDN());
		// Moving the caret to the start keeps the beginning of a long DN visible.
		viewer.statusBar.setCaretPosition(0);
	}

	public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
		// Only single presses made while connected load attributes: the second press of a double
		// click is ignored here, and nothing happens when the viewer is disconnected.
		if(mouseEvent.getClickCount() == 1 && viewer.getConnection().isConnected() ) {
			viewer.manager.setTextForTextArea(viewer.getSelectedItem());
			JTree tree = (JTree) mouseEvent.getSource();

			DefaultMutableTreeNode source = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

			if (source != null) {
				LDAPNode userObject = (LDAPNode)source.getUserObject();
				// A new panel is built for each selection and replaces the previous right
				// component, so no attribute state carries over between entries.
				AttributeViewer panel = new AttributeViewer(viewer, cmc);

				try{
					//Show Properties
					viewer.jSplitPane1.setRightComponent(panel);

					panel.showDetails(viewer.getConnection().read(userObject.getDN()));
				}catch(Exception exception) {
					// Any failure while reading or showing the entry appears as an error dialog
					// over the viewer's parent frame instead of propagating.
					JOptionPane.showMessageDialog(viewer.getParentFrame(),exception.toString(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		} // if
	} // mousePressed

	public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {
		/*
		 *	Only a meta (right) click without Shift, Ctrl or Alt
		 *	opens the popup menu
		 */
		if(mouseEvent.isShiftDown() ||
		   mouseEvent.isControlDown() ||
		   mouseEvent.isAltDown()) {
			return;
		}



		if(mouseEvent.isMetaDown()) {

			// Selection is moved to the path under the pointer first, so the properties shown below
			// and the popup's actions belong to that node.
			TreePath treePath = viewer.jtreeLDAP.getClosestPathForLocation(mouseEvent.getX(),mouseEvent.getY());

			viewer.jtreeLDAP.setSelectionPath(treePath);

			// Attributes are loaded the same way as in mousePressed, but for the path just
			// selected under the pointer.
			if(viewer.getConnection().isConnected() ) {
				viewer.manager.setTextForTextArea(viewer.getSelectedItem());
				JTree tree = (JTree) mouseEvent.getSource();

				DefaultMutableTreeNode source = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

				if (source != null) {
					LDAPNode userObject = (LDAPNode)source.getUserObject();
					AttributeViewer panel = new AttributeViewer(viewer, cmc);
					try{
						//Show Properties
						viewer.jSplitPane1.setRightComponent(panel);
						panel.showDetails(viewer.getConnection().read(userObject.getDN()));
					}catch(Exception exception) {
						JOptionPane.showMessageDialog(viewer.getParentFrame(),exception.toString(),"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}

			// The menu is rebuilt on every right release, with fresh listeners that act on
			// whatever the viewer has selected when an item is chosen.
			JPopupMenu popupMenu = new JPopupMenu("Edit");
			JMenuItem jMenuItemNew = new JMenuItem("New");
			JMenuItem jMenuItemDeleteForpopup = new JMenuItem("Delete");
			JMenuItem jMenuItemRename = new JMenuItem("Rename");
			Rectangle rectangle = viewer.jtreeLDAP.getPathBounds(treePath);

			jMenuItemDeleteForpopup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)  {
					viewer.jMenuItemDelete_actionPerformed(evt);
				}
			});
			jMenuItemRename.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent evt)  {
					viewer.rename();
				}
			});
			jMenuItemNew.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)  {
					viewer.jMenuItemStartNew_actionPerformed(evt);
				}
			});
			popupMenu.add(jMenuItemNew);
			popupMenu.add(jMenuItemRename);
			popupMenu.add(jMenuItemDeleteForpopup);
			// The popup opens at the pointer's x but centred vertically on the selected row; for a
			// row with bounds y 40 and height 18 it opens at y 49.
			popupMenu.show(viewer.jtreeLDAP,
						   mouseEvent.getX(),
						   rectangle.y + rectangle.height / 2);
		}
	}
}
